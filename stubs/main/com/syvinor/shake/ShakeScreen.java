// Stands in for the bug-report SDK's runtime: the screens a report can open on.
package com.syvinor.shake;

public enum ShakeScreen {
    HOME,
    NEW
}
