/*
 * Pairs an alias with its hasil text for one result.
 */
package id.torledex.exam.data.model

data class ExamResultDto(
    val alias: String,
    val hasil: String,
)
