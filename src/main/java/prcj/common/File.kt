/*
 * Recursive helpers that total file sizes and count entries under the dir argument, not the
 * receiver. Missing or unreadable folders add 0. Counts include subfolders: two files plus a
 * folder holding three files give 6.
 */
package prcj.common

import java.io.File

fun File.getDirectorySize(dir: File): Long {
    var size: Long = 0
    if (dir.exists()) {
        val files = dir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isDirectory) {
                    size += getDirectorySize(file)
                } else {
                    size += file.length()
                }
            }
        }
    }
    return size
}

fun File.getDirectoryFileCount(dir: File): Int {
    var count = 0
    if (dir.exists()) {
        val files = dir.listFiles()
        if (files != null) {
            count += files.size
            for (file in files) {
                if (file.isDirectory) {
                    count += getDirectoryFileCount(file)
                }
            }
        }
    }
    return count
}
