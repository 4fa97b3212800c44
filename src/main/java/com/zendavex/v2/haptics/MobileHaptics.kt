/*
 * Maps a haptic kind name to an Android feedback constant and plays it on the given view. Unknown
 * names return false without any feedback; otherwise the result of performHapticFeedback is
 * returned.
 */
package com.zendavex.v2.haptics

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.core.view.ViewCompat

object MobileHaptics {
  fun trigger(view: View, kind: String): Boolean {
    // Some names share a constant: impactHeavy and notificationSuccess both use CONFIRM.
    val feedbackConstant = when (kind) {
      "impactLight", "impactSoft" -> HapticFeedbackConstants.VIRTUAL_KEY_RELEASE
      "impactMedium", "impactRigid" -> HapticFeedbackConstants.CONTEXT_CLICK
      "impactHeavy" -> HapticFeedbackConstants.CONFIRM
      "selection" -> HapticFeedbackConstants.SEGMENT_FREQUENT_TICK
      "notificationSuccess" -> HapticFeedbackConstants.CONFIRM
      "notificationWarning", "notificationError" -> HapticFeedbackConstants.REJECT
      else -> return false
    }

    return ViewCompat.performHapticFeedback(view, feedbackConstant)
  }
}
