package com.veldetec.baton.ui.tasks

import com.veldetec.baton.AppContainer
import com.veldetec.baton.ui.app.AgentSessionRef

// ── 동작 ──
// 세션 sid로 실행 중인 에이전트를 멈춘다.
internal suspend fun stopRunAgent(c: AppContainer, ref: AgentSessionRef) {
  // Exceptions from stopAgent reach the caller uncaught.
  c.stafd.stopAgent(ref.sid)
}
