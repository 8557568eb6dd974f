/*
 * Holds a dialog's texts, flags, callbacks and resource ids in one object that Compose can call as
 * a (Composer, Int) function, redrawing the dialog from those fixed values.
 */
package id.torledex.exam.ui

import androidx.compose.runtime.Composer

// Captures the arguments of a composable call so it can be restarted with the same values.
class ExamAppDialogCall(
    private val title: String,
    private val message: String,
    private val isLoading: Boolean,
    private val isError: Boolean,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onValueChange: (String) -> Unit,
    private val onSelect: (Int) -> Unit,
    private val titleRes: Int,
    private val messageRes: Int
) : (Composer, Int) -> Unit {
    /**
     * Passes the ten stored values in constructor order, then the caller's composer and change
     * bits; swapping same-typed fields such as title and message would still compile but misroute
     * them.
     */
    override fun invoke(composer: Composer, changed: Int) =
        examAppDialog(
            title,
            message,
            isLoading,
            isError,
            onConfirm,
            onDismiss,
            onValueChange,
            onSelect,
            titleRes,
            messageRes,
            composer,
            changed
        )
}
