package com.zendavex.v2.mobilejsupdater

import java.net.URI

// A bundle version is semantic: MAJOR.MINOR.PATCH with an optional pre-release ("1.31.0-beta.2").
// It also names the override folder, so it holds no path separators.
private val MOBILE_JS_VERSION = Regex("""^(\d+)\.(\d+)\.(\d+)(?:-([0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*))?$""")

/**
 * Leading zeros such as "01.2.3" pass. A "v" prefix, build metadata ("+…") and whitespace do not.
 */
fun String.isValidMobileJsVersion(): Boolean = MOBILE_JS_VERSION.matches(this)

/**
 * Semantic-version precedence: numeric core first; a pre-release is lower than its release;
 * pre-release identifiers compare numerically when both are numbers, numbers before words.
 * False when either side is not a valid version.
 */
fun String.isMobileJsVersionLowerThan(other: String): Boolean {
    val mine = MOBILE_JS_VERSION.matchEntire(this)?.groupValues ?: return false
    val theirs = MOBILE_JS_VERSION.matchEntire(other)?.groupValues ?: return false
    for (i in 1..3) {
        // BigInteger lets parts longer than a Long still compare, and "10" beats "9" numerically,
        // not as text.
        val compared = mine[i].toBigInteger().compareTo(theirs[i].toBigInteger())
        if (compared != 0) return compared < 0
    }
    val myPre = mine[4].takeIf { it.isNotEmpty() }?.split('.')
    val theirPre = theirs[4].takeIf { it.isNotEmpty() }?.split('.')
    // When only one side has a pre-release, "1.0.0-rc.1" is lower than "1.0.0", never the reverse.
    if (myPre == null || theirPre == null) return myPre != null && theirPre == null
    for (i in 0 until minOf(myPre.size, theirPre.size)) {
        val a = myPre[i].toBigIntegerOrNull()
        val b = theirPre[i].toBigIntegerOrNull()
        val compared = when {
            a != null && b != null -> a.compareTo(b)
            a != null -> -1
            b != null -> 1
            else -> myPre[i].compareTo(theirPre[i])
        }
        if (compared != 0) return compared < 0
    }
    // When shared identifiers are equal, fewer is lower ("1.0.0-a" < "1.0.0-a.1"). Equal versions
    // give false.
    return myPre.size < theirPre.size
}

/** True for a URL on this device (localhost, 127.0.0.0/8, ::1), which needs no network. */
fun isLoopbackMobileJsUpdateUrl(url: String): Boolean {
    // A malformed URL throws and a relative one has no host; both count as not loopback.
    val host = try {
        URI(url).host
    } catch (e: Exception) {
        null
    } ?: return false
    return host.equals("localhost", ignoreCase = true) ||
        Regex("""^127(\.\d{1,3}){3}$""").matches(host) ||
        host == "[::1]" || host == "::1"
}

/**
 * errorMessage may be null.
 */
fun jsUpdateErrorData(error: Throwable): Map<String, Any?> =
    mapOf("errorType" to error.javaClass.simpleName, "errorMessage" to error.message)

@JvmName("jsUpdateErrorDataOf")
fun Throwable.jsUpdateErrorData(): Map<String, Any?> = jsUpdateErrorData(this)
