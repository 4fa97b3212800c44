// Stands in for the bug-report SDK's runtime: the SDK's shared components. The theme loader exists
// once the SDK holds an Application; until then it is null and the SDK's views keep their XML looks.
package com.syvinor.shake.internal

import com.syvinor.shake.internal.shake.theme.ShakeThemeLoader

object SdkComponents {
    private var loader: ShakeThemeLoader? = null

    val themeLoader: ShakeThemeLoader?
        get() = loader ?: ApplicationHolder.getInstance().application
            ?.let { ShakeThemeLoader(it) }?.also { loader = it }
}
