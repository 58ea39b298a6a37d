/*
 * Builds a pie chart from the sheet the app is currently displaying and shows it as the activity's
 * whole screen. onCreate closes the activity at once when no workbook is loaded. Otherwise it has
 * createDataset read a label range and a value start from the intent extras, then has createChart
 * give each slice a colour from a fixed palette. Any exception while building goes to
 * ErrorUtils.askToSendExceptionToDevelopers with the app's full title, and no content view is set.
 */
package com.gallania.viewer.excel.view.chart;

import net.norrorel.droidcharts.core.ChartFactory;
import net.norrorel.droidcharts.core.JFreeChart;
import net.norrorel.droidcharts.core.data.DefaultPieDataset;
import net.norrorel.droidcharts.core.plot.PiePlot;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

/**
 * Pie chart of the value cells, one slice for each label cell.
 */
public class PieChartActivity extends AbstractChartActivity {
	/**
	 * Eight colour resources, used in turn: slice i takes COLORS[i % 8], so a ninth slice reuses
	 * color0.
	 */
	private static final int[] COLORS = { R.color.color0, R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5,
			R.color.color6, R.color.color7 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ExcelViewerApplication app = getApp();
		// Without a loaded workbook there is no sheet to read, so nothing is built.
		if (app.getInMemoryWorkbook() == null) {
			finish();
			return;
		}

		// The catch also covers bad input to createDataset, such as a missing LABELS or VALUES
		// extra or a text cell where a number is read.
		try {
			mChartView = new ChartView(this);
			// The dataset is built before the chart because createChart sizes its colouring loop
			// from the dataset's keys.
			mChartView.setChart(createChart(createDataset()));
			setContentView(mChartView);
		} catch (Exception e) {
			ErrorUtils.askToSendExceptionToDevelopers(app.getFullTitle(), e, this);
		}
	}

	/**
	 * Labels and values run side by side, down a column or along a row, from the starts given
	 * in the extras "LABELS" and "VALUES" (e.g. "A2:A5", "B2:B5").
	 */
	protected DefaultPieDataset createDataset() {
		final InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		Intent intent = getIntent();
		// Both ends of LABELS are used, but only the start of VALUES. The value count always
		// follows the label range, and the value end is ignored.
		String[] labels = intent.getStringExtra("LABELS").split("[:]");
		CellReference startLabels = new CellReference(labels[0]);
		CellReference endLabels = new CellReference(labels[1]);
		CellReference startValues = new CellReference(intent.getStringExtra("VALUES").split("[:]")[0]);

		// Equal columns at both ends mean the labels run down a column. "A2:A5" gives down and
		// nbValues = 5 - 2 + 1 = 4. "B1:E1" runs along a row, with 4 values. A single cell such as
		// "A2:A2" counts as down, with 1 value.
		boolean down = startLabels.getCol() == endLabels.getCol();
		int nbValues = down ? endLabels.getRow() - startLabels.getRow() + 1 : endLabels.getCol() - startLabels.getCol() + 1;

		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int i = 0; i < nbValues; i++) {
			// The i-th label and value sit at the same offset from their own starts. Going down
			// from A2 and B2, i = 2 reads A4 and B4.
			Cell label = wkb.getCellAt(sheet, startLabels.getRow() + (down ? i : 0), startLabels.getCol() + (down ? 0 : i));
			Cell value = wkb.getCellAt(sheet, startValues.getRow() + (down ? i : 0), startValues.getCol() + (down ? 0 : i));
			// A missing value cell gives no slice. A text value cell makes POI's
			// getNumericCellValue throw, which ends in the catch in onCreate.
			if (value != null) {
				dataset.setValue(wkb.getCellValue(label), value.getNumericCellValue());
			}
		}
		return dataset;
	}

	protected JFreeChart createChart(DefaultPieDataset dataset) {
		// The chart is titled "Pie Chart" and shows the dataset just built.
		JFreeChart chart = ChartFactory.createPieChart("Pie Chart", dataset, true, true, false);
		PiePlot plot = (PiePlot) chart.getPlot();
		Resources res = getResources();
		// There is one fresh anti-aliased paint per key index, so slice i always gets COLORS[i %
		// COLORS.length].
		for (int i = 0; i < dataset.getKeys().size(); i++) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(res.getColor(COLORS[i % COLORS.length]));
			plot.setSectionPaint(i, paint);
		}
		return chart;
	}
}
