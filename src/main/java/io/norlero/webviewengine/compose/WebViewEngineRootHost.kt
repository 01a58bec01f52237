/*
 * Places the controller's web view in Compose through a FrameLayout host, reattaching it in update
 * whenever its parent differs and detaching it when the controller leaves composition; a separate
 * overlay consumes pointer events left unconsumed.
 */
package io.norlero.webviewengine.compose

import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import io.norlero.webviewengine.WebViewEngineController

@Composable
fun WebViewEngineRootHost(
  controller: WebViewEngineController,
  modifier: Modifier = Modifier,
) {
  // Keyed on controller, so switching controllers disposes the old effect and detaches the old
  // view first.
  DisposableEffect(controller) {
    onDispose {
      // Detach failures are ignored on dispose.
      runCatching { controller.core.detachFromParent() }
    }
  }
  AndroidView(
    factory = { context -> FrameLayout(context) },
    modifier = modifier,
    update = { host ->
      if (controller.engine.webView.parent !== host) {
        // The identity check above skips re-attaching when the view already sits in this host.
        controller.core.attachTo(host)
      }
    },
  )
}

@Composable
fun WebViewUnconsumedTouchBlocker(
  enabled: Boolean,
  modifier: Modifier = Modifier,
) {
  if (enabled) {
    Box(
      modifier = modifier.pointerInput(Unit) {
        awaitPointerEventScope {
          while (true) {
            // The Final pass sees events after other handlers, so only events nothing consumed are
            // swallowed here.
            val event = awaitPointerEvent(PointerEventPass.Final)
            if (event.changes.none(PointerInputChange::isConsumed)) {
              event.changes.forEach(PointerInputChange::consume)
            }
          }
        }
      },
    )
  }
}
