/*
 * Drives the row scan screen opened by the openScanList action, where one row at a time is filled
 * position by position and the next and upper buttons change rows. The tests cover the returned
 * rows and channel choice, and refused codes with their toasts. They also cover the dialog for a
 * full row, dropping of trailing empty rows, argument errors and the row and panel limits. Codes
 * go straight to handleDecode, except where scan() reads them through the camera.
 */
package zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CaptureListActivityTest extends ScanTestBase {

    /**
     * The arguments are: codes already placed, an empty array, the start row (0-based, shown one
     * higher in the title), the start position, the locale, "E1", the system type and "0".
     */
    private CaptureListActivity openRow(JSONArray existing, int row, int position, String systemType) throws Exception {
        return open(CaptureListActivity.class, "openScanList", new JSONArray().put(existing).put(new JSONArray())
                .put(row).put(position).put("en_US").put("E1").put(systemType).put("0"));
    }

    private static TextView cell(CaptureListActivity screen, int position) {
        return (TextView) ((LinearLayout) screen.findViewById(R.id.ECUIDList)).getChildAt(position);
    }

    @Test
    public void scansTwoCodesChangesRowAndReturnsTheRows() throws Exception {
        CaptureListActivity screen = openRow(new JSONArray(), 0, 0, "0");
        scan("401000000001", cell(screen, 0));
        scan("401000000002", cell(screen, 1));
        assertEquals("401000000001-A", cell(screen, 0).getText().toString());
        screen.findViewById(R.id.nextRow).performClick();
        scan("401000000003", cell(screen, 0));
        screen.findViewById(R.id.finishScan).performClick();
        // Each row's codes are joined with "/", which JSONObject writes as "\/", and positionList
        // holds the 1-based row numbers. currentRow is 2. systemType comes back as "1" although
        // the screen was opened with "0".
        assertEquals("{\"UIDList\":[\"401000000001-A\\/401000000002-A\",\"401000000003-A\"],\"positionList\":[1,2],"
                + "\"currentRow\":2,\"systemType\":\"1\",\"ecuType\":\"1\"}", returned(screen).toString());
    }

    @Test
    public void rejectsRepeatedOtherSystemAndInvalidCodes() throws Exception {
        CaptureListActivity screen = openRow(new JSONArray(), 0, 0, "1");
        // Each call stands for one camera read. The second read of 401000000001 gets channel B in
        // the next cell, and the third finds A and B both taken.
        screen.handleDecode(code("401000000001"), null);
        screen.handleDecode(code("401000000001"), null);
        assertEquals("401000000001-B", cell(screen, 1).getText().toString());
        screen.handleDecode(code("401000000001"), null);
        assertEquals(screen.getString(R.string.repeat), toast());
        // With system type "1", 611000000001 is refused with the uidsys message and a five-digit
        // code as invalid. None of these three reads fills cell 2.
        screen.handleDecode(code("611000000001"), null);
        assertEquals(screen.getString(R.string.uidsys), toast());
        screen.handleDecode(code("12345"), null);
        assertEquals(screen.getString(R.string.invalid), toast());
        assertEquals("", cell(screen, 2).getText().toString());

        // System type "2" turns acceptance around: 401000000001 gets the optsys message and
        // 611000000001 is placed with channel 1.
        CaptureListActivity opt = openRow(new JSONArray(), 0, 0, "2");
        opt.handleDecode(code("401000000001"), null);
        assertEquals(opt.getString(R.string.optsys), toast());
        opt.handleDecode(code("611000000001"), null);
        assertEquals("611000000001-1", cell(opt, 0).getText().toString());
    }

    @Test
    public void fullRowAsksToMoveOnAndTheDialogMovesOn() throws Exception {
        JSONArray existing = new JSONArray();
        // Fills positions 0 to 48 of row 0 with distinct codes, and the screen opens at position
        // 49.
        for (int y = 0; y < 49; y++) {
            existing.put(uid(String.valueOf(402000000000L + y), "A", 0, y));
        }
        CaptureListActivity screen = openRow(existing, 0, 49, "1");
        screen.handleDecode(code("401000000001"), null);
        // The next code brings up a dialog instead of being placed, and its positive button moves
        // the screen to row 2, column 1.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals("R: 2  C: 1", ((TextView) screen.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void trailingEmptyRowsAreTrimmed() throws Exception {
        CaptureListActivity screen = openRow(new JSONArray(), 0, 0, "1");
        screen.handleDecode(code("501000000001"), null);
        screen.findViewById(R.id.nextRow).performClick();
        screen.findViewById(R.id.nextRow).performClick();
        // Going back also returns a result. The two empty rows walked into are dropped, so only
        // row 1 is listed and currentRow is 1. ecuType is 4 for this 501 code, whereas the 401
        // codes gave 1.
        screen.onBackPressed();
        assertEquals("{\"UIDList\":[\"501000000001-1\"],\"positionList\":[1],\"currentRow\":1,"
                + "\"systemType\":\"1\",\"ecuType\":\"4\"}", returned(screen).toString());
    }

    @Test
    public void aMissingArgumentIsAnError() throws Exception {
        startApp();
        Answer row = new Answer();
        plugin("ScanPlugin").execute("openScanList", new JSONArray().put(new JSONArray()), row);
        // Both actions get too few arguments and answer through the callback with an error. Quotes
        // are stripped so the check holds whether or not the message comes as a JSON string.
        assertEquals("error", row.next().getMessage().replace("\"", ""));
        Answer grid = new Answer();
        plugin("ScanPlugin").execute("openScan", new JSONArray().put(2).put(3), grid);
        assertEquals("error", grid.next().getMessage().replace("\"", ""));
    }

    @Test
    public void rowLimitsShowTheirOwnMessages() throws Exception {
        // At row 49 (0-based), nextRow gives the maxRow message, and upperRow then steps to row
        // 48, shown as 49.
        CaptureListActivity last = openRow(new JSONArray(), 49, 0, "1");
        last.findViewById(R.id.nextRow).performClick();
        assertEquals(last.getString(R.string.maxRow), toast());
        last.findViewById(R.id.upperRow).performClick();
        assertEquals("R: 49  C: 1", ((TextView) last.findViewById(R.id.title)).getText().toString());

        JSONArray existing = new JSONArray();
        // 801 codes at 50 per row (row i / 50, position i % 50) fill rows 0 to 15 and one cell of
        // row 16. nextRow then gives the maxPanel message.
        for (int i = 0; i < 801; i++) {
            existing.put(uid(String.valueOf(402000000000L + i), "A", i / 50, i % 50));
        }
        CaptureListActivity full = openRow(existing, 0, 0, "1");
        full.findViewById(R.id.nextRow).performClick();
        assertEquals(full.getString(R.string.maxPanel), toast());

        CaptureListActivity first = openRow(new JSONArray(), 0, 0, "1");
        // Row 0 has no row above it, so upperRow gives the minRow message.
        first.findViewById(R.id.upperRow).performClick();
        assertEquals(first.getString(R.string.minRow), toast());
    }
}
