/*
 * Keeps one stored composable lambda per overlay page and hands each out through a getter, so
 * callers get the same lambda instance on every call. Each page except the lock screen gets a
 * close callback that sets a matching Shell flag back to false. The subs and account settings
 * pages also write other Shell values to open further pages. The object keeps no state of its own;
 * all shared state lives in Shell and is written only from these callbacks.
 */
package com.veldetec.baton.ui.app

import androidx.compose.runtime.Composable
import com.veldetec.baton.ui.chat.ChatScreen
import com.veldetec.baton.ui.detail.BillScreen
import com.veldetec.baton.ui.detail.MemoryScreen
import com.veldetec.baton.ui.mine.AccountSettingsPage
import com.veldetec.baton.ui.mine.AccountsPage
import com.veldetec.baton.ui.mine.CustomPage
import com.veldetec.baton.ui.mine.ExecPage
import com.veldetec.baton.ui.mine.SubsPage
import com.veldetec.baton.ui.screens.LockScreen

// Shared composable lambdas for the overlay pages of the app shell.
internal object ComposableSingletonsAppShell {
  /**
   * LockScreen takes no callbacks, so nothing here clears a Shell flag for it.
   */
  private val lambda_lockScreen: @Composable (() -> Unit) = @Composable {
    LockScreen()
  }

  /**
   * onOpenStock and onOpenSource store the argument they receive, unchanged, in Shell.stockDetail
   * and Shell.sourceDetail.
   */
  private val lambda_subsPage: @Composable (() -> Unit) = @Composable {
    SubsPage(
      onClose = { Shell.subsOpen.value = false },
      onOpenStock = { Shell.stockDetail.value = it },
      onOpenSource = { Shell.sourceDetail.value = it }
    )
  }

  private val lambda_customPage: @Composable (() -> Unit) = @Composable {
    CustomPage(onClose = { Shell.customOpen.value = false })
  }

  private val lambda_execPage: @Composable (() -> Unit) = @Composable {
    ExecPage(onClose = { Shell.execOpen.value = false })
  }

  private val lambda_accountsPage: @Composable (() -> Unit) = @Composable {
    AccountsPage(onClose = { Shell.accountsOpen.value = false })
  }

  /**
   * Opening the bill sets Shell.billOpen without clearing accountSettingsOpen, so both flags can
   * be true at the same time.
   */
  private val lambda_accountSettingsPage: @Composable (() -> Unit) = @Composable {
    AccountSettingsPage(onClose = { Shell.accountSettingsOpen.value = false }, onOpenBill =
        { Shell.billOpen.value = true })
  }

  private val lambda_chatScreen: @Composable (() -> Unit) = @Composable {
    ChatScreen(onClose = { Shell.chatOpen.value = false })
  }

  private val lambda_memoryScreen: @Composable (() -> Unit) = @Composable {
    MemoryScreen(onClose = { Shell.memoryOpen.value = false })
  }

  private val lambda_billScreen: @Composable (() -> Unit) = @Composable {
    BillScreen(onClose = { Shell.billOpen.value = false })
  }

  /**
   * Each getter returns its stored field, so repeated calls give the identical lambda instance.
   */
  fun getLambda_lockScreen(): @Composable (() -> Unit) = lambda_lockScreen

  fun getLambda_subsPage(): @Composable (() -> Unit) = lambda_subsPage

  fun getLambda_customPage(): @Composable (() -> Unit) = lambda_customPage

  fun getLambda_execPage(): @Composable (() -> Unit) = lambda_execPage

  fun getLambda_accountsPage(): @Composable (() -> Unit) = lambda_accountsPage

  fun getLambda_accountSettingsPage(): @Composable (() -> Unit) = lambda_accountSettingsPage

  fun getLambda_chatScreen(): @Composable (() -> Unit) = lambda_chatScreen

  fun getLambda_memoryScreen(): @Composable (() -> Unit) = lambda_memoryScreen

  fun getLambda_billScreen(): @Composable (() -> Unit) = lambda_billScreen
}
