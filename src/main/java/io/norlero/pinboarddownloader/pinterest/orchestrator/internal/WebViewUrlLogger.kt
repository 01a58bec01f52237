/*
 * Registers a page-start script that reports the current page address over the engine bridge on
 * every history push or replace, popstate and hashchange, and once on load. A coroutine in the
 * caller's scope then reads engine messages, keeps only the "url" channel, shortens each address,
 * and prints it unless it equals the previous printed one.
 */
package io.norlero.pinboarddownloader.pinterest.orchestrator.internal

import io.norlero.pinboarddownloader.utils.sout
import io.norlero.webviewengine.WebViewEngineController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Listens for URL messages emitted by JS hooks and logs only meaningful, de-noised URLs.
 */
internal object WebViewUrlLogger {
    fun install(
        controller: WebViewEngineController,
        scope: CoroutineScope,
    ) {
        // A failure to register the script is swallowed, so the collector below is still launched.
        runCatching {
            controller.engine.registerOnPageStartedScript(
                scriptId = "poc_spa_url_hook",
                source = """
                (function(){
                  try {
                    if (window.__WV_ENGINE_URL_HOOK_INSTALLED__) return;
                    window.__WV_ENGINE_URL_HOOK_INSTALLED__ = true;
                    const BR = window.__WV_ENGINE_BRIDGE;
                    if (!BR || typeof BR.postMessage !== 'function') return;
                    function emit() {
                      try { BR.postMessage("url", String(location.href)); } catch (_) {}
                    }
                    const origPush = history.pushState;
                    const origReplace = history.replaceState;
                    history.pushState = function() {
                      const r = origPush.apply(this, arguments);
                      emit();
                      return r;
                    };
                    history.replaceState = function() {
                      const r = origReplace.apply(this, arguments);
                      emit();
                      return r;
                    };
                    window.addEventListener("popstate", emit);
                    window.addEventListener("hashchange", emit);
                    emit();
                  } catch (_) {}
                })();
                """.trimIndent(),
            )
        }

        scope.launch {
            // Holds the last printed form; it is read and written only inside this one collector.
            var last: String? = null
            controller.engine.messages.collectLatest collect@{ message ->
                if (message.channel != "url") return@collect
                val sanitized = sanitizeUrlForLog(message.payload)
                if (sanitized.isNullOrBlank()) return@collect
                // Duplicates are compared after shortening, so ".../pin/1?a=1" followed by
                // ".../pin/1?a=2" is printed once.
                if (sanitized == last) return@collect
                last = sanitized
                sout("WV url -> $sanitized")
            }
        }
    }

    fun sanitizeUrlForLog(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val trimmed = url.trim()
        val noHash = trimmed.substringBefore('#')
        val noQuery = noHash.substringBefore('?')
        // Text that does not parse as an HTTP(S) URL is returned raw, capped at 120 characters,
        // while parsed results are capped at 200.
        val parsed = noQuery.toHttpUrlOrNull() ?: return noQuery.take(120)
        return "${parsed.scheme}://${parsed.host}${parsed.encodedPath}".take(200)
    }
}
