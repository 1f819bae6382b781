@file:JvmName("CenterAlignButtonKt")

package com.ralnotor.troposphere.views

import com.ralnotor.troposphere.utils.Utils

val iconSize = Utils.dp2px(30f)
val margin = Utils.dp2px(8f)
