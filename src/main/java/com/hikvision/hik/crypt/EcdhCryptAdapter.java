/*
 * Bridges the native ECDH calls to Java byte arrays. Each method passes fixed 512-byte buffers and
 * one-element length arrays to the DHIAESUtils pass-throughs and treats any nonzero return as
 * failure with EcdhCryptException. It copies only the reported number of bytes into exact-size
 * arrays. Key pairs are returned in a map whose key names ECDHCryptUtils reads back.
 */
package com.hikvision.hik.crypt;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用本地ECDH库生成密钥对和共享密钥
 */
public class EcdhCryptAdapter {

    private static final Logger logger = LoggerFactory.getLogger(EcdhCryptAdapter.class);

    /**
     * These names must match the ones ECDHCryptUtils uses to read the map.
     */
    private static final String ECDH_PUBLIC_KEY = "ECDHPublicKey";
    private static final String ECDH_PRIVATE_KEY = "ECDHPrivateKey";

    protected static Map<String, byte[]> generatePublicKeyAndPrivateKey() throws EcdhCryptException {

        int[] publicKeyLen = new int[1];
        // The native side writes into these buffers and stores the actual lengths in element 0 of
        // the length arrays.
        byte[] publicKey = new byte[512];
        int[] privateKeyLen = new int[1];
        byte[] privateKey = new byte[512];

        int result = DHIAESUtils.generatePublicKeyAndPrivateKey(publicKey, publicKeyLen, privateKey, privateKeyLen);
        // Zero means success; any other code is logged and included in the exception message.
        if (result != 0) {
            logger.info("bic-dhi generatePublicKeyAndPrivateKey failed, and error code is " + result);
            throw new EcdhCryptException("bic-dhi generatePublicKeyAndPrivateKey failed, and error code is " + result);
        }
        // Example: a reported length of 65 copies the first 65 bytes, and the rest of the buffer
        // is dropped.
        int outputPublicKeyLen = publicKeyLen[0];
        byte[] outputPublicKey = new byte[outputPublicKeyLen];
        for (int i = 0; i < outputPublicKeyLen; i++) {
            outputPublicKey[i] = publicKey[i];
        }
        int outputPrivateKeyLen = privateKeyLen[0];
        byte[] outputPrivateKey = new byte[outputPrivateKeyLen];
        for (int i = 0; i < outputPrivateKeyLen; i++) {
            outputPrivateKey[i] = privateKey[i];
        }
        Map<String, byte[]> publicKeyAndPrivateKeyMap = new HashMap<String, byte[]>();
        publicKeyAndPrivateKeyMap.put(ECDH_PUBLIC_KEY, outputPublicKey);
        publicKeyAndPrivateKeyMap.put(ECDH_PRIVATE_KEY, outputPrivateKey);
        return publicKeyAndPrivateKeyMap;
    }

    protected static byte[] generateShareKey(byte[] publicKey, byte[] privateKey) throws EcdhCryptException {
        // Null keys are rejected before the native call; the lengths passed are the arrays' own
        // lengths.
        if (publicKey == null || privateKey == null) {
            throw new NullPointerException("publicKey and privateKey must not empty.");
        }
        int[] shareKeyLen = new int[1];
        byte[] shareKey = new byte[512];
        int result = DHIAESUtils.generateShareKey(shareKey, shareKeyLen, publicKey, publicKey.length, privateKey,
                privateKey.length);
        if (result != 0) {
            logger.info("bic-dhi generateShareKey failed, and error code is " + result);
            throw new EcdhCryptException("bic-dhi generateShareKey failed, and error code is " + result);
        }
        // Only the reported prefix of shareKey is returned.
        int outputShareKeyLen = shareKeyLen[0];
        byte[] outputShareKey = new byte[outputShareKeyLen];
        for (int i = 0; i < outputShareKeyLen; i++) {
            outputShareKey[i] = shareKey[i];
        }
        return outputShareKey;
    }

}
