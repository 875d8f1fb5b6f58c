/*
 * Supplies a file attribute for creating files: mode 0 gives POSIX permissions that let only the
 * owner read and write, and any other mode throws an IOException naming the default file system.
 */
package com.google.common.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;

public final class FilePermissionSupplier {
    public final int mode;

    public final FileAttribute get() throws IOException {
        switch (this.mode) {
            case 0: {
                return PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
            }
            default: {
                throw new IOException("unrecognized FileSystem type " + FileSystems.getDefault());
            }
        }
    }

    public FilePermissionSupplier(int mode) {
        this.mode = mode;
    }
}
