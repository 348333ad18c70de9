/*
 * Runs the scan loop. On the main thread it asks CameraManager for a preview frame, which is
 * delivered to a separate decode thread; that thread decodes it with ZXing and posts success or
 * failure back here. A failure requests the next frame at once, while a success pauses the loop
 * until the activity calls restartPreviewAndDecode. state guards the loop: PREVIEW while a frame
 * is pending, SUCCESS after a hit, and DONE after quitSynchronously, when every message is
 * ignored.
 */
package zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import zxing.activity.CaptureListActivity;
import zxing.camera.CameraManager;

/**
 * 扫描页面的Handler：向相机要预览帧，在解码线程中识别，识别成功后在界面线程交给页面处理，
 * 失败时继续要下一帧。
 */
public final class CaptureListActivityHandler extends Handler {

	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureListActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	public CaptureListActivityHandler(CaptureListActivity activity,
			Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		final MultiFormatReader reader = new MultiFormatReader();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A null format list or character set leaves that hint out, so the reader's defaults
		// apply.
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == DECODE) {
					decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};
		// SUCCESS lets restartPreviewAndDecode pass its guard for the first frame. The preview
		// must already be running by then, since requestPreviewFrame ignores requests otherwise.
		state = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	/** 描述：在解码线程中识别一帧预览图，结果发回界面线程 */
	private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
		Result rawResult = null;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// 这一帧中没有可识别的条码
		} finally {
			// Resetting in finally clears the reader's state after every frame, whether a code was
			// found or not.
			reader.reset();
		}
		if (rawResult != null) {
			obtainMessage(DECODE_SUCCEEDED, rawResult).sendToTarget();
		} else {
			obtainMessage(DECODE_FAILED).sendToTarget();
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (state == State.DONE) {
			return;
		}
		if (message.what == DECODE_SUCCEEDED) {
			// Setting SUCCESS without a new frame request pauses the loop until
			// restartPreviewAndDecode is called.
			state = State.SUCCESS;
			activity.handleDecode((Result) message.obj, null);
		} else if (message.what == DECODE_FAILED) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		// Joining the decode thread before removing its messages ensures it cannot post a result
		// after they are cleared.
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// 继续退出
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	/** 描述：上一次识别成功后，重新开始预览和识别 */
	public void restartPreviewAndDecode() {
		// A call while a frame is already pending does nothing and issues no second request.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
			activity.drawViewfinder();
		}
	}
}
