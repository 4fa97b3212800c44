/*
 * Lets JavaScript replace, clear or hide the host activity's menu items. Each method first checks
 * that the plugin runs inside MainActivity and does nothing otherwise. Changes go through
 * MainActivity's chained setMenuItems and setHideMenuItems, and no method returns anything to
 * JavaScript.
 */
package com.zendavex.v2;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "MenuController")
public class MenuControllerPlugin extends Plugin {

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void hideAllMenuItems(PluginCall call) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) return;

        // Empties the list and sets the hide flag, while clearMenuItems leaves that flag false.
        mainActivity.setMenuItems(new ArrayList<>())
                .setHideMenuItems(true);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void setMenuItems(PluginCall call) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) return;

        List<MenuItem> menuItems = new ArrayList<>();

        // A missing "items" array sets no items.
        JSArray items = call.getArray("items", new JSArray());

        try {
            // If toList() throws JSONException, the method returns and the activity's current
            // items are left untouched.
            items.toList().forEach(item -> menuItems.add(new MenuItem((JSONObject) item)));
        } catch (JSONException exception) {
            return;
        }

        Log.d("MenuController items", menuItems.toString());

        // A successful parse also unhides the menu, which undoes hideAllMenuItems.
        mainActivity.setMenuItems(menuItems)
                .setHideMenuItems(false);
    }

    @PluginMethod(returnType = PluginMethod.RETURN_NONE)
    public void clearMenuItems(PluginCall call) {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null) return;

        mainActivity.setMenuItems(new ArrayList<>())
                .setHideMenuItems(false);
    }

    // Helpers

    private MainActivity getMainActivity() {
        // Any other host activity makes every plugin method return without effect.
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }

        return null;
    }

    /**
     * Holds the title and action text of one menu entry. The JSON constructor rethrows a missing
     * field as a RuntimeException.
     */
    public static class MenuItem {

        private String title;

        private String action;

        MenuItem(String title, String action) {
            this.title = title;
            this.action = action;
        }

        MenuItem(JSONObject object) {
            try {
                this.title = object.getString("title");
                this.action = object.getString("action");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }
}
