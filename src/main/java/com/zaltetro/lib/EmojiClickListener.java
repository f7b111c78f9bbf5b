/*
 * Inserts an emoji into the chat input when a grid item is clicked. It decodes the face image for
 * position i and wraps it in an ImageSpan over text built from the matching name. It then appends
 * that text, which the image replaces on screen.
 */
package com.zaltetro.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;

class EmojiClickListener implements AdapterView.OnItemClickListener {

   final ChatActivity activity;

   EmojiClickListener(ChatActivity chatActivity){
        activity = chatActivity;
   }

       public void onItemClick(AdapterView adapterview, View view, int i,
               long l) {
        	
    	   Bitmap bitmap = null;
    	   // The modulo keeps the image index inside faceIds1. faceNames1[i] below is indexed
    	   // directly, so i must also be a valid index there.
    	   bitmap = BitmapFactory.decodeResource(
    			   activity.getResources(), activity.faceIds1[i%activity.faceIds1.length]);
           
           ImageSpan imageSpan = new ImageSpan(activity, bitmap);
           
           // Strips the name's first and last characters. A 7-character name leaves 5, and the
           // span below covers 0 to 7-2=5, so the image replaces all of them.
           SpannableString spannableString = new SpannableString(activity.faceNames1[i].substring(1, activity.faceNames1[i].length()-1));
           
           spannableString.setSpan(imageSpan, 0, activity.faceNames1[i].length()-2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
           
           activity.inputEditText.append(spannableString);
           System.out.println("edit的内容 = " + spannableString);
       }
   }
