package ad.pky.app.shadowauth.github

/** The part of GitHub's user reply the app reads. */
data class GithubUser(val login: String)
