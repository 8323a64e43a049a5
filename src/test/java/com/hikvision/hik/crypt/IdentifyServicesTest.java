/*
 * Tests Authentication's environment keys, JWT checks against the global or an environment key,
 * app-bound encryption, GeneratorUrl's signed picture URLs, and the registration source that
 * IdentifyCore reads. jwt builds tokens with the JDK's own HMAC, so the checks are tested against
 * an independent signer. The environments made here keep their keys for the rest of the run.
 */
package com.hikvision.hik.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** Environments, JWT checks, app keys, picture URLs and the registration source. */
class IdentifyServicesTest {

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A compact HS256 JWT whose header names kid, signed with key. */
    static String jwt(String kid, byte[] key, String payload) throws Exception {
        // Compact JWTs use URL-safe Base64 without padding for each of the three parts.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The header's kid names the AK whose SK must verify the signature.
        String signed = b64.encodeToString(utf8("{\"alg\":\"HS256\",\"typ\":\"JWT\",\"kid\":\"" + kid + "\"}"))
                + "." + b64.encodeToString(utf8(payload));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The HMAC covers "header.payload" exactly as sent, so a change to either part breaks it.
        return signed + "." + b64.encodeToString(mac.doFinal(utf8(signed)));
    }

    @Test
    void environmentTokensReturnTheirEnvironment() throws CryptErrorException {
        assertEquals("0", Authentication.initSecretKeybyEnv("env-tokens"));
        byte[] token = Authentication.applyTokenbyEnv("env-tokens", "data");
        // A token made for an environment reports that environment's id; different data throws
        // instead of returning a code.
        assertEquals("env-tokens", Authentication.checkTokenReturnEnv(token, "data"));
        byte[] exToken = Authentication.applyTokenExbyEnv("env-tokens", "data");
        assertEquals("env-tokens", Authentication.checkTokenExReturnEnv(exToken, "data", 60));
        assertThrows(CryptErrorException.class, () -> Authentication.checkTokenReturnEnv(token, "other data"));
        assertEquals("0", Authentication.deleteSecretKeybyEnv("env-tokens"));
        // Once the environment is deleted, even its own valid token throws.
        assertThrows(CryptErrorException.class, () -> Authentication.checkTokenReturnEnv(token, "data"));
    }

    @Test
    void environmentsGiveAnAkTheirOwnSk() throws CryptErrorException {
        Authentication.initSecretKeybyEnv("env-a");
        Authentication.initSecretKeybyEnv("env-b");
        byte[] ak = utf8("0123456789abcdef");
        byte[] skA = Authentication.applySKByAKByEnv("env-a", ak);
        assertEquals(32, skA.length);
        // The same AK gives the same 32-byte SK within one environment and a different SK in
        // another.
        assertArrayEquals(skA, Authentication.applySKByAKByEnv("env-a", ak));
        assertFalse(new String(skA).equals(new String(Authentication.applySKByAKByEnv("env-b", ak))));
    }

    @Test
    void jwtChecksReturnThePayload() throws Exception {
        String ak = new String(Authentication.exportAK(), StandardCharsets.UTF_8);
        String token = jwt(ak, Authentication.exportSK(), "{\"sub\":\"alice\"}");
        assertEquals("{\"sub\":\"alice\"}", Authentication.identifyCheckWithJWT(utf8(token), "data"));
        // The last character of an unpadded 32-byte MAC (43 characters) carries only 2 bits, with
        // 4 unused, so a change there might not alter the decoded bytes; the second-to-last
        // carries 6, so changing it between A and B always does.
        String changed = token.substring(0, token.length() - 2) + (token.charAt(token.length() - 2) == 'A' ? 'B' : 'A')
                + token.charAt(token.length() - 1);
        assertThrows(CryptErrorException.class, () -> Authentication.identifyCheckWithJWT(utf8(changed), "data"));

        Authentication.initSecretKeybyEnv("env-jwt");
        String userAk = "fedcba9876543210";
        String envToken = jwt(userAk, Authentication.applySKByAKByEnv("env-jwt", utf8(userAk)), "{\"sub\":\"bob\"}");
        assertEquals("{\"sub\":\"bob\"}", Authentication.identifyCheckWithJWTEnv(utf8(envToken), "data"));
        // A JWT signed with an environment's SK passes only the environment check, not the one
        // against the global AK and SK.
        assertThrows(CryptErrorException.class, () -> Authentication.identifyCheckWithJWT(utf8(envToken), "data"));
    }

    @Test
    void longJwtPayloadIsReadOnTheSecondPass() throws Exception {
        String ak = new String(Authentication.exportAK(), StandardCharsets.UTF_8);
        // 9 + 2000 + 2 gives a 2011-character payload that must come back whole.
        String payload = "{\"data\":\"" + new String(new char[2000]).replace('\0', 'x') + "\"}";
        assertEquals(payload, Authentication.identifyCheckWithJWT(utf8(jwt(ak, Authentication.exportSK(), payload)), "data"));
    }

    @Test
    void appKeysDecryptOnlyForTheirApp() throws CryptErrorException {
        byte[] data = utf8("app data");
        byte[] sealed = Authentication.encryptByApp(utf8("app-1"), data);
        assertArrayEquals(data, Authentication.decryptByApp(utf8("app-1"), sealed));
        // Another app id cannot decrypt the data and throws.
        assertThrows(CryptErrorException.class, () -> Authentication.decryptByApp(utf8("app-2"), sealed));
    }

    @Test
    void pictureUrlsAreSigned() throws CryptErrorException {
        String url = "http://pictures.local/pic?id=42";
        String ak = new String(Authentication.exportAK(), StandardCharsets.UTF_8);
        String[] signed = { GeneratorUrl.generatePicAuthUrlByCasTgc(url, "ticket", "dev-1"),
            GeneratorUrl.generatePicAuthUrlByAk(url, ak, "dev-1"),
            GeneratorUrl.generatePicAuthUrlByUserId(url, "alice", 3600L, "dev-1") };
        for (String s : signed) {
            // Each signer appends the device id straight after the given URL and ends with a sign
            // of 64 lower-case hex digits.
            assertTrue(s.startsWith(url + "&deviceId=dev-1"), s);
            assertTrue(s.matches(".*&sign=[0-9a-f]{64}"), s);
        }
        assertTrue(signed[1].contains("&ak=" + ak));
        assertTrue(signed[2].contains("&userId=alice&expire=3600"));
        // A null URL throws CryptErrorException rather than producing a URL.
        assertThrows(CryptErrorException.class, () -> GeneratorUrl.generatePicAuthUrlByAk(null, ak, "dev-1"));
    }

    @Test
    void registrationSourceHoldsTheAkAndTheEnvironments() throws CryptErrorException {
        // The source is read through the class Cloader sets, so it is set first.
        Cloader.loaderInitlize("keyPart", "salt");
        Authentication.initSecretKeybyEnv("env-source");
        assertEquals(new String(Authentication.exportAK(), StandardCharsets.UTF_8), Authentication.getRegeditSource().get("ak"));
        // IdentifyCore groups "envId.key" entries by environment, so this environment's "ak"
        // appears under its id with 16 characters.
        assertEquals(16, ((String) Authentication.getRegeditSourceWithEnv().get("env-source").get("ak")).length());
    }
}
