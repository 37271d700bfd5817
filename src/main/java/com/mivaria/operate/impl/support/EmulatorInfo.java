package com.mivaria.operate.impl.support;

/**
 * a: 64-bit; b: an emulator; d: the brand; e: the name shown.
 */
public class EmulatorInfo {
    public boolean a;
    public boolean b;
    public String d;
    public String e;
}
