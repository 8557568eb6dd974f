/*
 * Adapts each emitted list of stored answers into a map and forwards it downstream.
 */
package id.torledex.exam.data.repository

import id.torledex.exam.data.local.AnswerEntity
import kotlinx.coroutines.flow.FlowCollector

// Maps stored answers to questionId -> answerJson.
internal class AnswersCollector(
    private val downstream: FlowCollector<Map<String, String>>
) : FlowCollector<List<AnswerEntity>> {
    /**
     * If two entities share a questionId, associate keeps the later one.
     */
    override suspend fun emit(value: List<AnswerEntity>) {
        downstream.emit(value.associate { it.questionId to it.answerJson })
    }
}
