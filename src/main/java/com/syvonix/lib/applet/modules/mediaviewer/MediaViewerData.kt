package com.syvonix.lib.applet.modules.mediaviewer

import android.os.Parcel
import android.os.Parcelable

/**
 * One item the media viewer shows: type 1 is an image, 2 a video (shown by its poster); url is a
 * remote address or a local path; showMenu lets the user save it.
 */
class MediaViewerData @JvmOverloads constructor(
    val type: Int,
    val url: String,
    val poster: String? = null,
    val showMenu: Boolean = true,
    val isRemote: Boolean = url.startsWith("http://") || url.startsWith("https://")
) : Parcelable {

    constructor(type: Int, url: String, showMenu: Boolean) : this(type, url, null, showMenu)

    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().orEmpty(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(url)
        dest.writeString(poster)
        dest.writeInt(if (showMenu) 1 else 0)
        dest.writeInt(if (isRemote) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MediaViewerData> {
        override fun createFromParcel(parcel: Parcel): MediaViewerData = MediaViewerData(parcel)

        override fun newArray(size: Int): Array<MediaViewerData?> = arrayOfNulls(size)
    }
}
