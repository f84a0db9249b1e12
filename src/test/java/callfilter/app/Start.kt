/*
 * Holds a shared test helper and a smoke test. waitForHelp drains the main looper until the help
 * paragraph leaves its loading text. Start launches the activity named by the launcher intent,
 * waits with that helper, and prints the text of the visible views in R.id.main.
 */
package callfilter.app

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits (30 s at most) until the vendor-help thread has filled textView24. */
fun waitForHelp(activity: Activity) {
    val paragraph = activity.findViewById<TextView>(R.id.textView24)
    // 3000 rounds with a 10 ms sleep give the 30 s bound; when time runs out it returns without
    // failing and leaves the check to the caller.
    repeat(3000) {
        // The help thread posts its result to the main looper, so the looper must be drained
        // before the text can change.
        shadowOf(Looper.getMainLooper()).idle()
        if (paragraph.text != activity.getString(R.string.loading)) return
        Thread.sleep(10)
    }
}

/** Starts the app under Robolectric as Android does and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The intent comes from the manifest, so the test follows whichever activity is declared
        // as the entry point.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        waitForHelp(activity)
        val main = activity.findViewById<ViewGroup>(R.id.main)
        // Only direct children that are shown TextViews are printed, and that includes buttons,
        // which are TextView subclasses.
        for (i in 0 until main.childCount) {
            (main.getChildAt(i) as? TextView)?.takeIf { it.isShown }?.let { println(it.text) }
        }
    }
}
