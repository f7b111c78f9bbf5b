/*
 * When an expression in the first grid is tapped, decodes its icon and appends the expression name
 * with its first and last characters cut off, covered by an ImageSpan so the picture shows in
 * place of the text.
 */
package com.zaltetro.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;

class EmojiPage0ClickListener implements AdapterView.OnItemClickListener {
	// 表情的点击事件
	final ChatViewActivity activity;

	EmojiPage0ClickListener(
			final ChatViewActivity chatViewActivity) {
		this.activity = chatViewActivity;
	}

	public void onItemClick(final AdapterView adapterView, final View view,
			final int n, final long n2) {
		SpannableString spannableString = null;
		final Bitmap decodeResource = BitmapFactory.decodeResource(
				activity.getResources(),
				activity.faceIconsPage1[n
						% activity.faceIconsPage1.length]);
		final ImageSpan span = new ImageSpan(activity, decodeResource);
		spannableString = new SpannableString(
				activity.faceNamesPage1[n].substring(1,
						activity.faceNamesPage1[n].length() - 1));
		// The end length() - 2 equals the trimmed text's length; a 7-character name such as
		// "[smile]" gives "smile" with the span over 0 to 5.
		spannableString.setSpan(span, 0,
				activity.faceNamesPage1[n].length() - 2,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		activity.inputEditText.append(spannableString);
		System.out.println("edit的内容 = " + spannableString);
	}
}
