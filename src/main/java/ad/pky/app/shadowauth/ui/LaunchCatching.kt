package ad.pky.app.shadowauth.ui

/** Runs [block]; sends an Info event on success when [successMessage] is set, and an Error event on failure. */
internal suspend fun SecretsViewModel.runCatchingEvents(successMessage: String? = null, block: suspend () -> Unit) {
    // Any throwable from block becomes an Error event, with fallback text when it has no message.
    runCatching { block() }.fold(
        onSuccess = { if (successMessage != null) events.send(UiEvent.Info(successMessage)) },
        onFailure = { events.send(UiEvent.Error(it.message ?: "Something went wrong")) },
    )
}
