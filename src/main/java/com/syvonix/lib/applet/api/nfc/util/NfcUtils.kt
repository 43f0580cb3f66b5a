/*
 * Converts Android NFC Tag and NdefMessage objects into JSON for the applet side. Binary fields
 * such as ids, types and payloads are Base64-encoded with NO_WRAP, so the strings carry no line
 * breaks. Tech class names are translated through NfcTechRegistry before they are exposed.
 */
package com.syvonix.lib.applet.api.nfc.util

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64
import com.syvonix.lib.applet.api.nfc.tech.NfcTechRegistry
import org.json.JSONArray
import org.json.JSONObject

internal object NfcUtils {

    @JvmStatic
    fun ndefMessageToJsonArray(message: NdefMessage): JSONArray {
        val ndefArray = JSONArray()
        // Each record becomes one object in the array, in record order. tnf is written as its
        // integer value.
        message.records.forEach {
            val ndef = JSONObject()
            with(ndef) {
                put("id", Base64.encodeToString(it.id, Base64.NO_WRAP))
                put("type", Base64.encodeToString(it.type, Base64.NO_WRAP))
                put("payload", Base64.encodeToString(it.payload, Base64.NO_WRAP))
                put("tnf", it.tnf)
            }
            ndefArray.put(ndef)
        }
        return ndefArray
    }

    @JvmStatic
    fun getTechNames(tag: Tag): Array<String> {
        val arr = mutableListOf<String>()
        // techList holds fully qualified class names. Only those that NfcTechRegistry maps to a
        // non-empty name are kept, in techList order; unregistered techs are dropped.
        tag.techList.forEach {
            NfcTechRegistry.techNames()[it]?.let {
                if (it.isNotEmpty()) arr.add(it)
            }
        }
        return arr.toTypedArray()
    }

    @JvmStatic
    fun tagToJsonObject(tag: Tag): JSONObject {
        val techArray = JSONArray()
        getTechNames(tag).forEach { techArray.put(it) }
        return JSONObject().apply {
            put("id", Base64.encodeToString(tag.id, Base64.NO_WRAP))
            put("techs", techArray)
        }
    }

    @JvmStatic
    fun hasNdefTech(tag: Tag): Boolean {
        // Matches the full class name, which is the form Tag.techList uses.
        return tag.techList.contains(Ndef::class.java.name)
    }

}
