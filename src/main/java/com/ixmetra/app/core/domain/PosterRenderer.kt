/*
 * Draws two 720×1280 share images onto a white ARGB bitmap: a stats poster built from PosterData
 * and a keepsake card for a first spoken sentence. Both follow the same sequence: a green header
 * band with a title and subtitle, a bordered card with content, a circular avatar from the photo
 * path or a name-initial fallback, name and caption text, and then the shared footer with the QR
 * code and brand text. Helpers create a fresh Paint per call, measure text for right alignment,
 * wrap text one character at a time, and decode and crop photos. A failed photo decode or QR
 * encode becomes null, so the drawing falls back to placeholders instead of throwing. Draw order
 * matters, because each shape paints over the earlier ones.
 */
package com.ixmetra.app.core.domain

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.format.DateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/** 分享海报（720×1280）。 */
fun renderPoster(data: PosterData): Bitmap {
    val w = 720
    val h = 1280
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.WHITE)

    // 顶部品牌条
    canvas.drawRect(RectF(0f, 0f, w.toFloat(), 150f), paint(0xFF0F5238.toInt()))
    canvas.drawText("我的八哥养成记", 40f, 64f, paint(Color.WHITE, 40f, bold = true))
    // The date is taken from the current clock, so the subtitle shows the day the poster is
    // rendered, not a date carried in data.
    val sub = "${data.birdName} · ${data.speciesName} · ${DateFormat.format("yyyy年M月d日", Date())}"
    canvas.drawText(sub, 40f, 110f, paint(0xFFA8E7C5.toInt(), 22f))

    // 中部数据卡
    drawCard(canvas, RectF(40f, 190f, 220f, 340f))
    canvas.drawText("养鸟", 64f, 240f, paint(0xFF404943.toInt(), 22f))
    canvas.drawText("${data.daysOwned}", 70f, 310f, paint(0xFF0F5238.toInt(), 72f, bold = true))
    canvas.drawText("天", 200f, 305f, paint(0xFF404943.toInt(), 22f))

    // Each stat card is 140 wide and x steps by 152, which leaves a 12 px gap: 240–380, 392–532,
    // then 544.
    val cols = listOf(
        Triple("已学词汇", "${data.recordedWords}", "个"),
        Triple("开口次数", "${data.spokenWords}", "次"),
        Triple("累计打卡", "${data.checkinDays}", "天"),
    )
    var x = 240f
    for ((label, value, unit) in cols) {
        drawCard(canvas, RectF(x, 190f, x + 140f, 340f))
        canvas.drawText(label, x + 16f, 230f, paint(0xFF404943.toInt(), 19f))
        canvas.drawText(value, x + 16f, 300f, paint(0xFF1B1C1C.toInt(), 52f, bold = true))
        // 单位右对齐
        canvas.drawText(unit, x + 140f - 14f - measure(unit, 20f, false), 296f, paint(0xFF404943.toInt(), 20f))
        x += 152f
    }

    // 14天热力图（打卡天数）
    drawCard(canvas, RectF(40f, 370f, 680f, 600f))
    val secTitle = "近 14 天坚持打卡"
    canvas.drawText(secTitle, 56f, 414f, paint(0xFF1B1C1C.toInt(), 24f, bold = true))
    val days = data.days14
    val n = days.size
    val labelL = "14 天前"
    canvas.drawText(labelL, 56f, 584f, paint(0xFF707973.toInt(), 16f))
    val labelR = "今天"
    canvas.drawText(labelR, 664f - measure(labelR, 16f, false), 584f, paint(0xFF707973.toInt(), 16f))
    val chartL = 56f
    val chartR = 664f
    val chartW = chartR - chartL
    // With 14 days, chartW is 608 and the gaps take 8×13 = 104, so barW = 504/14 = 36. If days14
    // is empty, n is 0 and the loop below draws nothing.
    val barW = (chartW - 8f * (n - 1)) / n
    val baseY = 556f
    val maxH = 96f
    for (i in days.indices) {
        val on = days[i]
        // Checked-in days get the full 96 px bar and other days get 24 px; all bars share the
        // bottom line baseY = 556.
        val bh = if (on) maxH else maxH * 0.25f
        val l = chartL + i * (barW + 8f)
        canvas.drawRoundRect(RectF(l, baseY - bh, l + barW, baseY), 6f, 6f, paint(if (on) 0xFF2D6A4F.toInt() else 0xFFEFEDED.toInt()))
    }

    // 鸟头像（圆形）：有照片就用真实头像，没有则用名字首字兜底
    val avatarCx = 360f
    val avatarCy = 770f
    val avatarR = 130f
    // Null when there is no photo path or when decoding fails, and either case selects the
    // initial-letter fallback.
    val avatarBmp = data.photoPath?.let { decodeCropCircle(it, (avatarR * 2).toInt()) }
    if (avatarBmp != null) {
        // A white disc goes under the photo. The clip is wrapped in save/restore so that it only
        // affects the bitmap, and the 6 px ring is drawn after restore at radius 136 so it stays
        // unclipped outside the photo edge.
        canvas.drawCircle(avatarCx, avatarCy, avatarR, paint(Color.WHITE).apply { style = Paint.Style.FILL })
        val path = Path().apply { addCircle(avatarCx, avatarCy, avatarR, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(path)
        canvas.drawBitmap(avatarBmp, null, RectF(avatarCx - avatarR, avatarCy - avatarR, avatarCx + avatarR, avatarCy + avatarR), Paint(Paint.ANTI_ALIAS_FLAG))
        canvas.restore()
        canvas.drawCircle(avatarCx, avatarCy, avatarR + 6f, paint(Color.WHITE).apply { style = Paint.Style.STROKE; strokeWidth = 6f })
    } else {
        canvas.drawCircle(avatarCx, avatarCy, avatarR, paint(0xFFE6EDE9.toInt()))
        canvas.drawCircle(avatarCx, avatarCy, avatarR + 6f, paint(Color.WHITE).apply { style = Paint.Style.STROKE; strokeWidth = 6f })
        // An empty name gives null from firstOrNull and falls back to "鸟".
        val initial = data.birdName.firstOrNull()?.toString() ?: "鸟"
        canvas.drawText(initial, 360f, 802f, paint(0xFF0F5238.toInt(), 90f, bold = true, align = Paint.Align.CENTER))
    }
    canvas.drawText(data.birdName, 360f, 958f, paint(0xFF1B1C1C.toInt(), 34f, bold = true, align = Paint.Align.CENTER))
    canvas.drawText("Lv.${data.levelName} 养成中", 360f, 996f, paint(0xFF7D562D.toInt(), 20f, align = Paint.Align.CENTER))

    // 一句话文案（取第一条满足的：开口 > 打卡 > 词汇 > 默认）
    val headline = when {
        data.spokenWords >= 3 -> "已开口 ${data.spokenWords} 次，鸟语越来越溜了！"
        data.checkinDays >= 7 -> "坚持打卡 ${data.checkinDays} 天，习惯成自然"
        data.recordedWords > 0 -> "已学 ${data.recordedWords} 个词，继续加油"
        else -> "从今天开始，陪它说第一句话"
    }
    canvas.drawText(headline, 360f, 1038f, paint(0xFF404943.toInt(), 22f, align = Paint.Align.CENTER))

    drawFooter(canvas, data.qrUrl)
    return bmp
}

/** 首句纪念卡（720×1280）。 */
fun renderSpokenCard(
    birdName: String,
    sentence: String,
    dayN: Int,
    spokenDate: String,
    photoPath: String?,
    qrUrl: String,
): Bitmap {
    val w = 720
    val h = 1280
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.WHITE)

    // 顶部品牌条
    canvas.drawRect(RectF(0f, 0f, w.toFloat(), 150f), paint(0xFF0F5238.toInt()))
    canvas.drawText("首句纪念", 40f, 64f, paint(Color.WHITE, 40f, bold = true))
    canvas.drawText("$birdName · $spokenDate", 40f, 110f, paint(0xFFA8E7C5.toInt(), 22f))

    // 中部：首句大字（引号装饰）+ 第 N 天
    drawCard(canvas, RectF(40f, 190f, 680f, 600f))
    canvas.drawText("第一次开口", 360f, 252f, paint(0xFF0F5238.toInt(), 26f, bold = true, align = Paint.Align.CENTER))
    // 装饰引号
    canvas.drawText("“", 52f, 340f, paint(0xFF2D6A4F.toInt(), 72f, bold = true))
    // 首句：按宽度换行，最多两行，整体垂直居中
    val lines = wrapText(sentence, paint(0xFF1B1C1C.toInt(), 34f, bold = true, align = Paint.Align.CENTER), 560f).take(2)
    val lineH = 46f
    // Centers the block on 380: one line gives y = 380, and two lines give 380 − 23 = 357 and then
    // 403.
    var lineY = 380f + (lineH * (1 - lines.size)) / 2f
    for (line in lines) {
        canvas.drawText(line, 360f, lineY, paint(0xFF1B1C1C.toInt(), 34f, bold = true, align = Paint.Align.CENTER))
        lineY += lineH
    }
    canvas.drawText("第 $dayN 天", 360f, 560f, paint(0xFF7D562D.toInt(), 22f, bold = true, align = Paint.Align.CENTER))

    // 中央：照片圆形头像；无照片则用名字首字兜底
    val avatarCx = 360f
    val avatarCy = 770f
    val avatarR = 130f
    // The avatar is drawn the same way as in renderPoster, with the same geometry and the same
    // fallback.
    val avatarBmp = photoPath?.let { decodeCropCircle(it, (avatarR * 2).toInt()) }
    if (avatarBmp != null) {
        canvas.drawCircle(avatarCx, avatarCy, avatarR, paint(Color.WHITE).apply { style = Paint.Style.FILL })
        val clip = Path().apply { addCircle(avatarCx, avatarCy, avatarR, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawBitmap(avatarBmp, null, RectF(avatarCx - avatarR, avatarCy - avatarR, avatarCx + avatarR, avatarCy + avatarR), Paint(Paint.ANTI_ALIAS_FLAG))
        canvas.restore()
        canvas.drawCircle(avatarCx, avatarCy, avatarR + 6f, paint(Color.WHITE).apply { style = Paint.Style.STROKE; strokeWidth = 6f })
    } else {
        canvas.drawCircle(avatarCx, avatarCy, avatarR, paint(0xFFE6EDE9.toInt()))
        canvas.drawCircle(avatarCx, avatarCy, avatarR + 6f, paint(Color.WHITE).apply { style = Paint.Style.STROKE; strokeWidth = 6f })
        val initial = birdName.firstOrNull()?.toString() ?: "鸟"
        canvas.drawText(initial, 360f, 802f, paint(0xFF0F5238.toInt(), 90f, bold = true, align = Paint.Align.CENTER))
    }
    canvas.drawText(birdName, 360f, 958f, paint(0xFF1B1C1C.toInt(), 34f, bold = true, align = Paint.Align.CENTER))
    canvas.drawText("继续陪它说更多话", 360f, 996f, paint(0xFF7D562D.toInt(), 20f, align = Paint.Align.CENTER))

    drawFooter(canvas, qrUrl)
    return bmp
}

/** 加载照片、居中裁成正方形、缩放到 size；失败返回 null（上层兜底）。 */
private fun decodeCropCircle(path: String, size: Int): Bitmap? {
    return try {
        // The first pass with inJustDecodeBounds reads only the dimensions, so no full-size image
        // is loaded.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        var sample = 1
        // Doubles sample until the longer side divided by sample is at most 2×size. For 4000×3000
        // and size 260: 4000, 2000, 1000, 500 ≤ 520 gives sample 8. If the bounds pass fails, the
        // loop is skipped and the second decode yields null.
        while (max(opts.outWidth, opts.outHeight) / sample > size * 2) sample *= 2
        val bmp = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val side = min(bmp.width, bmp.height)
        // Center crop: a 500×375 image gives side 375 with x offset 62 and y offset 0.
        val cropped = Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side)
        // createBitmap can return the source itself when the crop covers it entirely, so the
        // source is recycled only when a new bitmap was made.
        if (bmp != cropped) bmp.recycle()
        Bitmap.createScaledBitmap(cropped, size, size, true)
    } catch (_: Throwable) {
        null
    }
}

/** 按最大字宽换行（中文逐字累加）。 */
private fun wrapText(text: String, p: Paint, maxWidth: Float): List<String> {
    // Greedy per-character wrap: a character starts a new line only when appending it would exceed
    // maxWidth. Empty text returns an empty list.
    val out = mutableListOf<String>()
    var line = ""
    for (ch in text) {
        if (p.measureText(line + ch) > maxWidth) {
            out.add(line)
            line = ch.toString()
        } else {
            line += ch
        }
    }
    if (line.isNotEmpty()) out.add(line)
    return out
}

/**
 * A new Paint is built on every call, defaulting to 20 px, regular weight and left alignment.
 */
private fun paint(
    color: Int,
    textSize: Float = 20f,
    bold: Boolean = false,
    align: Paint.Align = Paint.Align.LEFT,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    this.textSize = textSize
    typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    textAlign = align
}

/**
 * Fills the rounded rectangle white, then strokes a 2 px light border at the same 20 px corner
 * radius.
 */
private fun drawCard(canvas: Canvas, rect: RectF) {
    canvas.drawRoundRect(rect, 20f, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL })
    canvas.drawRoundRect(rect, 20f, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE9EAE8.toInt(); style = Paint.Style.STROKE; strokeWidth = 2f
    })
}

/**
 * This must use the same size and weight as the paint that draws the text, or right-aligned
 * positions will drift.
 */
private fun measure(text: String, size: Float, bold: Boolean): Float =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }.measureText(text)

/** 底部二维码 + 品牌（共用）。二维码编码失败时画占位框。 */
private fun drawFooter(canvas: Canvas, qrUrl: String) {
    // Any exception from encoding becomes null, which switches to the placeholder box.
    val modules = try { QrEncoder.encode(qrUrl) } catch (_: Throwable) { null }
    if (modules != null) {
        val qrSize = 128f
        // Whole-pixel cells, at least 2: 25 rows give 128/25 → 5 px cells. The code is
        // right-aligned so its right edge lands at 680, e.g. qx = 680 − 125 = 555.
        val cell = (qrSize / modules.size).toInt().coerceAtLeast(2)
        val qx = 680f - modules.size * cell
        val qy = 1088f
        for (r in modules.indices) {
            for (c in modules[r].indices) {
                // Only true cells are painted dark; false cells show the white background.
                if (modules[r][c]) {
                    canvas.drawRect(
                        qx + c * cell, qy + r * cell,
                        qx + (c + 1) * cell, qy + (r + 1) * cell,
                        paint(0xFF1B1C1C.toInt()),
                    )
                }
            }
        }
    } else {
        // The placeholder occupies the same 128 px square at 552–680, 1088–1216 that a typical
        // code would use.
        canvas.drawRoundRect(RectF(552f, 1088f, 680f, 1216f), 8f, 8f, paint(0xFFE9EAE8.toInt()))
        canvas.drawText("QR", 616f, 1168f, paint(0xFF707973.toInt(), 40f, bold = true, align = Paint.Align.CENTER))
    }
    canvas.drawText("八哥学舌", 56f, 1132f, paint(0xFF0F5238.toInt(), 30f, bold = true))
    canvas.drawText("AI 养鸟学舌助手", 56f, 1174f, paint(0xFF404943.toInt(), 18f))
    canvas.drawText("扫码下载，记录它的成长", 56f, 1202f, paint(0xFF707973.toInt(), 16f))
    // A full-width 2 px divider separates the footer brand line at 1256 from the QR area above.
    canvas.drawLine(0f, 1224f, 720f, 1224f, paint(0xFFE9EAE8.toInt()).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f
    })
    canvas.drawText("八哥学舌 · 养成记录", 40f, 1256f, paint(0xFF707973.toInt(), 18f))
}
