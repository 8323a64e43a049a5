/*
 * Extracts native libraries that are packaged as classpath resources into a folder on disk, so
 * they can be loaded from the file system. The static flag isCover is read once at class load from
 * a properties resource. It decides both whether copyFileFromJar overwrites a file that already
 * exists and whether clearLibDir deletes anything. initRelativePath picks the resource subfolder
 * from the JVM data model, the OS name and the CPU architecture. That same relative path then
 * locates both the resource to read and the target folder under the given classpath.
 */
package com.hikvision.hik.crypt.util;

import com.hikvision.bamboo.common.adapter.CpuArch;
import com.hikvision.bamboo.common.adapter.CpuArchUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DHIUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DHIUtil.class);

    /**
     * Defaults to true, meaning existing extracted files are replaced and clearLibDir empties the
     * folder. False keeps them in place.
     */
    private static boolean isCover = true;

    static {
        try {
            Map<String, String[]> dllsoMap = getDllOrSoList("/DHIDllList.properties");
            // Only the first comma-separated value counts: "1" gives true and "0" gives false. A
            // missing key leaves the default, and a non-numeric value throws
            // NumberFormatException, which is caught below and also leaves true.
            if (dllsoMap != null && dllsoMap.get("isCover") != null && dllsoMap.get("isCover").length != 0) {
                isCover = Integer.parseInt(dllsoMap.get("isCover")[0]) == 1;
            }
        } catch (Exception e) {
            isCover = true;
        }
    }

    /**
     * 获取dll/so名称列表
     *
     * @return dllMap
     */
    public static Map<String, String[]> getDllOrSoList(String filePath) {
        Map<String, String[]> dllsoMap = new HashMap<>();

        InputStream inputStream = null;
        InputStream in = null;
        try {
            Properties prop = new Properties();
            inputStream = DHIUtil.class.getResourceAsStream(filePath);
            in = new BufferedInputStream(inputStream);
            // A resource that is not found gives a null stream, so this load fails. That and any
            // other error is logged and turns into a null return rather than an empty map, so
            // callers must check for null.
            prop.load(in);
            Iterator<String> it = prop.stringPropertyNames().iterator();
            String key;
            while (it.hasNext()) {
                key = it.next();
                // Each value is split on commas, so "a.dll,b.dll" becomes {"a.dll", "b.dll"}.
                // Nothing is trimmed, so spaces around commas stay in the names.
                dllsoMap.put(key, prop.getProperty(key).split(","));
            }
        } catch (Exception e) {
            LOGGER.info("- DHIUtil get url.Properties err", e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return dllsoMap;
    }

    /**
     * 初始化相对路径
     */
    public static String initRelativePath() {
        Properties props = System.getProperties();
        // String.valueOf turns a missing property into "null", so any value other than "32"
        // selects the 64-bit folder.
        String strSystemBits = String.valueOf(props.get("sun.arch.data.model"));
        String relativePath = strSystemBits.equals("32") ? "dhi/dll/x86" : "dhi/dll/x64";
        // The test is a case-sensitive substring match, so every OS whose name does not contain
        // "Linux" keeps the dll path chosen above.
        if (props.getProperty("os.name").indexOf("Linux") != -1) {
            relativePath = strSystemBits.equals("32") ? "dhi/so/foreign/x86" : "dhi/so/foreign/x64";
            CpuArchUtil cpuArch = new CpuArchUtil();
            // On aarch64 this path replaces the bitness-based Linux choice, whatever the data
            // model is.
            if (CpuArch.AARCH64.equals(cpuArch.getCpuArch())) {
                relativePath = "dhi/so/domestic/armHuaWei";
            }
        }
        LOGGER.info("- Load dhi filePath is {}.", relativePath);
        return relativePath;
    }

    /**
     * 将DLL从jar包中复制出来
     */
    public static void copyFileFromJar(String classpath, String relativePath, String dllName, String copyNumPath)
            throws IOException {
        // The parts are joined without separators, so classpath must end with one and copyNumPath
        // must bring its own. For example "/opt/app/" + "dhi/dll/x64" + "/1" gives
        // "/opt/app/dhi/dll/x64/1".
        String targetPath = classpath + relativePath + copyNumPath;
        File dllFile = new File(targetPath, dllName);
        InputStream in = DHIUtil.class.getResourceAsStream("/" + relativePath + "/" + dllName);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("- bic-dhi DHIUtil copyFileFromJar in:" + in);
        }
        // A name that is not on the classpath makes the method return without copying anything.
        if (in != null) {
            //如果需要覆盖库，先删除
            if (dllFile.exists()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("- DHIUtil file has exite,isCover = " + isCover);
                }
                // With overwriting off, an existing file is kept as it is, even if it differs from
                // the packaged one.
                if ( !isCover ) {
                    in.close();
                    return;
                }

                // A failed delete is only logged. The existence check below then skips the copy,
                // leaving the old file in place.
                boolean result = dllFile.delete();
                if ( !result ) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("- bic-dhi DHIUtil copyFileFromJar delete dllFile failed. targetPath" + targetPath);
                    }
                }
            }
            //dllCopy
            if ( !dllFile.exists() ) {
                File target = new File(targetPath);
                if ( !target.exists() ) {
                    // If the folder still cannot be created, the FileOutputStream below throws and
                    // the IOException reaches the caller.
                    boolean result = target.mkdirs();
                    if ( !result ) {
                        LOGGER.debug("- bic-dhi DHIUtil copyFileFromJar create directory failed!");
                    }

                }

                byte[] buffer = new byte[1024];
                int readed;
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(dllFile));
                    // Copies in 1024-byte chunks until read returns -1; a copy error is logged and
                    // rethrown, so the caller loads no partial file.
                    while ((readed = in.read(buffer)) > -1) {
                        out.write(buffer, 0, readed);
                    }
                    LOGGER.debug("- bic-dhi DHIUtil copyFileFromJar end");
                } catch (Exception e) {
                    LOGGER.info("- bic-dhi copy dll from jar file error." + e);
                    throw e;
                } finally {
                    if (out != null) {

                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }

            }
            if (in != null) {
                in.close();
            }
        }

    }

    public static void clearLibDir(String classpath, String relativePath) {
        // Mirrors copyFileFromJar: with overwriting off, previously extracted libraries are left
        // on disk.
        if ( !isCover ) {
            return;
        }

        // Unlike the path in copyFileFromJar, this File constructor inserts a separator between
        // classpath and relativePath.
        File libDir = new File(classpath, relativePath);
        deleteDir(libDir);
    }

    /**
     * 清空历史解压缩库
     */
    private static void deleteDir(File dir) {
        // Recurses depth-first, removing files before the folder that holds them. A path that is
        // missing or is a plain file is ignored.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    boolean result = file.delete();
                    if ( !result ) {
                        LOGGER.info("- bic-dhi DHIUtil clearLibDir delete libDir {} failed.", file.getPath());
                    }
                } else if (file.isDirectory()) {
                    deleteDir(file);
                }
            }
            // The result is not checked, so a folder that still holds an undeletable file quietly
            // stays.
            dir.delete();
        }
    }
}
