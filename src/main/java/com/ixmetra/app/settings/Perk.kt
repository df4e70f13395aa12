package com.ixmetra.app.settings

import androidx.compose.ui.graphics.vector.ImageVector

/** 一项能力：图标、标题与说明。 */
internal data class Perk(val icon: ImageVector, val title: String, val desc: String)
