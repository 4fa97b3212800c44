@file:JvmName("SqliteBulkDownloaderKt")

package com.zendavex.v2.sqlite

// Download progress is polled this often.
const val DOWNLOAD_POLL_INTERVAL_MS = 1000L
