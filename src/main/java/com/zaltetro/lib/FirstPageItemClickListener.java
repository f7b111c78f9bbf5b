/*
 * Turns a tap on a face in the page-1 grid into an image span and appends it to the chat input
 * box.
 */
package com.zaltetro.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

class FirstPageItemClickListener implements OnItemClickListener{
	final ExpressionPageListener owner;
	
	FirstPageItemClickListener(ExpressionPageListener expressionPageListener) {
		this.owner = expressionPageListener;
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The modulo keeps the drawable index inside faceIds2 whatever position the grid reports.
		Bitmap bitmap = BitmapFactory.decodeResource(this.owner.activity.getResources(), this.owner.activity.faceIds2[arg2 % this.owner.activity.faceIds2.length]);
		ImageSpan imageSpan = new ImageSpan(this.owner.activity, bitmap);
		// The text is the face name without its first and last characters, so a seven-character
		// name such as "[smile]" gives "smile".
		SpannableString spannableString = new SpannableString(this.owner.activity.faceNames2[arg2].substring(1, this.owner.activity.faceNames2[arg2].length() - 1));
		// The end offset length − 2 equals the length of the trimmed text, so the image covers all
		// of it: for "[smile]" the span runs from 0 to 5.
		spannableString.setSpan(imageSpan, 0, this.owner.activity.faceNames2[arg2].length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.owner.activity.inputEditText.append(spannableString);
		
		System.out.println("edit的内容 = " + spannableString);
	}
}
