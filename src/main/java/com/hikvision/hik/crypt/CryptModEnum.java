/*
 * Names the five AES transformation strings and maps the mode and padding parts to small integer
 * codes and back; getModStr(getMod(s), getPd(s)) rebuilds each of the five constants.
 */
package com.hikvision.hik.crypt;

public class CryptModEnum {
    public static final String MODECBNOP = "AES/ECB/NoPadding";

    public static final String MODECBP = "AES/ECB/PKCS5Padding";

    public static final String MODCBCP = "AES/CBC/PKCS5Padding";

    public static final String MODCFBP = "AES/CFB/PKCS5Padding";

    public static final String MODOFBP = "AES/OFB/PKCS5Padding";

    /**
     * Tests substrings in the order ECB, CBC, CFB, OFB; an unmatched string also gives 0. For
     * example, "AES/CBC/PKCS5Padding" gives 1. A null modStr throws NullPointerException.
     */
    public static Integer getMod(String modStr) {
        Integer code = 0;
        if (modStr.indexOf("ECB") > -1) {
            code = 0;
        } else if (modStr.indexOf("CBC") > -1) {
            code = 1;
        } else if (modStr.indexOf("CFB") > -1) {
            code = 2;
        } else if (modStr.indexOf("OFB") > -1) {
            code = 3;
        }

        return code;
    }

    public static Integer getPd(String pdStr) {
        Integer code = 0;
        if (pdStr.indexOf("NoPadding") > -1) {
            code = 0;
        } else if (pdStr.indexOf("PKCS5Padding") > -1) {
            code = 1;
        }
        return code;
    }

    /**
     * getModStr(1, 1) gives "AES/CBC/PKCS5Padding". An unknown code adds nothing, so (9, 0) gives
     * "AES//NoPadding", and a null argument throws on unboxing.
     */
    public static String getModStr(Integer mod, Integer pd) {
        StringBuilder sBuilder = new StringBuilder("AES/");
        String modStr = "";
        if (mod == 0) {
            modStr = "ECB";
        } else if (mod == 1) {
            modStr = "CBC";
        } else if (mod == 2) {
            modStr = "CFB";
        } else if (mod == 3) {
            modStr = "OFB";
        }

        sBuilder.append(modStr);
        String pdStr = "";
        if (pd == 0) {
            pdStr = "/NoPadding";
        } else if (pd == 1) {
            pdStr = "/PKCS5Padding";
        }
        sBuilder.append(pdStr);
        return sBuilder.toString();
    }
}
