package com.selravel.visu

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.settings.BarVisibilityType
import com.selravel.visu.settings.effectiveCloudUrl
import com.selravel.visu.settings.UserSettings

class MainActivity : FragmentActivity() {
    var currentUrl: String? = null
        internal set
    internal var webViewRef: WebView? = null
    internal var realCurrentUrl: String? = null
    /**
     * This starts as UNDEFINED, and that is what the initial JS injection receives until it is
     * changed.
     */
    private var currentOrientation = Configuration.ORIENTATION_UNDEFINED
    private var settingsActionShown = false

    companion object

    @Composable
    private fun initializeUiContent(
        settings: UserSettings,
        isDark: Boolean,
        modifier: Modifier,
        mainActivity: MainActivity,
        context: Context,
        isLoading: MutableState<Boolean>,
        isWorkingOffline: MutableState<Boolean?>,
        progress: MutableState<Float?>,
        errorString: MutableState<String?>,
        incativityTimer: MutableLongState,
        showInactivityEvent: MutableState<Boolean?>
    ) {
        val selectedProject = settings.projects[settings.selectedProject]
        // Navigation bar padding applies only for SHOW. A null project or any other value gets no
        // inset.
        val activeNavModifier = if (selectedProject?.othersNavBarActive
            != BarVisibilityType.SHOW
        ) {
            Modifier
        } else {
            Modifier.navigationBarsPadding()
        }
        // The status bar inset is always applied, with the black or white background painted
        // beneath the content.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .then(
                        Modifier.background(
                            if (isDark) Color.Black else Color.White,
                        ),
                    ).then(activeNavModifier)
                    .then(modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order sets priority: the web view wins over an error, and an error wins over
            // the spinner.
            when {
                showWebView(isLoading) -> {
                    // This branch requires the selected project to exist, or the !! throws.
                    val project = settings.projects[settings.selectedProject]!!
                    val appType = project.appType
                    val visProjectName = project.appProjectName
                    val projectPostfix = project.appPostfix
                    // Local URL if selected, otherwise the cloud URL
                    val newUrl =
                        if (useLocalUrl(isWorkingOffline) == true) {
                            fixLocalUrl(
                                settings.projects[settings.selectedProject]!!.localUrl,
                                appType,
                            ) + mainActivity.getAppUrl(appType, visProjectName, projectPostfix, isDark)
                        } else {
                            // A null offline state is treated like false here, so the cloud URL is
                            // used.
                            effectiveCloudUrl(settings.projects[settings.selectedProject]!!) +
                                mainActivity.getAppUrl(appType, visProjectName, projectPostfix, isDark)
                        }
                    // This resets to 0 on every composition. The load callback built here captures
                    // this composition's value, so only a composition that set a new URL opens the
                    // update window.
                    var urlLoadTimestamp = 0L
                    // Only a changed URL is adopted, and never while the settings action is shown,
                    // so recomposition with the same settings does not hand MyWebBrowser a new
                    // URL. Only a real change stamps the time.
                    if (mainActivity.currentUrl != newUrl && !mainActivity.settingsActionShown) {
                        mainActivity.currentUrl = newUrl
                        Log.d("LoadingURL", "Loading URL: $newUrl")
                        urlLoadTimestamp = System.currentTimeMillis()
                    }
                    // This is null only until the first URL is adopted. If the settings action is
                    // shown before that, nothing is drawn in this branch.
                    mainActivity.currentUrl?.let { url ->
                        MyWebBrowser(
                            url,
                            settings.projects[settings.selectedProject]
                                ?.othersNavBarActive,
                            settings.projects[settings.selectedProject]
                                ?.othersStatusBarColor,
                            settings.projects[settings.selectedProject]
                                ?.othersStatusBarActive,
                            settings.projects[settings.selectedProject]
                                ?.othersZoomAllowed,
                            settings.projects[settings.selectedProject]
                                ?.othersScrollAllowed,
                            settings.projects[settings.selectedProject]
                                ?.othersAllowSelfSignedCerts ?: false,
                            getInitialJsInjection(settings, mainActivity.currentOrientation),
                            remember(mainActivity) {
                                { wv: WebView -> mainActivity.webViewRef = wv; Unit }
                            },
                            { loadedUrl ->
                                resetInactivity(incativityTimer, showInactivityEvent, progress)
                                // Only loads within 3 seconds after a new URL was set
                                // update realCurrentUrl
                                if (urlLoadTimestamp > 0L &&
                                    System.currentTimeMillis() - urlLoadTimestamp < 3000L
                                ) {
                                    // For example, with a stamp of 10000 ms, a load reported at
                                    // 12500 ms updates realCurrentUrl, but one at 13000 ms does
                                    // not.
                                    mainActivity.realCurrentUrl = loadedUrl
                                    Log.d("InactivityEvent", "Current URL: $loadedUrl")
                                }
                            },
                            remember(context) {
                                { message: String ->
                                    onMessage(context, progress, message)
                                }
                            },
                        )
                    }
                }

                errorMessage(errorString) != null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(errorMessage(errorString)!!)
                    }
                }

                else -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
            // A null offline state hides the badge, as true does. A missing project still shows
            // it.
            if (useLocalUrl(isWorkingOffline) == false &&
                (selectedProject == null || selectedProject.othersShowProLogo)
            ) {
                // This is an ARGB value whose 0x80 alpha makes the badge about half transparent.
                Surface(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0x802196F3),
                ) {
                    Text(
                        "Visu",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        style =
                            MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontStyle = FontStyle.Italic,
                                fontSize = 15.sp,
                                color = Color.White,
                            ),
                    )
                }
            }
        }
    }
}
