/*
 * Plugin classes and WebView listeners are collected through addPlugin and addWebViewListener and
 * handed to the Bridge builder when the view is created, so they must be added before
 * onViewCreated. load builds the bridge from the fragment's arguments and saved state, and
 * onDestroy passes destruction on to it.
 */
package com.zendavex.v2.capacitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.ServerPath;
import com.getcapacitor.WebViewListener;
import com.zendavex.v2.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a Capacitor Bridge in a fragment: its view is R.layout.fragment_bridge, whose WebView the
 * bridge drives. A start dir (the "startDir" argument: the absolute path of a downloaded JS bundle)
 * is served as the bridge's base path instead of the bundled assets.
 */
public class BridgeFragment extends Fragment {

    private static final String ARG_START_DIR = "startDir";

    /**
     * Null until load runs; getBridge returns null before that.
     */
    protected Bridge bridge;

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    public BridgeFragment() {}

    public void addPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_bridge, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so a recreated view gets a new bridge built from the same
        // lists.
        load(savedInstanceState);
    }

    protected void load(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments or no startDir, the bundled assets are served.
        String startDir = args != null ? args.getString(ARG_START_DIR) : null;
        Bridge.Builder builder = new Bridge.Builder(this)
            .setInstanceState(savedInstanceState)
            .setPlugins(initialPlugins)
            .addWebViewListeners(webViewListeners);
        if (startDir != null) {
            builder.setServerPath(new ServerPath(ServerPath.PathType.BASE_PATH, startDir));
        }
        bridge = builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against a fragment destroyed before its view was ever created.
        if (bridge != null) {
            bridge.onDestroy();
        }
    }
}
