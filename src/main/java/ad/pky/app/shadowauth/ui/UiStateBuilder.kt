package ad.pky.app.shadowauth.ui

import ad.pky.app.shadowauth.data.SecretSummary
import ad.pky.app.shadowauth.data.Settings

/** Pure transform for combine(). */
internal fun buildUiState(
    query: String,
    secrets: List<SecretSummary>,
    settings: Settings,
): UiState = UiState(query = query, secrets = secrets, settings = settings, loading = false)
