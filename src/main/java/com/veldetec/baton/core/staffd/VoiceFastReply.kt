package com.veldetec.baton.core.staffd

/**
 * A reply to the in-modal voice fast path.
 */
sealed class VoiceFastReply {
    /** An answer to surface in the modal. */
    data class Answer(val text: String, val sid: String, val more: String = "") : VoiceFastReply()
    /** Hand the session on instead of answering in place. */
    data class Escalate(val sid: String, val say: String = "") : VoiceFastReply()
    /** The session could not take the reply. */
    data class Busy(val message: String) : VoiceFastReply()
}
