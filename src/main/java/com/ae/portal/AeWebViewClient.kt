/*
 * Routes the main WebView's navigation into MainActivity: non-web links leave the WebView, each
 * page start shows loading and resets console logging, and the finished deposit page clears the
 * pending external URL.
 */
package com.ae.portal

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ae.common.google.GoogleHelper
import com.ae.portal.viewmodel.MainViewModel

class AeWebViewClient(
    private val activity: MainActivity,
    viewModel: MainViewModel,
    private val webView: WebView,
) : WebViewClient() {
    private var googleHelper: GoogleHelper? = null

    fun setGoogleHelper(helper: GoogleHelper) {
        googleHelper = helper
    }

    /** In landscape the page's body takes the WebView's height. */
    fun setBodyHeight() {
        // Pixels divided by density give CSS pixels; for example, 1080 px at density 2.625 sets
        // 411px after truncation.
        val height = (webView.height / webView.resources.displayMetrics.density).toInt()
        webView.evaluateJavascript("document.body.style.height='${height}px'", null)
    }

    @Deprecated("Still called on every API level through the request variant's default.")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Returning false keeps http and https pages in the WebView; any other scheme, such as
        // tel: or intent:, goes to the activity, and returning true stops the WebView from loading
        // it.
        if (url.startsWith("http://") || url.startsWith("https://")) return false
        activity.openExternalUrl(url)
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.showLoading(url)
        activity.resetConsoleMessageLogger()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // The deposit page has loaded: onResume need not load it again.
        if (url?.contains("finan-history/deposit") == true) activity.setLoadingExternalUrl(null)
    }
}
