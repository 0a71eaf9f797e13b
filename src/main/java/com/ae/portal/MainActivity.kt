/*
 * Hosts a web portal inside a stack of WebViews. The main WebView in binding.webviewHost loads
 * homeUrl. Pages that open new windows get extra WebViews stacked on top, tracked in blankWebViews
 * and removed again by popTopWebView. A draggable floating button either closes the top window or
 * opens a menu whose titles are paired by index with Runnables in floatingActions; a long press
 * instead profiles the dispatch lines for showHomeConnectionPicker, which ends in setHomeUrl.
 * PortalHealthyMonitor watches homeUrl while the activity is visible, and the lifecycle callbacks
 * pause and resume whichever WebView is on top, locking rotation to portrait unless a child window
 * is open.
 */
package com.ae.portal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.ContentObserver
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StrictMode
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import com.ae.common.device.DeviceHelper
import com.ae.common.firebase.FirebaseHelper
import com.ae.common.google.GoogleHelper
import com.ae.portal.common.adjust.AdjustHelper
import com.ae.portal.common.jpush.JPushHelper
import com.ae.portal.common.threadmanager.ThreadManager
import com.ae.portal.databinding.ActivityMainBinding
import com.ae.portal.datamodel.AutoLineData
import com.ae.portal.dialogs.DialogsNavigator
import com.ae.portal.repo.AppRepo
import com.ae.portal.view.LandingActivity
import com.ae.portal.viewmodel.LandingViewModel
import com.ae.portal.viewmodel.MainViewModel
import com.ae.portal.widget.AutoLineAdapter
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val TAG: String = "MainActivity"

    @Inject
    lateinit var deviceHelper: DeviceHelper

    @Inject
    lateinit var firebaseHelper: FirebaseHelper

    @Inject
    lateinit var googleHelper: GoogleHelper

    @Inject
    lateinit var dialogsNavigator: DialogsNavigator

    /**
     * registerForActivityResult must run before the activity is started, so it sits in a property
     * initializer; onCreate hands the launcher to googleHelper, which also receives its results.
     */
    private val oneTapLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        googleHelper.onActivityResult(result)
    }

    /**
     * Runs floating-menu actions on the UI thread; it is destroyed in onDestroy, so no action
     * should be posted after that.
     */
    private val threadManager = ThreadManager()

    /**
     * Both view models are looked up lazily on first use, so they are never requested before the
     * activity is attached, and they are scoped to this activity.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(MainViewModel::class.java) }
    private val landingViewModel by lazy { ViewModelProvider(this).get(LandingViewModel::class.java) }
    /**
     * Inflated on first access, which is setContentView in onCreate; the UNHEALTHY listener and
     * later methods reuse the same instance.
     */
    internal val binding by lazy { ActivityMainBinding.inflate(LayoutInflater.from(this)) }

    // Use to open File Chooser
    private val FILECHOOSER_RESULTCODE = 1001
    /**
     * Kept so onConfigurationChanged can call setBodyHeight on the main page's client; it is
     * non-null only after onCreate.
     */
    private var mWebViewClient: AeWebViewClient? = null
    /**
     * Pending upload callback from onShowFileChooser; onActivityResult must call onReceiveValue on
     * it exactly once and then clear it, or the page's file input stays waiting.
     */
    private var mOpenFileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Starts from AppRepo's domain and changes only in setHomeUrl; an empty value makes the Home
     * menu entry open LandingActivity instead of loading a page.
     */
    private var homeUrl: String = AppRepo.getDomainUrl()

    private var enterBackgroundTime: Long = 0
    private val portalHealthyMonitor = PortalHealthyMonitor()
    /**
     * Recomputed on every ACTION_UP of the floating button: true when the press lasted over five
     * seconds.
     */
    private var isShowDebug = false
    private var sessionStart = System.currentTimeMillis()
    /**
     * A non-empty value makes onResume load the deposit history page. openExternalUrl and
     * setLoadingExternalUrl set it.
     */
    private var mLoadingExternalUrl: String? = ""
    /**
     * Rebuilt by setupWebViewSettings each time a WebView is configured and then copied into that
     * WebView's settings.
     */
    private var userAgentString = ""
    /**
     * Collects JavaScript console output from every WebView sharing chromeClient; only
     * resetConsoleMessageLogger empties it.
     */
    private val mConsoleMessageLogger = StringBuilder()
    private var cookieManager: CookieManager = CookieManager.getInstance()
    private var mContext: Context? = null
    /**
     * Fallback agent id, used by setAgentId and showHomeConnectionPicker only when
     * BuildConfig.agentid is empty.
     */
    private var uagentId = ""
    private var isNeedToUseBestUrl = false
    /**
     * Gates whether showLoading makes statusText visible; the text itself is always updated.
     */
    private var mToggleUrl = false

    @SuppressLint("ClickableViewAccessibility")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Messaging auto-init and analytics collection are switched on only when the helper
        // reports that FCM is needed.
        if (firebaseHelper.isNeedFcm()) {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.isAutoInitEnabled = true
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        }
        googleHelper.setOneTapLauncher(oneTapLauncher)
        // adjustHelper is declared further down, but property initializers run at construction,
        // before onCreate, so it already exists here.
        adjustAdid = adjustHelper.fetchAdid(this@MainActivity)

        mContext = this
        // On UNHEALTHY the current load is stopped and the cache and history are cleared before
        // homeUrl is reloaded, so back navigation cannot return to pages from the failing site.
        // HEALTHY only logs.
        portalHealthyMonitor.setListener { status ->
            when (status) {
                PortalHealthyMonitor.SiteStatus.HEALTHY -> {
                    Log.d(TAG, "Site is healthy")
                }
                PortalHealthyMonitor.SiteStatus.UNHEALTHY -> {
                    // Reload the home page when the site becomes unhealthy
                    Log.d(TAG, "Site is unhealthy")
                    binding.webview.stopLoading()
                    binding.webview.clearCache(true)
                    binding.webview.clearHistory()
                    binding.webview.loadUrl(homeUrl)
                }
                else -> {}
            }
        }

        // fix keybord to cover web view
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // apply edge to edge
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // subsequent Windows draw system bars
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        // System UI flags are applied before the content view is set, so the first layout already
        // uses the stable, low-profile bars.
        hideSystemUI()
        setContentView(binding.rootView)

        cookieManager.setAcceptCookie(true)
        // Third-party cookies are a per-WebView setting; onCreateWindow repeats this call for each
        // child window.
        cookieManager.setAcceptThirdPartyCookies(binding.webview, true)

        // Sets up the main WebView: shared settings, its own AeWebViewClient, the shared
        // chromeClient and a download handler.
        with(binding.webview) {
            setupWebViewSettings(this)
            mWebViewClient = AeWebViewClient(this@MainActivity, viewModel, this)
            mWebViewClient!!.setGoogleHelper(googleHelper)
            webViewClient = mWebViewClient!!
            // chromeClient is a property declared lower down, but it is initialized at
            // construction, so it is ready here.
            webChromeClient = chromeClient
            scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY

            // setup web view
            setDownloadListener { url, _, _, _, _ ->
                Log.d(TAG, "onDownloadStart $url")
                // create file from base64 url
                if (url.startsWith("data:")) {
                    // data: URLs are decoded and written to Downloads; any other URL is handed to
                    // an external app through ACTION_VIEW.
                    createAndSaveFileFromBase64Url(url)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                }
            }
            // Enables onCreateContextMenu, which offers the image action on a long press over an
            // image.
            registerForContextMenu(this)
            // On a fresh launch, or when restoreState finds nothing and returns null, the home
            // page is loaded; otherwise the restored back stack is kept.
            if (savedInstanceState == null || restoreState(savedInstanceState) == null)
                loadUrl(getHomeUrlWhenLoadHomePage())
        }
        // Holds the press-down time; it is an AtomicLong so the touch lambda can update a value it
        // captured.
        val time = AtomicLong()
        binding.apply {
            imgDrag.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        time.set(System.currentTimeMillis())
                    }
                    MotionEvent.ACTION_UP -> {
                        // Example: a press at t=0 released at t=6000 ms gives 6000 > 5000, so the
                        // debug path runs.
                        isShowDebug = System.currentTimeMillis() - time.get() > 5 * 1_000
                        if (isShowDebug && AppRepo.isShowInfo()) {
                            // The line profiler starts only when the long press and
                            // AppRepo.isShowInfo both agree; its results go to profilerCallback.
                            startLineProfiler(profilerCallback(this@MainActivity))
                            Toast.makeText(this@MainActivity.mContext, "Please Wait...", Toast.LENGTH_SHORT).show()
                        } else {
                            // The release counts as a tap only when lastX and beginX, and lastY
                            // and beginY, each differ by less than 10 pixels; a longer move is a
                            // drag and opens nothing.
                            if (Math.abs(DraggableImageView.lastX - DraggableImageView.beginX) < 10f &&
                                Math.abs(DraggableImageView.lastY - DraggableImageView.beginY) < 10f
                            ) {
                                onClickFloatingButton()
                            }
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // including dragging, still gets it.
                false
            }
            imgDrag.setImageResource(R.mipmap.ic_launcher_round)
        }
        setAgentId()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 matches the storage permission request made in
        // createAndSaveFileFromBase64Url; only the first grant result is checked, and the download
        // is not retried automatically.
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Success", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(
                        this@MainActivity,
                        "Permission denied to read your External storage",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Delivers the chooser result to the waiting page, trying three ways in turn: a single Uri
     * from an OK result, then FileChooserParams.parseResult for other returned data, and finally
     * null when there is no data. The callback is cleared afterwards so it is used only once.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mOpenFileCallback) return
            var result: Uri? = null
            if (null != data && resultCode == RESULT_OK) {
                result = data.data
            }
            if (result != null) {
                mOpenFileCallback!!.onReceiveValue(arrayOf(result))
            } else if (data != null) {
                mOpenFileCallback!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            } else {
                mOpenFileCallback!!.onReceiveValue(null)
            }
            mOpenFileCallback = null
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        if (!popTopWebView()) {
            binding.webview.goBack()
        }
    }

    /**
     * After a rotation the content is redrawn after 2 s and the floating button is moved back to
     * its corner for the new screen size. In landscape the page body height is recalculated
     * through the main client.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        Log.i(TAG, "orientation=$orientation")
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        contentView.getChildAt(0).postInvalidateDelayed(2000)
        resetFloatingButtonPosition()

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWebViewClient!!.setBodyHeight()
        }
    }

    override fun onCreateContextMenu(
        contextMenu: ContextMenu?,
        view: View?,
        contextMenuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo)
        val hitTestResult = binding.webview.hitTestResult
        // Only image hits get the menu entry; for other hit types nothing is added.
        if ((hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE ||
                    hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) && contextMenu != null
        ) {
            // The image's URL from hitTestResult.extra is opened in an external viewer. Returning
            // false lets default menu handling continue.
            contextMenu.add(0, 1, 0, R.string.save_image)?.setOnMenuItemClickListener {
                val extra = hitTestResult.extra
                if (URLUtil.isValidUrl(extra)) {
                    Log.d(TAG, "onDownloadStart: $extra")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(extra)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Sorry.. Something Went Wrong.", Toast.LENGTH_LONG).show()
                }
                false
            }
        }
    }

    /**
     * Removes every cookie of every site, then flushes so the removal is persisted.
     */
    private fun cleanCookie() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * 1. Write file to Download/ folder of device App can access for other useages.
     * 2. File name is unix timestamp with file type eg. 1667531824383.pdf.
     * 3. Show the list of apps to open the file.
     * Params: Base64 data url
     */
    private fun createAndSaveFileFromBase64Url(url: String): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val method = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                method.invoke(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val downloadsFolder =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The type runs from after the first "/" to the first ";" or, if there is none, to the
        // first ",".
        val filetype = url.substring(url.indexOf("/") + 1, url.indexOf(";").takeIf { it >= 0 } ?: url.indexOf(","))
        val filename = System.currentTimeMillis().toString() + "." + filetype
        val file = File(downloadsFolder, filename)
        var uri = Uri.fromFile(file)

        try {
            if (!downloadsFolder.exists()) {
                downloadsFolder.mkdirs()
            }
            if (!file.exists()) {
                uri = FileProvider.getUriForFile(
                    this,
                    this.getApplicationContext().getPackageName() + ".provider",
                    file
                )
            }
            // Everything after the first comma is the payload.
            val pureBase64Encoded: String = url.substring(url.indexOf(",") + 1)
            val decodedBytes = if (url.contains(";base64,")) Base64.decode(pureBase64Encoded, Base64.DEFAULT)
                else Uri.decode(pureBase64Encoded).toByteArray()
            FileOutputStream(file).use { it.write(decodedBytes) }
            // Registers the new file with the media store so gallery and file apps can list it;
            // the callback only logs.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(file.toString()),
                null
            ) { path, uri ->
                Log.d(TAG, "Scanned $path:")
                Log.d(TAG, "-> uri=$uri")
            }

            val action = url.substring(url.indexOf(":") + 1, url.indexOf("/"))
            val intent = Intent()
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(uri, "$action/*")
            startActivity(intent, null)
        } catch (e: IOException) {
            // A permission failure asks for storage access under request code 1, which
            // onRequestPermissionsResult reports on; any other IOException only shows a toast.
            if (e.message!!.contains("Permission denied")) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    1
                )
            } else {
                Toast.makeText(this, "Sorry.. Something Went Wrong.", Toast.LENGTH_LONG).show()
            }
        }
        return file.toString()
    }

    /**
     * Errors are logged rather than thrown, so onDestroy can go on tearing down the remaining
     * WebViews.
     */
    private fun destroyWebView(webView: WebView) {
        try {
            webView.clearHistory()
            webView.removeAllViews()
            webView.destroyDrawingCache()
            webView.destroy()
        } catch (e: Exception) {
            Log.e(TAG, "destroyWebview", e)
        }
    }

    /**
     * Scans webviewHost from the last child down and returns the first WebView found. This may be
     * the main WebView; the result is null when the host is empty.
     */
    private fun getTopWebView(): WebView? {
        if (binding.webviewHost.childCount == 0) {
            return null
        }
        var foundTopWebView: WebView? = null
        var index = binding.webviewHost.childCount - 1
        while (index >= 0) {
            val childAt = binding.webviewHost.getChildAt(index)
            if (childAt is WebView) {
                foundTopWebView = childAt
                break
            }
            index--
        }
        return foundTopWebView
    }

    /**
     * Index-aligned with the menu titles built in onClickFloatingButton: title i runs
     * floatingActions[i]. Both lists are rebuilt on every open.
     */
    private val floatingActions = mutableListOf<Runnable>()

    private fun onClickFloatingButton() {
        // While a child window is open the button acts as a close button (it then shows the close
        // icon), so the menu opens only when nothing was popped.
        if (!popTopWebView()) {
            floatingActions.clear()
            // A demo entry, when present, is added first and so always takes menu index 0; it
            // loads lanuchUrl of the first demo element.
            val demoGameList = AppConfig.getInstance().getDemoGameList()
            val list: MutableList<CharSequence> = ArrayList()
            if (demoGameList.isNotEmpty()) {
                list.add("AELIVETEST")
                floatingActions.add(Runnable {
                    val elementDemo = AppConfig.getInstance().getDemoGameList()[0] as JsonObject
                    binding.webview.loadUrl(elementDemo["lanuchUrl"].getAsString())
                })
            }
            // With no configured function menu, only a Home entry is offered.
            if (AppRepo.getFunctionMenuList().isEmpty()) {
                list.add(getString(R.string.home))
                floatingActions.add(Runnable {
                    // An empty homeUrl sends the user to LandingActivity, reusing it if it is
                    // already on top. Otherwise setHomeUrl reloads home and restarts monitoring,
                    // and history is cleared so back does not leave home.
                    if (TextUtils.isEmpty(homeUrl)) {
                        val intent = Intent(this@MainActivity, LandingActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        startActivity(intent)
                    } else {
                        setHomeUrl(homeUrl)
                        showLoading(homeUrl)
                    }
                    binding.webview.clearHistory()
                })
            } else {
                AppRepo.getFunctionMenuList()
                    .forEach { data ->
                        when (data.getType()) {
                            "home" -> {
                                list.add(getString(R.string.home))
                                floatingActions.add(Runnable {
                                    if (TextUtils.isEmpty(homeUrl)) {
                                        val intent = Intent(this@MainActivity, LandingActivity::class.java)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        startActivity(intent)
                                    } else {
                                        setHomeUrl(homeUrl)
                                        showLoading(homeUrl)
                                    }
                                    binding.webview.clearHistory()
                                })
                            }
                            "cache" -> {
                                // Wipes WebView cache, history, form data, SSL choices, cookies,
                                // the cache folder, WebView databases and web storage. It then
                                // drops the token, the app config and the dispatch domain list,
                                // and finishes in clearCacheTask. Any exception stops the
                                // remaining steps and is only logged.
                                list.add(getString(R.string.clean_cache))
                                floatingActions.add(Runnable {
                                    try {
                                        binding.webview.clearCache(true)
                                        binding.webview.clearHistory()
                                        binding.webview.clearFormData()
                                        binding.webview.clearSslPreferences()
                                        cleanCookie()
                                        Utils.clearCacheFolder(cacheDir)
                                        deleteDatabase("WebView.db")
                                        deleteDatabase("WebViewCache.db")
                                        WebStorage.getInstance().deleteAllData()

                                        // Clear the token
                                        AeApplication.instance().setToken("")
                                        AppConfig.getInstance().clear()
                                        AppRepo.getDispatchDomainList().clear()
                                        lifecycleScope.launch {
                                            clearCacheTask(this@MainActivity)
                                        }
                                    } catch (e: Exception) {
                                        Log.e(TAG, "clear cache", e)
                                    }
                                })
                            }
                            "logs" -> {
                                list.add(getString(R.string.logs))
                                floatingActions.add(Runnable {
                                    // Waits until the activity is resumed. A checksum that starts
                                    // with an HTML doctype is treated as a failed fetch and
                                    // replaced by a message.
                                    lifecycleScope.launchWhenResumed {
                                        val message = StringBuilder()
                                        AeApplication.instance().getCheckSumNew().let {
                                            message.append(
                                                if (it.startsWith("<!DOCTYPE html>")) {
                                                    "[CheckSum]:Check sum fetch fail, please try again later"
                                                } else {
                                                    "[CheckSum]:$it"
                                                }
                                            )
                                        }
                                        message.append("\n\n")
                                            .append("[EcStatus]:" + AppRepo.getUseECResource()).append("\n\n")
                                            .append("[BuildNumber]:" + BuildConfig.VERSION_CODE).append("\n\n")
                                        dialogsNavigator.showLogDialog(message.toString())
                                    }
                                })
                            }
                            "chooseline" -> {
                                // The line chooser is offered only when there are dispatch domains
                                // to choose from.
                                if (AppRepo.getDispatchDomainList().isNotEmpty()) {
                                    list.add(getString(R.string.choose_connection))
                                    floatingActions.add(Runnable {
                                        lifecycleScope.launchWhenResumed {
                                            chooseLineTask(this@MainActivity)
                                        }
                                    })
                                }
                            }
                            "openbrowser" -> {
                                // The menu item's own URL wins; otherwise homeUrl is used; if both
                                // are empty the entry is left out.
                                var url = ""
                                if (data.getUrl() != null && data.getUrl().length > 0) {
                                    url = data.getUrl()
                                } else if (!TextUtils.isEmpty(homeUrl)) {
                                    url = homeUrl
                                }
                                if (url.length > 0) {
                                    list.add(getString(R.string.open_in_browser))
                                    floatingActions.add(
                                        Runnable {
                                            try {
                                                // Open URL
                                                startActivity(
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(url)
                                                    )
                                                )
                                            } catch (e: Exception) {
                                                showError("Error", e.message!!)
                                            }
                                        }
                                    )
                                }
                            }
                            else -> {
                            }
                        }
                    }
            }

            val items = list.toTypedArray<CharSequence>()
            val dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name) + " " + Utils.getVersion())
                .setItems(items) { _, i ->
                    if (i >= 0 && i < floatingActions.size) {
                        val runnable = floatingActions[i]
                        // The action is posted rather than run inline, so it runs after the
                        // dialog's click handling.
                        threadManager.postToUIThread(runnable)
                    }
                }
                .setOnDismissListener { hideSystemUI() }
                .create()
            showAlertDialog(dialog)
        }
    }

    /**
     * Example: at density 2.0 on a 1080x2340 screen, size=112, paddingRight=20 and
     * paddingBottom=400 give x=948 and y=1828, so the button sits near the bottom-right corner.
     */
    private fun resetFloatingButtonPosition() {
        val displayMetrics = resources.displayMetrics

        val deviceWidth = displayMetrics.widthPixels
        val deviceHeight = displayMetrics.heightPixels
        val dp = displayMetrics.density
        val size = 56 * dp
        val paddingRight = 10 * dp
        val paddingBottom = 200 * dp

        val y = deviceHeight - size - paddingBottom
        val x = deviceWidth - size - paddingRight

        binding.imgDrag.translationY = y
        binding.imgDrag.translationX = x
    }

    /**
     * BuildConfig.agentid takes priority over uagentId; with both empty no cookie is set. The
     * cookie is scoped to homeUrl, which is why setHomeUrl calls this again.
     */
    private fun setAgentId() {
        if (BuildConfig.agentid.length > 0) {
            setUAgentCookie(BuildConfig.agentid)
        } else if (uagentId.length > 0) {
            setUAgentCookie(uagentId)
        }
    }

    private fun getHomeUrlWhenLoadHomePage(): String {
        return homeUrl
    }

    /**
     * The order matters: homeUrl is stored and the agent cookie is set before loading, so the
     * first request already carries the cookie. An empty URL is only logged, and nothing is loaded
     * or monitored.
     */
    private fun setHomeUrl(url: String) {
        Log.d(TAG, "setHomeUrl $url")
        homeUrl = url
        setAgentId()
        if (TextUtils.isEmpty(homeUrl)) {
            Log.e(TAG, "setHomeUrl: empty url")
        } else {
            Log.d(TAG, "loadUrl $homeUrl")
            binding.webview.loadUrl(getHomeUrlWhenLoadHomePage())
            portalHealthyMonitor.setUrl(homeUrl)
            portalHealthyMonitor.start()
        }
    }

    private val isSupportMultipleWindows = true
    /**
     * Shared by the main WebView and every child window, so popups opened from popups stack the
     * same way.
     */
    private val chromeClient: WebChromeClient = object : WebChromeClient() {

        @SuppressLint("SetJavaScriptEnabled", "ObsoleteSdkInt")
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            isLockRotation.set(false)
            // if user turn on rotation, then set to Both Portrait and Landscape
            if (Settings.System.getInt(
                    contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION,
                    0
                ) == 1
            ) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            try {
                val context = view.context
                val blankWebView = WebView(context)
                with(blankWebView.settings) {
                    domStorageEnabled = true
                    javaScriptEnabled = true
                    allowContentAccess = true
                    allowUniversalAccessFromFileURLs = false
                    javaScriptCanOpenWindowsAutomatically = true
                    setSupportZoom(true)
                    builtInZoomControls = true

                    // enable cache
                    val cachePath = cacheDir.absolutePath
                    Log.i(TAG, "cachePath=$cachePath")
                    setAppCachePath(cachePath)
                    setAppCacheEnabled(true)
                    cacheMode = WebSettings.LOAD_DEFAULT
                    userAgentString = userAgentString
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportMultipleWindows(isSupportMultipleWindows)
                    // Add support video
                    mediaPlaybackRequiresUserGesture = false
                    // override "Media cannot be loaded as mixed content from insecure origin."
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        binding.webview.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO)
                    }
                }
                // Applied after the block above, so the shared settings and the rebuilt user agent
                // are what this window ends up with.
                setupWebViewSettings(blankWebView)
                blankWebView.webChromeClient = this
                // Each child window gets its own AeWebViewClient bound to that WebView.
                blankWebView.webViewClient = AeWebViewClient(this@MainActivity, viewModel, blankWebView)
                blankWebView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                cookieManager.setAcceptThirdPartyCookies(blankWebView, true)
                binding.webviewHost.addView(blankWebView)
                // The page's new window exists only after the WebView is placed in the transport
                // and sendToTarget is called.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = blankWebView
                resultMsg.sendToTarget()
                // Same download handling as the main WebView, so data: downloads also work from
                // popups.
                blankWebView.setDownloadListener { url, _, _, _, _ ->
                    Log.d(TAG, "onDownloadStart $url")
                    // create file from base64 url
                    if (url.startsWith("data:")) {
                        createAndSaveFileFromBase64Url(url)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    }
                }
                // Insertion order matters: blankWebViews.last() is treated as the top window by
                // onStart, onStop and popTopWebView.
                blankWebViews.add(blankWebView)
                binding.webview.onPause()
                binding.imgDrag.setImageResource(R.drawable.baseline_close)
                return true
            } catch (e: Exception) {
                Log.e(TAG, "onCreateWindow", e)
            }
            return false
        }

        /**
         * handle 'window.close()' in JS code
         */
        override fun onCloseWindow(window: WebView) {
            Log.d(TAG, "onCloseWindow")
            hideSystemUI()
            window.destroy()
            popTopWebView()
        }

        // Each progress update launches a coroutine that hands the percentage to
        // progressChangedTask.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            Log.i(TAG, "onProgressChanged: $newProgress")
            lifecycleScope.launch {
                progressChangedTask(this@MainActivity, newProgress)
            }
        }

        /**
         * handle file upload
         */
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Log.d(TAG, "onShowFileChooser")
            mOpenFileCallback = filePathCallback
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            startActivityForResult(
                Intent.createChooser(intent, "File Chooser"),
                FILECHOOSER_RESULTCODE
            )
            return true
        }

        /**
         * collect JS console messages
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            mConsoleMessageLogger.append("[").append(consoleMessage.messageLevel().name).append("]")
            mConsoleMessageLogger.append(consoleMessage.message()).append("\n")
            return false
        }
    }

    /**
     * Used for the main WebView and each child window, so all pages share cache, zoom, media and
     * mixed-content behaviour. It also rebuilds the activity-wide user agent from the OS release,
     * device model and app version name.
     */
    private fun setupWebViewSettings(webView: WebView) {
        with(webView.settings) {
            domStorageEnabled = true
            javaScriptEnabled = true
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportZoom(true)
            builtInZoomControls = true
            // enable cache
            val cachePath = cacheDir.absolutePath
            Log.i(TAG, "cachePath=$cachePath")
            setAppCachePath(cachePath)
            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            // change user-agent
            this@MainActivity.userAgentString = (
                "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Utils.getDeviceModel()}; wv) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.77 Mobile Safari/537.36 " +
                        "App/com.example.portalapp AppVersion/${BuildConfig.VERSION_NAME} AppType/H5"
            )
            userAgentString = this@MainActivity.userAgentString
            Log.i(TAG, "user-agent=${this@MainActivity.userAgentString}")
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(isSupportMultipleWindows)
            // Add support video
            mediaPlaybackRequiresUserGesture = false
            // override "Media cannot be loaded as mixed content from insecure origin."
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO)
            }
        }
    }


    /**
     * A LinkedHashSet keeps open child windows in opening order without duplicates; the 3 is only
     * the initial capacity.
     */
    private val blankWebViews = LinkedHashSet<WebView>(3)

    /**
     * True keeps the screen in portrait. onCreateWindow clears it while a child window is open,
     * and popTopWebView sets it again.
     */
    private val isLockRotation = AtomicBoolean(true)
    /**
     * Reacts to changes of the system auto-rotate setting while the activity is started, but only
     * when rotation is unlocked; it is registered in onStart and unregistered in onStop.
     */
    private val accelerometerRotationListener: ContentObserver = object : ContentObserver(
        Handler(Looper.getMainLooper())
    ) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            if (!isLockRotation.get()) {
                if (Settings.System.getInt(
                        contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION,
                        0
                    ) == 1
                ) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
    }

    /**
     * Applies the orientation rule first: portrait when locked, otherwise sensor or portrait per
     * the system setting. It then starts watching that setting and resumes only the topmost
     * WebView.
     */
    override fun onStart() {
        super.onStart()
        if (isLockRotation.get()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (Settings.System.getInt(
                contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                0
            ) == 1
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            true, accelerometerRotationListener
        )
        if (blankWebViews.isEmpty()) {
            binding.webview.onResume()
        } else {
            blankWebViews.last().onResume()
        }

        enterBackgroundTime = System.currentTimeMillis()
        resetFloatingButtonPosition()
        // Whenever the soft keyboard closes, the low-profile system UI is restored; onStop removes
        // all of these listeners.
        KeyboardUtils.addKeyboardToggleListener(this) { isVisible ->
            if (!isVisible) {
                hideSystemUI()
            }
        }

        sessionStart = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        // A set external URL plus a known home means the user went out to another app, so the
        // deposit history page is loaded. A slash is added only when homeUrl lacks one, so the
        // path never has a double slash.
        if (!TextUtils.isEmpty(mLoadingExternalUrl) && !TextUtils.isEmpty(homeUrl)) {
            val depositUrl = (if (!homeUrl.endsWith("/")) "$homeUrl/" else homeUrl) + "finan-history/deposit"
            binding.webview.loadUrl(depositUrl)
        }
        // Monitoring restarts on every resume and is stopped in onStop.
        if (!TextUtils.isEmpty(homeUrl)) {
            portalHealthyMonitor.setUrl(homeUrl)
            portalHealthyMonitor.start()
        }
    }

    /**
     * Keeps the layout stable and dims the system bars; it is re-applied after dialogs close and
     * after the keyboard hides.
     */
    fun hideSystemUI() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    override fun onStop() {
        super.onStop()
        contentResolver.unregisterContentObserver(accelerometerRotationListener)
        // Pauses only the visible WebView, mirroring onStart.
        if (blankWebViews.isEmpty()) {
            binding.webview.onPause()
        } else {
            blankWebViews.last().onPause()
        }

        KeyboardUtils.removeAllKeyboardToggleListeners()
        enterBackgroundTime = System.currentTimeMillis()

        portalHealthyMonitor.stop()// stop monitoring the site when app goes to background
    }

    /**
     * Destroys the main WebView and every child window still open, then releases the app config.
     */
    override fun onDestroy() {
        super.onDestroy()
        threadManager.destroy()
        destroyWebView(binding.webview)
        blankWebViews.forEach { destroyWebView(it) }
        AppConfig.getInstance().release()
    }

    /**
     * The dialog window is shown while marked not focusable, the activity's current system UI
     * flags are written back, and then the flag is cleared so the dialog can take input. A
     * finishing activity gets no dialog.
     */
    private fun showAlertDialog(dialog: AlertDialog) {
        val window = dialog.window
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        if (!isFinishing) {
            dialog.show()
        }
        val decorView = this@MainActivity.window.decorView
        val uiOptions = decorView.systemUiVisibility
        decorView.systemUiVisibility = uiOptions
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    private fun setAgentCookie(agentID: String) {
        // Both cookie helpers attach the view model's cookie string to homeUrl, so they must run
        // after homeUrl is set.
        CookieManager.getInstance().setCookie(homeUrl, viewModel.getRegisterAgentCookie(agentID))
    }

    private fun setUAgentCookie(agentID: String) {
        CookieManager.getInstance().setCookie(homeUrl, viewModel.getRegisterUAgentCookie(agentID))
    }

    /**
     * Waits until the activity is resumed, then measures every dispatch domain. The current time
     * is appended to the check path so each probe URL differs. The callback runs in the lifecycle
     * scope after all results are in.
     */
    internal fun startLineProfiler(callBack: (List<AutoLineData>) -> Unit) {
        lifecycleScope.launchWhenResumed {
            val domainList = landingViewModel.getAutoLinesInfo(
                    AppRepo.getDispatchDomainList(),
                    AppRepo.getCheckUrlPath() + System.currentTimeMillis()
                )
            callBack(domainList)
        }
    }

    /**
     * Builds the title from the choose-connection text, with the agent id and push registration id
     * added when showInfo is set. Choosing a row calls setHomeUrl with that line's URL. The
     * positive button re-profiles and hands the new results to homeConnectionPickerCallback.
     */
    internal fun showHomeConnectionPicker(dataList: List<AutoLineData>, showInfo: Boolean = false) {
        var registrationId = ""
        if (jPushHelper.isNeedJPush()) {
            // The registration id is asked for only when push is needed, and a null result becomes
            // an empty string.
            registrationId = jPushHelper.getJPushRegID(mContext!!) ?: ""
        }
        val info = TextView(mContext)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        info.setPadding(40, 30, 0, 0)
        info.layoutParams = lp
        val agentInfo = if ((BuildConfig.agentid.length > 0)) BuildConfig.agentid else if ((uagentId.length > 0)) uagentId else ""
        info.text =
            getString(R.string.choose_connection) + if (showInfo) ("\nAgent: UlAgent:" + agentInfo + "\nRegistrationId: " + registrationId) else ("")
        info.setTextColor(ContextCompat.getColor(info.context, R.color.black))
        info.textSize = 20f

        val infoLayout = LinearLayout(mContext)
        infoLayout.addView(info)

        val reachableLines = ArrayList<AutoLineData>()
        for (autoLineData in dataList) {
            // Only lines with speed above -1 are listed. Example: speeds [120, -1, 300] give two
            // rows, and a click on row 1 maps to the 300 line, because indexes refer to
            // reachableLines, not dataList.
            if (autoLineData.speed > -1) {
                reachableLines.add(autoLineData)
            }
        }

        val builder = AlertDialog.Builder(this@MainActivity)
        builder.setCustomTitle(infoLayout)
        val adapter = AutoLineAdapter(this@MainActivity, reachableLines, homeUrl)
        adapter.setShowLineInfo(showInfo)
        builder.setAdapter(adapter) { dialog, which ->
            setHomeUrl(reachableLines[which].url)
            dialog.dismiss()
        }
        builder.setOnDismissListener { hideSystemUI() }
        builder.setPositiveButton(getString(R.string.reprofile_connections)) { dialog, _ ->
            startLineProfiler(homeConnectionPickerCallback(dialog, this))
        }
        builder.setNegativeButton(R.string.cancel, null)
        val dialog = builder.create()
        showAlertDialog(dialog)
    }

    /**
     * Simple OK dialog; dismissing it re-hides the system UI.
     */
    fun showError(title: CharSequence, message: CharSequence) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .setOnDismissListener { hideSystemUI() }
            .create()
        showAlertDialog(dialog)
    }

    /**
     * A null url clears statusText's text; the text is visible only when mToggleUrl is set.
     */
    fun showLoading(url: String?) {
        binding.statusText.text = url
        if (mToggleUrl) {
            binding.statusText.visibility = View.VISIBLE
        }
    }

    private fun hideLoading() {
        binding.statusText.visibility = View.GONE
    }

    private var adjustAdid = ""

    fun getHomeUrl(): String {
        return homeUrl
    }

    /**
     * Created at construction, before onCreate reads adjustAdid through it.
     */
    private val adjustHelper = AdjustHelper()

    /**
     * Records the URL so the next onResume loads the deposit page, then opens it in an external
     * app. If the top view is a child window with no original URL, that window is closed after the
     * hand-off. A failed launch shows the exception message in an error dialog.
     */
    fun openExternalUrl(url: String) {
        Log.d(TAG, "openExternalUrl $url")
        mLoadingExternalUrl = url
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(url))
            startActivity(intent)
            val childWebView = getTopWebView()
            if (childWebView != null) {
                if (childWebView != binding.webview && TextUtils.isEmpty(childWebView.getOriginalUrl())) {
                    popTopWebView()
                }
            }
        } catch (e: Exception) {
            val msg: String = e.localizedMessage
            showError("", msg)
        }
    }

    private val jPushHelper = JPushHelper()

    /**
     * Child 0 is the main WebView, so the scan stops at index 1 and only the highest child window
     * is removed and destroyed. On removal the new top WebView is resumed and rotation is locked
     * to sensor portrait. Returns whether a window was closed.
     */
    fun popTopWebView(): Boolean {
        var result = false
        if (binding.webviewHost.childCount > 1) {
            var i = binding.webviewHost.childCount - 1
            while (i >= 1) {
                val childAt = binding.webviewHost.getChildAt(i)
                if (childAt is WebView) {
                    result = true
                    blankWebViews.remove(childAt)
                    destroyWebView(childAt)
                    binding.webviewHost.removeViewAt(i)
                    break
                }
                i--
            }
        }
        // Checked after a 200 ms delay so the icon reflects the host after the removal; once only
        // the main WebView is left, the launcher icon replaces the close icon.
        lifecycleScope.launch {
            delay(200)
            if (binding.webviewHost.childCount <= 1) {
                binding.imgDrag.setImageResource(R.mipmap.ic_launcher_round)
            }
        }
        if (result) {
            if (blankWebViews.size > 0) {
                blankWebViews.last().onResume()
            } else {
                binding.webview.onResume()
            }
            isLockRotation.set(true)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        return result
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the main WebView's back stack is saved; child windows are not restored after
        // recreation.
        binding.webview.saveState(outState)
    }

    /**
     * Empties the console log collected by chromeClient without releasing its buffer.
     */
    fun resetConsoleMessageLogger() {
        mConsoleMessageLogger.setLength(0)
    }

    /**
     * Setting a non-empty URL makes the next onResume load the deposit history page when homeUrl
     * is known.
     */
    fun setLoadingExternalUrl(url: String?) {
        mLoadingExternalUrl = url
    }
}
