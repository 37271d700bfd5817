/*
 * Plain holder of the device facts that DLLDevice.emulatorInfo fills in.
 */
package com.mivaria.operate.impl.support;

public class EmulatorInfo {
    public boolean isArch64;
    public boolean isEmulator;
    public String brand;
    public String displayName;
}
