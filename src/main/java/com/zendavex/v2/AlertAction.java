/*
 * Parses one dialog action from a JSON object and turns its style text into a button role. A
 * missing "title", "key" or "style" makes the constructor throw JSONException.
 */
package com.zendavex.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertAction {

    enum Style {POSITIVE, NEGATIVE, NEUTRAL}

    String title;
    String key;
    Style style;

    public AlertAction(JSONObject jsonObject) throws JSONException {
        this.title = jsonObject.getString("title");
        this.key = jsonObject.getString("key");
        String style = jsonObject.getString("style");

        if (style.equals("destructive")) {
            this.style = Style.NEGATIVE;
        } else if (style.equals("cancel")) {
            this.style = Style.NEUTRAL;
        } else {
            // Any other style, unknown text included, counts as positive.
            this.style = Style.POSITIVE;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public Style getStyle() {
        return style;
    }
}
