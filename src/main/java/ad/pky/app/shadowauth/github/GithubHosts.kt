package ad.pky.app.shadowauth.github

/**
 * GitHub's hosts, read on each access. The real hosts are the default; the system properties
 * shadowauth.github.api and shadowauth.github.web point the app at another host, such as the
 * tests' stand-in.
 */
object GithubHosts {
    val api: String get() = System.getProperty("shadowauth.github.api", "https://api.github.com")
    val web: String get() = System.getProperty("shadowauth.github.web", "https://github.com")
}
