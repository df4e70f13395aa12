package com.ixmetra.app.course

import com.ixmetra.app.core.data.Word

/** 录了音却还没开口、学了这么多天后提醒换词。 */
const val SWITCH_HINT_DAYS = 10

/** 推荐新词列表。 */
val RECOMMENDED_SENTENCES: List<String> = listOf(
    "你好",
    "恭喜发财",
    "老板大气",
    "欢迎光临",
    "早上好",
    "漂亮小鸟",
    "吃饭啦",
    "再见",
    "你真棒",
    "新年快乐",
)

/** 这条录了却迟迟不会 → 提醒换词；只看录过音的词。 */
fun needsSentenceSwitch(word: Word): Boolean =
    word.recordPath != null && !word.spoken && word.learnedDays >= SWITCH_HINT_DAYS

/**
 * 下一个推荐新词：列表顺延，跳过当前词和词库里已有的。
 * 全都已有时退回列表中第一个不是当前词的句子；都不满足则为 null。
 */
fun recommendSentence(word: Word, words: List<Word> = emptyList()): String? =
    RECOMMENDED_SENTENCES.firstOrNull { s -> s != word.text && words.none { it.text == s } }
        ?: RECOMMENDED_SENTENCES.firstOrNull { it != word.text }
