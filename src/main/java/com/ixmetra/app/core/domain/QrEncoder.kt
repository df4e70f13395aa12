/*
 * Turns a text string into a QR code module matrix. The UTF-8 bytes pick the smallest version from
 * 1 to 10 at level L, are packed in byte mode into data codewords, split into blocks with
 * Reed-Solomon correction bytes, and interleaved. encode draws the function patterns into modules
 * while marking them in a parallel reserved grid. It then lays the codeword bits in zigzag order
 * over the free cells and tries all eight masks, keeping the one with the lowest penalty. The
 * GF(256) tables built in init serve gfMul, generatorPoly and rsRemainder. The returned matrix is
 * true for dark.
 */
package com.ixmetra.app.core.domain

import kotlin.math.abs

/**
 * 最小 QR 编码器（版本 1~10，纠错等级 L，Byte 模式）。
 * 零依赖，输出含 4 模块静区的模块矩阵。
 */
object QrEncoder {

    /**
     * Indexed by version minus one, like EC_BYTES and BLOCKS; these are total data codewords
     * across all blocks, so version 1 holds 19.
     */
    private val DATA_CODEWORDS = listOf(19, 34, 55, 80, 108, 136, 156, 194, 232, 274)
    private val EC_BYTES = listOf(7, 10, 15, 20, 26, 18, 20, 24, 30, 18)   // 各版本 L 级每块纠错字节
    private val BLOCKS = listOf(1, 1, 1, 1, 1, 2, 2, 2, 2, 4)              // 各版本 L 级块数
    /**
     * Alignment centre coordinates for versions 2 to 10, indexed by version minus two; version 1
     * has none.
     */
    private val ALIGN = listOf(
        intArrayOf(6, 18), intArrayOf(6, 22), intArrayOf(6, 26), intArrayOf(6, 30),
        intArrayOf(6, 34), intArrayOf(6, 22, 38), intArrayOf(6, 24, 42),
        intArrayOf(6, 26, 46), intArrayOf(6, 28, 50),
    )

    private const val ECC_LEVEL = 1 // 纠错等级 L 的格式位（0b01）

    /**
     * Returns a square of side 17 + 4 × version + 8; error throws IllegalStateException when the
     * UTF-8 bytes exceed the version 10 capacity.
     */
    fun encode(text: String): Array<BooleanArray> {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // 版本号（从 1 开始）
        val version = DATA_CODEWORDS.indices.firstOrNull { i ->
            val capacity = DATA_CODEWORDS[i]
            // The count field is 8 bits for versions 1 to 9 and 16 for version 10, so mode plus
            // count costs 2 or 3 bytes: version 1 fits 19 - 2 = 17 bytes.
            val countBits = if (i < 9) 8 else 16
            val maxDataBytes = (4 + 4 + countBits + 7) / 8 // 粗略上界
            capacity - maxDataBytes >= bytes.size
        }?.plus(1) ?: error("内容过长，超出版本10/L容量（${bytes.size} 字节）")

        val countBits = if (version < 10) 8 else 16

        // ---- 构造数据码字（Byte 模式）----
        val bits = ArrayList<Int>()
        fun pushBits(value: Int, n: Int) { for (b in n - 1 downTo 0) bits.add((value shr b) and 1) }
        pushBits(0b0100, 4)
        pushBits(bytes.size, countBits)
        bytes.forEach { pushBits(it.toInt() and 0xFF, 8) }
        // Zero bits round the stream up to a whole byte before it is cut into codewords.
        while (bits.size % 8 != 0) bits.add(0)
        val dataCw = DATA_CODEWORDS[version - 1]
        if (bits.size / 8 > dataCw) error("数据超容量")
        val data = IntArray(dataCw)
        for (i in 0 until bits.size / 8) {
            var v = 0
            for (b in 0 until 8) v = (v shl 1) or bits[i * 8 + b]
            data[i] = v
        }
        val pad = intArrayOf(0xEC, 0x11)
        // Unused codewords alternate 0xEC and 0x11, starting with 0xEC at the first free index.
        for (i in bits.size / 8 until dataCw) data[i] = pad[(i - bits.size / 8) % 2]

        // ---- RS 纠错 ----
        val ecLen = EC_BYTES[version - 1]
        val blocks = BLOCKS[version - 1]
        // Blocks from longFrom on hold one byte more: version 10 splits its 274 bytes as 68, 68,
        // 69, 69.
        val blockDataLen = dataCw / blocks
        val longFrom = blocks - dataCw % blocks
        // Each earlier long block shifts the start by one byte, hence the max(0, b - longFrom)
        // offset.
        fun blockStart(b: Int) = b * blockDataLen + maxOf(0, b - longFrom)
        val gen = generatorPoly(ecLen)
        // Each block's data is divided by the generator polynomial; the ecLen-byte remainder is
        // that block's correction.
        val ecBlocks = Array(blocks) { b ->
            val block = IntArray(blockDataLen + if (b >= longFrom) 1 else 0) { data[blockStart(b) + it] }
            rsRemainder(block, gen)
        }
        // 交错：数据块 → 纠错块
        val finalCw = IntArray(dataCw + ecLen * blocks)
        var idx = 0
        // Interleave column by column: byte `col` of every block, then the next column; the last
        // column has bytes of the longer blocks only.
        for (col in 0..blockDataLen) for (b in 0 until blocks) {
            if (col < blockDataLen || b >= longFrom) finalCw[idx++] = data[blockStart(b) + col]
        }
        // Correction blocks all have ecLen bytes, so they interleave without skips.
        for (col in 0 until ecLen) for (b in 0 until blocks) finalCw[idx++] = ecBlocks[b][col]

        // ---- 构建矩阵 ----
        val size = 17 + version * 4
        val modules = Array(size) { BooleanArray(size) }
        val reserved = Array(size) { BooleanArray(size) }
        // Every function module goes through setMod so it is also marked reserved; data placement
        // and masking skip reserved cells.
        fun setMod(r: Int, c: Int, v: Boolean = true) { modules[r][c] = v; reserved[r][c] = true }

        // 定位图形（7x7）+ 分隔符，三个角镜像放置
        for (r in 0 until 8) {
            for (c in 0 until 8) {
                // The 0..7 range includes the light separator at index 7; dark cells form the 7x7
                // ring and the 3x3 centre.
                val dark = r < 7 && c < 7 &&
                    (r == 0 || r == 6 || c == 0 || c == 6 || (r in 2..4 && c in 2..4))
                setMod(r, c, dark)
                setMod(r, size - 1 - c, dark)
                setMod(size - 1 - r, c, dark)
            }
        }
        // 时序图形
        for (i in 8 until size - 8) {
            // Timing modules run between the finders along row 6 and column 6, dark at even
            // indexes.
            val dark = i % 2 == 0
            setMod(6, i, dark)
            setMod(i, 6, dark)
        }
        // 对齐图形（跳过与定位图形重叠的三个角）
        if (version >= 2) {
            val positions = ALIGN[version - 2]
            for (cr in positions) for (cc in positions) {
                // These three centre pairs would sit on the finder patterns.
                if (cr == 6 && cc == 6 || cr == 6 && cc == positions.last() || cr == positions.last() && cc == 6) continue
                for (dr in -2..2) for (dc in -2..2) {
                    val rr = cr + dr; val cc2 = cc + dc
                    // Already reserved cells, such as timing modules crossing an alignment
                    // pattern, keep their value.
                    if (rr < 0 || cc2 < 0 || rr >= size || cc2 >= size || reserved[rr][cc2]) continue
                    val dark = abs(dr) == 2 || abs(dc) == 2 || (dr == 0 && dc == 0)
                    setMod(rr, cc2, dark)
                }
            }
        }
        // 暗模块
        setMod(size - 8, 8)
        // 版本信息（版本 7 起）：BCH(18,6)，右上与左下各一份
        if (version >= 7) {
            var rem = version
            // Twelve shift-and-reduce steps leave the BCH remainder, which fills the low 12 bits
            // beside the 6 version bits.
            repeat(12) { rem = (rem shl 1) xor ((rem shr 11) * 0x1F25) }
            val versionBits = (version shl 12) or rem
            for (i in 0 until 18) {
                val bit = (versionBits shr i) and 1 == 1
                // Bit i goes to row i / 3 and one of three columns from size - 11 in the top-right
                // block, and transposed into the bottom-left block.
                setMod(i / 3, size - 11 + i % 3, bit)
                setMod(size - 11 + i % 3, i / 3, bit)
            }
        }
        // 预留格式信息区
        for (i in 0..14) {
            // Marks the same 15 cells placeFormat writes later, skipping the timing row and
            // column, so no data bit lands there.
            if (i < 6) { reserved[i][8] = true; reserved[8][size - 1 - i] = true }
            else if (i < 8) { reserved[i + 1][8] = true; reserved[8][size - 1 - i] = true }
            else if (i == 8) { reserved[size - 15 + i][8] = true; reserved[8][7] = true }
            else { reserved[size - 15 + i][8] = true; reserved[8][14 - i] = true }
        }

        // 数据模块（之字形）
        val dataBits = IntArray(finalCw.size * 8) { b -> (finalCw[b / 8] shr (7 - b % 8)) and 1 }
        var bi = 0
        var col = size - 1
        var up = true
        // Columns are walked in pairs from the right edge, right cell before left, alternating up
        // and down; column 6 is skipped so the following pairs stay aligned.
        while (col > 0) {
            if (col == 6) col--
            for (i in 0 until size) {
                val row = if (up) size - 1 - i else i
                for (dc in intArrayOf(0, -1)) {
                    val c = col + dc
                    if (c < 0 || reserved[row][c]) continue
                    // Free cells past the last codeword bit stay light; bi still counts them.
                    if (bi < dataBits.size) modules[row][c] = dataBits[bi] == 1
                    bi++
                }
            }
            up = !up
            col -= 2
        }

        // ---- 选最佳掩码 ----
        var bestScore = Int.MAX_VALUE
        var bestModules: Array<BooleanArray> = modules
        for (mask in 0..7) {
            // Each mask works on a fresh copy, so the unmasked modules stay intact for the next
            // mask.
            val masked = Array(size) { r -> modules[r].copyOf() }
            for (r in 0 until size) for (c in 0 until size) {
                if (reserved[r][c]) continue
                if (maskBit(mask, r, c)) masked[r][c] = !masked[r][c]
            }
            placeFormat(masked, formatBits(mask), size)
            val score = penalty(masked)
            // Strict comparison keeps the lowest-numbered mask on a tie.
            if (score < bestScore) { bestScore = score; bestModules = masked }
        }
        // 包含 4 模块静区
        val ret = Array(size + 8) { BooleanArray(size + 8) }
        // Offset by 4 so a light border of 4 modules surrounds the code; version 1 yields 29 by
        // 29.
        for (r in 0 until size) for (c in 0 until size) ret[r + 4][c + 4] = bestModules[r][c]
        return ret
    }

    // ---------------- GF(256) Reed-Solomon ----------------
    private val GF_EXP = IntArray(512)
    private val GF_LOG = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            // Powers of 2, reduced by 0x11D when they reach 256; GF_LOG inverts GF_EXP and
            // GF_LOG[0] is never set, so gfMul handles zero first.
            GF_EXP[i] = x; GF_LOG[x] = i
            x = x shl 1; if (x >= 256) x = x xor 0x11D
        }
        // The second copy lets gfMul index log sums up to 508 without reducing them modulo 255.
        for (i in 255 until 512) GF_EXP[i] = GF_EXP[i - 255]
    }

    private fun gfMul(a: Int, b: Int): Int = if (a == 0 || b == 0) 0 else GF_EXP[GF_LOG[a] + GF_LOG[b]]
    /**
     * Multiplies (x + α^i) for i from 0 to degree - 1; coefficients are stored lowest power first,
     * so gen[degree] is the leading 1 and degree 1 gives [1, 1].
     */
    private fun generatorPoly(degree: Int): IntArray {
        var gen = intArrayOf(1)
        for (i in 0 until degree) {
            // gen × (x + α^i)
            val next = IntArray(gen.size + 1)
            for (j in gen.indices) next[j] = next[j] xor gfMul(gen[j], GF_EXP[i])
            for (j in gen.indices) next[j + 1] = gen[j] xor next[j + 1]
            gen = next
        }
        return gen
    }
    /**
     * Long division with data read highest power first and gen read in reverse; after step i,
     * result[i] is spent, and the last gen.size - 1 entries hold the remainder.
     */
    private fun rsRemainder(data: IntArray, gen: IntArray): IntArray {
        val result = IntArray(gen.size - 1 + data.size)
        for (i in data.indices) result[i] = data[i]
        for (i in data.indices) {
            val factor = result[i]
            if (factor != 0) for (j in 1 until gen.size) {
                result[i + j] = result[i + j] xor gfMul(gen[gen.size - 1 - j], factor)
            }
        }
        return result.copyOfRange(data.size, result.size)
    }

    // ---------------- 掩码 / 格式 / 评分 ----------------
    private fun maskBit(mask: Int, r: Int, c: Int): Boolean = when (mask) {
        0 -> (r + c) % 2 == 0
        1 -> r % 2 == 0
        2 -> c % 3 == 0
        3 -> (r + c) % 3 == 0
        4 -> (r / 2 + c / 3) % 2 == 0
        5 -> (r * c) % 2 + (r * c) % 3 == 0
        6 -> ((r * c) % 2 + (r * c) % 3) % 2 == 0
        else -> ((r + c) % 2 + ((r * c) % 3)) % 2 == 0
    }

    private fun formatBits(mask: Int): Int {
        val formatTypeBits = ((ECC_LEVEL shl 3) or mask) shl 10
        // BCH(15,5)：除以生成多项式 0x537
        var n = formatTypeBits
        // Loops while n has a bit at position 10 or higher, XORing 0x537 shifted to n's top bit:
        // mask 0 starts at 0x2000, leaves remainder 0x3D6, and yields 0x77C4 after the final XOR.
        while (n.countLeadingZeroBits() <= 21) {
            n = n xor (0x537 shl (21 - n.countLeadingZeroBits()))
        }
        val rem = formatTypeBits or n
        return rem xor 0x5412 // 掩码 0x5412
    }

    /**
     * Writes the 15 format bits, lowest first, into both copies: down column 8 at the top-left
     * then bottom-left, and along row 8 from the right edge then at the top-left.
     */
    private fun placeFormat(m: Array<BooleanArray>, bits: Int, size: Int) {
        for (i in 0..14) {
            val bit = (bits shr i) and 1 == 1
            // 位置 A：第 8 列
            if (i < 6) m[i][8] = bit
            else if (i < 8) m[i + 1][8] = bit
            else m[size - 15 + i][8] = bit
            // 位置 B：第 8 行
            if (i < 8) m[8][size - 1 - i] = bit
            else if (i == 8) m[8][7] = bit
            else m[8][14 - i] = bit
        }
        m[size - 8][8] = true
    }

    // QR 标准罚分公式
    private fun penalty(m: Array<BooleanArray>): Int {
        val n = m.size
        var score = 0
        // 规则1：5+连相同颜色
        for (r in 0 until n) {
            var run = 1
            for (c in 1 until n) {
                if (m[r][c] == m[r][c - 1]) run++
                else { if (run >= 5) score += run - 2; run = 1 }
            }
            // Runs reaching the line's end are scored after the loop; a run of 5 scores 3, a run
            // of 7 scores 5.
            if (run >= 5) score += run - 2
            run = 1
            // Same count down column r, reusing r as the column index.
            for (ri in 1 until n) {
                if (m[ri][r] == m[ri - 1][r]) run++
                else { if (run >= 5) score += run - 2; run = 1 }
            }
            if (run >= 5) score += run - 2
        }
        // 规则2：2x2 同色块
        for (r in 0 until n - 1) for (c in 0 until n - 1) {
            val v = m[r][c]
            // Overlapping 2x2 blocks each count, so a 3x3 single-colour area scores 12.
            if (v == m[r][c + 1] && v == m[r + 1][c] && v == m[r + 1][c + 1]) score += 3
        }
        // 规则3：1:1:3:1:1 类模式
        score += n3Score(m, true) + n3Score(m, false)
        // 规则4：深浅比例偏离 50%
        val dark = (0 until n).sumOf { r -> (0 until n).count { m[r][it] } }
        // Integer percent and division: 58% dark scores 10, 54% scores 0.
        val pct = dark * 100 / (n * n)
        score += (abs(pct - 50) / 5) * 10
        return score
    }

    private fun n3Score(m: Array<BooleanArray>, horizontal: Boolean): Int {
        val n = m.size
        // Reads row r, or column r when horizontal is false, as 0 for light and 1 for dark.
        fun line(r: Int): IntArray = IntArray(n) { c ->
            if (horizontal) (if (m[r][c]) 1 else 0) else (if (m[c][r]) 1 else 0)
        }
        var score = 0
        for (r in 0 until n) {
            val l = line(r)
            for (i in 0..n - 7) {
                if (l[i] == 1 && l[i + 1] == 0 && l[i + 2] == 1 && l[i + 3] == 1 && l[i + 4] == 1 &&
                    l[i + 5] == 0 && l[i + 6] == 1) {
                    // The 1:1:3:1:1 pattern scores 40 only with four light modules before or after
                    // it inside the matrix; cells beyond the edge do not count as light.
                    val left = i >= 4 && l[i - 1] == 0 && l[i - 2] == 0 && l[i - 3] == 0 && l[i - 4] == 0
                    val right = i + 11 < n && l[i + 7] == 0 && l[i + 8] == 0 && l[i + 9] == 0 && l[i + 10] == 0
                    if (left || right) score += 40
                }
            }
        }
        return score
    }
}
