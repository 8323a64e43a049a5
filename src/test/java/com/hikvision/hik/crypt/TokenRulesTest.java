/*
 * Unit tests pin down the pure-Java rules behind token handling and AES setup: how a token is
 * recognised as new-style, how its AK is extracted, how cipher mode strings map to mode and
 * padding numbers and back, and when Base64 output is split into lines.
 */
package com.hikvision.hik.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hikvision.hik.crypt.errorcode.CryptErrorCode;
import com.hikvision.hik.crypt.util.Base64Utils;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The pure-Java rules that token and AES jobs rest on. */
class TokenRulesTest {

    /**
     * Tokens are built as UTF-8 bytes because the tested methods take byte arrays, not strings.
     */
    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void newTokensCarryTheExactPrefix() throws CryptErrorException {
        assertTrue(Authentication.isNewToken(utf8("HIK 0123456789abcdef:sig")));
        // The prefix check is case-sensitive and needs the space after HIK.
        assertFalse(Authentication.isNewToken(utf8("hik 0123456789abcdef:sig")));
        assertFalse(Authentication.isNewToken(utf8("HIK0123456789abcdef:sig")));
    }

    @Test
    void akIsTheSixteenCharactersBeforeTheFirstColon() throws CryptErrorException {
        assertEquals("0123456789abcdef", Authentication.exportAKByToken(utf8("HIK 0123456789abcdef:123:sig")));
        // With no colon, the expected AK is the last sixteen of the twenty characters.
        assertEquals("456789abcdef0123", Authentication.exportAKByToken(utf8("0123456789abcdef0123")));
        // Only fourteen characters precede the colon here, and the expected error is
        // USERCODE_IS_BLANK.
        assertEquals(CryptErrorCode.USERCODE_IS_BLANK.getErrorCode(), assertThrows(CryptErrorException.class,
                () -> Authentication.exportAKByToken(utf8("HIK 0123456789:sig"))).getErrorCode());
    }

    @Test
    void cryptModEnumMapsBothWays() {
        String[] mods = { CryptModEnum.MODECBNOP, CryptModEnum.MODECBP, CryptModEnum.MODCBCP,
            CryptModEnum.MODCFBP, CryptModEnum.MODOFBP };
        for (String mod : mods) {
            // Each mode string must survive splitting into mode and padding numbers and joining
            // again.
            assertEquals(mod, CryptModEnum.getModStr(CryptModEnum.getMod(mod), CryptModEnum.getPd(mod)));
        }
        assertEquals(3, (int) CryptModEnum.getMod(CryptModEnum.MODOFBP));
        assertEquals(1, (int) CryptModEnum.getPd(CryptModEnum.MODCBCP));
        // For mode number 9 the test expects an empty mode segment between the slashes.
        assertEquals("AES//PKCS5Padding", CryptModEnum.getModStr(9, 1));
    }

    @Test
    void base64ChunksOnlyWhenAsked() {
        byte[] data = new byte[100];
        String chunked = Base64Utils.encodeBase64String(data, true);
        String plain = Base64Utils.encodeBase64String(data, false);
        assertTrue(chunked.contains("\r\n"));
        assertFalse(plain.contains("\n"));
        // Stripping the CRLF pairs must give the unchunked text, so chunking only adds line
        // breaks.
        assertEquals(plain, chunked.replace("\r\n", ""));
    }
}
