/*
 * Maps a short spoken reply to a Verdict: a whole short answer such as 好的！ or OK matches, while a
 * longer sentence, a doubled particle or empty input gives null.
 */
package com.veldetec.baton.core.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VerdictMatchTest {
    @Test
    fun spokenAnswersBecomeVerdicts() {
        assertEquals(Verdict.GO, VerdictMatch.of("好的！"))
        assertEquals(Verdict.GO, VerdictMatch.of("OK"))
        assertEquals(Verdict.DROP, VerdictMatch.of("不用了吧"))
        assertEquals(Verdict.HOLD, VerdictMatch.of("等一下"))
        assertEquals(Verdict.CHANGE, VerdictMatch.of("改一下"))
    }

    @Test
    fun onlyWholeLinesMatchAndOneParticleStrips() {
        // A phrase that starts with a known answer but then goes on does not match.
        assertNull(VerdictMatch.of("好的我再看看这个方案"))
        assertNull(VerdictMatch.of("好的吧吧"))
        assertNull(VerdictMatch.of(""))
    }
}
