package com.ixmetra.app.settings

// TEMP (until the shell lands): a NavHost of this area's routes inside the shim MainActivity.
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ixmetra.app.MainActivity
import com.ixmetra.app.ui.*

internal fun harness(a: MainActivity) = a.setContent {
    val nav = rememberNavController()
    Column {
        Text("我的", Modifier.clickable { nav.navigate("me") })
        Text("我的鸟群", Modifier.clickable { nav.navigate("flock") })
        Text("去登录", Modifier.clickable { nav.navigate("login") })
        Text("去隐私", Modifier.clickable { nav.navigate("privacy") })
        NavHost(nav, "home") {
            composable("home") { Text("首页") }
            composable("course") { Text("课程页") }
            composable("reminders") { Text("提醒页") }
            composable("me") { MainScreenMeRoute(nav)(this, it) }
            composable("flock") { FlockScreen(onBack = { nav.popBackStack() }, onEditBird = { nav.navigate("bird_detail/-1") }, onCreateBird = { nav.navigate("bird") }) }
            composable("bird") { MainScreenDestination35(nav)(this, it) }
            composable("bird_detail/{birdId}", arguments = listOf(navArgument("birdId") { type = NavType.LongType; defaultValue = -1L })) { MainScreenDestination37(nav)(this, it) }
            composable("about") { MainScreenAboutRoute(nav)(this, it) }
            composable("feedback") { MainScreenFeedbackRoute(nav)(this, it) }
            composable("usage") { MainScreenUsageGuideRoute(nav)(this, it) }
            composable("quick_tools") { MainScreenQuickToolsRoute(nav)(this, it) }
            composable("pro_unlock") { MainScreenProUnlockRoute(nav)(this, it) }
            composable("login") { MainScreenLoginRoute(nav)(this, it) }
            composable("privacy") { MainScreenDestination38(nav)(this, it) }
        }
    }
}
