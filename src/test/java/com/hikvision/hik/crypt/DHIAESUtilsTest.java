/*
 * Tests DHIAESUtils' AES in CBC and ECB, including a byte-for-byte match with the JDK's Cipher.
 * They test the refusal of a bad key length and of a wrong key, and ECDH agreement through
 * ECDHCryptUtils on prime256v1. They also test that a library file which fails to load raises an
 * IOException. The library flag is set back in finally so that later tests still see the library
 * as loaded.
 */
package com.hikvision.hik.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hikvision.hik.crypt.errorcode.DHCryptErrorCode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AES and ECDH through DHIAESUtils, ECDHCryptUtils and the IdentifyLib and EcdhLib stand-in. */
class DHIAESUtilsTest {

    /**
     * A 16-byte key selects AES-128, and the 16-byte IV matches the block size.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
    /**
     * 39 bytes, so PKCS5 padding makes three blocks (48 bytes) and CBC chaining is exercised
     * across blocks.
     */
    private static final byte[] DATA = "data that spans more than one AES block".getBytes(StandardCharsets.UTF_8);

    @Test
    void aesRoundTripsAndMatchesJavaxCrypto() throws Exception {
        byte[] cbc = DHIAESUtils.encryptAES(DATA, "CBC", "PKCS5Padding", KEY, IV);
        assertArrayEquals(DATA, DHIAESUtils.decryptAES(cbc, "CBC", "PKCS5Padding", KEY, IV));
        // The JDK's own AES/CBC/PKCS5Padding on the same key and IV must give identical bytes, so
        // either side can decrypt the other's output.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        assertArrayEquals(cipher.doFinal(DATA), cbc);

        // ECB takes no IV, so null is passed, and the PKCS7Padding name is accepted.
        byte[] ecb = DHIAESUtils.encryptAES(DATA, "ECB", "PKCS7Padding", KEY, null);
        assertArrayEquals(DATA, DHIAESUtils.decryptAES(ecb, "ECB", "PKCS7Padding", KEY, null));
    }

    @Test
    void aesRefusesWrongKeysAndPadding() throws CryptErrorException {
        // A 15-byte key is not a valid AES length, so encryption throws AES_ENCRYPT_EXCEPTION.
        assertEquals(DHCryptErrorCode.AES_ENCRYPT_EXCEPTION.getErrorCode(), assertThrows(CryptErrorException.class,
                () -> DHIAESUtils.encryptAES(DATA, "CBC", "PKCS5Padding", new byte[15], IV)).getErrorCode());
        byte[] cbc = DHIAESUtils.encryptAES(DATA, "CBC", "PKCS5Padding", KEY, IV);
        // Decrypting with the IV used as the key is a wrong key, which gives
        // AES_DECRYPT_EXCEPTION.
        assertEquals(DHCryptErrorCode.AES_DECRYPT_EXCEPTION.getErrorCode(), assertThrows(CryptErrorException.class,
                () -> DHIAESUtils.decryptAES(cbc, "CBC", "PKCS5Padding", IV, IV)).getErrorCode());
    }

    @Test
    void ecdhSidesAgree() throws Exception {
        Map<String, byte[]> a = ECDHCryptUtils.getECDHKeyPair("prime256v1");
        Map<String, byte[]> b = ECDHCryptUtils.getECDHKeyPair("prime256v1");
        for (String encName : new String[] { "AES128/CBC/PKCS5Padding", "AES256/CBC/PKCS5Padding" }) {
            Map<String, byte[]> ab = ECDHCryptUtils.getECDHSecretKeyAndIv(ECDHCryptUtils.getECDHPublicKey(b),
                    ECDHCryptUtils.getECDHPrivateKey(a), encName);
            Map<String, byte[]> ba = ECDHCryptUtils.getECDHSecretKeyAndIv(ECDHCryptUtils.getECDHPublicKey(a),
                    ECDHCryptUtils.getECDHPrivateKey(b), encName);
            assertArrayEquals(ECDHCryptUtils.getECDHSecretKey(ab), ECDHCryptUtils.getECDHSecretKey(ba));
            assertArrayEquals(ECDHCryptUtils.getECDHIv(ab), ECDHCryptUtils.getECDHIv(ba));
            // As with DH, the key length follows the cipher name: 16 bytes for AES128 and 32 for
            // AES256, with a 16-byte IV each time.
            assertEquals(encName.startsWith("AES128") ? 16 : 32, ECDHCryptUtils.getECDHSecretKey(ab).length);
            assertEquals(16, ECDHCryptUtils.getECDHIv(ab).length);
        }
        // Only the named curve is accepted here; secp384r1 and a 10-byte public key both throw
        // EcdhCryptException.
        assertThrows(EcdhCryptException.class, () -> ECDHCryptUtils.getECDHKeyPair("secp384r1"));
        assertThrows(EcdhCryptException.class, () -> ECDHCryptUtils.getECDHSecretKeyAndIv(new byte[10],
                ECDHCryptUtils.getECDHPrivateKey(a), "AES128/CBC/PKCS5Padding"));
    }

    @Test
    void aLibraryThatDoesNotLoadIsAnError(@TempDir Path dir) throws Exception {
        Method loadDLL = DHIAESUtils.class.getDeclaredMethod("loadDLL", String.class, String.class, String[].class,
                int.class, int.class);
        loadDLL.setAccessible(true);
        // The same reflective load as in AuthenticationTest, but on DHIAESUtils and its own flag.
        DHIAESUtils.aesLibInitDHI = false;
        try {
            assertInstanceOf(IOException.class, assertThrows(InvocationTargetException.class,
                    () -> loadDLL.invoke(null, dir + "/", "dhi", new String[] { "libmissing.so" }, 1, 0)).getCause());
        } finally {
            DHIAESUtils.aesLibInitDHI = true;
        }
    }
}
