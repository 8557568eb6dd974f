/*
 * Supplies fixed in-memory exam data with no network or database access: two schedule entries and
 * one ten-question exam built from the data model DTOs. Both functions construct new lists and
 * objects on every call, so a result changed by one caller does not affect the next call. The exam
 * mixes choice, free-text, listening, matching, ordering and statement-judgement questions, so
 * screens that branch on question type can all be reached.
 */
package id.torledex.exam.data.repository

import id.torledex.exam.data.model.ExamDto
import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.data.model.JadwalSettingDto
import id.torledex.exam.data.model.OptionDto
import id.torledex.exam.data.model.QuestionDto
import id.torledex.exam.data.model.QuestionType
import kotlinx.serialization.json.JsonPrimitive

/**
 * The object holds no state of its own. Questions are listed in the order of their number fields,
 * 1 through 10, so list index 0 is number 1. Option labels follow the ids, a to A through d to D.
 * The matching targets, however, reuse labels A and B under the ids target-a and target-b, so
 * keying by label instead of id would mix options with targets. Per question the option counts are
 * 4, 4, 0, 2, 3, 2, 0, 3, 2 and 2, and question 6 has two more entries in matchingTargets.
 */
internal object MockExamData {
    /**
     * Both schedules share the same date and differ in setting.token (1 and 0).
     */
    fun schedules(): List<JadwalDto> = listOf(
        JadwalDto(
            id = "JDW001",
            alias = "Matematika",
            lama = 120,
            mulai = "08:00:00",
            tanggal = "2026-06-15",
            setting = JadwalSettingDto(token = JsonPrimitive(1))
        ),
        JadwalDto(
            id = "JDW002",
            alias = "Bahasa Indonesia",
            lama = 90,
            mulai = "10:00:00",
            tanggal = "2026-06-15",
            setting = JadwalSettingDto(token = JsonPrimitive(0))
        )
    )

    /**
     * Any sessionId gives the same ten questions, with only the prefix changing: "abc" becomes
     * "mock-abc". Question ids mock-q1 to mock-q10 must stay unique because stored answers are
     * keyed by questionId, and duplicates would collapse into one entry. Option ids a to d repeat
     * across questions and are unique only within one. The matching question keeps its targets in
     * matchingTargets with ids target-a and target-b, separate from its option ids. ESSAY and
     * SHORT_ANSWER pass no options. MULTIPLE_CHOICE appears twice and every other type once.
     */
    fun exam(sessionId: String): ExamDto = ExamDto(
        id = "mock-$sessionId",
        title = "Ujian Simulasi Development",
        durationMinutes = 90,
        questions = listOf(
            QuestionDto(
                id = "mock-q1",
                number = 1,
                type = QuestionType.MULTIPLE_CHOICE,
                prompt = "Manakah pilihan yang paling tepat untuk soal simulasi pertama?",
                options = listOf(
                    OptionDto(id = "a", label = "A", text = "Pilihan jawaban pertama"),
                    OptionDto(id = "b", label = "B", text = "Pilihan jawaban kedua"),
                    OptionDto(id = "c", label = "C", text = "Pilihan jawaban ketiga"),
                    OptionDto(id = "d", label = "D", text = "Pilihan jawaban keempat")
                )
            ),
            QuestionDto(
                id = "mock-q2",
                number = 2,
                type = QuestionType.MULTIPLE_CHOICE,
                prompt = "Soal pilihan ganda kedua untuk menguji navigasi dan penyimpanan jawaban lokal.",
                options = listOf(
                    OptionDto(id = "a", label = "A", text = "Benar jika kondisi pertama terpenuhi"),
                    OptionDto(id = "b", label = "B", text = "Benar jika kondisi kedua terpenuhi"),
                    OptionDto(id = "c", label = "C", text = "Benar jika kedua kondisi terpenuhi"),
                    OptionDto(id = "d", label = "D", text = "Tidak ada kondisi yang terpenuhi")
                )
            ),
            QuestionDto(
                id = "mock-q3",
                number = 3,
                type = QuestionType.ESSAY,
                prompt = "Jelaskan jawaban Anda secara singkat. Ini adalah soal esai mock untuk development."
            ),
            QuestionDto(
                id = "mock-q4",
                number = 4,
                type = QuestionType.LISTENING,
                prompt = "Dengarkan audio pada soal, lalu pilih jawaban yang paling tepat.",
                options = listOf(
                    OptionDto(id = "a", label = "A", text = "Jawaban listening pertama"),
                    OptionDto(id = "b", label = "B", text = "Jawaban listening kedua")
                )
            ),
            QuestionDto(
                id = "mock-q5",
                number = 5,
                type = QuestionType.MULTIPLE_CHOICE_COMPLEX,
                prompt = "Pilih semua pernyataan yang benar.",
                options = listOf(
                    OptionDto(id = "a", label = "A", text = "Pernyataan pertama"),
                    OptionDto(id = "b", label = "B", text = "Pernyataan kedua"),
                    OptionDto(id = "c", label = "C", text = "Pernyataan ketiga")
                )
            ),
            QuestionDto(
                id = "mock-q6",
                number = 6,
                type = QuestionType.MATCHING,
                prompt = "Jodohkan istilah berikut dengan pasangan yang tepat.",
                options = listOf(
                    OptionDto(id = "a", label = "A", text = "Istilah pertama"),
                    OptionDto(id = "b", label = "B", text = "Istilah kedua")
                ),
                matchingTargets = listOf(
                    OptionDto(id = "target-a", label = "A", text = "Pasangan pertama"),
                    OptionDto(id = "target-b", label = "B", text = "Pasangan kedua")
                )
            ),
            QuestionDto(
                id = "mock-q7",
                number = 7,
                type = QuestionType.SHORT_ANSWER,
                prompt = "Isikan jawaban singkat pada kolom yang tersedia."
            ),
            QuestionDto(
                id = "mock-q8",
                number = 8,
                type = QuestionType.ORDERING,
                prompt = "Urutkan langkah berikut dari awal sampai akhir.",
                options = listOf(
                    OptionDto(id = "a", label = "A", text = "Langkah pertama"),
                    OptionDto(id = "b", label = "B", text = "Langkah kedua"),
                    OptionDto(id = "c", label = "C", text = "Langkah ketiga")
                )
            ),
            QuestionDto(
                id = "mock-q9",
                number = 9,
                type = QuestionType.TRUE_FALSE,
                prompt = "Tentukan benar atau salah untuk setiap pernyataan.",
                options = listOf(
                    OptionDto(id = "a", label = "A", text = "Pernyataan benar/salah pertama"),
                    OptionDto(id = "b", label = "B", text = "Pernyataan benar/salah kedua")
                )
            ),
            QuestionDto(
                id = "mock-q10",
                number = 10,
                type = QuestionType.AGREE_DISAGREE,
                prompt = "Tentukan setuju atau tidak untuk setiap pernyataan.",
                options = listOf(
                    OptionDto(id = "a", label = "A", text = "Pernyataan sikap pertama"),
                    OptionDto(id = "b", label = "B", text = "Pernyataan sikap kedua")
                )
            )
        )
    )
}
