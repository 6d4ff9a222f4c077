package com.lemon.core.util

import java.io.File

object StoragePaths {

    /**
     * A new empty file in the temporary directory (the app's cache dir on Android), for data
     * that has no path of its own.
     */
    fun defaultFile(): File {
        // Each call creates a new file that the caller must delete. It throws IOException when the
        // temporary directory cannot be written.
        return File.createTempFile("download_", ".tmp")
    }
}
