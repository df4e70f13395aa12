package com.ixmetra.app.core.ui

import androidx.compose.ui.graphics.Color

/**
 * Each color is an ARGB literal, and the leading FF byte makes it fully opaque.
 */
object BirdColors {

    /**
     * Tiffany, TealBtn, NetUp and HealthOk are separate constants with the same value, so editing
     * one leaves the others unchanged.
     */
    val Tiffany = Color(0xFF0F5238)
    val TiffanyLight = Color(0xFFE6EDE9)
    val TealDeep = Color(0xFF1B1C1C)
    val TealInk = Color(0xFF404943)
    val TealBtn = Color(0xFF0F5238)
    val GrayBlue = Color(0xFF707973)
    val Bg = Color(0xFFFBF9F8)
    val CardBg = Color(0xFFFFFFFF)
    val Ink = Color(0xFF1B1C1C)
    val InkSoft = Color(0xFF404943)

    val Line = Color(0xFFE9EAE8)
    val Green = Color(0xFF2D6A4F)
    val Red = Color(0xFFBA1A1A)
    val RedSoft = Color(0xFFFFDAD6)
    val RedDark = Color(0xFF93000A)
    val Amber = Color(0xFF7D562D)
    val Blue = Color(0xFF1976D2)
    val WarnBg = Color(0xFFFFCA98)

    val BandLight = Color(0xFFEFEDED)
    val TealBtnDisabled = Color(0xFF87A99C)
    val BirdHeadBorder = Color(0xFFBFC9C1)
    val BirdIconSentence = Color(0xFF5B4A8A)
    /**
     * PrimaryContainer has the same value as Green, and SecondaryContainer the same as WarnBg.
     */
    val PrimaryContainer = Color(0xFF2D6A4F)
    val OnPrimaryContainer = Color(0xFFA8E7C5)
    val SecondaryContainer = Color(0xFFFFCA98)

    val OnSecondaryContainer = Color(0xFF7A532A)
    val Tertiary = Color(0xFF464A30)
    val TertiaryContainer = Color(0xFF5D6246)
    val OnTertiaryContainer = Color(0xFFD9DDBA)
    val SurfaceContainerLow = Color(0xFFF5F3F3)
    val SurfaceContainer = Color(0xFFEFEDED)
    val SurfaceContainerHigh = Color(0xFFEAE8E7)
    val SurfaceContainerHighest = Color(0xFFE4E2E2)
    val SurfaceDim = Color(0xFFDBD9D9)
    /**
     * SurfaceVariant and SurfaceContainerHighest hold the same value.
     */
    val SurfaceVariant = Color(0xFFE4E2E2)
    val Outline = Color(0xFF707973)
    val OutlineVariant = Color(0xFFBFC9C1)
    val InverseSurface = Color(0xFF303030)
    val InverseOnSurface = Color(0xFFF2F0F0)
    val PrimaryFixed = Color(0xFFB1F0CE)
    val PrimaryFixedDim = Color(0xFF95D4B3)
    val SurfaceTint = Color(0xFF2C694E)
    val OnPrimaryFixedVariant = Color(0xFF0E5138)
    val OnSecondaryFixed = Color(0xFF2C1600)
    val NetUp = Color(0xFF0F5238)
    val NetDown = Color(0xFFC0392B)
    val HealthOk = Color(0xFF0F5238)
    val HealthBad = Color(0xFFC0392B)
    val HealthWarn = Color(0xFFE67E22)

}
