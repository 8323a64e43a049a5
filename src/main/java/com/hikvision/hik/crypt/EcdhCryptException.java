/*
 * Checked exception for ECDH failures; as a NoSuchProviderException, it passes through methods
 * declaring that type.
 */
package com.hikvision.hik.crypt;

import java.security.NoSuchProviderException;

public class EcdhCryptException extends NoSuchProviderException {

    private static final long serialVersionUID = -2237296787842309110L;

    public EcdhCryptException(String msg) {
        super(msg);
    }
}
