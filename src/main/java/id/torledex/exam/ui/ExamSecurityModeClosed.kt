/*
 * Reports the security mode as off by always passing false to the callback.
 */
package id.torledex.exam.ui

fun notifyExamSecurityModeClosed(onExamSecurityModeChanged: (Boolean) -> Unit) {
    onExamSecurityModeChanged(false)
}
