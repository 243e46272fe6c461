package com.obsalin.BabyWatch.Utility.LocalUtil;

/**
 * Each check is true when the whole (non-empty) string consists of the named characters.
 */
public class InputCheck {

    public static boolean isNumber(String str) {
        return str.matches("[0-9]+");
    }

    public static boolean isChinese(String str) {
        return str.matches("[\\u4e00-\\u9fa5]+");
    }

    public static boolean isChineseOrEnglish(String str) {
        return str.matches("[\\u4e00-\\u9fa5a-zA-Z]+");
    }

    public static boolean isEnglishOrNumber(String str) {
        return str.matches("[a-zA-Z0-9]+");
    }

    public static boolean isChineseEnglishOrNumber(String str) {
        return str.matches("[\\u4e00-\\u9fa5a-zA-Z0-9]+");
    }
}
