package ad.pky.app.shadowauth.ui

/** Runs [block] without a success message; only a failure is sent, as an Error event. */
internal suspend fun SecretsViewModel.runSilently(block: suspend () -> Unit) {
    // A throwable with no message is reported with the fallback text.
    runCatching { block() }.onFailure { events.send(UiEvent.Error(it.message ?: "Error")) }
}
