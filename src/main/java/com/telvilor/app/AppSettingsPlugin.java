/*
 * Exposes one bridge method, open, which starts Android's details screen for this app and resolves
 * the call, or rejects it with the caught exception when the screen cannot be started.
 */
package com.telvilor.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppSettings")
public class AppSettingsPlugin extends Plugin {
    /** Opens this app's page in Android's settings, where Bluetooth and notifications are allowed. */
    @PluginMethod
    public void open(PluginCall call) {
        try {
            // The package URI is built from this app's own package name, so the details screen is
            // always this app's.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not open this app’s settings. Open Android Settings, then Apps.", error);
        }
    }
}
