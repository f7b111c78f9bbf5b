/*
 * When an expression in the page 1 grid is tapped, decodes the icon from faceIconsPage2 and
 * appends the matching faceNamesPage2 entry, minus its first and last characters, to the input
 * field under an ImageSpan.
 */
package com.zaltetro.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;

class EmojiPage1ClickListener implements AdapterView.OnItemClickListener {
	// 表情的点击事件
	final EmojiPageChangeListener page;

	EmojiPage1ClickListener(
			final EmojiPageChangeListener emojiPageChangeListener) {
		this.page = emojiPageChangeListener;
	}

	public void onItemClick(final AdapterView adapterView, final View view,
			final int n, final long n2) {
		SpannableString spannableString = null;
		// The icon index wraps with modulo, but the name is indexed by n directly, so
		// faceNamesPage2 needs an entry for every grid cell.
		final Bitmap decodeResource = BitmapFactory
				.decodeResource(page.activity.getResources(),
						page.activity.faceIconsPage2[n
								% page.activity.faceIconsPage2.length]);
		final ImageSpan span = new ImageSpan(page.activity, decodeResource);
		spannableString = new SpannableString(
				page.activity.faceNamesPage2[n].substring(1,
						page.activity.faceNamesPage2[n].length() - 1));
		// For a 6-character name the text keeps 4 characters and the span covers 0 to 4, which is
		// the whole text.
		spannableString.setSpan(span, 0,
				page.activity.faceNamesPage2[n].length() - 2,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		page.activity.inputEditText.append(spannableString);
		System.out.println("edit的内容 = " + spannableString);
	}
}
