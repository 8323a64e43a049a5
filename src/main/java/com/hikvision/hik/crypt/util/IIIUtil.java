/*
 * Extracts native library files (dll or so) bundled on the classpath into a directory on disk,
 * choosing the library subfolder from the JVM bit width, operating system and CPU architecture.
 * One static flag, isCover, is set once when the class loads and decides whether files already on
 * disk are replaced. A system-wide properties file takes precedence over a classpath properties
 * file for that flag. Callers use initRelativePath to get the folder, may clear the target with
 * resolveCopyDir, then call copyFileFromJar for each library.
 */
package com.hikvision.hik.crypt.util;

import com.hikvision.bamboo.common.adapter.CpuArch;
import com.hikvision.bamboo.common.adapter.CpuArchUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dll、so工具类,抽象不同类的公共逻辑
 */
public class IIIUtil {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IIIUtil.class);

    /**
     * 配置文件决定是否需要覆盖,默认为覆盖。只能通过配置文件控制,不能使用外部代码控制
     */
    private static volatile boolean isCover = true;

    
    static {
        // Set only when the system file supplies a usable isCover, so the classpath file below
        // cannot override it.
        boolean useSystem = false;
        try {
            try {
                Map<String, String[]> systemDllsoMap = getSystemDllOrSoList("/etc/Hikvision/iii/IIIConfig.properties");
                // A null map means the file could not be read; a key with no entry leaves the
                // default true untouched.
                if (systemDllsoMap == null || systemDllsoMap.get("isCover") == null || systemDllsoMap.get("isCover").length == 0) {
                    //do nothings
                } else {
                    // Only the first comma-separated value counts: "1" or "1,0" gives true, "0"
                    // gives false. An empty value splits to [""], parseInt throws, and the catch
                    // below logs and moves on with useSystem still false.
                    isCover = Integer.parseInt(systemDllsoMap.get("isCover")[0]) == 1;
                    LOGGER.info("- system config /etc/Hikvision/iii/IIIConfig.properties exist,use it.");
                    useSystem = true;
                }
            } catch (Exception e) {
                // Reached for parse errors too, not just a missing file, since a missing file
                // already yields null without throwing.
                LOGGER.info("- system config /etc/Hikvision/iii/IIIConfig.properties not exist,not use.");
            }
            Map<String, String[]> dllsoMap = getDllOrSoList("/IIIDllList.properties");
            if (dllsoMap != null && dllsoMap.get("isCover") != null && dllsoMap.get("isCover").length != 0 && !useSystem) {
                // A bad value here, such as an empty string, throws to the outer catch, which
                // forces isCover back to true.
                isCover = Integer.parseInt(dllsoMap.get("isCover")[0]) == 1;
            }

        } catch (Exception e) {
            LOGGER.info("- get isCover config.properties failed,default use true.");
            isCover = true;
        }

    }
    /**
     * Loads a classpath resource as properties and splits each value on commas, e.g. "a.dll,b.dll"
     * becomes ["a.dll", "b.dll"]. Any failure, including a missing resource, is logged and gives
     * null rather than an empty map.
     */
    public static Map<String, String[]> getDllOrSoList(String filePath) {

        Map<String, String[]> dllsoMap = new HashMap<>();
        InputStream inputStream  = null;
        InputStream in = null;
        try {
            Properties prop = new Properties();
            inputStream = IIIUtil.class.getResourceAsStream(filePath);
            in = new BufferedInputStream(inputStream);
            prop.load(in);
            for (String key : prop.stringPropertyNames()) {
                dllsoMap.put(key, prop.getProperty(key).split(","));
            }
        } catch (Exception e) {
            LOGGER.info("- get url.Properties err", e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (inputStream!=null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dllsoMap;
    }

    /**
     * Same parsing as getDllOrSoList but reads an absolute file path from disk. Only IOException
     * gives null; other exceptions propagate to the caller.
     */
    public static Map<String, String[]> getSystemDllOrSoList(String filePath) {

        Map<String, String[]> dllsoMap = new HashMap<>();
        FileInputStream fileInputStream = null;
        try {
            Properties prop = new Properties();
            fileInputStream = new FileInputStream(filePath);
            prop.load(fileInputStream);
            for (String key : prop.stringPropertyNames()) {
                dllsoMap.put(key, prop.getProperty(key).split(","));
            }
        } catch (IOException e) {
            LOGGER.info("- get system properties err.file path："+ filePath);
            return null;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dllsoMap;
    }

    public static String initRelativePath() {
        String relativePath;
        Properties props = System.getProperties();
        // If the property is absent this becomes the string "null", which is not "32", so the
        // 64-bit folder is chosen.
        String strSystemBits = String.valueOf(props.get("sun.arch.data.model"));
        // Every non-Linux system, not only Windows, gets a dll folder.
        relativePath = strSystemBits.equals("32") ? "iii/dll/x86" : "iii/dll/x64";
        if (props.getProperty("os.name").indexOf("Linux") != -1) {
            relativePath = strSystemBits.equals("32") ? "iii/so/foreign/x86" : "iii/so/foreign/x64";
            CpuArchUtil cpuArch = new CpuArchUtil();
            // On 64-bit ARM Linux this path replaces the bit-width choice.
            if (CpuArch.AARCH64.equals(cpuArch.getCpuArch())) {
                relativePath = "iii/so/domestic/armHuaWei";
            }
        }

        LOGGER.info("- Load iii filePath is {}.", relativePath);
        return relativePath;
    }

    /**
     * 需要覆盖时清空目标目录下的文件
     */
    public static void resolveCopyDir(String targetPath) {
        // With isCover false the directory is left as is, and copyFileFromJar then keeps existing
        // files.
        if (isCover) {
            File folder = new File(targetPath);
            if (folder.exists() && folder.isDirectory()) {
                deleteFolderFile(folder);
                LOGGER.info("- IIIUtils#resolveCopyDir delete folder file success." + targetPath);
            }
        }
    }

    /**
     * 删除目录下文件
     */
    private static void deleteFolderFile(File folder) {
        // Recurses into subdirectories but deletes only files, so the directory tree itself
        // remains, empty.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolderFile(file);
                } else {
                    boolean delete = file.delete();
                    LOGGER.debug("- IIIUtils#deleteFolderFile " + file.getPath() + " delete result is " + delete);
                }
            }
        }
    }

    /**
     * 从jar包中复制文件(适用于linux和windows)
     */
    public static void copyFileFromJar(String classpath, String relativePath, String dllName, String copyNumPath) throws IOException {
        // Plain string concatenation, so the caller must supply separators: "/opt/app/" +
        // "iii/so/foreign/x64" + "/1" gives "/opt/app/iii/so/foreign/x64/1".
        String targetPath = classpath + relativePath + copyNumPath;
        File dllFile = new File(targetPath, dllName);

        InputStream in = IIIUtil.class.getResourceAsStream("/" + relativePath + "/" + dllName);
        // A library absent from the jar is skipped silently apart from the log line.
        if (in == null) {
            LOGGER.info("- IIIUtils#copyFileFromJar inputStream is Null.");
            return;
        }
        if (dllFile.exists()) { // 1. 判断dll文件是否存在
            LOGGER.info("- dllFile is exist, isCover is {}.",isCover);
            if (isCover){ // 2. 需要覆盖
                boolean result = dllFile.delete();
                // A failed delete leaves the file in place, so the existence check below skips the
                // copy and the old file stays.
                if (!result) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("- bic-iii AESUtil copyFileFromJar delete dllFile failed. targetPath" + targetPath);
                    }
                }

            }else{ // 3.不需要覆盖
                // The existing file is kept and the stream is closed here, because this early
                // return bypasses the closes below.
                in.close();
                return;
            }
        }
        // 4.拷贝文件
        if (!dllFile.exists()) {
            LOGGER.info("- dllFile is not exist.");
            File target = new File(targetPath);
            if (!target.exists()) {
                // A failed mkdirs is only logged; the FileOutputStream below then fails and the
                // error is logged and thrown.
                boolean result = target.mkdirs();
                if (!result) {
                    LOGGER.info("- bic-iii AESUtil copyFileFromJar create directory failed!");
                }
            }
            byte[] buffer = new byte[1024];
            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(dllFile));
                int readed;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((readed = in.read(buffer)) > -1) {
                    out.write(buffer, 0, readed);
                }
            } catch (Exception e) {
                // Copy errors are logged and rethrown, so the caller loads no partial or empty file.
                LOGGER.info("- bic-iii copy dll from jar file error." + e);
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

        // Closes the stream on the path where the copy was skipped because the delete failed.
        if (in != null) {
            in.close();
        }
    }

}
