/*
 * Lists the question kinds a QuestionDto carries; JSON uses each snake_case SerialName, not the
 * constant name.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuestionType {
    /**
     * With default settings, a type string not listed here makes decoding fail.
     */
    @SerialName("multiple_choice") MULTIPLE_CHOICE,
    @SerialName("essay") ESSAY,
    @SerialName("listening") LISTENING,
    @SerialName("multiple_choice_complex") MULTIPLE_CHOICE_COMPLEX,
    @SerialName("matching") MATCHING,
    @SerialName("short_answer") SHORT_ANSWER,
    @SerialName("ordering") ORDERING,
    @SerialName("true_false") TRUE_FALSE,
    @SerialName("agree_disagree") AGREE_DISAGREE,
    @SerialName("multimedia_simulation") MULTIMEDIA_SIMULATION,
}
