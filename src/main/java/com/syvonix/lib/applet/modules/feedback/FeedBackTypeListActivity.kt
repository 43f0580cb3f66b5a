/*
 * Shows the sub-types for the feedback category named in the QUESTION_TYPE extra and opens the
 * submit screen for the row tapped. The category chooses both the navigation bar title and which
 * of two fixed companion lists feeds a MultiTypeAdapter. A tap forwards the app id, the category
 * and the tapped item's name to startFeedBackSubmitActivity.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.drakeet.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.startFeedBackSubmitActivity
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.page.view.NavigationBar

internal class FeedBackTypeListActivity : FeedBackBaseActivity() {
    lateinit var navigationBar: NavigationBar
    lateinit var rv_question_types: RecyclerView
    private val adapter = MultiTypeAdapter()

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        rv_question_types = findViewById(R.id.rv_question_types)
        // A missing extra becomes an empty string, which falls through to the complaint title and
        // the complaint list below.
        val type = intent.getStringExtra("QUESTION_TYPE") ?: ""
        val appId = intent.getAppId().orEmpty()
        // Only "dysfunction" and "proSuggestion" get their own titles; any other value, including
        // an empty one, gets the complaint-and-report title.
        val title = when (type) {
            "dysfunction" -> getString(R.string.fin_applet_fdbk_abnormal_function)
            "proSuggestion" -> getString(R.string.fin_applet_fdbk_product_suggestions)
            else -> getString(R.string.fin_applet_fdbk_complaint_and_report)
        }
        navigationBar.setTitle(title)
        rv_question_types.layoutManager = LinearLayoutManager(this)
        // The click lambda captures appId and type as read above, so every row submits under the
        // same app and category and differs only by the item's name.
        adapter.register(FeedBackTypeItem::class.java, FeedBackTypeAdapter(this) {
            startFeedBackSubmitActivity(this, appId, type, it.name)
        })
        // "proSuggestion" is not matched here, so it shows complaintTypes along with every other
        // value that is not "dysfunction".
        val dataList = when (type) {
            "dysfunction" -> dysfunctionTypes
            else -> complaintTypes
        }
        // Items are set before the adapter is attached, so the first layout pass already has all
        // rows.
        adapter.items = dataList
        rv_question_types.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initView runs, because initView looks up both views
        // with findViewById.
        setContentView(R.layout.fin_applet_activity_feedback_type_list)
        initView()
    }

    companion object {
        /**
         * Shared, fixed lists; the order of entries here is the order the rows appear on screen.
         */
        private val complaintTypes = arrayListOf(
            FeedBackTypeItem.PORNOGRAPHIC,
            FeedBackTypeItem.ERR_GUIDE,
            FeedBackTypeItem.HARASS,
            FeedBackTypeItem.FAKE,
            FeedBackTypeItem.SMEAR_CAMPAIGN,
            FeedBackTypeItem.INCONSISTEN_SVR,
            FeedBackTypeItem.ILLEGAL_CRIME,
            FeedBackTypeItem.TORT,
            FeedBackTypeItem.DISINFORMATION,
            FeedBackTypeItem.COLL_PRI_INFO,
            FeedBackTypeItem.REPORT_OTHER
        )
        private val dysfunctionTypes = arrayListOf(
            FeedBackTypeItem.CANT_OPEN_APP,
            FeedBackTypeItem.APP_FALL_BACK,
            FeedBackTypeItem.APP_STUCK,
            FeedBackTypeItem.WB_SCREE,
            FeedBackTypeItem.CRASH,
            FeedBackTypeItem.SURFACE_MIS,
            FeedBackTypeItem.SURFACE_LOAD_SLOW,
            FeedBackTypeItem.OTHER
        )
    }
}
