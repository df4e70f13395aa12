/*
 * Shows one of two fixed legal texts, a privacy policy or a user agreement, as a scrollable page
 * of titled articles, and lets the reader switch between them in place. The choice lives in
 * remembered state that starts from the caller's value. A button at the end flips that state, and
 * the recomposition swaps in the other article list, page title and button label. Leaving the page
 * is handed back to the caller through onBack.
 */
package com.ixmetra.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer

// 隐私政策 + 用户协议。

/** One numbered article of a document: its title and its text. */
private data class Section(val title: String, val body: String)

/**
 * Privacy policy articles, rendered top to bottom in this list's order.
 */
private val POLICY_SECTIONS = listOf(
    Section(
        "第一条 总则",
        "本政策适用于「八哥学舌」安卓应用（以下简称\"本 App\"）。本 App 由青禾软件（以下简称\"我们\"）开发运营，帮助您教鹩哥、八哥学说话：您用自己的声音录制教学句子，本 App 按课程定时播放，并记录学习进度、提醒学语黄金期。\n\n您使用本 App 前，请阅读并同意本政策。您首次打开本 App 时，须在隐私保护提示中选择同意；选择之前，本 App 不收集任何信息。"
    ),
    Section(
        "第二条 信息的收集与使用",
        "本 App 仅收集以下三类信息，仅用于教语功能与改进内容：\n\n1. 鸟档案信息：您主动填写的鸟名、鸟种、出壳日期，用于计算学语黄金期、安排课程。\n2. 录音内容：您主动录制的教学句子，用于播放给鸟听。\n3. 设备识别码：本 App 生成的设备编号，用于关联您提交的反馈。\n\n本 App 不收集您的位置信息（含 GPS 定位），不注册账号，不读取通讯录、相册等个人信息。"
    ),
    Section(
        "第三条 权限的使用",
        "本 App 申请以下权限，均仅用于对应功能：\n\n1. 录音权限：用于录制您教鸟的声音。\n2. 闹钟权限：用于到点准时播放课程。\n3. 通知权限：用于提醒您定时播放与学习情况。\n\n您拒绝某项权限，仅对应功能不可用，不影响其他功能。"
    ),
    Section(
        "第四条 信息的存储与保护",
        "鸟档案、录音文件等数据存储于您的手机本地；设备识别码等必要数据存储于中国境内服务器。我们采取加密传输、访问控制等合理安全措施保护您的信息。"
    ),
    Section(
        "第五条 信息的共享、转让与公开披露",
        "我们不会向任何第三方共享、转让或出售您的信息，法律法规另有规定的除外。"
    ),
    Section(
        "第六条 未成年人保护",
        "本 App 面向成年养鸟用户。如未成年人操作本 App，请监护人知悉并指导其使用。"
    ),
    Section(
        "第七条 用户权利",
        "您可随时在本 App 设置中修改或删除鸟档案，也可联系我们删除录音及相关数据。卸载本 App 即删除手机中的全部数据。"
    ),
    Section(
        "第八条 政策的更新",
        "本政策更新时，我们将在 App 内提示并更新本页版本信息。发生重大变化时，将再次征求您的同意。"
    ),
    Section(
        "第九条 联系我们",
        "如对本政策有疑问，或需删除您的信息，请联系我们：\n\n邮箱：privacy@mail.example\n\n我们将在收到请求后 15 个工作日内处理并答复。"
    ),
)

/**
 * User agreement articles, used for every view value other than "policy".
 */
private val AGREEMENT_SECTIONS = listOf(
    Section(
        "第一条 服务内容",
        "您把声音录进去，到点自动放给鸟听（锁屏也能放），还能自动排课、算学话黄金期、打卡记账，帮您教鹩哥、八哥学说话。功能以本 App 当前实际版本为准。"
    ),
    Section(
        "第二条 服务效果与免责声明",
        "1. 鸟能不能开口、多久开口，看鸟的个体、您家的环境，也看您每天肯不肯面授陪练——App 只是帮手，不保证哪只鸟都开口。常见情况：多数八哥从开教算起 1~3 个月开口，有早有晚，有的换完毛后才开口。\n2. 本 App 内所有养鸟知识仅供养鸟爱好者参考，鸟生病请找兽医，本 App 不对因参考内容导致的后果担责。\n3. 录音、打卡等数据保存在您手机本地，本 App 不提供云端备份。因卸载、清除数据、手机损坏、刷机导致的数据丢失，本 App 不担责。\n4. 手机厂商省电策略可能关掉后台播放，本 App 已提供白名单引导，但无法保证所有机型、所有系统版本下定时播放百分百准时。\n5. 您录制的内容由您自行负责，请勿录制违法、侵权内容。"
    ),
    Section(
        "第三条 用户行为规范",
        "1. 破解、反编译、修改本 App，或利用漏洞牟利；\n2. 使用本 App 录制、传播违法或侵犯他人权益的内容；\n3. 对服务器进行攻击、刷接口等破坏行为。\n\n违反的，我们有权停止提供服务并依法追责。"
    ),
    Section(
        "第四条 协议变更与终止",
        "1. 我们可能根据法律要求或产品升级更新本协议，至少提前 7 天在 App 内公告。重大变更会弹窗请您确认。您继续使用即视为接受新协议。\n2. 您可随时卸载本 App 终止使用。终止后，本协议中关于免责、争议解决的条款继续有效。"
    ),
    Section(
        "第五条 其他",
        "1. 本协议适用中华人民共和国法律。因本协议产生的争议，双方协商解决；协商不成的，向青禾软件所在地有管辖权的人民法院起诉。\n2. 本协议未尽事宜，以隐私政策、App 内说明为准。如本协议部分条款无效，不影响其他条款效力。"
    ),
)

@Composable
fun PrivacyScreen(initialView: String, onBack: () -> Unit) {
    // initialView only seeds the state on first composition, so a later change by the caller does
    // not switch the page while this screen stays composed.
    var view by remember { mutableStateOf(initialView) }   // "policy" 显示隐私政策，其余显示用户协议
    // Only the exact string "policy" selects the policy. Any other value, such as "agree", an
    // empty string or a typo, shows the agreement.
    val isPolicy = view == "policy"
    val sections = if (isPolicy) POLICY_SECTIONS else AGREEMENT_SECTIONS
    val title = if (isPolicy) "隐私政策" else "用户协议"

    // The top bar sits outside the scrolling column, so it stays in place while long articles
    // scroll beneath it.
    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        SettingsTopBar(title, onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
        ) {
            // This header line is shared by both documents; it does not change with the view.
            Text("更新：2026年8月10日 · 生效：2026年8月10日 · V1.0",
                color = BirdColors.inkSoft, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            // Each article becomes a title followed by its body. The \n sequences inside a body
            // string give its paragraph and list breaks.
            sections.forEach { s ->
                Text(s.title, color = BirdColors.tealDeep,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
                Text(s.body, color = BirdColors.ink,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(bottom = 12.dp))
            }
            // Switching from the policy writes "agree", which works because anything other than
            // "policy" means the agreement. Writing view recomposes the screen with the other
            // sections, title and label.
            TextButton(onClick = { view = if (isPolicy) "agree" else "policy" }) {
                Text(if (isPolicy) "《用户协议》 →" else "← 《隐私政策》",
                    color = BirdColors.tealBtn)
            }
            // Leaves space below the switch button at the end of the scroll.
            Spacer(Modifier.height(12.dp))
        }
    }
}
