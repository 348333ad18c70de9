/*
 * Runs as the app's Cordova start-up activity: it passes itself to the clipboard plugin, opens a
 * private preferences store, reads the saved language (default "en"), passes it to an update
 * check, and then loads the launch page.
 */
package com;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.apache.cordova.copy.ClipboardPlugin;

import util.UpdateManager;

public class ArrayApp extends CordovaActivity {
	/**
	 * Public and static; it is null until onCreate assigns it.
	 */
	public static SharedPreferences preferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ClipboardPlugin.setContext(this);

        preferences = getSharedPreferences("ArrayApp", MODE_PRIVATE);
        String language = preferences.getString("language", "en");
        LOG.e("now language", language);
        UpdateManager um = new UpdateManager(this, language);
        um.checkUpdate();
        
        loadUrl(launchUrl);
    }
}
