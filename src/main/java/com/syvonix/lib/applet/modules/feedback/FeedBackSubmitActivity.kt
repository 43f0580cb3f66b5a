/*
 * Runs the feedback form for one applet: it reads the feedback type and subtype from the intent,
 * lays out the form for complaint, dysfunction or proSuggestion, and posts a FeedbackReq through
 * NetDiskManager. Images picked through ImageHandler come back to uploadCallback and are uploaded
 * one after another. Each uploaded image is kept in imageItems with its upload id and local path,
 * and a trailing placeholder slot stays while fewer than four are held. When the log checkbox is
 * ticked, today's logs are zipped and uploaded first and the returned id goes into the request; a
 * failed log upload still submits, with an empty log. The uploading flag blocks repeat submits
 * until a submit fails, and a successful submit opens the success screen and finishes the feedback
 * activities through FeedBackBaseActivity.finishAll.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.callback.ActivityApiCallback
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.drakeet.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.startFeedBackCombineHintActivity
import com.syvonix.lib.applet.main.startFeedBackSubmitSuccessActivity
import com.syvonix.lib.applet.main.startMediaViewerActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.feedback.image.ChooseImageCallback
import com.syvonix.lib.applet.modules.feedback.image.ImageChooseFile
import com.syvonix.lib.applet.modules.feedback.image.ImageHandler
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.netdisk.UploadResponse
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.utils.AppInfoUtils
import com.syvonix.lib.applet.utils.AsyncChain
import com.syvonix.lib.applet.widget.LoadingDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclass of FeedBackBaseActivity, whose finishAll closes the feedback activities after a
 * successful submit.
 */
internal class FeedBackSubmitActivity : FeedBackBaseActivity() {

    /**
     * Feedback category from the QUESTION_TYPE extra. It is empty when the extra is missing; then
     * no branch in setupViews matches, and validation takes the complaint-style else branch.
     */
    private lateinit var type: String

    private lateinit var appId: String

    /**
     * Name passed to FeedBackTypeItem.valueOf; it is not looked up for proSuggestion.
     */
    private var subTypeKey: String = ""

    /**
     * Stays null for proSuggestion, so the request carries an empty subType for that type.
     */
    private var subType: FeedBackTypeItem? = null

    /**
     * Created in readIntentExtras; it opens the image picker and receives the picker's activity
     * results.
     */
    private var feedbackHelper: ImageHandler? = null

    // Trailing "add image" slot shown while fewer than four images are attached
    private val placeholderItem = FeedbackQuestionImg()

    /**
     * The placeholder sits last whenever it is present, so image positions here match positions in
     * the filtered image list that previewImage builds.
     */
    private val imageItems: MutableList<FeedbackQuestionImg> = mutableListOf(placeholderItem)

    /**
     * Bounds both the picker count and the list size; updateImageCount shows the same 4 as a
     * literal.
     */
    private val maxImages = 4

    /**
     * Set when a submit starts and cleared only when the feedback request fails, so taps during an
     * upload send nothing; after a success the screen is finished.
     */
    private var uploading = false

    private lateinit var navigationBar: NavigationBar
    private lateinit var imageRecycler: RecyclerView
    private lateinit var typeTitle: TextView
    private lateinit var subtypeTitle: TextView
    private lateinit var contentEdit: EditText
    private lateinit var contentCount: TextView
    private lateinit var imageCount: TextView
    private lateinit var contactEdit: EditText
    private lateinit var contactCount: TextView
    private lateinit var allowCheckBox: CheckBox
    private lateinit var submitButton: TextView
    private lateinit var imageTitle: TextView
    private lateinit var complaintDesc: TextView
    private lateinit var appInfoLayout: View
    private lateinit var allowPlatformLayout: View
    private lateinit var appIcon: ImageView
    private lateinit var appName: TextView
    private lateinit var logCheckBox: CheckBox
    private lateinit var combineHint: TextView

    private val imageAdapter = MultiTypeAdapter()

    /**
     * Falls back to the global context when none is registered for appId. appConfig below uses
     * the same fallback.
     */
    private val finContext: FinContext? by lazy { FinAppEnv.getFinContext(appId) ?: FinAppEnv.finContext }
    /**
     * Relies on the null check in onCreate having finished the activity before any caller gets
     * here.
     */
    private fun getFinContextChecked() = finContext!!
    private val appConfig: AppConfig by lazy { finContext?.appConfig!! }
    /**
     * Supplies the writable directory that previewImage hands to the media viewer.
     */
    private val storeDirProvider: AppletStoreDirProvider by lazy { AppletStoreDirProvider.createByAppConfig(this, appConfig) }

    private var loadingDialog: LoadingDialog? = null

    /**
     * Log zip and upload chain; onDestroy cancels it, and the chain's onComplete clears it.
     */
    private var uploadTask: AsyncTask<*, *, *>? = null

    /**
     * Receives picker results from both chooseImage and onActivityResult, filters them and starts
     * the sequential uploads.
     */
    private val uploadCallback = object : ChooseImageCallback(this, maxImages) {

        override fun handleFailure(result: JSONObject) {
        }

        override fun handleImages(images: List<ImageChooseFile>, isOverLimit: Boolean) {
            // Example: with two images held, the picker allows 2. Choosing more sets isOverLimit,
            // and only the limit toast appears; the size toast is skipped even when some files are
            // too large.
            if (isOverLimit) {
                showToast(getString(R.string.fin_applet_fdbk_report_img_choose_limit))
            }
            if (!isOverLimit) {
                val margin = images.any { it.isOver() }
                if (margin) {
                    showToast(getString(R.string.fin_applet_fdbk_report_four_most_one_10mb))
                }
            }
            // Oversized files are dropped in either case; if none remain, no dialog is shown and
            // nothing is uploaded.
            val files = images.filter { !it.isOver() }.map { it.file }
            if (files.isEmpty()) {
                return
            }
            showLoadingDialog(R.string.fin_applet_fdbk_report_img_uploading)
            // No callback is passed here, so the callback calls inside uploadImages do nothing on
            // this path.
            uploadImages(files, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards picker results to ImageHandler, which reports them through uploadCallback.
        feedbackHelper?.onActivityResult(requestCode, resultCode, data, uploadCallback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // appId must be set before finContext is read, because finContext's lazy initializer uses
        // appId.
        appId = intent.getAppId() ?: ""
        if (appId.isEmpty()) {
            finish()
            return
        }
        // This first access evaluates the lazy finContext; finishing here keeps later
        // getFinContextChecked calls from meeting null.
        if (finContext == null) {
            finish()
            return
        }

        setContentView(R.layout.fin_applet_activity_feedback_submit)

        // Order matters: setupViews branches on type and wires listeners to the views, so both
        // must be ready first.
        readIntentExtras()
        initView()
        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the log zip and upload if the screen closes mid-submit, and dismisses the dialog
        // so it does not outlive its window.
        uploadTask?.cancel(true)
        uploadTask = null
        dismissLoadingDialog()
    }

    private fun chooseImage() {
        val params = JSONObject().apply {
            put("sourceType", JSONArray().apply { put("album") })
            // Asks only for the remaining slots; with one image held, count is 3.
            put("count", maxImages - countSelectedImages())
            put("appId", appId)
        }
        feedbackHelper?.chooseImage("chooseImage", params, ActivityApiCallback(this, uploadCallback))
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun setupViews() {
        // The log checkbox appears only when logging is on and this applet has log files.
        logCheckBox.visibility = if (isLogEnabled()) View.VISIBLE else View.GONE

        contentEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Counter only; the 240 limit is displayed, not enforced here.
                contentCount.text = "${s?.length ?: 0}/240"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        contactEdit.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only single-byte characters are accepted; the first other one is removed
                if (s != null && s.isNotEmpty()) {
                    val match = Regex("[^\\x00-\\xff]").find(s)
                    if (match != null) {
                        val range = match.range
                        val index = range.first
                        val temp = s.toString()
                        val newTemp = temp.substring(0, index) + temp.substring(index + 1, temp.length)
                        contactEdit.setText(newTemp)
                        contactEdit.setSelection(index)
                        showToast(getString(R.string.fin_applet_fdbk_report_contact_rule_limit))
                    }
                }
                // Reads from the field rather than from s, so the count reflects the text after
                // any removal.
                contactCount.text = "${contactEdit.text.length}/30"
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })

        combineHint.setOnClickListener {
            // Clicks are disabled for 500 ms so a double tap cannot open the hint screen twice.
            it.isClickable = false
            startFeedBackCombineHintActivity(this, appId)
            it.postDelayed({ it.isClickable = true }, 500)
        }

        // Default title for dysfunction; complaint and proSuggestion replace it, and the final
        // value titles the navigation bar.
        var submitResId = R.string.fin_applet_fdbk_abnormal_function

        when (type) {
            "complaint" -> {
                // Complaint shows the applet's icon and name and keeps submit disabled until the
                // permission checkbox is ticked.
                appInfoLayout.visibility = View.VISIBLE
                complaintDesc.visibility = View.VISIBLE
                allowPlatformLayout.visibility = View.VISIBLE
                submitButton.isEnabled = false

                allowCheckBox.setOnCheckedChangeListener { _, isChecked ->
                    submitButton.isEnabled = isChecked
                }

                submitResId = R.string.fin_applet_fdbk_complaint_and_report

                typeTitle.text = getString(R.string.fin_applet_fdbk_report_obj_title)
                subType?.let {
                    subtypeTitle.text = getString(it.resId)
                }
                contentEdit.hint = getString(R.string.fin_applet_fdbk_report_content_hint)
                imageTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_must)

                loadImage(this, appIcon, getFinContextChecked().finAppInfo.appAvatar)
                appName.text = getFinContextChecked().finAppInfo.appTitle
            }
            "dysfunction" -> {
                appInfoLayout.visibility = View.GONE
                complaintDesc.visibility = View.GONE
                allowPlatformLayout.visibility = View.GONE
                submitButton.isEnabled = true

                typeTitle.text = getString(submitResId)
                subType?.let {
                    subtypeTitle.text = getString(it.resId)
                }
                contentEdit.hint = getString(R.string.fin_applet_fdbk_report_content_hint2)
                imageTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_no_need)
            }
            "proSuggestion" -> {
                appInfoLayout.visibility = View.GONE
                complaintDesc.visibility = View.GONE
                allowPlatformLayout.visibility = View.GONE
                submitButton.isEnabled = true

                submitResId = R.string.fin_applet_fdbk_product_suggestions

                typeTitle.text = ""
                // proSuggestion has no type heading, so this row is collapsed and the subtitle row
                // shows the category name instead.
                typeTitle.height = 0
                subtypeTitle.text = getString(submitResId)
                contentEdit.hint = getString(R.string.fin_applet_fdbk_report_content_hint2)
                imageTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_no_need)
            }
        }

        submitButton.setOnClickListener {
            it.isClickable = false
            // dysfunction and proSuggestion need at least 10 characters. Every other type,
            // complaint included, needs non-empty text and at least one uploaded image. For
            // example, 9 characters under dysfunction shows a toast and submits nothing.
            val isValid = when (type) {
                "dysfunction" -> {
                    if (contentEdit.text.toString().length < 10) {
                        showToast(getString(R.string.fin_applet_fdbk_report_description_not_less_than_10_words))
                        false
                    } else {
                        true
                    }
                }
                "proSuggestion" -> {
                    if (contentEdit.text.toString().length < 10) {
                        showToast(getString(R.string.fin_applet_fdbk_report_suggestion_not_less_than_10_words))
                        false
                    } else {
                        true
                    }
                }
                else -> {
                    if (contentEdit.text.toString().isEmpty()) {
                        showToast(getString(R.string.fin_applet_fdbk_report_content_hint))
                        false
                    } else if (countSelectedImages() < 1) {
                        showToast(getString(R.string.fin_applet_fdbk_report_need_evidence_img))
                        false
                    } else {
                        true
                    }
                }
            }
            if (isValid) {
                if (!uploading) {
                    uploading = true
                    // With the log box ticked, the submit waits for the log upload. uploadLogFile
                    // reports its failures as success with an empty string, so a failed log upload
                    // still leads to a submit with no log.
                    if (isLogChecked()) {
                        uploadLogFile(object : FinSimpleCallback<String>() {
                            override fun onSuccess(data: String) {
                                super.onSuccess(data)
                                submitFeedback(data)
                            }
                        })
                    } else {
                        submitFeedback()
                    }
                }
            }
            // Clicks come back after 500 ms whether or not validation passed.
            it.postDelayed({ it.isClickable = true }, 500)
        }

        navigationBar.setTitle(getString(submitResId))

        // Three-column grid; the adapter's first lambda handles taps (preview or pick) and the
        // second handles deletions.
        imageRecycler.layoutManager = GridLayoutManager(this, 3)
        imageAdapter.register(FeedbackQuestionImg::class.java, FeedBackImageAdapter(this, { item ->
            if (item.isImg) {
                previewImage(item)
            } else {
                chooseImage()
            }
        }, { item ->
            if (item.isImg) {
                imageItems.remove(item)
                // Restores the add slot when a full set of four drops to three; with fewer images
                // the placeholder is still present, so the check skips. Example: four images,
                // delete one, and the list becomes three images plus the placeholder.
                if (imageItems.size == maxImages - 1 && !imageItems.contains(placeholderItem)) {
                    imageItems.add(placeholderItem)
                }
                imageAdapter.notifyDataSetChanged()
                updateImageCount()
            }
        }))
        // The adapter shares this list, so later edits to imageItems show after
        // notifyDataSetChanged.
        imageAdapter.items = imageItems
        imageRecycler.adapter = imageAdapter
    }

    private fun readIntentExtras() {
        type = intent.getStringExtra("QUESTION_TYPE") ?: ""
        subTypeKey = intent.getStringExtra("QUESTION_SUB_TYPE_KEY") ?: ""
        // proSuggestion carries no subtype key, so no lookup is done for it.
        if (type != "proSuggestion") {
            subType = FeedBackTypeItem.valueOf(subTypeKey)
        }
        // Needs appConfig, which needs finContext, so this must run after the checks in onCreate.
        feedbackHelper = ImageHandler(this, getFinContextChecked(), appConfig)
    }

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        imageRecycler = findViewById(R.id.rv_question_imgs)
        typeTitle = findViewById(R.id.tv_type_title)
        appInfoLayout = findViewById(R.id.ll_app_info)
        allowPlatformLayout = findViewById(R.id.ll_allow_platform)
        appIcon = findViewById(R.id.iv_app_icon)
        appName = findViewById(R.id.tv_app_name)
        subtypeTitle = findViewById(R.id.tv_subtype_title)
        contentEdit = findViewById(R.id.et_content)
        contentCount = findViewById(R.id.tv_content_count)
        imageCount = findViewById(R.id.tv_img_count)
        contactEdit = findViewById(R.id.et_contact)
        contactCount = findViewById(R.id.tv_contact_count)
        allowCheckBox = findViewById(R.id.cb_allow)
        combineHint = findViewById(R.id.tv_combine_hint)
        submitButton = findViewById(R.id.btnSubmit)
        imageTitle = findViewById(R.id.tv_img_title)
        complaintDesc = findViewById(R.id.tv_com_desc)
        logCheckBox = findViewById(R.id.cb_log)
    }

    private fun countSelectedImages(): Int {
        // The placeholder has isImg false, so it is not counted.
        return imageItems.count { it.isImg }
    }

    /**
     * The ticked state counts only while the box is shown, that is, when logging applies.
     */
    private fun isLogChecked(): Boolean = isLogEnabled() && logCheckBox.isChecked

    private fun updateImageCount() {
        imageCount.text = "${countSelectedImages()}/4"
    }

    private fun isLogEnabled(): Boolean {
        if (!FLog.isEnableLog()) {
            return false
        }
        // A null file list counts as having no logs.
        return FLog.getLogFiles(appId)?.isNotEmpty() ?: false
    }

    /**
     * Builds the toast from a custom layout with a long duration, centred unless another gravity
     * is given.
     */
    private fun showToast(content: String, gravity: Int = Gravity.CENTER) {
        val toast = Toast(this)
        val view = LayoutInflater.from(this).inflate(R.layout.fin_applet_feedback_toast_view, null)
        val textView: TextView = view.findViewById(R.id.toast_text)
        textView.text = content
        toast.view = view
        toast.setGravity(gravity, 0, 0)//显示位置
        toast.duration = Toast.LENGTH_LONG//显示时长(内置两种)
        toast.show()
    }

    private fun showLoadingDialog(resId: Int) {
        // Replaces any open dialog, so only one loading dialog is tracked at a time.
        dismissLoadingDialog()
        loadingDialog = LoadingDialog(this, appConfig).setMessage(resId)
        loadingDialog?.show()
    }

    private fun submitFeedback(logUrl: String = "") {
        // screenShot joins the upload ids (imgPath) of the images with commas; local paths stay
        // out of the request. For example, ids a and b give "a,b".
        val req = FeedbackReq(
            type = type,
            subType = subType?.key ?: "",
            desc = contentEdit.text.toString(),
            screenShot = imageItems.filter { it.isImg && it.imgPath.isNotEmpty() }.joinToString(",") { it.imgPath },
            appId = appId,
            appName = getFinContextChecked().finAppInfo.appTitle,
            bindName = AppInfoUtils.getVersionName(this) ?: "",
            appVersion = getFinContextChecked().finAppInfo.appVersion,
            sdkVersion = "2.48.1",
            sysType = getAndroidSystemVersion(),
            deviceBrand = Build.BRAND,
            deviceModel = Build.MODEL,
            contactWay = contactEdit.text.toString(),
            xLog = logUrl
        )
        // On success, the success screen opens and the feedback activities close. On failure, a
        // toast shows and uploading is cleared so the user can submit again. Both paths switch to
        // the UI thread.
        NetDiskManager.getInstance().submitFeedback(getFinContextChecked().finAppInfo.finStoreConfig, req, {
            runOnUiThread {
                startFeedBackSubmitSuccessActivity(this, appId, type)
                FeedBackBaseActivity.finishAll()
            }
        }, {
            runOnUiThread {
                showToast(getString(R.string.fin_applet_service_exception_message))
                uploading = false
            }
        })
    }

    private fun previewImage(item: FeedbackQuestionImg) {
        // The preview uses each image's local file, whose absolute path is stored in name.
        val media = ArrayList(imageItems.filter { it.isImg }.map {
            MediaViewerData(type = 1, url = it.name, isRemote = true)
        })
        // indexOf on imageItems gives the same index as in the filtered list, because the
        // placeholder, if present, is last.
        val index = imageItems.indexOf(item)
        startMediaViewerActivity(appId, media, index, storeDirProvider.getDirForWrite().absolutePath)
    }

    private fun uploadLogFile(callback: FinCallback<String>) {
        uploadTask = AsyncChain
            .start {
                // The archive is named by date, so an earlier zip from the same day is deleted and
                // recreated before zipping.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                val target = File(getExternalFilesDir(null), "log-$today.zip")
                if (!target.exists()) {
                    target.createNewFile()
                } else {
                    target.delete()
                    target.createNewFile()
                }
                // A failed zip yields null, which the next step turns into an empty log id.
                if (FLog.zipCurrentAppLogFile(appId, target)) {
                    return@start target
                } else {
                    return@start null
                }
            }
            .then { ar: File? ->
                if (ar == null) {
                    callback.onSuccess("")
                } else {
                    // The zip is deleted after the upload either way. An upload error still
                    // reports success with an empty id, so the feedback goes out without a log.
                    NetDiskManager.getInstance().compatUploadFile(this, getFinContextChecked().finAppInfo.finStoreConfig, ar, object : FinSimpleCallback<UploadResponse>() {
                        override fun onSuccess(data: UploadResponse) {
                            ar.delete()
                            runOnUiThread {
                                callback.onSuccess(data.id)
                            }
                        }

                        override fun onError(code: Int, msg: String?) {
                            FLog.e("FeedBackSubmitActivity", "upload file failed, code: $code msg: $msg")
                            ar.delete()
                            runOnUiThread {
                                callback.onSuccess("")
                            }
                        }
                    })
                }
            }
            .onError {
                // An exception anywhere in the chain also ends in an empty log id.
                callback.onSuccess("")
            }
            .onComplete {
                // Clearing the field means onDestroy does not cancel a chain that has already
                // finished.
                uploadTask = null
            }
            .build()
    }

    private fun uploadImages(files: List<File>, index: Int, callback: FinCallback<String>? = null) {
        // Uploads one file at a time and recurses only on success, so images are added in the
        // order they were picked.
        if (files.isEmpty() || index >= files.size) {
            return
        }
        val file = files[index]
        NetDiskManager.getInstance().compatUploadFile(this, getFinContextChecked().finAppInfo.finStoreConfig, file, object : FinSimpleCallback<UploadResponse>() {
            override fun onSuccess(data: UploadResponse) {
                runOnUiThread {
                    // The loading dialog closes once the last file succeeds.
                    if (index == files.size - 1) {
                        dismissLoadingDialog()
                        callback?.onSuccess("OK")
                    }
                    // Inserts before the placeholder. Example: [img, placeholder] has size 2, so
                    // the new image goes to index 1. At size 4, the list is three images plus the
                    // placeholder; the placeholder at index 3 is removed and the fourth image
                    // takes its place, leaving no add slot.
                    val lastIndex = imageItems.size
                    if (lastIndex == maxImages) {
                        imageItems.removeAt(lastIndex - 1)
                    }
                    imageItems.add(lastIndex - 1, FeedbackQuestionImg(
                        name = file.absolutePath,
                        imgPath = data.id,
                        isImg = true
                    ))
                    imageAdapter.notifyDataSetChanged()
                    updateImageCount()
                    if (files.size > index + 1) {
                        uploadImages(files, index + 1, callback)
                    }
                }
            }

            // An error stops the chain: later files in this batch are not uploaded, and the dialog
            // is closed.
            override fun onError(code: Int, msg: String?) {
                FLog.e("FeedBackSubmitActivity", "upload image failed, code: $code msg: $msg")
                runOnUiThread {
                    dismissLoadingDialog()
                    callback?.onError(index, "")
                    showToast(getString(R.string.fin_applet_fdbk_report_upload_img_fail))
                }
            }
        })
    }
}
