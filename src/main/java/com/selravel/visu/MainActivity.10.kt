package com.selravel.visu

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.selravel.visu.settings.BarVisibilityType

@Composable
fun MyWebBrowser(
	url: String,
	othersNavBarActive: BarVisibilityType?,
	othersStatusBarColor: String?,
	othersStatusBarActive: BarVisibilityType?,
	othersZoomAllowed: Boolean?,
	othersScrollAllowed: Boolean?,
	othersAllowSelfSignedCerts: Boolean,
	injectJS: String,
	onWebViewCreated: (android.webkit.WebView) -> Unit,
	onUrlChanged: (String) -> Unit,
	onMessage: (String) -> Unit = {}
) {
	// State to hold the reference to the WebView
	var webView by remember { mutableStateOf<WebView?>(null) }

	// State to track the currently loaded URL
	var currentUrl by remember { mutableStateOf<String?>(null) }

	// Check if WebView can go back
	val canGoBack = webView?.canGoBack() == true

	// Handle the system back button press
	BackHandler(enabled = canGoBack) {
		webView?.goBack()
	}

	val navigationBarPadding = if (othersNavBarActive == BarVisibilityType.SHOW) {
		Modifier.navigationBarsPadding()
	}else Modifier

	// Parse statusbar colour
	val statusBarColor: Color = if (!othersStatusBarColor.isNullOrEmpty() && othersStatusBarColor.startsWith("#")) {
		try {
			Color(android.graphics.Color.parseColor(othersStatusBarColor))
		} catch (e: IllegalArgumentException) {
			Color.Transparent
		}
	} else MaterialTheme.colorScheme.background

	// Apply status bar padding if the status bar is shown
	val statusBarPadding = if (othersStatusBarActive == BarVisibilityType.SHOW) {
		Modifier.statusBarsPadding()
	}else Modifier

	val modifier = Modifier
		.fillMaxSize()
		.background(statusBarColor)
		.then(statusBarPadding)
		.then(navigationBarPadding)
	AndroidView(
		factory = { context ->
			Log.d("WebView", "WebView Created")

			WebView(context).apply {
				// Enable Chrome DevTools debugging in debug builds
				val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
				if (isDebuggable) {
					WebView.setWebContentsDebuggingEnabled(true)
				}

				layoutParams = ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
				)
				settings.javaScriptEnabled = true
				settings.domStorageEnabled = true

				//Zoom
				settings.useWideViewPort = true
				settings.loadWithOverviewMode = true
				if (othersZoomAllowed == true) {
					settings.builtInZoomControls = true
					settings.displayZoomControls = false
					settings.setSupportZoom(true)
				} else {
					settings.builtInZoomControls = false
					settings.setSupportZoom(false)
				}
				//Scrollbars
				isVerticalScrollBarEnabled  = (othersScrollAllowed == true)
				isHorizontalScrollBarEnabled  = (othersScrollAllowed == true)

				// Enable cookies
				val cookieManager = CookieManager.getInstance()
				cookieManager.setAcceptCookie(true)
				cookieManager.setAcceptThirdPartyCookies(this, true)

				// Handling SSL
				webViewClient = object : WebViewClient() {
					override fun onReceivedSslError(
						view: WebView?,
						handler: SslErrorHandler,
						error: SslError?
					) {
						if (othersAllowSelfSignedCerts) {
							Log.w("WebView", "Proceeding despite SSL error (self-signed certs allowed): ${error?.primaryError} @ ${error?.url}")
							handler.proceed()
						} else {
							Log.w("WebView", "SSL error, cancelling: ${error?.primaryError} @ ${error?.url}")
							handler.cancel()
						}
					}

					override fun onPageFinished(view: WebView?, url: String?) {
						super.onPageFinished(view, url)
						Log.d("WebView", "Page finished loading: $injectJS")
						// Evaluate the JS and capture the result for logging
						val wrapped = "(function(){try{\n$injectJS\nreturn '__ok__';}catch(e){return 'ERR:'+(e&&e.stack?e.stack:String(e));}})()"
						view?.evaluateJavascript(wrapped) { result ->
							Log.d("WebView", "Inject result: $result")
						}
					}

					// Called when the in-app history changes, e.g., after clicking a link or using back/forward
					override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
						super.doUpdateVisitedHistory(view, url, isReload)
						if (url != null) {
							onUrlChanged(url)
						}
					}
				}
				webChromeClient = object : WebChromeClient() {}
				// Attach JavaScript interface
				addJavascriptInterface(ReactNativeWebViewInterface(Handler(Looper.getMainLooper()), onMessage), "ReactNativeWebView")
				// Store reference to this WebView
				webView = this
				onWebViewCreated(this)

				// Initial load
				loadUrl(url)
				currentUrl = url
			}
		},
		modifier = modifier,
		update = { view ->
			// Reload URL in case it has changed
			if (url != currentUrl) {
				Log.d("WebView", "URL changed from $currentUrl to $url -> Reloading")
				currentUrl = url
				view.loadUrl(url)
			}
		}
	)
}

/**
 * Lightweight network monitor that listens to uplink availability changes
 * and invokes the onConnectionChanged callback with a boolean connected flag.
 */
@Composable
fun AnyConnectionMonitor(onConnectionChanged: (Boolean) -> Unit) {
	val context = LocalContext.current
	DisposableEffect(Unit) {
		val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

		val callback = object : ConnectivityManager.NetworkCallback() {
			override fun onAvailable(network: android.net.Network) {
				// Only treat as connected if the network offers internet capability.
				val caps: NetworkCapabilities? = cm.getNetworkCapabilities(network)
				val hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
				if (hasInternet) {
					Log.d("Connection", "Network connection available")
					onConnectionChanged(true)
				}
			}

			override fun onLost(network: android.net.Network) {
				// Because multiple networks may exist, check if any other network is still available.
				val anyConnected = cm.activeNetwork != null
				Log.d("Connection", "Network lost, still connected: $anyConnected")
				onConnectionChanged(anyConnected)
			}
		}

		val request = NetworkRequest.Builder()
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			.build()
		cm.registerNetworkCallback(request, callback)

		// Initial state check
		val initiallyConnected = cm.activeNetwork != null
		onConnectionChanged(initiallyConnected)

		onDispose {
			cm.unregisterNetworkCallback(callback)
		}
	}
}
