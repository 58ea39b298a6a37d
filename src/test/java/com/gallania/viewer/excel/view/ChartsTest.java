/*
 * Robolectric UI tests of the chart path, starting from the editor activity eva and the idle
 * helper that EditorSession provides. data rewrites sheet 0 into a labelled table, and chart
 * clicks through the graphs button, the type picker and the parameters screen. savedColours starts
 * the chart activity that the parameters screen asked for and saves it through the menu. It then
 * counts the PNG's pixels in the first four palette colours, and the tests compare those counts
 * with the data's proportions.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.EditText;

import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.Workbooks;
import com.gallania.viewer.excel.view.chart.BarChartActivity;
import com.gallania.viewer.excel.view.chart.LineChartActivity;
import com.gallania.viewer.excel.view.chart.ParametersBarChart;
import com.gallania.viewer.excel.view.chart.ParametersLineChart;
import com.gallania.viewer.excel.view.chart.ParametersPieChart;
import com.gallania.viewer.excel.view.chart.PickGraphTypeActivity;
import com.gallania.viewer.excel.view.chart.PieChartActivity;

/** Charts of the selected cells: labels A2:A5, series in B2:B5 and C2:C5. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsTest extends EditorSession {

    private void data() {
        Sheet sheet = eva.getApp().getInMemoryWorkbook().getWorkbook().getSheetAt(0);
        // The fixture's formula row is removed before the new rows are written over rows 0 to 4.
        sheet.removeRow(sheet.getRow(3));
        // North rises from 10 to 40 while South falls from 40 to 10, so each series totals 100.
        Object[][] rows = { { "Month", "North", "South" }, { "Jan", 10d, 40d }, { "Feb", 20d, 30d }, { "Mar", 30d, 20d }, { "Apr", 40d, 10d } };
        for (int r = 0; r < rows.length; r++) {
            Workbooks.row(sheet, r, rows[r]);
        }
    }

    /** Picks the chart type, fills the parameters screen and returns the screen it leads to. */
    private Activity chart(int type, Class<? extends Activity> paramsClass, String values, String series) {
        data();
        // A2 is selected by its cell id before the graphs button is pressed.
        eva.cellClicked("0_A_2");
        eva.findViewById(R.id.btn_edit_mode_graphs).performClick();
        Intent toPick = shadowOf(eva).getNextStartedActivity();
        Activity pick = Robolectric.buildActivity(PickGraphTypeActivity.class, toPick).setup().get();
        // The picker's result is delivered to the editor by hand, with the chart type's drawable
        // id as "ID". This makes the editor start the parameters screen.
        shadowOf(eva).receiveResult(toPick, Activity.RESULT_OK, new Intent().putExtra("ID", type));
        Activity params = Robolectric.buildActivity(paramsClass, shadowOf(eva).getNextStartedActivity()).setup().get();
        params.findViewById(R.id.radio_col).performClick();
        // Each value end is derived by turning '2' into '5', so "B2" gives "B5". This holds only
        // for start cells whose only '2' is the row.
        String[] fields = { "A2", "A5", values, values.replace('2', '5') };
        int[] ids = { R.id.labels_start_position, R.id.labels_end_position, R.id.values_start_position, R.id.values_end_position };
        for (int i = 0; i < ids.length; i++) {
            ((EditText) params.findViewById(ids[i])).setText(fields[i]);
        }
        // Only the bar and line charts take a series count. The pie passes null.
        if (series != null) {
            ((EditText) params.findViewById(R.id.number_of_series)).setText(series);
        }
        params.findViewById(R.id.ok).performClick();
        pick.finish();
        return params;
    }

    /** Shows the chart, saves it as graph.png and counts its pixels in each series colour. */
    private int[] savedColours(Class<? extends Activity> chartClass, Activity params) throws Exception {
        // visible() attaches the chart view so that it draws, and the idle runs before the save
        // menu item.
        Activity chart = Robolectric.buildActivity(chartClass, shadowOf(params).getNextStartedActivity()).setup().visible().get();
        idle(100);
        shadowOf(chart).clickMenuItem(R.id.mnu_save);
        byte[] bytes = FileUtils.readFileToByteArray(new File(Environment.getExternalStorageDirectory(), "graph.png"));
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Only the first four palette colours are counted, one for each label. A pixel counts only
        // on an exact match, so blended edges are left out.
        int[] colours = { chart.getResources().getColor(R.color.color0), chart.getResources().getColor(R.color.color1),
                chart.getResources().getColor(R.color.color2), chart.getResources().getColor(R.color.color3) };
        int[] counts = new int[colours.length];
        for (int y = 0; y < png.getHeight(); y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                for (int c = 0; c < colours.length; c++) {
                    if (png.getPixel(x, y) == colours[c]) {
                        counts[c]++;
                    }
                }
            }
        }
        return counts;
    }

    @Test
    public void aPieHasOneSliceAValue() throws Exception {
        int[] slices = savedColours(PieChartActivity.class, chart(R.drawable.chart_pie_simple, ParametersPieChart.class, "B2", null));
        double total = slices[0] + slices[1] + slices[2] + slices[3];
        // North's values are 10, 20, 30 and 40, out of 100. The Jan slice in color0 should cover
        // 10 / 100 = 0.1 of the counted pixels, and the Apr slice in color3 should cover 0.4, each
        // within 0.03.
        assertEquals(0.1, slices[0] / total, 0.03);
        assertEquals(0.4, slices[3] / total, 0.03);
    }

    @Test
    public void barsOfTwoSeriesFollowTheirValues() throws Exception {
        int[] bars = savedColours(BarChartActivity.class, chart(R.drawable.chart_bars, ParametersBarChart.class, "B2", "2"));
        assertTrue(bars[0] > 0 && bars[1] > 0);
        // Both series total 100, so their colours should cover about equal areas, a ratio of 1
        // within 0.1.
        assertEquals(1.0, bars[0] / (double) bars[1], 0.1);
    }

    @Test
    public void linesDrawEachSeries() throws Exception {
        int[] lines = savedColours(LineChartActivity.class, chart(R.drawable.chart_lines, ParametersLineChart.class, "B2", "2"));
        assertTrue(lines[0] > 0 && lines[1] > 0);
    }

    @Test
    public void aValueCellThatIsNoNumberIsRefused() {
        // A values start of A2 points at label text. The parameters screen refuses it with a
        // dialog and starts no chart.
        Activity params = chart(R.drawable.chart_pie_simple, ParametersPieChart.class, "A2", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(params).getNextStartedActivity());
    }
}
