/*
 * Exposes static token, key and data-encryption operations, most of which forward directly to
 * IIIAESUtils. The deprecated init/fini methods and the registry-source getters instead call
 * public static methods by name on Cloader.clzzClass, so Cloader must be initialised first. The
 * user-token methods derive a 16-character AK from the MD5 of a user code and fetch its SK once,
 * caching it in a shared FIFOMap. The check methods cache the exported system AK in that same map,
 * then accept an old-format token outright, or a new one whose embedded AK matches either the
 * system AK or the user-derived AK.
 */
package com.hikvision.hik.crypt;

import com.hikvision.hik.crypt.errorcode.CryptErrorCode;
import com.hikvision.hik.crypt.util.FIFOMap;
import com.hikvision.hik.crypt.util.MD5Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Authentication {
    private static final Logger LOGGER = LoggerFactory.getLogger(Authentication.class);

    /**
     * Marks a new-format token; isNewToken tests for it, and its 4 characters are part of the 21
     * bytes stripped by identifyApplyByAKSK(sSK, inputData, method).
     */
    public static final String TOKEN_PREFIX = "HIK ";

    /**
     * One static map shared by every thread and holding two kinds of entries: user AK to SK, and
     * AK_KEY to the system AK. User AKs are always 16 characters and AK_KEY has 8, so the two
     * kinds never share a key.
     */
    private static FIFOMap<String, String> fifoMap = new FIFOMap<String, String>(3000);

    private static final String AK_KEY = "systemAk";




    @SuppressWarnings("unchecked")
    @Deprecated
    public static String identifyInit() throws CryptErrorException {


        // clzzClass is null until Cloader has been initialised; the reflective lookup below would
        // otherwise throw, so this reports CLOADER_NOT_INIT_EXCEPTION instead.
        if (Cloader.clzzClass == null)
            throw new CryptErrorException("[Cloader] is not init, plz init the [Cloader]! For example: Cloader.loaderInitlize(keyPart, salt)",
                    CryptErrorCode.CLOADER_NOT_INIT_EXCEPTION.getErrorCode());

        try {
            // The lookup passes no parameter types and invoke gets a null receiver, so the target
            // must be a public static no-argument method; a missing method, an exception thrown
            // inside it, or a non-String result all end up wrapped in CryptErrorException.
            Method md = Cloader.clzzClass.getMethod("identifyInit");
            return (String) md.invoke(null);

        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }




    @SuppressWarnings("unchecked")
    @Deprecated
    public static String identifyFini() throws CryptErrorException {


        if (Cloader.clzzClass == null)
            throw new CryptErrorException("[Cloader] is not init, plz init the [Cloader]! For example: Cloader.loaderInitlize(keyPart, salt)",
                    CryptErrorCode.CLOADER_NOT_INIT_EXCEPTION.getErrorCode());
        try {
            // Same reflective pattern and failure handling as identifyInit, for the finishing
            // call.
            Method md = Cloader.clzzClass.getMethod("identifyFini");
            return (String) md.invoke(null);

        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }




    public static byte[] identifyApply(String inputData) throws CryptErrorException {
        return IIIAESUtils.identifyApply(inputData);
    }


    /**
     * The first 21 bytes of the result ("HIK ", the 16-character AK, ":") are dropped and the rest
     * returned, so a result shorter than 21 bytes makes copyOfRange throw.
     */
    public static byte[] identifyApplyByAKSK(String sSK, String inputData, int method) throws CryptErrorException {
        byte[] originalBytes = IIIAESUtils.identifyApplyByAKSK(sSK, inputData, method);
        return Arrays.copyOfRange(originalBytes, 21, originalBytes.length);
    }


    public static byte[] identifyApplyExByAKSK(String sAK, String sSK, String inputData) throws CryptErrorException {
        return IIIAESUtils.identifyApplyExByAKSK(sAK, sSK, inputData);
    }


    /**
     * Unlike the (sSK, inputData, method) overload, this one returns the native result whole,
     * without dropping the 21-byte prefix.
     */
    public static byte[] identifyApplyByAKSK(String sAK, String sSK, String inputData) throws CryptErrorException {
        return IIIAESUtils.identifyApplyByAKSK(sAK, sSK, inputData);
    }


    public static byte[] exportAK() {

        return IIIAESUtils.exportAK();
    }


    public static byte[] exportSK() {

        return IIIAESUtils.exportSK();
    }


    /**
     * applyUserToken and applyUserTokenEx call this to obtain the SK for an AK derived from a user
     * code.
     */
    public static byte[] applySKByAK(byte[] szAK) throws CryptErrorException {
        return IIIAESUtils.applySKByAK(szAK);
    }


    public static byte[] identifyApplyEx(String inputData) throws CryptErrorException {
        return IIIAESUtils.identifyApplyEX(inputData);
    }

    public static String identifyCheckWithJWT(byte[] identifyData, String inputData) throws CryptErrorException {
        return IIIAESUtils.identifyCheckWithJWT(identifyData, inputData);
    }

    public static String identifyCheckWithJWTEnv(byte[] identifyData, String inputData) throws CryptErrorException {
        return IIIAESUtils.identifyCheckWithJWTEnv(identifyData, inputData);
    }

    /**
     * A null or empty userCode is rejected with USERCODE_IS_BLANK before any hashing; otherwise
     * the SK for the derived AK comes from the cache or from applySKByAK, and the pair is passed
     * to identifyApplyExByAKSK.
     */
    public static byte[] applyUserTokenEx(String userCode, String inputData) throws CryptErrorException {
        if (userCode != null && !userCode.equals("")) {
            String md5UserCode = MD5Utils.calculateMD5(userCode);
            // substring(8, 24) yields exactly 16 characters, the same slice checkUserToken and
            // checkUserTokenEx recompute, so tokens made here match there for the same userCode.
            String ak = md5UserCode.substring(8, 24);
            // A single get decides whether the SK is cached, so an entry evicted by another thread
            // is fetched again rather than read as a null SK.
            String sk = fifoMap.get(ak);
            if (sk == null) {

                try {
                    // A null SK counts as failure; that throw is not caught by the
                    // UnsupportedEncodingException handler, so it leaves the method with
                    // IDENTIFY_APPLY_FAIL.
                    byte[] skBytes = applySKByAK(ak.getBytes("UTF-8"));
                    if (skBytes == null) {
                        throw new CryptErrorException("bic-iii applySKByAK faild.", CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
                    }
                    sk = new String(skBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LOGGER.info("- bic-iii applyUserTokenEx faild, and error code is " + CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
                    throw new CryptErrorException("bic-iii applyUserTokenEx faild, and error code is " + CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode(),
                            CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
                }
                // Only an SK that was obtained gets cached, so a failed fetch is retried on the
                // next call for the same AK.
                fifoMap.put(ak, sk);
            }
            return IIIAESUtils.identifyApplyExByAKSK(ak, sk, inputData);

        } else {
            LOGGER.info("- bic-iii applyUserTokenEx faild, because userCode is blank.");
            throw new CryptErrorException("bic-iii applyUserTokenEx faild, because userCode is blank. ", CryptErrorCode.USERCODE_IS_BLANK.getErrorCode());
        }
    }

    /**
     * Same AK derivation and SK caching as applyUserTokenEx, but the token comes from the
     * three-argument identifyApplyByAKSK.
     */
    public static byte[] applyUserToken(String userCode, String inputData) throws CryptErrorException {
        if (userCode != null && !userCode.equals("")) {
            String md5UserCode = MD5Utils.calculateMD5(userCode);
            String ak = md5UserCode.substring(8, 24);
            String sk = fifoMap.get(ak);
            if (sk == null) {

                try {
                    byte[] skBytes = applySKByAK(ak.getBytes("UTF-8"));
                    if (skBytes == null) {
                        throw new CryptErrorException("bic-iii applySKByAK faild.", CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
                    }
                    sk = new String(skBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LOGGER.info("- bic-iii applyUserToken faild, and error code is " + CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
                    throw new CryptErrorException("bic-iii applyUserToken faild, and error code is " + CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode(),
                            CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
                }
                fifoMap.put(ak, sk);
            }
            return IIIAESUtils.identifyApplyByAKSK(ak, sk, inputData);

        } else {
            LOGGER.info("- bic-iii applyUserToken faild, because userCode is blank.");
            throw new CryptErrorException("bic-iii applyUserToken faild, because userCode is blank. ", CryptErrorCode.USERCODE_IS_BLANK.getErrorCode());
        }
    }

    public static String checkUserTokenEx(byte[] idetifyData, String userCode, String inputData, Integer expireTime) throws CryptErrorException {
        // The system AK is exported lazily and cached under AK_KEY; a null export throws
        // IDENTIFY_CHECK_FAIL and leaves nothing cached, so the next call tries again.
        String systemAK = fifoMap.get(AK_KEY);
        if (systemAK == null) {

            byte[] akBytes = exportAK();
            try {
                if (akBytes == null) {
                    throw new CryptErrorException("bic-iii exportAK faild.", CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());

                }
                systemAK = new String(akBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.info("- bic-iii checkUserTokenEx faild, and error code is " + CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
                throw new CryptErrorException("bic-iii checkUserTokenEx faild, and error code is " + CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode(),
                        CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
            }

            fifoMap.put(AK_KEY, systemAK);
        }
        // Old-format tokens (no "HIK " prefix) skip AK matching entirely, ignore userCode, and are
        // checked without expireTime.
        if (!isNewToken(idetifyData))
            return IIIAESUtils.identifyCheck(idetifyData, inputData);

        // For "HIK 0123456789abcdef:..." this gives "0123456789abcdef", compared first with the
        // system AK and then with the userCode-derived AK.
        String tokenAk = exportAKByToken(idetifyData);
        if (tokenAk.equals(systemAK))
            return IIIAESUtils.identifyCheckEX(idetifyData, inputData, expireTime);

        // userCode is hashed only when the token's AK is not the system AK, using the same 8 to 24
        // slice as applyUserTokenEx.
        String md5UserCode = MD5Utils.calculateMD5(userCode);
        if (tokenAk.equals(md5UserCode.substring(8, 24))) {
            return IIIAESUtils.identifyCheckEX(idetifyData, inputData, expireTime);
        }
        LOGGER.info("- bic-iii checkUserTokenEx faild, because ak from userCode is not match.");
        throw new CryptErrorException("- bic-iii checkUserTokenEx faild, because ak from userCode is not match." + "and error code is " + CryptErrorCode.USERCODE_CHECK_FAIL.getErrorCode(),
                CryptErrorCode.USERCODE_CHECK_FAIL.getErrorCode());
    }

    /**
     * Same acceptance rules as checkUserTokenEx, but every accepted token is verified with
     * identifyCheck, so no expiry time is applied.
     */
    public static String checkUserToken(byte[] idetifyData, String userCode, String inputData) throws CryptErrorException {
        String systemAK = fifoMap.get(AK_KEY);
        if (systemAK == null) {
            byte[] akBytes = exportAK();
            try {
                if (akBytes == null) {
                    throw new CryptErrorException("bic-iii exportAK faild.", CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
                }
                systemAK = new String(akBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.info("- bic-iii checkUserToken faild, and error code is " + CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
                throw new CryptErrorException("bic-iii checkUserToken faild, and error code is " + CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode(),
                        CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
            }

            fifoMap.put(AK_KEY, systemAK);
        }
        if (!isNewToken(idetifyData)) {
            return IIIAESUtils.identifyCheck(idetifyData, inputData);
        }
        String tokenAk = exportAKByToken(idetifyData);
        if (tokenAk.equals(systemAK))
            return IIIAESUtils.identifyCheck(idetifyData, inputData);

        String md5UserCode = MD5Utils.calculateMD5(userCode);
        if (tokenAk.equals(md5UserCode.substring(8, 24))) {
            return IIIAESUtils.identifyCheck(idetifyData, inputData);
        }
        LOGGER.info("- bic-iii checkUserToken faild, because ak from userCode is not match.");
        throw new CryptErrorException("- bic-iii checkUserToken faild, because ak from userCode is not match." + " and error code is " + CryptErrorCode.USERCODE_CHECK_FAIL.getErrorCode(),
                CryptErrorCode.USERCODE_CHECK_FAIL.getErrorCode());
    }


    public static String identifyCheck(byte[] idetifyData, String inputData) throws CryptErrorException {
        return IIIAESUtils.identifyCheck(idetifyData, inputData);
    }


    public static String identifyCheckEx(byte[] idetifyData, String inputData, Integer expireTime) throws CryptErrorException {
        return IIIAESUtils.identifyCheckEX(idetifyData, inputData, expireTime);
    }


    @SuppressWarnings("unchecked")
    public static Map<String, Object> getRegeditSource() throws CryptErrorException {


        // The cast only checks that the result is a Map at run time; because of generic erasure,
        // wrong key or value types surface later where the entries are used.
        if (Cloader.clzzClass == null)
            throw new CryptErrorException(
                    "[Cloader] is not init, plz init the [Cloader]! For example: Cloader.loaderInitlize(keyPart, salt)",
                    CryptErrorCode.CLOADER_NOT_INIT_EXCEPTION.getErrorCode());

        try {
            Method md = Cloader.clzzClass.getMethod("getRegeditSource");
            return (Map<String, Object>) md.invoke(null);
        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }




    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> getRegeditSourceWithEnv() throws CryptErrorException {

        // Same reflective pattern as getRegeditSource; the nested value types are likewise
        // unchecked by the cast.
        if (Cloader.clzzClass == null)
            throw new CryptErrorException("[Cloader] is not init, plz init the [Cloader]! For example: Cloader.loaderInitlize(keyPart, salt)",
                    CryptErrorCode.CLOADER_NOT_INIT_EXCEPTION.getErrorCode());

        try {
            Method md = Cloader.clzzClass.getMethod("getRegeditSourceWithEnv");
            return (Map<String, Map<String, Object>>) md.invoke(null);

        } catch (Exception e) {
            throw new CryptErrorException(e);
        }
    }



    public static byte[] transDataEncrypt(String modEnum, byte[] OriData) throws CryptErrorException {
        return IIIAESUtils.transDataEncrypt(OriData);
    }




    public static byte[] transDataDecrypt(byte[] SData) throws CryptErrorException {
        return IIIAESUtils.transDataDecrypt(SData);

    }


    public static String storeAKSK(byte[] szAK, byte[] szSK) throws CryptErrorException {

        return IIIAESUtils.storeAKSK(szAK, szSK);
    }



    /**
     * Decodes the bytes as UTF-8; for example, "HIK abc" is new format and "abc" is not.
     */
    public static boolean isNewToken(byte[] tokenBytes) throws CryptErrorException {

        String s = getTokenString(tokenBytes);
        return s.startsWith(TOKEN_PREFIX);
    }



    /**
     * Takes the text before the first ':' (the whole string if there is none) and returns its last
     * 16 characters. "HIK 0123456789abcdef:x" gives "0123456789abcdef"; an empty string or a
     * shorter part throws.
     */
    public static String exportAKByToken(byte[] tokenBytes) throws CryptErrorException {
        String s = getTokenString(tokenBytes);
        String[] sps = s.split(":");
        if (sps[0].length() < 16) {
            LOGGER.info("- bic-iii exportAKByToken faild, because length lt 16.");
            throw new CryptErrorException("bic-iii exportAKByToken faild, because length lt 16.",
                    CryptErrorCode.USERCODE_IS_BLANK.getErrorCode());
        }
        return sps[0].substring(sps[0].length() - 16);
    }

    /**
     * Every JVM must support UTF-8, so the catch only satisfies the checked exception of the
     * String constructor.
     */
    private static String getTokenString(byte[] tokenBytes) throws CryptErrorException {
        try {
            return new String(tokenBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {

            LOGGER.info("- bic-iii exportAKByToken faild, and error code is " + CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
            throw new CryptErrorException("bic-iii exportAKByToken faild, and error code is " + CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode(),
                    CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
        }

    }




    public static byte[] applyTokenbyEnv(String envId, String inputData) throws CryptErrorException {

        return IIIAESUtils.applyTokenByEnv(envId, inputData);
    }




    public static String checkTokenReturnEnv(byte[] idetifyData, String inputData) throws CryptErrorException {
        return IIIAESUtils.checkTokenReturnEnv(idetifyData, inputData);
    }




    public static byte[] applyTokenExbyEnv(String envId, String inputData) throws CryptErrorException {

        return IIIAESUtils.applyTokenExByEnv(envId, inputData);
    }




    public static String checkTokenExReturnEnv(byte[] idetifyData, String inputData, Integer expireTime) throws CryptErrorException {
        return IIIAESUtils.checkTokenExReturnEnv(idetifyData, inputData, expireTime);
    }




    public static String initSecretKeybyEnv(String envId) throws CryptErrorException {
        return IIIAESUtils.initSecretKeyByEnv(envId);
    }






    public static String deleteSecretKeybyEnv(String envId) throws CryptErrorException {

        return IIIAESUtils.deleteSecretKeyByEnv(envId);
    }



    public static byte[] applySKByAKByEnv(String envId, byte[] szAK) throws CryptErrorException {
        return IIIAESUtils.applySKByAKByEnv(envId, szAK);
    }

    /**
     * The app key is generated from appId again on every call, so decryptByApp needs the same
     * appId to reverse it.
     */
    public static byte[] encryptByApp(byte[] appId, byte[] data) throws CryptErrorException {
        return IIIAESUtils.encryptByApp(IIIAESUtils.generateSKByApp(appId), data);
    }

    public static byte[] decryptByApp(byte[] appId, byte[] cipherData) throws CryptErrorException {
        return IIIAESUtils.decryptByApp(IIIAESUtils.generateSKByApp(appId), cipherData);
    }

}
