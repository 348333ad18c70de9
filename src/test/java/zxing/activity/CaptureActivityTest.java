/*
 * Drives the grid scan screen opened by the openScan action. A scan goes to the first empty cell
 * after the filled ones, or to a cell the user clicked. Finishing returns every cell's code, or
 * "no" for an empty cell, along with its row.column position. The last test calls
 * MyTextView.getFirstScanPosition directly for row order, column order and a full grid.
 */
package zxing.activity;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import util.MyTextView;

public class CaptureActivityTest extends ScanTestBase {

    private static TextView cell(CaptureActivity screen, int index) {
        return (TextView) ((LinearLayout) screen.findViewById(R.id.ECUIDList)).getChildAt(index);
    }

    @Test
    public void scansIntoTheFirstEmptyCellAndReturnsTheGrid() throws Exception {
        // Two rows of three cells, filled row by row (third argument 0), with one code already at
        // 0.0 and a list holding "1" for that cell and "0" for the other five.
        JSONArray args = new JSONArray().put(2).put(3).put(0)
                .put(new JSONArray().put(uid("401000000001", "A", 0, 0))).put(new JSONArray())
                .put(new JSONArray(List.of("1", "0", "0", "0", "0", "0"))).put(0).put(0)
                .put("en_US").put("E1").put("1").put("1");
        CaptureActivity screen = open(CaptureActivity.class, "openScan", args);
        assertEquals("401000000001-A", cell(screen, 0).getText().toString());
        scan("401000000002", cell(screen, 1));
        // In row order with three columns, child 3 is row 2, column 1, as the title shows. The
        // next scan lands there instead of in empty cell 2, which is returned as "no".
        cell(screen, 3).performClick();
        assertEquals("R: 2  C: 1", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        scan("401000000003", cell(screen, 3));
        screen.findViewById(R.id.finishScan).performClick();
        assertEquals("{\"UIDList\":[\"401000000001-A\",\"401000000002-A\",\"no\",\"401000000003-A\",\"no\",\"no\"],"
                + "\"positionList\":[\"0.0\",\"0.1\",\"0.2\",\"1.0\",\"1.1\",\"1.2\"],\"systemType\":\"1\",\"ecuType\":\"1\"}",
                returned(screen).toString());
    }

    @Test
    public void byColumnsTheClickedCellTakesTheScan() throws Exception {
        JSONArray args = new JSONArray().put(2).put(3).put(1).put(new JSONArray()).put(new JSONArray())
                .put(new JSONArray(List.of("0", "0", "0", "0", "0", "0"))).put(0).put(0)
                .put("en_US").put("E1").put("1").put("1");
        CaptureActivity screen = open(CaptureActivity.class, "openScan", args);
        // Filled column by column with two rows, child 1 is row 2, column 1 (child index = column
        // × 2 + row).
        cell(screen, 1).performClick();
        assertEquals("R: 2  C: 1", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        scan("401000000001", cell(screen, 1));
    }

    @Test
    public void firstScanPositionByRowsByColumnsAndWhenFull() {
        ArrayList<String> byRows = new ArrayList<>(List.of("0", "1", "1", "0", "0", "0"));
        // The arguments are order (0 for rows, 1 for columns), rows, columns, start row, start
        // column and the row-major filled list. The result is row, column and child index. Going
        // forward from 0,1, list cells 1 and 2 are taken, so the result is row 1, column 0, index
        // 3.
        assertEquals(List.of(1, 0, 3), MyTextView.getFirstScanPosition(0, 2, 3, 0, 1, byRows));
        ArrayList<String> byColumns = new ArrayList<>(List.of("0", "1", "0", "0", "1", "0"));
        // Walking down the columns from 0,1, cells 0,1 and 1,1 (list indices 1 and 4) are taken.
        // So 0,2 wins, and its column-order index is 2 × 2 + 0 = 4.
        assertEquals(List.of(0, 2, 4), MyTextView.getFirstScanPosition(1, 2, 3, 0, 1, byColumns));
        byColumns.set(4, "0");
        // Freeing list index 4 makes 1,1 the first free cell, with index 1 × 2 + 1 = 3.
        assertEquals(List.of(1, 1, 3), MyTextView.getFirstScanPosition(1, 2, 3, 0, 1, byColumns));
        ArrayList<String> full = new ArrayList<>(List.of("1", "1", "1", "1", "1", "1"));
        // With every cell taken, the last cell comes back: row 1, column 2, index 5.
        assertEquals(List.of(1, 2, 5), MyTextView.getFirstScanPosition(0, 2, 3, 0, 0, full));
    }
}
