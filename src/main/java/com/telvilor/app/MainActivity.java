/*
 * Registers the app's custom Capacitor plugins before super.onCreate, because the bridge is built
 * there and picks up the plugins registered by that point.
 */
package com.telvilor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(LocalSyncPlugin.class);
    registerPlugin(LocalPrinterPlugin.class);
    registerPlugin(AppSettingsPlugin.class);
    registerPlugin(ExternalLinkPlugin.class);
    registerPlugin(LocalReminderPlugin.class);
    registerPlugin(LocalVaultPlugin.class);
    registerPlugin(NativeOAuthPlugin.class);
    registerPlugin(OtaUpdatePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
