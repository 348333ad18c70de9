/*
 * Puts text from the page's script onto the Android clipboard when the action is "copy", logs it
 * and answers the callback. The static context must be set through setContext before execute runs.
 */
package org.apache.cordova.copy;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ClipboardPlugin extends CordovaPlugin {
	private static final String DATA_COPY = "copy";
	/**
	 * Static and shared by all instances; execute reads it to reach the clipboard service.
	 */
	private static Context context;

	
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
		if ( DATA_COPY.equals(action)){
			
			String messageText = args.getString(0);
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			// 将文本内容放到系统剪贴板里。
			clipboard.setText(messageText);
			Log.d("MessageText", messageText);
			callbackContext.success("true");
	}
		callbackContext.error("error");
		return true;

	}
	
	public static void setContext(Context ct){
		context = ct;
	}

}
