/*
 * Immutable snapshot of query, secrets and settings; its defaults mean loading until buildUiState
 * sets loading false.
 */
package ad.pky.app.shadowauth.ui

import ad.pky.app.shadowauth.data.SecretSummary
import ad.pky.app.shadowauth.data.Settings

data class UiState(
    val query: String = "",
    val secrets: List<SecretSummary> = emptyList(),
    val settings: Settings = Settings(),
    val loading: Boolean = true,
)
