/*
 * Each collection runs the upstream flow and re-emits every answer list as a map through
 * AnswersCollector.
 */
package id.torledex.exam.data.repository

import id.torledex.exam.data.local.AnswerEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AnswersMapFlow(
    private val upstream: Flow<List<AnswerEntity>>
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        upstream.collect(AnswersCollector(collector))
    }
}
