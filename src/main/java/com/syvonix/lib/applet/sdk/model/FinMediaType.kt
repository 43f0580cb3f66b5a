package com.syvonix.lib.applet.sdk.model

/** The kind of a media file an applet hands over. */
enum class FinMediaType {
    IMAGE, VIDEO
}
