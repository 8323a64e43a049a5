/*
 * Produces authorised picture URLs through IIIAESUtils from a CAS ticket, a user ID with expiry,
 * or an AK, together with a device ID.
 */
package com.hikvision.hik.crypt;

public class GeneratorUrl {

    public static String generatePicAuthUrlByCasTgc(String url, String casTgc, String deviceId) throws CryptErrorException {
        return IIIAESUtils.applyWithCas(url, casTgc, deviceId);
    }

    /**
     * The expire value is passed to IIIAESUtils unchanged.
     */
    public static String generatePicAuthUrlByUserId(String url, String userId, Long expire, String deviceId) throws CryptErrorException {
        return IIIAESUtils.applyWithUser(url, userId, expire, deviceId);
    }

    public static String generatePicAuthUrlByAk(String url, String ak, String deviceId) throws CryptErrorException {
        return IIIAESUtils.applyWithAK(url, ak, deviceId);
    }

}
