/*
 * Wraps the JDK's Diffie-Hellman and hands AES work to DHIAESUtils. initKey builds a key pair on a
 * given prime and generator and stores it in a map. The pair getters read encoded keys and p and g
 * from that map. getSecretKey agrees a secret from one side's private key and the other's public
 * key, hashes it, and stores key and IV in a second map read by getLocalKey and getLocalIv. The
 * expected order is initKey on both sides, an exchange of encoded public keys, getSecretKey on
 * each side, then encrypt or decrypt with the local key and IV. Checked JCE failures become a
 * CryptErrorException carrying a DHCryptErrorCode.
 */
package com.hikvision.hik.crypt;

import com.hikvision.hik.crypt.errorcode.DHCryptErrorCode;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * The class that CloaderDHI hands to DHCryptUtils: Diffie-Hellman with the JDK's JCE, and AES
 * through DHIAESUtils. DHCryptUtils finds each method by name and exact parameter types.
 */
public class DHCryptCore {
    /**
     * The keys of the map that initKey returns; getPublicKey, getPrivateKey, getDHP and getDHG
     * read only these two.
     */
    private static final String PUBLIC_KEY = "DHPublicKey";
    private static final String PRIVATE_KEY = "DHPrivateKey";
    /**
     * The keys of the separate map that getSecretKey returns; a map from initKey lacks them, so
     * getLocalKey on it returns null.
     */
    private static final String LOCAL_KEY = "LocalKey";
    private static final String LOCAL_IV = "LocalIv";

    /**
     * The hex of a random probable prime of primeSize bits.
     */
    public static String randomPrime(Integer primeSize) {
        // probablePrime gives exactly primeSize bits, so 1024 yields 256 lower-case hex digits
        // with no prefix, the form initKey parses with radix 16; a null primeSize fails when it is
        // unboxed.
        return BigInteger.probablePrime(primeSize, new SecureRandom()).toString(16);
    }

    /**
     * A DH key pair on the prime p and the generator g, both given in hex.
     */
    public static Map<String, Object> initKey(String primeHex, String generatorHex) throws CryptErrorException {
        // Nulls are checked here, before either string reaches the BigInteger parse, so each gets
        // its own error code.
        if (primeHex == null) {
            throw error(DHCryptErrorCode.DH_PARAM_PRIMEHEX_EXCEPTION);
        }
        if (generatorHex == null) {
            throw error(DHCryptErrorCode.DH_PARAM_GENERATORHEX_EXCEPTION);
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            // The generator is seeded with explicit p and g, not a key size, so two sides given
            // the same hex strings share one group.
            generator.initialize(new DHParameterSpec(new BigInteger(primeHex, 16), new BigInteger(generatorHex, 16)));
            KeyPair keyPair = generator.generateKeyPair();
            Map<String, Object> keyMap = new HashMap<String, Object>(2);
            keyMap.put(PUBLIC_KEY, keyPair.getPublic());
            keyMap.put(PRIVATE_KEY, keyPair.getPrivate());
            return keyMap;
        } catch (NoSuchAlgorithmException e) {
            throw error(DHCryptErrorCode.NO_SUCHALGORITHM_EXCEPTION);
        } catch (InvalidAlgorithmParameterException e) {
            throw error(DHCryptErrorCode.INVALID_PARAMETER_SPEC);
        }
    }

    /**
     * The other party's key pair on the same p and g; publicKeyC is the first party's encoded
     * public key.
     */
    public static Map<String, Object> initKey(String primeHex, String generatorHex, byte[] publicKeyC)
            throws CryptErrorException {
        // The null check comes first so that a missing key gets its own code rather than a
        // key-spec error.
        if (publicKeyC == null) {
            throw error(DHCryptErrorCode.DH_PARAM_PUBLICKEY_EXCEPTION);
        }
        // The parsed key is discarded: this call only rejects a bad X.509 encoding. The new pair
        // is still built from primeHex and generatorHex, not from the key's own parameters.
        toPublicKey(publicKeyC);
        return initKey(primeHex, generatorHex);
    }

    public static byte[] getPublicKey(Map<String, Object> keyMap) {
        return ((Key) keyMap.get(PUBLIC_KEY)).getEncoded();
    }

    public static byte[] getPrivateKey(Map<String, Object> keyMap) {
        return ((Key) keyMap.get(PRIVATE_KEY)).getEncoded();
    }

    public static BigInteger getDHP(Map<String, Object> keyMap) {
        // p and g come from the public key's parameters, the ones initKey set; the cast needs the
        // map from initKey.
        return ((DHPublicKey) keyMap.get(PUBLIC_KEY)).getParams().getP();
    }

    public static BigInteger getDHG(Map<String, Object> keyMap) {
        return ((DHPublicKey) keyMap.get(PUBLIC_KEY)).getParams().getG();
    }

    /**
     * Agrees the secret of the own private key and the other's public key, then splits its hash as
     * ECDHCryptUtils.getECDHSecretKeyAndIv does: the last 16 bytes the IV, the rest the key.
     */
    public static Map<String, Object> getSecretKey(String primeHex, String generatorHex, byte[] publicKey,
            byte[] privateKey, String encName) throws CryptErrorException {
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            // The private key must be PKCS#8, as getPrivateKey returns it, and the public key
            // X.509, as getPublicKey returns it; true marks the single phase of a two-party
            // agreement.
            agreement.init(KeyFactory.getInstance("DH").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            agreement.doPhase(toPublicKey(publicKey), true);
            // The key takes the hash length minus 16, so the hash sets the key size: the tests
            // expect 16 key bytes for AES128 (a 32-byte hash) and 32 for AES256 (a 48-byte hash),
            // each with a 16-byte IV.
            byte[] hash = ECDHCryptUtils.doHash(agreement.generateSecret(), ECDHCryptUtils.getShaMode(encName));
            Map<String, Object> secretMap = new HashMap<String, Object>(2);
            secretMap.put(LOCAL_KEY, Arrays.copyOfRange(hash, 0, hash.length - 16));
            secretMap.put(LOCAL_IV, Arrays.copyOfRange(hash, hash.length - 16, hash.length));
            return secretMap;
        } catch (NoSuchAlgorithmException e) {
            throw error(DHCryptErrorCode.NO_SUCHALGORITHM_EXCEPTION);
        } catch (InvalidKeySpecException e) {
            // Only generatePrivate reaches this catch, since toPublicKey turns its own spec error
            // into a CryptErrorException.
            throw error(DHCryptErrorCode.INVALID_KEYSPEC_EXCEPTION);
        } catch (InvalidKeyException e) {
            // A key that the agreement refuses in init or doPhase lands here.
            throw error(DHCryptErrorCode.GET_LOCAL_SECRETKEY_EXCEPTION);
        }
    }

    public static byte[] getLocalKey(Map<String, Object> keyMap) {
        return (byte[]) keyMap.get(LOCAL_KEY);
    }

    public static byte[] getLocalIv(Map<String, Object> keyMap) {
        return (byte[]) keyMap.get(LOCAL_IV);
    }

    /**
     * encName reads like "AES128/CBC/PKCS5Padding": its mode and padding go to DHIAESUtils.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] ivParameter, String encName)
            throws CryptErrorException {
        // The first part, such as "AES128", is not read here, so the key's own length sets the AES
        // size; fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] parts = encName.split("/");
        return DHIAESUtils.encryptAES(data, parts[1], parts[2], key, ivParameter);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] ivParameter, String encName)
            throws CryptErrorException {
        String[] parts = encName.split("/");
        return DHIAESUtils.decryptAES(data, parts[1], parts[2], key, ivParameter);
    }

    /**
     * Both failures map to DH codes, so the callers need no catch of their own.
     */
    private static PublicKey toPublicKey(byte[] encoded) throws CryptErrorException {
        try {
            return KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (NoSuchAlgorithmException e) {
            throw error(DHCryptErrorCode.NO_SUCHALGORITHM_EXCEPTION);
        } catch (InvalidKeySpecException e) {
            throw error(DHCryptErrorCode.INVALID_KEYSPEC_EXCEPTION);
        }
    }

    /**
     * Returns rather than throws, so each caller writes "throw error(...)" and the compiler sees
     * that the branch ends.
     */
    private static CryptErrorException error(DHCryptErrorCode code) {
        return new CryptErrorException(code.getMessage(), code.getErrorCode());
    }
}
