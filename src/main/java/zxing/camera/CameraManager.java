/*
 * Holds one process-wide CameraManager that opens the default camera, runs its preview and hands
 * single preview frames to a Handler as messages. get() returns null until init has run.
 * openDriver and then startPreview must precede requestPreviewFrame, which does nothing otherwise.
 */
package zxing.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 管理相机：打开、关闭、预览，以及把一帧预览图交给解码的Handler。
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private boolean previewing;

	private CameraManager(Context context) {
		this.context = context;
	}

	/** 描述：用调用者的Context初始化唯一的CameraManager */
	public static void init(Context context) {
		// Only the first call takes effect; the contexts passed by later calls are ignored.
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/** 描述：打开相机并把预览显示到给定的surface上 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
			camera.setPreviewDisplay(holder);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// This flag is cleared so that startPreview works again after the camera is reopened.
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Dropping the pending frame request first ensures no frame is delivered after the
			// preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * 描述：请求一帧预览图，收到后以 what=message、arg1/arg2=宽高、obj=数据 发给handler
	 */
	public void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			// The callback is one-shot, so each frame needs its own request.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	/** 描述：屏幕中间的扫描框，宽高各占屏幕的3/4 */
	public Rect getFramingRect() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The math is integer: a 1080x1920 screen gives width 810, height 1440, left 135 and top
		// 240, so the result is Rect(135, 240, 945, 1680).
		int width = metrics.widthPixels * 3 / 4;
		int height = metrics.heightPixels * 3 / 4;
		int left = (metrics.widthPixels - width) / 2;
		int top = (metrics.heightPixels - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}
}
