/*
 * Numeric storage source codes; DeviceFile reports Device, 1, as src_type.
 */
package prcj.common

enum class FileSrcType(val value: Int) {
    Device(1),
    Drive(2),
    Dropbox(3),
    OneDrive(4)
}
