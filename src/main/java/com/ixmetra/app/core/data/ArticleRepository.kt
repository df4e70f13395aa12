/*
 * Keeps the local article store and user comments behind one facade, delegating every read and
 * write to the database's DAOs. Article calls share one article DAO fetched at construction, while
 * comment calls fetch the comment DAO on each use. Refresh runs in a fixed order: seed if empty,
 * fetch from the server, snapshot local flags, then upsert the merged rows. When the server
 * returns null, the run stops after seeding, so the bundled articles still appear.
 */
package com.ixmetra.app.core.data

import com.ixmetra.app.core.net.Api
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow

/**
 * Access to the locally stored articles plus their user comments. [refresh] seeds the
 * bundled articles if needed, then replaces them with the server copy while keeping
 * each article's read state.
 */
class ArticleRepository(private val database: BirdTalkDatabase) {
    /**
     * Fetched once and shared by every article method below, including the seeding and refresh
     * paths.
     */
    private val articleDao = database.articleDao()

    suspend fun all() = articleDao.getAll()
    fun articlesFlow(): Flow<List<ArticleEntity>> = articleDao.allFlow()
    suspend fun markRead(id: String) = articleDao.markRead(id)

    suspend fun commentsFor(postId: String) = database.commentDao().getByPost(postId)
    /**
     * The text is trimmed before it is stored, and the author is always the fixed local user name.
     */
    suspend fun addComment(postId: String, text: String) {
        database.commentDao().insert(
            Comment(
                postId = postId,
                text = text.trim(),
                createdAt = "${LocalDate.now()} ${LocalTime.now().withSecond(0).withNano(0)}",
                userName = "我",
            ),
        )
    }
    suspend fun deleteComment(id: Long) = database.commentDao().deleteById(id)

    suspend fun setArticleFavorite(id: String, fav: Boolean) = articleDao.setFavorite(id, fav)
    suspend fun favoriteArticles() = articleDao.getFavorites()

    /** Inserts the bundled articles when the table is still empty. */
    suspend fun ensureSeeded() {
        // Seeds only when there are no rows at all, so once any article exists, a later call never
        // overwrites it with bundled content.
        if (articleDao.getAll().isEmpty()) articleDao.upsertAll(SEED_ARTICLES)
    }

    suspend fun refresh() {
        // Seeding first means a failed or null fetch still leaves the bundled articles available.
        ensureSeeded()
        // A null result returns without touching the table, so the existing rows and their flags
        // stay as they were.
        val remote = Api.articles() ?: return
        // Read and favourite flags are captured before the upsert because the server copy carries
        // neither.
        // Articles the server sends with an unknown id start unread.
        val local = articleDao.getAll().associateBy { it.id }
        articleDao.upsertAll(remote.map {
            // All fields except read and favorite come straight from the server copy. An id found
            // locally as read=true stays true, and a missing id falls back to false.
            ArticleEntity(it.id, it.title, it.summary, it.coverEmoji, it.body, it.tipLabel, it.tipTarget, it.sortOrder, read = local[it.id]?.read ?: false,
                category = it.category, views = it.views, readMinutes = it.readMinutes,
                coverUrl = it.coverUrl, authorName = it.authorName, authorTitle = it.authorTitle,
                authorAvatar = it.authorAvatar, authorDate = it.authorDate,
                relatedArticles = it.relatedArticles, tags = it.tags, favorite = local[it.id]?.favorite ?: false)
        })
    }

    companion object {
        /**
         * Each seed article's relatedArticles is a JSON array string naming the other two seed
         * ids, so these links resolve within the seed set alone. The sortOrder values 101 to 103
         * place the three in that order.
         */
        private val SEED_ARTICLES = listOf(
            ArticleEntity("a_training_hand", "如何安全地教导\"上手\"指令",
                "建立深厚羁绊的关键第一步，从正确的上手方式开始。",
                "", "让鸟儿站上手指，是训练中最重要的信任动作，也是它开始把你当伙伴的第一步。\n\n第一步，选对时机。在它精神最好的早晨、肚子微饿的时候开始——饿着的鸟更愿意为了奖励配合你。训练前先把手洗干净，动作放慢，让它在笼子里先看到、再闻闻你的手。\n\n第二步，从低处开始。别直接伸手进笼子抓它，那只会吓到它。打开笼门，把食指放平、放在笼门口的高度，等它自己好奇地跳上来。它站上来的那一秒，马上轻声夸它、喂一小口它最爱吃的面包虫。\n\n第三步，循序渐进。每天练三次以内，每次不超过五分钟。站上手就给奖励，站不稳就先从它主动靠近开始。别急着要求它站满一分钟——对幼鸟来说，愿意站上来本身已经是巨大进步。\n\n记住一个原则：上手训练的核心不是控制，是信任。它每次主动站上你的手，都等于在说\"我不怕你\"。多些耐心，这只鸟会越来越黏你。",
                "去试试", "record", 101,
                category = "训练技巧", views = "1.2千", readMinutes = 5,
                authorName = "Clara Benning 博士", authorTitle = "鸟类行为专家",
                authorDate = "2023年10月12日",
                relatedArticles = "[\"a_veggie_puree\",\"a_molt_pluck\"]", tags = "[\"训练基础\"]"),

            ArticleEntity("a_veggie_puree", "完美的蔬菜泥：日常蔬菜混合食谱",
                "均衡的蔬菜搭配，让爱鸟每天吃出好状态。",
                "", "蔬菜泥是八哥日常营养的重要来源，但很多新手一上来就喂水果，把蔬菜忘了。其实蔬菜里的维生素和粗纤维，才是它羽毛油亮、精神好的关键。\n\n推荐一款基础配方：胡萝卜、西兰花、玉米，按 2:1:1 的比例，蒸熟后打成泥。胡萝卜补维生素A，西兰花补钙和维生素C，玉米提供碳水化合物和能量。每周喂两到三次，每次一小勺，拌在饲料里或者单独放小碟里都行。\n\n第一次喂的时候它可能不认，别急。可以把蔬菜泥和它常吃的鸡蛋小米混在一起，先少后多，慢慢过渡。习惯之后，蔬菜泥可以当\"小灶\"，在它训练表现好的时候当奖励。\n\n有两个禁忌必须记住：牛油果对鸟有毒，一粒果肉就可能致命，绝对不喂；生豆类（四季豆、芸豆）含有毒成分，也必须煮透才能少量给。另外苹果核和樱桃核里有氰化物，喂水果时一定要去核。\n\n蔬菜泥一次做三四天的量，放冰箱冷藏，喂之前回到室温。记住：饲料里别加盐和油，八哥的肾脏扛不住。",
                "去试试", "checkin", 102,
                category = "饲养食谱", views = "850", readMinutes = 3,
                authorName = "Clara Benning 博士", authorTitle = "鸟类行为专家",
                authorDate = "2023年10月5日",
                relatedArticles = "[\"a_training_hand\",\"a_molt_pluck\"]", tags = "[\"饲养食谱\"]"),

            ArticleEntity("a_molt_pluck", "如何区分换毛和拔毛的迹象",
                "看懂羽毛状态，及时发现异常行为。", "",
                "换毛是鸟类正常的生理周期，一年一次或两次；拔毛则是需要警惕的行为问题。两者看起来都掉毛，其实很容易区分。\n\n换毛时：羽毛均匀脱落，新旧羽毛交替生长，能看到羽毛管（新长出来的羽毛根部带一层白色硬鞘），鸟的整体精神、食欲正常。换毛持续一两个月，期间它会比较安静，不太爱叫。\n\n拔毛时：局部出现明显的秃斑，特别是胸口、翅膀根部，皮肤可能发红甚至出血；鸟会频繁低头啄自己的羽毛，拔下来的毛完整带羽根，有时候还会把羽毛咬碎。\n\n发现疑似拔毛，先排查三个原因：第一，是不是太无聊——笼子太小、没有玩具、整天没人理，它就会自残解闷；第二，是不是皮肤问题——螨虫、真菌感染会让它痒得受不了；第三，是不是营养缺了——缺钙、缺蛋白质时它也会啄羽。\n\n处理办法：先换个大点的笼子，挂上啃咬玩具；注意观察皮肤有没有红点；每周两三次蛋黄和活虫补营养。如果两周没好转，建议带去宠物医院做皮肤刮片检查。\n\n记住：换毛期别打扰它，拔毛期别凶它——凶了它更紧张，啄得更狠。",
                "去试试", "checkin", 103,
                category = "健康医疗", views = "3.4千", readMinutes = 8,
                authorName = "Clara Benning 博士", authorTitle = "鸟类行为专家",
                authorDate = "2023年9月28日",
                relatedArticles = "[\"a_training_hand\",\"a_veggie_puree\"]", tags = "[\"健康医疗\"]"),
        )
    }
}
