/*
 * Runs MainActivity in Robolectric tests with a Compose rule, and gives the tests shared helpers.
 * A JUnit RuleChain puts the setup resource around the compose rule. Setup therefore finishes
 * before the activity launches: it resets static singletons, starts StubServer, initialises
 * WorkManager and ML Kit, connects StubDevice, logs in any account, sets the OFFLINE property and
 * runs the subclass hook. During the test, settle is the single polling loop behind waitFor,
 * waitText, menu and startedForResult, while tap and replaceText drive input. After each test both
 * system properties are cleared, so the next test starts online and with no device report.
 */
package com.welnelor.batterymonitoring

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.welnelor.batterymonitoring.data.LiveRepository
import com.welnelor.batterymonitoring.stubs.StubDevice
import com.welnelor.batterymonitoring.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Launches MainActivity against the stand-in server, as the launcher starts it. An [account] is
 * signed in through the app's own repository before launch, so the launch restores its session.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /**
     * Subclasses override this with a user name; null launches the app signed out.
     */
    open val account: String? = null
    /** Hosts the stand-in answers with 503; the update it offers is left out unless a test asks. */
    open val offline = "updates.example"
    /**
     * Runs last in setup, after the session and the OFFLINE property are in place and before
     * launch; subclasses grant permissions, make the app device owner or set StubServer.DEVICE
     * here.
     */
    open fun beforeLaunch() {}

    /**
     * The activity is launched only inside the rule chain, after setup.before has returned.
     */
    val compose = createAndroidComposeRule<MainActivity>()
    private val setup = object : ExternalResource() {
        override fun before() {
            // Lifecycle's factory, WorkManager and ML Kit keep the first Application in static
            // fields; every test has a new one.
            listOf(ViewModelProvider.AndroidViewModelFactory::class.java, WorkManagerImpl::class.java, MlKitContext::class.java).forEach { type ->
                type.declaredFields.filter { it.type == type }.forEach { it.isAccessible = true; it.set(null, null) }
            }
            // Started before savedSession, whose login needs the server to answer.
            StubServer.ensureRunning()
            // What the manifest's start-up and ML Kit providers do on a phone; Robolectric runs no
            // provider.
            WorkManager.initialize(app, Configuration.Builder().build())
            MlKitContext.initializeIfNeeded(app)
            StubDevice.connect(app)
            // Runs only when a subclass names an account, so the restored session exists before
            // the first composition.
            account?.let(::savedSession)
            // StubServer reads this while the activity runs; the value is a comma-separated host
            // list, as RetryRestoreTest shows.
            System.setProperty(StubServer.OFFLINE, offline)
            beforeLaunch()
        }

        // Clears both properties the tests set, so one test's offline hosts or device report
        // cannot carry into the next test in the same JVM.
        override fun after() {
            System.clearProperty(StubServer.OFFLINE)
            System.clearProperty(StubServer.DEVICE)
        }
    }

    /**
     * outerRule makes setup wrap compose: setup.before runs before the activity launches and
     * setup.after after it closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Robolectric gives each test a new Application, which is why setup clears the statics that
     * hold the previous one.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Blocks until login returns; the password is the user name plus "-pass", e.g. "gw" logs in
     * with "gw-pass", against BetaServer.url(app).
     */
    fun savedSession(user: String) = runBlocking { LiveRepository(BetaServer.url(app), app).login(user, "$user-pass") }

    /** Lets the app's network calls and background work run until [done], 20 s at most. */
    fun settle(done: () -> Boolean) {
        // 80 rounds of 250 ms make the 20 s bound; each round first lets Compose go idle, so
        // recompositions from finished calls show before done is checked.
        repeat(80) {
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(250)
        }
        // On timeout, prints the whole semantics tree to depth 99, showing which screen was up,
        // then fails.
        println("SCREEN " + compose.onAllNodes(isRoot()).printToString(99))
        throw AssertionError("not reached in 20 s")
    }

    /**
     * Fetches nodes without asserting, so an absent node keeps the loop polling instead of
     * throwing.
     */
    fun waitFor(matcher: SemanticsMatcher) = settle { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun waitText(text: String) = waitFor(hasText(text, substring = true))

    /**
     * onFirst picks the first match in tree order when a substring appears in several nodes.
     */
    fun node(text: String): SemanticsNodeInteraction = compose.onAllNodes(hasText(text, substring = true)).onFirst()

    fun tag(tag: String): SemanticsNodeInteraction = compose.onAllNodes(hasTestTag(tag)).onFirst()

    /**
     * A failed scroll is ignored because a node outside any scrollable container cannot be
     * scrolled to; waiting for idle lets a scroll finish before the click.
     */
    fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() }; compose.waitForIdle() }.performClick()

    /** Opens the top bar's menu and picks an item once the menu has settled. */
    fun menu(item: SemanticsMatcher) {
        // The four extra 250 ms pauses give the menu about 1 s to finish opening before the item
        // is clicked.
        tag("moreMenu").tap()
        waitFor(item)
        repeat(4) { Thread.sleep(250); compose.waitForIdle() }
        compose.onAllNodes(item).onFirst().performClick()
    }

    /** The activity's view model of type [T], as the app's composables get it. */
    inline fun <reified T : ViewModel> viewModel(): T {
        var model: T? = null
        // onActivity runs the block on the main thread before returning, so model is set; with the
        // activity as owner, ViewModelProvider returns the instance already stored for it.
        compose.activityRule.scenario.onActivity { model = ViewModelProvider(it)[T::class.java] }
        return model!!
    }

    /** The next activity the app started for a result, once it has; those with a [skipped] action aside. */
    fun startedForResult(skipped: Set<String> = emptySet()): Intent {
        var started: Intent? = null
        settle {
            // Each call takes the intent off the shadow's queue, so a skipped intent is consumed
            // and the next round looks at the following one.
            started = shadowOf(compose.activity).nextStartedActivityForResult?.intent?.takeIf { it.action !in skipped }
            started != null
        }
        return started!!
    }

    /**
     * Clearing first makes the new text replace the old instead of appending; the node is looked
     * up again for each action.
     */
    fun replaceText(tag: String, text: String) {
        tag(tag).performTextClearance()
        tag(tag).performTextInput(text)
    }

    /**
     * Checks once without waiting; false if the text is not in the tree at this moment.
     */
    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
