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
	private static Context context;

	
	public boolean execute(String action, JSONArray args, CallbackContext callbackcotext) throws JSONException{
		if ( DATA_COPY.equals(action)){
			
			String MessageText = args.getString(0);
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			// 将文本内容放到系统剪贴板里。
			clipboard.setText(MessageText);
			Log.d("MessageText", MessageText);
			callbackcotext.success("true");
	}
		callbackcotext.error("error");
		return true;

	}
	
	/**
	 * context is static and set only here; execute dereferences it, so this must run before any
	 * "copy" action arrives.
	 */
	public static void setConext(Context ct){
		context = ct;
	}

}
