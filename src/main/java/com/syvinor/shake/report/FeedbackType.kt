package com.syvinor.shake.report

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.syvinor.shake.R

/**
 * Feedback type configuration object.
 * @param icon Resource id for icon displayed next to the feedback type. Default icon is provided.
 * @param title Feedback type name displayed on the list of feedback types.
 * @param tag String tag associated with the feedback type.
 */
class FeedbackType {
    @DrawableRes
    var icon: Int = R.drawable.shake_sdk_ic_feedback_type_other

    @StringRes
    var titleRes: Int = 0

    lateinit var tag: String

    var id: Int = 0

    var title: String? = null

    constructor(@StringRes titleRes: Int, tag: String) {
        this.titleRes = titleRes
        this.tag = tag
        // The id is taken from the hash at construction time. Changing icon, title or tag later
        // does not update it, so id can drift from hashCode().
        this.id = hashCode()
    }

    constructor(title: String?, tag: String) {
        this.title = title
        this.tag = tag
        this.id = hashCode()
    }

    constructor(@DrawableRes icon: Int, @StringRes titleRes: Int, tag: String) {
        this.icon = icon
        this.titleRes = titleRes
        this.tag = tag
        this.id = hashCode()
    }

    constructor(@DrawableRes icon: Int, title: String?, tag: String) {
        this.icon = icon
        this.title = title
        this.tag = tag
        this.id = hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass is never equal to a FeedbackType.
        if (javaClass != other?.javaClass) return false

        other as FeedbackType

        if (icon != other.icon) return false
        if (title != other.title) return false
        if (titleRes != other.titleRes) return false
        if (tag != other.tag) return false

        return true
    }

    /**
     * Combines icon, title, titleRes and tag in that order, matching equals. A null title counts
     * as 0.
     */
    override fun hashCode(): Int {
        var result = icon
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + titleRes
        // tag is lateinit. Every constructor sets it before hashCode() runs, so the call on the
        // line below never throws.
        result = 31 * result + tag.hashCode()
        return result
    }
}
