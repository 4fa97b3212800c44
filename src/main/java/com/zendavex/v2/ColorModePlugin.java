/*
 * Lets JavaScript read and write the stored colour mode through a ColorMode created in load(),
 * which must run before either method.
 */
package com.zendavex.v2;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ColorMode")
public class ColorModePlugin extends Plugin {
    ColorMode colorMode;

    @Override
    public void load() {
        super.load();
        colorMode = new ColorMode(getContext());
    }

    @PluginMethod()
    public void getColorMode(PluginCall call) {
        JSObject result = new JSObject();
        // Returns the raw stored text, so a value other than system, dark or light comes back as
        // it was saved.
        result.put("mode", colorMode.readString());
        call.resolve(result);
    }

    @PluginMethod()
    public void setColorMode(PluginCall call) {
        colorMode.set(call.getString("mode"));
        call.resolve();
    }
}
