/*
 * Turns a tap on the first emoji grid into an inline image in the input field: the bitmap comes
 * from faceIconsPage1, and the span covers the face name with its first and last characters
 * stripped.
 */
package com.zaltetro.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

class EmojiItemClickListener
    implements OnItemClickListener
{
	final ChatViewActivity activity;

    EmojiItemClickListener(ChatViewActivity appkefuchatviewactivity)
    {
    	activity = appkefuchatviewactivity;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        ImageSpan imageSpan = null;
        // Icons wrap by modulo, but the names below use the raw position, so faceNamesPage1 needs
        // an entry for every grid cell.
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), activity.faceIconsPage1[position % activity.faceIconsPage1.length]);
        ImageSpan span = new ImageSpan(activity, bitmap);
        SpannableString spanStr = new SpannableString(activity.faceNamesPage1[position].substring(1, activity.faceNamesPage1[position].length() - 1));
        // The end is the name length minus 2, which is exactly the stripped text's length; a
        // 6-character name gives 4 characters, all covered by the image.
        spanStr.setSpan(span, 0, activity.faceNamesPage1[position].length() - 2, 33);
        activity.inputEditText.append(spanStr);
        System.out.println((new StringBuilder("edit\u7684\u5185\u5BB9 = ")).append(spanStr).toString());
    }
}
