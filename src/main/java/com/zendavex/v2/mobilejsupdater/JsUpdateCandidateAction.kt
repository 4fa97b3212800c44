/*
 * Either a version ready to prompt, or a version still to download from url into targetPath.
 */
package com.zendavex.v2.mobilejsupdater

sealed class JsUpdateCandidateAction {
    data class ReadyToPrompt(val version: String) : JsUpdateCandidateAction()
    data class DownloadRequired(val version: String, val url: String, val targetPath: String) :
        JsUpdateCandidateAction()
}
