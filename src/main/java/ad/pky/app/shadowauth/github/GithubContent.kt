package ad.pky.app.shadowauth.github

/** GitHub's file contents reply: Base64 content and the blob sha needed to overwrite it. */
data class GithubContent(val content: String, val sha: String)
