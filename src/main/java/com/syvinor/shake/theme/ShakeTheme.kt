/*
 * Holds the SDK's appearance settings in two parallel sets: resource ids for fonts, colors and
 * dimensions, which default to the SDK's own resources, and nullable direct values (font name
 * strings, color ints, float sizes), which default to null. Three constructors fill either
 * nothing, all eleven resource ids, or any chosen subset of the direct values by named arguments,
 * and every property stays mutable afterwards.
 */
package com.syvinor.shake.theme

import com.syvinor.shake.R

public class ShakeTheme {
    /**
     * Each of these holds an R.font, R.color or R.dimen id, not a resolved font, color or size.
     */
    public var fontFamilyMedium: Int = R.font.shake_sdk_roobert_medium
    public var fontFamilyBold: Int = R.font.shake_sdk_roobert_bold

    public var backgroundColor: Int = R.color.shake_sdk_primary_color
    public var secondaryBackgroundColor: Int = R.color.shake_sdk_secondary_color

    public var textColor: Int = R.color.shake_sdk_primary_text_color
    public var secondaryTextColor: Int = R.color.shake_sdk_secondary_text_color

    public var accentColor: Int = R.color.shake_sdk_accent_color
    public var accentTextColor: Int = R.color.shake_sdk_accent_text_color
    public var outlineColor: Int = R.color.shake_sdk_outline_color

    public var borderRadius: Int = R.dimen.shake_sdk_border_radius
    public var elevation: Int = R.dimen.shake_sdk_card_elevation

    /**
     * Null means no direct value was given for that setting.
     */
    public var fontFamilyMediumValue: String? = null
    public var fontFamilyBoldValue: String? = null

    public var backgroundColorValue: Int? = null
    public var secondaryBackgroundColorValue: Int? = null

    public var textColorValue: Int? = null
    public var secondaryTextColorValue: Int? = null

    public var accentColorValue: Int? = null
    public var accentTextColorValue: Int? = null
    public var outlineColorValue: Int? = null

    /**
     * These sizes are Floats, while borderRadius and elevation above are dimension resource ids.
     */
    public var borderRadiusValue: Float? = null
    public var elevationValue: Float? = null

    /**
     * Keeps every default: the SDK resource ids and null direct values.
     */
    public constructor()

    /**
     * Replaces all eleven resource ids at once, and the direct values stay null.
     */
    public constructor(
        fontFamilyMedium: Int,
        fontFamilyBold: Int,

        backgroundColor: Int,
        secondaryBackgroundColor: Int,

        textColor: Int,
        secondaryTextColor: Int,

        accentColor: Int,
        accentTextColor: Int,
        outlineColor: Int,

        borderRadius: Int,
        elevation: Int
    ) {
        this.fontFamilyMedium = fontFamilyMedium
        this.fontFamilyBold = fontFamilyBold

        this.backgroundColor = backgroundColor
        this.secondaryBackgroundColor = secondaryBackgroundColor

        this.textColor = textColor
        this.secondaryTextColor = secondaryTextColor

        this.accentColor = accentColor
        this.accentTextColor = accentTextColor
        this.outlineColor = outlineColor

        this.borderRadius = borderRadius
        this.elevation = elevation
    }

    /**
     * Every parameter has a default, so ShakeTheme(textColorValue = someColor) sets only that
     * value, leaves the other ten direct values null and keeps all resource ids at their defaults.
     */
    public constructor(
        fontFamilyMediumValue: String? = null,
        fontFamilyBoldValue: String? = null,

        backgroundColorValue: Int? = null,
        secondaryBackgroundColorValue: Int? = null,

        textColorValue: Int? = null,
        secondaryTextColorValue: Int? = null,

        accentColorValue: Int? = null,
        accentTextColorValue: Int? = null,
        outlineColorValue: Int? = null,

        borderRadiusValue: Float? = null,
        elevationValue: Float? = null
    ) {
        this.fontFamilyMediumValue = fontFamilyMediumValue
        this.fontFamilyBoldValue = fontFamilyBoldValue

        this.backgroundColorValue = backgroundColorValue
        this.secondaryBackgroundColorValue = secondaryBackgroundColorValue

        this.textColorValue = textColorValue
        this.secondaryTextColorValue = secondaryTextColorValue

        this.accentColorValue = accentColorValue
        this.accentTextColorValue = accentTextColorValue
        this.outlineColorValue = outlineColorValue

        this.borderRadiusValue = borderRadiusValue
        this.elevationValue = elevationValue
    }
}
