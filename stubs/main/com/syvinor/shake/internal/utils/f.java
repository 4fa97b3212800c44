// Stands in for the bug-report SDK's runtime: defaults and checks for the report configuration
// (home actions, form, theme).
package com.syvinor.shake.internal.utils;

import android.content.Context;

import com.syvinor.shake.actions.ShakeHomeAction;
import com.syvinor.shake.form.ShakeForm;
import com.syvinor.shake.theme.ShakeTheme;

import java.util.ArrayList;

public final class f {

    private f() {}

    /** The default home actions: the stand-in has none of the SDK's screens to link to. */
    public static ArrayList<ShakeHomeAction> b(Context context) {
        return new ArrayList<>();
    }

    /** The actions that can be shown: a new list without null entries (empty for null). */
    public static ArrayList<ShakeHomeAction> a(ArrayList<ShakeHomeAction> actions) {
        ArrayList<ShakeHomeAction> valid = new ArrayList<>();
        if (actions != null) {
            for (ShakeHomeAction action : actions) {
                if (action != null) valid.add(action);
            }
        }
        return valid;
    }

    /** The default form: the stand-in has none of the SDK's form components. */
    public static ShakeForm a(Context context) {
        return new ShakeForm(new ArrayList<>());
    }

    /** Prepares a form for showing; the stand-in shows no form, so there is nothing to prepare. */
    public static void a(Context context, ShakeForm form) {}

    public static ShakeTheme a() {
        return new ShakeTheme();
    }
}
