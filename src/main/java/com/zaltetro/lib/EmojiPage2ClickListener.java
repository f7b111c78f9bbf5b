/*
 * When an expression in the page 2 grid is tapped, decodes the icon from faceIconsPage3 and
 * appends the matching faceNamesPage3 entry, minus its first and last characters, to the input
 * field under an ImageSpan.
 */
package com.zaltetro.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;

class EmojiPage2ClickListener implements AdapterView.OnItemClickListener {
    // 表情的点击事件
    final EmojiPageChangeListener page;

    EmojiPage2ClickListener(final EmojiPageChangeListener emojiPageChangeListener) {
        this.page = emojiPageChangeListener;
    }
    
    public void onItemClick(final AdapterView adapterView, final View view, final int n, final long n2) {
        SpannableString spannableString = null;
        // The icon index wraps with modulo, but the name is indexed by n directly, so
        // faceNamesPage3 needs an entry for every grid cell.
        final Bitmap decodeResource = BitmapFactory.decodeResource(page.activity.getResources(), page.activity.faceIconsPage3[n % page.activity.faceIconsPage3.length]);
        final ImageSpan span = new ImageSpan(page.activity, decodeResource);
        spannableString = new SpannableString(page.activity.faceNamesPage3[n].substring(1, page.activity.faceNamesPage3[n].length() - 1));
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, the same flag the other pages use, so text typed
        // next to the image is not drawn into the span.
        spannableString.setSpan(span, 0, page.activity.faceNamesPage3[n].length() - 2, 33);
        page.activity.inputEditText.append((CharSequence)spannableString);
        System.out.println("edit\u7684\u5185\u5bb9 = " + (Object)spannableString);
    }
}
