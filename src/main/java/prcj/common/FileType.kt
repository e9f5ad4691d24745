/*
 * Numeric file kind codes; the storage-root entries in list use Folder.
 */
package prcj.common

enum class FileType(val value: Int) {
    Folder(1),
    Image(2),
    Video(3),
    Audio(4),
    PDF(5),
    Other(6)
}
