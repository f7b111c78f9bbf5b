package com.zaltetro.lib.utils;

/**
 * The emotions of the three grid pages of KFQChatActivity, as "[zaltetro_fNNN]": the screen
 * strips the brackets and inserts the drawable's name, which KFExpressionUtil.faceToCN turns into
 * its Chinese name for sending.
 */
public class KFExpressions {

    public static String[] expressionImgNames = names(0);
    public static String[] expressionImgNames1 = names(24);
    public static String[] expressionImgNames2 = names(48);

    private static String[] names(int first) {
        String[] names = new String[24];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.format("[zaltetro_f%03d]", first + i);
        }
        return names;
    }
}
