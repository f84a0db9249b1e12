/*
 * Probes candidate help pages with OptimizationActivity.fetchStatusCode on the calling thread,
 * then posts the chosen URL to the UI thread, where it fills vendorParagraph and vendorHelpButton
 * of the given ViewRefs.
 */
package callfilter.app

/**
 * Finds the help page for the phone's maker: the page in the user's language, else the English
 * one, else the general page of getVendorHelpUrl; then shows it in the setup guide.
 */
class LoadVendorHelpTask(
    private val activity: OptimizationActivity,
    private val primaryLang: String,
    private val vendor: String,
    private val primaryUrl: String,
    private val refs: ViewRefs,
    private val enUrl: String
) : Runnable {

    override fun run() {
        val url = when {
            // Only an exact 200 counts; any other code, including the -1 for a server that does
            // not answer, falls through to the next case.
            OptimizationActivity.fetchStatusCode(primaryUrl) == 200 -> primaryUrl
            // With "en" as the primary language, primaryUrl already was the English page.
            primaryLang != "en" && OptimizationActivity.fetchStatusCode(enUrl) == 200 -> enUrl
            else -> activity.getVendorHelpUrl(vendor)
        }

        // Views may be touched only on the UI thread, so the network probes run first and only the
        // chosen URL crosses over.
        activity.runOnUiThread {
            refs.vendorParagraph.text = activity.getString(R.string.vendor_help, vendor, url)
            refs.vendorHelpButton.text = activity.getString(R.string.vendor_help_button)
            // The tag holds the URL for the button's click handler, which opens it.
            refs.vendorHelpButton.tag = url
        }
    }
}
