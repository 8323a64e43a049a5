package com.hikvision.hik.crypt;

/**
 * These are JNI methods. They are bound by class name and signature to libraries loaded in the
 * DHIAESUtils static block. Calling them before that load throws UnsatisfiedLinkError.
 */
public class EcdhLib {

    /**
     * Paired with deinitializeEcdh in the DHIAESUtils shutdown hook. Both return codes are ignored
     * there.
     */
    public native static int initializeEcdh();

    public native static int deinitializeEcdh();

    /**
     * 
     * AES密钥交换时，生成sever端公私钥密钥。
     * <p>
     * 注意：该接口主要供Server端，用于产生公钥，私钥。
     * </p>
     * 
     * @param publicKey 公钥。
     * @param publicKeyLen 公钥长度。
     * @param privateKey 私钥。
     * @param privateKeyLen 私钥长度。
     * @return 返回0表示函数执行成功，否则表示失败。
     */
    public native static int generatePublicKeyAndPrivateKey(byte[] publicKey, int[] publicKeyLen, byte[] privateKey,
            int[] privateKeyLen);

    /**
     * 
     * 该接口主要供Server端，根据server端自身私钥和远程公钥，最终生成双方共同的共享密钥。
     * <p>
     * 注意：该接口主要供Server端，根据server端自身私钥和远程公钥，最终生成双方共同的共享密钥。
     * </p>
     * 
     * @param shareKey 输出，共享密钥。
     * @param shareKeyLen。输出，共享密钥长度。
     * @param publicKey 输入，公钥。
     * @param publicKeyLen 输入，公钥长度。
     * @param privateKey 输入，私钥。
     * @param privateKeyLen 输入，私钥长度。
     * @return 返回0表示函数执行成功，否则表示失败。
     */
    public native static int generateShareKey(byte[] shareKey, int[] shareKeyLen, byte[] publicKey, int publicKeyLen,
            byte[] privateKey, int privateKeyLen);
}
