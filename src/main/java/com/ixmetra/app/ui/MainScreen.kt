package com.ixmetra.app.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ixmetra.app.R
import com.ixmetra.app.core.data.BirdTalkDatabase
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.ui.BirdColors

// Top-level tabs.
private val TABS = listOf(
    TabItem("home", "主页", R.drawable.ic_home),
    TabItem("record_lib", "录音", R.drawable.ic_mic),
    TabItem("growth/1", "成长", R.drawable.ic_timeline),
    TabItem("articles", "百科", R.drawable.ic_bulb),
    TabItem("me", "我的", R.drawable.ic_me))

@Composable
fun MainScreen(
    settings: SettingsStore,
    database: BirdTalkDatabase,
    repo: WordRepository,
    initialRoute: String? = null
) {
    val navController = rememberNavController()

    // 打开时跳到指定的初始页（已是首页时跳过）。
    LaunchedEffect(initialRoute) {
        // Keyed on initialRoute, so this runs once per distinct value, not on every recomposition.
        // "home" is already the start destination. Any other value must match a registered
        // pattern, e.g. "growth/1" or "record_lib", or navigate throws.
        if (initialRoute != null && initialRoute != "home") {
            navController.navigate(initialRoute) { launchSingleTop = true }
        }
    }

    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    // Kept here and saveable, so the chosen growth sub-tab survives growth pages being rebuilt and
    // configuration changes. It starts at 1, matching the "growth/1" tab route.
    var growthTab by rememberSaveable { mutableStateOf(1) }

    // The current route is the registered pattern, not the navigated string: "growth/1" reports
    // "growth/{tab}" and "record_lib" reports "record_lib?learned={learned}", so those two tabs
    // are matched by prefix or by pattern. "now_playing" keeps the bar visible without belonging
    // to any tab.
    val showBottomBar = TABS.any { tab ->
        tab.route == currentRoute ||
                (tab.route.startsWith("growth/") && currentRoute?.startsWith("growth/") == true) ||
                (tab.route == "record_lib" && currentRoute == "record_lib?learned={learned}")
    } || currentRoute == "now_playing"

    val isOnGrowthRoute = currentRoute?.startsWith("growth/") == true

    // Switches tabs keeping one copy of each; growth pages are always opened fresh.
    fun goTab(route: String) {
        navController.navigate(route) {
            // Popping to "home" with saved state keeps the stack at home plus one tab, so Back
            // from any tab returns home first.
            popUpTo(navController.graph.startDestinationId) { saveState = true }
            launchSingleTop = true
            // Growth pages are saved when left but never restored. The sub-tab they show comes
            // from growthTab instead.
            restoreState = !route.startsWith("growth/")
        }
    }

    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // The modifier already pads for the system navigation bar, so the bar's own insets
                // are zeroed to avoid doubling them. The 60dp height sits above that padding.
                NavigationBar(
                    modifier = Modifier.navigationBarsPadding().height(60.dp),
                    containerColor = BirdColors.cardBg,
                    windowInsets = WindowInsets(0.dp)
                ) {
                    TABS.forEach { tab ->
                        val active =
                            tab.route == currentRoute ||
                                    (tab.route.startsWith("growth/") && isOnGrowthRoute) ||
                                    (tab.route == "record_lib" && currentRoute == "record_lib?learned={learned}")
                        NavigationBarItem(
                            selected = active,
                            onClick = { goTab(tab.route) },
                            icon = { Icon(painterResource(tab.icon), tab.label, modifier = Modifier.size(20.dp)) },
                            label = {
                                Text(
                                    text = tab.label,
                                    fontSize = 9.sp,
                                    color = BirdColors.textSec,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = BirdColors.accent,
                                selectedTextColor = BirdColors.accent,
                                indicatorColor = BirdColors.accent.copy(alpha = 0.18f),
                                unselectedIconColor = BirdColors.textDim,
                                unselectedTextColor = BirdColors.textDim
                            )
                        )
                    }
                }
            }
        },
        containerColor = BirdColors.bg
    ) { padding ->
        NavHost(navController, startDestination = "home", modifier = Modifier.padding(padding)) {
            composable("home") { HomeScreen(navController) }
            composable("now_playing") { NowPlayingScreen(navController) }
            // "learned" is an optional query argument defaulting to false, so the plain
            // "record_lib" tab route resolves here.
            composable("record_lib?learned={learned}",
                arguments = listOf(navArgument("learned") { type = NavType.BoolType; defaultValue = false })
            ) { RecordLibScreen(navController) }
            composable("word_detail/{wordId}") { WordDetailScreen(navController) }
            composable("ai_assistant") { AiAssistantScreen(navController) }
            composable("flock") { FlockScreen(navController) }
            composable("record") { RecordScreen(navController) }
            composable("record_guide/{wordId}",
                arguments = listOf(navArgument("wordId") { type = NavType.StringType; defaultValue = "" })
            ) { RecordGuideScreen(navController) }
            composable("record_task/{wordId}",
                arguments = listOf(navArgument("wordId") { type = NavType.StringType; defaultValue = "" })
            ) { RecordTaskScreen(navController) }
            composable("record_empty") { RecordEmptyScreen(navController) }
            composable("course") { CourseScreen(navController) }
            composable("schedule") { ScheduleScreen(navController) }
            composable("battery_guide/{brandKey}") { BatteryGuideScreen(navController) }
            // GrowthScreen takes its tab from growthTab, not from the {tab} segment of the route.
            composable("growth/{tab}") {
                GrowthScreen(tab = growthTab, onTabChange = { growthTab = it }, navController = navController)
            }
            composable("poster") { PosterScreen(navController) }
            composable("reminders") { RemindersScreen(navController) }
            composable("achievements") { AchievementsScreen(navController) }
            composable("achievement/{id}") { AchievementScreen(navController) }
            composable("me") { MeScreen(navController) }
            composable("usage") { UsageScreen(navController) }
            composable("feedback") { FeedbackScreen(navController) }
            composable("quick_tools") { QuickToolsScreen(navController) }
            composable("about") { AboutScreen(navController) }
            composable("pro_unlock") { ProUnlockScreen(navController) }
            composable("login") { LoginScreen(navController) }
            composable("articles") { ArticlesScreen(navController) }
            composable("topic_list") { TopicListScreen(navController) }
            composable("article/{id}") { ArticleScreen(navController) }
            // "date" has no default, so every link here must supply it. "edit" falls back to
            // false.
            composable("day_note/{date}?edit={edit}",
                arguments = listOf(navArgument("date") { type = NavType.StringType }, navArgument("edit") { type = NavType.BoolType; defaultValue = false })
            ) { DayNoteScreen(navController) }
            composable("bird") { BirdScreen(navController) }
            // -1L is what the screen receives when no bird id is given.
            composable("bird_detail/{birdId}",
                arguments = listOf(navArgument("birdId") { type = NavType.LongType; defaultValue = -1L })
            ) { BirdDetailScreen(navController) }
            composable("privacy") { PrivacyScreen(navController) }
        }
    }
}
