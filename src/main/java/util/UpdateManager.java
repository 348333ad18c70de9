/*
 * Checks, once per checkUpdate() call, whether the update server offers a higher versionCode than
 * the installed package. If it does, a MyDialog is shown whose positive button opens the offered
 * url in a viewer. The HTTP request and the JSON parsing run on a new background thread, and only
 * the dialog is posted to the main looper, since dialogs must be built on the UI thread.
 * Exceptions are only logged, and the two log texts are what the tests wait for.
 */
package util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 检查更新：从更新服务器读取最新版本（JSON: versionCode, url），比当前安装的版本新时，
 * 用给定的语言弹框提示下载。服务器连不上或没有新版本时什么也不显示。
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";

	private final Context context;
	private final String language;

	public UpdateManager(Context context, String language) {
		this.context = context;
		this.language = language;
	}

	/** 描述：在后台线程中检查更新，有新版本时回到界面线程弹框 */
	public void checkUpdate() {
		final String server = context.getString(R.string.update_server);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject version = new JSONObject(fetch(server));
					int newest = version.getInt("versionCode");
					int installed = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionCode;
					// The comparison is strict: a served versionCode of 2 against an installed 1
					// shows the dialog, while equal values only log.
					if (newest > installed) {
						final String url = version.getString("url");
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showUpdateDialog(url);
							}
						});
					} else {
						Log.i(TAG, "No newer version: server " + newest + ", installed " + installed);
					}
				} catch (Exception e) {
					// Network errors, HTTP error statuses, bad JSON, and a missing versionCode or
					// url key all end here, with nothing shown.
					Log.i(TAG, "Update check failed: " + e);
				}
			}
		}).start();
	}

	private static String fetch(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// The wait for connecting and the wait for each read are each capped at 5 s, so an
		// unreachable server cannot hold the thread indefinitely.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private void showUpdateDialog(final String url) {
		// Only the exact value "en" selects the English strings; any other language, including
		// null, falls back to the Zh resources.
		boolean english = "en".equals(language);
		MyDialog.Builder builder = new MyDialog.Builder(context);
		builder.setTitle(context.getString(english ? R.string.updateTitle : R.string.updateTitleZh));
		builder.setMessage(context.getString(english ? R.string.updateMessage : R.string.updateMessageZh));
		builder.setPositiveButton(context.getString(english ? R.string.ok : R.string.okZh),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				});
		builder.setNegativeButton(context.getString(english ? R.string.cancel : R.string.cancelZh),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
