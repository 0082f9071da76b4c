/*
 * Pairs a local file with its media type for a Drive upload; equality and hashing use both, so
 * matching path and type compare equal.
 */
package com.melnelia.sharedlib.google_drive;

import com.melnelia.sharedlib.MediaUtils;

import java.io.File;
import java.util.Objects;

public class UploadInfo {
    public File file;
    public MediaUtils.MediaType type;

    public UploadInfo(File file, MediaUtils.MediaType type) {
        this.file = file;
        this.type = type;
    }

    public UploadInfo(String pathname, MediaUtils.MediaType type) {
        this(new File(pathname), type);
    }

    /**
     * Fields are public and mutable; changing one alters the hash of an instance already stored in
     * a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof UploadInfo && Objects.equals(file, ((UploadInfo) o).file) && type == ((UploadInfo) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, type);
    }

    @Override
    public String toString() {
        return "UploadInfo{" +
                "file='" + file + '\'' +
                ", type=" + type +
                '}';
    }
}
