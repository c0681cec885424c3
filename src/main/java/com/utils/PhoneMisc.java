/*
 * Checks and converts Taiwan mobile numbers between the local 10-digit form starting with 09 and
 * the 13-character form carrying the 886 prefix. Each converter changes a string only when it
 * passes isPhoneNumber4TW and already has the length of the form being converted from.
 */
package com.utils;

public class PhoneMisc {

    public static final String TW_PHONE_PREFIX = "886";
    public static final int TW_FULL_PHONE_LEN = 13;
    public static final int TW_SHORT_PHONE_LEN = 10;

    /**
     * Example: "8860912345678" has its prefix stripped to "0912345678" and passes, "0912345678"
     * passes directly, and "+886912345678" fails on length. A null num throws.
     */
    public static boolean isPhoneNumber4TW(String num){
        String temp = num;
        if (temp.length() == TW_FULL_PHONE_LEN) {
            if (!temp.substring(0, TW_PHONE_PREFIX.length()).equals(TW_PHONE_PREFIX))
                return false;
            temp = temp.substring(TW_PHONE_PREFIX.length());
        }

        if (temp.length() != TW_SHORT_PHONE_LEN || !temp.substring(0,2).equals("09")) {
            return false;
        }

        for (int i = temp.length() - 1; i >= 0; i--) {
            if (!Character.isDigit(temp.charAt(i)))
                return false;
        }

        return true;
    }

    public static String addTwPhonePreFix(String num) {
        if (isPhoneNumber4TW(num) && num.length() == TW_SHORT_PHONE_LEN) {
            return TW_PHONE_PREFIX + num;
        } else {
            return num;
        }
    }

    static public String trimTwPhoneNumPrefix(String num){
        if (isPhoneNumber4TW(num) && num.length() == TW_FULL_PHONE_LEN) {
            return num.substring(TW_PHONE_PREFIX.length());
        } else {
            return num;
        }
    }
}
