package com.hikvision.hik.crypt;

/**
 * The native methods bind through JNI by package, class and method name and by parameter types.
 * Renaming or moving this class, or changing any signature, breaks linking with
 * UnsatisfiedLinkError. encrypt and decrypt return the byte count written into dest, or a value
 * below 0 on failure, which DHIAESUtils turns into CryptErrorException. Callers size dest with
 * 1024 bytes of headroom over srcLen.
 */
public class IdentifyLib {

    /**
     * 
     * 算法库初始化。
     * 
     * @return 返回0表示函数执行成功，否则表示失败。
     */
    public native static int identifyInit();

    /**
     * 
     * 算法库卸载。
     * 
     * @return 返回0表示函数执行成功，否则表示失败。
     */
    public native static int identifyFini();

    /**
     * 
     * 申请序列号。
     * 
     * @param pOutApplyBuf 序列号缓冲区。
     * @param nOutLen 序列号缓冲区长度。
     * @param pDictAddr 定制序列号信息（DICTADDR： result/pwd/mac/result）。
     * @param nDictAddrLen 定制序列号信息长度。
     * @return 返回0表示函数执行成功，否则表示失败。
     */
    public native static int identifyApply(byte[] pOutApplyBuf, int nOutLen, byte[] pDictAddr, int nDictAddrLen);

    /**
     * 
     * 验证注册信息。
     * 
     * @param pAuthBuf 注册码缓冲区。
     * @param nAuthLen 注册码缓冲区长度。
     * @param pVerifyKey 解注册码。
     * @param nVerifyKeyLen 解注册码长度。
     * @return 返回0表示函数执行成功，否则表示失败。
     */
    public native static int identifyCheck(byte[] pAuthBuf, int nAuthLen, byte[] pVerifyKey, int nVerifyKeyLen);

    /**
     * 获取归属用户信息。
     * 
     * @param string 字符串缓冲区。
     * @param len 字符串缓冲区长度。
     * @return 用户信息长度，如果不成功，将承载归属用户为“FULL”的信息字符串，并返回-1
     */
    public native static int identifyItem(byte[] string, int len);

    /***
     * AES解密函数
     * 
     * @param mode 解密运行模式 (CBC/ECB)
     * @param padding 填充模式(PKCS7Padding/PKCS5Padding)
     * @param src 输入的待解密字节
     * @param srcLen 输入待解密字节长度
     * @param key 输入解密密钥
     * @param keyLen 解密密钥长度
     * @param iv 输入解密向量
     * @param ivLen 解密向量长度
     * @param dest 输出的解密后的字节
     * @param destLen 输出空间的总长度
     * @return 解密成功后的字节长度，否则小于0
     */
    public native static int decrypt(String mode, String padding, byte[] src, int srcLen, byte[] key, int keyLen,
            byte[] iv, int ivLen, byte[] dest, int destLen);

    /***
     * AES加密函数
     * 
     * @param mode 加密运行模式 (CBC/ECB)
     * @param padding 填充模式(PKCS7Padding/PKCS5Padding)
     * @param src 输入的待加密字节
     * @param srcLen 输入待加密字节长度
     * @param key 输入加密密钥
     * @param keyLen 加密密钥长度
     * @param iv 输入加密向量
     * @param ivLen 加密向量长度
     * @param dest 输出的加密后的字节
     * @param destLen 输出空间的总长度
     * @return 加密成功后的字节长度，否则小于0
     */
    public native static int encrypt(String mode, String padding, byte[] src, int srcLen, byte[] key, int keyLen,
            byte[] iv, int ivLen, byte[] dest, int destLen);

}
