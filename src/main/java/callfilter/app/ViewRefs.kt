package callfilter.app

import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** The views of the layout activity_optimization that the setup guide and its help task use. */
class ViewRefs(
    val mainLayout: LinearLayout,
    val scrollLayout: ScrollView,
    val swipeRefreshLayout: SwipeRefreshLayout,
    val vendorParagraph: TextView,
    val paragraph2: TextView,
    val paragraph3: TextView,
    val paragraph3b: TextView,
    val paragraph4: TextView,
    val paragraph5: TextView,
    val paragraph6: TextView,
    val paragraph6b: TextView,
    val paragraph6c: TextView,
    val vendorHelpButton: Button,
    val nextButton: Button,
    val checkbox: CheckBox
)
