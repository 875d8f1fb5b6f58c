package com.bumptech.glide.load.engine.bitmap_recycle;

import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public abstract class a_2 {
    /**
     * Owner read and write only: rw-------.
     */
    public static Set<PosixFilePermission> u() {
        return PosixFilePermissions.fromString("rw-------");
    }
}
