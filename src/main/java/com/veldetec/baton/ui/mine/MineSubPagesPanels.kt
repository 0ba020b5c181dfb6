/*
 * Page entry composables, each rendering one panel (ExecPanel or CustomPanel) directly with no
 * added layout or state.
 */
package com.veldetec.baton.ui.mine

import androidx.compose.runtime.Composable

@Composable
fun ExecPageContent() { ExecPanel() }

@Composable
fun CustomPageContent() { CustomPanel() }
