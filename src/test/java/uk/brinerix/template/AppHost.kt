package uk.brinerix.template

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import java.lang.reflect.Modifier
import java.net.InetAddress
import java.net.URI
import java.time.Duration
import com.brightcove.player.edge.Catalog
import com.joanzapata.iconify.Iconify
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import uk.brinerix.server.ApiServer
import uk.brinerix.template.api.utils.ApiUtils
import uk.brinerix.template.mvp.base.BasePresenter
import uk.brinerix.template.mvp.login.LoginActivity
import uk.brinerix.template.mvp.player.PlayerActivity
import uk.brinerix.template.mvp.splashscreen.SplashScreenActivity
import uk.brinerix.template.repositories.CmsRepositoryImpl
import uk.brinerix.template.repositories.local.localDatabase
import uk.brinerix.template.utils.SharedPreferencesUtils

/**
 * The app's start under Robolectric, its host here (run by [AppHostRunner], so that the app is
 * created as the merged manifest's application with its providers): the server stand-in on a free
 * loopback port, set through the app's base-url setting once the app is created, and each
 * activity that the app starts, created and resumed in turn as Android would (the one before it
 * paused and stopped, and destroyed when it finished), until one starts no other.
 * [onScreen] sees each screen once it has settled.
 */
class AppHost(private val onScreen: (Activity) -> Unit = {}) : AutoCloseable {

    val server: ApiServer = ApiServer.start()
    val app = RuntimeEnvironment.getApplication()
    /** The screens reached, in order. */
    val screens = mutableListOf<Activity>()
    /** The intents for other apps (a browser's page...), which the host doesn't run, in order. */
    val outside = mutableListOf<Intent>()
    private var current: ActivityController<out Activity>? = null
    /** The screens not yet destroyed, the current one last. */
    private val stack = mutableListOf<ActivityController<out Activity>>()

    init {
        // As in a new process: Robolectric keeps the app's classes, and so their statics, from
        // test to test, and the presenter that the app's classes share would keep the stores of
        // an app before this one.
        val shared = BasePresenter.getInstance()
        val fresh = BasePresenter::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(false)
        for (field in BasePresenter::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }) {
            field.isAccessible = true
            field.set(shared, field.get(fresh))
        }
        // Android names the app's process after its package when the manifest names none;
        // WorkManager runs work only in that process.
        app.applicationInfo.processName = app.applicationInfo.processName ?: app.packageName
        // As on a device online: Robolectric's default network has neither the internet capability
        // nor a validated connection, which work that needs a network waits for.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        connectivity.activeNetwork?.let { network ->
            shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
        }
        // As in a new install: the database object, kept with the classes, would keep the rows of
        // the app before this one (reminders, topics, bookmarks...).
        localDatabase().clearAllTables()
        // The stored api would otherwise be signed out of on the code's own host first.
        SharedPreferencesUtils.setCurrentApi(null)
        ApiUtils.setBaseUrl(server.apiBaseUrl)
        Catalog.setBaseUrl(server.catalogBaseUrl)
        // HTTPS to the hosts that outside SDKs name (a payment service...) goes through this
        // machine, to the server stand-in, which tunnels nowhere: such a call fails here.
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().hostAddress)
        System.setProperty("https.proxyPort", URI(server.apiBaseUrl).port.toString())
    }

    /** Starts [intent], the launcher's by default, and what follows it. Returns the last screen. */
    fun start(intent: Intent = Intent(app, LaunchScreenActivity::class.java)): Activity {
        var next: Intent? = intent
        val before = screens.size
        while (next != null && screens.size - before < MAX_SCREENS) {
            if (next.component == null) {
                outside += next
                break
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            val previous = current?.pause()
            val controller = Robolectric.buildActivity(type, next).setup()
            previous?.stop()
            if (previous?.get()?.isFinishing == true) previous.destroy().also { stack.remove(previous) }
            current = controller
            stack += controller
            screens += controller.get()
            settle { shadowOf(app).peekNextStartedActivity() != null }
            onScreen(controller.get())
            next = shadowOf(app).nextStartedActivity
        }
        return screens.last()
    }

    /** Signs in from the login screen, once the app has loaded its settings: the screen that follows. */
    fun signIn(email: String = "viewer@example.com", password: String = "Viewer-Pass1"): Activity {
        start(Intent(app, SplashScreenActivity::class.java).putExtra("ARG_IGNORE_LOGIN", true))
        val login = start(Intent(app, LoginActivity::class.java))
        login.findViewById<EditText>(R.id.username_tiet)!!.setText(email)
        login.findViewById<EditText>(R.id.password_tiet)!!.setText(password)
        login.findViewById<View>(R.id.login_bt)!!.performClick()
        return follow()
    }

    /**
     * After a click on the current screen: the activities that it starts, or the screen's end
     * (paused, stopped and destroyed, as Android ends it) when it finished without starting one.
     * Returns the last screen.
     */
    fun follow(): Activity {
        settle { shadowOf(app).peekNextStartedActivity() != null }
        shadowOf(app).nextStartedActivity?.let { return start(it) }
        current?.takeIf { it.get().isFinishing }?.let {
            it.pause().stop().destroy()
            current = null
        }
        return screens.last()
    }

    /** Hands [intent] to the current screen, as Android does to a single-task screen. */
    fun deliver(intent: Intent) {
        current!!.newIntent(intent)
    }

    /**
     * The back button (or the current screen's own finish): the current screen finishes and the
     * one under it comes back, with the screen's result when it had asked for one.
     */
    fun back(): Activity {
        val top = stack.removeLast().apply { get().finish() }.pause()
        val under = stack.last().restart()
        runCatching { shadowOf(under.get()).receiveResult(top.get().intent, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent) }
        under.resume()
        top.stop().destroy()
        current = under
        return under.get()
    }

    /** Runs the main looper, while the app's calls reach the server, until [done] or a timeout. */
    fun settle(timeoutMillis: Long = SETTLE_MILLIS, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** Lets time pass on the main looper's clock, which the player plays on. */
    fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets time pass, while the app's calls reach the server, until [done]. */
    fun until(done: () -> Boolean) {
        settle(20_000) { pass(100); done() }
        assertTrue(done())
    }

    /** The source's value, run as the app runs it, with the main looper turning. */
    fun <T : Any> await(source: Single<T>): T {
        var result: Result<T>? = null
        source.subscribeOn(Schedulers.io()).subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        settle(15_000) { result != null }
        return result!!.getOrThrow()
    }

    /** Signs in and picks the main profile, as a new user does. */
    fun signInWithTheMainProfile() {
        val profiles = signIn()
        (find(profiles.window.decorView, "Sample Viewer")!!.parent as View).performClick()
        follow()
    }

    /** What the details screen's play button does for the asset. */
    fun play(assetId: Int): PlayerActivity {
        val asset = await(CmsRepositoryImpl().fetchAssetDetails("en", "android", "phone", "$assetId", null, null, null))
        PlayerActivity.startActivity(screens.last(), asset.dataAsset, false)
        return follow() as PlayerActivity
    }

    /** The device's network goes over [transport] (a NetworkCapabilities.TRANSPORT_), as the app's network callbacks hear. */
    fun useNetwork(transport: Int) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(transport)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
    }

    override fun close() = server.close()

    companion object {
        private const val MAX_SCREENS = 8
        private const val SETTLE_MILLIS = 4000L
        private const val HOUR_MILLIS = 3_600_000L

        /**
         * The stand-in's programmes change on the hour, and the guide's days at midnight: with less
         * than five minutes of the hour left, this waits until the hour has passed, so that the
         * programme on now and the day that is today don't change while a test runs.
         */
        fun awayFromTheHour() {
            val left = HOUR_MILLIS - System.currentTimeMillis() % HOUR_MILLIS
            if (left < 5 * 60_000) Thread.sleep(left + 1000)
        }

        /** The text that an Iconify view shows for [text]: each {fa-...} in it as its glyph. */
        fun icon(text: String) = Iconify.compute(RuntimeEnvironment.getApplication(), text).toString()

        /** The texts that [view] shows, in layout order; with [laidOutOnly], only those of views laid out with a width and a height. */
        fun texts(view: View, laidOutOnly: Boolean = false): List<String> =
            mutableListOf<String>().also { texts(view, laidOutOnly, it) }

        /** The first view under [view] that shows [text], in layout order. */
        fun find(view: View, text: String): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
            else -> null
        }

        /**
         * A tap on [text] under [view]: the view that takes it is the text's nearest parent with a
         * click listener or a button that checks, else (a tab, for one) its nearest clickable parent.
         */
        fun click(view: View, text: String) {
            val found = find(view, text) ?: throw AssertionError("No \"$text\" in ${texts(view)}")
            val parents = generateSequence(found) { it.parent as? View }
            val row = parents.firstOrNull { it.hasOnClickListeners() || it is CompoundButton || it.parent is AdapterView<*> }
            // A row of a list (a popup menu's item...) is tapped through its list.
            (row?.parent as? AdapterView<*>)?.takeIf { !row.hasOnClickListeners() }?.let { it.performItemClick(row, it.getPositionForView(row), 0); return }
            (row ?: parents.first { it.isClickable }).performClick()
        }

        private fun texts(view: View, laidOutOnly: Boolean, out: MutableList<String>) {
            if (view.visibility != View.VISIBLE || (laidOutOnly && (view.width <= 0 || view.height <= 0))) return
            if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), laidOutOnly, out)
        }
    }
}
