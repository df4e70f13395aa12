/*
 * Hosts every screen of the app in one navigation graph inside a Scaffold, and shows a bottom tab
 * bar only while a tab-level route is on top. The NavHostController created here is the shared
 * state: the bar reads its current route, and every destination's callbacks push routes onto it or
 * pop it. An optional start route is navigated to once, guarded by a saveable flag. Many
 * destinations hand the controller to a route object, which is then invoked with the destination
 * scope and back stack entry. goTab switches tabs by popping to the start destination while saving
 * and restoring each tab's stack.
 */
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
import androidx.navigation.NavHostController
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
import com.ixmetra.app.course.CourseScreen
import com.ixmetra.app.record.RecordEmptyScreen
import com.ixmetra.app.record.RecordScreen
import com.ixmetra.app.record.RecordTaskScreen
import com.ixmetra.app.record.WordDetailScreen
import com.ixmetra.app.ai.AiAssistantScreen
import com.ixmetra.app.schedule.BatteryGuideScreen
import com.ixmetra.app.schedule.ScheduleScreen
import com.ixmetra.app.settings.FlockScreen

// Top-level tabs.
internal val TABS = listOf(
    TabItem("home", "主页", R.drawable.ic_home),
    TabItem("record_lib", "录音", R.drawable.ic_mic),
    TabItem("growth/1", "成长", R.drawable.ic_timeline),
    TabItem("articles", "百科", R.drawable.ic_bulb),
    TabItem("me", "我的", R.drawable.ic_me))

/**
 * A null initialRoute, or "home", leaves the user on the start destination.
 */
@Composable
fun MainScreen(
    settings: SettingsStore,
    database: BirdTalkDatabase,
    repo: WordRepository,
    initialRoute: String? = null
) {
    // The bar content and every destination callback share this one controller.
    val navController = rememberNavController()

    // 打开时跳到指定的初始页（已是首页时跳过）。
    // Saveable, so a recreated activity does not push the start page again over where the user
    // went since.
    val initialRouteTaken = rememberSaveable(initialRoute) { mutableStateOf(false) }
    LaunchedEffect(initialRoute) {
        // Keyed on initialRoute, so this runs once per distinct value, not on every recomposition.
        if (initialRouteTaken.value) return@LaunchedEffect
        // The flag is set before navigating, so a relaunch with the same initialRoute returns
        // early; because the flag is remembered with initialRoute as its key, a new value starts
        // from false and is navigated to.
        initialRouteTaken.value = true
        // "home" is already the start destination. Any other value must match a registered
        // pattern, e.g. "growth/1" or "record_lib", or navigate throws.
        if (initialRoute != null && initialRoute != "home") {
            navController.navigate(initialRoute) { launchSingleTop = true }
        }
    }

    // This is state-backed, so each navigation recomposes this function with the new route.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the registered pattern, not the filled-in path: "growth/2" reads as "growth/{tab}".
    // It is null before any destination is shown.
    val currentRoute = navBackStackEntry?.destination?.route
    // Starts at 1 and survives recreation; it is handed to GrowthRoute, which keeps it in step
    // with the growth tab on screen.
    val growthTab = rememberSaveable { mutableStateOf(1) }

    // Exact equality alone would fail for two tabs: "growth/1" never equals the pattern
    // "growth/{tab}", and the "record_lib" tab resolves to "record_lib?learned={learned}". On
    // "word_detail/{wordId}" nothing matches, so the bar is hidden; "now_playing" keeps it
    // although it is no tab.
    val showBottomBar = TABS.any { tab ->
        tab.route == currentRoute ||
                (tab.route.startsWith("growth/") && currentRoute?.startsWith("growth/") == true) ||
                (tab.route == "record_lib" && currentRoute == "record_lib?learned={learned}")
    } || currentRoute == "now_playing"

    // True for any growth pattern, not just tab 1, so the growth tab stays selected whichever
    // growth page is open.
    val isOnGrowthRoute = currentRoute?.startsWith("growth/") == true

    // The content padding goes to NavHost so pages are not drawn under the bar.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // The system navigation inset is added as outer padding on top of the 60dp height;
                // the bar's own insets are zeroed so the inset is not counted twice.
                NavigationBar(
                    modifier = Modifier.navigationBarsPadding().height(60.dp),
                    containerColor = BirdColors.cardBg,
                    windowInsets = WindowInsets(0.dp)
                ) {
                    // A null route is passed as an empty string, which matches no tab.
                    with(MainScreenNavigationBarContent(isOnGrowthRoute, currentRoute ?: "", navController)) { Content() }
                }
            }
        },
        containerColor = BirdColors.bg
    ) { padding ->
        NavHost(navController, startDestination = "home", modifier = Modifier.padding(padding)) {
            composable("home") { with(MainScreenHomeDestination(navController)) { Content(it) } }
            // The route object receives the controller, then is called with the composable scope
            // and entry, the same pattern as the route objects further down.
            composable("now_playing") { NowPlayingRoute(navController)(this, it) }
            // Navigating to plain "record_lib" matches this pattern with learned=false, giving no
            // preset filter; "record_lib?learned=true" opens with the learned filter already
            // applied.
            composable("record_lib?learned={learned}",
                arguments = listOf(navArgument("learned") { type = NavType.BoolType; defaultValue = false })
            ) {
                RecordScreen(
                    onPracticeClick = { navController.navigate("course") { launchSingleTop = true } },
                    onRerecord = { w -> navController.navigate("record_task/${w.id}") { launchSingleTop = true } },
                    onRecordClick = { navController.navigate("record_guide/new") { launchSingleTop = true } },
                    onOpenDetail = { w -> navController.navigate("word_detail/${w.id}") { launchSingleTop = true } },
                    initialFilter = if (it.arguments?.getBoolean("learned") == true) "已学会" else null,
                )
            }
            // A missing id reaches the screen as an empty string.
            composable("word_detail/{wordId}") {
                WordDetailScreen(
                    wordId = it.arguments?.getString("wordId") ?: "",
                    onBack = { navController.popBackStack() },
                    onRecord = { id -> navController.navigate("record_guide/$id") { launchSingleTop = true } },
                )
            }
            composable("ai_assistant") { AiAssistantScreen(onBack = { navController.popBackStack() }) }
            composable("flock") {
                FlockScreen(
                    onBack = { navController.popBackStack() },
                    onEditBird = { navController.navigate("bird_detail/-1") { launchSingleTop = true } },
                    onCreateBird = { navController.navigate("bird") { launchSingleTop = true } },
                )
            }
            // This shows the same screen as the record tab, but with no filter argument, and since
            // "record" is no tab route the bar is hidden here.
            composable("record") {
                RecordScreen(
                    onPracticeClick = { navController.navigate("course") { launchSingleTop = true } },
                    onRerecord = { w -> navController.navigate("record_task/${w.id}") { launchSingleTop = true } },
                    onRecordClick = { navController.navigate("record_guide/new") { launchSingleTop = true } },
                    onOpenDetail = { w -> navController.navigate("word_detail/${w.id}") { launchSingleTop = true } },
                )
            }
            // Callers pass either a word id or "new"; a missing segment defaults to an empty
            // string.
            composable("record_guide/{wordId}",
                arguments = listOf(navArgument("wordId") { type = NavType.StringType; defaultValue = "" })
            ) { with(MainScreenRecordGuideDestination(navController)) { Content(it) } }
            composable("record_task/{wordId}",
                arguments = listOf(navArgument("wordId") { type = NavType.StringType; defaultValue = "" })
            ) {
                // "new" becomes null, so the task screen gets no word id in that case.
                RecordTaskScreen(
                    wordId = it.arguments?.getString("wordId")?.takeIf { id -> id != "new" },
                    onBack = { navController.popBackStack() },
                    onSaved = { navController.popBackStack() },
                )
            }
            composable("record_empty") {
                RecordEmptyScreen(onGoRecord = { navController.navigate("record_guide/new") { launchSingleTop = true } })
            }
            // An empty course has nothing to play: it leads to the empty state, which leads to the guide.
            composable("course") {
                // Inclusive popUpTo removes the course, so Back from the empty state does not
                // reopen it.
                CourseScreen(onFinish = {
                    navController.navigate("record_empty") { popUpTo("course") { inclusive = true } }
                })
            }
            composable("schedule") { ScheduleScreen() }
            // A missing brand key reaches the guide as an empty string.
            composable("battery_guide/{brandKey}") {
                BatteryGuideScreen(brandKey = it.arguments?.getString("brandKey") ?: "", onBack = { navController.popBackStack() })
            }
            // GrowthScreen takes its first tab from the {tab} segment and writes tab changes to growthTab.
            composable("growth/{tab}") { GrowthRoute(growthTab, navController)(this, it) }
            composable("poster") { PosterRoute(navController)(this, it) }
            composable("reminders") { ReminderRoute(navController)(this, it) }
            composable("achievements") { AchievementRoute(navController)(this, it) }
            composable("achievement/{id}") { AchievementDetailRoute(navController)(this, it) }
            // "me" is a tab route, so the bar stays visible here, as on "articles" and "home".
            composable("me") { MainScreenMeRoute(navController)(this, it) }
            composable("usage") { MainScreenUsageGuideRoute(navController)(this, it) }
            composable("feedback") { MainScreenFeedbackRoute(navController)(this, it) }
            composable("quick_tools") { MainScreenQuickToolsRoute(navController)(this, it) }
            composable("about") { MainScreenAboutRoute(navController)(this, it) }
            composable("pro_unlock") { MainScreenProUnlockRoute(navController)(this, it) }
            composable("login") { MainScreenLoginRoute(navController)(this, it) }
            composable("articles") { ArticlesRoute(navController)(this, it) }
            composable("topic_list") { TopicListRoute(navController)(this, it) }
            composable("article/{id}") { ArticleDetailRoute(navController)(this, it) }
            // The date segment has no default and must be present; edit is an optional query flag,
            // so "day_note/{date}" alone opens with edit=false.
            composable("day_note/{date}?edit={edit}",
                arguments = listOf(navArgument("date") { type = NavType.StringType }, navArgument("edit") { type = NavType.BoolType; defaultValue = false })
            ) { DayNoteRoute(navController)(this, it) }
            composable("bird") { CreateBirdRoute(navController)(this, it) }
            // birdId is read as a Long; -1 is used when the argument is absent.
            composable("bird_detail/{birdId}",
                arguments = listOf(navArgument("birdId") { type = NavType.LongType; defaultValue = -1L })
            ) { BirdDetailRoute(navController)(this, it) }
            composable("privacy") { PrivacyRoute(navController)(this, it) }
        }
    }
}

// Switches tabs keeping one copy of each; growth pages are always opened fresh.
fun goTab(navController: NavHostController, route: String) {
    // Now playing belongs to no tab: it is closed first, so it is not saved into the tab under it.
    navController.popBackStack("now_playing", inclusive = true)
    // launchSingleTop keeps a second copy from being pushed when that tab is already on top.
    navController.navigate(route) {
        // Everything above the start destination is popped and saved, so the stack never holds
        // more than the start page plus one tab's pages.
        popUpTo(navController.graph.startDestinationId) { saveState = true }
        launchSingleTop = true
        // For tabs such as "me", the stack saved when the user last left them comes back; growth
        // routes skip restoring and start from the page named in the route.
        restoreState = !route.startsWith("growth/")
    }
}
