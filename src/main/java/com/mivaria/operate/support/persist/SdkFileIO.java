package com.mivaria.operate.support.persist;

import java.io.File;

public class SdkFileIO {

    /**
     * True when the dir is there, made now or before.
     */
    public static boolean mkdirsIfNeed(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
