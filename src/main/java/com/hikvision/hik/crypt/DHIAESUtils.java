/*
 * Loads platform native libraries once, from a static initializer, and exposes native AES
 * encryption and ECDH key operations on top of them. The initializer reads a library list resource
 * and picks the so list or the dll list by os.name. It copies those files out of the jar into a
 * directory under the classpath and loads them. When the JVM reports a library as held by another
 * classloader, it retries in a new numbered subdirectory. It then initializes the ECDH library and
 * registers a shutdown hook that deinitializes it. aesLibInitDHI records whether the AES library
 * load finished; encryptAES only warns when it is false. The protected ECDH methods are
 * pass-throughs used by EcdhCryptAdapter.
 */
package com.hikvision.hik.crypt;

import com.hikvision.hik.crypt.errorcode.DHCryptErrorCode;
import com.hikvision.hik.crypt.util.DHIUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 算法相关工具类*/
public class DHIAESUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DHIAESUtils.class);
    /**
     * Set true only after a complete load pass; once true, it also makes loadDLL return at once.
     * It is public and writable.
     */
    public static boolean aesLibInitDHI = false;

    static {
        // Runs once, on first use of the class. Any Exception clears the flag and is logged
        // instead of failing class initialization.
        try {
            // 获取系统所有属性信息
            Properties props = System.getProperties();
            // init identify dll or so list from propertie file.
            Map<String, String[]> dllsoMap = DHIUtil.getDllOrSoList("/DHIDllList.properties");
            // A null map skips all loading, the ECDH initialization and the hook, and the flag
            // stays false.
            if (null != dllsoMap) {
                // Matched by substring, so "Linux" and any name containing "Win", such as "Windows
                // 10", select a branch.
                String osName = props.getProperty("os.name");
                // 获取操作系统名称，如果是Linux的话那么需要加载so库
                if (osName.indexOf("Linux") != -1) {
                    // 如果在配置文件中指定要加载的so的数量，那么能找到soLoadNum节点
                    // 且节点值不为空，否则未指定
                    if (null != dllsoMap.get("soLoadNum") && 0 != dllsoMap.get("soLoadNum").length) {
                        // Only the first soLoadNum value is used. A non-numeric value throws
                        // NumberFormatException into the outer handler.
                        String soLoadNumString = dllsoMap.get("soLoadNum")[0];
                        int soLoadNum = Integer.parseInt(soLoadNumString);
                        String relativePath = DHIUtil.initRelativePath();
                        String classpath = getClassPath();
                        String[] sos = dllsoMap.get("soList");
                        // 加载所有指定的so
                        int i = 0;
                        // Attempt 0 uses the base directory; each false return moves to
                        // subdirectory 1, 2, 3 and so on, until a pass returns true or loadDLL
                        // throws.
                        while (!loadDLL(classpath, relativePath, sos, soLoadNum, i)) {
                            i++;
                        }
                        aesLibInitDHI = true;
                    }
                } else if (osName.indexOf("Win") != -1) {
                    // 根据dllList.properties确定要加载的dll和需要加载的dll个数
                    int loadNum = Integer.parseInt(dllsoMap.get("dllLoadNum")[0]);
                    // Unlike the Linux branch, the dllLoadNum read above has no presence check, so
                    // a missing key ends in the outer catch with the flag false.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("- bic-dhi loadNum:" + loadNum);
                    }
                    String relativePath = DHIUtil.initRelativePath();
                    String classpath = getClassPath();
                    String[] dlls = dllsoMap.get("dllList");

                    // 逐次换用新的拷贝目录重试，直到加载成功
                    int i = 0;
                    while (!loadDLL(classpath, relativePath, dlls, loadNum, i)) {
                        i++;
                    }
                    aesLibInitDHI = true;
                } else {
                    // Other operating systems load no AES library, but ECDH initialization below
                    // still runs.
                    aesLibInitDHI = false;
                    LOGGER.info("- bic-dhi IdentifyLib os name error");
                }

                // Runs for every branch once the map is non-null, including Linux without
                // soLoadNum, whether or not the AES library loaded.
                EcdhLib.initializeEcdh();
                // Registered after initializeEcdh, so the single initialization from this static
                // block is paired with one deinitialization at exit.
                startHook();
            }
        } catch (Exception e) {
            aesLibInitDHI = false;
            LOGGER.warn("- bic-dhi Load dll err", e);
        }
    }

    /**
     * 启动钩子解除加载的库
     */
    private static void startHook() {
        // The hook runs during normal JVM shutdown, not on a forced halt.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                LOGGER.debug("- bic-dhi Execute Hook.....");
                // 退出时去初始化
                EcdhLib.deinitializeEcdh();
            }
        }));
    }

    /**
     * 加载dll文件。
     * 
     * @param classpath classpath路径
     * @param relativePath 相对路径名称
     * @param dlls 需要加载的dll列表
     * @param loadNum 需要加载的dll个数
     * @param copyNum 第多少次copy
     * @return 加载成功返回true，否则返回false。
     * @throws IOException 提取dll IO异常，或dll加载失败
     */
    private static boolean loadDLL(String classpath, String relativePath, String[] dlls, int loadNum, int copyNum)
            throws IOException {
        // Within the static block the flag is still false, so the body always runs there.
        if (!aesLibInitDHI) {
            // 拼接存放相对路径
            String copyNumPath = "";
            if (copyNum != 0) {
                // Example: copyNum 2 gives classpath + relativePath + "/2", while copyNum 0 uses
                // classpath + relativePath with no suffix.
                copyNumPath = "/" + copyNum;
            }
            String dllPath = classpath + relativePath + copyNumPath;
            // The lib directory is cleared before each pass. Then every listed file is copied for
            // this attempt, not only the ones that will be loaded.
            DHIUtil.clearLibDir(classpath, relativePath);
            for (int i = 0; i < dlls.length; i++) {
                // 从jar包拿取dll
                DHIUtil.copyFileFromJar(classpath, relativePath, dlls[i], copyNumPath);
            }
            // 按loadNum数量加载
            for (int i = 0; i < loadNum; i++) {
                try {
                    // Only the first loadNum entries are loaded, in list order, so loadNum must
                    // not exceed dlls.length.
                    LOGGER.info("- load dll" + dllPath + File.separator + dlls[i]);
                    // System.load needs an absolute file path, which is why the full copied
                    // location is built instead of a library name.
                    System.load(dllPath + File.separatorChar + dlls[i]);
                } catch (Throwable e) {
                    // Only this message triggers a retry with a new copy directory. Any other load
                    // error is thrown, so the static block leaves aesLibInitDHI false.
                    if (e.getMessage().contains("already loaded in another classloader")) {
                        return false;
                    }
                    // The original Throwable is kept as the cause, so the static block's warning
                    // log shows the underlying load error.
                    throw new IOException("load dll/so failed: " + dllPath + File.separator + dlls[i], e);
                }
            }
        }
        // Reached after every requested library has loaded, or at once when the flag is already
        // true.
        return true;
    }

    /**
     * 获取classpath路径。
     * 
     * @return classpath路径
     * @throws UnsupportedEncodingException
     */
    private static String getClassPath() throws UnsupportedEncodingException {
        String classpath = "";
        // getResource("/") can return null, for example when classes come from a jar; the working
        // directory is then used instead.
        URL resource = DHIAESUtils.class.getResource("/");
        if (resource != null) {
            classpath = resource.getPath() + "/HIKAESDll_temp/";
        } else if (System.getProperty("user.dir") != null) {
            // Backslashes become forward slashes, so a Windows working directory joins cleanly
            // with the slash-separated suffix.
            classpath = System.getProperty("user.dir").replaceAll("\\\\", "/") + "/HIKAESDll_temp/";
        } else {
            classpath = System.getProperty("user.dir") + "/HIKAESDll_temp/";
        }
        // URL paths are percent-encoded. Decoding turns "%20" back into a space; "+" is escaped
        // first so that it stays a plus and does not become a space.
        classpath = URLDecoder.decode(classpath.replace("+", "%2B"), "UTF-8");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("- bic-dhi load dll/so classpath:" + classpath);
        }
        // A leading "jar:file:" or "file:" is stripped, leaving a plain file-system path for the
        // copy and load steps.
        if (classpath.indexOf("jar:file:") == 0) {
            classpath = classpath.substring("jar:file:".length());
        }
        if (classpath.indexOf("file:") == 0) {
            classpath = classpath.substring("file:".length());
        }
        return classpath;
    }

    /**
     * 
     * 加密数据接口(AES)。
     * 
     * @param srcbyte 需要加密的原数据。
     * @param mode 加密运行模式 (modeType:"CBC"/"ECB")。
     * @param padding 填充模式(paddingType:"PKCS7Padding"/"PKCS5Padding")。
     * @param ikbyte 加密密钥。
     * @param ivbyte 加密向量。
     * @return 返回加密后的字节码
     * @throws CryptErrorException 算法加密异常
     */
    public static byte[] encryptAES(byte[] srcbyte, String mode, String padding, byte[] ikbyte, byte[] ivbyte)
            throws CryptErrorException {
        // Only a warning: the native call still happens, and an unbound native method throws
        // UnsatisfiedLinkError.
        if (!aesLibInitDHI) {
            LOGGER.warn("- Lib is not init!");
        }
        // srcbyte and ikbyte must be non-null, because .length throws NullPointerException
        // otherwise.
        int srcLen = srcbyte.length;
        int ikLen = ikbyte.length;
        int ivLen = 0;
        // A null IV is passed with length 0, for calls that need no IV.
        if (ivbyte != null) {
            ivLen = ivbyte.length;
        }
        // The output buffer is the input length plus 1024 bytes of headroom; for example, 100
        // input bytes give a 1124-byte buffer.
        int encryptDataLen = srcLen + 1024;
        byte[] encryptData = new byte[encryptDataLen];

        // The native side returns the number of bytes written into encryptData, or a negative
        // error code.
        int len = IdentifyLib.encrypt(mode, padding, srcbyte, srcLen, ikbyte, ikLen, ivbyte, ivLen, encryptData,
                encryptData.length);
        if (len < 0) {
            LOGGER.info("- DHIAESUtils encryptAES faild, and error code is " + len);
            throw new CryptErrorException("DHIAESUtils encryptAES faild, and error code is " + len,
                    DHCryptErrorCode.AES_ENCRYPT_EXCEPTION.getErrorCode());
        }
        // Example: a return of 112 copies bytes 0 to 111 into an array of exactly that size.
        byte[] token = new byte[len];
        for (int i = 0; i < len; i++) {
            token[i] = encryptData[i];
        }
        return token;
    }

    /**
     * 
     * 解密数据接口(AES解密)。
     * 
     * @param sSrcbyte 需要解密的原数据。
     * @param mode 解密运行模式 (modeType:"CBC"/"ECB")。
     * @param padding 填充模式(paddingType:"PKCS7Padding"/"PKCS5Padding")。
     * @param ikbyte 解密密钥。
     * @param ivbyte 解密向量。
     * @return 返回解密后的字节码。
     * @throws CryptErrorException 算法解密异常
     */
    public static byte[] decryptAES(byte[] sSrcbyte, String mode, String padding, byte[] ikbyte, byte[] ivbyte)
            throws CryptErrorException {
        // Null ciphertext yields null rather than an exception; unlike encryptAES, no warning
        // about the library is logged.
        if (sSrcbyte == null) {
            return null;
        }
        int srcLen = sSrcbyte.length;
        int ikLen = ikbyte.length;
        int ivLen = 0;
        if (ivbyte != null) {
            ivLen = ivbyte.length;
        }
        // Same 1024-byte headroom as encryption, sized from the ciphertext length.
        int encryptDataLen = srcLen + 1024;
        byte[] encryptData = new byte[encryptDataLen];
        int len = IdentifyLib.decrypt(mode, padding, sSrcbyte, srcLen, ikbyte, ikLen, ivbyte, ivLen, encryptData,
                encryptData.length);
        // A negative return maps to AES_DECRYPT_EXCEPTION, with the native code in the message.
        if (len < 0) {
            LOGGER.info("- DHIAESUtils decryptAES faild, and error code is " + len);
            throw new CryptErrorException("DHIAESUtils decryptAES faild, and error code is " + len,
                    DHCryptErrorCode.AES_DECRYPT_EXCEPTION.getErrorCode());
        }
        byte[] token = new byte[len];
        for (int i = 0; i < len; i++) {
            token[i] = encryptData[i];
        }
        return token;
    }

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
    protected static int generatePublicKeyAndPrivateKey(byte[] publicKey, int[] publicKeyLen, byte[] privateKey,
            int[] privateKeyLen) {
        // A pass-through: the caller supplies the output buffers and one-element length arrays,
        // which the native side fills.
        return EcdhLib.generatePublicKeyAndPrivateKey(publicKey, publicKeyLen, privateKey, privateKeyLen);
    }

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
    protected static int generateShareKey(byte[] shareKey, int[] shareKeyLen, byte[] publicKey, int publicKeyLen,
            byte[] privateKey, int privateKeyLen) {
        // A pass-through: shareKeyLen is an output, while publicKeyLen and privateKeyLen are
        // inputs describing the given arrays.
        return EcdhLib.generateShareKey(shareKey, shareKeyLen, publicKey, publicKeyLen, privateKey, privateKeyLen);
    }
}
