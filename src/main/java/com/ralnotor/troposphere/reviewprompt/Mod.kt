/*
 * Holds the review-prompt config: a launch-count threshold plus three delays read in seconds and
 * exposed in milliseconds.
 */
package com.ralnotor.troposphere.reviewprompt

import com.ralnotor.troposphere.interfaces.ConfigInteger

class Mod {
    @ConfigInteger(path = "starts_until_prompt")
    var startsUntilPrompt: Int = 0

    @ConfigInteger(path = "time_until_prompt")
    private var timeUntilPrompt: Int = 0
    /**
     * Computed once on first read, so the config value must be set before then; for example, 3600
     * seconds gives 3600000 ms. The 1000L keeps the multiplication in Long.
     */
    val timeUntilPromptMs: Long by lazy { timeUntilPrompt * 1000L }

    @ConfigInteger(path = "time_from_last_prompt")
    private var timeFromLastPrompt: Int = 0
    val timeFromLastPromptMs: Long by lazy { timeFromLastPrompt * 1000L }

    @ConfigInteger(path = "time_from_first_launch")
    private var timeFromFirstLaunch: Int = 0
    val timeFromFirstLaunchMs: Long by lazy { timeFromFirstLaunch * 1000L }
}
