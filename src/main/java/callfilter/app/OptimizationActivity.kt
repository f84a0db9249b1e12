/*
 * Walks the user through keeping the app alive in the background: a battery-optimization
 * exemption, vendor autostart settings and a vendor-specific help text. onCreate shows or hides
 * sections from three inputs, which are the PowerManager exemption state, whether
 * AutostartHelper.find() returns a vendor, and the "isApproved" flag in the "Settings"
 * preferences. Confirming autostart writes that flag, and the reset menu item clears it. Most
 * state changes call recreate(), so onCreate runs again and re-reads all three inputs. The help
 * text is fetched on a background thread, and fetchStatusCode probes a URL's HTTP status with
 * short timeouts.
 */
package callfilter.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class OptimizationActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener can use it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * In-memory copy of the "isApproved" preference, reloaded on every onCreate.
     */
    var approved = false

    /**
     * Lowercase names that getVendorHelpUrl accepts as a path segment; anything else maps to an
     * empty segment.
     */
    val knownVendors = setOf(
        "samsung", "xiaomi", "oneplus", "huawei", "oppo", "realme", "vivo", "asus",
        "sony", "lenovo", "motorola", "nokia", "google", "meizu", "wiko", "blackview",
        "tecno", "unihertz", "htc"
    )

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_optimization, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            // Clears the persisted approval and rebuilds the screen so the hidden setup sections
            // and the checkbox appear again.
            R.id.action_reset_confirmation -> {
                approved = false
                this.getSharedPreferences("Settings",
                                          Context.MODE_PRIVATE
                                         )
                    .edit()
                    .putBoolean("isApproved",
                                false
                               )
                    .apply()
                recreate()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Rebuilding on return lets onCreate re-check the battery exemption after the user comes back
     * from a settings screen.
     */
    override fun onRestart() {
        super.onRestart()
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // Inflated without a parent because the swipe layout is later passed to setContentView,
        // which throws if that view already has a parent. R.id.swipeRefresh therefore has to be
        // the root of this layout.
        val view: View = layoutInflater.inflate(R.layout.activity_optimization, null, false)
        val open_battery_settings: Button = view.findViewById(R.id.button50)
        val open_vendor_settings: Button = view.findViewById(R.id.button53)
        // button54 is also bound as refs.nextButton, so both names refer to the same view.
        val next_whitelist_page: Button = view.findViewById(R.id.button54)
        val taskmanager: Button = view.findViewById(R.id.button56)
        val vendor_paragraph: TextView = view.findViewById(R.id.textView24)

        ViewRefs(mainLayout = view.findViewById(R.id.main),
            scrollLayout = view.findViewById(R.id.scroll),
            swipeRefreshLayout = view.findViewById(R.id.swipeRefresh),
            vendorParagraph = view.findViewById(R.id.textView24),
            paragraph2 = view.findViewById(R.id.textView57),
            paragraph3 = view.findViewById(R.id.textView58),
            paragraph3b = view.findViewById(R.id.textView59),
            paragraph4 = view.findViewById(R.id.textView60),
            paragraph5 = view.findViewById(R.id.textView61),
            paragraph6 = view.findViewById(R.id.textView62),
            paragraph6b = view.findViewById(R.id.textView63),
            paragraph6c = view.findViewById(R.id.textView64),
            vendorHelpButton = view.findViewById(R.id.button42),
            nextButton = view.findViewById(R.id.button54),
            checkbox = view.findViewById(R.id.checkBox2)
            )
            .also { refs ->


                setContentView(refs.swipeRefreshLayout)

                // This lookup only works after setContentView. System bar insets become padding,
                // so content drawn edge-to-edge stays clear of the status and navigation bars.
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.swipeRefresh)) { v, insets ->
                    val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                    insets
                }

                supportActionBar?.setDisplayHomeAsUpEnabled(true)

                swipeRefresh = refs.swipeRefreshLayout

                swipeRefresh.setOnRefreshListener { recreate() }

                val sharedPref: SharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE)
                approved = sharedPref.getBoolean("isApproved",
                                                 false
                                                )

                // Start state on every build: the next button stays hidden until the checkbox is
                // ticked.
                refs.nextButton.visibility = View.GONE
                refs.paragraph6.visibility = View.GONE
                refs.checkbox.isChecked = false

                val pm = getSystemService(POWER_SERVICE) as android.os.PowerManager
                // Once the app is exempt, the battery paragraphs and their button are no longer
                // needed.
                if(pm.isIgnoringBatteryOptimizations(packageName)) {
                    refs.paragraph3.visibility = View.GONE
                    refs.paragraph3b.visibility = View.GONE
                    open_battery_settings.visibility = View.GONE
                }
                // Opens the system dialog for this package; openURL drops any failure to start it.
                open_battery_settings.setOnClickListener { v -> openURL("package:$packageName", android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) }

                val autostart = AutostartHelper.find()
                val hasAutoStart = autostart != null
                android.util.Log.d("AutostartHelper", "hasAutostartSettingsForThisDevice => $hasAutoStart (vendor=${autostart?.vendor ?: "unknown"})")

                // With no known autostart screen, every autostart step is hidden, including the
                // checkbox-driven next button.
                if(!hasAutoStart) {
                    refs.paragraph4.visibility = View.GONE
                    refs.paragraph5.visibility = View.GONE
                    refs.paragraph6.visibility = View.GONE
                    refs.paragraph6b.visibility = View.GONE
                    refs.paragraph6c.visibility = View.GONE
                    open_vendor_settings.visibility = View.GONE
                    refs.nextButton.visibility = View.GONE
                }

                // After confirmation only the remaining paragraphs and the task manager button
                // stay visible. This runs after the exemption and autostart checks, so it can hide
                // things those checks left shown.
                if(approved) {
                    refs.paragraph3.visibility = View.GONE
                    refs.paragraph3b.visibility = View.GONE
                    refs.paragraph4.visibility = View.GONE
                    refs.paragraph5.visibility = View.GONE
                    refs.paragraph6.visibility = View.GONE
                    refs.paragraph6b.visibility = View.GONE
                    refs.paragraph6c.visibility = View.GONE
                    refs.checkbox.visibility = View.GONE
                    open_vendor_settings.visibility = View.GONE
                    refs.nextButton.visibility = View.GONE
                    open_battery_settings.visibility = View.GONE
                }

                open_vendor_settings.setOnClickListener { v ->
                    AutostartHelper.getAutoStartPermission(this)
                }

                // Ticking the checkbox is the only way the next button becomes visible; unticking
                // hides it again.
                refs.checkbox.setOnCheckedChangeListener { compoundButton, b ->
                    if (b) {
                        next_whitelist_page.visibility = View.VISIBLE

                    } else {
                        next_whitelist_page.visibility = View.GONE
                    }
                }

                // next_whitelist_page and refs.nextButton are the same view, so the first line of
                // this listener has no visible effect.
                next_whitelist_page.setOnClickListener { v ->

                    refs.nextButton.visibility = View.VISIBLE
                    refs.vendorHelpButton.visibility = View.VISIBLE
                    // Replaces the URL-opening listener set below. After "next", vendorHelpButton
                    // opens the vendor autostart screen and records approval.
                    refs.vendorHelpButton.setOnClickListener {
                        // The flag is written before recreate(), so the rebuilt screen reads
                        // approved = true and hides the setup steps.
                        AutostartHelper.getAutoStartPermission(this)
                        refs.vendorHelpButton.visibility = View.GONE
                        next_whitelist_page.visibility = View.GONE
                        with(sharedPref.edit()) {
                            putBoolean("isApproved", true)
                            apply()
                        }
                        approved = true
                        recreate()
                    }


                }

                taskmanager.setOnClickListener { view ->
                    startActivity(Intent(this, TaskManager::class.java))

                }


                // Placeholder text until the help text loads.
                vendor_paragraph.text = getString(R.string.loading)
                refs.vendorHelpButton.text = getString(R.string.loading)
                // Default listener. It opens whatever String sits in the button's tag and does
                // nothing while the tag is null or not a String. The next-button handler later
                // replaces this listener.
                refs.vendorHelpButton.setOnClickListener { v ->
                    val urlString: String = refs.vendorHelpButton.tag as? String ?: return@setOnClickListener

                    openURL(urlString)
                }

                loadVendorHelp(refs)
            }
    }

    fun getVendorHelpUrl(rawVendorName: String) : String {
        val vendor: String = rawVendorName.lowercase(Locale.US).let { vendorName ->
            when {
                vendorName in knownVendors -> vendorName
                else -> ""
            }
        }

        return "https://dontkillmyapp.com/$vendor"
    }

    /**
     * Catches every Throwable, for example ActivityNotFoundException when no app handles the
     * intent, so a failed launch leaves the screen unchanged.
     */
    fun openURL(url: String, action: String = Intent.ACTION_VIEW) {
        try {
            startActivity(Intent(action,
                                 Uri.parse(url)
                                )
                         )
        } catch (ex: Throwable) {
            // ignored
        }
    }

    fun loadVendorHelp(refs: ViewRefs) {
        // Prefers MANUFACTURER and falls back to BRAND only when MANUFACTURER is null or blank. An
        // empty string results if both are.
        val rawVendor = listOf(Build.MANUFACTURER, Build.BRAND)
            .firstOrNull { !it.isNullOrBlank() }
            .orEmpty()

        // Map manufacturer/brand names to the slug of the vendor help page
        val vendor = rawVendor.lowercase(Locale.US).trim().let { vendorName ->
            when {
                // Branches are tried in order, so a name containing several keys takes the first
                // match. "Redmi" maps to "xiaomi" and "HMD Global" to "nokia". An unlisted
                // "Fair-Phone" drops non-alphanumerics and becomes "fairphone". A name left empty
                // becomes "android".
                vendorName.contains("xiaomi") || vendorName.contains("redmi") || vendorName.contains("poco") -> "xiaomi"
                vendorName.contains("vivo") || vendorName.contains("iqoo") -> "vivo"
                vendorName.contains("zte") || vendorName.contains("nubia") -> "zte"
                vendorName.contains("tcl") || vendorName.contains("alcatel") -> "tcl"
                vendorName.contains("samsung") -> "samsung"
                vendorName.contains("oneplus") -> "oneplus"
                vendorName.contains("oppo") -> "oppo"
                vendorName.contains("realme") -> "realme"
                vendorName.contains("motorola") || vendorName.contains("moto") -> "motorola"
                vendorName.contains("lenovo") -> "lenovo"
                vendorName.contains("google") -> "google"
                vendorName.contains("huawei") -> "huawei"
                vendorName.contains("honor") -> "honor"
                vendorName.contains("sony") -> "sony"
                vendorName.contains("asus") -> "asus"
                vendorName.contains("doogee") -> "doogee"
                vendorName.contains("oukitel") -> "oukitel"
                vendorName.contains("nothing") -> "nothing"
                vendorName.contains("ulefone") -> "ulefone"
                vendorName.contains("cubot") -> "cubot"
                vendorName.contains("crosscall") -> "crosscall"
                vendorName.contains("umidigi") -> "umidigi"
                vendorName.contains("alps") -> "alps"
                vendorName.contains("lava") -> "lava"
                vendorName.contains("itel") -> "itel"
                vendorName.contains("tecno") -> "tecno"
                vendorName.contains("infinix") -> "infinix"
                vendorName.contains("blackview") -> "blackview"
                vendorName.contains("wiko") -> "wiko"
                vendorName.contains("meizu") -> "meizu"
                vendorName.contains("unihertz") -> "unihertz"
                vendorName.contains("htc") -> "htc"
                vendorName.contains("hmd") || vendorName.contains("nokia") -> "nokia"
                vendorName == "lge" || vendorName.contains("lge") || vendorName == "lg" || vendorName.contains("lg electronics") -> "lge"
                else -> vendorName.replace(Regex("[^a-z0-9]+"), "")
            }
        }.ifBlank { "android" }

        // "pt" maps to "pt-br" because it is not in supportedLangs. Any other language outside the
        // set, such as "ja", falls back to "en".
        val userLang = Locale.getDefault().language.lowercase(Locale.US)
        val supportedLangs = setOf("de","es","fr","it","pl","ru","sk","uk")
        val primaryLang = when {
            userLang in supportedLangs -> userLang
            userLang == "pt" -> "pt-br"
            else -> "en"
        }


        // The English URL is passed alongside the localized one, which gives the task a second
        // address to try.
        val primaryUrl = "https://help.phoneguard.example/$primaryLang/$vendor"
        val enUrl = "https://help.phoneguard.example/en/$vendor"

        // Runs on a plain Thread because Android throws NetworkOnMainThreadException for network
        // access on the UI thread.
        val vendorTxtThread = Thread(
            LoadVendorHelpTask(
                activity = this,
                primaryLang = primaryLang,
                vendor = vendor,
                primaryUrl = primaryUrl,
                refs = refs,
                enUrl = enUrl
            )
        )

        vendorTxtThread.start()
    }

    companion object {
        // Returns the HTTP status code of the URL, or -1 if no response could be read
        fun fetchStatusCode(urlString: String): Int {
            // URL() and openConnection() run before the try, so a malformed URL or an I/O error
            // there propagates to the caller instead of returning -1.
            val url = URL(urlString)
            val urlConnection = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                // Each timeout is 2 seconds, so a dead host costs at most about 2 s to connect
                // plus 2 s to read.
                connectTimeout = 2000
                readTimeout = 2000
                requestMethod = "GET"
                // Every status check bypasses the HTTP cache.
                useCaches = false
                setRequestProperty("User-Agent", "Phoneguard.example")
            }

            return try {
                // Reading responseCode sends the request. Any exception, such as a timeout or an
                // unknown host, becomes -1.
                urlConnection.responseCode
            } catch (e: Exception) {
                -1
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                urlConnection.disconnect()
            }
        }


    }
}
