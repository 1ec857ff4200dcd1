package ad.pky.app.shadowauth.ui

/** One-shot UI events. */
sealed interface UiEvent {
    data class Error(val message: String) : UiEvent
    data class Info(val message: String) : UiEvent
    /** A login code and the URL where it is entered. */
    data class GithubCode(val code: String, val url: String) : UiEvent
    /**
     * Has no payload, so one shared instance serves every send.
     */
    data object GithubLoginSuccess : UiEvent
    data class Copied(val name: String, val value: String) : UiEvent
}
