/*
 * Starts the whole app under Robolectric and checks three things: the launch page loads, and each
 * plugin is registered under its service name. It also checks the update check against a local
 * update-server process: a newer version shows a dialog in the stored language whose confirm
 * button opens the download, while no server or the same version shows nothing.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.apache.cordova.AppTestBase;
import org.apache.cordova.bluetooth.BluetoothPlugin;
import org.apache.cordova.copy.ClipboardPlugin;
import org.apache.cordova.language.changeLanguage;
import org.apache.cordova.scan.ScanPlugin;
import org.apache.cordova.sendECUCommand.SendECUCommandPlugin;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class ArrayAppTest extends AppTestBase {
    private static final String DOWNLOAD = "http://127.0.0.1:8765/ArrayApp.apk";

    private static boolean logged(String text) {
        // Reads the log lines under the tag UpdateManager uses, since a check that shows nothing
        // leaves only a log line behind.
        return ShadowLog.getLogsForTag("UpdateManager").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startLoadsLaunchPageAndRegistersThePlugins() {
        startApp();
        assertEquals("file:///android_asset/www/index.html", webView().getUrl());
        assertTrue(plugin("BluetoothPlugin") instanceof BluetoothPlugin);
        assertTrue(plugin("ClipboardPlugin") instanceof ClipboardPlugin);
        assertTrue(plugin("changeLanguage") instanceof changeLanguage);
        assertTrue(plugin("ScanPlugin") instanceof ScanPlugin);
        assertTrue(plugin("SendECUCommandPlugin") instanceof SendECUCommandPlugin);
    }

    @Test
    public void newerVersionIsOfferedInTheStoredLanguageAndConfirmingOpensTheDownload() throws Exception {
        // This is stored before startApp, and the test expects the dialog title to come from the
        // Zh resources.
        RuntimeEnvironment.getApplication().getSharedPreferences("ArrayApp", Context.MODE_PRIVATE)
                .edit().putString("language", "zh").commit();
        startStub("stubs/UpdateServer.java", "2", DOWNLOAD);
        startApp();
        // The check runs on a background thread, so waitFor keeps idling the main looper until the
        // posted dialog appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.updateTitleZh),
                ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DOWNLOAD, view.getDataString());
    }

    @Test
    public void sameVersionOrNoServerOffersNothing() throws Exception {
        startApp();
        // No server is started here, so the request fails and only the failure is logged.
        waitFor(() -> logged("Update check failed"));
        assertEquals("file:///android_asset/www/index.html", webView().getUrl());

        // A served versionCode of 1 is not above the installed one, so only "No newer version" is
        // logged and no dialog exists.
        startStub("stubs/UpdateServer.java", "1", DOWNLOAD);
        startApp();
        waitFor(() -> logged("No newer version"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
