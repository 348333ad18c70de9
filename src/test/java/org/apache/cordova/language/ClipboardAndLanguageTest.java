/*
 * Checks that ClipboardPlugin copies its argument to the system clipboard. It also checks that
 * changeLanguage stores "en" for 1 and "zh" for 2 in the ArrayApp preferences, which the next
 * start reads and logs.
 */
package org.apache.cordova.language;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.ArrayApp;

import org.apache.cordova.AppTestBase;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ClipboardAndLanguageTest extends AppTestBase {

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        startApp();
        Answer answer = new Answer();
        plugin("ClipboardPlugin").execute("copy", new JSONArray().put("216000012345"), answer);
        assertEquals("true", answer.next().getMessage().replace("\"", ""));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("216000012345", clipboard.getText().toString());
    }

    @Test
    public void languageStoresEnglishForOneElseChineseAndTheNextStartReadsIt() throws Exception {
        startApp();
        SharedPreferences preferences = app.getSharedPreferences("ArrayApp", Context.MODE_PRIVATE);
        // This execute overload takes the args as the raw string "1".
        plugin("changeLanguage").execute("language", "1", new Answer());
        waitFor(() -> "en".equals(preferences.getString("language", null)));
        plugin("changeLanguage").execute("language", "2", new Answer());
        waitFor(() -> "zh".equals(preferences.getString("language", null)));

        // Clearing the log makes entry 0 under "now language" come from the restart below.
        ShadowLog.clear();
        startApp();
        assertEquals("zh", ShadowLog.getLogsForTag("now language").get(0).msg);
        // The app's static preferences field holds the same store the plugin wrote.
        assertEquals(preferences, ArrayApp.preferences);

        // the page's script sends its args as a JSON array, e.g. [1]
        webView().getPluginManager().exec("changeLanguage", "language", "language1", "[1]");
        waitFor(() -> "en".equals(preferences.getString("language", null)));
    }
}
