package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 鸟信息实体（多鸟支持）
 */
@Entity(tableName = "birds")
data class Bird(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val species: String,                        // 品种
    val hatchDate: String? = null,              // 出生/认养日期
    val isMain: Boolean = false,                // 是否主鸟
    val createdAt: String,                      // 创建时间戳
    val hatchPhotoPath: String? = null,         // 出生照片路径
    val healthStatus: String = "状态好",        // 健康状态标签
)
