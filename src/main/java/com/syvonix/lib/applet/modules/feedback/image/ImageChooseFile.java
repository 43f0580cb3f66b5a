/*
 * Immutable value pairing a chosen image file with a boolean flag; equality, hashing and the text
 * form all use both fields.
 */
package com.syvonix.lib.applet.modules.feedback.image;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ImageChooseFile {
    @NotNull
    private final File file;
    /**
     * Stored as given and used only in equality, hashing and toString.
     */
    private final boolean over;

    /**
     * Throws when file is null, so getFile never returns null.
     */
    public ImageChooseFile(@NotNull File file, boolean over) {
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
        this.over = over;
    }

    @NotNull
    public final File getFile() {
        return this.file;
    }

    public final boolean isOver() {
        return this.over;
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ImageChooseFile(file=");
        sb.append(this.file);
        sb.append(", isOver=");
        sb.append(this.over);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // The same reference is equal at once; otherwise only another ImageChooseFile with an
        // equal file and the same flag matches, and null or any other type gives false.
        if (this != obj) {
            if (obj instanceof ImageChooseFile) {
                ImageChooseFile imageChooseFile = (ImageChooseFile) obj;
                return Intrinsics.areEqual(this.file, imageChooseFile.file) && this.over == imageChooseFile.over;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        File file = this.file;
        // The hash combines as fileHash * 31 + (over ? 1 : 0); e.g. a file hash of 10 with over
        // true gives 311, and with over false gives 310.
        int hashCode = (file != null ? file.hashCode() : 0) * 31;
        boolean over = this.over;
        if (over) {
            over = true;
        }
        return hashCode + (over ? 1 : 0);
    }
}
