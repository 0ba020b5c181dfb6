/*
 * The four verdicts a dictated line can resolve to; CardMatch.polar only returns GO or DROP.
 */
package com.veldetec.baton.core.voice

enum class Verdict { GO, CHANGE, DROP, HOLD }
