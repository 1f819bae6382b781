package com.ralnotor.troposphere.views

private const val DM_LINK_LIST_Y_OFFSET = 26
