/*
 * Backs the secrets screen by merging the search text, the repository listing for that text and
 * the stored settings into one `UiState`. User actions each run in their own coroutine on
 * `viewModelScope` and report outcomes as one-off `UiEvent`s. Saving or deleting a secret also
 * starts a sync when the settings report `hasGithub`. GitHub linking runs a device-code login,
 * polls until it reaches a final result, then stores the token and login and schedules background
 * sync. Server actions keep the stored enabled flag and the running `ServerService` in step.
 */
package ad.pky.app.shadowauth.ui

import ad.pky.app.shadowauth.ShadowApp
import ad.pky.app.shadowauth.data.SecretsRepository
import ad.pky.app.shadowauth.data.SettingsStore
import ad.pky.app.shadowauth.github.GithubAuth
import ad.pky.app.shadowauth.github.PollResult
import ad.pky.app.shadowauth.server.ServerService
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds search state and settings for the UI, and bridges to the repository,
 * GitHub login and the server service.
 */
class SecretsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the application class to be `ShadowApp`; any other `Application` throws
     * `ClassCastException` when the ViewModel is built.
     */
    private val container = (app as ShadowApp).container
    private val repo: SecretsRepository = container.repository
    private val settingsStore: SettingsStore = container.settingsStore
    private val githubAuth = GithubAuth()


    private val queryFlow = MutableStateFlow("")

    /**
     * A buffered channel lets senders continue until the buffer fills, and `receiveAsFlow` hands
     * each event to only one collector, so events are not broadcast to several observers.
     */
    internal val events = Channel<UiEvent>(Channel.BUFFERED)
    val eventFlow: Flow<UiEvent> = events.receiveAsFlow()

    /**
     * `flatMapLatest` cancels the listing for an old query as soon as the query changes. `combine`
     * emits only after all three sources have produced a value, and `stateIn` keeps the upstream
     * running for 5 seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<UiState> = combine(
        queryFlow,
        queryFlow.flatMapLatest { q -> flow { emitObserved(repo, q) } },
        settingsStore.flow,
    ) { q, list, settings ->
        buildUiState(q, list, settings)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UiState())

    fun setQuery(value: String) { queryFlow.value = value }

    /**
     * `sync()` starts a separate coroutine, so the success message does not wait for the sync to
     * finish or succeed.
     */
    fun save(name: String, value: String) = launchCatching("Saved \u201c$name\u201d") {
        repo.put(name, value)
        // `first()` reads one snapshot of the settings instead of subscribing to them.
        if (settingsStore.flow.first().hasGithub) sync()
    }

    fun delete(name: String) = launchCatching("Deleted \u201c$name\u201d") {
        repo.delete(name)
        if (settingsStore.flow.first().hasGithub) sync()
    }

    fun copy(name: String) = viewModelScope.launch {
        // A null result means no secret by that name. A thrown error falls back to "Decryption
        // failed" when it carries no message.
        runCatching { repo.getDecrypted(name) }
            .onSuccess { value ->
                if (value != null) events.send(UiEvent.Copied(name, value))
                else events.send(UiEvent.Error("Secret not found"))
            }
            .onFailure { e -> events.send(UiEvent.Error(e.message ?: "Decryption failed")) }
    }

    /**
     * The API key, passphrase, autostart and port setters pass no success message, unlike the key
     * setters below them.
     */
    fun setApiKey(value: String) = launchSilently { settingsStore.setApiKey(value) }
    fun setPublicKey(value: String) = launchCatching("Public key saved") {
        settingsStore.setPublicKey(value)
    }

    fun setPrivateKey(value: String) = launchCatching("Private key saved") {
        settingsStore.setPrivateKey(value)
    }

    fun setPassphrase(value: String) = launchSilently { settingsStore.setPassphrase(value) }
    fun setBootAutostart(value: Boolean) = launchSilently { settingsStore.setBootAutostart(value) }

    fun setServerPort(value: Int) = launchSilently { settingsStore.setServerPort(value) }

    /** Restarts the server if it was left enabled and resumes GitHub sync if linked. */
    fun reconcileServerOnLaunch() = viewModelScope.launch {
        // Both checks use the same settings snapshot. The sync is scheduled before the immediate
        // sync runs.
        val settings = settingsStore.flow.first()
        if (settings.serverEnabled) ServerService.start(getApplication())
        if (settings.hasGithub) {
            settingsStore.scheduleSync()
            sync()
        }
    }

    fun setServerEnabled(enabled: Boolean) = viewModelScope.launch {
        // The flag is stored before the service starts or stops, so a later
        // `reconcileServerOnLaunch` sees the user's latest choice.
        settingsStore.setServerEnabled(enabled)
        val ctx = getApplication<Application>()
        if (enabled) ServerService.start(ctx) else ServerService.stop(ctx)
    }

    /**
     * GitHub device flow. Requests a device code, surfaces the user code/URL via
     * [UiEvent.GithubCode], then polls until the user approves, denies, or the
     * code expires. Persists the token + username on success.
     */
    fun startGithubLogin() = viewModelScope.launch {
        try {
            val code = githubAuth.requestDeviceCode()
            events.send(UiEvent.GithubCode(code.userCode, code.verificationUri))

            // `expiresIn` is in seconds. For example, 900 becomes a deadline 900 000 ms from now.
            val deadlineMillis = System.currentTimeMillis() + code.expiresIn * 1000
            // If the deadline passes while the result is still pending, the loop ends and no event
            // is sent.
            while (System.currentTimeMillis() < deadlineMillis) {
                // The wait comes before each poll, so with an interval of 5 the first poll happens
                // after 5 seconds. Over 900 seconds that allows at most about 180 polls.
                delay(code.interval * 1000L)
                // `SlowDown` adds 5 seconds to this round only. The next round waits the original
                // interval again.
                when (val result = githubAuth.pollOnce(code.deviceCode)) {
                    is PollResult.Success -> {
                        // The login is fetched before anything is saved, so if this call throws,
                        // no token is stored and the catch reports the error.
                        val login = githubAuth.getLogin(result.token)
                        settingsStore.setGithubToken(result.token)
                        settingsStore.setGithubLogin(login)
                        
                        // Schedule background sync
                        settingsStore.scheduleSync()
                        
                        events.send(UiEvent.GithubLoginSuccess)
                        events.send(UiEvent.Info("Linked to @$login"))
                        
                        // Initial sync
                        sync()
                        return@launch
                    }
                    is PollResult.Pending -> Unit
                    is PollResult.SlowDown -> delay(5_000L)
                    is PollResult.Denied -> {
                        events.send(UiEvent.Error("Access denied"))
                        return@launch
                    }
                    is PollResult.Expired -> {
                        events.send(UiEvent.Error("Code expired"))
                        return@launch
                    }
                    is PollResult.Failed -> {
                        events.send(UiEvent.Error("Login failed: ${result.message}"))
                        return@launch
                    }
                }
            }
        } catch (t: Throwable) {
            events.send(UiEvent.Error("Could not start GitHub login: ${t.message}"))
        }
    }

    fun logoutGithub() = viewModelScope.launch {
        // Empty strings stand for the unlinked state in both fields.
        settingsStore.setGithubToken("")
        settingsStore.setGithubLogin("")
        
        // Stop background sync
        settingsStore.stopSync()
        
        events.send(UiEvent.Info("Logged out from GitHub"))
    }

    /** Runs a repository sync and reports the outcome as events. */
    fun sync() = viewModelScope.launch {
        // "Syncing..." is sent first and is always followed by exactly one completion or failure
        // event.
        events.send(UiEvent.Info("Syncing..."))
        
        runCatching { repo.sync() }
            .onSuccess { events.send(UiEvent.Info("Sync complete")) }
            .onFailure { e -> events.send(UiEvent.Error("Sync failed: ${e.message}")) }
    }

    /**
     * The message is handed to `runCatchingEvents`, which runs the block inside the new coroutine.
     */
    private fun launchCatching(successMsg: String, block: suspend () -> Unit) =
        viewModelScope.launch { runCatchingEvents(successMsg, block) }

    private fun launchSilently(block: suspend () -> Unit) =
        viewModelScope.launch { runSilently(block) }
}
