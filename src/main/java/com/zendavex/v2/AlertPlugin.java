/*
 * Shows JavaScript a native alert dialog built from a message, a title and an "actions" array.
 * Each action is parsed into an AlertAction and sorted by role. It becomes a dialog button, or a
 * list row when there are several positive actions. A tap resolves the pending call with that
 * action's key.
 */
package com.zendavex.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Optional;

import org.json.JSONException;

@CapacitorPlugin(name = "RNAlert")
public class AlertPlugin extends Plugin {

    @PluginMethod()
    public void alert(PluginCall call) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String message = call.getString("message");
        String title = call.getString("title");
        builder.setMessage(message).setTitle(title);

        // A missing "actions" array gives a dialog with no buttons.
        JSArray alertActions = call.getArray("actions", new JSArray());
        ArrayList<AlertAction> actions = new ArrayList<>();

        for (int i = 0; i < alertActions.length(); i++) {
            try {
                actions.add(new AlertAction(alertActions.getJSONObject(i)));
            } catch (JSONException e) {
                // A malformed entry is logged and dropped, and the remaining actions still appear.
                e.printStackTrace();
            }
        }

        // Only the first action of each role can become a button. For example, two "destructive"
        // entries give one negative button, and the second is ignored.
        Optional<AlertAction> negativeAction = actions.stream().filter(a -> a.getStyle() == AlertAction.Style.NEGATIVE).findFirst();
        Optional<AlertAction> positiveAction = actions.stream().filter(a -> a.getStyle() == AlertAction.Style.POSITIVE).findFirst();
        Optional<AlertAction> neutralAction = actions.stream().filter(a -> a.getStyle() == AlertAction.Style.NEUTRAL).findFirst();

        // All positive actions are gathered as well, since their count decides between buttons and
        // a list.
        ArrayList<AlertAction> positiveActions = new ArrayList<>();

        for (AlertAction alertAction: actions) {
            if (alertAction.getStyle() == AlertAction.Style.POSITIVE) {
                positiveActions.add(alertAction);
            }
        }


        // With two or more positive actions they become a tappable list instead of a button; e.g.
        // three positives give three list rows plus at most one negative and one neutral button.
        // A dialog shows a message or a list, so the list takes the message's place.
        if (positiveActions.size() > 1) {
            builder.setMessage(null);
            CharSequence titles[] = new CharSequence[positiveActions.size()];

            for (int i = 0; i < positiveActions.size(); i++) {
                titles[i] = positiveActions.get(i).getTitle();
            }

            // which is the index of the tapped row, and rows follow positiveActions order, so it
            // selects the matching key.
            builder.setItems(titles, (dialog, which) -> {
                JSObject data = new JSObject();
                data.put("key", positiveActions.get(which).getKey());
                call.resolve(data);
            });

            negativeAction.ifPresent(action -> builder.setNegativeButton(action.getTitle(), createListener(action.getKey(), call)));
            neutralAction.ifPresent(action -> builder.setNeutralButton(action.getTitle(), createListener(action.getKey(), call)));
        } else {
            positiveAction.ifPresent(action -> builder.setPositiveButton(action.getTitle(), createListener(action.getKey(), call)));
            negativeAction.ifPresent(action -> builder.setNegativeButton(action.getTitle(), createListener(action.getKey(), call)));
            neutralAction.ifPresent(action -> builder.setNeutralButton(action.getTitle(), createListener(action.getKey(), call)));
        }

        // The call stays pending until a button or row is tapped, and each click handler resolves
        // it with a "key" field.
        builder.show();
    }

    /**
     * Returns a handler that resolves the call with the given key, whichever button index was
     * tapped.
     */
    DialogInterface.OnClickListener createListener(String key, PluginCall call) {
        return (dialog, which) -> {
            JSObject data = new JSObject();
            data.put("key", key);
            call.resolve(data);
        };
    }
}
