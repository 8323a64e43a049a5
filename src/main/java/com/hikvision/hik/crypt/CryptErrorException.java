package com.hikvision.hik.crypt;

/**
 * Checked exception of every public call; errorCode is a CryptErrorCode or DHCryptErrorCode code,
 * or the hex native result where the caller passes that instead.
 */
public class CryptErrorException extends Exception {

    private static final long serialVersionUID = 4502207218766915012L;

    private String errorCode;

    public CryptErrorException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * This constructor leaves errorCode null, so getErrorCode returns null for a wrapped cause.
     * Callers comparing codes must allow for that.
     */
    public CryptErrorException(Exception cause) {
        super(cause);
    }

    public String getErrorCode() {
        return this.errorCode;
    }
}
