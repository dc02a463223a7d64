/*
 * Shows the branded splash images while startup work begins, then after a short delay opens
 * MainActivity with the launching intent's extras and data and finishes itself. onCreate starts
 * repository, cache, sound-channel and shared-content setup before posting the delayed launch, and
 * onDestroy cancels that launch if it has not yet run.
 */
package io.alsabex.fluxs

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import io.alsabex.fluxs.databinding.ActivitySplashBinding

class SplashActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so the delayed launch runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val launchRunnable = Runnable {
        FluxsNotificationCenter.normalizeRouteExtras(intent)
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // With SINGLE_TOP, an existing MainActivity at the top receives this intent instead of
            // being stacked again.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.extras?.let { extras -> putExtras(extras) }
            data = intent.data
        }
        // Route extras are normalized on both the source intent and the copy that MainActivity
        // receives.
        FluxsNotificationCenter.normalizeRouteExtras(mainIntent)
        startActivity(mainIntent)
        disableOpenTransition()
        finish()
        disableCloseTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FluxsAppearance.apply(this)
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        FluxsRepository.initialize(applicationContext)
        FluxsRepository.prewarmConversationCacheAsync()
        FluxsNotificationCenter.refreshSoundChannel(this)
        FluxsShareBridge.importFromIntent(this, intent)

        val assets = FluxsBranding.resolveAssets(this)
        binding.splashOrbitalImage.setImageResource(assets.orbitalResId)
        binding.splashWordmarkImage.setImageResource(assets.wordmarkResId)

        // A language restart waits 950 ms instead of the usual 900 ms.
        val delayMs = if (intent.getBooleanExtra(EXTRA_LANGUAGE_RESTART, false)) 950L else 900L
        handler.postDelayed(launchRunnable, delayMs)
    }

    override fun onDestroy() {
        // Without this, a splash destroyed within the delay would still start MainActivity.
        handler.removeCallbacks(launchRunnable)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_LANGUAGE_RESTART = "fluxs.extra.LANGUAGE_RESTART"
    }
}
