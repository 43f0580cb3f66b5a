/*
 * Holds one feedback attachment entry; every field has a default, so it can be built with no
 * arguments.
 */
package com.syvonix.lib.applet.modules.feedback

internal data class FeedbackQuestionImg(
    val imgPath: String = "",
    val name: String = "",
    val isImg: Boolean = false
)
