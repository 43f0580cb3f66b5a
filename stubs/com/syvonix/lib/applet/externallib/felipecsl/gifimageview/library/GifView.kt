// Stands in for the GIF view library's GifView: what a view that plays a GIF offers.
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

interface GifView {
    fun startGif()
    fun stopGif()
    fun getGifHeight(): Int
    fun getGifWidth(): Int
}
