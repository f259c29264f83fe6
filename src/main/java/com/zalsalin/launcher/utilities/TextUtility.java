package com.zalsalin.launcher.utilities;

public class TextUtility {

    /**
     * Upper-cases the first letter: "light rain" becomes "Light rain".
     */
    public static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
