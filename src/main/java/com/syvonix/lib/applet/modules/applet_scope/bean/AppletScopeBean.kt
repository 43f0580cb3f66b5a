package com.syvonix.lib.applet.modules.applet_scope.bean

/**
 * One scope of an applet (scope.camera, scope.userLocation ...) and the user's answer to it.
 */
class AppletScopeBean @JvmOverloads constructor(
    val scope: String,
    var status: Status = Status.UNSET
) {

    enum class Status {
        /** Not asked yet. */
        UNSET,
        DISALLOW,
        /** Location only while the applet is in use. */
        ALLOW_WHEN_USING,
        ALLOW;

        fun isAtLeastAllowWhenUsing(): Boolean = this == ALLOW_WHEN_USING || this == ALLOW
    }

    fun isAllow(): Boolean = status == Status.ALLOW || (isLocationScope() && status == Status.ALLOW_WHEN_USING)

    val isDisallow: Boolean
        get() = status == Status.DISALLOW

    fun isLocationScope(): Boolean = scope == SCOPE_USER_LOCATION

    fun isLocationBackgroundScope(): Boolean = scope == SCOPE_USER_LOCATION_BACKGROUND

    companion object {
        const val SCOPE_USER_LOCATION = "scope.userLocation"
        const val SCOPE_USER_LOCATION_BACKGROUND = "scope.userLocationBackground"

        /**
         * The scopes an applet may ask for.
         */
        @JvmField
        val SCOPE_LIST = listOf(
            "scope.userInfo",
            SCOPE_USER_LOCATION,
            SCOPE_USER_LOCATION_BACKGROUND,
            "scope.record",
            "scope.camera",
            "scope.writePhotosAlbum",
            "scope.bluetooth",
            "scope.address",
            "scope.invoice",
            "scope.invoiceTitle",
            "scope.werun"
        )

        /**
         * Scopes decided by the SDK itself: the background location scope follows the location
         * scope and is never stored apart from it by a scope dialog.
         */
        @JvmField
        val INTERNAL_SCOPE_LIST = listOf(SCOPE_USER_LOCATION_BACKGROUND)

        /**
         * The location the applet may use, from the foreground and background location scopes:
         * ALLOW when both are allowed, ALLOW_WHEN_USING when the foreground one is, else the
         * foreground scope's own status.
         */
        @JvmStatic
        fun getCombineLocationScopeStatus(list: List<AppletScopeBean>): Status {
            val location = list.firstOrNull { it.isLocationScope() }?.status ?: Status.UNSET
            val background = list.firstOrNull { it.isLocationBackgroundScope() }?.status ?: Status.UNSET
            return when {
                location.isAtLeastAllowWhenUsing() && background == Status.ALLOW -> Status.ALLOW
                location.isAtLeastAllowWhenUsing() -> Status.ALLOW_WHEN_USING
                background == Status.ALLOW -> location
                else -> location
            }
        }
    }
}
