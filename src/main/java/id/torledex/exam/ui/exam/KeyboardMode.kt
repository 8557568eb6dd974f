/*
 * Two keyboard layouts; being private, the enum is usable only within this file.
 */
package id.torledex.exam.ui.exam

private enum class KeyboardMode {
    Letters,
    Symbols
}
