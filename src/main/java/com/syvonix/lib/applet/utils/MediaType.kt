package com.syvonix.lib.applet.utils

/** The kind of media MediaSaver saves to the device's shared media. */
enum class MediaType {
    IMAGE
}
