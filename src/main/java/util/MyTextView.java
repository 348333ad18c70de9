/*
 * Builds the grid of clickable TextView cells for a capture screen and finds the next unscanned
 * cell. CreateTextView lays out X by Y cells either row by row or column by column, and
 * CreateTextViewForList lays out a single row. Both fill each cell from uidExistInThisView, append
 * "1" (filled) or "0" (empty) to the activity's static scanList, and highlight the start cell. A
 * click highlights that cell, stores its view id as the activity's nowPosition and opens the
 * camera. getFirstScanPosition reads such a "0"/"1" list to find the next empty cell.
 */
package util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.R;

import java.util.ArrayList;
import java.util.List;

import zxing.activity.CaptureActivity;
import zxing.activity.CaptureListActivity;

public class MyTextView {
    /**
     * X is the row count and Y the column count. uidExistInThisView is indexed [row][column] in
     * both directions, and firstList holds the row and column of the start cell. The static
     * positionList and scanList get one entry per cell, in the same order as the returned list.
     */
    public static List<TextView> CreateTextView(final Context context, final TextView title, int X, int Y, int direction, ArrayList<Integer> firstList, int scrollWidth, ArrayList<ArrayList<String>> uidExistInThisView) {
        final List<TextView> ecuList = new ArrayList<>();
        // All cells share one LayoutParams: scrollWidth wide, filling the parent's height, with 20
        // px margins on every side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scrollWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(20, 20, 20, 20);
        float scale = getScreenDensity_ByResources(context);
        // Direction 0 walks rows in the outer loop, so cell (row i, column j) lands at index
        // i*Y+j.
        if (direction == 0) {
            for (int i = 0; i < X; i++) {
                for (int j = 0; j < Y; j++) {
                    // p becomes the view id and is read back as nowPosition on click: the cell's
                    // place in ecuList, e.g. i=1, j=2, Y=3 gives 5.
                    final int p = i * Y + j;
                    // id records "row.column" as text, one entry per cell.
                    String id = i + "." + j;
                    CaptureActivity.positionList.add(id);
                    final String titleMessage = "R: " + (i + 1) + "  C: " + (j + 1);
                    final TextView textView = createTextView(context, p, params, scale);
                    // A stored string may have a second part after "/", which is shown joined by
                    // "-", e.g. "abc/A" shows "abc-A". A filled cell counts as scanned and keeps
                    // the selected border.
                    if (uidExistInThisView.get(i).get(j) != null && !uidExistInThisView.get(i).get(j).equals("")) {
                        String[] uidModel = uidExistInThisView.get(i).get(j).split("/");
                        if (uidModel.length > 1 && uidModel[1] != null && !uidModel[1].equals(""))
                            textView.setText(uidModel[0] + "-" + uidModel[1]);
                        else
                            textView.setText(uidModel[0]);
                        CaptureActivity.scanList.add("1");
                        textView.setBackgroundResource(R.drawable.border_select);
                    } else {
                        // Only an empty cell can be the start cell. Its highlight and the title
                        // are set here so the screen opens on it.
                        if (i == firstList.get(0) && j == firstList.get(1)) {
                            textView.setBackgroundResource(R.drawable.border_select);
                            title.setText(titleMessage);
                        } else
                            textView.setBackgroundResource(R.drawable.border_unselect);
                        CaptureActivity.scanList.add("0");
                    }
                    //////////////////// 按钮点击事件
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked cell is highlighted. Other cells are reset only when
                            // their text is empty, so filled cells keep their selected border.
                            textView.setBackgroundResource(R.drawable.border_select);
                            title.setText(titleMessage);
                            CaptureActivity.nowPosition = textView.getId();   // textView.getId()是第几个
                            for (TextView view : ecuList) {
                                // Cells are told apart by id, which is unique within ecuList
                                // because p differs for each cell.
                                if (view.getId() != textView.getId() && (view.getText() == null || view.getText().equals("")) )
                                    view.setBackgroundResource(R.drawable.border_unselect);
                            }
                            CaptureActivity.openCamera();
                        }
                    });
                    ecuList.add(textView);
                }
            }
        } else {
            // Column by column: i is the column and j the row, so cell (row j, column i) sits at
            // index i*X+j, e.g. X=3, column 1, row 2 gives 5.
            for (int i = 0; i < Y; i++) {
                for (int j = 0; j < X; j++) {
                    final int p = i * X + j;
                    // id stays "row.column" here too, so positionList entries read alike in both
                    // directions.
                    String id = j + "." + i;
                    CaptureActivity.positionList.add(id);
                    final String titleMessage = "R: " + (j + 1) + "  C: " + (i + 1);
                    final TextView textView = createTextView(context, p, params, scale);
                    if (uidExistInThisView.get(j).get(i) != null && !uidExistInThisView.get(j).get(i).equals("")) {
                        String[] uidModel = uidExistInThisView.get(j).get(i).split("/");
                        if (uidModel.length > 1 && uidModel[1] != null && !uidModel[1].equals(""))
                            textView.setText(uidModel[0] + "-" + uidModel[1]);
                        else
                            textView.setText(uidModel[0]);
                        textView.setBackgroundResource(R.drawable.border_select);
                        CaptureActivity.scanList.add("1");
                    } else {
                        // firstList is still [row, column], hence the swapped comparison against i
                        // and j.
                        if (i == firstList.get(1) && j == firstList.get(0)) {
                            textView.setBackgroundResource(R.drawable.border_select);
                            title.setText(titleMessage);
                        } else
                            textView.setBackgroundResource(R.drawable.border_unselect);
                        CaptureActivity.scanList.add("0");
                    }
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            textView.setBackgroundResource(R.drawable.border_select);
                            title.setText(titleMessage);
                            CaptureActivity.nowPosition = textView.getId();
                            for (TextView view : ecuList) {
                                if (view.getId() != textView.getId() && (view.getText() == null || view.getText().equals("")))
                                    view.setBackgroundResource(R.drawable.border_unselect);
                            }
                            CaptureActivity.openCamera();
                        }
                    });
                    ecuList.add(textView);
                }
            }
        }
        return ecuList;
    }

    /**
     * Builds one cell per entry of uidExistInThisView.get(row). Ids run 0, 1, 2…, so a click
     * stores the column index as nowPosition. column selects the start cell. Each call adds one
     * positionList entry, the 1-based row number.
     */
    public static List<TextView> CreateTextViewForList(final Context context, final TextView title, int row, int column, int scrollWidth, ArrayList<ArrayList<String>> uidExistInThisView) {
        final List<TextView> ecuList = new ArrayList<>();
        CaptureListActivity.positionList.add(row + 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scrollWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(20, 20, 20, 20);
        float scale = getScreenDensity_ByResources(context);
        int i = 0;
        for (String uidString : uidExistInThisView.get(row)) {
            // i serves as both the view id and the 0-based column.
            final TextView textView = createTextView(context, i, params, scale);
            final String titleMessage = "R: " + (row + 1) + "  C: " + (i + 1);
            if (uidString != null && !uidString.equals("")) {
                String[] uidModel = uidString.split("/");
                if (uidModel.length > 1 && uidModel[1] != null && !uidModel[1].equals(""))
                    textView.setText(uidModel[0] + "-" + uidModel[1]);
                else
                    textView.setText(uidModel[0]);
                textView.setBackgroundResource(R.drawable.border_select);
                CaptureListActivity.scanList.add("1");
            } else {
                if (i == column) {
                    title.setText(titleMessage);
                    textView.setBackgroundResource(R.drawable.border_select);
                } else
                    textView.setBackgroundResource(R.drawable.border_unselect);
                CaptureListActivity.scanList.add("0");
            }
            //////////////////// 按钮点击事件
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textView.setBackgroundResource(R.drawable.border_select);
                    title.setText(titleMessage);
                    CaptureListActivity.nowPosition = textView.getId();   // textView.getId()是第几个
                    for (TextView view : ecuList) {
                        if (view.getId() != textView.getId() && (view.getText() == null || view.getText().equals("")) )
                            view.setBackgroundResource(R.drawable.border_unselect);
                    }
                    CaptureListActivity.openCamera();
                }
            });
            ecuList.add(textView);
            i++;
        }
        return ecuList;
    }

    /**
     * A cell's id is its index in the caller's list, which onClick reports as nowPosition. Text
     * size is 20/scale, e.g. 480 dpi gives scale 1.5 and size about 13.3.
     */
    private static TextView createTextView(Context context, int viewId, LinearLayout.LayoutParams params, float scale) {
        TextView textView = new TextView(context);
        textView.setId(viewId);
        textView.setLayoutParams(params);
        textView.setPadding(5, 5, 5, 5);
        textView.setTextSize(20 / scale);
        textView.setTextColor(context.getResources().getColor(R.color.textColor));
        return textView;
    }


    ///////////////////// 根据Dpi获取屏幕密度比例 //////////
    private static float getScreenDensity_ByResources(Context context) {
        DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
        int densityDpi = mDisplayMetrics.densityDpi;
        // Ratio to 320 dpi, e.g. 320 dpi gives 1.0 and 160 dpi gives 0.5.
        return densityDpi / 320f;
    }

    /**
     * Returns [row, column, index] of the first "0" in existList at or after the current cell,
     * index being the cell's place in CreateTextView's list for that direction:
     * direction 0 scans the rest of the row, then later rows; otherwise the rest of the column,
     * then later columns. existList is indexed row*Y+column, e.g. Y=4, row 1, column 2 gives 6.
     */
    public static ArrayList<Integer> getFirstScanPosition(int direction, int X, int Y, int nowXPosition, int nowYPosition, ArrayList<String> existList) {
        // existList中"0"表示该点尚未扫描
        boolean posFlag = true; //设置标记，只找最近的一个
        // result stays empty until the first "0" is found. It then holds exactly three values,
        // because posFlag blocks later hits.
        ArrayList<Integer> result = new ArrayList<>();
        int i,j,position;
        // Direction 0 searches row nowXPosition from column nowYPosition onward, then every later
        // row. The loops run to the end, but only the first hit is recorded.
        if (direction == 0) {
            for (j = nowYPosition; j < Y; j++) {      //同一行找空点
                position = nowXPosition * Y + j;
                if (posFlag && existList.get(position).equals("0")) {
                    result.add(nowXPosition);
                    result.add(j);
                    result.add(nowXPosition * Y + j);
                    posFlag = false;
                }
            }
            for (i = nowXPosition + 1; i < X; i++) {
                for (j = 0; j < Y; j++) {
                    position = i * Y + j;
                    if (posFlag && existList.get(position).equals("0")) {
                        result.add(i);
                        result.add(j);
                        result.add(i * Y + j);
                        posFlag = false;
                    }
                }
            }
        } else {
            // The other direction searches column nowYPosition from row nowXPosition down, then
            // later columns from the top. existList is still read at row*Y+column, while the
            // returned index is column*X+row to match the column-major cell order, e.g. X=3, Y=4,
            // row 2, column 1 is read at 9 and returns 5.
            for (i = nowXPosition; i < X; i++) {
                position = i * Y + nowYPosition;
                if (posFlag && existList.get(position).equals("0")) {
                    result.add(i);
                    result.add(nowYPosition);
                    result.add(nowYPosition * X + i);
                    posFlag = false;
                }
            }
            for (i = nowYPosition + 1; i < Y; i++) {
                for (j = 0; j < X; j++) {
                    position = j * Y + i;
                    if (posFlag && existList.get(position).equals("0")) {
                        result.add(j);
                        result.add(i);
                        result.add(i * X + j);
                        posFlag = false;
                    }
                }
            }
        }
        // When no "0" lies ahead, the last cell is returned, e.g. X=3, Y=4 gives [2, 3, 11]. Its
        // index X*Y-1 is the same in both orders.
        if (result.isEmpty())
        {
            result.add(X-1);
            result.add(Y-1);
            result.add((X-1)*Y+Y-1);
        }
        return result;
    }
}
