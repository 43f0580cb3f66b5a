@file:JvmName("IntentsKt")
@file:JvmMultifileClass

package com.syvonix.lib.applet.main

import android.content.Context
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackCombineHintActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity

// The feedback screens' starters of IntentsKt (see Intents.kt).

fun Context.startFeedBackAppletActivity(appId: String) {
    startActivity(createIntent(this, FeedBackAppletActivity::class.java, arrayOf("EXTRA_APP_ID" to appId)))
}

fun Context.startFeedBackCombineHintActivity(appId: String) {
    startActivity(createIntent(this, FeedBackCombineHintActivity::class.java, arrayOf("EXTRA_APP_ID" to appId)))
}

fun Context.startFeedBackSubmitActivity(appId: String, type: String, subType: String = "") {
    startActivity(
        createIntent(
            this, FeedBackSubmitActivity::class.java,
            arrayOf("EXTRA_APP_ID" to appId, "QUESTION_TYPE" to type, "QUESTION_SUB_TYPE_KEY" to subType)
        )
    )
}

fun Context.startFeedBackSubmitSuccessActivity(appId: String, type: String) {
    startActivity(createIntent(this, FeedBackSubmitSuccessActivity::class.java, arrayOf("EXTRA_APP_ID" to appId, "QUESTION_TYPE" to type)))
}

fun Context.startFeedBackTypeListActivity(appId: String, type: String) {
    startActivity(createIntent(this, FeedBackTypeListActivity::class.java, arrayOf("EXTRA_APP_ID" to appId, "QUESTION_TYPE" to type)))
}
