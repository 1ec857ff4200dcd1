/*
 * Runs the app's GitHub features against a local GithubStub server: device-code login through
 * SecretsViewModel, vault sync by the repository, the sync worker, push messages and logout. Each
 * test instance starts its own stub on a free port. The stub's URL goes into the
 * shadowauth.github.api and shadowauth.github.web system properties, and the app's GitHub clients
 * read these properties; they are cleared after the test. The stub's 1 s poll interval keeps
 * logins short. awaitEvent moves the main looper 500 ms per turn while it drains the view model's
 * events.
 */
package ad.pky.app.shadowauth.github

import ad.pky.app.shadowauth.CleanApp
import ad.pky.app.shadowauth.TestKeys
import ad.pky.app.shadowauth.app
import ad.pky.app.shadowauth.awaitMain
import ad.pky.app.shadowauth.crypto.Pgp
import ad.pky.app.shadowauth.settings
import ad.pky.app.shadowauth.stubs.GithubStub
import ad.pky.app.shadowauth.ui.SecretsViewModel
import ad.pky.app.shadowauth.ui.UiEvent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** Jobs 13-17: GitHub login, sync, hourly and push-triggered sync, and logout, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GithubTest {
    @get:Rule val clean = CleanApp()

    /**
     * Started in the field initialiser, so every test instance gets a fresh stub; a test may
     * replace it, and stopStub stops whichever one is current.
     */
    private var stub = startStub()
    private val repo get() = app.container.repository
    private val store get() = app.container.settingsStore

    /**
     * With interval 1, any poll within 1 s of the previous one gets slow_down.
     */
    private fun startStub(expiresIn: Long = 900) = GithubStub(expiresIn = expiresIn, interval = 1).start().also {
        System.setProperty("shadowauth.github.api", it.url)
        System.setProperty("shadowauth.github.web", it.url)
    }

    @After fun stopStub() {
        stub.stop()
        System.clearProperty("shadowauth.github.api")
        System.clearProperty("shadowauth.github.web")
    }

    /**
     * Takes every queued event with tryReceive and returns the first that is a T and passes
     * accept. Events taken but not matched are dropped, so a later wait cannot see them again.
     */
    private inline fun <reified T : UiEvent> SecretsViewModel.awaitEvent(crossinline accept: (T) -> Boolean = { true }): T =
        awaitMain(Duration.ofMillis(500)) { generateSequence { events.tryReceive().getOrNull() }.filterIsInstance<T>().firstOrNull(accept) }

    /** Links the app as a user approving the device code would, without the view model. */
    private fun linkGithub() = runBlocking {
        val auth = GithubAuth()
        val code = auth.requestDeviceCode()
        stub.approve(code.userCode)
        // A device's first poll has no previous poll to compare, so slow_down cannot apply, and
        // the already approved code yields its token at once.
        val token = (auth.pollOnce(code.deviceCode) as PollResult.Success).token
        store.setGithubToken(token)
        store.setGithubLogin(auth.getLogin(token))
    }

    private fun remoteVault(): VaultData = Gson().fromJson(stub.file(LOGIN, REPO, "vault.json"), VaultData::class.java)

    /**
     * Lists the unique work named shadowauth_github_sync, which is the hourly sync; get blocks
     * until the list is ready.
     */
    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("shadowauth_github_sync").get()

    @Test
    fun loginStoresTheAccountSchedulesSyncAndUploadsTheVault() {
        // Installs the key pair before login, so the sync that follows login can upload the secret
        // alpha.
        TestKeys.install()
        runBlocking { repo.put("alpha", "one") }
        val vm = SecretsViewModel(app)
        vm.startGithubLogin()
        val code = vm.awaitEvent<UiEvent.GithubCode>()
        // The code event carries the stub's verification URL, built from the URL set in the web
        // property.
        assertEquals("${stub.url}/login/device", code.url)
        assertTrue(stub.approve(code.code))
        vm.awaitEvent<UiEvent.GithubLoginSuccess>()
        assertEquals(LOGIN, settings().githubLogin)
        assertTrue(settings().hasGithub)
        // After login the hourly work is enqueued, and the view model later reports Sync complete
        // once the repository exists and holds alpha.
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().single().state)
        vm.awaitEvent<UiEvent.Info> { it.message == "Sync complete" }
        assertTrue(stub.hasRepo(LOGIN, REPO))
        assertEquals(setOf("alpha"), remoteVault().secrets.keys)
    }

    @Test
    fun aDeniedOrExpiredCodeEndsInItsError() {
        val vm = SecretsViewModel(app)
        vm.startGithubLogin()
        // The stub answers the next poll of a denied code with access_denied, which the view model
        // reports as Access denied.
        stub.deny(vm.awaitEvent<UiEvent.GithubCode>().code)
        assertEquals("Access denied", vm.awaitEvent<UiEvent.Error>().message)

        stub.stop()
        // A new stub with a 1 s expiry. After the 1.1 s sleep, every poll gets expired_token,
        // because the stub checks expiry before any other state.
        stub = startStub(expiresIn = 1)
        vm.startGithubLogin()
        vm.awaitEvent<UiEvent.GithubCode>()
        Thread.sleep(1_100)
        assertEquals("Code expired", vm.awaitEvent<UiEvent.Error>().message)
        assertFalse(settings().hasGithub)
    }

    @Test
    fun syncKeepsRemoteOnlySecretsLetsLocalWinAndUploadsOnlyChanges() {
        TestKeys.install()
        linkGithub()
        runBlocking { repo.put("shared", "local value"); repo.put("local-only", "x") }
        // Before the sync, the local side holds shared and local-only, while the remote vault
        // holds a stale shared and a remote-only entry.
        stub.putFile(LOGIN, REPO, "vault.json", Gson().toJson(VaultData(mapOf("shared" to "stale", "remote-only" to "remote ciphertext"))))
        runBlocking { repo.sync() }
        val merged = remoteVault().secrets
        // The merged remote vault is the union of both sides. shared must decrypt with the test
        // key to the local value, and remote-only must now exist locally.
        assertEquals(setOf("shared", "local-only", "remote-only"), merged.keys)
        assertEquals("local value", Pgp.decrypt(merged.getValue("shared"), Pgp.readSecretKey(TestKeys.privateKey), TestKeys.PASSPHRASE))
        assertTrue(runBlocking { repo.exists("remote-only") })

        // A second sync with nothing changed must make no PUT, so the stub's upload count stays
        // the same.
        val uploads = stub.uploads
        runBlocking { repo.sync() }
        assertEquals(uploads, stub.uploads)

        // When the remote file is not valid JSON, the sync must leave it as it is, even with a new
        // local secret to upload.
        stub.putFile(LOGIN, REPO, "vault.json", "not json")
        runBlocking { repo.put("new", "n"); repo.sync() }
        assertEquals("not json", stub.file(LOGIN, REPO, "vault.json"))
    }

    @Test
    fun pollingMapsGithubsAnswers() = runBlocking {
        val auth = GithubAuth()
        val code = auth.requestDeviceCode()
        // The first poll of an unapproved code is Pending. A second poll within the 1 s interval
        // is SlowDown, and an unknown code maps to Failed carrying the stub's error_description.
        assertEquals(PollResult.Pending, auth.pollOnce(code.deviceCode))
        assertEquals(PollResult.SlowDown, auth.pollOnce(code.deviceCode))
        assertEquals(PollResult.Failed("The device_code provided is not valid."), auth.pollOnce("unknown"))
    }

    @Test
    fun theWorkerSucceedsAfterASyncAndRetriesWhenItFails() {
        TestKeys.install()
        linkGithub()
        // doWork is called directly. For a linked account with no secrets, it succeeds and uploads
        // an empty vault.
        assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() })
        assertEquals(emptySet<String>(), remoteVault().secrets.keys)
        stub.stop()
        // With the stub stopped, the sync cannot connect, and the worker asks to be retried.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() })
    }

    @Test
    fun aSyncPushSyncsNowEnqueuesTheHourlyWorkAndOtherPushesDoNot() {
        TestKeys.install()
        linkGithub()
        runBlocking { repo.put("pushed", "p") }
        val service = Robolectric.buildService(ShadowMessagingService::class.java).create().get()
        // A push whose action is not sync enqueues no work.
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "refresh").build())
        assertTrue(syncWork().isEmpty())
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("action", "sync").build())
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().single().state)
        // The file is checked first, so remoteVault is read only once the sync started by the push
        // has uploaded it; awaitMain keeps retrying until then.
        assertEquals(setOf("pushed"), awaitMain { stub.file(LOGIN, REPO, "vault.json")?.let { remoteVault().secrets.keys } })
    }

    @Test
    fun logoutClearsTheAccountAndCancelsTheHourlyWork() {
        linkGithub()
        // Logout runs without keys installed. scheduleSync enqueues the hourly work directly, so
        // logout has work to cancel.
        store.scheduleSync()
        val vm = SecretsViewModel(app)
        vm.logoutGithub()
        vm.awaitEvent<UiEvent.Info> { it.message == "Logged out from GitHub" }
        assertFalse(settings().hasGithub)
        assertEquals("", settings().githubLogin)
        assertEquals(WorkInfo.State.CANCELLED, syncWork().single().state)
    }

    private companion object {
        /**
         * Matches GithubStub's default login, under which the approved token acts.
         */
        const val LOGIN = "octocat"
        const val REPO = "shadowauth-vault"
    }
}
