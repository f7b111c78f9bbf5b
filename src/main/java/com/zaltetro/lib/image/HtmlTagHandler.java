package com.zaltetro.lib.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html.TagHandler;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import org.xml.sax.XMLReader;

/**
 * Makes each image of a message clickable: a tap opens the picture (ImageTagHandler of 009).
 */
public class HtmlTagHandler implements TagHandler {

    private final Context context;

    public HtmlTagHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Runs for both the opening and the closing tag, so the same character can receive two
        // clickable spans.
        if (tag.toLowerCase().equals("img")) {
            int len = output.length();
            // Only the last character is checked, where the most recent image was appended; text
            // with no image span there is left alone.
            ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
            if (images.length == 0) {
                return;
            }
            final String src = images[0].getSource();
            output.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(src), "image/*");
                    // NEW_TASK is needed because the stored context need not be an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }, len - 1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
