/*
 * Ends report uploads with no outcome handling: failures are ignored, and responses are closed to
 * release connections.
 */
package com.syvonix.lib.applet.report

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ReportCallback : Callback {

    override fun onFailure(call: Call, e: IOException) {

    }

    override fun onResponse(call: Call, response: Response) {
        response.close()
    }
}
