/*
 * Adds one static helper to the commons-codec Base64 class, which Base64-encodes bytes, optionally
 * chunked into lines, and returns a UTF-8 string.
 */
package com.hikvision.hik.crypt.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * @Package com.hikvision.hik.crypt.util
 */
public class Base64Utils extends Base64 {
    public static String encodeBase64String(byte[] binaryData, boolean chunk) {
        return StringUtils.newStringUtf8(encodeBase64(binaryData, chunk));
    }
}
