package com.lemon.core.file

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Creates this directory path with its parents when missing.
 */
fun String.ensureDir(): File {
    val dir = File(this)
    // The last isDirectory covers mkdirs returning false because the directory appeared meanwhile.
    if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
        throw IOException("can not create dir $this")
    }
    return dir
}

/**
 * Opens path for writing from its start, creating the parent directories.
 */
fun openOutput(path: String, bufferSize: Int): OutputStream {
    // absoluteFile gives a bare file name a parent. A path with no parent skips the step.
    File(path).absoluteFile.parentFile?.absolutePath?.ensureDir()
    // FileOutputStream truncates an existing file, so writing starts from an empty file.
    return BufferedOutputStream(FileOutputStream(path), bufferSize)
}

/**
 * Copies the file at this path to dest, replacing dest.
 */
fun String.copyTo(dest: String) {
    // This throws when the source is missing. Kotlin's copyTo creates the parents of dest.
    File(this).copyTo(File(dest), overwrite = true)
}
