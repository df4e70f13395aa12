/*
 * Runs an offline bird-care chat screen that answers questions by matching keywords against a
 * fixed answer table, with no network. Text from the input bar or a suggestion chip goes through
 * send, which appends the user message to a state list and, after a short delay, appends the
 * matched reply. The LazyColumn draws five fixed items and then one row per message. A
 * LaunchedEffect keyed on the list size scrolls to the newest row. Chat history lives only in
 * composition state, so it is lost when the screen leaves.
 */
package com.ixmetra.app.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.toast

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * AI 养鸟助手页：离线规则 FAQ 本地问答（无网络）。
 */

private const val WELCOME_TEXT =
    "你好！我是你的专属 AI 养鸟助手。有什么我可以帮你的吗？无论是日常喂养、健康护理，还是行为训练，都可以问我哦。"

/**
 * Order matters because replyFor takes the first entry with any matching keyword. Specific phrases
 * such as "不吃饭" must stay above the broad single-character entries ("吃", "教", "学"), or those would
 * catch them first. For example, "不吃饭" also contains "吃", but it reaches the earlier appetite
 * answer. The one-character "病" entry likewise captures any question that mentions illness.
 */
private val FAQ = listOf(
    FaqEntry(
        listOf("薅舌", "剪舌", "剪舌头", "薅"),
        "八哥说话靠喉咙里的鸣管，跟舌头没关系。薅舌、剪舌是害鸟的老法子：会让鸟疼、害怕、记仇，反而更不开口。千万别薅舌，顺其自然，多面授就行。",
    ),
    FaqEntry(
        listOf("不吃饭", "不吃东西", "不吃食", "没胃口", "不吃粮"),
        "刚到家或换了环境不吃饭，是正常的紧张反应。给它安静、光线柔和的环境，前 3~5 天除了喂食换水别打扰；准备好它习惯吃的种子粮或滋养丸和干净的水。观察两三天还不好好吃，就要考虑是不是病了，及时咨询兽医。",
    ),
    FaqEntry(
        listOf("换毛", "反生", "闭口", "不叫了", "变安静"),
        "换毛期（2~4 个月大）鸟会本能闭口、变安静、不跟人互动，这叫反生期，一般持续一个月左右，是躲天敌的本能，别慌。换毛期照常放录音、别强求它开口、别打骂——八哥记仇，打骂会加剧不开口。换完毛，它之前学的都会说出来。",
    ),
    FaqEntry(
        listOf("不开口", "还不开口", "怎么还不", "不学说话", "不会说"),
        "鸟不开口，按顺序排查：是不是正在换毛（第一大原因，正常，别急）；是不是刚换了环境或陌生人靠近（紧张了）；录音是不是你自己的声音（鸟只认主人）；是不是没坚持（多数鸟从开始教算起 1~3 个月开口，有早有晚）。坚持每天教，开口那天你会吓一跳。",
    ),
    FaqEntry(
        listOf("早晨", "早上", "护理", "晨间"),
        "早晨护理建议：先换新鲜的水和食；播放录音前给鸟笼盖布（或半遮），鸟看不到外面更专心听，播完再掀开；趁它空腹记忆力好，当面教 2~3 遍今天的新词；最后看看粪便和精神状态，不对劲早处理。",
    ),
    FaqEntry(
        listOf("病", "生病", "拉稀", "没精神", "炸毛", "健康"),
        "发现鸟精神差、炸毛、拉稀、不进食，先保暖、别惊吓，观察半天到一天；没好转建议尽快咨询专业兽医。鸟病不能拖，也千万别自己乱喂药。",
    ),
    FaqEntry(
        listOf("选鸟", "买鸟", "公母", "头窝", "挑一只"),
        "选鸟经验：母鸟说话更清楚、不易学杂口，公鸟声音响亮；头窝鸟学语期更长。买回来先静养几天再开始教，别急着上手。",
    ),
    FaqEntry(
        listOf("黄金期", "出壳", "多大", "年龄", "几个月"),
        "八哥 45 天起算黄金期，鹩哥 105 天起算。45 天~3 个月是磨耳朵期：只放录音复习、不放新词；3 个月后正式学语，每 3 天加 1 句新词。多数鸟从开始教算起 1~3 个月开口，有早有晚，别急。",
    ),
    FaqEntry(
        listOf("笼布", "盖布", "盖笼布"),
        "盖笼布是圈内标准操作：晚上睡前盖布、早晨播放录音后再掀布，鸟更专心、防应激。白天教学时也可以半遮，播完再掀开。",
    ),
    FaqEntry(
        listOf("奖励", "面包虫", "零食", "甜头"),
        "食物奖励是圈内公认的有效手段：鸟有反应、看你了，就喂一口它最爱吃的（比如面包虫），它就知道学话有甜头。奖励在面授时给，录音时别喂。",
    ),
    FaqEntry(
        listOf("睡", "睡眠", "休息", "太吵"),
        "鸟需要充足的睡眠，晚上要给它安静、黑暗的环境，最好固定时间盖笼布让它休息。睡眠不足会精神差、不开口。别在它睡觉时打扰。",
    ),
    FaqEntry(
        listOf("播放", "定时", "放录音", "放音乐", "放几遍"),
        "定时播放是巩固，面授才是教学。播放时给鸟笼盖布（或半遮），关掉电视、手机静音——别让鸟学电视声、手机铃（学坏了很难改）。每句重复 3 遍就够，播太多鸟会烦。",
    ),
    FaqEntry(
        listOf("吃", "食", "喂", "饭", "粮"),
        "喂食要定时定量，别喂太多。种子粮管饱、滋养丸当主粮更均衡，每天再给点新鲜水果蔬菜补充维生素。教话最好在它晚饭前（空腹时）教，记忆力更好。",
    ),
    FaqEntry(
        listOf("多久", "什么时候", "时间", "天学会"),
        "多数鸟从开始教算起 1~3 个月开口，有早有晚——有的鸟换完毛才突然开口。第一句普遍 10~20 天学会；学会后要每天巩固，一礼拜不复习就可能丢词。",
    ),
    FaqEntry(
        listOf("教", "学", "练", "说话", "开口", "教话", "说你好"),
        "先教 1~2 个字的（你好、再见），说利索了再教 4 个字，顺序乱了鸟学不会。面授 + 录音结合效果最好：先亲自对着鸟说 3 遍，再放录音巩固。记住一定要用你自己的声音录——鸟只认主人，陌生人录的声音它基本不学。",
    ),
)

/**
 * Each chip is sent unchanged through send and replyFor. "我的鸟为什么不吃饭？" hits "不吃饭" in the appetite
 * entry. "早晨护理建议" hits "早晨" in the morning-care entry. "怎么教鹦鹉说“你好”？" matches nothing earlier,
 * because it has "怎么" but not "怎么还不", so it falls through to "教" in the last entry.
 */
private val SUGGESTIONS = listOf("我的鸟为什么不吃饭？", "怎么教鹦鹉说“你好”？", "早晨护理建议")

/**
 * Rendered as bullet rows inside CockatielAnswerBlock only, in list order.
 */
private val COCKATIEL_TIPS = listOf(
    "保持安静：给它一个安静、光线柔和的环境，避免大声喧哗和频繁打扰。",
    "不要急于上手：鸟儿对新环境很紧张，前3-5天除了喂食和换水，尽量不要把手伸进笼子。",
    "观察饮食：准备好它习惯吃的种子粮或滋养丸，以及干净的水。如果刚开始吃得少是正常的，密切观察即可。",
)

/**
 * Plain case-sensitive substring search, entry by entry and keyword by keyword, stopping at the
 * first hit. If no keyword occurs, the fixed fallback sentence is returned. An empty string never
 * arrives here, because send returns early on blank input.
 */
private fun replyFor(text: String): String {
    return FAQ.firstOrNull { faq -> faq.keywords.any { kw -> text.contains(kw) } }?.answer
        ?: "这个问题我记下了，建议查看「百科」里的养鸟知识，或咨询专业兽医。以后我会越来越懂养鸟的。"
}

@Composable
fun AiAssistantScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, so a reply still
    // waiting on its delay is simply dropped.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // 仅会话内有效（不持久化）
    val messages = remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
    // Holds the raw field text; ChatInputBar only displays it and reports edits back through
    // onValueChange.
    val input = remember { mutableStateOf("") }

    // 有新消息时滚动到底部
    LaunchedEffect(messages.value.size) {
        // Five fixed items (welcome, chips, disclaimer, sample question, cockatiel block) come
        // before the messages, so the last message sits at index size + 4. With 2 messages, they
        // are items 5 and 6, and the list scrolls to 6. Keyed on size, so it runs once for the
        // user message and again when the reply lands.
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.size + 4)
    }

    // Both the input bar and the chips call this. Whitespace-only text is rejected after trimming,
    // so nothing is appended.
    fun send(text: String) {
        val q = text.trim()
        if (q.isEmpty()) return
        // Builds a new list instead of mutating one, so the state sees a different value,
        // recomposes, and changes the size key that drives the scroll effect.
        messages.value = messages.value + ChatMsg(MsgKind.USER, q)
        input.value = ""
        // The reply is appended after a fixed 600 ms pause rather than immediately. This makes the
        // effect fire twice per question: once for the question and once for the answer.
        scope.launch {
            delay(600)
            // messages.value is read again after the delay, so any messages sent during the wait
            // are kept and the reply is added after them.
            messages.value = messages.value + ChatMsg(MsgKind.AI, replyFor(q))
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(BirdColors.bg)) {
        SettingsTopBar(title = "AI 养鸟助手", onBack = onBack)

        // Fixed items first, then one row per message. Adding or removing a fixed item shifts the
        // + 4 offset in the scroll effect above.
        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 欢迎气泡
            item { MessageRow(ChatMsg(MsgKind.AI, WELCOME_TEXT)) }
            // 建议气泡
            item { SuggestionChips(onPick = { send(it) }) }
            // 免责条
            item {
                Text(text = "本助手提供的是通用养鸟参考，不能替代专业兽医诊断。", color = BirdColors.inkSoft, fontSize = 12.sp)
            }
            // 示例提问
            item { SampleQuestionItem() }
            // 鹦鹉建议答案块
            item { CockatielAnswerBlock() }
            // 对话气泡
            items(messages.value.size) { i -> MessageRow(messages.value[i]) }
        }

        // The send button's onSend passes the untrimmed field text, and send does the trimming.
        ChatInputBar(
            text = input.value,
            onValueChange = { input.value = it },
            onSend = { send(input.value) },
        )
    }
}

@Composable
private fun SuggestionChips(onPick: (String) -> Unit) {
    Column {
        Text(text = "你可以试试问这些：", modifier = Modifier.padding(start = 52.dp, bottom = 8.dp), color = BirdColors.inkSoft, fontSize = 12.sp)
        // The 52 dp start padding equals the 40 dp avatar plus the 12 dp spacer used in AI rows,
        // so the chips line up with the left edge of the bubbles.
        FlowRow(
            modifier = Modifier.padding(start = 52.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping a chip sends its text directly without placing it in the input field. send
            // still clears the field, discarding any draft text.
            SUGGESTIONS.forEach { s ->
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(BirdColors.surfaceVariant).clickable { onPick(s) }.padding(horizontal = 12.dp, vertical = 8.dp),
                ) { Text(text = s, color = BirdColors.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

@Composable
private fun CockatielAnswerBlock() {
    // Uses the same avatar, label and bubble shape as the AI branch of MessageRow, but is static
    // and not part of messages. It is always shown and does not count toward the size used for
    // scrolling.
    Row {
        AvatarBlock()
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "AI 养鸟助手", modifier = Modifier.padding(start = 2.dp), color = BirdColors.inkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            Column(
                modifier = Modifier.background(BirdColors.surfaceContainer, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 4.dp)).padding(12.dp),
            ) {
                Text(text = "恭喜你迎来了新成员！玄凤鹦鹉刚到家，前几天被称为“静养期”，非常关键。以下几点建议供你参考：", color = BirdColors.ink, fontSize = 15.sp, lineHeight = 23.sp)
                Spacer(Modifier.height(8.dp))
                COCKATIEL_TIPS.forEach { tip ->
                    Row(modifier = Modifier.padding(vertical = 3.dp)) {
                        Text(text = "• ", color = BirdColors.ink, fontSize = 15.sp)
                        Text(text = tip, modifier = Modifier.weight(1f), color = BirdColors.ink, fontSize = 15.sp, lineHeight = 23.sp)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(text = "需要我为你制定一份详细的新手首周日程表吗？", color = BirdColors.amber, fontSize = 14.sp)
            }
        }
    }
}

@Composable
internal fun MessageRow(msg: ChatMsg) {
    // Any kind other than USER falls to the AI layout.
    if (msg.kind == MsgKind.USER) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // User bubbles sit at the end of the row, with a small bottom-end corner. AI bubbles
            // mirror this with a small bottom-start corner.
            Text(
                text = msg.text,
                modifier = Modifier.background(BirdColors.tealBtn, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 4.dp, bottomStart = 16.dp)).padding(12.dp),
                color = Color.White, fontSize = 16.sp, lineHeight = 24.sp,
            )
        }
    } else {
        Row {
            AvatarBlock()
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "AI 养鸟助手", modifier = Modifier.padding(start = 2.dp), color = BirdColors.inkSoft, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = msg.text,
                    modifier = Modifier.background(BirdColors.surfaceContainer, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 4.dp)).padding(12.dp),
                    color = BirdColors.ink, fontSize = 16.sp, lineHeight = 24.sp,
                )
            }
        }
    }
}

@Composable
private fun AvatarBlock() {
    Box(
        modifier = Modifier.size(40.dp).clip(CircleShape).background(BirdColors.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null because the icon is decorative; the text label beside it
        // names the speaker.
        Icon(imageVector = Icons.Filled.Psychology, contentDescription = null, modifier = Modifier.size(22.dp), tint = BirdColors.onPrimaryContainer)
    }
}

@Composable
private fun ChatInputBar(text: String, onValueChange: (String) -> Unit, onSend: () -> Unit) {
    val context = LocalContext.current
    // imePadding lifts the bar above the soft keyboard so the field stays visible while typing.
    Row(
        modifier = Modifier.fillMaxWidth().background(BirdColors.bg).imePadding().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(BirdColors.surfaceContainerLow).padding(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // 附件按钮
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).clickable { toast(context, "附件功能即将上线") },
                contentAlignment = Alignment.Center,
            ) { Icon(imageVector = Icons.Filled.AddCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = BirdColors.grayBlue) }
            // 输入框
            Box(
                modifier = Modifier.weight(1f).height(40.dp).padding(horizontal = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // An edit that would make the text longer than 120 characters is ignored as a
                // whole. A paste that overflows is rejected entirely rather than cut to fit.
                BasicTextField(
                    value = text,
                    onValueChange = { if (it.length <= 120) onValueChange(it) },
                    modifier = Modifier.fillMaxSize(),
                    textStyle = TextStyle(color = BirdColors.ink, fontSize = 16.sp),
                    cursorBrush = SolidColor(BirdColors.tealBtn),
                )
                // The hint is drawn in the same Box under the field and only while the text is
                // empty, so it vanishes on the first character.
                if (text.isEmpty()) Text(text = "输入问题，或长按语音...", color = BirdColors.inkSoft.copy(alpha = 0.6f), fontSize = 15.sp)
            }
            // isNotBlank means whitespace-only text keeps the mic icon. Tapping it then shows the
            // voice toast instead of sending, which matches send trimming such text away.
            val hasText = text.isNotBlank()
            // One button serves two purposes: it sends when there is text and otherwise shows the
            // voice-input toast.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(BirdColors.tealBtn).clickable { if (hasText) onSend() else toast(context, "语音输入开发中") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(imageVector = if (hasText) Icons.Filled.Send else Icons.Filled.Mic, contentDescription = if (hasText) "发送" else "语音输入", modifier = Modifier.size(if (hasText) 19.dp else 20.dp), tint = Color.White)
            }
        }
    }
}
