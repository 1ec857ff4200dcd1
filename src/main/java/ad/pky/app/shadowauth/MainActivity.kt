/*
 * Hosts the app's only activity, which sets a Compose tree that lists, edits and shares secrets
 * held by SecretsViewModel. onCreate wraps AppRoot in the theme and hands it three callbacks that
 * start system intents, so AppRoot never touches the Activity directly. AppRoot reads the view
 * model's state flow and its one-shot event flow. It keeps the current screen, the open sheet and
 * the open QR dialog in local state, slides between Home and Settings, and draws the sheet and
 * dialog over both screens. On entering composition it reconciles the server, starts collecting
 * events and asks for notification permission.
 */
package ad.pky.app.shadowauth

import ad.pky.app.shadowauth.data.ApiKeyGen
import ad.pky.app.shadowauth.ui.SecretsViewModel
import ad.pky.app.shadowauth.ui.UiEvent
import ad.pky.app.shadowauth.ui.components.QrDialog
import ad.pky.app.shadowauth.ui.localIpv4Address
import ad.pky.app.shadowauth.ui.screens.AddEditSheet
import ad.pky.app.shadowauth.ui.screens.HomeScreen
import ad.pky.app.shadowauth.ui.screens.SettingsScreen
import ad.pky.app.shadowauth.ui.theme.BrandGreenDark
import ad.pky.app.shadowauth.ui.theme.BrandTealDark
import ad.pky.app.shadowauth.ui.theme.PureBlack
import ad.pky.app.shadowauth.ui.theme.ShadowauthTheme

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The lambdas passed to AppRoot capture this activity, so every startActivity call below runs
     * with an activity context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ShadowauthTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // The battery request targets this app through a "package:" URI. Share wraps
                    // ACTION_SEND in a chooser with no title. Open URL hands the string to
                    // ACTION_VIEW unchanged.
                    AppRoot(
                        onRequestBatteryExemption = {
                            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
                        },
                        onShare = { text ->
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                            startActivity(Intent.createChooser(send, null))
                        },
                        onOpenUrl = { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                    )
                }
            }
        }
    }
}

/**
 * Drives AnimatedContent. The slide direction depends only on whether the target is Settings.
 */
private enum class Screen { Home, Settings }

/** The add/edit sheet's subject: null [name] adds a secret, a name edits it. */
private data class SheetTarget(val name: String?)

/**
 * A non-null value shows QrDialog. Setting it back to null closes the dialog, whether the user
 * dismisses it or a GithubLoginSuccess event arrives.
 */
private data class QrRequest(val title: String, val content: String)

@Composable
private fun AppRoot(
    onRequestBatteryExemption: () -> Unit,
    onShare: (String) -> Unit,
    onOpenUrl: (String) -> Unit
) {
    /**
     * viewModel() takes the owner from LocalViewModelStoreOwner, here the activity, so state
     * outlives recomposition and configuration changes.
     */
    val viewModel: SecretsViewModel = viewModel()
    /**
     * Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
     */
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val activity = LocalContext.current
    /**
     * These three values use remember rather than rememberSaveable. When the activity is
     * recreated, the screen returns to Home and any open sheet or QR dialog is dropped.
     */
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Home) }
    var editTarget by remember { mutableStateOf<SheetTarget?>(null) }
    var qrRequest by remember { mutableStateOf<QrRequest?>(null) }

    val ip = remember { localIpv4Address() ?: "127.0.0.1" }
    val baseUrl = "http://$ip:${state.settings.serverPort}"

    /**
     * Only Settings uses this. Home copies through viewModel::copy, which comes back as a Copied
     * event below.
     */
    val onCopy: (String, String) -> Unit = remember(clipboard, scope) {
        { label, text ->
            clipboard.setText(AnnotatedString(text))
            // showSnackbar suspends until the snackbar is dismissed or times out, so it needs its
            // own coroutine to keep the click handler from blocking.
            scope.launch { snackbar.showSnackbar("Copied $label") }
        }
    }
    /**
     * Opening a QR dialog only sets state. The same lambda serves Home, Settings and the GitHub
     * event.
     */
    val onShowQr: (String, String) -> Unit = remember {
        { title, content -> qrRequest = QrRequest(title, content) }
    }

    /**
     * The Unit key runs this once each time AppRoot enters composition, not on every
     * recomposition.
     */
    LaunchedEffect(Unit) {
        viewModel.reconcileServerOnLaunch()
    }

    LaunchedEffect(Unit) {
        // Events are handled one at a time. Each showSnackbar suspends, so a later event waits
        // until the current snackbar is gone.
        viewModel.eventFlow.collect { event ->
            when (event) {
                is UiEvent.Info -> snackbar.showSnackbar(event.message)
                is UiEvent.Error -> snackbar.showSnackbar(event.message)
                is UiEvent.Copied -> {
                    // The clipboard is written before the snackbar suspends, so the copy takes
                    // effect at once.
                    clipboard.setText(AnnotatedString(event.value))
                    snackbar.showSnackbar("Copied \u201c${event.name}\u201d")
                }
                is UiEvent.GithubCode -> {
                    // The QR encodes the URL and the title shows the code. The code is also copied
                    // so it can be pasted on the page the URL opens.
                    onShowQr("GitHub: ${event.code}", event.url)
                    clipboard.setText(AnnotatedString(event.code))
                }
                is UiEvent.GithubLoginSuccess -> qrRequest = null
            }
        }
    }

    // The permission result is not used.
    val notifPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    /**
     * Launches the permission prompt each time AppRoot enters composition, whatever the current
     * grant state.
     */
    LaunchedEffect(Unit) {
        notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Read synchronously on each recomposition with no listener. The value changes only when
     * something else recomposes AppRoot, such as a state update.
     */
    val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    val ignoringBattery = pm.isIgnoringBatteryOptimizations(activity.packageName)

    /**
     * The black background is painted first and the gradient on top of it.
     */
    Box(modifier = Modifier.fillMaxSize()
        .background(PureBlack)
        .background(Brush.verticalGradient(listOf(BrandTealDark, BrandGreenDark)))
    ) {
        // Only this inner box is inset for system bars; the sheet and dialog below sit outside it.
        Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
        // Going to Settings gives direction 1: the new screen enters from the right (offset
        // +width) while Home leaves to the left (-width). Going back flips both sides. Each part
        // lasts 320 ms.
        AnimatedContent(
            targetState = currentScreen,
            transitionSpec = {
                val direction = if (targetState == Screen.Settings) 1 else -1
                (slideInHorizontally(tween(320)) { it * direction } + fadeIn(tween(320))) togetherWith
                    (slideOutHorizontally(tween(320)) { -it * direction } + fadeOut(tween(320)))
            },
            label = "screen"
        ) { screen ->
            when (screen) {
                // Screens receive callbacks only; all state they show comes from the view model or
                // local state here.
                Screen.Home -> HomeScreen(
                    query = state.query,
                    secrets = state.secrets,
                    hasPublicKey = state.settings.hasPublicKey,
                    serverBaseUrl = baseUrl,
                    apiKey = state.settings.apiKey,
                    onQueryChange = viewModel::setQuery,
                    onCopy = viewModel::copy,
                    onEdit = { name -> editTarget = SheetTarget(name) },
                    onDelete = viewModel::delete,
                    onShowQr = onShowQr,
                    onAdd = { editTarget = SheetTarget(null) },
                    onOpenSettings = { currentScreen = Screen.Settings }
                )
                // serverRunning is the stored serverEnabled setting, not a live status read from
                // the server.
                Screen.Settings -> SettingsScreen(
                    settings = state.settings,
                    serverRunning = state.settings.serverEnabled,
                    serverUrl = baseUrl,
                    ignoringBattery = ignoringBattery,
                    onBack = { currentScreen = Screen.Home },
                    onApiKeyChange = viewModel::setApiKey,
                    onApiKeyRegenerate = { viewModel.setApiKey(ApiKeyGen.generate()) },
                    onImportPublicKey = viewModel::setPublicKey,
                    onImportPrivateKey = viewModel::setPrivateKey,
                    onPassphraseChange = viewModel::setPassphrase,
                    onServerToggle = viewModel::setServerEnabled,
                    onServerPortChange = viewModel::setServerPort,
                    onAutostartToggle = viewModel::setBootAutostart,
                    onRequestBatteryExemption = onRequestBatteryExemption,
                    onCopy = onCopy,
                    onShareUrl = onShare,
                    onOpenUrl = onOpenUrl,
                    onShowQr = onShowQr,
                    onGithubLogin = viewModel::startGithubLogin,
                    onGithubLogout = viewModel::logoutGithub
                )
            }
        }

        // Shown only while GitHub is linked. The bottom paddings add up to 88 dp, so the button
        // sits above the snackbar area.
        if (state.settings.hasGithub) {
            IconButton(
                onClick = viewModel::sync,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .padding(bottom = 72.dp)
            ) {
                Icon(Icons.Default.Refresh, contentDescription = "Синхронизировать")
            }
        }

        // Declared after the screens and the sync button, so snackbars draw on top of them.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)
        )
        }

        // A null name opens the sheet to add a secret, a name opens it to edit. Save calls the
        // view model and closes the sheet at once, without waiting for any result.
        editTarget?.let { target ->
            AddEditSheet(
                editingName = target.name,
                onDismiss = { editTarget = null },
                onSave = { name, value ->
                    viewModel.save(name, value)
                    editTarget = null
                }
            )
        }

        // Composed last, so it appears above the sheet if both are open.
        qrRequest?.let { req ->
            QrDialog(title = req.title, content = req.content, onDismiss = { qrRequest = null })
        }
    }
}
