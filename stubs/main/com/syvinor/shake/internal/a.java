// Stands in for the bug-report SDK's runtime: the Application the SDK was started with, or null
// while it has not been started.
package com.syvinor.shake.internal;

import android.app.Application;

public final class a {

    private a() {}

    public static Application b() {
        return ApplicationHolder.getInstance().getApplication();
    }
}
