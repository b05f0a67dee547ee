/*
 * Lets the user pick a video, or receive one shared from another app, and runs it through a
 * MediaConverter. Audio tracks get noise reduction and every other track goes to a fast-forward
 * track converter. The result is written to the public DCIM folder and can then be viewed or
 * shared. Conversion runs on a worker thread started by convertVideo, and the converter callback
 * posts status and button changes back to the views; a null mediaConverter is what marks the
 * screen as idle. A Play Billing purchase sets a flag in shared preferences, and isTrial reads
 * that flag each time a job or analytics event needs it.
 */
package ai.syrizo.noise.reduction

import ai.syrizo.noise.reduction.mediacodec.FastForwardTrackConverter
import ai.syrizo.noise.reduction.mediacodec.MediaConverter
import ai.syrizo.noise.reduction.mediacodec.NoiseReductionTrackConverter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.StrictMode
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.util.concurrent.TimeoutException

import kotlin.concurrent.thread

/**
 * Registered as the billing client's purchases listener, so a purchase flow started from
 * onViewUnlockClicked reports back through onPurchasesUpdated.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Source video, set by a share intent or by the picker result. convertVideo stops with a
     * status message while it is null.
     */
    private var videoFileUri: Uri? = null
    /**
     * Output file computed in convertVideo before the converter starts. onResume, view and share
     * all check that it still exists before using it.
     */
    private var fileVideoExported: File? = null
    /**
     * Non-null only while a job runs. It is cleared at the start of each attempt and on failure,
     * completion, error and cancel, so that updateButtons can bring the open button back.
     */
    private var mediaConverter: MediaConverter? = null

    /**
     * True until verifyPurchase has stored the unlocked flag; a missing key counts as trial. The
     * value is read when getConverterCallback is called, so a purchase made during a job only
     * affects the next one.
     */
    internal val isTrial: Boolean
        get() = !sharedPreferences.getBoolean(PREF_KEY_UNLOCKED, false)

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var billingClient: BillingClient
    /**
     * Filled only by the SKU details query, which runs only when no owned or past purchase
     * unlocked the app. Until then it is null, and the analytics fields fall back to null or "-1".
     */
    private var inAppProduct: SkuDetails? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

        // Log open Main Screen
        firebaseAnalytics = FirebaseAnalytics.getInstance(this).also {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main Screen")
            it.logEvent("app_open", bundle)
        }


        // Must be assigned before the billing callbacks and the status check further down read it,
        // because isTrial depends on it.
        sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE)
        // Billing runs as a chain. Connect, then check the locally cached purchases, then the
        // purchase history, then the product's price. Each step stops as soon as verifyPurchase
        // has set the unlocked flag, so the unlock button is only shown for users who own nothing.
        billingClient = BillingClient.newBuilder(this).setListener(this).build().also { billingClient ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResponseCode: Int) {
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        billingClient.queryPurchases(BillingClient.SkuType.INAPP).also { result ->
                            verifyPurchase(result.responseCode, result.purchasesList)

                            // verifyPurchase has just written the flag if an owned purchase
                            // matched, so this reads its outcome.
                            if (sharedPreferences.getBoolean(PREF_KEY_UNLOCKED, false)) {
                                textViewStatus.text = getString(R.string.ready)
                                return
                            }

                            result.purchasesList?.forEach { purchase ->
                                Log.i("Purchasee", "${purchase.sku} ${purchase.toString()}")
                            }

                            // Purchase history
                            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, object:PurchaseHistoryResponseListener {
                                // History is the second source, used when the cached purchase list
                                // held no match. For example, it covers a reinstall where the
                                // cache is empty but the account once bought the product.
                                override fun onPurchaseHistoryResponse(historyResponse:Int, purchaseHistoryRecordList:MutableList<Purchase>?) {
                                    verifyPurchase(historyResponse, purchaseHistoryRecordList)
                                    if (sharedPreferences.getBoolean(PREF_KEY_UNLOCKED, false)) {
                                        textViewStatus.text = getString(R.string.ready)
                                        return
                                    }
                                        // For in App purchases
                                        val skuList = ArrayList<String>().also {
                                            it.add(IN_APP_PREMIUM_PRODUCT_ID)
                                        }
                                        val params = SkuDetailsParams.newBuilder()
                                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                                        billingClient.querySkuDetailsAsync(params.build(), object: SkuDetailsResponseListener{
                                            override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {
                                                // The button is shown and enabled only when the
                                                // returned list holds the premium id, compared
                                                // case-insensitively. Otherwise it stays as the
                                                // layout left it, and inAppProduct stays null.
                                                if(responseCode==0 && skuDetailsList!=null){
                                                    for (skuDetails in skuDetailsList) {
                                                        if (skuDetails.sku.equals(IN_APP_PREMIUM_PRODUCT_ID, true)) {
                                                            inAppProduct = skuDetails
                                                            val price = skuDetails.price
                                                            buttonViewUnlock.text = getString(R.string.unlock_1, price)
                                                            buttonViewUnlock.visibility = View.VISIBLE
                                                            buttonViewUnlock.isEnabled = true
                                                        }
                                                    }
                                                }
                                            }
                                        })

                                }

                            })

                        }
                    }
                }

                override fun onBillingServiceDisconnected() {

                }
            })
        }

        // Runs right away, before the asynchronous billing setup finishes, so it shows the cached
        // flag. The billing callbacks may overwrite this text later.
        if (sharedPreferences.getBoolean(PREF_KEY_UNLOCKED, false)) {
            textViewStatus.text = getString(R.string.ready)
        } else {
            textViewStatus.text = getString(R.string.free_trial_message)
        }

        when {
            // A single shared video. Conversion is posted to the view's queue, so it runs after
            // onCreate returns. If EXTRA_STREAM is not a Uri, nothing converts, but updateButtons
            // still resets the buttons.
            intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("video/") == true -> {
                (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.also { videoUri ->
                    videoFileUri = videoUri

                    buttonShareVideo.post {
                        convertVideo()
                    }
                }
                updateButtons()
            }
            // Several shared videos arrive as a Uri list. Only element 0 is kept.
            intent?.action == Intent.ACTION_SEND_MULTIPLE && intent.type?.startsWith("video/") == true -> {
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.also { videoUris ->
                    // Only the first shared video is converted
                    videoFileUri = videoUris[0]

                    buttonShareVideo.post {
                        convertVideo()
                    }
                }
                updateButtons()
            }
            else -> updateButtons()
        }
    }

    /**
     * Purchase results from launchBillingFlow. Passing true makes a matching purchase log a
     * "purchase" analytics event.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        verifyPurchase(responseCode, purchases, true);
    }

    /**
     * On OK, scans for the premium sku, ignoring case. The first match stores the flag, shows
     * ready, hides the unlock button and returns. An OK with no matching purchase, such as an
     * empty list at setup, changes nothing. USER_CANCELED re-enables the button. Every other code
     * shows a readable message and logs purchase_error, whether or not it came from a purchase
     * flow.
     */
    private fun verifyPurchase(responseCode: Int, purchases: MutableList<Purchase>?, isPurchase: Boolean=false) {
        when (responseCode) {
            BillingClient.BillingResponse.OK -> {
                purchases?.forEach { purchase ->
                    if (purchase.sku.equals(IN_APP_PREMIUM_PRODUCT_ID, true)) {
                        sharedPreferences.edit().putBoolean(PREF_KEY_UNLOCKED, true).apply()
                        textViewStatus.text = getString(R.string.ready)
                        buttonViewUnlock.visibility = View.GONE

                        // Log event
                        if(isPurchase) {
                            val bundle = Bundle().also {
                                it.putString(FirebaseAnalytics.Param.ITEM_ID, purchase.sku)
                                it.putString(FirebaseAnalytics.Param.TRANSACTION_ID, purchase.orderId)
                                it.putString(FirebaseAnalytics.Param.ITEM_NAME, inAppProduct?.description)
                                it.putString(FirebaseAnalytics.Param.PRICE, inAppProduct?.price ?: "-1")
                                it.putString(FirebaseAnalytics.Param.VALUE, inAppProduct?.priceAmountMicros.toString())
                            }
                            firebaseAnalytics.logEvent("purchase", bundle)
                        }
                        return
                    }
                }
            }
            BillingClient.BillingResponse.USER_CANCELED -> {
                textViewStatus.text = getString(R.string.purchase_canceled)
                buttonViewUnlock.isEnabled = true
                buttonViewUnlock.visibility = View.VISIBLE

                // Log event
                if(isPurchase) {
                    val bundle = Bundle().also {
                        it.putString(FirebaseAnalytics.Param.ITEM_ID, inAppProduct?.sku)
                        it.putString(FirebaseAnalytics.Param.ITEM_NAME, inAppProduct?.description)
                        it.putString(FirebaseAnalytics.Param.VALUE, "cancelled")
                    }
                    firebaseAnalytics.logEvent("purchase_cancel", bundle)
                }

            }
            else -> {

                // Turns the code into the label used both in the status text and in the analytics
                // "error" parameter. Codes not listed become "Unknown".
                val errorMessage: String = when (responseCode) {
                    BillingClient.BillingResponse.OK -> "OK"
                    BillingClient.BillingResponse.ITEM_UNAVAILABLE -> "Item Unavailable"
                    BillingClient.BillingResponse.USER_CANCELED -> "Canceled"
                    BillingClient.BillingResponse.SERVICE_UNAVAILABLE -> "Service Unavailable"
                    BillingClient.BillingResponse.BILLING_UNAVAILABLE -> "Billing Unavailable"
                    BillingClient.BillingResponse.DEVELOPER_ERROR -> "Developer Error"
                    BillingClient.BillingResponse.ERROR -> "Purchase Failed"
                    BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> "Item Already Owned"
                    BillingClient.BillingResponse.ITEM_NOT_OWNED -> "Item not Owned"
                    BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED -> "Not Supported"
                    -3 -> "Timeout"
                    BillingClient.BillingResponse.SERVICE_DISCONNECTED -> "Service Disconnected"
                    else -> "Unknown"
                }

                // The button is re-enabled but its visibility is left alone, so it only reappears
                // if it was already visible.
                textViewStatus.text = getString(R.string.purchase_error, errorMessage)
                buttonViewUnlock.isEnabled = true

                val bundle = Bundle().also {
                    it.putString(FirebaseAnalytics.Param.ITEM_ID, inAppProduct?.sku)
                    it.putString(FirebaseAnalytics.Param.ITEM_NAME, inAppProduct?.description)
                    it.putString(FirebaseAnalytics.Param.VALUE, "error")
                    it.putString("error", errorMessage)
                }

                firebaseAnalytics.logEvent("purchase_error", bundle)
            }
        }
    }

    /**
     * Disables the button so repeated taps cannot start several flows. verifyPurchase enables it
     * again on cancel or error, and the result comes back through onPurchasesUpdated. inAppProduct
     * is set by the same callback that first makes this button visible.
     */
    fun onViewUnlockClicked(view: View) {
        view.isEnabled = false

        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(inAppProduct)
            .build()

        billingClient.launchBillingFlow(this, flowParams)

    }

    /**
     * Disables view and share when no export exists yet or the file has since been deleted. Only
     * the converter's completion ever enables them.
     */
    public override fun onResume() {
        super.onResume()

        val file = fileVideoExported
        if (file == null || !file.exists()) {
            buttonViewVideo.isEnabled = false
            buttonShareVideo.isEnabled = false
        }
    }

    /**
     * A picker or request that did not return RESULT_OK is ignored, for example when the chooser
     * is dismissed.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            // If the selection fails return
            return
        }

        when (requestCode) {
            REQUEST_GALLERY_VIDEO -> {
                data?.data?.also { uri ->
                    videoFileUri = uri
                    convertVideo()
                }
            }
            // Retries conversion with the Uri already stored.
            REQUEST_EXTERNAL_STORAGE -> {convertVideo()}
            // Shows the saved path with an Open action that reopens the video picker through
            // onOpenVideoClicked.
            REQUEST_WRITE_FILE -> {
                Snackbar.make(buttonViewVideo, "File saved to: ${fileVideoExported?.path}", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Open") {onOpenVideoClicked(buttonViewVideo)}
                    .show()
            }
        }
    }

    /**
     * Handles the storage permission that convertVideo requests. A grant reruns convertVideo with
     * the stored Uri. A denial shows a lasting snackbar whose action asks again. Only
     * grantResults[0] is checked, which matches the first entry of PERMISSIONS_STORAGE.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_EXTERNAL_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, yay!
                    convertVideo()
                } else {
                    // Permission request was denied.
                    Snackbar.make(buttonViewVideo, R.string.message_no_storage_permission, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.button_grant_permission) {
                            ActivityCompat.requestPermissions(this,
                                PERMISSIONS_STORAGE,
                                REQUEST_EXTERNAL_STORAGE)
                        }
                        .show()
                }
            }
        }
    }


    /**
     * Called on the main thread. It shows the preparing state and the cancel button, then hands
     * off to a worker thread that checks the Uri and the permission, derives the output name, and
     * starts the converter, in that order. Any exception shows a short snackbar. The finally block
     * runs updateButtons on every exit, including the early returns, which restores the open
     * button because mediaConverter is still null then.
     */
    private fun convertVideo() {
        textViewStatus.text = getString(R.string.status_preparing_transcode)
        buttonCancel.visibility = View.VISIBLE
        buttonOpenVideo.visibility = View.GONE

        thread {
            try {
                // Cleared first, so a failure or early return below leaves the screen in its idle
                // state for updateButtons.
                mediaConverter = null

                buttonViewVideo.post {
                    buttonViewVideo.isEnabled = false
                    buttonShareVideo.isEnabled = false
                }

                if (videoFileUri == null) {
                    textViewStatus.post { textViewStatus.text = getString(R.string.video_path_empty) }
                    return@thread
                }

                // The request returns at once and this thread ends. Conversion resumes from
                // onRequestPermissionsResult once the user answers.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);

                    return@thread
                }

                val videoFileName: String
                // The output name prefers the provider's display name. Next it tries the
                // container's title metadata, then the file name if the Uri string is an existing
                // path, and finally the Uri's hash code. For example, a content Uri with neither a
                // name nor a title becomes "<hash>_enhanced.mp4".
                videoFileUri!!.also { returnUri ->
                    val displayName = contentResolver.query(returnUri, null, null, null, null, null).use { returnCursor ->
                        if (returnCursor != null && returnCursor.moveToFirst()) {
                            returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        } else {
                            null
                        }
                    }

                    // A null descriptor is turned into an exception, which the catch below reports
                    // as "Unable to open selected video."
                    val fileDescriptor = contentResolver.openFileDescriptor(returnUri, "r") ?: throw NullPointerException()

                    fileDescriptor.use {
                        val mediaMetadataRetriever = MediaMetadataRetriever()

                        val videoFileDescriptor = fileDescriptor.fileDescriptor
                        videoFileDescriptor.sync()
                        mediaMetadataRetriever.setDataSource(videoFileDescriptor);

                        // Only the last extension is stripped from a display name. For example,
                        // "trip.part1.MP4" becomes "trip.part1".
                        if (displayName.isNullOrEmpty()) {
                            videoFileName = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).let { videoTitle ->
                                if (videoTitle.isNullOrEmpty()) {
                                    val f = File(videoFileUri.toString())

                                    if (f.exists()) {
                                        f.name
                                    } else {
                                        val videoId = videoFileUri?.hashCode() ?: 0
                                        videoId.toString()
                                    }
                                } else {
                                    videoTitle
                                }
                            }
                        } else {
                            // There should be a file extension
                            videoFileName = displayName.replace("\\.[\\w\\d]+$".toRegex(), "")
                        }

                        // Falls back to video/mp4 when the metadata has no MIME type. MimeTypeMap
                        // turns the type into an extension, for example "video/mp4" into "mp4",
                        // and "mp4" is also used when no extension is known.
                        val mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "video/mp4"
                        val videoExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "mp4"

                        val dcimExportFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

                        // The file separator is replaced so a title cannot point into a subfolder.
                        // For example, the title "a/b" gives "a_b_enhanced.mp4".
                        val exportFileName = "${videoFileName}_enhanced.${videoExt}".replace(File.separatorChar, '_')
                        fileVideoExported = File(dcimExportFolder, exportFileName)
                        Log.i("NoiseReduction", "Export: $fileVideoExported")
                        mediaMetadataRetriever.release()
                    }
                }

                // The value start() returns is kept so onCancelClicked can reach the running job.
                // isTrial is read here, fixing the trial mode for the whole job.
                mediaConverter = MediaConverter(
                    this,
                    videoFileUri!!,
                    fileVideoExported!!,
                    getConverterCallback(isTrial)
                ).start()

            } catch (exception: Exception) {
                // Setting mediaConverter to null lets the finally block's updateButtons hide
                // cancel and show the open button.
                mediaConverter = null
                exception.printStackTrace()
                Crashlytics.logException(exception)

                buttonViewVideo.post { Snackbar.make(buttonViewVideo, "Unable to open selected video.", Snackbar.LENGTH_SHORT).show() }

            } finally {
                updateButtons()
            }
        }
    }

    /**
     * Builds a new callback for each job. startTime is taken when the object is built, so the
     * reported time includes setup. videoDuration is saved in onStart so the later events can log
     * it. All view changes are posted to the views' queues.
     */
    internal fun getConverterCallback(isTrial: Boolean): MediaConverter.Callback {
        return object : MediaConverter.Callback {

            private val startTime = System.currentTimeMillis()
            private var videoDuration: Long = 0


            // Called when the converter start
            override fun onStart(duration: Long) {
                textViewStatus.post { textViewStatus.text = getString(R.string.starting) }
                videoDuration = duration

                logEvent("Convert", "Start", if (isTrial) "Trial" else "Full", duration)

                Crashlytics.setLong("video_duration", duration)
            }

            // Called on converting progress changed
            override fun onProgress(progress: Int, total: Int) {
                // Shows progress as a percentage with one decimal. For example, 37 of 120 gives
                // 30.8. A total of 0 gives a float infinity or NaN instead of an error.
                textViewStatus.post { textViewStatus.text = getString(R.string.progress, "%.1f".format((progress * 100f) / total)) }

                Crashlytics.setInt("video_progress", progress)
            }

            // Called on converting completed
            override fun onComplete(file: File, mediaLength: Long) {
                // Cleared before updateButtons so the open button comes back.
                mediaConverter = null
                updateButtons()

                // Any value of -1 or less means the job was cancelled. Otherwise mediaLength is
                // divided by 1,000,000 to get seconds.
                if (mediaLength > -1) {
                    val totalTime = (System.currentTimeMillis() - startTime) / 1000
                    val mediaLenSec = (mediaLength / 1000000).toInt()

                    textViewStatus.post {
                        // Values under 100 seconds are shown in seconds. Larger values are shown
                        // as minutes with one truncated decimal. For example, 157 s / 6 = 26 in
                        // whole numbers, then 26 / 10f = 2.6 min.
                        val sTime = if (totalTime < 100) "${totalTime} seconds" else "${(totalTime / 6).toInt() / 10f} min"
                        val sLen = if (mediaLenSec < 100) "${mediaLenSec} seconds" else "${mediaLenSec / 6 / 10f} min"

                        textViewStatus.text = getString(R.string.status_finish, sTime, sLen)
                        buttonViewVideo.isEnabled = true
                        buttonShareVideo.isEnabled = true
                    }

                    Crashlytics.setBool("video_complete", true)

                    logEvent("Convert", "Finish", if (!isTrial) "Full" else "Trial", videoDuration)

                }
                else {
                    textViewStatus.post {
                        textViewStatus.text = getString(R.string.status_canceled)
                        buttonViewVideo.isEnabled = false
                        buttonShareVideo.isEnabled = false
                    }

                    Crashlytics.setBool("video_complete", false)

                    logEvent("Convert Cancel", "End", if (!isTrial) "Full" else "Trial", videoDuration)
                }
            }

            // Called on converting Error
            override fun onError(e: Exception?) {
                // Like completion, this clears the job so updateButtons brings the open button
                // back before the error is shown.
                mediaConverter = null
                updateButtons()

                e?.printStackTrace()
                Crashlytics.logException(e)
                // A TimeoutException picks its own status string. The message passed in may be
                // null.
                textViewStatus.post { textViewStatus.text = getString(if(e is TimeoutException) R.string.status_error_timeout else R.string.status_error, e?.message) }

                val label = if(isTrial) "Trial ${e?.message}" else "Full ${e?.message}"
                logEvent("Convert", "Error", label, videoDuration)
            }

            // Called on each track converting
            override fun onTrack(extractor: MediaExtractor?, mediaMuxer: MediaMuxer?, trackIndex: Int, format: MediaFormat?): MediaConverter.TrackConverter {
                // Picks a converter for each track by MIME type. Types starting with "audio/" get
                // noise reduction, with the trial flag. Every other type goes to the fast-forward
                // converter. A missing format or MIME key throws NullPointerException back into
                // the converter.
                return format
                    ?.getString(MediaFormat.KEY_MIME)
                    ?.let {
                        when {
                            // Noise reduction for audio
                            it.startsWith("audio/") -> NoiseReductionTrackConverter(extractor, mediaMuxer, trackIndex, format, isTrial)
                            // Fast forward for videos
                            else -> FastForwardTrackConverter(extractor, mediaMuxer, trackIndex, format)
                        }
                    } ?: throw NullPointerException()
            }
        }
    }

    /**
     * Acts only when no job is stored. It posts to the main looper, so callers on worker threads
     * can use it too. It never shows the cancel button; convertVideo does that.
     */
    internal fun updateButtons() {
        if (mediaConverter == null) {
            Handler(Looper.getMainLooper()).post {
                buttonCancel.visibility = View.GONE
                buttonOpenVideo.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Log event to FirebaseAnalytics
     **/
    internal fun logEvent(name: String, action: String, label: String, value: Long? = null) {
        // The action is lowercased. value is left out when null, as in the Open, View and Share
        // events.
        val bundle = Bundle()
        bundle.putString("action", action.toLowerCase())
        bundle.putString("label", label)
        if (value != null) {
            bundle.putLong("value", value)
        }

        firebaseAnalytics.logEvent(name, bundle)
    }

    /**
     * The chosen video comes back through onActivityResult with REQUEST_GALLERY_VIDEO. The event
     * is logged when the picker opens, not when a video is chosen.
     */
    fun onOpenVideoClicked(view: View) {
        Intent().apply {
            type = "video/*"
            action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(this, getString(R.string.select_video)), REQUEST_GALLERY_VIDEO)
        }
        logEvent("Convert", "Open", if (isTrial) "Trial" else "Full")
    }

    /**
     * Clearing the field right after cancel() lets updateButtons restore the open button without
     * waiting for the converter's callbacks.
     */
    fun onCancelClicked(view: View) {
        mediaConverter?.cancel()
        mediaConverter = null
        updateButtons()
    }

    fun onViewVideoClicked(view: View) {
        try {
            val file = fileVideoExported

            if (file != null && file.exists()) {
                Intent(Intent.ACTION_VIEW).apply {
                    val uri = Uri.fromFile(file)
                    setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension))

                    startActivity(this)
                }

                logEvent("Convert", "View", if (isTrial) "Trial" else "Full")
            }
            else {
                view.isEnabled = false
            }
        }
        catch (exception: Exception) {
            Crashlytics.logException(exception)
            Snackbar.make(buttonViewVideo, "Unable to finish the requested action", Snackbar.LENGTH_INDEFINITE).show()
        }
    }

    /**
     * Shares the export the same way as onViewVideoClicked opens it. If the file is missing, the
     * share button is disabled.
     */
    fun onShareVideoClick(view: View) {
        try {
            val file = fileVideoExported

            if (file != null && file.exists()) {
                Intent(Intent.ACTION_SEND).apply {
                    val uri = Uri.fromFile(file)
                    putExtra(Intent.EXTRA_STREAM, uri).setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension))

                    startActivity(this)
                }

                logEvent("Convert", "Share", if (isTrial) "Trial" else "Full")
            } else {
                view.isEnabled = false
            }
        }
        catch (exception: Exception) {
            Crashlytics.logException(exception)
            Snackbar.make(buttonViewVideo, "Unable to finish the requested action", Snackbar.LENGTH_INDEFINITE).show()
        }
    }

    companion object {
        /**
         * Request codes that tell apart the picker, the permission and the file results in the two
         * result callbacks.
         */
        private const val REQUEST_GALLERY_VIDEO = 1
        private const val REQUEST_EXTERNAL_STORAGE = 2
        private const val REQUEST_WRITE_FILE = 3
        /**
         * Order matters, because onRequestPermissionsResult only reads the grant result for the
         * first entry.
         */
        private val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /**
         * Key of the unlocked flag in the "prefs" file. Changing it would stop flags already
         * stored from being read, returning users to trial until billing sets it again.
         */
        private const val PREF_KEY_UNLOCKED = "unlcoked"

        /**
         * Compared case-insensitively with the sku of purchases, history records and SKU details.
         */
        private const val IN_APP_PREMIUM_PRODUCT_ID = "premium_upgrade"

        /**
         * Runs once, when the class is loaded and before any activity is created. It lets
         * AppCompat load vector drawables from resources.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
