package com.selravel.visu

import android.os.Handler
import android.webkit.JavascriptInterface

/**
 * JavaScript interface for React Native WebView API compatibility
 */
internal class ReactNativeWebViewInterface(
    private val handler: Handler,
    private val onMessage: (String) -> Unit
) {
    /**
     * Runs on a WebView background thread, and posting moves onMessage onto the handler's thread.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        handler.post {
            onMessage(message)
        }
    }
}
