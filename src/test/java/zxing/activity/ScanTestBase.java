/*
 * Base for the scan screen tests. open() runs a ScanPlugin action, catches the activity it starts
 * for a result and builds that activity itself. scan() shows Robolectric's camera a drawn barcode
 * frame. returned() feeds the screen's result back so the plugin's JSON answer can be read from
 * answer. Screens are paused after each test and again before each open().
 */
package zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;

import org.apache.cordova.AppTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import zxing.camera.CameraManager;

/** Opens a scan screen through the registered ScanPlugin, with Robolectric's camera as the camera. */
public abstract class ScanTestBase extends AppTestBase {
    /**
     * Preview size set on the camera before each scan; the frame is drawn to the same size.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    /**
     * Collects what the plugin sends back; open() replaces it, and returned() reads its next
     * message.
     */
    protected Answer answer;
    /**
     * The intent the plugin started. returned() needs it to route the screen's result back as the
     * answer to that same request.
     */
    protected Intent request;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    protected <T extends Activity> T open(Class<T> screen, String action, JSONArray args) throws Exception {
        // Pauses any screen left by an earlier open() in the same test.
        closeScreens();
        startApp();
        // host setup: a silent ringer, so the beep needs no media registered with ShadowMediaPlayer
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        answer = new Answer();
        plugin("ScanPlugin").execute(action, args, answer);
        // The start is polled for, so it need not be recorded by the time execute() returns. The
        // intent is then taken and checked to name the requested screen class.
        waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        request = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), request.getComponent().getClassName());
        // setup() brings the activity up to resumed and visible using the plugin's own intent, so
        // the screen reads the extras the plugin put there.
        ActivityController<T> controller = Robolectric.buildActivity(screen, request).setup();
        screens.add(controller);
        T activity = controller.get();
        // surfaceCreated is called on each callback the screen registered on the preview's fake
        // holder, as though the preview surface had appeared.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** Pauses the screens, which releases the camera and the decoding they share. */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause();
        }
        screens.clear();
    }

    /** Shows the camera a preview frame holding the code, and waits until the screen has handled it. */
    protected void scan(String code, TextView cell) throws Exception {
        // CameraManager holds the opened camera in a field named camera, read by reflection so its
        // Robolectric shadow can be reached.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        // Set to 640 × 480 so the camera's preview size matches the frame built below.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 120);
        // 640 × 480 × 3 / 2 = 460800 bytes is the size of a 4:2:0 frame. Only the first 307200
        // luminance bytes are written, and the chroma bytes stay 0.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // The 400 × 120 code is centred at offsets (640 − 400) / 2 = 120 and (480 − 120) /
                // 2 = 180. Set bars become 0 (black) and everything else 255 (white).
                int bx = x - (WIDTH - 400) / 2;
                int by = y - (HEIGHT - 120) / 2;
                boolean black = bx >= 0 && bx < 400 && by >= 0 && by < 120 && matrix.get(bx, by);
                frame[y * WIDTH + x] = (byte) (black ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Returns once the cell shows the code, which the screens display followed by "-" and its
        // channel.
        waitFor(() -> cell.getText().toString().startsWith(code));
    }

    /** What the screen was handed for a code read by the camera. */
    protected static Result code(String text) {
        // Only text and format are given, with no raw bytes or result points.
        return new Result(text, null, null, BarcodeFormat.CODE_128);
    }

    protected static String toast() {
        // The screens' toasts use a custom view, so the text is read from its toastMessage view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    /** The JSON that ScanPlugin sends on once the screen's result comes back to ArrayApp. */
    protected JSONObject returned(Activity screen) throws Exception {
        // Hands the screen's result code and intent to the app as the result for the original
        // request. The plugin's answer then arrives as answer's next message, parsed as JSON.
        shadowOf(app).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return new JSONObject(answer.next().getMessage());
    }

    /**
     * One already-placed code in the shape both actions take, with vertical set to 0. x and y are
     * the row and the position within it, as the row tests' i / 50 and i % 50 show.
     */
    protected static JSONObject uid(String uid, String channel, int x, int y) throws Exception {
        return new JSONObject().put("inverterdevid", uid).put("channel", channel).put("vertical", 0)
                .put("xposition", x).put("yposition", y);
    }
}
