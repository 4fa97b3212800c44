// Stands in for the bug-report SDK's runtime: its click-listener helper.
package com.syvinor.shake.internal.utils

import android.view.View

fun View.setClickListener(listener: (View) -> Unit) = setOnClickListener(listener)
