/*
 * Connects the applet's NFC event calls to Android's NFC stack, and reports each result back
 * through the caller's ICallback. startNFCDiscovery turns on foreground dispatch, so a tapped tag
 * reaches onNewIntent. There handleDiscoveredTag reads any NDEF message, emits onNFCDiscovered to
 * the JS bridge and stores the Tag. After that, the tech events turn the stored tag into an
 * NfcTechRegistry wrapper through withAdapterTech, and every tag operation runs through
 * withConnectedTech. Wrapper results are turned into JSON by createResultCallback. The shared
 * state is discovering, discoveredTag and tech, so discovery and a stored tag must come before any
 * connect, transceive or query call.
 */
package com.syvonix.lib.applet.api.nfc

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.nfc.tech.IsoDepWrapper
import com.syvonix.lib.applet.api.nfc.tech.MifareClassicWrapper
import com.syvonix.lib.applet.api.nfc.tech.MifareUltralightWrapper
import com.syvonix.lib.applet.api.nfc.tech.NdefWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcAWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcBWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcFWrapper
import com.syvonix.lib.applet.api.nfc.tech.NfcTechRegistry
import com.syvonix.lib.applet.api.nfc.tech.NfcVWrapper
import com.syvonix.lib.applet.api.nfc.util.NfcUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.containsAction
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * NFC模块
 */
internal class NfcApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * Null when the device has no NFC hardware; isSupportNfc and withAdapter both treat null as
     * "not supported".
     */
    private val nfcAdapter: NfcAdapter? by lazy {
        NfcAdapter.getDefaultAdapter(context)
    }

    /**
     * Targets the host activity's own class with SINGLE_TOP, so a tag dispatched while that
     * activity is on top arrives through onNewIntent instead of starting a new instance.
     */
    private val intent: Intent by lazy {
        Intent(
            context,
            host.activity.javaClass
        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    /**
     * Mutable so that the system can add the discovered tag's extras, such as EXTRA_TAG, to the
     * intent when it fires.
     */
    private val pendingIntent: PendingIntent by lazy {
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
    }

    /**
     * True between a successful startNFCDiscovery and stopNFCDiscovery; onPause and onResume read
     * it to drop and restore foreground dispatch.
     */
    private var discovering = false

    /**
     * Set only at the end of handleDiscoveredTag and cleared by every NFC intent, so operations
     * fail with TAG_NOT_DISCOVERED until a tag has been parsed.
     */
    private var discoveredTag: Tag? = null

    /**
     * Wrapper used by the tag operations; it is replaced by the tech-taking events, cleared by a
     * new tag intent and cleared by a successful NFCClose.
     */
    private var tech: NfcTechRegistry<*>? = null

    /**
     * Every name this module registers with the base API; only the Event names have a branch in
     * invoke.
     */
    override fun apis(): Array<String> = arrayOf(
        NfcTech.IsoDep,
        NfcTech.MifareClassic,
        NfcTech.MifareUltralight,
        NfcTech.Ndef,
        NfcTech.NfcA,
        NfcTech.NfcB,
        NfcTech.NfcF,
        NfcTech.NfcV,
        Event.isSupportNFC,
        Event.startNFCDiscovery,
        Event.stopNFCDiscovery,
        Event.NFCConnect,
        Event.NFCClose,
        Event.NFCGetHistoricalBytes,
        Event.NFCGetAtqa,
        Event.NFCGetMaxTransceiveLength,
        Event.NFCGetSak,
        Event.isNFCTechConnected,
        Event.NFCSetTimeout,
        Event.NFCTransceive,
        Event.writeNdefMessage
    )

    /**
     * These strings are compared with NfcUtils.getTechNames output in withAdapterTech, so they
     * must match that spelling exactly.
     */
    private object NfcTech {
        const val IsoDep = "ISO-DEP"
        const val MifareClassic = "MIFARE Classic"
        const val MifareUltralight = "MIFARE Ultralight"
        const val Ndef = "NDEF"
        const val NfcA = "NFC-A"
        const val NfcB = "NFC-B"
        const val NfcF = "NFC-F"
        const val NfcV = "NFC-V"
    }

    private object Event {
        const val isSupportNFC = "isSupportNFC"
        const val startNFCDiscovery = "startNFCDiscovery"
        const val stopNFCDiscovery = "stopNFCDiscovery"
        const val NFCConnect = "NFCConnect"
        const val NFCClose = "NFCClose"
        const val NFCGetHistoricalBytes = "NFCGetHistoricalBytes"
        const val NFCGetAtqa = "NFCGetAtqa"
        const val NFCGetMaxTransceiveLength = "NFCGetMaxTransceiveLength"
        const val NFCGetSak = "NFCGetSak"
        const val isNFCTechConnected = "isNFCTechConnected"
        const val NFCSetTimeout = "NFCSetTimeout"
        const val NFCTransceive = "NFCTransceive"
        const val writeNdefMessage = "writeNdefMessage"
    }

    /**
     * Routes one event name to its handler; any Throwable thrown while handling is logged and
     * reported as UNKNOWN_ERROR for that event.
     */
    override fun invoke(event: String, data: JSONObject, callback: ICallback) {
        try {
            when (event) {

                Event.isSupportNFC -> isSupportNfc(callback)
                Event.startNFCDiscovery -> startNfcDiscovery(callback)
                Event.stopNFCDiscovery -> stopNfcDiscovery(callback)
                Event.NFCConnect -> {
                    // optString gives an empty string for a missing key, so the emptiness check
                    // also covers an absent "tech".
                    val techStr = data.optString("tech")
                    if (techStr.isNullOrEmpty()) {
                        // Unlike the other branches, this failure carries no error payload.
                        callback.onFail()
                        return
                    }

                    val t = tech
                    // A new wrapper is built unless the same tech is already connected. For
                    // example, with NFC-A connected, a request for "NFC-A" fails with
                    // TECH_ALREADY_CONNECTED, while a request for "ISO-DEP" replaces the wrapper
                    // and connects.
                    if (techStr != t?.getTechName() || t?.isConnected() != true) {
                        // When withAdapterTech returns null it has already reported the failure,
                        // and the elvis return leaves the previous tech untouched.
                        tech = withAdapterTech(event, techStr, callback) ?: return
                        connect(callback)
                    } else {
                        callback.onFail(
                            NfcErrorCode.TECH_ALREADY_CONNECTED.toJson(context, event)
                        )
                    }
                }
                Event.NFCClose -> close(callback)
                Event.NFCGetHistoricalBytes -> getHistoricalBytes(callback)
                Event.NFCGetAtqa -> getAtqa(callback)
                Event.NFCGetMaxTransceiveLength -> {
                    val techStr = data.optString("tech")
                    if (techStr.isNullOrEmpty()) {
                        callback.onFail(
                            NfcErrorCode.INVALID_TECH.toJson(context, event)
                        )
                        return
                    }

                    // Replaces the stored tech with a fresh wrapper from fromTag before querying,
                    // whatever wrapper was held before.
                    tech = withAdapterTech(event, techStr, callback) ?: return
                    getMaxTransceiveLength(callback)
                }
                Event.NFCGetSak -> getSak(callback)
                Event.isNFCTechConnected -> isNfcTechConnected(callback)
                Event.NFCSetTimeout -> {
                    val techStr = data.optString("tech")
                    if (techStr.isNullOrEmpty()) {
                        callback.onFail(
                            NfcErrorCode.INVALID_TECH.toJson(context, event)
                        )
                        return
                    }

                    tech = withAdapterTech(event, techStr, callback) ?: return
                    // optInt yields 0 when "timeout" is missing, and that 0 is passed on
                    // unchanged.
                    setTimeout(data.optInt("timeout"), callback)
                }
                Event.NFCTransceive -> {
                    val techStr = data.optString("tech")
                    if (techStr.isNullOrEmpty()) {
                        callback.onFail(
                            NfcErrorCode.INVALID_TECH.toJson(context, event)
                        )
                        return
                    }

                    tech = withAdapterTech(event, techStr, callback) ?: return
                    // The payload is Base64 text; an invalid string makes decode throw, which the
                    // outer catch reports as UNKNOWN_ERROR.
                    val byteData = data.optString("data")
                    if (byteData.isNullOrEmpty()) {
                        callback.onFail(NfcErrorCode.INVALID_PARAMETER.toJson(context, event))
                        return
                    }
                    val bytes = Base64.decode(byteData, Base64.NO_WRAP)
                    transceive(bytes, callback)
                }
                Event.writeNdefMessage -> {

                    // The three sources are optional, but at least one must be present.
                    val uris = data.optJSONArray("uris")
                    val texts = data.optJSONArray("texts")
                    val records = data.optJSONArray("records")

                    if (uris == null && texts == null && records == null) {
                        callback.onFail(NfcErrorCode.INVALID_PARAMETER.toJson(context, event))
                        return
                    }

                    // The first non-empty array wins in the order uris, texts, records. For
                    // example, uris = [] and texts = ["hi"] selects texts, and all three empty
                    // gives PARSE_NDEF_MSG_FAILED.
                    val writeRecord: JSONArray? =
                        listOf(uris, texts, records).firstOrNull { it?.length() ?: 0 > 0 }

                    if (writeRecord == null) {
                        callback.onFail(NfcErrorCode.PARSE_NDEF_MSG_FAILED.toJson(context, event))
                        return
                    } else {
                        // Builds one NdefRecord per entry of the selected array, using the
                        // encoding that matches that array's kind.
                        val ndefRecords: Array<NdefRecord?>? = when (writeRecord) {
                            uris -> {
                                uris.length().let {
                                    Array<NdefRecord?>(it) { i ->
                                        NdefRecord.createUri(uris.optString(i))
                                    }
                                }
                            }
                            texts -> {
                                texts.length().let {
                                    // A null language makes Android use the default locale's
                                    // language code for each text record.
                                    Array<NdefRecord?>(it) { i ->
                                        NdefRecord.createTextRecord(
                                            null,
                                            texts.optString(i)
                                        )
                                    }
                                }
                            }
                            records -> {
                                records.length().let { length ->
                                    Array<NdefRecord?>(length) { i ->
                                        val obj = records.optJSONObject(i)
                                        val id = Base64.decode(obj.optString("id"), Base64.NO_WRAP)
                                        val type =
                                            Base64.decode(obj.optString("type"), Base64.NO_WRAP)
                                        val payload =
                                            Base64.decode(obj.optString("payload"), Base64.NO_WRAP)
                                        NdefRecord(
                                            NdefRecord.TNF_WELL_KNOWN,
                                            type,
                                            id,
                                            payload
                                        )
                                    }
                                }
                            }
                            else -> null
                        }
                        // Null only from the else branch of the when above.
                        if (ndefRecords == null) {
                            callback.onFail(
                                NfcErrorCode.PARSE_NDEF_MSG_FAILED.toJson(
                                    context, event
                                )
                            )
                            return
                        }
                        writeNdef(ndefRecords, callback)
                    }

                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w(TAG, null, t)
            callback.onFail(NfcErrorCode.UNKNOWN_ERROR.toJson(context, event))
        }
    }

    /**
     * Any tag, tech or NDEF discovery action drops the previous tag and wrapper before the new
     * intent is parsed, so nothing keeps acting on the old tag.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        val action = intent.action
        if (action != null && action.containsAction(
                NfcAdapter.ACTION_TAG_DISCOVERED,
                NfcAdapter.ACTION_TECH_DISCOVERED,
                NfcAdapter.ACTION_NDEF_DISCOVERED
            )
        ) {
            discoveredTag = null
            tech = null
            handleDiscoveredTag(intent)
        }
    }

    /**
     * Foreground dispatch may only be active while the activity is resumed, so it is dropped here
     * while discovering stays true.
     */
    override fun onPause() {
        super.onPause()
        if (discovering) {
            disableForegroundDispatch()
        }
    }

    /**
     * Re-enables dispatch after a pause when discovery is still on.
     */
    override fun onResume() {
        super.onResume()
        if (discovering) {
            enableForegroundDispatch()
        }
    }

    private fun disableForegroundDispatch() {
        nfcAdapter?.disableForegroundDispatch(host.activity)
    }

    private fun enableForegroundDispatch() {
        // Null filters and tech lists route every discovered tag to the host activity.
        nfcAdapter?.enableForegroundDispatch(
            host.activity,
            pendingIntent,
            null,
            null
        )
    }

    /**
     * Reports the stored wrapper's isConnected state; it fails instead when no tag or wrapper is
     * stored.
     */
    private fun isNfcTechConnected(callback: ICallback?) {
        withConnectedTech(Event.isNFCTechConnected, callback) {
            callback?.onSuccess(
                apiOk(Event.isNFCTechConnected).put("connected", it.isConnected())
            )
        }
    }

    /**
     * Checks only that an adapter exists; whether NFC is switched on is checked later, in
     * withAdapter.
     */
    private fun isSupportNfc(callback: ICallback?) {
        when (nfcAdapter) {
            null -> callback?.onFail(apiFail(Event.isSupportNFC))
            else -> callback?.onSuccess(apiOk(Event.isSupportNFC))
        }
    }

    /**
     * Fails if discovery is already running; otherwise it enables dispatch and sets the flag
     * before reporting OK.
     */
    private fun startNfcDiscovery(callback: ICallback?) {
        withAdapter(Event.startNFCDiscovery, callback) {
            if (discovering) {
                callback?.onFail(
                    NfcErrorCode.DISCOVERY_ALREADY_STARTED.toJson(
                        context,
                        Event.startNFCDiscovery
                    )
                )
                return@withAdapter
            }

            enableForegroundDispatch()

            discovering = true
            callback?.onSuccess(
                NfcErrorCode.OK.toJson(context, Event.startNFCDiscovery)
            )
        }
    }

    /**
     * The mirror of startNfcDiscovery: it fails when discovery is not running, otherwise it
     * disables dispatch and clears the flag.
     */
    private fun stopNfcDiscovery(callback: ICallback?) {
        withAdapter(Event.stopNFCDiscovery, callback) {
            if (!discovering) {
                callback?.onFail(
                    NfcErrorCode.DISCOVERY_NOT_STARTED.toJson(
                        context,
                        Event.stopNFCDiscovery
                    )
                )
                return@withAdapter
            }

            disableForegroundDispatch()

            discovering = false
            callback?.onSuccess(
                NfcErrorCode.OK.toJson(context, Event.stopNFCDiscovery)
            )
        }
    }

    /**
     * With a tag but no chosen tech, this falls back to an NFC-A wrapper; an already stored
     * wrapper of any tech is used as it is.
     */
    private fun getSak(callback: ICallback?) {
        discoveredTag?.let {
            if (tech == null) {
                tech = NfcAWrapper.fromTag(it)
            }
        }
        withConnectedTech(Event.NFCGetSak, callback) { tech ->
            tech.getSak(createResultCallback<Short>(Event.NFCGetSak, callback) { json, sak ->
                json.put("sak", sak)
            })
        }
    }

    /**
     * Called right after invoke has stored the new wrapper; the connection result comes back
     * through the wrapper's callback.
     */
    private fun connect(callback: ICallback?) {
        withConnectedTech(Event.NFCConnect, callback) { tech ->
            tech.connect(createResultCallback(Event.NFCConnect, callback))
        }
    }

    /**
     * Uses the same NFC-A fallback as getSak; ATQA bytes are returned Base64 encoded.
     */
    private fun getAtqa(callback: ICallback?) {
        discoveredTag?.let {
            if (tech == null) {
                tech = NfcAWrapper.fromTag(it)
            }
        }
        // NFC-A.技术用于连接兼容 ISO 14443-3A 的 TagTechnology 对象
        withConnectedTech(Event.NFCGetAtqa, callback) { tech ->
            tech.getAtqa(createResultCallback<ByteArray>(Event.NFCGetAtqa, callback) { json, atqa ->
                json.put("atqa", Base64.encodeToString(atqa, Base64.NO_WRAP))
            })
        }
    }

    /**
     * The wrapper supplies the bytes, which are returned Base64 encoded under "histBytes".
     */
    private fun getHistoricalBytes(callback: ICallback?) {
        // 历史字节基本上是ISO/IEC 14443-4中原始卡片构造的描述
        withConnectedTech(Event.NFCGetHistoricalBytes, callback) { tech ->
            tech.getHistoricalBytes(
                createResultCallback<ByteArray>(
                    Event.NFCGetHistoricalBytes,
                    callback
                ) { json, histBytes ->
                    json.put("histBytes", Base64.encodeToString(histBytes, Base64.NO_WRAP))
                }
            )
        }
    }

    /**
     * Returns the stored wrapper's limit under "length".
     */
    private fun getMaxTransceiveLength(callback: ICallback?) {
        // NFC标签通信中数据传送的最大长度
        withConnectedTech(Event.NFCGetMaxTransceiveLength, callback) { tech ->
            tech.getMaxTransceiveLength(
                createResultCallback<Int>(
                    Event.NFCGetMaxTransceiveLength,
                    callback
                ) { json, length ->
                    json.put("length", length)
                }
            )
        }
    }

    /**
     * Checks only that a tag and a wrapper are stored, not that the wrapper is connected; the
     * wrapper's own callback reports any failure from that state.
     */
    private fun withConnectedTech(
        event: String,
        callback: ICallback?,
        action: (tech: NfcTechRegistry<*>) -> Unit
    ) {
        val tag = discoveredTag
        if (tag == null) {
            callback?.onFail(NfcErrorCode.TAG_NOT_DISCOVERED.toJson(context, event))
            return
        }

        val t = tech
        if (t == null) {
            callback?.onFail(
                NfcErrorCode.TECH_NOT_CONNECTED.toJson(context, event)
            )
            return
        }
        action(t)
    }

    /**
     * Checks in order: no adapter gives NOT_SUPPORTED, and NFC switched off gives IS_OFF.
     */
    private fun withAdapter(event: String, callback: ICallback?, action: (adapter: NfcAdapter) -> Unit) {
        val adapter = nfcAdapter
        if (adapter == null) {
            callback?.onFail(NfcErrorCode.NOT_SUPPORTED.toJson(context, event))
            return
        }
        if (!adapter.isEnabled) {
            callback?.onFail(NfcErrorCode.IS_OFF.toJson(context, event))
            return
        }
        action(adapter)
    }

    /**
     * The wrapper is dropped only when close succeeds; on error it stays stored.
     */
    private fun close(callback: ICallback?) {
        withConnectedTech(Event.NFCClose, callback) { tech ->
            tech.close(createResultCallback<Unit>(Event.NFCClose, callback) { _, _ ->
                this.tech = null
            })
        }
    }

    /**
     * Passes the timeout straight to the wrapper, which returns a bare OK.
     */
    private fun setTimeout(timeout: Int, callback: ICallback?) {
        withConnectedTech(Event.NFCSetTimeout, callback) { tech ->
            tech.setTimeout(timeout, createResultCallback(Event.NFCSetTimeout, callback))
        }
    }

    /**
     * Sends raw bytes and returns the reply Base64 encoded under "data".
     */
    private fun transceive(bytes: ByteArray, callback: ICallback?) {
        withConnectedTech(Event.NFCTransceive, callback) { tech ->
            tech.transceive(bytes, createResultCallback<ByteArray>(Event.NFCTransceive, callback) { json, data ->
                json.put("data", Base64.encodeToString(data, Base64.NO_WRAP))
            })
        }
    }

    /**
     * requireNoNulls turns the array into a non-null one and throws if any entry is null.
     */
    private fun writeNdef(records: Array<NdefRecord?>, callback: ICallback?) {
        withConnectedTech(Event.writeNdefMessage, callback) { tech ->
            tech.writeRecords(
                records.requireNoNulls(),
                createResultCallback(Event.writeNdefMessage, callback)
            )
        }
    }

    /**
     * Locks on this instance, so two intents delivered at the same time are parsed one after the
     * other.
     */
    @Synchronized
    private fun handleDiscoveredTag(intent: Intent) {
        val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        if (tag != null) {
            val params = NfcUtils.tagToJsonObject(tag)

            // Reads the NDEF message once, at discovery, and always closes the connection in
            // finally so the tag is released for later NFCConnect calls.
            if (NfcUtils.hasNdefTech(tag)) {
                val ndef: Ndef? = Ndef.get(tag)
                ndef?.let {
                    try {
                        ndef.connect()
                        val ndefMessage = ndef.ndefMessage
                        ndefMessage?.let {
                            // Wraps the message array in an outer array, so "messages" holds a
                            // list of messages.
                            params.put(
                                "messages",
                                JSONArray().put(NfcUtils.ndefMessageToJsonArray(it))
                            )
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        FLog.w(TAG, null, t)
                    } finally {
                        ndef.close()
                    }
                }
            }
            // The tag is stored only after the event is sent, and a missing EXTRA_TAG leaves
            // discoveredTag null.
            host.sendToServiceJSBridge(
                "onNFCDiscovered",
                params.toString(),
                0
            )
            discoveredTag = tag
        }
    }

    /**
     * Needs a stored tag and a tech name that the tag reports, then builds the matching wrapper.
     * For example, requesting "NFC-V" on a tag that lists only NFC-A fails with UNAVAILABLE_TECH,
     * and a listed name that has no branch here fails with INVALID_TECH.
     */
    private fun withAdapterTech(
        event: String,
        techStr: String,
        callback: ICallback?
    ): NfcTechRegistry<*>? {
        val tag = discoveredTag
        if (tag == null) {
            callback?.onFail(
                NfcErrorCode.TAG_NOT_DISCOVERED.toJson(context, event)
            )
            return null
        }

        val techArray = NfcUtils.getTechNames(tag)

        if (!techArray.contains(techStr)) {
            callback?.onFail(NfcErrorCode.UNAVAILABLE_TECH.toJson(context, event))
            return null
        }

        val wrapper = when (techStr) {
            NfcTech.MifareUltralight -> MifareUltralightWrapper.fromTag(tag)
            NfcTech.MifareClassic -> MifareClassicWrapper.fromTag(tag)
            NfcTech.IsoDep -> IsoDepWrapper.fromTag(tag)
            NfcTech.Ndef -> NdefWrapper.fromTag(tag)
            NfcTech.NfcA -> NfcAWrapper.fromTag(tag)
            NfcTech.NfcB -> NfcBWrapper.fromTag(tag)
            NfcTech.NfcF -> NfcFWrapper.fromTag(tag)
            NfcTech.NfcV -> NfcVWrapper.fromTag(tag)
            else -> null
        }

        if (wrapper == null) {
            callback?.onFail(NfcErrorCode.INVALID_TECH.toJson(context, event))
            return null
        }

        return wrapper
    }

    /**
     * Adapts a wrapper result to the JS callback. With no writer, success sends the OK code JSON;
     * with a writer, that writer adds fields to apiOk(event). Errors send errno plus the localized
     * message joined to errMsg with ":", so a null errMsg produces a message ending in ":null".
     */
    private fun <T> createResultCallback(
        event: String,
        callback: ICallback?,
        writer: ((json: JSONObject, t: T) -> Unit)? = null
    ) =
        object : NfcTechRegistry.Callback<T> {

            override fun onSuccess(t: T) {
                if (writer == null) { // T is undefine
                    callback?.onSuccess(
                        NfcErrorCode.OK.toJson(context, event)
                    )
                } else {
                    val json = apiOk(event)
                    writer.invoke(json, t)
                    callback?.onSuccess(json)
                }
            }

            override fun onError(error: NfcErrorCode, errMsg: String?) {
                callback?.onFail(
                    apiFail(event)
                        .put("errno", error.code)
                        .put("errMsg", context.getString(error.messageResId) + ":" + errMsg)
                )
            }
        }

    companion object {
        private const val TAG = "NfcModule"
    }
}
