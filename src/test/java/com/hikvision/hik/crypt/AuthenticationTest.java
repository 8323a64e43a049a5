/*
 * JUnit 5 tests of Authentication's calls: system and timed tokens, AK and SK export and store,
 * tokens from an AK and SK, user tokens, transfer-data encryption, init and fini through Cloader,
 * and a failed native-library load. A check that passes returns the string "0". A check that fails
 * either returns another code or throws, depending on the call. Tests that change shared static
 * state, such as the stored keys or the library flag, restore it in a finally block so that later
 * tests see the original.
 */
package com.hikvision.hik.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hikvision.hik.crypt.errorcode.CryptErrorCode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Tokens, keys and data encryption through Authentication and the IdentifyLibrary stand-in. */
class AuthenticationTest {

    /**
     * Fails unless the call throws CryptErrorException, and returns its code for comparison with
     * an enum's code string.
     */
    static String codeOf(Executable call) {
        return assertThrows(CryptErrorException.class, call).getErrorCode();
    }

    @Test
    void systemTokenChecksOnlyItsInput() throws CryptErrorException {
        byte[] token = Authentication.identifyApply("GET /api/users");
        assertEquals("0", Authentication.identifyCheck(token, "GET /api/users"));
        // A token fails for any input other than the one it was applied for, and the failure comes
        // back as a code, not an exception.
        assertNotEquals("0", Authentication.identifyCheck(token, "GET /api/admins"));
    }

    @Test
    void exTokenExpires() throws Exception {
        byte[] token = Authentication.identifyApplyEx("payload");
        assertEquals("0", Authentication.identifyCheckEx(token, "payload", 60));
        // A sleep of over one second means a window of 0 seconds must reject the token, while 60
        // still accepts it, so the third argument acts as a maximum age in seconds.
        Thread.sleep(1100);
        assertNotEquals("0", Authentication.identifyCheckEx(token, "payload", 0));
        assertEquals("0", Authentication.identifyCheckEx(token, "payload", 60));
    }

    @Test
    void akAndSkAreExportedAndStored() throws CryptErrorException {
        byte[] ak = Authentication.exportAK();
        byte[] sk = Authentication.exportSK();
        assertEquals(16, ak.length);
        assertEquals(32, sk.length);
        byte[] newAk = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // storeAKSK replaces the keys every other test reads, so finally stores the exported pair
        // back.
        try {
            assertEquals("0", Authentication.storeAKSK(newAk, "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8)));
            assertArrayEquals(newAk, Authentication.exportAK());
        } finally {
            Authentication.storeAKSK(ak, sk);
        }
        // The lengths are checked before use: 15 bytes for the AK or 31 for the SK each give their
        // own code.
        assertEquals(CryptErrorCode.AK_LENGTH_NOT_MATCH.getErrorCode(), codeOf(() -> Authentication.applySKByAK(new byte[15])));
        assertEquals(CryptErrorCode.SK_LENGTH_NOT_MATCH.getErrorCode(), codeOf(() -> Authentication.storeAKSK(ak, new byte[31])));
    }

    @Test
    void tokensByAkAndItsSkPassTheChecks() throws CryptErrorException {
        String ak = "fedcba9876543210";
        String sk = new String(Authentication.applySKByAK(ak.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertEquals("0", Authentication.identifyCheck(Authentication.identifyApplyByAKSK(ak, sk, "data"), "data"));
        assertEquals("0", Authentication.identifyCheckEx(Authentication.identifyApplyExByAKSK(ak, sk, "data"), "data", 60));
        String madeUp = "0123456789abcdef0123456789abcdef";
        // A 32-character SK not derived from the AK yields tokens that fail both checks.
        assertNotEquals("0", Authentication.identifyCheck(Authentication.identifyApplyByAKSK(ak, madeUp, "data"), "data"));
        assertNotEquals("0", Authentication.identifyCheckEx(Authentication.identifyApplyExByAKSK(ak, madeUp, "data"), "data", 60));
        String prefix = "HIK " + ak + ":";
        // Mode 0 returns only a signature; the token checks once the caller adds the "HIK ak:"
        // prefix, and mode 1 gives one for the timed check.
        byte[] signed = (prefix + new String(Authentication.identifyApplyByAKSK(sk, "data", 0), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        assertEquals("0", Authentication.identifyCheck(signed, "data"));
        assertNotEquals("0", Authentication.identifyCheck(signed, "other"));
        byte[] signedEx = (prefix + new String(Authentication.identifyApplyByAKSK(sk, "data", 1), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        assertEquals("0", Authentication.identifyCheckEx(signedEx, "data", 60));
    }

    @Test
    void userTokensCheckAgainstTheirUserCode() throws CryptErrorException {
        assertEquals("0", Authentication.checkUserToken(Authentication.applyUserToken("alice", "data"), "alice", "data"));
        assertEquals("0", Authentication.checkUserTokenEx(Authentication.applyUserTokenEx("alice", "data"), "alice", "data", 60));
        byte[] token = Authentication.applyUserToken("alice", "data");
        // Checking with a different user code throws rather than returning a code, and a blank
        // user code is refused when the token is applied.
        assertEquals(CryptErrorCode.USERCODE_CHECK_FAIL.getErrorCode(), codeOf(() -> Authentication.checkUserToken(token, "bob", "data")));
        assertEquals(CryptErrorCode.USERCODE_IS_BLANK.getErrorCode(), codeOf(() -> Authentication.applyUserToken("", "data")));
    }

    @Test
    void transDataRoundTripsAndRefusesAChangedByte() throws CryptErrorException {
        byte[] data = "secret data".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = Authentication.transDataEncrypt(CryptModEnum.MODCBCP, data);
        assertArrayEquals(data, Authentication.transDataDecrypt(sealed));
        // Flips the lowest bit of the middle byte; decryption must then throw, not return altered
        // data.
        sealed[sealed.length / 2] ^= 1;
        assertEquals(CryptErrorCode.TRANSDATA_DECRYPT_FAIL.getErrorCode(), codeOf(() -> Authentication.transDataDecrypt(sealed)));
    }

    @Test
    void initAndFiniThroughCloader() throws CryptErrorException {
        // Authentication calls init and fini through the class Cloader sets, so it is set first.
        Cloader.loaderInitlize("keyPart", "salt");
        assertEquals("0", Authentication.identifyInit());
        assertEquals("0", Authentication.identifyFini());
    }

    @Test
    void aLibraryThatDoesNotLoadIsAnError(@TempDir Path dir) throws Exception {
        // loadDLL is private and is reached by reflection; the parameter types must match its
        // declaration exactly.
        Method loadDLL = IIIAESUtils.class.getDeclaredMethod("loadDLL", String.class, String.class, String[].class,
                int.class, int.class);
        loadDLL.setAccessible(true);
        // Clearing the flag makes loadDLL try to load; the file is absent from the empty temp
        // directory, and the IOException comes wrapped by invoke.
        IIIAESUtils.aesLibInitIII = false;
        try {
            assertInstanceOf(IOException.class, assertThrows(InvocationTargetException.class,
                    () -> loadDLL.invoke(null, dir + "/", "iii", new String[] { "libmissing.so" }, 1, 0)).getCause());
        } finally {
            IIIAESUtils.aesLibInitIII = true;
        }
    }
}
