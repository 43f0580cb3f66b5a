/*
 * Immutable description of one file part for a multipart upload: a form field name, an optional
 * file name and the file itself. The constructor checks name and file for null; fileName may be
 * null.
 */
package com.syvonix.lib.applet.net;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class FinHttpMultipartBody {
    @NotNull
    private final File file;
    @Nullable
    private final String fileName;
    @NotNull
    private final String name;

    public FinHttpMultipartBody(@NotNull String name, @Nullable String fileName, @NotNull File file) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(file, "file");
        this.name = name;
        this.fileName = fileName;
        this.file = file;
    }

    @NotNull
    public final File getFile() {
        return this.file;
    }

    @Nullable
    public final String getFileName() {
        return this.fileName;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }
}
