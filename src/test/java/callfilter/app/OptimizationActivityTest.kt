/*
 * Robolectric tests of OptimizationActivity, the setup guide. Each test sets the maker with
 * ShadowBuild or the battery exemption with the PowerManager shadow, launches the activity, then
 * checks view visibility and the intents it starts. The preferences file Settings, key isApproved,
 * carries the user's confirmation between launches. idle() drains the main looper, so rebuilds the
 * activity posts have run before the checks. The vendor help tests answer the help probes from a
 * local HttpServer, with 200 or 404 chosen by the request path.
 */
package callfilter.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class OptimizationActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity writes the approval to this same file and key, so tests can set it beforehand
     * and read it back afterwards.
     */
    private val settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
    /**
     * Views that are visible only when AutostartHelper.find knows the maker.
     */
    private val autostartStep = listOf(R.id.textView60, R.id.textView61, R.id.button53)
    /**
     * The first screen listed for the maker set in the autostart tests.
     */
    private val xiaomiScreen = "com.miui.permcenter.autostart.AutoStartManagementActivity"

    /**
     * setup() runs the whole create, start and resume sequence, so the guide is fully built;
     * setupGuideOpensWithLoadingHelp stops after create instead.
     */
    private fun launch() = Robolectric.buildActivity(OptimizationActivity::class.java).setup()

    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    private fun Activity.visibility(id: Int) = view<View>(id).visibility

    /**
     * Pops the oldest intent the activity started; each call consumes one, and null means none is
     * left.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Marks this package exempt in the shadow PowerManager; only launches made after this call see
     * the battery step as done.
     */
    private fun setExempt() =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    @Test
    fun setupGuideOpensWithLoadingHelp() {
        // Only create() runs, so the help task has not yet filled in the help paragraph or button,
        // and clicking the button must start nothing.
        val activity = Robolectric.buildActivity(OptimizationActivity::class.java).create().get()
        // The swipe refresh layout must be the root of the content view.
        assertSame(activity.swipeRefresh, activity.view<ViewGroup>(android.R.id.content).getChildAt(0))
        for (id in listOf(R.id.textView57, R.id.button50, R.id.checkBox2, R.id.button56)) {
            assertEquals(View.VISIBLE, activity.visibility(id))
        }
        // button54 stays hidden until the checkbox is ticked.
        assertEquals(View.GONE, activity.visibility(R.id.button54))
        assertEquals("Loading…", activity.view<TextView>(R.id.textView24).text)
        assertEquals("Loading…", activity.view<TextView>(R.id.button42).text)
        activity.view<View>(R.id.button42).performClick()
        assertNull(activity.started())
    }

    @Test
    fun batteryStepRequestsExemptionUntilExempt() {
        val activity = launch().get()
        activity.view<View>(R.id.button50).performClick()
        val intent = activity.started()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        // The data URI names this app's package in the package: scheme.
        assertEquals("package:callfilter.app", intent.dataString)

        // The activity already running is not rebuilt, so the exemption shows only in a new
        // launch.
        setExempt()
        val exempt = launch().get()
        for (id in listOf(R.id.textView58, R.id.textView59, R.id.button50)) assertEquals(View.GONE, exempt.visibility(id))
    }

    @Test
    fun autostartStepOnlyForKnownMakers() {
        // The mixed case exercises the ignoreCase match in find.
        ShadowBuild.setManufacturer("Xiaomi")
        val activity = launch().get()
        for (id in autostartStep) assertEquals(View.VISIBLE, activity.visibility(id))
        activity.view<View>(R.id.button53).performClick()
        // With activity checks off, Robolectric records any explicit intent, so the first pair
        // always wins.
        assertEquals(xiaomiScreen, activity.started().component!!.className)

        // A maker that is absent from the vendors list makes find return null, so the whole step
        // is hidden.
        ShadowBuild.setManufacturer("Acme")
        val unknown = launch().get()
        for (id in autostartStep) assertEquals(View.GONE, unknown.visibility(id))
    }

    @Test
    fun autostartTriesNextScreenWhenFirstIsMissing() {
        ShadowBuild.setManufacturer("HUAWEI")
        val second = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        // checkActivities(true) makes startActivity throw for components the package manager does
        // not know; only the second pair is registered, so the first try fails and
        // getAutoStartPermission falls through to the second.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addActivityIfNotPresent(second)
        val activity = launch().get()
        activity.view<View>(R.id.button53).performClick()
        assertEquals(second, activity.started().component)
    }

    @Test
    fun confirmationSavesApprovalAndHidesSteps() {
        ShadowBuild.setManufacturer("Xiaomi")
        val controller = launch()
        val activity = controller.get()
        val checkbox = activity.view<CheckBox>(R.id.checkBox2)
        checkbox.isChecked = true
        assertEquals(View.VISIBLE, activity.visibility(R.id.button54))
        // Unticking must hide the button again, not just the first tick show it.
        checkbox.isChecked = false
        assertEquals(View.GONE, activity.visibility(R.id.button54))
        checkbox.isChecked = true
        activity.view<View>(R.id.button54).performClick()
        activity.view<View>(R.id.button42).performClick()

        // Only the oldest queued intent is checked, and it must be the maker's autostart screen.
        assertEquals(xiaomiScreen, activity.started().component!!.className)
        assertTrue(settings.getBoolean("isApproved", false))
        // The steps hide only after the posted work has run, so the views are read after idle().
        idle()
        for (id in autostartStep + listOf(R.id.textView58, R.id.textView59, R.id.button50, R.id.checkBox2, R.id.button54)) {
            assertEquals(View.GONE, controller.get().visibility(id))
        }
    }

    @Test
    fun resetConfirmationShowsGuideAgain() {
        // commit() writes synchronously, so the launch below already reads the approval.
        settings.edit().putBoolean("isApproved", true).commit()
        val controller = launch()
        assertEquals(View.GONE, controller.get().visibility(R.id.checkBox2))
        // The reset item clears isApproved at once; the steps reappear only after the looper runs.
        shadowOf(controller.get()).clickMenuItem(R.id.action_reset_confirmation)
        assertFalse(settings.getBoolean("isApproved", true))
        idle()
        assertEquals(View.VISIBLE, controller.get().visibility(R.id.checkBox2))
        assertEquals(View.VISIBLE, controller.get().visibility(R.id.button50))
    }

    @Test
    fun upClosesScreen() {
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        // android.R.id.home is the action bar's up item, and handling it must finish the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun taskManagerButtonOpensTaskManager() {
        val activity = launch().get()
        activity.view<View>(R.id.button56).performClick()
        // The intent started by button56 is fed to a real launch of TaskManager, which checks both
        // where it points and what that screen shows.
        val taskManager = Robolectric.buildActivity(TaskManager::class.java, activity.started()).setup().get()
        val text = taskManager.view<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals(taskManager.getString(R.string.task_manager_text), text.text.toString())
    }

    @Test
    fun refreshAndReturnRebuildTheScreen() {
        val controller = launch()
        setExempt()
        // The refresh listener is private to SwipeRefreshLayout, so reflection reads mListener and
        // calls it as a swipe would; since setExempt ran first, the rebuild must hide button50.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(controller.get().swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertEquals(View.GONE, controller.get().visibility(R.id.button50))

        settings.edit().putBoolean("isApproved", true).commit()
        // restart() runs onRestart and onStart on the stopped activity, and that path must rebuild
        // the guide from the stored approval.
        controller.pause().stop().restart()
        idle()
        assertEquals(View.GONE, controller.get().visibility(R.id.checkBox2))
    }

    @Test
    fun vendorHelpTakesLocalizedThenEnglishPage() {
        val requests = mutableListOf<String>()
        // Port 0 asks the system for a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            // Paths ending in /200 answer 200 and all others 404; -1 sends no body, and every path
            // is recorded in requests.
            exchange.sendResponseHeaders(if (exchange.requestURI.path.endsWith("/200")) 200 else 404, -1)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val activity = launch().get()
        // The activity's own help task must finish first, or it could overwrite the views that the
        // tasks below fill in.
        waitForHelp(activity)
        // The task only uses vendorParagraph and vendorHelpButton.
        val other = activity.view<TextView>(R.id.textView57)
        val refs = ViewRefs(activity.view(R.id.main), activity.view(R.id.scroll), activity.swipeRefresh,
            activity.view(R.id.textView24), other, other, other, other, other, other, other, other,
            activity.view(R.id.button42), activity.view(R.id.button54), activity.view(R.id.checkBox2))
        try {
            // run() is called directly on the test thread, which Robolectric treats as the main
            // thread, so the views are already set when it returns.
            LoadVendorHelpTask(activity, "de", "samsung", "$base/de/200", refs, "$base/en/404").run()
            assertTrue(refs.vendorParagraph.text.contains("samsung"))
            // The click handler opens the tagged URL as the intent's data.
            refs.vendorHelpButton.performClick()
            assertEquals("$base/de/200", activity.started().dataString)

            // The localized page gives 404 and the English one 200, so the English URL is taken.
            LoadVendorHelpTask(activity, "de", "samsung", "$base/de/404", refs, "$base/en/200").run()
            assertEquals("$base/en/200", refs.vendorHelpButton.tag)

            requests.clear()
            // With "en" as the language, only primaryUrl is probed, one request in all, before the
            // fallback from getVendorHelpUrl.
            LoadVendorHelpTask(activity, "en", "samsung", "$base/en/404", refs, "$base/en/404").run()
            assertEquals(listOf("/en/404"), requests)
            assertEquals("https://dontkillmyapp.com/samsung", refs.vendorHelpButton.tag)
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun vendorHelpFallsBackWhenNothingAnswers() {
        ShadowBuild.setManufacturer("Xiaomi")
        val activity = launch().get()
        waitForHelp(activity)
        // The activity's own task for this maker ended in the fallback from getVendorHelpUrl.
        assertEquals("https://dontkillmyapp.com/xiaomi", activity.view<View>(R.id.button42).tag)
        // Starting and then stopping the server leaves a port with no listener, and
        // fetchStatusCode turns the refused connection into -1 instead of throwing.
        val closed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start(); stop(0) }
        assertEquals(-1, OptimizationActivity.fetchStatusCode("http://127.0.0.1:${closed.address.port}/"))
        // The maker name is lowercased into the URL, and an unknown maker gets the general page.
        assertEquals("https://dontkillmyapp.com/samsung", activity.getVendorHelpUrl("SamSung"))
        assertEquals("https://dontkillmyapp.com/", activity.getVendorHelpUrl("acme"))
    }
}
