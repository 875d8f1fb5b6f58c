package com.google.common.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The mode chosen at construction decides whether a permissions attribute is supplied or creation
 * fails.
 */
public final class b {
    public final int a;

    public final FileAttribute get() throws IOException {
        switch (this.a) {
            // Mode 0 turns the POSIX permission set into an attribute for creating the file.
            case 0: {
                return PosixFilePermissions.asFileAttribute(com.bumptech.glide.load.engine.bitmap_recycle.a_2.u());
            }
            // Every other mode always throws, naming the default file system in the message.
            default: {
                throw new IOException("unrecognized FileSystem type " + FileSystems.getDefault());
            }
        }
    }

    public b(int r) {
        this.a = r;
    }
}
