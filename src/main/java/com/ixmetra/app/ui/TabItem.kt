package com.ixmetra.app.ui

/** 底部 Tab 项：路由、标签与图标资源。 */
internal data class TabItem(
    val route: String,
    val label: String,
    val iconRes: Int,
)
