package com.zaltetro.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts emotions between the three forms they take.
 *
 * In the input box an emotion is the text "zaltetro_fNNN" (the drawable's name) carrying an
 * ImageSpan. On the wire it is sent as its Chinese name in brackets, e.g. "[微笑]"
 * (faceToCN), and a received name is turned back into "zaltetro_fNNN" (CNtoFace).
 * getExpressionString then shows every "zaltetro_fNNN" as an ImageSpan of that drawable.
 */
public class KFExpressionUtil {

    private static final String FACE_PREFIX = "zaltetro_f";

    // The code as it stands in the text: the prefix and three digits.
    private static final Pattern FACE_PATTERN = Pattern.compile(FACE_PREFIX + "([0-9]{3})");

    // A name on the wire: text in square brackets.
    private static final Pattern CN_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    // Index N is the name of zaltetro_fNNN. Codes past the end of the table have no name and
    // stay as they are in both directions.
    private static final String[] FACE_NAMES = {
        "[微笑]", "[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]", "[流泪]", "[猪头]",
        "[闭嘴]", "[睡]", "[大哭]", "[尴尬]", "[发怒]", "[调皮]", "[呲牙]", "[惊讶]",
        "[难过]", "[酷]", "[冷汗]", "[抓狂]", "[吐]", "[偷笑]", "[可爱]", "[白眼]",
        "[傲慢]", "[饥饿]", "[困]", "[惊恐]", "[流汗]", "[憨笑]", "[大兵]", "[奋斗]",
        "[咒骂]", "[疑问]", "[晕]", "[折磨]", "[衰]", "[骷髅]", "[敲打]", "[再见]",
        "[擦汗]", "[抠鼻]", "[鼓掌]", "[糗大了]", "[坏笑]", "[左哼哼]", "[右哼哼]", "[哈欠]",
        "[鄙视]", "[委屈]", "[快哭了]", "[阴险]", "[亲亲]", "[吓]", "[可怜]", "[菜刀]",
        "[西瓜]", "[啤酒]", "[篮球]", "[乒乓球]", "[爱心]", "[爱心]", "[心碎]", "[蛋糕]",
        "[闪电]", "[地雷]", "[f066]", "[f067]", "[f068]", "[f069]", "[f070]", "[f071]"
    };

    // Name -> code. A name used twice maps to the later code, so "[微笑]" gives zaltetro_f001,
    // the one the emotion grid inserts.
    private static final HashMap<String, String> CN_TO_FACE = new HashMap<String, String>();

    static {
        for (int i = 0; i < FACE_NAMES.length; i++) {
            CN_TO_FACE.put(FACE_NAMES[i], faceCode(i));
        }
    }

    private static String faceCode(int number) {
        if (number < 10) {
            return FACE_PREFIX + "00" + number;
        } else if (number < 100) {
            return FACE_PREFIX + "0" + number;
        }
        return FACE_PREFIX + number;
    }

    /**
     * Replaces every "zaltetro_fNNN" in the text with its bracketed Chinese name, for sending.
     */
    public static String faceToCN(Context context, String text) {
        Matcher matcher = FACE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int number = Integer.parseInt(matcher.group(1));
            String replacement = matcher.group();
            if (number < FACE_NAMES.length) {
                replacement = FACE_NAMES[number];
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces every known bracketed Chinese name in the text with its "zaltetro_fNNN" code, for
     * display. Brackets that hold no known name are left alone.
     */
    public static String CNtoFace(Context context, String text) {
        Matcher matcher = CN_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String code = CN_TO_FACE.get(matcher.group());
            String replacement = code != null ? code : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the text with an ImageSpan over every match of regex (case-insensitive). The
     * matched text is the drawable's name; matches with no such drawable stay plain text.
     */
    public static SpannableString getExpressionString(Context context, String text, String regex) {
        SpannableString spannableString = new SpannableString(text);
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(spannableString);
        while (matcher.find()) {
            String name = matcher.group();
            int resId = KFResUtil.getResofR(context).getDrawable(name);
            if (resId == 0) {
                KFLog.d("no drawable for expression: " + name);
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            ImageSpan imageSpan = new ImageSpan(context, bitmap);
            spannableString.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
}
