/*
 * Plain, non-serializable holder of a message and reason, with outUjianCounter null unless
 * supplied.
 */
package id.torledex.exam.data.model

data class UjianActivityBlockState(
    val message: String,
    val reason: String,
    val outUjianCounter: Int? = null,
)
