/*
 * Robolectric tests drive MainActivity, the WebView screen, through its floating button and config
 * menu, connection picker, popups, links, downloads, file chooser, health check and keyboard
 * handling. Each test calls start(), which loads the config into AppRepo with two domains on a
 * local HTTPS MockWebServer plus one with no port, then builds the activity. shutDown destroys
 * only the controller held at the end. A test that restarts midway must therefore destroy the
 * first activity itself before calling start again. Dialogs are read through
 * ShadowDialog.getLatestDialog, and every wait runs the main looper through idleUntil.
 */
package com.ae.portal

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ae.common.firebase.FirebaseHelper
import com.ae.portal.common.jpush.JPushHelper
import com.ae.portal.repo.AppRepo
import com.ae.portal.view.LandingActivity
import com.android.internal.view.menu.ContextMenuBuilder
import com.google.firebase.FirebaseApp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The dispatcher lambda reads this on every request, so setting it before start decides what
     * status the health check sees.
     */
    private var siteCode = 200
    /**
     * httpsServer has already started the server, so its port is known while the other fields are
     * built.
     */
    private val server = httpsServer { MockResponse().setResponseCode(siteCode) }
    /**
     * Matches the first domain that start registers, which is the page the activity loads as its
     * home.
     */
    private val home = "https://www.portal-a.example:${server.port}"
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Both getters re-read the controller, so they follow the new activity after start replaces
     * it.
     */
    private val main get() = controller.get()
    private val webView get() = shadowOf(main.binding.webview)

    @After
    fun shutDown() {
        // Tests that restarted the activity already destroyed the first one; this tears down the
        // one left and then the server.
        controller.pause().stop().destroy()
        server.shutdown()
    }

    /** MainActivity on the stand-in config, its domains: portal-a and -b on the test server, portal-c silent. */
    private fun start(edit: JsonObject.() -> Unit = {}) {
        val domains = JsonArray().apply { listOf("a", "b").forEach { add("www.portal-$it.example:${server.port}") } }
        // edit runs after "domains" is set, and JsonObject.add replaces a member, so a test can
        // override the list (start { add("domains", JsonArray()) } leaves it empty).
        AppRepo.processJson(standInConfig().apply { add("domains", domains.apply { add("www.portal-c.example") }); edit() }, false)
        // setup() runs create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Every event carries down and event time 0, so the long hold in the connection test is timed
     * by a real sleep, not by the events.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        main.binding.imgDrag.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Down and up at the same point with no move counts as a tap; a move between them drags the
     * button instead.
     */
    private fun tapFloatingButton() {
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_UP, 100f, 100f)
    }

    /**
     * Menu labels are taken from the AlertDialog's list adapter, one toString per item.
     */
    private fun items(dialog: Dialog) = (dialog as AlertDialog).listView.adapter.let { adapter ->
        List(adapter.count) { adapter.getItem(it).toString() }
    }

    /**
     * Collects the text of every TextView depth first in child order; buttons are TextViews, so
     * their labels are included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> List(view.childCount) { texts(view.getChildAt(it)) }.flatten()
        else -> emptyList()
    }

    /** Picks an item of the floating button's menu; returns the menu. */
    private fun menu(label: String): Dialog {
        tapFloatingButton()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, items(menu).indexOf(label), 0)
        // idleUntil runs the looper at least once, so work posted by the click runs before the
        // caller checks.
        idleUntil { true }
        // Returned so the caller can wait for the dialog that the item opens after this menu.
        return menu
    }

    private fun dialogAfter(dialog: Dialog?): AlertDialog {
        // Compares by identity: it waits until some other dialog object is the latest, and with
        // null it waits for any dialog.
        idleUntil { ShadowDialog.getLatestDialog() !== dialog }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun floatingButtonDragsOrOpensTheConfigMenu() {
        start()
        val x = main.binding.imgDrag.translationX
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 160f, 100f)
        touch(MotionEvent.ACTION_UP, 160f, 100f)
        // A 60 px move to the right (100 to 160) shifts translationX by the same 60 and opens no
        // menu.
        assertEquals(x + 60, main.binding.imgDrag.translationX)
        assertNull(ShadowDialog.getLatestDialog())

        tapFloatingButton()
        assertEquals(listOf("AELIVETEST", "Home", "Clear cache", "Logs", "Choose connection", "Open in browser"),
            items(ShadowDialog.getLatestDialog()))
        controller.pause().stop().destroy()
        // With functionMenu empty and demoGameList removed only Home is left, so the other five
        // entries depend on those two keys.
        start { add("functionMenu", JsonArray()); remove("demoGameList") }
        tapFloatingButton()
        assertEquals(listOf("Home"), items(ShadowDialog.getLatestDialog()))
    }

    @Test
    fun menuActions() {
        start()
        menu("AELIVETEST")
        // The demo page is on portal-a without the server's port, as given in the config.
        assertEquals("https://www.portal-a.example/demo", webView.lastLoadedUrl)
        menu("Home")
        assertEquals(home, webView.lastLoadedUrl)
        menu("Open in browser")
        assertEquals(Uri.parse(home), shadowOf(main).nextStartedActivity.data)
        // Each pair is a checksum value and the text the Logs dialog must show for it: an HTML
        // page counts as a failed fetch, any other value is shown after "[CheckSum]:".
        for ((checkSum, shown) in listOf("<!DOCTYPE html><html>" to "Check sum fetch fail", "abc" to "[CheckSum]:abc")) {
            AeApplication.instance().setCheckSumNew(checkSum)
            // The Logs item opens a second dialog, so its text is read only after the menu dialog
            // is replaced.
            val message = texts(dialogAfter(menu("Logs")).window!!.decorView).joinToString()
            listOf(shown, "[EcStatus]:", "[BuildNumber]:3272").forEach { assertTrue(message, message.contains(it)) }
        }

        CookieManager.getInstance().setCookie(home, "agentid=7")
        // Clear cache removes cookies, clears the WebView cache, empties the demo and dispatch
        // domain lists, restarts LandingActivity as a new task and finishes this one.
        menu("Clear cache")
        assertNull(CookieManager.getInstance().getCookie(home))
        assertTrue(webView.wasClearCacheCalled())
        assertTrue(AppConfig.getInstance().getDemoGameList().isEmpty() && AppRepo.getDispatchDomainList().isEmpty())
        val landing = shadowOf(main).nextStartedActivity
        assertEquals(LandingActivity::class.java.name, landing.component!!.className)
        assertTrue(landing.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && main.isFinishing)

        controller.pause().stop().destroy()
        // Clears the home left by the first activity; with an empty domain list Home then starts
        // LandingActivity instead of loading a page.
        AppRepo.domainUrl = ""
        start { add("domains", JsonArray()) }
        menu("Home")
        assertEquals(LandingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun connectionPickerProfilesTheLinesAndSetsTheHome() {
        start()
        val picker = dialogAfter(menu("Choose connection"))
        // Each row's view is built from the adapter and flattened to its texts, one string per
        // row.
        val rows = List(picker.listView.adapter.count) { texts(picker.listView.adapter.getView(it, null, picker.listView)) }.flatten()
        assertEquals(2, rows.size)
        // The first line is the current home, so its row ends with a time in ms and the check
        // mark.
        assertTrue(rows[0], rows[0].startsWith("Line 1  ") && rows[0].endsWith(" ms  ✓"))
        assertTrue(rows[1], rows[1].startsWith("Line 2  ") && !rows[1].contains("✓"))

        // Picking the second row makes portal-b the home and loads it.
        picker.listView.performItemClick(null, 1, 1)
        idleUntil { true }
        assertEquals("https://www.portal-b.example:${server.port}", webView.lastLoadedUrl)
        val reprofiled = dialogAfter(menu("Choose connection"))
        // The positive button measures the lines again and shows a new picker, in which the mark
        // has moved to the second line.
        reprofiled.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val again = dialogAfter(reprofiled)
        assertTrue(texts(again.listView.adapter.getView(1, null, again.listView))[0].endsWith("✓"))

        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // Holding the button for over 5 s of real time, then releasing, opens the info dialog
        // instead of the menu.
        Thread.sleep(5_100)
        val before = ShadowDialog.getLatestDialog()
        touch(MotionEvent.ACTION_UP, 100f, 100f)
        val info = dialogAfter(before)
        val shown = texts(info.window!!.decorView).joinToString("\n")
        // With push off the registration id is empty, so only the bare label appears.
        assertTrue(shown, shown.contains("Agent: UlAgent:") && shown.contains("RegistrationId: "))
        // The info dialog shows the home chosen in the picker.
        assertTrue(shown, shown.contains("https://www.portal-b.example:${server.port}"))
    }

    @Test
    fun popupsOpenAndCloseByBackWindowCloseAndTheFloatingButton() {
        start()
        val host = main.binding.webviewHost
        val chrome = webView.webChromeClient
        fun openPopup(): WebView {
            // onCreateWindow hands the popup WebView back through this transport, carried as the
            // Message's obj.
            val transport = main.binding.webview.WebViewTransport()
            assertTrue(chrome.onCreateWindow(main.binding.webview, false, true,
                Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
            assertEquals(2, host.childCount)
            // While a popup is open the floating button shows the close icon.
            assertEquals(R.drawable.baseline_close, shadowOf(main.binding.imgDrag.drawable).createdFromResId)
            return transport.webView
        }
        fun assertClosed() {
            assertEquals(1, host.childCount)
            // The icon goes back only after posted work runs, so 300 ms of looper time is run
            // before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(R.mipmap.ic_launcher_round, shadowOf(main.binding.imgDrag.drawable).createdFromResId)
        }
        openPopup()
        // Back closes an open popup before anything else.
        main.onBackPressed()
        assertClosed()
        webView.setCanGoBack(true)
        // With no popup and history in the WebView, back calls goBack once.
        main.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        chrome.onCloseWindow(openPopup())
        assertClosed()
        openPopup()
        // With a popup open, a tap on the button closes the popup and opens no menu.
        tapFloatingButton()
        assertClosed()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun linksLeaveTheAppAndTheDepositPageLoadsOnceOnResume() {
        start()
        val client = webView.webViewClient
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(main.binding.webview, "https://www.portal-a.example/x"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(main.binding.webview, "alipays://pay?id=1"))
        assertEquals(Uri.parse("alipays://pay?id=1"), shadowOf(main).nextStartedActivity.data)

        // The first resume after a pause loads the deposit history page.
        controller.pause().resume()
        assertEquals("$home/finan-history/deposit", webView.lastLoadedUrl)
        client.onPageFinished(main.binding.webview, "$home/finan-history/deposit")
        main.binding.webview.loadUrl(home)
        // Once that page has finished and another page is loaded, a further resume does not load
        // deposit again.
        controller.pause().resume()
        assertEquals(home, webView.lastLoadedUrl)

        // A turn to landscape makes the activity set the page body's height through JavaScript.
        main.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(webView.lastEvaluatedJavascript.startsWith("document.body.style.height="))
    }

    @Test
    fun downloadsAndSavedImagesOpenAViewer() {
        start()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Points external storage at the parent of Downloads, so the files the activity writes
        // land in the folder listed below.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        webView.downloadListener.onDownloadStart(
            "data:application/pdf;base64," + Base64.encodeToString("%PDF-1.4".toByteArray(), Base64.NO_WRAP), "", "", "", 0)
        val file = downloads.listFiles()!!.single()
        assertTrue(file.name.matches(Regex("\\d+\\.pdf")))
        assertEquals("%PDF-1.4", file.readText())
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals(Uri.parse("content://com.ae.portal.provider/download/${file.name}"), viewer.data)
        assertEquals("application/*", viewer.type)
        file.delete()
        // A data URL without base64 is percent-decoded: "hi%20there" is saved as "hi there".
        webView.downloadListener.onDownloadStart("data:text/plain,hi%20there", "", "", "", 0)
        assertEquals("hi there", downloads.listFiles()!!.single().readText())
        // An http download is not saved; it opens in an outside activity.
        webView.downloadListener.onDownloadStart("$home/app.apk", "", "", "", 0)
        assertEquals(Uri.parse("$home/app.apk"), shadowOf(main).nextStartedActivity.data)

        // Each image's context menu item with id 1 runs once; the valid URL opens a viewer and the
        // bad one shows an error toast, so the latest intent and the latest toast come from
        // different passes.
        for (image in listOf("$home/a.png", "not a url")) {
            webView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
            val menu = ContextMenuBuilder(main)
            main.onCreateContextMenu(menu, main.binding.webview, null)
            menu.performIdentifierAction(1, 0)
        }
        assertEquals(Uri.parse("$home/a.png"), shadowOf(main).nextStartedActivity.data)
        assertEquals("Sorry.. Something Went Wrong.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserHandsTheChosenFileOrNothingToThePage() {
        start()
        val chosen = mutableListOf<List<Uri>?>()
        val uri = Uri.parse("content://media/external/images/1")
        // A result of OK with data must give the page that one uri, and a cancel with no data must
        // give it null.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(uri), Activity.RESULT_CANCELED to null)) {
            assertTrue(webView.webChromeClient.onShowFileChooser(main.binding.webview, { chosen.add(it?.toList()) }, null))
            val chooser = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            // Delivers the result to the activity as if the chooser had returned.
            shadowOf(main).receiveResult(chooser.intent, code, data)
        }
        // Expected: [[uri], null], one callback per pass.
        assertEquals(listOf(listOf(uri), null), chosen)
    }

    @Test
    fun healthMonitorReloadsTheHomeOnlyWhenTheSiteFails() {
        start()
        // With status 200, one check and one more looper pass leave the WebView cache alone.
        idleUntil { server.requestCount > 0 }
        idleUntil { true }
        assertFalse(webView.wasClearCacheCalled())
        controller.pause().stop().destroy()

        siteCode = 500
        start()
        // With status 500, the health check clears the cache and reloads the home page.
        idleUntil { webView.wasClearCacheCalled() }
        assertEquals(home, webView.lastLoadedUrl)
    }

    @Test
    fun keyboardHidingReHidesTheSystemUiAndPushStaysOff() {
        start()
        val decor = main.window.decorView
        val height = decor.height
        decor.systemUiVisibility = 0
        // Growing the decor to three times its height leaves the flags at 0; only a shrink back
        // sets them.
        decor.layout(0, 0, decor.width, height * 3)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, decor.systemUiVisibility)
        decor.layout(0, 0, decor.width, height)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        @Suppress("DEPRECATION")
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.systemUiVisibility)

        assertTrue(FirebaseApp.getApps(main).isEmpty())
        // This config initialises no Firebase app and asks for neither FCM nor JPush.
        assertFalse(FirebaseHelper().isNeedFcm() || JPushHelper().isNeedJPush())
    }
}
