/*
 * Builds a multi-series category chart from cells of the displayed sheet. onCreate checks for a
 * loaded workbook, then fills a dataset with createDataset and passes it to the subclass's
 * createChart; any exception is handed to ErrorUtils. createDataset reads ranges and a series
 * count from the launching intent and walks cells, laying series out by column or by row depending
 * on the label range.
 */
package com.gallania.viewer.excel.view.chart;

import android.content.Intent;
import android.os.Bundle;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;

import net.norrorel.droidcharts.core.JFreeChart;
import net.norrorel.droidcharts.core.data.DefaultCategoryDataset;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

/**
 * Abstract chart activity
 * 
 */
public abstract class AbstractNSeriesChartActivity extends AbstractChartActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ExcelViewerApplication app = getApp();
		final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		// With no workbook there is nothing to read, so the activity closes before using the
		// intent or sheet.
		if (wkb == null) {
			finish();
			return;
		}

		try {
			mChartView = new ChartView(this);
			mChartView.setChart(createChart(createDataset()));
			setContentView(mChartView);
		} catch (Exception e) {
			ErrorUtils.askToSendExceptionToDevelopers(app.getFullTitle(), e, this);
		}

	}

	/**
	 * Creates a N series category dataset from the selected cells.
	 * 
	 * @return The dataset.
	 */
	protected DefaultCategoryDataset createDataset() {
		final ExcelViewerApplication app = getApp();
		final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

		Intent intent = getIntent();

		// LABELS and VALUES are colon-joined A1 references such as B1:C1. Only the start of VALUES
		// is used, since the block's size follows from the label range and the series count. A
		// missing extra or a reference without a colon fails here, and onCreate catches it.
		String labels = intent.getStringExtra("LABELS");
		String values = intent.getStringExtra("VALUES");
		int nbSeries = Integer.parseInt(intent.getStringExtra("NB_SERIES"));

		String[] parts = labels.split("[:]");
		CellReference stPosiLbls = new CellReference(parts[0]);
		CellReference endPosiLbls = new CellReference(parts[1]);

		parts = values.split("[:]");
		CellReference stPosiVals = new CellReference(parts[0]);

		Cell categoryCell = wkb.getCellAt(sheet, stPosiLbls);
		Cell valueCell = wkb.getCellAt(sheet, stPosiVals);

		// Default is one line vertical series
		Cell serieCellCol = wkb.getCellAt(sheet, valueCell.getRowIndex() - 1, valueCell
				.getColumnIndex());
		Cell serieCellRow = wkb.getCellAt(sheet, valueCell.getRowIndex(), valueCell.getColumnIndex() - 1);

		// if labels cells inlined then data seems to be puted inside columns
		boolean isDataInsideColumns = (stPosiLbls.getCol() == endPosiLbls.getCol());

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		if (isDataInsideColumns) {

			// For example, labels A2:A4 give 3 values per series.
			int nbValues = (endPosiLbls.getRow() - stPosiLbls.getRow()) + 1; // +1
																				// because
																				// we
																				// are
																				// including
																				// last
																				// point

			for (int s = 1; s <= nbSeries; s++) {
				for (int i = 0; i < nbValues; i++) {

					dataset.setValue(valueCell.getNumericCellValue(), wkb.getCellValue(serieCellCol),
							wkb.getCellValue(categoryCell));

					categoryCell = wkb
							.getCellAt(sheet, categoryCell.getRowIndex() + 1, categoryCell.getColumnIndex());
					valueCell = wkb.getCellAt(sheet, valueCell.getRowIndex() + 1, valueCell.getColumnIndex());
				}

				// Set cell iterator to deal next serie
				categoryCell = wkb.getCellAt(sheet, stPosiLbls);
				// Series s+1 starts s columns right of the first value, and its name is the cell
				// above it.
				valueCell = wkb.getCellAt(sheet, stPosiVals.getRow(), stPosiVals.getCol() + s);
				if (valueCell != null) {
					serieCellCol = wkb.getCellAt(sheet, valueCell.getRowIndex() - 1, valueCell.getColumnIndex());
				}
			}

		} else {
			int nbValues = (endPosiLbls.getCol() - stPosiLbls.getCol()) + 1; // +1
																				// because
																				// we
																				// are
																				// including
																				// last
																				// point
			String serieLabel;
			for (int s = 1; s <= nbSeries; s++) {
				for (int i = 0; i < nbValues; i++) {

					// With the table below, LABELS B1:C1, VALUES B2 and NB_SERIES 2 give nbValues
					// 2. Series 1 takes A2 'Server 1' with 145 for Jan and 193 for Feb; then
					// valueCell moves to B3 and the name to A3 for 181 and 210.
					serieLabel = wkb.getCellValue(serieCellRow);
					
					// +-------------------------------+
					// | Col = 0 | Col = 1 | Col = 2 |
					// +-------------------------------+
					// Row= 0 | 'Month' | 'Jan' | 'Feb' |
					// +-------------------------------+
					// Row = 1 | 'Server 1' | 145 | 193 |
					// 						    ^     ^
					// Row = 2 | 'Server 2' | 181 | 210 |

					dataset.setValue(valueCell.getNumericCellValue(), serieLabel, wkb
							.getCellValue(categoryCell));

					// Move cell iterators to next column
					categoryCell = wkb.getCellAt(sheet, categoryCell.getRowIndex(), categoryCell.getColumnIndex() + 1);
					valueCell = wkb.getCellAt(sheet, valueCell.getRowIndex(), valueCell.getColumnIndex() + 1);
				}

				// Set cell iterator to deal next serie
				categoryCell = wkb.getCellAt(sheet, stPosiLbls);
				// Series s+1 starts s rows below the first value, with its name in the cell to its
				// left.
				valueCell = wkb.getCellAt(sheet, stPosiVals.getRow() + s, stPosiVals.getCol());
				if (valueCell != null) {
					serieCellRow = wkb.getCellAt(sheet, valueCell.getRowIndex(), valueCell.getColumnIndex() - 1);
				}
			}
		}

		return dataset;
	}

	/**
	 * Turns the filled dataset into the chart shown by the ChartView; onCreate calls it once.
	 */
	protected abstract JFreeChart createChart(final DefaultCategoryDataset dataset);

}
