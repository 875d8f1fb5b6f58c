/*
 * Static helpers that build java.nio.file paths and exceptions from strings; relativePath joins
 * the parts after an empty first segment and parentRelativePath after "..", so the paths are
 * relative to the current directory or to its parent.
 */
package com.google.common.io;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class NioFileCalls {
    public static FileSystemLoopException newFileSystemLoopException(String reason) {
        return new FileSystemLoopException(reason);
    }

    public static Path parentRelativePath(String[] more) {
        return Paths.get("..", more);
    }

    public static Path relativePath(String[] more) {
        return Paths.get("", more);
    }

    public static void w() {
    }

    public static void A() {
    }

    public static FileSystemException newFileSystemException(String file) {
        return new FileSystemException(file);
    }
}
