// Stand-in for the Android host (no device or emulator here): starts the manifest's launcher activity under
// Robolectric the way Android does, runs the main looper until it starts the next activity, creates that one from
// the intent, and prints what each screen shows. Run by stubs/start.sh; it presses a dialog's button for the user.
package com.ae.portal

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.ae.portal.view.LandingActivity
import com.ae.portal.viewmodel.LandingViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val main = mainActivity(runLauncher())
        println("[MainActivity] WebView loads ${shadowOf(main.binding.webview).lastLoadedUrl}")
    }

    companion object {
        /**
         * Starts the launcher (prepare gets its view model before the flow runs) and runs the main looper until it
         * starts the next activity, or until a dialog shows when pressDialogs is false.
         */
        @Suppress("UNCHECKED_CAST")
        fun runLauncher(pressDialogs: Boolean = true, prepare: (LandingViewModel) -> Unit = {}): LandingActivity {
            val context: Context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val launcher = Class.forName(intent.component!!.className) as Class<LandingActivity>
            val controller = Robolectric.buildActivity(launcher, intent)
            controller.get().addOnContextAvailableListener {
                prepare(ViewModelProvider(controller.get())[LandingViewModel::class.java])
            }
            var dialog = ShadowDialog.getLatestDialog()
            val landing = controller.create().get()
            val statusText = landing.findViewById<TextView>(R.id.landingStatus)
            println("[LandingActivity] ${statusText.text}")
            statusText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(text: Editable) = println("[LandingActivity] $text")
                override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
            })
            controller.start().postCreate(null).resume().visible()
            val deadline = System.nanoTime() + 60_000_000_000
            // Unlike Android, which waits for the next screen without limit, this loop fails after
            // 60 seconds with the landing status, and with pressDialogs false it returns at the
            // first new dialog even though no activity has started.
            while (shadowOf(landing).peekNextStartedActivity() == null) {
                check(System.nanoTime() < deadline) { "LandingActivity did not go on: ${statusText.text}" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(10)
                val latest = ShadowDialog.getLatestDialog() as? AlertDialog
                if (latest != null && latest !== dialog && latest.isShowing) {
                    dialog = latest
                    println("[Dialog] ${latest.findViewById<TextView>(android.R.id.message)?.text}")
                    if (!pressDialogs) break
                    // Only the positive button is pressed; a dialog without one stays open.
                    latest.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                }
            }
            return landing
        }

        /** Creates the activity that the launcher started, from its intent. */
        fun mainActivity(landing: LandingActivity): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
    }
}
