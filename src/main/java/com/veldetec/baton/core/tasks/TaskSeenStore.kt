/*
 * Reads and writes TaskSeen through a UserStateStore, keeping project marks and session marks
 * under separate kinds. load keeps only rows whose text parses as a positive long, and save
 * compares each mark against the stored number first.
 */
package com.veldetec.baton.core.tasks

import com.veldetec.baton.core.staffd.UserStateRow

// Task watermarks persisted in user state as two kinds: "task.seenproj" (project key -> seenMs)
// and "task.read" (session id -> read-cursor ms). Saving is high-water-only: a mark never moves backward.
class TaskSeenStore(private val userState: UserStateStore) {

  fun load(): TaskSeen {
    val projects = linkedMapOf<String, Long>()
    for ((key, raw) in userState.rows(KIND_PROJ)) {
      // A row whose text is not a number is skipped rather than failing the whole load.
      val millis = raw.toLongOrNull() ?: continue
      if (millis > 0) projects[key] = millis
    }
    val sessions = linkedMapOf<String, Long>()
    for ((key, raw) in userState.rows(KIND_SESS)) {
      val millis = raw.toLongOrNull() ?: continue
      if (millis > 0) sessions[key] = millis
    }
    return TaskSeen(projects, sessions)
  }

  fun save(seen: TaskSeen) {
    val rows = ArrayList<UserStateRow>(seen.projects.size + seen.sessions.size)
    for ((key, millis) in seen.projects) {
      // Empty keys and non-positive marks are dropped, and so is any mark not above the stored
      // one: 500 against a stored 500 is skipped.
      if (key.isEmpty() || millis <= 0 || millis <= userState.num(KIND_PROJ, key)) continue
      // The last argument is the mark times 1000, so 1500 becomes 1500000.
      rows += UserStateRow(KIND_PROJ, key, millis.toString(), 1000L * millis)
    }
    for ((key, millis) in seen.sessions) {
      if (key.isEmpty() || millis <= 0 || millis <= userState.num(KIND_SESS, key)) continue
      rows += UserStateRow(KIND_SESS, key, millis.toString(), 1000L * millis)
    }
    // All qualifying rows go in a single putAll call, even when the list is empty.
    userState.putAll(rows)
  }

  private companion object {
    const val KIND_PROJ = "task.seenproj"
    const val KIND_SESS = "task.read"
  }
}
