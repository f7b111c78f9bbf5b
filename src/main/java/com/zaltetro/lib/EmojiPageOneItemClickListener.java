/*
 * Handles taps on the second emoji grid, reaching the activity through the page-change listener
 * that created it. It decodes the icon from faceIconsPage2 and appends its face name, minus the
 * first and last characters, to the input field as an image span.
 */
package com.zaltetro.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

class EmojiPageOneItemClickListener
    implements OnItemClickListener
{
	final EmojiPageChangeListener outer;

    EmojiPageOneItemClickListener(EmojiPageChangeListener emojipagechangelistener)
    {
       outer = emojipagechangelistener;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        ImageSpan imageSpan = null;
        // Icons wrap by modulo, but the name lookup uses the raw position, so faceNamesPage2 needs
        // one entry per grid cell.
        Bitmap bitmap = BitmapFactory.decodeResource(outer.activity.getResources(), outer.activity.faceIconsPage2[position % outer.activity.faceIconsPage2.length]);
        ImageSpan span = new ImageSpan(outer.activity, bitmap);
        SpannableString spanStr = new SpannableString(outer.activity.faceNamesPage2[position].substring(1, outer.activity.faceNamesPage2[position].length() - 1));
        // The end is the name length minus 2, the length of the stripped text, so the image
        // replaces all of it; for example, a 5-character name leaves 3 characters spanned from 0
        // to 3.
        spanStr.setSpan(span, 0, outer.activity.faceNamesPage2[position].length() - 2, 33);
        outer.activity.inputEditText.append(spanStr);
        System.out.println((new StringBuilder("edit\u7684\u5185\u5BB9 = ")).append(spanStr).toString());
    }
    
}
