/*
 * Draws one bottom navigation item for each entry in TABS inside the caller's RowScope and marks
 * the item that matches the current route as selected. The caller supplies the current route and a
 * precomputed growth flag. Every item sends its click to goTab with its own route. A selected item
 * gets a semibold label and teal colours, and the others are gray-blue.
 */
package com.ixmetra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ixmetra.app.core.ui.BirdColors

/**
 * isGrowthRoute is decided by the caller; this class never checks currentRoute for growth routes
 * itself.
 */
internal class MainScreenNavigationBarContent(
    private val isGrowthRoute: Boolean,
    private val currentRoute: String,
    private val navController: NavHostController
) {
    @Composable
    fun RowScope.Content() {
        TABS.forEach { tab ->
            // Growth tabs share one selection state; the learned record library still selects its tab.
            val selected = if (tab.route.startsWith("growth/")) isGrowthRoute
                else tab.route == currentRoute || (tab.route == "record_lib" && currentRoute == "record_lib?learned={learned}")
            // Keyed on the tab as well, so each item keeps its own stable click lambda across
            // recompositions.
            val onTabClick = remember(navController, tab) { {
                goTab(navController, tab.route)
            } }
            NavigationBarItem(
                selected = selected,
                onClick = onTabClick,
                icon = {
                    Icon(
                        painterResource(tab.iconRes),
                        tab.label
                    )
                },
                label = {
                    Text(
                        tab.label,
                        color = Color.Unspecified,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = BirdColors.tealBtn,
                    selectedTextColor = BirdColors.tealBtn,
                    indicatorColor = BirdColors.tiffanyLight,
                    unselectedIconColor = BirdColors.grayBlue,
                    unselectedTextColor = BirdColors.grayBlue
                )
            )
        }
    }
}
