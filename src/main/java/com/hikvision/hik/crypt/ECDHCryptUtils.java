/*
 * Front end for ECDH key agreement on one supported curve. Key pairs come from EcdhCryptAdapter as
 * a map keyed by public and private key names, read back through the getters.
 * getECDHSecretKeyAndIv derives the shared secret and hashes it with SHA-256 or SHA-384, chosen by
 * encName. It then splits the digest into an AES key and a trailing 16-byte IV, stored in a second
 * map.
 */
package com.hikvision.hik.crypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

/**
 * ECDH密钥协商工具类
 */
public class ECDHCryptUtils {
    /**
     * Must equal the key strings EcdhCryptAdapter writes, or the getters return null.
     */
    private static final String ECDH_PUBLIC_KEY = "ECDHPublicKey";
    private static final String ECDH_PRIVATE_KEY = "ECDHPrivateKey";
    private static final String CURVE_NAME = "prime256v1";
    private static final String LOCAL_KEY = "LocalKey";
    private static final String LOCAL_IV = "LocalIv";

    public static Map<String, byte[]> getECDHKeyPair() throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchProviderException {
        return EcdhCryptAdapter.generatePublicKeyAndPrivateKey();
    }

    public static Map<String, byte[]> getECDHKeyPair(String curveName) throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {

        // Any other name, including null, is rejected with EcdhCryptException, which the
        // NoSuchProviderException clause covers.
        if (!CURVE_NAME.equals(curveName)) {
            throw new EcdhCryptException("don't support more than one curve.");
        }
        return getECDHKeyPair();

    }

    public static byte[] getECDHPublicKey(Map<String, byte[]> keyPair) {
        return keyPair.get(ECDH_PUBLIC_KEY);
    }

    public static byte[] getECDHPrivateKey(Map<String, byte[]> keyPair) {
        return keyPair.get(ECDH_PRIVATE_KEY);
    }

    public static Map<String, byte[]> getECDHSecretKeyAndIv(byte[] publicKey, byte[] privateKey, String encName)
            throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, InvalidKeyException {
        byte[] secretKey = EcdhCryptAdapter.generateShareKey(publicKey, privateKey);
        // The raw shared secret is not used directly; its digest supplies both the key and the IV.
        byte[] hash = doHash(secretKey, getShaMode(encName));
        byte[] iv = new byte[16];
        // Example: "AES256/CBC/..." selects SHA-384, 48 bytes, giving a 32-byte key and a 16-byte
        // IV. AES128 or any other type selects SHA-256, 32 bytes, split 16 and 16.
        byte[] key = new byte[hash.length - 16];
        // The last 16 digest bytes go to the IV and the rest, in order, to the key; walking
        // downward does not change the result.
        for (int i = hash.length - 1; i >= 0; i--) {
            if (i < hash.length - 16) {
                key[i] = hash[i];
            } else {
                iv[i - (hash.length - 16)] = hash[i];
            }
        }
        Map<String, byte[]> mapSecret = new HashMap<String, byte[]>(2);
        mapSecret.put(LOCAL_KEY, key);
        mapSecret.put(LOCAL_IV, iv);
        return mapSecret;
    }

    public static byte[] getECDHSecretKey(Map<String, byte[]> secretKeyAndIv) {
        return secretKeyAndIv.get(LOCAL_KEY);
    }

    public static byte[] getECDHIv(Map<String, byte[]> secretKeyAndIv) {
        return secretKeyAndIv.get(LOCAL_IV);
    }

    static byte[] doHash(byte[] bt, String encName) throws NoSuchAlgorithmException {
        MessageDigest md = null;
        try {
            // Null or empty falls back to SHA-256. getShaMode never returns either, so this only
            // applies to other callers.
            if (encName == null || encName.equals(""))
                encName = "SHA-256";
            md = MessageDigest.getInstance(encName);
            md.update(bt);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw e;
        }
    }

    static final String getShaMode(String encName) {
        String type = getType(encName);
        String result = null;
        switch (type)
        {
        case "AES128":
            result = "SHA-256";
            break;
        case "AES256":
            result = "SHA-384";
            break;
        // Unrecognized types get SHA-256, the same as AES128.
        default:
            result = "SHA-256";
            break;
        }
        return result;
    }

    private static String getType(String encName) {
        // Takes the text before the first "/", e.g. "AES128" from "AES128/CBC/PKCS5Padding". A
        // name without "/" is used whole, and encName must be non-null.
        return encName.split("/")[0];
    }
}
