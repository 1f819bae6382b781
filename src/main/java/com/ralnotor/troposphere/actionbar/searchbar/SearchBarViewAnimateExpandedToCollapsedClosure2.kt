package com.ralnotor.troposphere.actionbar.searchbar

import com.ralnotor.troposphere.utils.AnimUtils

class SearchBarViewAnimateExpandedToCollapsedClosure2 : AnimUtils.AnimationCallback()
