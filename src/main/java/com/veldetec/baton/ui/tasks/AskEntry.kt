package com.veldetec.baton.ui.tasks

// 선택지를 제시하는 질문 엔트리. proposal은 제안 카드 여부, answered는 답변 여부.
class AskEntry(
  val text: String,
  val options: List<String>,
  val proposal: Boolean,
) : UiEntry {
  /**
   * A plain var outside Compose state, so changing it alone triggers no recomposition.
   */
  var answered = false
}
