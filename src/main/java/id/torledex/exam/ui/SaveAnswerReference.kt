/*
 * Exposes saveAnswer as a callback taking a String and a JsonElement.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.exam.ExamViewModel
import kotlinx.serialization.json.JsonElement

fun ExamViewModel.saveAnswerReference(): (String, JsonElement) -> Unit = this::saveAnswer
