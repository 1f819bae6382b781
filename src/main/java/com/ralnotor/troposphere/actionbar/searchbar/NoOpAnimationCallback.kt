/*
 * Animation callback with no overrides, so AnimUtils.AnimationCallback's inherited behavior
 * applies unchanged.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import com.ralnotor.troposphere.utils.AnimUtils

class NoOpAnimationCallback : AnimUtils.AnimationCallback()
