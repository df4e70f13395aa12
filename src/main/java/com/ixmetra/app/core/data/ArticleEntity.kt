package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 知识文章数据库实体
 */
@Entity(tableName = "articles")
data class ArticleEntity(
    @PrimaryKey val id: String,
    val title: String,
    val summary: String,
    val coverEmoji: String,    // Emoji 封面
    val body: String,
    val tipLabel: String,
    val tipTarget: String,
    val sortOrder: Int,
    val read: Boolean = false,
    val category: String = "",       // 分类标签
    val views: String = "",           // 浏览量
    val readMinutes: Int = 0,         // 阅读时长（分钟）
    val coverUrl: String = "",        // 封面图 URL
    val authorName: String = "",
    val authorTitle: String = "",
    val authorAvatar: String = "",
    val authorDate: String = "",
    val relatedArticles: String? = null, // 相关文章
    val tags: String = "",               // 标签
    val favorite: Boolean = false        // 收藏状态
)
