/*
 * Turns a page's JSON parameter strings into native picker dialogs (single column, multi column,
 * region, time and date) and reports the user's choice back to the page. Each show method parses
 * the parameters, builds RegionNode rows, opens a dialog, and answers callbackId with ok, cancel
 * or fail payloads from the api helpers. The multi-column picker also sends change events while it
 * is open, and it can be refilled through updateMultiPickerView because this object keeps a weak
 * reference to it. Region data is parsed once, from a configured file if that works and otherwise
 * from a bundled asset, and then cached in this object.
 */
package com.syvonix.lib.applet.picker

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiCancelString
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.dialog.DateTimePickerDialog
import com.syvonix.lib.applet.dialog.DateTimePickerDialog2
import com.syvonix.lib.applet.dialog.MultiColumnPickerDialog
import com.syvonix.lib.applet.dialog.RegionPickerDialog
import com.syvonix.lib.applet.dialog.SinglePickerDialog
import com.syvonix.lib.applet.region.RegionModel
import com.syvonix.lib.applet.region.RegionNode
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PickerHelper {

    /**
     * Region cache that the first getRegionModels call fills. Nothing here clears it, so a later
     * change to the configured path has no effect while the process lives.
     */
    private var regionList: List<RegionModel>? = null

    /**
     * Points to the open multi-column dialog so updateMultiPickerView can reach it. It is cleared
     * on cancel or confirm, and being weak it does not by itself keep the dialog alive.
     */
    private var multiPickerRef: WeakReference<MultiColumnPickerDialog>? = null

    /**
     * Single-column picker. The confirm callback reports the chosen row index under "index", and
     * "current" defaults to 0 when absent.
     */
    fun showPickerView(
        context: Context,
        params: String?,
        callbackId: String?,
        pageCore: PageCore
    ) {
        try {
            val json = JSONObject(params ?: "{}")
            // When "array" is missing or is not an array, the method returns without ever
            // answering callbackId.
            val list = json.optJSONArray("array") ?: return
            val current = json.optInt("current")
            val listData = mutableListOf<RegionNode>()
            for (i in 0 until list.length()) {
                // Each entry becomes one row, so numbers or booleans in the array show as their
                // string form.
                listData.add(RegionNode(list.optString(i)))
            }
            val headerText = json.optString("headerText")
            SinglePickerDialog(
                context,
                listData,
                current,
                headerText,
                {
                    pageCore.invokeCallback(callbackId, apiCancelString("showPickerView"))
                },
                { result ->
                    pageCore.invokeCallback(callbackId, apiOk("showPickerView").also { it.put("index", result) }.toString())
                }
            ).show()
        } catch (e: Exception) {
            // Any parse or dialog error ends here and is reported to the page as a fail result.
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("showPickerView"))
        }
    }

    /**
     * Region picker with up to three linked columns. It has no try/catch, so malformed params
     * throw to the caller instead of producing a fail callback, and its cancel and ok payloads
     * carry the name showMultiPickerView.
     */
    fun showRegionPickerView(
        context: Context,
        params: String?,
        callbackId: String?,
        pageCore: PageCore
    ) {
        val json = JSONObject(params ?: "{}")
        val list = json.optJSONArray("array") ?: return
        val current = json.optJSONArray("current") ?: return
        // Passed to the dialog as its level type; "region" is used when the page gives none.
        val type = json.optString("level", "region")
        val regionModels = getRegionModels(context)
        // When the page supplies more first-column entries than there are provinces,
        // its first entry is prepended on every level
        val hasItem = (list.optJSONArray(0)?.length() ?: 0) > regionModels.size
        // Example: with 34 provinces loaded and 35 entries in the page's first column, hasItem is
        // true and that column's first string becomes the extra entry.
        val hasItemStr = if (hasItem) list.optJSONArray(0)?.optString(0) else ""

        if (!hasItemStr.isNullOrEmpty()) {
            // One area object is inserted at index 0 of every city's area list and one city object
            // at index 0 of every province's city list, so index 0 at each level selects the extra
            // entry.
            val areaModel = RegionModel.City.Area(hasItemStr, "", "")
            val cityModel = RegionModel.City(hasItemStr, "", "", mutableListOf(areaModel))
            val provinceModel = RegionModel(hasItemStr, "", "", mutableListOf(cityModel))
            for (v in regionModels) {
                for (m in v.city) {
                    m.area.add(0, areaModel)
                }
                v.city.add(0, cityModel)
            }
            regionModels.add(0, provinceModel)
        }

        // Indexes missing from "current" default to 0.
        val currentPositions = Triple(
            current.optInt(0),
            current.optInt(1),
            current.optInt(2)
        )
        val headerText = json.optString("headerText")
        RegionPickerDialog(
            context,
            type,
            regionModels,
            currentPositions,
            headerText,
            {
                pageCore.invokeCallback(callbackId, apiCancelString("showMultiPickerView"))
            },
            { idx1, idx2, idx3 ->
                val result = JSONArray().put(idx1).put(idx2).put(idx3)
                pageCore.invokeCallback(callbackId, apiOk("showMultiPickerView").also { it.put("current", result) }.toString())
            }
        ).show()
    }

    /**
     * Time picker for "HH:mm" strings. The range falls back to 00:00 through 23:59, and the
     * current value is clamped into it before the dialog opens.
     */
    fun showTimePickerView(
        context: Context,
        params: String?,
        callbackId: String?,
        pageCore: PageCore
    ) {
        try {
            val json = JSONObject(params ?: "{}")
            val range = json.optJSONObject("range")
            val minDate = range?.optString("start") ?: ""
            val maxDate = range?.optString("end") ?: ""
            val currentDate = json.optString("current") ?: ""
            val headerText = json.optString("headerText")
            val listData = mutableListOf<RegionNode>()
            val minTime = TimeUtils.validTime(minDate, "00:00")
            // The bounds are split on ':' and indexed at 0 and 1. A value without a colon throws,
            // and the page receives a fail result.
            val minDateData = minTime.split(":")
            val maxTime = TimeUtils.validTime(maxDate, "23:59")
            val maxDateData = maxTime.split(":")
            // Keep the current time inside the allowed range
            val currentData = TimeUtils.minTime(
                TimeUtils.maxTime(TimeUtils.validTime(currentDate, "00:00"), minTime),
                maxTime
            ).split(":")
            // The hour rows are built from the bounds' hour and minute numbers, so the dialog only
            // offers times inside the range.
            listData.addAll(
                TimeUtils.buildHourList(
                    context,
                    minDateData[0].toInt(),
                    minDateData[1].toInt(),
                    maxDateData[0].toInt(),
                    maxDateData[1].toInt()
                )
            )
            // The preselected labels are the numbers plus localized suffixes. For example, "08"
            // becomes "8" followed by the hour string, which presumably matches the row text built
            // by buildHourList.
            val current = Pair(
                currentData[0].toInt().toString() + context.getString(R.string.fin_time_picker_hour),
                currentData[1].toInt().toString() + context.getString(R.string.fin_time_picker_minute)
            )
            // Cancel and confirm report under the name showDatePickerView, the same name the date
            // picker uses.
            DateTimePickerDialog2(
                context,
                listData,
                current,
                headerText,
                {
                    pageCore.invokeCallback(callbackId, apiCancelString("showDatePickerView"))
                },
                { hour, minute ->
                    val value = "${TimeUtils.padZero(hour)}:${TimeUtils.padZero(minute)}"
                    pageCore.invokeCallback(callbackId, apiOk("showDatePickerView").also { it.put("value", value) }.toString())
                }
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("showDatePickerView"))
        }
    }

    /**
     * Replaces the rows and selection of one column in the open multi-column dialog. When no
     * dialog is referenced, or it has been collected, the method returns without answering
     * callbackId.
     */
    fun updateMultiPickerView(
        context: Context,
        params: String?,
        callbackId: String?,
        pageCore: PageCore
    ) {
        try {
            // The dialog must have been opened by showMultiPickerView first, and it must not have
            // been closed since then.
            val dlg = multiPickerRef?.get() ?: return
            val json = JSONObject(params ?: "{}")
            val array = json.optJSONArray("array") ?: return
            val column = json.optInt("column")
            val current = json.optInt("current")
            val listData = mutableListOf<RegionNode>()
            for (i in 0 until array.length()) {
                listData.add(RegionNode(array.optString(i)))
            }
            dlg.updateColumn(column, current, listData)
            pageCore.invokeCallback(callbackId, apiOkString("updateMultiPickerView"))
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("updateMultiPickerView"))
        }
    }

    /**
     * Multi-column picker whose "array" holds one array per column. A non-array element becomes an
     * empty column.
     */
    fun showMultiPickerView(
        context: Context,
        params: String?,
        callbackId: String?,
        pageCore: PageCore
    ) {
        try {
            val json = JSONObject(params ?: "{}")
            val array = json.optJSONArray("array") ?: return
            val current = json.optJSONArray("current") ?: return
            val listData = mutableListOf<List<RegionNode>>()
            for (i in 0 until array.length()) {
                val el = array.optJSONArray(i) ?: JSONArray()
                val sub = mutableListOf<RegionNode>()
                for (j in 0 until el.length()) {
                    sub.add(RegionNode(el.optString(j)))
                }
                listData.add(sub)
            }
            val currentPositions = mutableListOf<Int>()
            // One start index per column is read from "current", missing ones become 0, and extra
            // entries are ignored.
            for (i in 0 until listData.size) {
                currentPositions.add(current.optInt(i))
            }
            val headerText = json.optString("headerText")
            val dlg = MultiColumnPickerDialog(
                context,
                listData,
                currentPositions,
                headerText,
                { column, value ->
                    pageCore.sendEvent("onMultiPickerViewChange", apiOk("onMultiPickerViewChange").also {
                        it.put("column", column)
                        it.put("current", value)
                    }.toString())
                },
                {
                    // The reference is cleared before the result is sent, so any later update call
                    // becomes a no-op.
                    multiPickerRef = null
                    pageCore.invokeCallback(callbackId, apiCancelString("showMultiPickerView"))
                },
                { value ->
                    multiPickerRef = null
                    pageCore.invokeCallback(callbackId, apiOk("showMultiPickerView").also { it.put("current", value) }.toString())
                }
            )
            // The reference is stored before show so that updates which arrive while the dialog is
            // open can find it. The local dlg keeps the dialog strongly reachable until then.
            multiPickerRef = WeakReference(dlg)
            multiPickerRef?.get()?.show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("showMultiPickerView"))
        }
    }

    /**
     * Loads region data once, trying the configured file first and the bundled asset second; a
     * failure to read the asset propagates. The result is a new outer list, so callers can insert
     * at index 0 without changing the cached list itself.
     */
    private fun getRegionModels(context: Context): MutableList<RegionModel> {
        if (regionList == null) {
            regionList = loadRegionFromFile() ?: loadRegionFromAssets(context)
        }
        return regionList!!.map { it.copy() }.toMutableList()
    }

    /**
     * Date picker. Bounds fall back to 1900-01-01 and 2100-12-31, and "fields" decides whether the
     * result holds the year only, year and month, or the full date.
     */
    fun showDatePickerView(
        activity: Activity,
        params: String?,
        callbackId: String?,
        pageCore: PageCore
    ) {
        try {
            val json = JSONObject(params ?: "{}")
            val range = json.optJSONObject("range")
            val minDate = range?.optString("start") ?: ""
            val maxDate = range?.optString("end") ?: ""
            val currentDate = json.optString("current") ?: ""
            val fields = json.optString("fields") ?: ""
            val headerText = json.optString("headerText")
            val listData = mutableListOf<RegionNode>()
            val minDateStr = DateUtils.validDate(DateUtils.normalizeDate(minDate), "1900-01-01")
            val minDateData = minDateStr.split("-")
            val maxDateStr = DateUtils.validDate(DateUtils.normalizeDate(maxDate), "2100-12-31")
            val maxDateData = maxDateStr.split("-")
            val curDate = DateUtils.normalizeDate(currentDate)
            // Today's date as yyyy-MM-dd is used when the page's current value is not a valid
            // date. Locale.CHINA makes the formatter write ASCII digits.
            val now = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            // Keep the current date inside the allowed range
            val currentDateData = DateUtils.minDate(
                DateUtils.maxDate(DateUtils.validDate(curDate, now), minDateStr),
                maxDateStr
            ).split("-")
            // getOrNull defaults cover date strings with fewer than three parts. A non-numeric
            // part throws NumberFormatException, which leads to a fail callback.
            listData.addAll(
                DateUtils.buildYearList(
                    activity,
                    minDateData.getOrNull(0)?.toInt() ?: 1900,
                    minDateData.getOrNull(1)?.toInt() ?: 1,
                    minDateData.getOrNull(2)?.toInt() ?: 1,
                    maxDateData.getOrNull(0)?.toInt() ?: 2100,
                    maxDateData.getOrNull(1)?.toInt() ?: 12,
                    maxDateData.getOrNull(2)?.toInt() ?: 31
                )
            )

            // The labels drop leading zeros, so a month part "03" becomes "3" followed by the
            // month suffix.
            val current = Triple(
                (currentDateData.getOrNull(0)?.toInt() ?: 1900).toString() + activity.getString(R.string.fin_time_picker_year),
                (currentDateData.getOrNull(1)?.toInt() ?: 1).toString() + activity.getString(R.string.fin_time_picker_month),
                (currentDateData.getOrNull(2)?.toInt() ?: 1).toString() + activity.getString(R.string.fin_time_picker_day)
            )
            DateTimePickerDialog(
                activity,
                listData,
                current,
                fields,
                headerText,
                {
                    pageCore.invokeCallback(callbackId, apiCancelString("showDatePickerView"))
                },
                { year, month, day ->
                    val value = when (fields) {
                        "month" -> "${DateUtils.padZero(year)}-${DateUtils.padZero(month)}"
                        "year" -> "${DateUtils.padZero(year)}"
                        else -> "${DateUtils.padZero(year)}-${DateUtils.padZero(month)}-${DateUtils.padZero(day)}"
                    }
                    pageCore.invokeCallback(callbackId, apiOk("showDatePickerView").also { it.put("value", value) }.toString())
                }
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallback(callbackId, apiFailString("showDatePickerView"))
        }
    }

    /**
     * Returns the region data and a format tag. With type "json" it returns Gson text tagged
     * "json". Otherwise it returns plain text tagged "", one "areaCode name postalCode" line per
     * province, then its cities, then each city's areas. Params that are empty or cannot be parsed
     * are handled as the text case.
     */
    fun buildRegionData(context: Context, params: String?): Pair<String, String> {
        val json = try {
            if (params.isNullOrEmpty()) null else JSONObject(params)
        } catch (e: Exception) {
            null
        }

        if (json?.optString("type") == "json") {
            return Pair(gSon.toJson(getRegionModels(context)), "json")
        }

        val region = getRegionModels(context)
        val buffer = StringBuilder()
        region.forEach { v ->
            buffer.append("${v.areaCode} ${v.name} ${v.postalCode}").append("\n")
            v.city.forEach { w ->
                buffer.append("${w.areaCode} ${w.name} ${w.postalCode}").append("\n")
                w.area.forEach { m ->
                    buffer.append("${m.areaCode} ${m.name} ${m.postalCode}").append("\n")
                }
            }
        }
        // Removes the final newline so the text ends with the last record.
        if (buffer.last() == '\n') {
            buffer.setLength(buffer.length - 1)
        }
        return Pair(buffer.toString(), "")
    }

    private fun loadRegionFromAssets(context: Context): List<RegionModel> {
        // Reads the whole bundled file as UTF-8 and parses it as a list of RegionModel. Errors are
        // not caught here.
        val inputStream = context.assets.open("picker/region.json")
        val rawString = inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        return gSon.fromJson<MutableList<RegionModel>>(rawString, object : TypeToken<MutableList<RegionModel>>() {
        }.type)
    }

    /**
     * Returns null when no path is configured, or when reading or parsing fails (logged as a
     * warning). Either way getRegionModels then falls back to the asset.
     */
    private fun loadRegionFromFile(): List<RegionModel>? {
        return try {
            val regionPath = FinAppEnv.finAppConfig.pickerRegionPath
            if (regionPath.isNullOrEmpty()) {
                return null
            }
            val content = File(FinAppEnv.finAppConfig.pickerRegionPath).readText()
            gSon.fromJson<MutableList<RegionModel>>(content, object : TypeToken<MutableList<RegionModel>>() {
            }.type)
        } catch (e: Exception) {
            FLog.w("PickerHelper", null, e)
            null
        }
    }

}
