/*
 * Three display tones for a subscription status, chosen in subStatus.
 */
package com.veldetec.baton.core.fmt

enum class StatusTone { ok, dim, warn }
