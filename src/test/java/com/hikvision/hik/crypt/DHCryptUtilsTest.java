/*
 * Tests DHCryptUtils, which calls DHCryptCore through the class that CloaderDHI sets, so
 * @BeforeAll sets it once. agree runs one full exchange between two sides. The tests check that
 * both sides derive the same key and IV, with lengths that follow the cipher name. They also check
 * a round trip across sides, the refusal of a null prime, and that calls fail when either loader
 * field is null.
 */
package com.hikvision.hik.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hikvision.hik.crypt.errorcode.CryptErrorCode;
import com.hikvision.hik.crypt.errorcode.DHCryptErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DHCryptUtilsTest {

    @BeforeAll
    static void init() {
        // Only the class field matters here; the other arguments are just passed along.
        CloaderDHI.loaderInitlize("keyPart", "salt", 1000, 128, "AES");
    }

    /** The secret key maps of both sides of one DH agreement, for the given encName. */
    static Map<String, Object>[] agree(String encName) throws CryptErrorException {
        // A fresh 1024-bit prime for each call, with generator 2 on both sides.
        String prime = DHCryptUtils.randomPrime(1024);
        Map<String, Object> a = DHCryptUtils.initKey(prime, "2");
        // Side b is built from side a's encoded public key, the way the other party joins.
        Map<String, Object> b = DHCryptUtils.initKey(prime, "2", DHCryptUtils.getPublicKey(a));
        // Java forbids a generic array creation, so a raw Map array is made and the unchecked
        // warning is suppressed.
        @SuppressWarnings("unchecked")
        Map<String, Object>[] secrets = new Map[] {
            DHCryptUtils.getSecretKey(prime, "2", DHCryptUtils.getPublicKey(b), DHCryptUtils.getPrivateKey(a), encName),
            DHCryptUtils.getSecretKey(prime, "2", DHCryptUtils.getPublicKey(a), DHCryptUtils.getPrivateKey(b), encName) };
        return secrets;
    }

    @Test
    void bothSidesAgreeOnKeyAndIv() throws CryptErrorException {
        for (String encName : new String[] { "AES128/CBC/PKCS5Padding", "AES256/CBC/PKCS5Padding" }) {
            Map<String, Object>[] s = agree(encName);
            assertArrayEquals(DHCryptUtils.getLocalKey(s[0]), DHCryptUtils.getLocalKey(s[1]));
            assertArrayEquals(DHCryptUtils.getLocalIv(s[0]), DHCryptUtils.getLocalIv(s[1]));
            assertEquals(encName.startsWith("AES128") ? 16 : 32, DHCryptUtils.getLocalKey(s[0]).length);
            assertEquals(16, DHCryptUtils.getLocalIv(s[0]).length);
        }
    }

    @Test
    void dataEncryptedOnOneSideDecryptsOnTheOther() throws CryptErrorException {
        String encName = "AES128/CBC/PKCS5Padding";
        Map<String, Object>[] s = agree(encName);
        byte[] data = "dh data".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = DHCryptUtils.encrypt(data, DHCryptUtils.getLocalKey(s[0]), DHCryptUtils.getLocalIv(s[0]), encName);
        assertArrayEquals(data, DHCryptUtils.decrypt(sealed, DHCryptUtils.getLocalKey(s[1]), DHCryptUtils.getLocalIv(s[1]), encName));
    }

    @Test
    void nullPrimeIsRefused() {
        CryptErrorException e = assertThrows(CryptErrorException.class, () -> DHCryptUtils.initKey(null, "2"));
        // The code may sit on a cause deeper in the chain, so every CryptErrorException's code is
        // collected; on failure the message shows them.
        assertTrue(codesOf(e).contains(DHCryptErrorCode.DH_PARAM_PRIMEHEX_EXCEPTION.getErrorCode()), codesOf(e));
    }

    @Test
    void callsBeforeTheLoadersAreRefused() {
        Class<?> dcu = CloaderDHI.dcuClass;
        Class<?> clzz = Cloader.clzzClass;
        // Both fields are cleared, and each facade must report its own enum's not-init code;
        // finally restores them for the other tests.
        CloaderDHI.dcuClass = null;
        Cloader.clzzClass = null;
        try {
            assertEquals(DHCryptErrorCode.CLOADER_NOT_INIT_EXCEPTION.getErrorCode(),
                    assertThrows(CryptErrorException.class, () -> DHCryptUtils.randomPrime(512)).getErrorCode());
            assertEquals(CryptErrorCode.CLOADER_NOT_INIT_EXCEPTION.getErrorCode(),
                    assertThrows(CryptErrorException.class, Authentication::getRegeditSource).getErrorCode());
        } finally {
            CloaderDHI.dcuClass = dcu;
            Cloader.clzzClass = clzz;
        }
    }

    /** The error codes of every CryptErrorException in the chain, joined. */
    static String codesOf(Throwable t) {
        StringBuilder codes = new StringBuilder();
        // Walks getCause until null, appending the code of each CryptErrorException followed by a
        // space.
        for (; t != null; t = t.getCause()) {
            if (t instanceof CryptErrorException) {
                codes.append(((CryptErrorException) t).getErrorCode()).append(' ');
            }
        }
        return codes.toString();
    }
}
