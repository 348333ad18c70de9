package org.apache.cordova.language;

import android.content.SharedPreferences;

import com.ArrayApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class changeLanguage extends CordovaPlugin{
    public static final String actionString = "language";
    public boolean execute(String action, String args, CallbackContext callbackContext) throws JSONException {
        boolean isValidAction = false;
        PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
        mPlugin.setKeepCallback(true);
        callbackContext.sendPluginResult(mPlugin);
        // The NO_RESULT reply with keep-callback goes out before the action check, so even an
        // unknown action gets it.
        if (action.equals(actionString)){
            isValidAction = true;
            final String param = args;
            // The preference is written on the thread pool, so the synchronous commit stays off
            // the calling thread. The page's script sends its args as JSON array text, so 1 arrives
            // as "1", "[1]" or "[\"1\"]"; any other param stores "zh".
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    SharedPreferences preferences = ArrayApp.preferences;
                    SharedPreferences.Editor editor = preferences.edit();
                    LOG.e("language", param);
                    if(param.replaceAll("[\\[\\]\"]", "").equals("1")){
                        editor.putString("language", "en");
                        LOG.e("put language", "en");
                    }else{
                        editor.putString("language", "zh");
                        LOG.e("put language", "zh");
                    }
                    editor.commit();
                    callbackContext.success();
                }
            });
        }else{
            isValidAction = false;
        }

        return isValidAction;
    }
}
