/*
 * Wraps a native identity and encryption library behind static Java methods. A static initializer
 * first picks the library list for Linux or Windows from a classpath properties resource. It
 * copies those files out of the jar into a temporary directory, loads them with System.load, calls
 * identifyInit and registers a shutdown hook that calls identifyFini. Each wrapper then encodes
 * its String arguments as UTF-8 (null becomes an empty array), hands fixed-size output buffers to
 * the matching IdentifyLibrary call and copies out as many bytes as the call returns. A negative
 * native return is an error code that is either thrown in a CryptErrorException or returned as a
 * hex string, depending on the method. aesLibInitIII records whether loading succeeded; the
 * wrapper methods do not read it.
 */
package com.hikvision.hik.crypt;

import com.hikvision.hik.crypt.errorcode.CryptErrorCode;
import com.hikvision.hik.crypt.util.IIIUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, so loading happens once per class loader, when this class is first
 * initialized.
 */
public class IIIAESUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IIIAESUtils.class);
    /**
     * Set true once every library to be loaded for the detected OS has loaded. Set false when
     * os.name matches neither "Linux" nor "Win", or when the static block catches an Exception.
     * While it is true, loadDLL does no copying or loading and returns true at once.
     */
    public static boolean aesLibInitIII = false;

    static {
        Properties props = System.getProperties();
        // The properties resource supplies the library names and load counts. When this returns
        // null the whole block is skipped, so nothing is loaded, identifyInit is not called and no
        // shutdown hook is added.
        Map<String, String[]> dllsoMap = IIIUtil.getDllOrSoList("/IIIDllList.properties");
        if (dllsoMap != null) {
            String osName = props.getProperty("os.name");
            try {
                // os.name is matched by case-sensitive substring, so any name containing "Linux"
                // takes this branch and any containing "Win" takes the next one.
                if (osName.indexOf("Linux") != -1) {
                    // Only the first value stored under soLoadNum is read. It gives how many
                    // entries at the front of soList are passed to System.load; every entry is
                    // still copied out of the jar.
                    String soLoadNumString = dllsoMap.get("soLoadNum")[0];
                    int soLoadNum = Integer.parseInt(soLoadNumString);
                    String relativePath = IIIUtil.initRelativePath();
                    String classpath = getClassPath();
                    String[] sos = dllsoMap.get("soList");
                    int i = 0;
                    // loadDLL returns false only when a library is already loaded in another class
                    // loader. Each retry raises the copy number, so the files are copied into a
                    // fresh subdirectory and loaded from there. For example, the third attempt (i
                    // = 2) uses <classpath><relativePath>/2. Any other failure throws and ends in
                    // the catch below.
                    while (!loadDLL(classpath, relativePath, sos, soLoadNum, i)) {
                        i++;
                    }
                    // Reached only after loadDLL returned true, meaning each of the first
                    // soLoadNum libraries loaded from one copy directory.
                    aesLibInitIII = true;
                } else if (osName.indexOf("Win") != -1) {
                    int loadNum = Integer.parseInt(dllsoMap.get("dllLoadNum")[0]);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("- bic-iii loadNum:" + loadNum);
                    }
                    String relativePath = IIIUtil.initRelativePath();
                    String classpath = getClassPath();
                    // dllList may name more files than dllLoadNum; all of them are copied, and the
                    // first dllLoadNum are loaded, in list order.
                    String[] dlls = dllsoMap.get("dllList");
                    int i = 0;
                    // Same retry-by-copy-number scheme as the Linux branch, driven by dllLoadNum
                    // and dllList instead.
                    while (!loadDLL(classpath, relativePath, dlls, loadNum, i)) {
                        i++;
                    }
                    aesLibInitIII = true;
                } else {
                    aesLibInitIII = false;
                    LOGGER.info("- bic-iii IdentifyLib os name error");
                }
                // identifyInit runs after whichever OS branch was taken. The hook is registered
                // only if identifyInit returns normally, so identifyFini runs at exit only after
                // an init that did not throw.
                IdentifyLibrary.identifyInit();
                startHook();
            } catch (Exception e) {
                aesLibInitIII = false;
                LOGGER.info("- bic-iii Load dll err", e);
            }
        }
    }

    /**
     * Pairs the identifyInit call in the static block with identifyFini at JVM shutdown. It is
     * called at most once per class initialization, so one hook is added per loaded copy of this
     * class.
     */
    private static void startHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                LOGGER.debug("- bic-iii Execute Hook.....");
                IdentifyLibrary.identifyFini();
            }
        }));
    }

    /**
     * Copies the listed libraries out of the jar into a per-copy directory and loads the first
     * loadNum of them. Returns false only when a library is already loaded by another class
     * loader, so the caller retries with the next copy number; any other load failure is thrown.
     */
    private static boolean loadDLL(String classpath, String relativePath, String[] dlls, int loadNum, int copyNum) throws IOException {
        // This guard lets a call made after a successful load return true without touching the
        // file system.
        if (!aesLibInitIII) {
            String copyNumPath = "";
            // Copy 0 uses the base directory itself, and copy n uses a subdirectory named n. The
            // same copyNumPath is given to copyFileFromJar, so files are written where System.load
            // later looks for them.
            if (0 != copyNum) {
                copyNumPath = "/" + copyNum;
            }
            String dllPath = classpath + relativePath + copyNumPath;
            // Called on every attempt with the fixed path classpath + "/iii", independent of
            // relativePath and copyNum.
            IIIUtil.resolveCopyDir(classpath + "/iii");
            // Every listed file is copied, including any beyond loadNum that are never loaded
            // here.
            for (int i = 0; i < dlls.length; i++) {
                IIIUtil.copyFileFromJar(classpath, relativePath, dlls[i], copyNumPath);
            }

            // Libraries load in list order. If loadNum exceeds dlls.length, the out-of-range index
            // is raised inside the try, caught below and rethrown as an IOException.
            for (int i = 0; i < loadNum; ++i) {
                try {
                    LOGGER.info("- load dll" + dllPath + File.separator + dlls[i]);
                    // System.load takes a full file path rather than a library name, so the file
                    // is loaded from exactly the copy directory chosen above.
                    System.load(dllPath + File.separatorChar + dlls[i]);
                } catch (Throwable e) {
                    LOGGER.info("- load dll/so failed,cause by {}.", e.getMessage());
                    // Only this failure reports "try another copy". Any other load error is
                    // thrown, so the static block leaves aesLibInitIII false.
                    if (e.getMessage().contains("already loaded in another classloader")) {
                        return false;
                    }
                    throw new IOException("load dll/so failed: " + dllPath + File.separator + dlls[i], e);
                }
            }
        }
        // Reached both after all loadNum libraries loaded and when aesLibInitIII was already true.
        return true;
    }

    /**
     * Picks the base directory that the native files are copied under. It starts from the path of
     * the classpath root resource, or from the working directory when that resource is absent, and
     * appends a fixed temporary subdirectory name. The result is URL-decoded and any leading
     * jar:file: or file: is removed. A path that starts with the separator plus "cupid" is
     * replaced outright by a fixed worker directory.
     */
    private static String getClassPath() throws UnsupportedEncodingException {
        String classpath = "";
        // getResource("/") can return null; the working directory is then used instead.
        URL resource = IIIAESUtils.class.getResource("/");
        if (resource != null) {
            classpath = resource.getPath() + "/HIKAESDll_temp/";
        } else {
            if (System.getProperty("user.dir") != null) {
                // replaceAll treats "\\\\" as a regex matching one backslash, so a working
                // directory such as C:\app\bin becomes C:/app/bin, consistent with the forward
                // slashes appended after it.
                classpath = System.getProperty("user.dir").replaceAll("\\\\",
                        "/") + "/HIKAESDll_temp/";
            } else {
                classpath = System.getProperty("user.dir") + "/HIKAESDll_temp/";
            }
        }
        // getResource returns a URL path, so escapes such as "%20" are decoded back to real
        // characters before the path is used on disk. "+" is escaped first so that it stays a plus.
        classpath = URLDecoder.decode(classpath.replace("+", "%2B"), "UTF-8");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("- bic-iii load dll/so classpath:" + classpath);
        }

        // Strip URL scheme prefixes.
        if (classpath.indexOf("jar:file:") == 0) {
            classpath = classpath.substring("jar:file:".length());
        }
        // This check runs after the jar:file: strip. For example "file:/opt/app/x/" becomes
        // "/opt/app/x/", while a plain path without a scheme passes through both checks unchanged.
        if (classpath.indexOf("file:") == 0) {
            classpath = classpath.substring("file:".length());
        }
        LOGGER.debug("- bic-iii classpath is {}.", classpath);
        // On Aliyun the libraries go to the worker directory.
        if (classpath.startsWith(File.separator + "cupid")) {
            // The whole computed directory is discarded here, not just its prefix.
            classpath = "/worker/./";
            LOGGER.info("- Current platform is aliyun, so classpath is {}.", classpath);
        }
        return classpath;
    }

    /**
     * Fetches the stored AK and SK pair through two 64-byte buffers and returns the first 16 bytes
     * of the AK buffer. A native return of 0 means success. Any other return, positive or
     * negative, yields null rather than an exception.
     */
    protected static byte[] exportAK() {
        int akLen = 64;
        byte[] szAK = new byte[akLen];
        int skLen = 64;
        byte[] szSK = new byte[skLen];
        int len = IdentifyLibrary.exportAKSK(szAK, akLen, szSK, skLen);
        byte[] aK = null;
        // Here 0 is the success code, unlike the token methods, where a positive return is a
        // length.
        if (0 == len) {
            aK = new byte[16];
            for (int i = 0; i < 16; i++) {
                aK[i] = szAK[i];
            }
        }
        return aK;
    }

    /**
     * Makes the same native call as exportAK but keeps the first 32 bytes of the SK buffer; the AK
     * buffer is filled and dropped. Reading both values therefore takes two separate native calls,
     * one through each method.
     */
    protected static byte[] exportSK() {
        int akLen = 64;
        byte[] szAK = new byte[akLen];
        int skLen = 64;
        byte[] szSK = new byte[skLen];
        int len = IdentifyLibrary.exportAKSK(szAK, akLen, szSK, skLen);
        byte[] sK = null;
        if (0 == len) {
            sK = new byte[32];
            for (int i = 0; i < 32; i++) {
                sK[i] = szSK[i];
            }
        }
        return sK;
    }

    /**
     * Derives an SK for a 16-byte AK. A wrong AK length is rejected before any native call. A
     * return of 0 gives the first 32 bytes of the 64-byte SK buffer, a negative return throws
     * APPLY_SK_BY_AK_FAIL, and a positive return passes both checks and yields null.
     */
    protected static byte[] applySKByAK(byte[] szAK)
            throws CryptErrorException {
        int akLen = 16;
        if (szAK.length != akLen) {
            // The rejected AK is logged at debug level, decoded as UTF-8 whatever its bytes are.
            LOGGER.debug("- AK value is {}.", new String(szAK, Charset.forName("UTF-8")));
            throw new CryptErrorException(CryptErrorCode.AK_LENGTH_NOT_MATCH.getMessage(), CryptErrorCode.AK_LENGTH_NOT_MATCH.getErrorCode());
        }
        int skLen = 64;
        byte[] szSK = new byte[skLen];
        int len = IdentifyLibrary.applySKByAK(szAK, akLen, szSK, skLen);
        byte[] sk = null;
        if (0 == len) {
            sk = new byte[32];
            for (int i = 0; i < 32; i++) {
                sk[i] = szSK[i];
            }
        }
        // This check comes after the copy block, which runs only for len == 0, so a negative len
        // never reaches the copy. Its hex form is two's complement, so -1 is reported as
        // "ffffffff".
        if (len < 0) {
            LOGGER.info("- bic-iii applySKByAK faild, and error code is " + Integer.toHexString(len));
            throw new CryptErrorException("bic-iii applySKByAK faild, and error code is " + Integer.toHexString(len), CryptErrorCode.APPLY_SK_BY_AK_FAIL.getErrorCode());
        }

        return sk;
    }

    /**
     * Requests a token from the SK and input data, with no AK. Null strings go to the native call
     * as zero-length arrays. A method of 0 is passed through as 0 and every other value is passed
     * as 1, so method 7 behaves exactly like method 1.
     */
    protected static byte[] identifyApplyByAKSK(String sSK, String inputData, int method)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] input = new byte[0];
            byte[] sSKByte = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }
            if (null != sSK) {
                sSKByte = sSK.getBytes("UTF-8");
            }

            int nSkLen = sSKByte.length;
            int inputLen = input.length;
            int identifyDataLen = 1024;
            byte[] identifyData = new byte[identifyDataLen];
            // Both branches make the same call; they differ only in the last argument, which is 0
            // or 1.
            if (0 == method) {
                res = IdentifyLibrary.ApplyByAKSK(sSKByte, nSkLen, input, inputLen, identifyData, identifyDataLen, method);
            } else {
                res = IdentifyLibrary.ApplyByAKSK(sSKByte, nSkLen, input, inputLen, identifyData, identifyDataLen, 1);
            }

            // A non-negative return is the token length inside identifyData, and a negative one is
            // the error code, shown as hex (for example -2 becomes "fffffffe").
            if (res < 0) {
                LOGGER.info("- bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
            }
            // Only the res bytes the native call wrote are copied out, so the caller gets the
            // token trimmed from the 1024-byte scratch buffer.
            byte[] token = new byte[res];
            for (int i = 0; i < res; i++) {
                token[i] = identifyData[i];
            }

            return token;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
        }
    }

    /**
     * Follows the same flow as the three-string identifyApplyByAKSK but calls the native
     * ApplyExByAKSK. The AK bytes and length come before the SK bytes and length. Each null string
     * is sent as a zero-length array.
     */
    protected static byte[] identifyApplyExByAKSK(String sAK, String sSK, String inputData)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] input = new byte[0];
            byte[] sSKByte = new byte[0];
            byte[] sAKByte = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }
            if (null != sAK) {
                sAKByte = sAK.getBytes("UTF-8");
            }
            if (null != sSK) {
                sSKByte = sSK.getBytes("UTF-8");
            }
            int nSkLen = sSKByte.length;
            int nAkLen = sAKByte.length;
            int inputLen = input.length;
            // The 1024-byte size is also passed to the native call as the output limit.
            int identifyDataLen = 1024;
            byte[] identifyData = new byte[identifyDataLen];
            res = IdentifyLibrary.ApplyExByAKSK(sAKByte, nAkLen, sSKByte, nSkLen, input, inputLen, identifyData, identifyDataLen);

            if (res < 0) {
                LOGGER.info("- bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
            }
            byte[] token = new byte[res];
            for (int i = 0; i < res; i++) {
                token[i] = identifyData[i];
            }

            return token;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
        }
    }

    /**
     * This overload is told apart from the method-taking one by its third parameter: a String
     * here, an int there. It sends both AK and SK bytes to the eight-argument ApplyByAKSK, which
     * takes no method value.
     */
    protected static byte[] identifyApplyByAKSK(String sAK, String sSK, String inputData)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] input = new byte[0];
            byte[] sSKByte = new byte[0];
            byte[] sAKByte = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }
            if (null != sAK) {
                sAKByte = sAK.getBytes("UTF-8");
            }
            if (null != sSK) {
                sSKByte = sSK.getBytes("UTF-8");
            }
            int nSkLen = sSKByte.length;
            int nAkLen = sAKByte.length;
            int inputLen = input.length;
            int identifyDataLen = 1024;
            byte[] identifyData = new byte[identifyDataLen];
            // Argument order matches ApplyExByAKSK: AK, SK, input, then the output buffer and its
            // size.
            res = IdentifyLibrary.ApplyByAKSK(sAKByte, nAkLen, sSKByte, nSkLen, input, inputLen, identifyData, identifyDataLen);

            if (res < 0) {
                LOGGER.info("- bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
            }
            byte[] token = new byte[res];
            for (int i = 0; i < res; i++) {
                token[i] = identifyData[i];
            }

            return token;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyApplyByAKSK faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
        }
    }

    /**
     * Requests a token from the input data alone, with no AK, SK or environment argument. A null
     * input is sent as zero bytes, and the returned array is trimmed to the native length.
     */
    protected static byte[] identifyApply(String inputData)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }
            int inputLen = input.length;
            int identifyDataLen = 1024;
            byte[] identifyData = new byte[identifyDataLen];
            // The return value doubles as the token length on success and as the error code when
            // negative.
            res = IdentifyLibrary.identifyApply(input, inputLen, identifyData, identifyDataLen);

            if (res < 0) {
                LOGGER.info("- bic-iii identifyApply faild, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii identifyApply faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
            }
            byte[] token = new byte[res];
            for (int i = 0; i < res; i++) {
                token[i] = identifyData[i];
            }

            return token;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyApply faild, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyApply faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
        }
    }

    /**
     * Checks a token against input data and returns the native result as lowercase hex instead of
     * throwing on a negative code. For example 0 returns "0" and -2 returns "fffffffe". Only a
     * failed UTF-8 encoding throws here.
     */
    protected static String identifyCheck(byte[] identifyData, String inputData)
            throws CryptErrorException {
        int res = 0;
        String hex = "0";
        try {
            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }

            int inputLen = input.length;
            int identifyDataLen = 1024;
            // A null token is passed with length 0 rather than rejected. Otherwise the full array
            // length is passed, which fits the tokens returned by the apply methods here, since
            // those are already trimmed to their native length.
            if (null == identifyData) {
                identifyDataLen = 0;
            } else {
                identifyDataLen = identifyData.length;
            }
            res = IdentifyLibrary.identifyCheck(input, inputLen, identifyData, identifyDataLen);
            hex = Integer.toHexString(res);
            return hex;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyCheck faild, and error code is " + hex);
            throw new CryptErrorException("bic-iii identifyCheck faild, and error code is " + hex, CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
        }
    }

    /**
     * Counterpart of identifyApply that calls identifyApplyEx. A negative code is thrown straight
     * away, with no log line first, unlike identifyApply.
     */
    protected static byte[] identifyApplyEX(String inputData)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }
            int inputLen = input.length;
            int tokenLen = 1024;
            byte[] outputtoken = new byte[tokenLen];
            res = IdentifyLibrary.identifyApplyEx(input, inputLen, outputtoken, tokenLen);
            if (res < 0) {
                throw new CryptErrorException("bic-iii identifyApply faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
            }
            byte[] token = new byte[res];
            for (int i = 0; i < res; i++) {
                token[i] = outputtoken[i];
            }
            return token;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyApplyEX faild, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyApplyEX faild, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
        }
    }

    /**
     * Counterpart of identifyCheck that also passes nExpireTime, placed between the input length
     * and the token. The native code comes back as hex and is not thrown when negative.
     */
    protected static String identifyCheckEX(byte[] identifyData, String inputData, int nExpireTime)
            throws CryptErrorException {
        int res = 0;
        String hex = "0";
        try {
            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }

            int inputLen = input.length;
            int identifyDataLen = 1024;
            if (null == identifyData) {
                identifyDataLen = 0;
            } else {
                identifyDataLen = identifyData.length;
            }

            // nExpireTime is forwarded unchanged; no range check is done on the Java side.
            res = IdentifyLibrary.identifyCheckEx(input, inputLen, nExpireTime, identifyData, identifyDataLen);

            hex = Integer.toHexString(res);
            return hex;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyCheckEX faild, and error code is " + hex);
            throw new CryptErrorException("bic-iii identifyCheckEx faild, and error code is " + hex, CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
        }
    }

    /**
     * Checks a token and returns the payload that the native call writes, decoded as UTF-8. The
     * first call uses a 1024-byte buffer. A return above 1024 is taken as the needed size, and the
     * call is repeated once with a buffer of exactly that size. For example, a first return of
     * 1500 leads to a second call with a 1500-byte buffer.
     */
    protected static String identifyCheckWithJWT(byte[] identifyData, String inputData)
            throws CryptErrorException {
        int res = 0;
        String hex = "0";
        try {
            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }

            int inputLen = input.length;
            int identifyDataLen = 1024;
            if (null == identifyData) {
                identifyDataLen = 0;
            } else {
                identifyDataLen = identifyData.length;
            }

            int payloadLen = 1024;
            byte[] outputPayload = new byte[payloadLen];
            res = IdentifyLibrary.checkWithJWT(input, inputLen, identifyData, identifyDataLen, outputPayload, payloadLen);
            if (res < 0) {
                // The error code in this exception is the hex of res itself, not a CryptErrorCode
                // value as in the apply methods.
                throw new CryptErrorException("bic-iii identifyCheckWithJWT faild, and error code is " + Integer.toHexString(res), Integer.toHexString(res));
            } else if (res > payloadLen) {
                outputPayload = new byte[res];
                // res is overwritten by the retry result, so the copy below uses the length from
                // the second call.
                res = IdentifyLibrary.checkWithJWT(input, inputLen, identifyData, identifyDataLen, outputPayload, res);
                if (res < 0) {
                    throw new CryptErrorException("bic-iii identifyCheckWithJWT faild, and error code is " + Integer.toHexString(res), Integer.toHexString(res));
                }
            } else if (res == 0) {
                // Only a 0 from the first call returns here. A 0 from the retry builds an empty
                // payload array, which also decodes to an empty string.
                return "";
            }

            byte[] payload = new byte[res];
            for (int i = 0; i < res; i++) {
                payload[i] = outputPayload[i];
            }
            return new String(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyCheckWithJWT faild, occur unsupportedEncodingException. and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyCheckWithJWT faild, occur unsupportedEncodingException. and error code is " + hex, CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
        }
    }


    /**
     * Uses the same two-pass buffer scheme as identifyCheckWithJWT but calls checkWithJWTEnv.
     * Negative codes from either pass are thrown with their hex form as the error code.
     */
    protected static String identifyCheckWithJWTEnv(byte[] identifyData, String inputData)
            throws CryptErrorException {
        int res = 0;
        String hex = "0";
        try {
            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }

            int inputLen = input.length;
            int identifyDataLen = 1024;
            if (null == identifyData) {
                identifyDataLen = 0;
            } else {
                identifyDataLen = identifyData.length;
            }

            int payloadLen = 1024;
            byte[] outputPayload = new byte[payloadLen];
            res = IdentifyLibrary.checkWithJWTEnv(input, inputLen, identifyData, identifyDataLen, outputPayload, payloadLen);
            if (res < 0) {
                throw new CryptErrorException("bic-iii identifyCheckWithJWTEnv faild, and error code is " + Integer.toHexString(res), Integer.toHexString(res));
            } else if (res > payloadLen) {
                outputPayload = new byte[res];
                // The retry passes res as the buffer size, which equals the length of the newly
                // sized outputPayload.
                res = IdentifyLibrary.checkWithJWTEnv(input, inputLen, identifyData, identifyDataLen, outputPayload, res);
                if (res < 0) {
                    throw new CryptErrorException("bic-iii identifyCheckWithJWTEnv faild, and error code is " + Integer.toHexString(res), Integer.toHexString(res));
                }
            } else if (res == 0) {
                return "";
            }

            byte[] payload = new byte[res];
            for (int i = 0; i < res; i++) {
                payload[i] = outputPayload[i];
            }
            return new String(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyCheckWithJWTEnv faild, occur unsupportedEncodingException. and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyCheckWithJWT faild, occur unsupportedEncodingException. and error code is " + hex, CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
        }
    }

    /**
     * Encrypts data through the native EncryptData into a 1024-byte buffer and returns exactly res
     * bytes. Null input returns null without a native call. An empty array is passed through with
     * length 0. A negative res is logged and thrown as TRANSDATA_ENCRYPT_FAIL.
     */
    protected static byte[] transDataEncrypt(byte[] data)
            throws CryptErrorException {
        if (null == data) {
            return null;
        } else {
            int dataLen = data.length;
            int sDataByteLen = 1024;
            byte[] sDataByte = new byte[sDataByteLen];
            int res = IdentifyLibrary.EncryptData(data, dataLen, sDataByte, sDataByteLen);
            if (res >= 0 && sDataByteLen <= 1024) {
                byte[] sData = new byte[res];
                for (int i = 0; i < res; i++) {
                    sData[i] = sDataByte[i];
                }
                return sData;
            }

            LOGGER.info("- bic-iii transDataEncrypt faild, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii transDataEncrypt faild, and error code is " + Integer.toHexString(res), CryptErrorCode.TRANSDATA_ENCRYPT_FAIL.getErrorCode());
        }
    }

    /**
     * Mirror of transDataEncrypt using DecryptData. The output also goes through a 1024-byte
     * buffer, null returns null, and a negative res is thrown as TRANSDATA_DECRYPT_FAIL.
     */
    protected static byte[] transDataDecrypt(byte[] sData)
            throws CryptErrorException {
        if (null == sData) {
            return null;
        } else {
            int sdataLen = sData.length;
            int dataByteLen = 1024;
            byte[] dataByte = new byte[dataByteLen];
            int res = IdentifyLibrary.DecryptData(sData, sdataLen, dataByte, dataByteLen);
            if (res >= 0 && dataByteLen <= 1024) {
                byte[] data = new byte[res];
                for (int i = 0; i < res; i++) {
                    data[i] = dataByte[i];
                }
                return data;
            }

            LOGGER.info("- bic-iii transDataDecrypt faild, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii transDataDecrypt faild, and error code is " + Integer.toHexString(res), CryptErrorCode.TRANSDATA_DECRYPT_FAIL.getErrorCode());
        }
    }

    /**
     * Passes a 16-byte AK and a 32-byte SK to the native store. The AK length is checked first, so
     * when both lengths are wrong only the AK error is reported. The native code, negative or not,
     * is returned as hex rather than thrown.
     */
    protected static String storeAKSK(byte[] szAK, byte[] szSK)
            throws CryptErrorException {
        if (szAK.length != 16) {
            throw new CryptErrorException(CryptErrorCode.AK_LENGTH_NOT_MATCH.getMessage(), CryptErrorCode.AK_LENGTH_NOT_MATCH.getErrorCode());
        } else if (szSK.length != 32) {
            throw new CryptErrorException(CryptErrorCode.SK_LENGTH_NOT_MATCH.getMessage(), CryptErrorCode.SK_LENGTH_NOT_MATCH.getErrorCode());
        } else {
            int res = IdentifyLibrary.storeAKSK(szAK, 16, szSK, 32);
            return Integer.toHexString(res);
        }
    }

    /**
     * Requests a token scoped to an environment id. envId and inputData are encoded separately and
     * each is sent with its own length, a null becoming length 0. The result is trimmed from a
     * 1024-byte buffer, and negative codes throw IDENTIFY_APPLY_FAIL.
     */
    protected static byte[] applyTokenByEnv(String envId, String inputData)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] envIdInput = new byte[0];
            if (null != envId) {
                envIdInput = envId.getBytes("UTF-8");
            }
            int envIdLen = envIdInput.length;

            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }
            int inputLen = input.length;

            int identifyDataLen = 1024;
            byte[] identifyData = new byte[identifyDataLen];
            res = IdentifyLibrary.applyTokenByEnv(envIdInput, envIdLen, input, inputLen, identifyData, identifyDataLen);

            if (res < 0) {
                LOGGER.info("- bic-iii identifyApply faild by environment, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii identifyApply faild by environment, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
            }
            byte[] token = new byte[res];
            for (int i = 0; i < res; i++) {
                token[i] = identifyData[i];
            }

            return token;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyApply faild by environment, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyApply faild by environment, and error code is " + Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
        }
    }

    /**
     * Checks a token and returns the environment id that the native call writes into a 1024-byte
     * buffer. A negative code throws with its hex as the error code, and 0 yields an empty string.
     * A positive res is the id's byte length, and those bytes are decoded as UTF-8.
     */
    protected static String checkTokenReturnEnv(byte[] identifyData, String inputData)
            throws CryptErrorException {
        int res = 0;
        String hex = "0";
        try {
            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }

            int inputLen = input.length;
            int identifyDataLen = 1024;
            if (null == identifyData) {
                identifyDataLen = 0;
            } else {
                identifyDataLen = identifyData.length;
            }

            int envIdLen = 1024;
            byte[] envIdData = new byte[envIdLen];
            // In this native call the output buffer and its size come first, ahead of the input
            // and the token.
            res = IdentifyLibrary.checkTokenReturnEnv(envIdData, envIdLen, input, inputLen, identifyData, identifyDataLen);
            if (res < 0) {
                LOGGER.info("- bic-iii identifyCheck faild by environment, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii identifyCheck faild by environment, and error code is " + Integer.toHexString(res), Integer.toHexString(res));
            }
            if (res == 0) {
                return "";
            } else {
                LOGGER.debug("- bic-iii identifyCheck success by environment, and return envId length is " + Integer.toString(res));
                byte[] envIdOutput = new byte[res];
                for (int i = 0; i < res; i++) {
                    envIdOutput[i] = envIdData[i];
                }
                return new String(envIdOutput, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyCheck faild by environment, and error code is " + hex);
            throw new CryptErrorException("bic-iii identifyCheck faild by environment, and error code is " + hex, CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
        }
    }

    /**
     * Counterpart of applyTokenByEnv that calls applyTokenExByEnv. A negative code is thrown
     * without the info log that applyTokenByEnv writes.
     */
    protected static byte[] applyTokenExByEnv(String envId, String inputData)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] envIdInput = new byte[0];
            if (null != envId) {
                envIdInput = envId.getBytes("UTF-8");
            }
            int envIdLen = envIdInput.length;

            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }
            int inputLen = input.length;

            int tokenLen = 1024;
            byte[] outputtoken = new byte[tokenLen];
            res = IdentifyLibrary.applyTokenExByEnv(envIdInput, envIdLen, input, inputLen, outputtoken, tokenLen);
            if (res < 0) {
                throw new CryptErrorException("bic-iii identifyApply faild by environment, and error code is " +
                        Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
            }
            byte[] token = new byte[res];
            for (int i = 0; i < res; i++) {
                token[i] = outputtoken[i];
            }
            return token;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyApplyEX faild by environment, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii identifyApplyEX faild by environment, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.IDENTIFY_APPLY_FAIL.getErrorCode());
        }
    }

    /**
     * Counterpart of checkTokenReturnEnv that adds nExpireTime, passed between the input length
     * and the token. Success is logged at info level here, where checkTokenReturnEnv uses debug.
     */
    protected static String checkTokenExReturnEnv(byte[] identifyData, String inputData, int nExpireTime)
            throws CryptErrorException {
        int res = 0;
        String hex = "0";
        try {
            byte[] input = new byte[0];
            if (null != inputData) {
                input = inputData.getBytes("UTF-8");
            }

            int inputLen = input.length;
            int identifyDataLen = 1024;
            if (null == identifyData) {
                identifyDataLen = 0;
            } else {
                identifyDataLen = identifyData.length;
            }
            int envIdLen = 1024;
            byte[] envIdData = new byte[envIdLen];
            res = IdentifyLibrary.checkTokenExReturnEnv(envIdData, envIdLen, input, inputLen, nExpireTime, identifyData, identifyDataLen);
            if (res < 0) {
                LOGGER.info("- bic-iii identifyCheck faild by environment, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii identifyCheck faild by environment, and error code is " + Integer.toHexString(res), Integer.toHexString(res));
            }
            if (res == 0) {
                return "";
            } else {
                LOGGER.info("- bic-iii identifyCheck Ex success by environment, and return envId length is " + Integer.toString(res));
                byte[] envIdOutput = new byte[res];
                for (int i = 0; i < res; i++) {
                    envIdOutput[i] = envIdData[i];
                }
                return new String(envIdOutput, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii identifyCheckEX faild by environment, and error code is " + hex);
            throw new CryptErrorException("bic-iii identifyCheckEx faild by environment, and error code is " + hex, CryptErrorCode.IDENTIFY_CHECK_FAIL.getErrorCode());
        }
    }

    /**
     * Sends the environment id bytes to the native initSecretKeyByEnv. A non-negative code is
     * returned as hex, so 0 returns "0". A negative code throws INIT_SK_FAIL, and a null envId is
     * sent as length 0.
     */
    protected static String initSecretKeyByEnv(String envId)
            throws CryptErrorException {
        int res = 0;
        String hex = "0";
        try {
            byte[] envIdInput = new byte[0];
            if (null != envId) {
                envIdInput = envId.getBytes("UTF-8");
            }
            int envIdLen = envIdInput.length;
            res = IdentifyLibrary.initSecretKeyByEnv(envIdInput, envIdLen);
            if (res < 0) {
                throw new CryptErrorException("bic-iii init SecretKey faild by environment, and error code is " +
                        Integer.toHexString(res), CryptErrorCode.INIT_SK_FAIL.getErrorCode());
            }
            hex = Integer.toHexString(res);
            return hex;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii init SecretKey faild by environment, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii init SecretKey faild by environment, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.INIT_SK_FAIL.getErrorCode());
        }
    }

    /**
     * Same shape as initSecretKeyByEnv but calls deleteSecretKeyByEnv; negative codes throw
     * DELETE_SK_FAIL.
     */
    protected static String deleteSecretKeyByEnv(String envId)
            throws CryptErrorException {
        int res = 0;
        String hex = "0";
        try {
            byte[] envIdInput = new byte[0];
            if (null != envId) {
                envIdInput = envId.getBytes("UTF-8");
            }
            int envIdLen = envIdInput.length;
            res = IdentifyLibrary.deleteSecretKeyByEnv(envIdInput, envIdLen);
            if (res < 0) {
                throw new CryptErrorException("bic-iii delete SecretKey faild by environment, and error code is " +
                        Integer.toHexString(res), CryptErrorCode.DELETE_SK_FAIL.getErrorCode());
            }
            hex = Integer.toHexString(res);
            return hex;
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii delete SecretKey faild by environment, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii delete SecretKey faild by environment, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.DELETE_SK_FAIL.getErrorCode());
        }
    }

    /**
     * Environment-scoped counterpart of applySKByAK that calls the native exportSKByAKByEnv. The
     * AK must still be 16 bytes. Unlike applySKByAK, the result is not fixed at 32 bytes: a
     * positive len copies that many bytes from the 64-byte buffer, 0 returns null and a negative
     * len throws.
     */
    protected static byte[] applySKByAKByEnv(String envId, byte[] szAK)
            throws CryptErrorException {
        int akLen = 16;
        if (szAK.length != akLen) {
            LOGGER.debug("- AK value is {}.", new String(szAK, Charset.forName("UTF-8")));
            throw new CryptErrorException(CryptErrorCode.AK_LENGTH_NOT_MATCH.getMessage(), CryptErrorCode.AK_LENGTH_NOT_MATCH.getErrorCode());
        }
        int len = 0;
        try {
            byte[] envIdInput = new byte[0];
            if (null != envId) {
                envIdInput = envId.getBytes("UTF-8");
            }
            int envIdLen = envIdInput.length;
            int skLen = 64;
            byte[] szSK = new byte[skLen];
            len = IdentifyLibrary.exportSKByAKByEnv(envIdInput, envIdLen, szAK, akLen, szSK, skLen);
            if (len < 0) {
                LOGGER.info("- bic-iii applySKByAK faild by environment, and error code is " + Integer.toHexString(len));
                throw new CryptErrorException("bic-iii applySKByAK faild by environment, and error code is " +
                        Integer.toHexString(len), CryptErrorCode.APPLY_SK_BY_AK_FAIL.getErrorCode());
            }

            LOGGER.debug("- applySKByAK by environment, and return sk length is " + Integer.toString(len));
            // Here 0 means no key was written, whereas in applySKByAK 0 is the success code.
            if (len == 0) {
                return null;
            } else {
                byte[] sk = new byte[len];
                for (int i = 0; i < len; i++) {
                    sk[i] = szSK[i];
                }

                return sk;
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii applySKByAK faild by environment, and error code is " + Integer.toHexString(len));
            throw new CryptErrorException("bic-iii applySKByAK faild by environment, and error code is " +
                    Integer.toHexString(len), CryptErrorCode.APPLY_SK_BY_AK_FAIL.getErrorCode());
        }
    }

    /**
     * Sends the AK bytes to the native GenerateSKByApp and returns a non-negative result
     * unchanged. A null or empty AK is rejected with PARAM_ERROR before any native call, and a
     * negative result throws GENERATE_SK_BY_APP_FAIL.
     */
    public static int generateSKByApp(byte[] ak)
            throws CryptErrorException {
        if (ak == null || ak.length == 0) {
            throw new CryptErrorException("bic-iii generate sk faild by app, because ak is blank", CryptErrorCode.PARAM_ERROR.getErrorCode());
        }
        int akLen = ak.length;
        int res = IdentifyLibrary.GenerateSKByApp(ak, akLen);
        if (res < 0) {
            throw new CryptErrorException("bic-iii generate sk faild by app, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.GENERATE_SK_BY_APP_FAIL.getErrorCode());
        } else {
            return res;
        }
    }

    /**
     * Encrypts data under skFd into a 50000-byte buffer, copies the res bytes written and returns
     * them Base64-encoded. The output is therefore the ASCII bytes of the Base64 text, about four
     * thirds of the cipher length: 16 cipher bytes become 24 bytes. Null data returns null.
     */
    public static byte[] encryptByApp(int skFd, byte[] data)
            throws CryptErrorException {
        if (null == data) {
            return null;
        }
        int cipherDataLen = 50000;
        byte[] cipherData = new byte[cipherDataLen];
        int dataLen = data.length;
        // The buffer size passed here caps how much ciphertext the native call may write.
        int res = IdentifyLibrary.EncryptByApp(skFd, data, dataLen, cipherData, cipherDataLen);

        if (res >= 0 && cipherDataLen <= 50000) {
            byte[] encryptRes = new byte[res];
            for (int i = 0; i < res; i++) {
                encryptRes[i] = cipherData[i];
            }
            return Base64.getEncoder().encode(encryptRes);
        } else {
            throw new CryptErrorException("bic-iii encrypt data by app failed, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.ENCRYPT_EXCEPTION.getErrorCode());
        }
    }

    /**
     * Takes Base64 text like that produced by encryptByApp. It first decodes the text, which
     * throws IllegalArgumentException on invalid Base64 rather than a CryptErrorException. It then
     * decrypts into a 40960-byte buffer and returns the res bytes written. Null input returns
     * null.
     */
    public static byte[] decryptByApp(int skFd, byte[] cipherData)
            throws CryptErrorException {
        if (null == cipherData) {
            return null;
        } else {
            byte[] realCipherData = Base64.getDecoder().decode(cipherData);
            int realCipherDataLen = realCipherData.length;
            int dataByteLen = 40960;
            byte[] dataByte = new byte[dataByteLen];
            int res = IdentifyLibrary.DecryptByApp(skFd, realCipherData, realCipherDataLen, dataByte, dataByteLen);

            if (res >= 0 && dataByteLen <= 40960) {
                byte[] data = new byte[res];
                for (int i = 0; i < res; i++) {
                    data[i] = dataByte[i];
                }
                return data;
            }

            LOGGER.info("- bic-iii decrypt data by app failed, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("bic-iii decrypt data by app failed, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.DECRYPT_EXCEPTION.getErrorCode());
        }
    }

    /**
     * Has the native applyWithCas write a URL built from url, casTgc and deviceId, each null sent
     * as length 0. A negative code throws ENCRYPT_EXCEPTION, 0 returns null, and a positive res is
     * decoded as UTF-8 from that many bytes.
     */
    public static String applyWithCas(String url, String casTgc, String deviceId)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] urlInput = new byte[0];
            if (null != url) {
                urlInput = url.getBytes("UTF-8");
            }
            int urlLen = urlInput.length;

            byte[] casTgcInput = new byte[0];
            if (null != casTgc) {
                casTgcInput = casTgc.getBytes("UTF-8");
            }
            int casTgcLen = casTgcInput.length;

            byte[] deviceIdInput = new byte[0];
            if (null != deviceId) {
                deviceIdInput = deviceId.getBytes("UTF-8");
            }
            int deviceIdLen = deviceIdInput.length;

            // The output buffer grows with the input: a 200-byte URL gets a 1224-byte buffer,
            // leaving 1024 bytes for whatever the native call appends.
            int urlOutLen = urlLen + 1024;
            byte[] urlOut = new byte[urlOutLen];
            res = IdentifyLibrary.applyWithCas(urlInput, urlLen, casTgcInput, casTgcLen, deviceIdInput, deviceIdLen, urlOut, urlOutLen);
            if (res < 0) {
                LOGGER.info("- bic-iii generatePicAuthUrl with cas failed, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii generatePicAuthUrl with cas failed, and error code is " +
                        Integer.toHexString(res), CryptErrorCode.ENCRYPT_EXCEPTION.getErrorCode());
            }

            LOGGER.debug("- generatePicAuthUrl with cas, and return url length is " + Integer.toString(res));
            if (res == 0) {
                return null;
            } else {
                byte[] urlOutput = new byte[res];
                for (int i = 0; i < res; i++) {
                    urlOutput[i] = urlOut[i];
                }
                return new String(urlOutput, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii generatePicAuthUrl with cas failed, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("- bic-iii generatePicAuthUrl with cas failed, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.PARAM_ERROR.getErrorCode());
        }

    }

    /**
     * Same flow as applyWithCas, with an AK string in place of casTgc and a call to applyWithAK.
     * The output buffer is likewise the URL length plus 1024.
     */
    public static String applyWithAK(String url, String ak, String deviceId)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] urlInput = new byte[0];
            if (null != url) {
                urlInput = url.getBytes("UTF-8");
            }
            int urlLen = urlInput.length;

            byte[] akInput = new byte[0];
            if (null != ak) {
                akInput = ak.getBytes("UTF-8");
            }
            int akLen = akInput.length;

            byte[] deviceIdInput = new byte[0];
            if (null != deviceId) {
                deviceIdInput = deviceId.getBytes("UTF-8");
            }
            int deviceIdLen = deviceIdInput.length;

            int urlOutLen = urlLen + 1024;
            byte[] urlOut = new byte[urlOutLen];
            res = IdentifyLibrary.applyWithAK(urlInput, urlLen, akInput, akLen, deviceIdInput, deviceIdLen, urlOut, urlOutLen);
            if (res < 0) {
                LOGGER.info("- bic-iii generatePicAuthUrl with ak failed, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii generatePicAuthUrl with ak failed, and error code is " +
                        Integer.toHexString(res), CryptErrorCode.ENCRYPT_EXCEPTION.getErrorCode());
            }

            LOGGER.debug("- generatePicAuthUrl with ak, and return url length is " + Integer.toString(res));
            if (res == 0) {
                return null;
            } else {
                byte[] urlOutput = new byte[res];
                for (int i = 0; i < res; i++) {
                    urlOutput[i] = urlOut[i];
                }
                return new String(urlOutput, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii generatePicAuthUrl with ak failed, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("- bic-iii generatePicAuthUrl with ak failed, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.PARAM_ERROR.getErrorCode());
        }

    }

    /**
     * Same flow as applyWithCas with userId and an expiry, calling applyWithUser. The long expiry
     * is passed between the user id and the device id.
     */
    public static String applyWithUser(String url, String userId, Long expire, String deviceId)
            throws CryptErrorException {
        int res = 0;
        try {
            byte[] urlInput = new byte[0];
            if (null != url) {
                urlInput = url.getBytes("UTF-8");
            }
            int urlLen = urlInput.length;

            byte[] userIdInput = new byte[0];
            if (null != userId) {
                userIdInput = userId.getBytes("UTF-8");
            }
            int userIdLen = userIdInput.length;

            byte[] deviceIdInput = new byte[0];
            if (null != deviceId) {
                deviceIdInput = deviceId.getBytes("UTF-8");
            }
            int deviceIdLen = deviceIdInput.length;

            int urlOutLen = urlLen + 1024;
            byte[] urlOut = new byte[urlOutLen];
            // -1 is what the native call receives when expire is null. Any supplied value,
            // including 0, passes through unchanged after unboxing.
            long expireValue = -1;
            if (null != expire) {
                expireValue = expire;
            }

            res = IdentifyLibrary.applyWithUser(urlInput, urlLen, userIdInput, userIdLen, expireValue, deviceIdInput, deviceIdLen, urlOut, urlOutLen);
            if (res < 0) {
                LOGGER.info("- bic-iii generatePicAuthUrl with user failed, and error code is " + Integer.toHexString(res));
                throw new CryptErrorException("bic-iii generatePicAuthUrl with user failed, and error code is " +
                        Integer.toHexString(res), CryptErrorCode.ENCRYPT_EXCEPTION.getErrorCode());
            }

            LOGGER.debug("- generatePicAuthUrl with user, and return url length is " + Integer.toString(res));
            // As in the other URL methods, a zero length gives null rather than an empty string.
            if (res == 0) {
                return null;
            } else {
                byte[] urlOutput = new byte[res];
                for (int i = 0; i < res; i++) {
                    urlOutput[i] = urlOut[i];
                }
                return new String(urlOutput, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.info("- bic-iii generatePicAuthUrl with user failed, and error code is " + Integer.toHexString(res));
            throw new CryptErrorException("- bic-iii generatePicAuthUrl with user failed, and error code is " +
                    Integer.toHexString(res), CryptErrorCode.PARAM_ERROR.getErrorCode());
        }
    }
}
