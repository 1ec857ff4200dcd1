/*
 * Lists every outcome of a single poll: pending, slow down, expired, denied, failed with message,
 * or token.
 */
package ad.pky.app.shadowauth.github

sealed interface PollResult {
    data object Pending : PollResult
    data object SlowDown : PollResult
    data object Expired : PollResult
    data object Denied : PollResult
    data class Failed(val message: String) : PollResult
    data class Success(val token: String) : PollResult
}
