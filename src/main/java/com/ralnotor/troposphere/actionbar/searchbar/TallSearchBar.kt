package com.ralnotor.troposphere.actionbar.searchbar

private const val TRANSITION_DURATION = 350L

// Largest height measured for the expanded search bar
internal var expandedHeight = 0
