package com.hikvision.bamboo.common.adapter;

/**
 * Stand-in for the CPU architecture enum of an outside library that no registry serves; only the
 * constant that IIIUtil and DHIUtil compare with, and one for every other CPU.
 */
public enum CpuArch {
    AARCH64,
    OTHER
}
