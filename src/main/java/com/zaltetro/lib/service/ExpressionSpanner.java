/*
 * Turns expression codes inside a string into inline images. buildExpressionText compiles the
 * caller's regex case-insensitively and passes the text to applySpans. applySpans treats each
 * match as a resource name and asks ResourceHelper for its id; when one exists, it covers the
 * match with an ImageSpan of the decoded bitmap.
 */
package com.zaltetro.lib.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.zaltetro.lib.ResourceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionSpanner {
    private static final String TAG = ExpressionSpanner.class.getSimpleName();


    /**
     * Spans only the first usable match at or after start, then recurses from that span's end with
     * a fresh matcher and leaves this loop. With a pattern for bracketed names in "[a]x[b]", a
     * span on 0..3 leads to a call with start 3, which spans "[b]" at 4..7.
     */
    public static void applySpans(Context context, SpannableString spannable, Pattern pattern, int start) {
        Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            String group = matcher.group();
            if (matcher.start() >= start) {
                int resId = ResourceHelper.getInstance(context).getResourceId(group);
                // A match with no resource stays plain text and the search moves on to the next
                // match.
                if (resId == 0) {
                    continue;
                }
                /*
				 * 在这里将需要显示的表情替换成相应的图片
				 */
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                Log.d(TAG, "resId:" + resId);
                ImageSpan imageSpan = new ImageSpan(context, bitmap);
                int end = matcher.start() + group.length();
                spannable.setSpan(imageSpan, matcher.start(), end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                if (end < spannable.length()) {
                    // 如果整个字符串还未验证完，则继续。。
                    applySpans(context, spannable, pattern, end);
                }
                break;
            }
        }
    }

    public static SpannableString buildExpressionText(Context context, String str, String expressionRegex) {
        Log.d(TAG, str);
        SpannableString spannableString = new SpannableString(str);
        Pattern sinaPattern = Pattern.compile(expressionRegex, Pattern.CASE_INSENSITIVE);
        try {
            applySpans(context, spannableString, sinaPattern, 0);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }
}
