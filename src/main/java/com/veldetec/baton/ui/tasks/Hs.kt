package com.veldetec.baton.ui.tasks

import androidx.compose.ui.unit.dp

// 화면 전반에서 쓰는 간격 값.
internal object Hs {
  /**
   * These values are shared, so changing one shifts every screen using it.
   */
  val sectionGap = 16.dp
  val headH = 32.dp
  val headPadBottom = 2.dp
  val cardPadH = 14.dp
  val cardPadV = 12.dp
  val rowPadV = 12.dp
  val subRowPadV = 8.dp
  val lineRowPadV = 10.dp
  val gapTight = 2.dp
  val gapBlock = 4.dp
  val gapPara = 8.dp
  val box = 38.dp
}
