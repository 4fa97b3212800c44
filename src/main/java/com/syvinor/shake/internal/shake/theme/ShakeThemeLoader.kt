/*
 * Resolves the colors, dimensions and typefaces that the SDK's themed views apply to themselves.
 * Every getter reads the current ShakeTheme from ApplicationHolder on each call, so a theme set
 * later is seen by later calls. Each value is looked up in a fixed order: the theme's raw value if
 * it is not null, then the theme's resource id, and finally the SDK's own bundled resource when no
 * theme is set or any step throws. Fonts named by asset path are loaded once and kept in fontCache
 * for as long as this loader lives.
 */
package com.syvinor.shake.internal.shake.theme

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.syvinor.shake.R
import com.syvinor.shake.internal.ApplicationHolder
import com.syvinor.shake.theme.ShakeTheme
import java.util.HashMap

class ShakeThemeLoader(private val context: Context) {

    /**
     * Keys are asset paths taken from the theme. A null value counts as absent, so that name is
     * loaded again on the next request, and entries are never removed.
     */
    private val fontCache = HashMap<String, Typeface?>()

    fun getAccentColor(): Int {
        return try {
            // The returns inside let and after the elvis leave the function directly, so the try
            // expression only yields a value through its catch branch. With a theme,
            // accentColorValue wins, else the color resource theme.accentColor; with no theme the
            // SDK accent color is used.
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.accentColorValue
                    ?: ContextCompat.getColor(context, theme.accentColor)
            } ?: return ContextCompat.getColor(context, R.color.shake_sdk_accent_color)
        } catch (ex: Exception) {
            // An invalid resource id in the theme makes ContextCompat.getColor throw
            // Resources.NotFoundException, and it ends here with the same SDK default as the
            // no-theme case.
            ContextCompat.getColor(context, R.color.shake_sdk_accent_color)
        }
    }

    /**
     * Same fallback order as getAccentColor, defaulting to the SDK accent text color.
     */
    fun getAccentTextColor(): Int {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.accentTextColorValue
                    ?: ContextCompat.getColor(context, theme.accentTextColor)
            } ?: return ContextCompat.getColor(context, R.color.shake_sdk_accent_text_color)
        } catch (ex: Exception) {
            ContextCompat.getColor(context, R.color.shake_sdk_accent_text_color)
        }
    }

    /**
     * Same fallback order, defaulting to the SDK primary color.
     */
    fun getBackgroundColor(): Int {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.backgroundColorValue
                    ?: ContextCompat.getColor(context, theme.backgroundColor)
            } ?: return ContextCompat.getColor(context, R.color.shake_sdk_primary_color)
        } catch (ex: Exception) {
            ContextCompat.getColor(context, R.color.shake_sdk_primary_color)
        }
    }

    /**
     * getDimension returns pixels, with dp or sp resources scaled by the display density;
     * borderRadiusValue is returned as it stands, with no conversion.
     */
    fun getBorderRadius(): Float {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.borderRadiusValue
                    ?: context.resources.getDimension(theme.borderRadius)
            } ?: return context.resources.getDimension(R.dimen.shake_sdk_border_radius)
        } catch (ex: Exception) {
            context.resources.getDimension(R.dimen.shake_sdk_border_radius)
        }
    }

    /**
     * Same order as getBorderRadius; elevationValue is likewise returned without unit conversion.
     */
    fun getElevation(): Float {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.elevationValue ?: context.resources.getDimension(theme.elevation)
            } ?: return context.resources.getDimension(R.dimen.shake_sdk_card_elevation)
        } catch (ex: Exception) {
            context.resources.getDimension(R.dimen.shake_sdk_card_elevation)
        }
    }

    fun getFontFamilyBold(): Typeface? {
        return try {
            // fontFamilyBoldValue is treated as an asset path and loaded through the cache; if
            // that yields null, the theme's font resource is used instead. ResourcesCompat.getFont
            // can itself return null, which reaches the caller as is.
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.fontFamilyBoldValue?.let {
                    getFontFromAssets(it)
                } ?: ResourcesCompat.getFont(context, theme.fontFamilyBold)
            } ?: return ResourcesCompat.getFont(context, R.font.shake_sdk_roobert_bold)
        } catch (ex: Exception) {
            // An exception thrown while loading the asset or the theme's font resource ends here
            // and yields the bundled bold font.
            ResourcesCompat.getFont(context, R.font.shake_sdk_roobert_bold)
        }
    }

    /**
     * Same lookup as getFontFamilyBold, using the medium font fields and the bundled medium font.
     */
    fun getFontFamilyMedium(): Typeface? {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.fontFamilyMediumValue?.let {
                    getFontFromAssets(it)
                } ?: ResourcesCompat.getFont(context, theme.fontFamilyMedium)
            } ?: return ResourcesCompat.getFont(context, R.font.shake_sdk_roobert_medium)
        } catch (ex: Exception) {
            ResourcesCompat.getFont(context, R.font.shake_sdk_roobert_medium)
        }
    }

    /**
     * Same fallback order, defaulting to the SDK outline color.
     */
    fun getOutlineColor(): Int {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.outlineColorValue
                    ?: ContextCompat.getColor(context, theme.outlineColor)
            } ?: return ContextCompat.getColor(context, R.color.shake_sdk_outline_color)
        } catch (ex: Exception) {
            ContextCompat.getColor(context, R.color.shake_sdk_outline_color)
        }
    }

    /**
     * Same fallback order, defaulting to the SDK secondary color.
     */
    fun getSecondaryBackgroundColor(): Int {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.secondaryBackgroundColorValue
                    ?: ContextCompat.getColor(context, theme.secondaryBackgroundColor)
            } ?: return ContextCompat.getColor(context, R.color.shake_sdk_secondary_color)
        } catch (ex: Exception) {
            ContextCompat.getColor(context, R.color.shake_sdk_secondary_color)
        }
    }

    /**
     * Same fallback order, defaulting to the SDK secondary text color.
     */
    fun getSecondaryTextColor(): Int {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.secondaryTextColorValue
                    ?: ContextCompat.getColor(context, theme.secondaryTextColor)
            } ?: return ContextCompat.getColor(context, R.color.shake_sdk_secondary_text_color)
        } catch (ex: Exception) {
            ContextCompat.getColor(context, R.color.shake_sdk_secondary_text_color)
        }
    }

    /**
     * Same fallback order, defaulting to the SDK primary text color.
     */
    fun getTextColor(): Int {
        return try {
            ApplicationHolder.getInstance().theme?.let { theme ->
                return theme.textColorValue
                    ?: ContextCompat.getColor(context, theme.textColor)
            } ?: return ContextCompat.getColor(context, R.color.shake_sdk_primary_text_color)
        } catch (ex: Exception) {
            ContextCompat.getColor(context, R.color.shake_sdk_primary_text_color)
        }
    }

    /**
     * Loads each asset name once; later calls with that name return the cached instance.
     */
    private fun getFontFromAssets(fontName: String): Typeface? {
        var typeface = fontCache[fontName]
        if (typeface == null) {
            // An exception from createFromAsset is not caught here, so the calling getter's catch
            // handles it and no cache entry is written.
            typeface = Typeface.createFromAsset(context.assets, fontName)
            fontCache[fontName] = typeface
        }
        return typeface
    }
}
