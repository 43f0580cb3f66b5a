package com.syvonix.lib.applet.modules.feedback

import com.syvonix.lib.applet.R

/**
 * The kinds of complaint and of malfunction a user can report, each with its title. Its name is
 * what the type list hands the submit screen.
 */
enum class FeedBackTypeItem(val resId: Int) {
    PORNOGRAPHIC(R.string.fin_applet_fdbk_type_pornographic),
    ERR_GUIDE(R.string.fin_applet_fdbk_type_err_guide),
    HARASS(R.string.fin_applet_fdbk_type_harass),
    FAKE(R.string.fin_applet_fdbk_type_fake),
    SMEAR_CAMPAIGN(R.string.fin_applet_fdbk_type_smear_campaign),
    INCONSISTEN_SVR(R.string.fin_applet_fdbk_type_inconsistent_service),
    ILLEGAL_CRIME(R.string.fin_applet_fdbk_type_illegal_crime),
    TORT(R.string.fin_applet_fdbk_type_tort),
    DISINFORMATION(R.string.fin_applet_fdbk_type_disinformation),
    COLL_PRI_INFO(R.string.fin_applet_fdbk_type_collect_private_info),
    REPORT_OTHER(R.string.fin_applet_fdbk_type_report_other),
    CANT_OPEN_APP(R.string.fin_applet_fdbk_type_cant_open),
    APP_FALL_BACK(R.string.fin_applet_fdbk_type_falls_back),
    APP_STUCK(R.string.fin_applet_fdbk_type_stuck),
    WB_SCREE(R.string.fin_applet_fdbk_type_white_screen),
    CRASH(R.string.fin_applet_fdbk_type_crash),
    SURFACE_MIS(R.string.fin_applet_fdbk_type_page_wrong),
    SURFACE_LOAD_SLOW(R.string.fin_applet_fdbk_type_page_slow),
    OTHER(R.string.fin_applet_fdbk_type_other);

    /** What a submission sends as its sub type: the item's name. */
    val key: String get() = name
}
