/*
 * Runs start-up in one coroutine bound to the activity: fetch the config, check the infra lines,
 * gate on JSON and version, then refresh local resources when the build uses them and open
 * MainActivity. Errors and update notices stop at a dialog that cannot be dismissed; its button,
 * where one is given, restarts or resumes the flow.
 */
package com.ae.portal.view

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ae.portal.AeApplication
import com.ae.portal.BuildConfig
import com.ae.portal.MainActivity
import com.ae.portal.R
import com.ae.portal.datamodel.FlowStatusType
import com.ae.portal.repo.Result
import com.ae.portal.viewmodel.LandingViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/** The launcher: config, infra domains, version gate and static resources, then MainActivity. */
@AndroidEntryPoint(AppCompatActivity::class)
class LandingActivity : Hilt_LandingActivity() {
    /**
     * Lazy so the provider is first used after the activity exists.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(LandingViewModel::class.java) }
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)
        statusText = findViewById(R.id.landingStatus)
        runFlow()
    }

    private fun runFlow() {
        lifecycleScope.launch {
            statusText.setText(R.string.loading_config)
            // On NetworkError the flow ends here; retry runs it again from the config fetch.
            val json = when (val config = viewModel.getOnlyAppConfig()) {
                is Result.Success -> config.data
                is Result.NetworkError -> return@launch showDialog(viewModel.errorMsg, R.string.retry) { runFlow() }
            }
            statusText.setText(R.string.checking_lines)
            // Awaited before the gate because checkJsonAndVersion takes its result.
            val infraType = viewModel.initDomainHostAsync().await()
            // Updated, and any other status not listed, goes straight on to startMain.
            when (viewModel.checkJsonAndVersion(json, infraType)) {
                FlowStatusType.JsonFailed -> showDialog(viewModel.errorMsg, R.string.retry) { runFlow() }
                // No button is passed, so the dialog offers no way forward and the flow stops.
                FlowStatusType.ForceUpdate -> showDialog(getString(R.string.force_update))
                // The button callback cannot suspend, so continuing needs a new coroutine in the
                // same scope.
                FlowStatusType.UpdateAvailable ->
                    showDialog(getString(R.string.update_available), R.string.go_on) { lifecycleScope.launch { startMain() } }
                else -> startMain()
            }
        }
    }

    private suspend fun startMain() {
        if (BuildConfig.localStaticResource) {
            statusText.setText(R.string.loading_resources)
            // Awaited so MainActivity opens only after the resource attempt ends, whichever status
            // it returns.
            viewModel.resourceDownloadAsync(AeApplication.instance().getCheckSumNew()).await()
        }
        startActivity(Intent(this, MainActivity::class.java))
        // finish drops the landing screen so back does not return to it.
        finish()
    }

    /** Shows message on the screen and in a dialog; its button, when given, runs next. */
    private fun showDialog(message: String, button: Int? = null, next: () -> Unit = {}) {
        statusText.text = message
        // Not cancellable, so back or a tap outside cannot close the dialog and skip the choice.
        val builder = AlertDialog.Builder(this).setMessage(message).setCancelable(false)
        if (button != null) builder.setPositiveButton(button) { _, _ -> next() }
        builder.show()
    }
}
