/*
 * Lists the failure codes of the crypto layer. Each constant pairs a code string with a fixed
 * English message, and callers read both through the two getters. The constants carry no other
 * state or behaviour.
 */
package com.hikvision.hik.crypt.errorcode;

public enum DHCryptErrorCode {
    NO_SUCHALGORITHM_EXCEPTION("0x9101","JRE Version problem and does not support this encryption"),
    INVALID_KEYSPEC_EXCEPTION("0x9102","JRE Version problem,invalid keyspec for this cryption"),
    INVALID_PARAMETER_SPEC("0x9103","JRE Version problem,invalid param for get prime"),
    NO_SUCHPROVIDER_EXCEPTION("0x9104","JRE Version problem,No SunJCE Provider Exception"),
    GET_LOCAL_SECRETKEY_EXCEPTION("0x9105","JRE Version problem,DH get local secretKey fail."),
    /**
     * This code and the next one, together with DH_PARAM_PUBLICKEY_EXCEPTION, each name the input
     * that was null. The codes above them describe failures of the runtime's crypto support.
     */
    DH_PARAM_PRIMEHEX_EXCEPTION("0x9106","input param of PrimeHex is null, plz check your input param."),
    DH_PARAM_GENERATORHEX_EXCEPTION("0x9107","input param of generatorHex is null, plz check your input param."),
    AES_ENCRYPT_EXCEPTION("0x9108","AES encrypt fail"),
    AES_DECRYPT_EXCEPTION("0x9109","AES decrypt fail"),
    CLOADER_NOT_INIT_EXCEPTION("0x910a","Cloader not init"),
    CLASS_READ_EXCEPTION("0x910b","class file read fail"),

    DH_PARAM_PUBLICKEY_EXCEPTION("0x910c","input param of publickey is null, plz check your input param.")
    ;

    /**
     * The code is kept as text such as "0x910a", with lowercase hex digits, so getErrorCode
     * returns it exactly as written rather than as a number.
     */
    private String errorCode;
    private String message;

    private DHCryptErrorCode(String errorCode, String message) {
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
