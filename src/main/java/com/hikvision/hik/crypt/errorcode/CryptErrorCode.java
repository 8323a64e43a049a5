/*
 * Codes that the Authentication side attaches to CryptErrorException; tests compare getErrorCode
 * strings against these.
 */
package com.hikvision.hik.crypt.errorcode;

/**
 * Each constant pairs a hexadecimal code string in the 0x92xx range, apart from DHCryptErrorCode's
 * 0x91xx, with a readable message.
 */
public enum CryptErrorCode {
    /**
     * Codes run in one step from 0x9201 to 0x9210; the letters are lower case, and any comparison
     * is by exact string.
     */
    PARAM_ERROR("0x9201", "input param error, plz check your input param."),
    AK_LENGTH_NOT_MATCH("0x9202", "AK length not match, the AK must be 16 bytes."),
    SK_LENGTH_NOT_MATCH("0x9203", "SK length not match, the SK must be 32 bytes."),
    APPLY_SK_BY_AK_FAIL("0x9204", "apply SK by AK fail"),
    /**
     * DHCryptErrorCode has its own not-init code, so the two loaders report different codes.
     */
    CLOADER_NOT_INIT_EXCEPTION("0x9205", "Cloader not init"),
    IDENTIFY_APPLY_FAIL("0x9206", "identify apply fail"),
    IDENTIFY_CHECK_FAIL("0x9207", "identify check fail"),
    USERCODE_IS_BLANK("0x9208", "userCode is blank"),
    USERCODE_CHECK_FAIL("0x9209", "AK of userCode not match the token"),
    TRANSDATA_ENCRYPT_FAIL("0x920a", "trans data encrypt fail"),
    TRANSDATA_DECRYPT_FAIL("0x920b", "trans data decrypt fail"),
    INIT_SK_FAIL("0x920c", "init SK by environment fail"),
    DELETE_SK_FAIL("0x920d", "delete SK by environment fail"),
    GENERATE_SK_BY_APP_FAIL("0x920e", "generate SK by app fail"),
    ENCRYPT_EXCEPTION("0x920f", "encrypt fail"),
    DECRYPT_EXCEPTION("0x9210", "decrypt fail")
    ;

    /**
     * Both fields are set once, by the constructor.
     */
    private String errorCode;
    private String message;

    private CryptErrorCode(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getMessage() {
        return this.message;
    }

}
