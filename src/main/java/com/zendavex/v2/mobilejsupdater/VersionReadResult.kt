package com.zendavex.v2.mobilejsupdater

/** Outcome of reading a version file, kept internal to the updater. */
internal sealed class VersionReadResult {
    data class Ok(val version: String) : VersionReadResult()
    /**
     * Missing and Invalid stay distinct so an absent version can be told apart from an unreadable
     * one.
     */
    data object Missing : VersionReadResult()   // no version present
    data object Invalid : VersionReadResult()   // version present but unreadable
}
