/*
 * Shows a full-screen, level-by-level browser over the objects of one project and, in pick mode,
 * hands a chosen STATE id back to the caller as the activity result. The activity resolves the
 * project, language and mode from the intent and saved settings, then hosts ObjectBrowserScreen,
 * whose `prefix` state names the level being viewed. Each prefix change reloads the level through
 * loadEntries, which maps the fetched objects to BrowserEntry rows and resolves each row's icon.
 * EntryRow draws a row, and BrowserIcon renders its emoji, inline data URI or fetched icon, backed
 * by process-wide caches shared by all rows.
 */
package com.selravel.visu.widgets

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.settings.Languages
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selravel.visu.R
import com.selravel.visu.fixLocalUrl
import com.selravel.visu.settings.AppType
import com.selravel.visu.settings.Project

/**
 * Full-screen object browser.
 *
 * Two modes via extras:
 * - browse (default).
 * - pick ([EXTRA_PICK_STATE]): tap a STATE row → RESULT_OK with [EXTRA_RESULT_STATE_ID].
 *
 * The project is taken from [EXTRA_PROJECT_ID], otherwise the selected project from the saved
 * settings is used; if that is unknown, the "default" project is used.
 */
class ObjectBrowserActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before any UI exists, so leaving by back navigation or the close path returns
        // RESULT_CANCELED; only a pick overwrites it with RESULT_OK.
        setResult(RESULT_CANCELED)   // back-out without a tap → Canceled

        val pickState = intent.getBooleanExtra(EXTRA_PICK_STATE, false)
        val extraProjectId = intent.getStringExtra(EXTRA_PROJECT_ID)
        // Blocks the main thread until the settings flow emits once, so the project, locale and
        // theme are known before the first composition.
        val settings = runBlocking { SettingsManager(this@ObjectBrowserActivity).userSettingsFlow.first() }
        val projectId = extraProjectId ?: settings.selectedProject
        // Order of lookup: the intent's project id, then the selected project, then the "default"
        // key; if none of them is in the map, the activity finishes before setContent is ever
        // called.
        val project = (settings.projects[projectId] ?: settings.projects["default"])
            ?: run { finish(); return }
        // Only DE and RU get their own codes; every other locale is passed down as "en" and
        // reaches the objects' display names.
        val lang = when (settings.locale) {
            Languages.DE -> "de"
            Languages.RU -> "ru"
            else -> "en"
        }

        setContent {
            SelraVelVisuTheme(settings.darkMode) {
                ObjectBrowserScreen(
                    project,
                    lang,
                    pickState,
                    ::finish,
                    { id ->
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT_STATE_ID, id))
                        // setResult must come before finish so the caller receives RESULT_OK with
                        // the picked id.
                        finish()
                    },
                )
            }
        }
    }

    companion object {
        /** Boolean extra: pick mode; false = browse mode. */
        const val EXTRA_PICK_STATE = "com.selravel.visu.browser.PICK_STATE"

        /** String extra: the project to browse. Optional — without it the selected project
         *  from the saved settings is used. */
        const val EXTRA_PROJECT_ID = "com.selravel.visu.browser.PROJECT_ID"

        /** String extra in the RESULT_OK intent: the picked state id. */
        const val EXTRA_RESULT_STATE_ID = "com.selravel.visu.browser.RESULT_STATE_ID"
    }
}

// Object-Browser: navigiert durch die selraVel-Objekte nach Namespace.

// Hervorhebungsfarben für besondere Namespaces.
private val HighlightUserData = Color(0xFF4CAF50)   // 0_userdata, 0_userdata.0
private val HighlightSystem = Color(0xFFF44336)     // system
private val HighlightAlias = Color(0xFFD500F9)      // alias, alias.0
private val HighlightJavascript = Color(0xFFFFA000) // javascript, javascript.0

// Zwischenebenen, die beim Hochnavigieren übersprungen werden.
private val TRANSITIONAL_PREFIXES = setOf("alias", "alias.0", "0_userdata", "0_userdata.0")

// Farben der Typ-Icons (folder/channel/device/enum/instance/state).
private val TintFolder = Color(0xFFFFB300)
private val TintChannel = Color(0xFF42A5F5)
private val TintDevice = Color(0xFF26A69A)
private val TintEnum = Color(0xFFAB47BC)
private val TintInstance = Color(0xFF90A4AE)
private val TintState = Color(0xFF66BB6A)

// URL → ImageBitmap-Cache für Adapter-Icons, lebt so lange wie der Prozess.
private val iconBitmapCache = java.util.concurrent.ConcurrentHashMap<String, androidx.compose.ui.graphics.ImageBitmap>()
// URLs, deren Abruf fehlgeschlagen ist; sie werden nicht erneut geladen.
private val iconFetchFailed = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

/**
 * Browser state lives in four remembered values: `prefix` selects the level, and the load effect
 * fills `entries`, `loading` and `errorMessage` from it. Back navigation, the top-bar button and
 * row taps change only `prefix`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ObjectBrowserScreen(
    project: Project,
    locale: String,
    pickState: Boolean,
    onClose: () -> Unit,
    onStatePicked: (oid: String) -> Unit
) {
    // The empty string means the root; the title shows "/" for it.
    var prefix by remember { mutableStateOf("") }   // "" = Wurzel
    var entries by remember { mutableStateOf<List<BrowserEntry>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Eine Ebene hoch; an der Wurzel wird der Browser geschlossen.
    fun goUp() {
        // At the root, going up leaves the browser through onClose instead of changing the prefix.
        if (prefix.isEmpty()) {
            onClose()
            return
        }
        // Drops the last dot-separated segment, then keeps dropping while the parent is an
        // intermediate level. Example: "alias.0.lights" gives "alias.0", then "alias", then ""
        // (the root); "system.adapter" simply gives "system".
        var parent = if (prefix.contains('.')) prefix.substringBeforeLast('.') else ""
        while (parent in TRANSITIONAL_PREFIXES) {
            parent = if (parent.contains('.')) parent.substringBeforeLast('.') else ""
        }
        prefix = parent
    }

    // Hardware- und Gesten-Zurück verhalten sich wie der Zurück-Button in der
    // TopAppBar.
    BackHandler { goUp() }

    // Keyed on `prefix`, so every navigation restarts the load and cancels one still running for
    // the previous level.
    LaunchedEffect(prefix) {
        // The spinner shows and an old message is cleared before the suspend call, so stale
        // entries are never shown as the new level.
        loading = true; errorMessage = null
        entries = loadEntries(project, prefix, locale)
        loading = false
    }

    Scaffold(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            TopAppBar(
                title = {
                    Text(if (prefix.isBlank()) "/" else prefix, fontFamily = FontFamily.Monospace, fontSize = 14.sp)
                },
                navigationIcon = {
                    IconButton(onClick = { goUp() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Loading wins over everything; with no entries, the error message is shown if there
            // is one, otherwise the "empty" string resource.
            if (loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (entries.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(errorMessage ?: stringResourceCompat(R.string.browser_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by object id, so ids must be unique within one level, because
                    // LazyColumn rejects duplicate keys.
                    items(entries, key = { it.id }) { entry ->
                        EntryRow(entry, project, pickState) {
                            if (!pickState && entry.hasChildren) {
                                prefix = entry.id
                            } else if (pickState && entry.kind == EntryKind.STATE) {
                                onStatePicked(entry.id)
                            } else if (entry.hasChildren) {
                                prefix = entry.id
                            }
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant,
                            modifier = Modifier.padding(horizontal = 16.dp))
                    }
                }
            }
        }
    }
}

/**
 * Lays out one row: kind icon, label, a secondary line, an optional object icon and a chevron for
 * entries with children. The row gets a click handler only when `isClickable` is true.
 */
@Composable
internal fun EntryRow(entry: BrowserEntry, project: Project, isClickable: Boolean, onClick: () -> Unit) {
    val highlight = namespaceHighlight(entry.id)
    Row(
        modifier = (if (isClickable) Modifier.clickable(onClick = onClick) else Modifier)
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(entry.kind.icon, contentDescription = null, tint = iconTint(entry.kind))
        // Highlighted namespaces get their colour and a bold label; all others use the theme's
        // onSurface colour with medium weight.
        val labelColor = highlight ?: MaterialTheme.colorScheme.onSurface
        Column(modifier = Modifier.weight(1f)) {
            Text(
                entry.label, color = labelColor, fontSize = 15.sp,
                fontWeight = if (highlight != null) FontWeight.Bold else FontWeight.Medium
            )
            // The id is repeated only when it differs from the label, and the type is shown in
            // brackets. Example: label "Kitchen", id "hue.0.kitchen", type "boolean" gives
            // "hue.0.kitchen  [boolean]"; with neither part the second line is omitted.
            val pieces = listOfNotNull(
                entry.id.takeIf { it != entry.label },
                entry.commonType?.let { "[$it]" }
            ).joinToString("  ")
            if (pieces.isNotEmpty()) {
                Text(
                    pieces,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
        // resolveIcon fills at most one of these three fields, so at most one icon form is drawn.
        if (entry.iconEmoji != null || entry.iconDataUri != null || entry.iconUrl != null) {
            BrowserIcon(entry, project)
        }
        if (entry.hasChildren) {
            Icon(Icons.Default.ChevronRight, contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun stringResourceCompat(id: Int): String = stringResource(id)

/**
 * Exact id match only: "alias.0" is highlighted, but its children such as "alias.0.x" are not.
 */
private fun namespaceHighlight(id: String): Color? = when (id) {
    "0_userdata", "0_userdata.0" -> HighlightUserData
    "system" -> HighlightSystem
    "alias", "alias.0" -> HighlightAlias
    "javascript", "javascript.0" -> HighlightJavascript
    else -> null
}

/**
 * Covers every EntryKind; FOLDER, VIRTUAL and OTHER share the folder tint.
 */
@Composable
private fun iconTint(kind: EntryKind): Color = when (kind) {
    EntryKind.DEVICE -> TintDevice
    EntryKind.ENUM -> TintEnum
    EntryKind.CHANNEL -> TintChannel
    EntryKind.INSTANCE -> TintInstance
    EntryKind.STATE -> TintState
    EntryKind.FOLDER, EntryKind.VIRTUAL, EntryKind.OTHER -> TintFolder
}

// Rendert das Icon einer Browser-Zeile: Text-Emoji direkt, data:image-URI
// base64-dekodiert, Icon-URL per HTTP-GET (ggf. mit Basic-Auth-Header)
// nachgeladen und im Speicher-Cache abgelegt. Fehlgeschlagene Abrufe landen im
// failed-Set und werden nicht erneut versucht.
@Composable
private fun BrowserIcon(entry: BrowserEntry, project: Project, sizeDp: Int = 28) {
    when {
        // The emoji font is 6 sp smaller than the box; at the default 28 that is 22 sp in a 28 dp
        // square.
        entry.iconEmoji != null -> Text(
            entry.iconEmoji, fontSize = (sizeDp - 6).sp, modifier = Modifier.size(sizeDp.dp))
        entry.iconDataUri != null -> {
            // Keyed on the URI, so the base64 decode runs once per URI rather than on each
            // recomposition; a failed decode draws nothing.
            val bitmap = remember(entry.iconDataUri) {
                decodeDataUriBitmap(entry.iconDataUri)
            }
            if (bitmap != null) {
                Image(
                    bitmap = bitmap, contentDescription = null,
                    modifier = Modifier.size(sizeDp.dp))
            }
        }
        entry.iconUrl != null -> {
            // Starts from the shared cache, so an icon already fetched for any row appears without
            // a new request.
            val cached = remember(entry.iconUrl) { mutableStateOf(iconBitmapCache[entry.iconUrl]) }
            LaunchedEffect(entry.iconUrl) {
                // A URL is fetched only if it is neither cached nor recorded as failed; a failure
                // stays recorded for the life of the process, so that icon is never requested
                // again.
                if (cached.value != null || iconFetchFailed.contains(entry.iconUrl)) return@LaunchedEffect
                val fresh = fetchAdapterIcon(entry.iconUrl, project)
                if (fresh != null) {
                    iconBitmapCache[entry.iconUrl] = fresh
                    // Writing the state triggers a recomposition that draws the freshly fetched
                    // bitmap.
                    cached.value = fresh
                } else {
                    iconFetchFailed.add(entry.iconUrl)
                }
            }
            val bitmap = cached.value
            if (bitmap != null) {
                Image(
                    bitmap = bitmap, contentDescription = null,
                    modifier = Modifier.size(sizeDp.dp))
            }
        }
    }
}

/**
 * Everything after the first comma is treated as base64 image data. Example: in
 * "data:image/png;base64,XYZ" only "XYZ" is decoded. Returns null when there is no comma, when
 * decoding throws, or when BitmapFactory cannot read the bytes.
 */
private fun decodeDataUriBitmap(dataUri: String): androidx.compose.ui.graphics.ImageBitmap? {
    return try {
        val commaIdx = dataUri.indexOf(',')
        if (commaIdx < 0) return null
        val base64 = dataUri.substring(commaIdx + 1)
        val bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (e: Exception) {
        android.util.Log.w("BrowserIcon", "decode data URI failed: ${e.message}")
        null
    }
}

/**
 * Runs on the IO dispatcher with 5-second connect and read timeouts. It returns null for any
 * non-2xx status, any exception, or bytes that BitmapFactory cannot decode.
 */
private suspend fun fetchAdapterIcon(url: String, project: Project): androidx.compose.ui.graphics.ImageBitmap? =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // A Basic Authorization header is added only when a local username is set. The value
            // is "username:password" in base64, and NO_WRAP keeps it on one header line.
            if (project.localUsername.isNotEmpty()) {
                val basic = "${project.localUsername}:${project.localPassword}"
                val auth = android.util.Base64.encodeToString(basic.toByteArray(), android.util.Base64.NO_WRAP)
                conn.setRequestProperty("Authorization", "Basic $auth")
            }
            val code = conn.responseCode
            if (code !in 200..299) return@withContext null
            val bytes = conn.inputStream.use { it.readBytes() }
            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } catch (e: Exception) {
            android.util.Log.w("BrowserIcon", "fetch $url failed: ${e.message}")
            null
        }
    }

// Adapter-relative Icons werden am Adapter-Namen aus der Objekt-ID zu einer
// URL unter /adapter/ vervollständigt. data:image-URIs werden inline
// gerendert, Werte bis zwei Zeichen als Text-Emoji interpretiert.
//
// Rückgabe: Triple(emoji, dataUri, iconUrl) — höchstens eins davon ist non-null.
private fun resolveIcon(rawIcon: String?, objectId: String, project: Project): Triple<String?, String?, String?> {
    // Order of checks: blank gives no icon, up to two characters is an emoji, such as "⚡" or a
    // surrogate-pair emoji, and a "data:image" prefix is rendered inline. Anything else becomes a
    // URL below.
    if (rawIcon.isNullOrBlank()) return Triple(null, null, null)
    if (rawIcon.length <= 2) return Triple(rawIcon, null, null)
    if (rawIcon.startsWith("data:image")) return Triple(null, rawIcon, null)
    // Adapter-Prefix bestimmen: system.adapter.xyz.* → xyz, sonst erste Komponente.
    val firstSeg = objectId.split('.').firstOrNull() ?: return Triple(null, null, null)
    // For ids of the form system.adapter.<name>.… the third segment is the adapter name. Example:
    // "system.adapter.hue.0" gives "hue", while "system.config" has only two segments and stays
    // "system".
    val adapterName = if (firstSeg == "system" && objectId.split('.').size > 2) {
        objectId.split('.')[2]
    } else firstSeg
    // A slash is inserted only if the raw icon lacks one. For adapter "hue", both "hue.png" and
    // "/hue.png" give "adapter/hue/hue.png".
    val relPath = "adapter/$adapterName${if (rawIcon.startsWith("/")) "" else "/"}$rawIcon"
    // Trailing slashes are removed so that joining with "/" gives exactly one separator; an empty
    // base yields no icon at all.
    val base = fixLocalUrl(project.localUrl, AppType.VIS_2).trimEnd('/')
    if (base.isEmpty()) return Triple(null, null, null)
    return Triple(null, null, "$base/$relPath")
}

/**
 * Builds the object pattern and depth for one level, fetches the matching objects, and maps each
 * one to a BrowserEntry with its kind, localized label, type and resolved icon.
 */
private suspend fun loadEntries(project: Project, prefix: String, locale: String): List<BrowserEntry> {
    val pattern: String
    val levelCount: Int
    if (prefix.isEmpty()) {
        // Wurzel: Objekte der obersten Ebene.
        pattern = "*"
        levelCount = 1
    } else {
        // The pattern covers everything below the prefix, and levelCount limits it to direct
        // children. Example: "hue.0" has one dot, so the pattern is "hue.0.*" with levelCount 3;
        // the root uses "*" with 1.
        pattern = "$prefix.*"
        // Ebene der direkten Kinder: Anzahl der Punkte im Prefix + 2.
        levelCount = prefix.count { it == '.' } + 2
    }
    val raws = fetchObjects(project.localUrl, project.localUsername, project.localPassword, pattern, levelCount)
    return raws.map { o ->
        val kind = when (o.type) {
            "folder" -> EntryKind.FOLDER
            "device" -> EntryKind.DEVICE
            "channel" -> EntryKind.CHANNEL
            "state" -> EntryKind.STATE
            "instance" -> EntryKind.INSTANCE
            "enum" -> EntryKind.ENUM
            "virtual" -> EntryKind.VIRTUAL
            else -> EntryKind.OTHER
        }
        // Destructures resolveIcon's triple in the order emoji, data URI, URL, matching the three
        // BrowserEntry icon fields.
        val (emoji, dataUri, iconUrl) = resolveIcon(o.commonIcon(), o._id, project)
        // Every kind except STATE is marked as having children, so folders, channels, devices and
        // others can always be opened, even when a level turns out empty.
        BrowserEntry(
            id = o._id,
            label = o.displayName(locale),
            kind = kind,
            hasChildren = kind != EntryKind.STATE,
            commonType = o.commonType(),
            iconEmoji = emoji,
            iconDataUri = dataUri,
            iconUrl = iconUrl
        )
    }
}
