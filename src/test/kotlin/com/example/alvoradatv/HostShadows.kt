package com.example.alvoradatv

import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric leaves the native rename(2) behind android.system.Os.rename a no-op, so the catalog
 * that PlaylistCache renames into place would vanish on this host. This does the rename for real
 * (and keeps ShadowBlockGuardOs's one method, as it replaces that shadow).
 */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
class ShadowRename {
    // Static, so it applies to the Os made before this shadow was configured (Libcore.os lives on).
    companion object {
        /** As Robolectric's own shadow of this class does. */
        @JvmStatic
        @Implementation
        fun close(fd: FileDescriptor) = Unit

        @JvmStatic
        @Implementation
        fun rename(oldPath: String, newPath: String) {
            try {
                Files.move(File(oldPath).toPath(), File(newPath).toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (e: IOException) {
                throw ErrnoException("rename", OsConstants.EIO)
            }
        }
    }
}
