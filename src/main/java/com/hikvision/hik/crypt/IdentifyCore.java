package com.hikvision.hik.crypt;

import com.hikvision.hik.crypt.errorcode.CryptErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class that Cloader hands to Authentication: init, fini and the registration source of the
 * native library that IIIAESUtils loads.
 */
public class IdentifyCore {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdentifyCore.class);

    static {
        // Reading the flag initializes IIIAESUtils, whose static block loads the native library.
        if (!IIIAESUtils.aesLibInitIII) {
            LOGGER.warn("- bic-iii Lib is not init!");
        }
    }

    /**
     * The native result is returned in hex, and the tests expect "0" on success. A negative result
     * such as -1 reads "ffffffff".
     */
    public static String identifyInit() {
        return Integer.toHexString(IdentifyLibrary.identifyInit());
    }

    public static String identifyFini() {
        return Integer.toHexString(IdentifyLibrary.identifyFini());
    }

    /**
     * The registration entries whose key has no dot, e.g. "ak".
     */
    public static Map<String, Object> getRegeditSource() throws CryptErrorException {
        Map<String, Object> source = new HashMap<String, Object>();
        for (String[] item : readItems()) {
            // A later line with the same key replaces the earlier value.
            if (item[0].indexOf('.') == -1) {
                source.put(item[0], item[1]);
            }
        }
        return source;
    }

    /**
     * The entries whose key reads "envId.key", grouped by envId; the key is split at its last dot.
     */
    public static Map<String, Map<String, Object>> getRegeditSourceWithEnv() throws CryptErrorException {
        Map<String, Map<String, Object>> sources = new HashMap<String, Map<String, Object>>();
        for (String[] item : readItems()) {
            // The split is at the last dot, so "env.a.ak" gives envId "env.a" and key "ak".
            int dot = item[0].lastIndexOf('.');
            if (dot != -1) {
                String envId = item[0].substring(0, dot);
                if (!sources.containsKey(envId)) {
                    sources.put(envId, new HashMap<String, Object>());
                }
                sources.get(envId).put(item[0].substring(dot + 1), item[1]);
            }
        }
        return sources;
    }

    /**
     * The "key=value" lines that identifyItem writes, each split at its first '='.
     */
    private static List<String[]> readItems() throws CryptErrorException {
        // The native call gets the buffer length and returns the byte count it wrote. A negative
        // count is an error code.
        byte[] data = new byte[65536];
        int res = IdentifyLibrary.identifyItem(data, data.length);
        if (res < 0) {
            LOGGER.info("- bic-iii identifyItem faild, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyItem faild, and error code is " + Integer.toHexString(res),
                    CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
        }
        List<String[]> items = new ArrayList<String[]>();
        // split drops trailing empty strings, so a final newline adds no item.
        for (String line : new String(data, 0, res, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' and lines with an empty key. The value keeps any
            // later '=', so "a=b=c" gives "a" and "b=c".
            if (eq > 0) {
                items.add(new String[] { line.substring(0, eq), line.substring(eq + 1) });
            }
        }
        return items;
    }
}
