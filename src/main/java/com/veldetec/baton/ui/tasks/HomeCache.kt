package com.veldetec.baton.ui.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.veldetec.baton.core.staffd.AgentSessionDto
import com.veldetec.baton.core.staffd.HomeNodeMy
import com.veldetec.baton.core.staffd.ProjectDto

// 홈 화면 목록 데이터를 화면 전환 사이에 유지하는 in-memory 캐시.
internal object HomeCache {
  /**
   * Singleton values outlive each screen and are shared by every caller.
   */
  val projects: MutableState<List<ProjectDto>> = mutableStateOf(emptyList())
  val sessions: MutableState<Map<String, List<AgentSessionDto>>> = mutableStateOf(emptyMap())
  val diskUsage: MutableState<Pair<Long, Long>?> = mutableStateOf(null)
  val fsMy: MutableState<HomeNodeMy?> = mutableStateOf(null)
  val loadErr: MutableState<String> = mutableStateOf("")
  /**
   * uid and loaded are plain fields that Compose does not observe. clear() resets loaded but keeps
   * uid.
   */
  var uid = ""
  var loaded = false

  // 캐시된 상태를 모두 초기화한다 (uid는 그대로 둔다).
  fun clear() {
    projects.value = emptyList()
    sessions.value = emptyMap()
    diskUsage.value = null
    fsMy.value = null
    loadErr.value = ""
    loaded = false
  }
}
