package com.hikvision.bamboo.common.adapter;

/**
 * Stand-in for the CPU architecture lookup of an outside library that no registry serves: AARCH64
 * where os.arch is aarch64 or arm64, OTHER elsewhere.
 */
public class CpuArchUtil {

    public CpuArch getCpuArch() {
        String arch = System.getProperty("os.arch");
        return "aarch64".equals(arch) || "arm64".equals(arch) ? CpuArch.AARCH64 : CpuArch.OTHER;
    }
}
