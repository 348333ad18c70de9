/*
 * Runs the inherited scanning screen over an X by Y grid of positions instead of rows, and hides
 * the row navigation buttons. createTextViews asks MyTextView for the first position to scan and
 * builds the grid views. Scanned UIDs stay in those views until finishScan reads them back in view
 * order and returns them together with the static positionList.
 */
package zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.R;

import util.MyTextView;

/**
 * 按 X*Y 网格扫描组件编号：direction 为0时逐行，否则逐列。扫描、校验和相机部分与按行扫描
 * (CaptureListActivity) 相同，这里只换成整个网格的位置，结束时按位置顺序返回各位置的UID。
 */
public class CaptureActivity extends CaptureListActivity {

	/** 各位置的 "行.列"，与位置的TextView同序 */
	public static ArrayList<String> positionList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 网格没有上一行、下一行
		findViewById(R.id.nextRow).setVisibility(View.GONE);
		findViewById(R.id.upperRow).setVisibility(View.GONE);
	}

	/**
	 * 描述：创建整个网格的位置，选中第一个要扫描的位置
	 */
	@Override
	protected List<TextView> createTextViews(TextView title) {
		Bundle bundle = getIntent().getExtras();
		// These values come from the starting intent's extras; an int key that is missing reads as
		// 0.
		int X = bundle.getInt("X");
		int Y = bundle.getInt("Y");
		int direction = bundle.getInt("direction");
		ArrayList<Integer> firstList = MyTextView.getFirstScanPosition(direction, X, Y,
				bundle.getInt("nowX"), bundle.getInt("nowY"),
				(ArrayList<String>) bundle.getSerializable("existList"));
		// Element 2 of the list returned by getFirstScanPosition becomes the position selected
		// first.
		nowPosition = firstList.get(2);
		positionList = new ArrayList<String>();
		return MyTextView.CreateTextView(this, title, X, Y, direction, firstList, scrollWidth,
				uidExistInThisView);
	}

	/** 网格的UID只记在各位置的TextView上，结束时读出；没有行末提示 */
	@Override
	protected void fillSlot(String newText, int position) {
	}

	/**
	 * 描述：完成扫描，按位置顺序返回各位置的UID，空位置为"no"
	 */
	@Override
	public void finishScan() {
		ArrayList<String> UIDList = new ArrayList<String>();
		for (TextView uidTextView : uidTextViewList) {
			CharSequence text = uidTextView.getText();
			// Empty or null text becomes "no", so three positions holding A, nothing and B return
			// [A, no, B], with one entry per position view.
			UIDList.add(text == null || text.length() == 0 ? "no" : text.toString());
		}
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("UIDList", UIDList);
		bundle.putStringArrayList("positionList", positionList);
		bundle.putString("systemType", systemType);
		bundle.putString("ecuType", ecuType);
		setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}
}
