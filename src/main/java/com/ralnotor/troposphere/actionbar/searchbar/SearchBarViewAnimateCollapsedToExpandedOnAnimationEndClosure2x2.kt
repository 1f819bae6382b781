package com.ralnotor.troposphere.actionbar.searchbar

import com.ralnotor.troposphere.utils.AnimUtils

class SearchBarViewAnimateCollapsedToExpandedOnAnimationEndClosure2x2 : AnimUtils.AnimationCallback()
