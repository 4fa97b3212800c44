/*
 * Sends at most one Sentry error per distinct pair of bridge operation and failure kind for the
 * life of the process, and only while Sentry is enabled.
 */
package com.zendavex.v2.modules

import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.ConcurrentHashMap

object NativeBridgeDiagnostics {
    enum class Operation {
        RN_SEND_EVENT,
        RN_SWITCH_TO_CAPACITOR,
        RN_SWITCH_TO_REACT_NATIVE,
        RN_GET_CURRENT_VIEW,
        CAP_SEND_EVENT,
        CAP_SET_QUEUE_SYSTEM_BARS,
        CAP_SWITCH_TO_REACT_NATIVE,
        CAP_SWITCH_TO_CAPACITOR,
        CAP_GET_CURRENT_VIEW,
        CAP_SET_POINTER_STREAM
    }

    enum class Failure {
        ACTIVITY_UNAVAILABLE,
        MODULE_UNREGISTERED
    }

    /**
     * A thread-safe set of pairs already reported. Its add returns false for a duplicate, and that
     * is what suppresses repeats.
     */
    private val reported = ConcurrentHashMap.newKeySet<Pair<Operation, Failure>>()

    fun report(
        operation: Operation,
        failure: Failure = Failure.ACTIVITY_UNAVAILABLE
    ) {
        // The enabled check runs first, so calls made while Sentry is off are not recorded and can
        // still report later.
        if (!Sentry.isEnabled() || !reported.add(operation to failure)) return

        Sentry.captureMessage(
            "Android native bridge unavailable",
            SentryLevel.ERROR
        ) { scope ->
            scope.clearBreadcrumbs()
            // The fingerprint is the same for every pair, so all reports group into one issue and
            // only the tags tell operations and failures apart.
            scope.setFingerprint(listOf("android-native-bridge", "main-activity-unavailable"))
            scope.setTag("diagnosticKind", "native_bridge_availability")
            scope.setTag("bridgeOperation", operation.name)
            scope.setTag("bridgeFailure", failure.name)
            scope.setTag("nativeBuildType", "release")
            scope.setTag("nativeCallOutcome", "rejected")
        }
    }
}
