/*
 * Copies each WebView JavaScript console message into the Android debug log with its level, text,
 * source and line.
 */
package com.selravel.visu

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class ConsoleLogChromeClient : WebChromeClient() {
    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        val level = msg.messageLevel()
        val message = msg.message()
        val sourceId = msg.sourceId()
        val line = msg.lineNumber()
        Log.d("WebViewConsole", "[" + level + "] " + message + " @" + sourceId + ":" + line)
        // Returning true marks the message handled, so WebChromeClient's default console handling
        // is skipped.
        return true
    }
}
