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

// The feedback screens' starters of IntentsKt (see Intents.kt). The feedback screens call them with
// the context first, as plain functions.

/** A category with a list of its own ("dysfunction", "complaint"): its list, whose pick opens the submit screen. */
fun openFeedback(context: Context, appId: String, type: String) {
    startFeedBackTypeListActivity(context, appId, type)
}

/** A category without a list ("proSuggestion"): the submit screen straight away, extra as its sub type. */
fun openFeedbackWithExtra(context: Context, appId: String, type: String, extra: String? = null) {
    startFeedBackSubmitActivity(context, appId, type, extra ?: "")
}

fun startFeedBackAppletActivity(context: Context, appId: String) {
    context.startActivity(createIntent(context, FeedBackAppletActivity::class.java, arrayOf("EXTRA_APP_ID" to appId)))
}

fun startFeedBackCombineHintActivity(context: Context, appId: String) {
    context.startActivity(createIntent(context, FeedBackCombineHintActivity::class.java, arrayOf("EXTRA_APP_ID" to appId)))
}

fun startFeedBackSubmitActivity(context: Context, appId: String, type: String, subType: String = "") {
    context.startActivity(
        createIntent(
            context, FeedBackSubmitActivity::class.java,
            arrayOf("EXTRA_APP_ID" to appId, "QUESTION_TYPE" to type, "QUESTION_SUB_TYPE_KEY" to subType)
        )
    )
}

fun startFeedBackSubmitSuccessActivity(context: Context, appId: String, type: String) {
    context.startActivity(createIntent(context, FeedBackSubmitSuccessActivity::class.java, arrayOf("EXTRA_APP_ID" to appId, "QUESTION_TYPE" to type)))
}

fun startFeedBackTypeListActivity(context: Context, appId: String, type: String) {
    context.startActivity(createIntent(context, FeedBackTypeListActivity::class.java, arrayOf("EXTRA_APP_ID" to appId, "QUESTION_TYPE" to type)))
}
