/*
 * Matches Build.MANUFACTURER, ignoring case, against a fixed list of makers, each with package and
 * activity pairs for its autostart settings screen, and starts those screens in order until one
 * opens. find picks the entry and getAutoStartPermission walks its screens. The object holds no
 * state beyond the vendors list, so its calls can come in any order.
 */
package callfilter.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/** Finds and opens the autostart settings screen of the phone's maker. */
object AutostartHelper {

    /** A maker and its autostart settings screens (package and activity), the likeliest first. */
    class Autostart(val vendor: String, vararg val screens: Pair<String, String>)

    /**
     * Order matters twice here: find returns the first entry whose vendor matches, and within an
     * entry the screens are tried front to back, so the likeliest screen goes first.
     */
    private val vendors = listOf(
        Autostart("xiaomi",
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        Autostart("huawei",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        Autostart("oppo",
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        Autostart("vivo",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        Autostart("oneplus",
            "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        Autostart("asus",
            "com.asus.mobilemanager" to "com.asus.mobilemanager.autostart.AutoStartActivity",
            "com.asus.mobilemanager" to "com.asus.mobilemanager.entry.FunctionActivity"),
        Autostart("meizu",
            "com.meizu.safe" to "com.meizu.safe.permission.SmartBGActivity")
    )

    /** The phone maker's entry, or null when its autostart settings screen is not known. */
    fun find(): Autostart? = vendors.firstOrNull { it.vendor.equals(Build.MANUFACTURER, ignoreCase = true) }

    /** Starts the first of the maker's autostart screens that can be started. */
    fun getAutoStartPermission(context: Context) {
        // The elvis return ends the call quietly when find gives null, so an unknown maker opens
        // nothing; screens is a vararg array, destructured here into package and class.
        for ((pkg, cls) in find()?.screens ?: return) {
            try {
                // startActivity throws when the named component is absent, and the catch then
                // moves on to the next pair; if every pair throws, nothing starts and no error
                // reaches the caller.
                context.startActivity(Intent().setComponent(ComponentName(pkg, cls)))
                // Stops at the first screen that starts, so the user sees one settings screen, not
                // several.
                return
            } catch (e: Exception) {
                // not on this phone: try the next screen
            }
        }
    }
}
