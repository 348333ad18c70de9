/*
 * The activity lets the user scan component codes with the camera and places each code in one slot
 * of a row, then returns every visited row to the calling screen. onCreate reads the rows already
 * filled, the starting row and slot, and the system and list types from the intent extras; it then
 * builds one TextView per slot and prepares the toasts and the next-row dialog. Each decoded code
 * arrives in handleDecode, which checks its pattern against systemType and ecuType (setting them
 * on a first scan), asks CheckUID about repeats, writes the slot, and moves nowPosition to the
 * next slot flagged "0" in scanList. Leaving a row or finishing appends that row, joined by "/",
 * to totalResult, and finishScan sends it back. The camera opens only once the preview surface
 * exists, and the static handler links onPause, initCamera and openCamera.
 */
package zxing.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import util.CheckUID;
import util.MyDialog;
import util.MyTextView;

import zxing.camera.CameraManager;
import zxing.decoding.CaptureListActivityHandler;
import zxing.decoding.InactivityTimer;
import zxing.view.ViewfinderView;

/**
 * 按行扫描组件编号，并填充到当前行的UID列表中。</br>
 * 扫描逻辑:</br>
 * 收到识别结果后，校验编号格式与系统类型，再检查是否重复；通过后写入当前位置，
 * 并跳至下一个未扫描的位置，扫到一行最后一个位置时，弹出窗口提示是否继续下一行。</br>
 * 结束扫描时，把各行的结果返回给上一个页面。
 */
public class CaptureListActivity extends Activity implements SurfaceHolder.Callback {

	/** 用户扫描重复时，弹出提示信息 */
	private Toast toastRepeat;
	/** 用户扫描非法时，弹出提示信息 */
	private Toast toastInvalid;
	/** 用户扫描到单个编号最大值时，弹出提示信息 */
	private Toast toastMaxPanel;
	/** 用户当前编号行索引值达到最大值，不能再下一行时，弹出提示信息 */
	private Toast toastMaxRow;
	/** 用户当前编号行索引值达到最小值,不能再上一行时，弹出提示信息 */
	private Toast toastMinRow;
	/** 用户输入编号与正在使用的系统中的编号不同时，逆变器系统 */
	private Toast inverterSys;
	/** 用户输入编号与正在使用的系统中的编号不同时，微逆系统 */
	private Toast optSys;
	/** 用户输入编号与正在使用的系统中的编号不同时，1000型逆变器 */
	private Toast yc1000Sys;
	/** 用户输入编号与正在使用的系统中的编号不同时，600型逆变器 */
	private Toast yc600Sys;
	/** 用户输入编号与正在使用的系统中的编号不同时，500型逆变器 */
	private Toast yc500Sys;
	
	/** 单个系统最大可用编号个数 */
	private int totalPanelNumMax = 800;
	/** 已经扫描好了的UID集合 */
	private Map<String, ArrayList<String>> existUIDList;
	/** 本次扫描到的UID集合 */
	private Map<String, ArrayList<String>> scanUIDList;
	
	/** 记录当前用的是什么系统 */
	protected String systemType;
	/** 列表类型 */
	protected String ecuType;
	/** 记录当前用户所选的模组ID */
	private String currentEID;
	/** 记录总共的编号数量 */
	private int totalPanelNum;

	/** 最大行索引值 */
	private static int xMax = 50;
	/** 用户所选相机下的当前所点击的列索引值 */
	private int nowYPosition;
	/** 用户所选相机下的当前所点击的行索引值 */
	private int nowXPosition;
	/** 用户所选相机下能看到的第一个未填位置 */
	public static int nowPosition;
	/** 一行上的最大位置数 */
	private static int yMax = 50;

	/**
	 * Public and static, so code outside this class can reach it; onCreate replaces it with an
	 * empty list and finishScan returns it under the key positionList.
	 */
	public static ArrayList<Integer> positionList;
	/**
	 * Holds one flag per slot of the current row, "1" for filled and "0" for empty. turnToNextRow
	 * rebuilds it from uidExistInThisView, and handleDecode marks and searches it to find the next
	 * empty slot.
	 */
	public static ArrayList<String> scanList;

	/** 负责识别二维码 */
	private static CaptureListActivityHandler handler;
	/** 是否已经初始化摄像头或硬件代码了 */
	private boolean hasSurface;
	/**
	 * 描述：一维条形码的编码类型 译码类
	 */
	private Vector<BarcodeFormat> decodeFormats;
	/**
	 * 描述：字符集
	 */
	private String characterSet;
	/**
	 * 描述：休眠倒记时
	 */
	private InactivityTimer inactivityTimer;
	/**
	 * 描述：播放扫描提示音
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * 描述：是否播放
	 */
	private boolean playBeep;
	/**
	 * 描述：是否震动
	 */
	private boolean vibrate;
	/**
	 * 描述：声音大小
	 */
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * 描述：震动的长度
	 */
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Returned by getViewfinderView and redrawn by drawViewfinder.
	 */
	private ViewfinderView viewfinderView;
	/** 所有UID 列表队列的单个填充列TextView */
	protected List<TextView> uidTextViewList;
	/** 各行已存在的UID集合 */
	protected ArrayList<ArrayList<String>> uidExistInThisView;
	/** 最终结果的编号集合 */
	private ArrayList<String> totalResult;
	/**
	 * 描述：MyDialog是自己组装的一个Dialog
	 */
	private MyDialog myDialog;
	/**
	 * 描述：HorizontalScrollView看到整个列表的窗体
	 */
	private HorizontalScrollView ECUIDListScrollView;
	/**
	 * 每一个textView占的列宽
	 */
	protected int scrollWidth;

	/**
	 * 描述：初始化界面 </br>
	 * <b>1.上个页面传过来的当前行/列以及对应的模组ID ,扫描之前已加入模组列表中的ID </b></br>
	 * <b>2.初始化结果集对象，并创建10个toast提示框 </b></br> <b>3.展示并填充系统ID列表信息 </b></br>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Holds one list per row, each a list of slot strings, where null or "" means the slot is
		// empty. totalPanelNum counts the non-empty slots across all rows; for example, rows
		// holding 3 and 1 codes give 4.
		uidExistInThisView = (ArrayList<ArrayList<String>>) bundle
				.getSerializable("existListInView");
		totalPanelNum = 0;
		for (ArrayList<String> uid : uidExistInThisView) {
			for (String uidSingle : uid) {
				if (uidSingle != null && !uidSingle.isEmpty()) {
					totalPanelNum++;
				}
			}
		}
		// Codes scanned before this screen; handleDecode passes them to CheckUID together with
		// scanUIDList for the repeat check.
		existUIDList = (Map<String, ArrayList<String>>) bundle
				.getSerializable("existUIDList");
		// nowX is the row index and nowY the slot index within it; both default to 0.
		nowXPosition = bundle.getInt("nowX", 0);
		nowYPosition = bundle.getInt("nowY", 0);
		String language = bundle.getString("language", "en_US");
		currentEID = bundle.getString("currentEID");
		systemType = bundle.getString("systemType");
		ecuType = bundle.getString("ecuType");

		// scanUIDList starts empty on each visit; positionList and scanList are static, so they
		// are reset here each time the activity is created.
		scanUIDList = new HashMap<String, ArrayList<String>>();
		positionList = new ArrayList<Integer>();
		scanList = new ArrayList<String>();

		// CameraManager.init has to run before CameraManager.get() is used in initCamera and
		// onPause.
		setContentView(R.layout.camera2);
		// 初始化 CameraManager
		CameraManager.init(getApplication());

		viewfinderView = findViewById(R.id.viewfinder_view);
		ImageButton finishScan = this
				.findViewById(R.id.finishScan);
		final Button nextRow = this.findViewById(R.id.nextRow);
		final Button upperRow = this.findViewById(R.id.upperRow);
		final TextView title = this.findViewById(R.id.title);
		final LinearLayout ecuListContainer = this
				.findViewById(R.id.ECUIDList);
		ECUIDListScrollView = this
				.findViewById(R.id.ECUIDListScrollView);
		TextView btn_cancel_scan = this
				.findViewById(R.id.btn_cancel_scan);
		if (language.equals("zh_CN")) {
			btn_cancel_scan.setText(getString(R.string.scanMessageZh));
			nextRow.setText(getString(R.string.nextRowZh));
			upperRow.setText(getString(R.string.upperRowZh));
		} else {
			btn_cancel_scan.setText(getString(R.string.scanMessage));
			nextRow.setText(getString(R.string.nextRow));
			upperRow.setText(getString(R.string.upperRow));
		}
		finishScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishScan();
			}
		});

		// Captured for the anonymous listeners; flag 1 moves to the next row and flag 2 to the
		// previous one.
		final Context context = this;
		nextRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				turnToNextRow(context, ecuListContainer, title, 1);
			}
		});

		upperRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToNextRow(context, ecuListContainer, title, 2);
			}
		});

		// scrollWidth is the scroll view's layout height minus 40, then divided by 5 and
		// multiplied by 4 in integer arithmetic; for example, a height of 240 gives 200 / 5 * 4 =
		// 160.
		ViewGroup.LayoutParams dw = ECUIDListScrollView.getLayoutParams();
		// 每个位置在滚动条中所占的宽度
		scrollWidth = (dw.height - 40) / 5 * 4;
		ECUIDListScrollView.setMinimumWidth(-1);
		// createTextViews also sets nowPosition to nowYPosition before the views are built.
		uidTextViewList = createTextViews(title);
		for (TextView uidTextView : uidTextViewList) {
			ecuListContainer.addView(uidTextView);
		}
		// 判断是否第一个位置,如果不是，滚动到当前位置
		if (nowPosition > 1) {
			// Posting defers the scroll until after layout, when the child views have widths. The
			// slot before the current one is placed at the left edge: nowPosition 5 with a width
			// of 160 scrolls to x = 640.
			ECUIDListScrollView.post(new Runnable() {

				@Override
				public void run() {
					ECUIDListScrollView.smoothScrollTo(
							scrollWidth * (nowPosition - 1), 0);
				}
			});
		}

		// Stays false until surfaceCreated, so onResume knows whether it must wait for the
		// callback.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		// Gets one joined string each time a row is left or the scan finishes, in that order.
		totalResult = new ArrayList<String>();

		// 初始化重复、非法、行数、编号数以及各系统的Toast提示
		initToastByList(language);
		// 提示窗口
		initDialog(this, language, ecuListContainer, title);
	}

	/**
	 * 描述：创建该行的滚动条UID列表，并定下起始位置
	 */
	protected List<TextView> createTextViews(TextView title) {
		// nowPosition is static, so it is reset here from the starting slot each time the list is
		// built.
		nowPosition = nowYPosition;
		return MyTextView.CreateTextViewForList(this, title,
				nowXPosition, nowYPosition, scrollWidth, uidExistInThisView);
	}

	/**描述：切换到下一行(flag == 1)或上一行，保存当前行结果并展示新行的UID列表
	 * @param context
	 * @param ecuListContainer
	 * @param title
	 * @param flag
	 */
	private void turnToNextRow(Context context,
			LinearLayout ecuListContainer, TextView title, int flag) {
		// Flag 1 moves down one row, and any other flag moves up one row.
		if (flag == 1) {
			nowXPosition++;
		} else {
			nowXPosition--;
		}
		// Below zero, the step is undone. When totalPanelNum is over the cap, or at xMax, one past
		// the last row, the step is undone in the direction it was made. In none of these cases is
		// anything saved or rebuilt.
		if (nowXPosition < 0 || nowXPosition >= xMax
				|| totalPanelNum > totalPanelNumMax) {
			if (nowXPosition < 0) {
				toastMinRow.show();
				nowXPosition++;
			} else {
				if (totalPanelNum > totalPanelNumMax) {
					toastMaxPanel.show();
					nowXPosition += flag == 1 ? -1 : 1;
				} else {
					toastMaxRow.show();
					if (flag == 1) {
						nowXPosition--;
					} else {
						nowXPosition++;
					}
				}
			}
		} else {
			// The current row must be saved before its views are cleared, because checkUIDList
			// reads the texts of uidTextViewList. Leaving the same row twice adds two entries.
			totalResult.add(checkUIDList());
			ecuListContainer.removeAllViews();

			ViewGroup.LayoutParams dw = ECUIDListScrollView.getLayoutParams();
			scrollWidth = (dw.height - 40) / 5 * 4;

			// The new row opens at its first empty slot rather than at the slot used before.
			nowPosition = GetFirstPositionForCurrentRow(nowXPosition,
					uidExistInThisView);
			nowYPosition = nowPosition;
			uidTextViewList = MyTextView.CreateTextViewForList(context, title,
					nowXPosition, nowYPosition, scrollWidth, uidExistInThisView);
			// m walks the row's slots in step with the new views, so the row list needs at least
			// as many entries as there are views.
			int m = 0;
			scanList.clear();
			for (TextView uidTextView : uidTextViewList) {
				ecuListContainer.addView(uidTextView);
				// A null or "" slot is flagged "0" (still to scan), and any other slot is flagged
				// "1".
				if (uidExistInThisView.get(nowXPosition).get(m) == null
						|| "".equals(uidExistInThisView.get(nowXPosition).get(m))) {
					scanList.add("0");
				} else {
					scanList.add("1");
				}
				m++;
			}
			// Slots 0 and 1 scroll to the start; later slots put the previous slot at the left
			// edge.
			if (nowPosition > 1) {
				ECUIDListScrollView.smoothScrollTo(scrollWidth
						* (nowPosition - 1), 0);
			} else {
				ECUIDListScrollView.smoothScrollTo(0, 0);
			}
		}
	}

	/**
	 * 描述：GetFirstPositionForCurrentRow()-获取第X行的第一个未填位置，全部已填时返回49
	 * 
	 */
	private int GetFirstPositionForCurrentRow(int X,
			ArrayList<ArrayList<String>> uidExistInThisView) {
		// The loop runs from 49 down to 0 and each empty slot overwrites position, so the last
		// write is the lowest empty index. For example, with slots 0–2 filled and slots 3 and 7
		// empty, the result is 3. When no slot is empty, the result stays 49. The row must have at
		// least 50 entries.
		ArrayList<String> thisRow = uidExistInThisView.get(X);
		int position = 49;
		for (int i = 49; i >= 0; i--) {
			if (thisRow.get(i) == null || thisRow.get(i).equals("")) {
				position = i;
			}
		}
		return position;
	}

	/**
	 * 描述：initDialog()-创建扫完一行后提示是否继续下一行的Dialog
	 * 
	 * @param context
	 * @param language
	 * @param title
	 * @param ecuListContainer
	 */
	private void initDialog(final Context context, String language,
			final LinearLayout ecuListContainer, final TextView title) {
		// The positive button closes the dialog and advances one row exactly like the next-row
		// button; the negative button only closes it. Only "en_US" selects the English strings.
		MyDialog.Builder customBuilder = new MyDialog.Builder(context);
		if (language.equals("en_US")) {
			customBuilder.setPositiveButton(context.getString(R.string.ok),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							turnToNextRow(context, ecuListContainer, title, 1);
						}
					});
			customBuilder.setMessage(context.getString(R.string.dialog));
			customBuilder.setTitle(context.getString(R.string.dialogTitle));
			customBuilder.setNegativeButton(
					context.getResources().getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		} else {

			customBuilder
					.setPositiveButton(context.getResources().getString(
							R.string.okZh),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									turnToNextRow(context, ecuListContainer,
											title, 1);
								}
							});
			customBuilder.setMessage(context.getResources().getString(
					R.string.dialogZh));
			customBuilder.setTitle(context.getResources().getString(
					R.string.dialogTitleZh));
			customBuilder
					.setNegativeButton(
							context.getString(R.string.cancelZh),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
		}
		// Built once here and shown from fillSlot whenever the last slot position is reached.
		myDialog = customBuilder.create();
	}

	/**
	 * 描述：initToastByList()-创建一组Toast属性集合
	 * 
	 * @param language
	 */
	private void initToastByList(String language) {
		// Each toast is built once and reused through show(); the index passed selects its message
		// in initToast.
		toastRepeat = initToast(language, 0);
		toastInvalid = initToast(language, 1);

		toastMaxRow = initToast(language, 3);
		toastMaxPanel = initToast(language, 4);
		toastMinRow = initToast(language, 5);

		inverterSys = initToast(language, 6);
		optSys = initToast(language, 7);
		yc1000Sys = initToast(language, 8);
		yc600Sys = initToast(language, 9);
		yc500Sys = initToast(language, 10);
	}

	/**
	 * 描述：创建一个Toast对象
	 * 
	 * @param language
	 * @param i 提示类型
	 * @return
	 */
	private Toast initToast(String language, int i) {
		// The toast layout is inflated fresh for each call, so every toast owns its own view and
		// text.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast,
				findViewById(R.id.myToast));
		TextView text = layout.findViewById(R.id.toastMessage);
		// "en_US" picks the English string and any other language picks the Zh string; an index
		// not listed leaves the layout's own text.
		switch (i) {
		case 0:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.repeat));
			} else {
				text.setText(this.getString(R.string.repeatZh));
			}
			break;

		case 1:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.invalid));
			} else {
				text.setText(this.getString(R.string.invalidZh));
			}
			break;
		case 3:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.maxRow));
			} else {
				text.setText(this.getString(R.string.maxRowZh));
			}
			break;
		case 4:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.maxPanel));
			} else {
				text.setText(this.getString(R.string.maxPanelZh));
			}
			break;
		case 5:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.minRow));
			} else {
				text.setText(this.getString(R.string.minRowZh));
			}
			break;
		case 6:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.uidsys));
			} else {
				text.setText(this.getString(R.string.uidsysZh));
			}
			break;
		case 7:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.optsys));
			} else {
				text.setText(this.getString(R.string.optsysZh));
			}
			break;
		case 8:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.yc1000sys));
			} else {
				text.setText(this.getString(R.string.yc1000sysZh));
			}
			break;
		case 9:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.yc600sys));
			} else {
				text.setText(this.getString(R.string.yc600sysZh));
			}
			break;
		case 10:
			if (language.equals("en_US")) {
				text.setText(this.getString(R.string.invertersys));
			} else {
				text.setText(this.getString(R.string.invertersysZh));
			}
			break;
		default:
			break;
		}
		// The toast uses the application context and shows briefly, centered on screen.
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		return toast;
	}

	/**
	 * 描述：完成扫描，把结果返回给上一个页面
	 */
	public void finishScan() {
		// The row on screen is appended last, so totalResult ends with the current row.
		totalResult.add(checkUIDList());

		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("UIDList", totalResult);
		bundle.putIntegerArrayList("positionList", positionList);
		// Sent 1-based, so row index 0 is reported as 1.
		bundle.putInt("currentRow", nowXPosition + 1);
		bundle.putString("systemType", systemType);
		bundle.putString("ecuType", ecuType);

		resultIntent.putExtras(bundle);
		// The caller receives result code 1, whether the user left through the finish button or
		// the back key.
		this.setResult(1, resultIntent);
		finish();
	}

	/**
	 * 描述：checkUIDList()-把当前行的UID列表用"/"连接成字符串，没有编号时返回"no"
	 * 
	 * @return String-UID列表
	 */
	private String checkUIDList() {
		// j ends as one past the last filled view. For example, with texts A, "", B, "", "", j is
		// 3 and count is 5; two removals at index 3 leave A, "", B, which joins to "A//B". When no
		// view holds text, the result is "no".
		StringBuilder successTextView = new StringBuilder();
		int j = 0;
		int count = 0;
		ArrayList<String> UIDList = new ArrayList<String>();
		for (TextView uidTextView : uidTextViewList) {
			CharSequence a = uidTextView.getText();
			if (a != null && !a.equals("")) {
				UIDList.add(String.valueOf(a));
				j = count + 1;
			} else {
				UIDList.add("");
			}
			count++;
		}

		// 去除尾部空字符串""
		if (j > 0) {
			for (int m = j; m < count; m++) {
				// The index stays fixed at j because each removal shifts the later entries left
				// onto it.
				UIDList.remove(j);
			}

			for (String uid : UIDList) {
				successTextView.append(uid);
				successTextView.append("/");
			}
			// Drops the "/" appended after the last code.
			successTextView.delete(successTextView.length() - 1,
					successTextView.length());
		} else {
			successTextView.append("no");
		}
		return successTextView.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceView surfaceView = findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived from before, the camera opens now; otherwise surfaceCreated
		// opens it once the surface exists.
		if (hasSurface) {
			// surface 已存在，直接初始化相机
			initCamera(surfaceHolder);
		} else {
			// 等待 surface 创建后再初始化相机
			surfaceHolder.addCallback(this);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The beep is turned off when the ringer is silent or on vibrate; vibration stays on in
		// every case.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// 初始化扫描音效
		initBeepSound();
		// 设置震动
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped and cleared so that initCamera builds a new one on resume; the
		// camera driver is closed on every pause.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// Stops the inactivity timer and frees the beep player, if one was created.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) mediaPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back returns the results like the finish button instead of cancelling.
		finishScan();
	}

	/**
	 * 描述：该方法是扫描成功的处理过程
	 */
	public void handleDecode(Result obj, Bitmap barcode) {
		// Every decode, accepted or not, resets the inactivity timer and beeps.
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		String resultString = obj.getText();
		// A scan is accepted only below the cap, so the count never passes 800.
		if (totalPanelNum < totalPanelNumMax) {
			if (resultString.equals("")) {
				Toast.makeText(CaptureListActivity.this, "Scan failed!",
						Toast.LENGTH_SHORT).show();
			} else {
				boolean validSysType = true;
				// System "2" accepts only regOpt codes. A code that matches reg instead shows the
				// optSys toast, and any other code shows the invalid toast.
				if (systemType.equals("2")) {
					ecuType = "2";
					if (!regOpt.matcher(resultString).matches()) {
						if (reg.matcher(resultString).matches()) {
							this.optSys.show();
							validSysType = false;
						} else {
							this.toastInvalid.show();
							validSysType = false;
						}
					}
				} else if (systemType.equals("1")) {
					if (reg.matcher(resultString).matches()) {
						// ecuType "0" means no list type yet, so the first valid code picks it:
						// yc600 or qs1200 gives "3", yc1000 gives "4", and anything else gives
						// "1".
						if (ecuType.equals("0")) {
							if (regYc600.matcher(resultString).matches()
									|| regQs1200.matcher(resultString)
											.matches()) {
								ecuType = "3";
							} else if (regYc1000.matcher(resultString)
									.matches()) {
								ecuType = "4";
							} else {
								ecuType = "1";
							}
						}

						// Each check rejects a code that does not fit the chosen ecuType: "3"
						// needs yc600 or qs1200, "4" needs yc1000, and "1" needs yc200 or yc500.
						// For example, "406" followed by 9 digits with ecuType "0" becomes "3" and
						// passes all three checks.
						if (!regYc600.matcher(resultString).matches()
								&& !regQs1200.matcher(resultString).matches()) {
							if (ecuType.equals("3")) {
								this.yc600Sys.show();
								validSysType = false;
							}
						}
						if (!regYc1000.matcher(resultString).matches()) {
							if (ecuType.equals("4")) {
								this.yc1000Sys.show();
								validSysType = false;
							}
						}
						if (!regYc200.matcher(resultString).matches()
								&& !regYc500.matcher(resultString).matches()) {
							if (ecuType.equals("1")) {
								this.yc500Sys.show();
								validSysType = false;
							}
						}
					} else if (regOpt.matcher(resultString).matches()) {
						this.inverterSys.show();
						validSysType = false;
					} else {
						this.toastInvalid.show();
						validSysType = false;
					}
				} else {
					// With any other systemType, the first code decides both types: a reg match
					// gives system "1", and a regOpt match gives system "2".
					if (reg.matcher(resultString).matches()) {
						systemType = "1";
						if (regYc500.matcher(resultString).matches()
								|| regYc200.matcher(resultString).matches()) {
							ecuType = "1";
						} else if (regYc600.matcher(resultString).matches()
								|| regQs1200.matcher(resultString).matches()) {
							ecuType = "3";
						} else {
							ecuType = "4";
						}
					} else if (regOpt.matcher(resultString).matches()) {
						ecuType = "2";
						systemType = "2";
					} else {
						this.toastInvalid.show();
						validSysType = false;
					}
				}

				if (validSysType) {
					// As the branches below treat it, null is handled as a repeat, "no" as a code
					// without a channel, and any other value as a channel name recorded under that
					// code in scanUIDList.
					String channel = CheckUID.checkRepeatUID(existUIDList,
							scanUIDList, resultString);
					if (channel != null) {
						totalPanelNum++;
						// The slot record stores "code/" or "code/channel", while the TextView
						// shows the code alone or "code-channel".
						String newText = resultString + "/";
						if (channel.equals("no")) {
							scanUIDList.put(resultString, new ArrayList<String>());
						} else {
							if (scanUIDList.get(resultString) == null) {
								scanUIDList.put(resultString, new ArrayList<String>());
							}
							scanUIDList.get(resultString).add(channel);
							resultString = resultString + "-" + channel;
							newText = newText + channel;
						}
						// 编辑框输入Text
						uidTextViewList.get(nowPosition).setText(resultString);
						// Keeps the filled slot index, because nowPosition may move on before
						// fillSlot writes the record.
						int filled = nowPosition;
						// 标记当前位置已扫描，并跳至下一个未扫描的位置
						scanList.set(nowPosition, "1");
						// The search runs forward from the filled slot to the first "0". If none
						// is found, nowPosition stays on the filled slot and no scroll happens.
						for (int i = nowPosition; i < scanList.size(); i++) {
							if (scanList.get(i).equals("0")) {
								nowPosition = i;

								ECUIDListScrollView.smoothScrollTo(scrollWidth
										* (nowPosition - 1), 0);
								break;
							}
						}
						fillSlot(newText, filled);
					} else {
						toastRepeat.show();
					}
				}
				// Runs even after a rejected code, so the current slot is clicked again.
				AutoToNextModule();
			}
		} else {
			toastMaxPanel.show();
		}
	}

	/**
	 * 描述：把扫到的UID记入该行的列表，扫到一行的最后一个位置时提示是否继续下一行
	 */
	protected void fillSlot(String newText, int position) {
		// 修改List集合中的UID:
		// UID+/+通道+/+行索引+/+列索引值+/+0
		uidExistInThisView.get(nowXPosition).set(position,
				newText + "/" + nowXPosition + "/" + position + "/" + 0);
		// The dialog shows when nowPosition equals 49 after the move, since yMax is 50.
		if ((nowPosition + 1) == yMax) {
			myDialog.show();
		}
	}

	/**
	 * 描述：自动选中当前位置的模块
	 */
	private void AutoToNextModule() {
		// The bounds check keeps the click from running past the row's last view; performClick
		// fires whatever listener the view carries.
		if (nowPosition < uidTextViewList.size()) {
			uidTextViewList.get(nowPosition).performClick();
		}
	}

	/**
	 * 描述：初始扫描相机
	 * 
	 * @param surfaceHolder
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// A failure to open the camera ends the call without creating a handler, so no decoding
		// takes place.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		// The handler is static and created only when none exists, so one handler serves each open
		// camera until onPause clears it.
		if (handler == null) {
			handler = new CaptureListActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	/**
	 * 描述：重新开始预览和识别
	 */
	public static void openCamera() {
		// Static, so it can be called without an instance; it restarts preview and decoding only
		// while a handler exists.
		if (handler != null) {
			handler.restartPreviewAndDecode();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a repeated callback from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Resetting the flag makes the next onResume wait for a new surface.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Returns the shared static handler, which is null after onPause until the camera is opened
	 * again.
	 */
	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}

	/**
	 * 描述：初始化播放本地音效
	 */
	private void initBeepSound() {
		// The player is created only once and only while the beep is allowed. The asset descriptor
		// is closed after setDataSource, and an IOException leaves the player null, so no beep
		// plays.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * 描述：播放音效 + 震动
	 */
	private void playBeepSoundAndVibrate() {
		// Plays only when the beep is allowed and the player was prepared; vibration is controlled
		// separately by its own flag.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * 描述：正则：用于验证输入正在使用的系统中的编号是否匹配
	 */
	private Pattern regYc500 = Pattern
			.compile("^40[1345][0-9]{9}$" + "|^414[0-9]{9}$");
	/**
	 * Each code pattern is a 3-digit prefix followed by 9 digits, 12 digits in all; for example,
	 * "501" followed by 9 digits matches yc1000.
	 */
	private Pattern regYc1000 = Pattern.compile("^50[13][0-9]{9}$");
	private Pattern regYc600 = Pattern.compile("^40[67][0-9]{9}$");
	private Pattern regOpt = Pattern.compile("^611[0-9]{9}$"
			+ "|^60[1234][0-9]{9}$");
	private Pattern regQs1200 = Pattern.compile("^801[0-9]{9}$");
	/**
	 * Matches 12 digits starting with 1 or 3.
	 */
	private Pattern regYc200 = Pattern.compile("^[13][0-9]{11}$");
	/**
	 * reg is the union of the inverter patterns yc1000, yc200, yc500, yc600 and qs1200, while
	 * regOpt is kept apart from it.
	 */
	private Pattern reg = Pattern.compile("^50[13][0-9]{9}$"
			+ "|^[13][0-9]{11}$" + "|^40[134567][0-9]{9}$"
			+ "|^414[0-9]{9}$" + "|^801[0-9]{9}$");

	/**
	 * 描述：音效播放完后回到开头
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		// Rewinds the player so the next start plays the beep from the beginning.
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
}
