/*
 * Decides on each app launch whether a store review prompt may appear, and shows it on navigation
 * jumps when allowed. onStart counts launches in preferences and sets two in-memory fields: an
 * allowed flag and the earliest prompt time. handleJump checks those fields plus a metadata flag
 * on each response. A successful review-flow request stores the prompt time and clears the flag.
 * The next onStart sets the flag again from the launch count, so the stored time's delay is what
 * holds off repeat prompts.
 */
package com.ralnotor.troposphere.reviewprompt

import android.view.View
import androidx.core.content.edit
import com.google.android.play.core.review.ReviewManagerFactory
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import java.text.SimpleDateFormat
import java.util.Date
import org.jsonmap.JSONObject

@TroposphereController
class ReviewPromptController(navManager: NavigationManager) : ModController<View, Mod>(navManager) {
    companion object {
        private const val RUN_COUNT_PREFERENCE  = "review_app_run_count"
        private const val LAST_PROMPT_TIME      = "last_prompt_time"
    }

    private var promptsAllowed = false
    private var promptTime: Long = 0

    @Suppress("unused")
    @NotificationMethod(messages = ["app.launch", "app.launch_from_background"])
    fun onStart() {
        // The count includes this launch, so the first launch gives 1.
        val runCount: Int = prefs().getInt(RUN_COUNT_PREFERENCE, 0) + 1
        // With no stored prompt this is just the delay itself, which is far below the other two
        // candidates.
        val timeFromLastPrompt = prefs().getLong(LAST_PROMPT_TIME, 0) + mod.timeFromLastPromptMs
        val timeFromNow = System.currentTimeMillis() + mod.timeUntilPromptMs
        val timeFromFirstLaunch = Environment.env.getLong("first_run") +
                mod.timeFromFirstLaunchMs

        // A prompt may only appear once all three waiting periods have passed
        promptTime = listOf(timeFromNow, timeFromLastPrompt, timeFromFirstLaunch).max()
        // For example, a threshold of 3 first allows prompts on the fourth launch (4 > 3).
        promptsAllowed = runCount > mod.startsUntilPrompt

        // Written back so the count builds up across launches.
        prefs().edit {
            putInt(RUN_COUNT_PREFERENCE, runCount)
        }

        log()
    }

    override fun handleJump(response: CacheResponse): Boolean {
        super.handleJump(response)
        val meta = response.metadata

        if (canPromptForReview(meta)) {
            showPromptDialog()
        }

        return false
    }

    /**
     * Prompting needs all three checks to pass. The in-memory checks run first, so responses are
     * only inspected while prompts are still possible.
     */
    private fun canPromptForReview(meta: JSONObject): Boolean {
        return promptsAllowed
                && promptTime <= System.currentTimeMillis()
                && meta.search<Any>("prompt_for_review.is_allowed") == true
    }

    private fun showPromptDialog() {
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()

        // Runs asynchronously. Prompts are blocked only on success, so after a failed request the
        // next qualifying jump tries again.
        request.addOnCompleteListener {
            if (it.isSuccessful) {
                val reviewInfo = it.result
                reviewManager.launchReviewFlow(activity, reviewInfo)

                if (Utils.isDebugEnabled()) {
                    logf("Prompt for review conditions met! Blocking prompts in current session.")
                }

                blockPrompts()
            }
        }
    }

    /**
     * Stores the prompt time for onStart's last-prompt delay and stops further prompts in this
     * session.
     */
    private fun blockPrompts() {
        prefs().edit {
            putLong(LAST_PROMPT_TIME, System.currentTimeMillis())
        }

        promptsAllowed = false
    }

    private fun log() {
        if (!Utils.isDebugEnabled()) return

        logf("Prompts will ${if (promptsAllowed) "" else "not "}be shown in this session.")

        if (promptsAllowed) {
            val date: Date = Date(promptTime)
            logf("Prompt can be shown on ${SimpleDateFormat.getDateTimeInstance().format(date)}")
        }
    }
}
