package com.ixmetra.app.core.domain

/**
 * 宝宝成长纪念海报数据。
 *
 * @param birdName 宝宝名字
 * @param speciesName 鸟种名
 * @param daysOwned 陪伴天数
 * @param levelName 等级名
 * @param recordedWords 跟读词数
 * @param spokenWords 诵读词数
 * @param checkinDays 累计签到天数
 * @param days14 最近 14 天签到情况
 * @param photoPath 宝宝照片本地路径，可为空
 * @param qrUrl 二维码链接
 */
data class PosterData(
    val birdName: String,
    val speciesName: String,
    val daysOwned: Int,
    val levelName: String,
    val recordedWords: Int,
    val spokenWords: Int,
    val checkinDays: Int,
    val days14: List<Boolean>,
    val photoPath: String?,
    val qrUrl: String,
) {
    /**
     * 任一计数大于 0 即为 true；全为 0 表示空白状态。
     */
    val hasAnyData: Boolean
        get() = daysOwned > 0 || recordedWords > 0 || spokenWords > 0 || checkinDays > 0
}
