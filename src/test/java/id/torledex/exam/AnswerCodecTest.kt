/*
 * Checks AnswerCodec's encode and read functions in pairs: each encoded answer is turned into text
 * and read back. Hand-written server-style JSON shows which forms the readers accept. Malformed or
 * wrong-shaped input must read as each type's empty value, since any exception would fail the
 * test.
 */
package id.torledex.exam

import id.torledex.exam.ui.exam.AnswerCodec
import id.torledex.exam.ui.exam.AnswerCodec.AgreeDisagreeAnswerValue
import org.junit.Assert.assertEquals
import org.junit.Test

/** What the screen writes for each answer type reads back as the same answer. */
class AnswerCodecTest {
    /**
     * The read functions take text, so every encoded answer goes through toString before it is
     * read back.
     */
    private fun raw(answer: Any) = answer.toString()

    @Test
    fun singleValueAnswersRoundTripAndUnreadableOnesReadEmpty() {
        assertEquals("o2", AnswerCodec.choiceValue(raw(AnswerCodec.choice("o2"))))
        // When both optionId and jawab are present, optionId is the one returned.
        assertEquals("o9", AnswerCodec.choiceValue("""{"optionId":"o9","jawab":"o1"}"""))
        assertEquals("teks", AnswerCodec.essayValue(raw(AnswerCodec.essay("teks"))))
        assertEquals("56", AnswerCodec.shortAnswerValue(raw(AnswerCodec.shortAnswer("56"))))
        assertEquals("catatan", AnswerCodec.simulationNotes(raw(AnswerCodec.simulation("catatan", completed = true))))
        assertEquals(setOf("a", "c"), AnswerCodec.complexChoiceValues(raw(AnswerCodec.complexChoice(setOf("a", "c")))))
        // Options not yet placed follow the user's order.
        assertEquals(listOf("b", "a", "c"), AnswerCodec.orderingValues(raw(AnswerCodec.ordering(listOf("b", "a"), listOf("a", "b", "c")))))
        // Null, empty text, non-JSON, a JSON array and an object whose field holds plain text all
        // read as no answer: null for a choice, and empty text, set or map for the others.
        for (bad in listOf(null, "", "not json", "[1]", """{"jawab_complex":"x"}""")) {
            assertEquals(null, AnswerCodec.choiceValue(bad))
            assertEquals("", AnswerCodec.essayValue(bad))
            assertEquals(emptySet<String>(), AnswerCodec.complexChoiceValues(bad))
            assertEquals(emptyMap<String, String>(), AnswerCodec.matchingValues(bad))
        }
    }

    @Test
    fun matchingFillsEverySourceButReadsBackOnlyThePicks() {
        val sources = listOf("s1", "s2", "s3")
        val targets = listOf("t1", "t2", "t3")
        // s2 repeats s1's target and s3 names no target: both get a free one and read back unanswered.
        val answer = AnswerCodec.matching(mapOf("s1" to "t2", "s2" to "t2", "s3" to "t9"), sources, targets)
        // The whole encoded form is pinned. Every source gets a pair, the free targets t1 and t3
        // go out in order, and only s1 is listed under _answered_keys.
        assertEquals(
            """{"index":2,"menjodohkan":[["s1","t2"],["s2","t1"],["s3","t3"]],"_answered_keys":["s1"]}""",
            answer.toString(),
        )
        assertEquals(mapOf("s1" to "t2"), AnswerCodec.matchingValues(raw(answer)))
        // Without the marker (the server's copy) every pair counts, as array pairs or an object.
        assertEquals(mapOf("s1" to "t2"), AnswerCodec.matchingValues("""{"menjodohkan":[["s1","t2"],["s2",""]]}"""))
        assertEquals(mapOf("s1" to "t2"), AnswerCodec.matchingValues("""{"menjodohkan":{"s1":"t2"}}"""))
    }

    @Test
    fun statementAnswersKeepUnansweredApartFromFalseAndDisagree() {
        val options = listOf("p1", "p2", "p3")
        val trueFalse = AnswerCodec.trueFalse(mapOf("p1" to true, "p2" to false), options)
        assertEquals(mapOf("p1" to true, "p2" to false), AnswerCodec.trueFalseValues(raw(trueFalse)))
        // The reader takes 1 or 0 as text padded with spaces, as a number or as a boolean.
        assertEquals(
            mapOf("p1" to true, "p2" to false, "p3" to true),
            AnswerCodec.trueFalseValues("""{"benar_salah":{"p1":" 1 ","p2":0,"p3":true}}"""),
        )
        val agree = AnswerCodec.agreeDisagree(mapOf("p1" to AgreeDisagreeAnswerValue("setuju", "alasan")), options)
        assertEquals(mapOf("p1" to AgreeDisagreeAnswerValue("setuju", "alasan")), AnswerCodec.agreeDisagreeValues(raw(agree)))
        // Without the marker every statement counts, and any score but 1 is "tidak".
        assertEquals(
            mapOf("p1" to AgreeDisagreeAnswerValue("tidak"), "p2" to AgreeDisagreeAnswerValue("setuju")),
            AnswerCodec.agreeDisagreeValues("""{"setuju_tidak":{"p1":{"val":2},"p2":{"val":"1"},"p3":{"argument":"x"}}}"""),
        )
    }
}
