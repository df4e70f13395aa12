/*
 * Holds the app's fixed palette as Compose Color constants that UI code reads through the
 * BirdColors object. Many names resolve to the same value, but each name is its own constant and
 * can be changed separately.
 */
package com.ixmetra.app.core.ui

import androidx.compose.ui.graphics.Color

/**
 * Each value is a 0xAARRGGBB literal with alpha FF, so every color is fully opaque.
 */
object BirdColors {

    /**
     * tiffany, tealBtn, netUp and healthOk are separate constants with the same value, so editing
     * one leaves the others unchanged.
     */
    val tiffany = Color(0xFF0F5238)
    val tiffanyLight = Color(0xFFE6EDE9)
    /**
     * tealDeep, ink and onSurface share this value.
     */
    val tealDeep = Color(0xFF1B1C1C)
    /**
     * tealInk, inkSoft, onSurfaceVariant and textSec share this value.
     */
    val tealInk = Color(0xFF404943)
    val tealBtn = Color(0xFF0F5238)
    /**
     * grayBlue, outline, inkMuted and textDim share this value.
     */
    val grayBlue = Color(0xFF707973)
    val bg = Color(0xFFFBF9F8)
    val cardBg = Color(0xFFFFFFFF)
    val ink = Color(0xFF1B1C1C)
    val inkSoft = Color(0xFF404943)

    val line = Color(0xFFE9EAE8)
    val green = Color(0xFF2D6A4F)
    /**
     * red shares its value with error, and amber shares its value with accent.
     */
    val red = Color(0xFFBA1A1A)
    val redSoft = Color(0xFFFFDAD6)
    val redDark = Color(0xFF93000A)
    val amber = Color(0xFF7D562D)
    val blue = Color(0xFF1976D2)
    val warnBg = Color(0xFFFFCA98)

    /**
     * bandLight matches surfaceContainer, and birdHeadBorder matches outlineVariant.
     */
    val bandLight = Color(0xFFEFEDED)
    val tealBtnDisabled = Color(0xFF87A99C)
    val birdHeadBorder = Color(0xFFBFC9C1)
    val birdIconSentence = Color(0xFF5B4A8A)
    /**
     * primaryContainer has the same value as green, and secondaryContainer the same as warnBg.
     */
    val primaryContainer = Color(0xFF2D6A4F)
    val onPrimaryContainer = Color(0xFFA8E7C5)
    val secondaryContainer = Color(0xFFFFCA98)

    val onSecondaryContainer = Color(0xFF7A532A)
    val tertiary = Color(0xFF464A30)
    val tertiaryContainer = Color(0xFF5D6246)
    val onTertiaryContainer = Color(0xFFD9DDBA)
    val surfaceContainerLow = Color(0xFFF5F3F3)
    val surfaceContainer = Color(0xFFEFEDED)
    val surfaceContainerHigh = Color(0xFFEAE8E7)
    val surfaceContainerHighest = Color(0xFFE4E2E2)
    val surfaceDim = Color(0xFFDBD9D9)
    /**
     * surfaceVariant and surfaceContainerHighest hold the same value.
     */
    val surfaceVariant = Color(0xFFE4E2E2)
    val outline = Color(0xFF707973)
    val outlineVariant = Color(0xFFBFC9C1)
    val inverseSurface = Color(0xFF303030)
    val inverseOnSurface = Color(0xFFF2F0F0)
    val primaryFixed = Color(0xFFB1F0CE)
    val primaryFixedDim = Color(0xFF95D4B3)
    val surfaceTint = Color(0xFF2C694E)
    val onPrimaryFixedVariant = Color(0xFF0E5138)
    val onSecondaryFixed = Color(0xFF2C1600)
    val netUp = Color(0xFF0F5238)
    /**
     * netDown and healthBad share this value.
     */
    val netDown = Color(0xFFC0392B)
    val healthOk = Color(0xFF0F5238)
    val healthBad = Color(0xFFC0392B)
    val healthWarn = Color(0xFFE67E22)
    val onSurface = Color(0xFF1B1C1C)
    val onSurfaceVariant = Color(0xFF404943)
    val inkMuted = Color(0xFF707973)
    val textSec = Color(0xFF404943)
    val textDim = Color(0xFF707973)
    /**
     * primary holds the same value as tiffany.
     */
    val primary = Color(0xFF0F5238)
    val accent = Color(0xFF7D562D)
    val error = Color(0xFFBA1A1A)
    val green400 = Color(0xFF52B788)
    /**
     * onCream matches onSecondaryFixed, and tealBtnDisabledInk matches inverseOnSurface.
     */
    val onCream = Color(0xFF2C1600)
    val tealBtnDisabledInk = Color(0xFFF2F0F0)

}
