package com.gallania.viewer.excel.view;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.dradenia.converter.AbstractWorkbookConverter;
import com.dradenia.tags.workbook.model.CellSpanInfos;
import com.dradenia.tags.workbook.model.EntityEnum;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.RGBColorInfo;
import com.dradenia.tags.workbook.model.SheetArea;
import com.gallania.viewer.excel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

/**
 * Draws one sheet of an in-memory workbook onto an Android Canvas: cell grid, column letters, row
 * numbers, and a frozen row or column. Paint objects are created once and changed for each cell,
 * so each one holds only the last cell's settings.
 */
public class AndroidWkbDrawer extends AbstractWorkbookConverter {

	public static final int TEXT_SIZE_FOR_GRID_REFERENCES = 14;

	private WorkbookAndroidView mWkbView;

	private Paint mPaintForBorder; // for borders of cells
	private Paint mPaintForCell; // for background of cells
	private TextPaint mTextPaint; // for text
	private Rect mRectangleCell;

	private Paint mPaintGridRefBackground; // for background of column and row
											// references
	private Paint mPaintGridRefLines; // for lines of column and row references
	private Paint mPaintRefs; // for text of column and row references
	private Paint mPaintFrozenColsRowsLines;

	private int mGridRefHeight; // height of top row containing column A, B, ...
								// references
	private int mRowsRefWidth; // width of first column containing line 1, 2,
								// ... references

	private int mTotalWidth;
	private int mTotalHeight;

	/**
	 * Indexed by row number from 0, with one entry per row up to the last row. Hidden and filtered
	 * rows hold 0, so the indexes stay aligned. Filled by updateRowColDimensions, which must run
	 * before any draw method reads it.
	 */
	private List<Integer> mRowHeights = new ArrayList<Integer>();
	/**
	 * Indexed by column number from 0 up to the workbook's max column index.
	 */
	private List<Integer> mColWidths = new ArrayList<Integer>();

	private double fontAdjustmentFactor = 1.25;

	/**
	 * Only one cell can take a press: the first cell whose box contains it during a draw. That
	 * cell then clears it.
	 */
	private MotionEvent mUserPressEvent;
	private int offsetY;

	private SharedPreferences mPref;
	private boolean mShowCellReferences;

	private Bitmap mFiltersBitmap;

	public AndroidWkbDrawer(WorkbookAndroidView mWkbView) {
		this.mWkbView = mWkbView;

		// creates instances once
		mPaintGridRefBackground = new Paint();
		mPaintGridRefBackground.setStyle(Paint.Style.FILL);
		mPaintGridRefBackground.setColor(Color.LTGRAY);
		mPaintGridRefBackground.setStrokeWidth(1);

		mPaintRefs = new Paint();
		mPaintRefs.setStyle(Paint.Style.FILL);
		mPaintRefs.setColor(Color.BLACK);
		mPaintRefs.setStrokeWidth(1);
		mPaintRefs.setFakeBoldText(true);
		mPaintRefs.setTextSize(TEXT_SIZE_FOR_GRID_REFERENCES);

		mPaintGridRefLines = new Paint();
		mPaintGridRefLines.setStyle(Paint.Style.STROKE);
		mPaintGridRefLines.setColor(Color.GRAY);
		mPaintGridRefLines.setStrokeWidth(1);

		mPaintFrozenColsRowsLines = new Paint();
		mPaintFrozenColsRowsLines.setStyle(Paint.Style.STROKE);
		mPaintFrozenColsRowsLines.setColor(Color.GREEN);
		mPaintFrozenColsRowsLines.setStrokeWidth(3);

		mPaintForBorder = new Paint();
		mPaintForBorder.setStyle(Paint.Style.STROKE);

		mPaintForCell = new Paint();
		mPaintForCell.setStyle(Paint.Style.FILL);
		mPaintForCell.setStrokeWidth(0);

		mTextPaint = new TextPaint();
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setStrokeWidth(1);
		mTextPaint.setAntiAlias(true);

		mRectangleCell = new Rect(0, 0, 0, 0);

		// gets preferences
		mPref = PreferenceManager.getDefaultSharedPreferences(mWkbView
				.getContext());
		updateGridRefHeight();

		mFiltersBitmap = BitmapFactory.decodeResource(
				mWkbView.getResources(), R.drawable.filter);
	}

	/**
	 * The preference is read again on every call. Turning references off gives a height of 0. The
	 * row reference width is derived from this height, so it follows only at the next
	 * updateRowColDimensions.
	 */
	public void updateGridRefHeight() {
		mShowCellReferences = mPref.getBoolean("pref_cell_references", true);
		if (mShowCellReferences)
			mGridRefHeight = 22;
		else
			mGridRefHeight = 0;
	}

	public void drawOnce(Canvas c, InMemoryWorkbook wkb, Sheet sheet, int x,
			int y, SheetArea sheetArea, int rowToFreezeHeight) throws Exception {
		// Gray first, so any part of the canvas past the last row or column stays gray.
		wipeCanvas(c, Color.GRAY);
		draw(c, wkb, sheet, x, y, sheetArea, rowToFreezeHeight);
	}

	/**
	 * Centres the icon in the top-left corner box. If the bitmap is larger than the box, x or y
	 * turns negative and the icon spills past the box.
	 */
	protected void drawFilterIcon(Canvas c) {
		int x = (mRowsRefWidth - mFiltersBitmap.getWidth()) / 2;
		int y = (mGridRefHeight - mFiltersBitmap.getHeight()) / 2;
		c.drawBitmap(mFiltersBitmap, x, y, null);

	}

	/**
	 * Current top-left position of the cell being drawn, before scrolling. drawCell reads these,
	 * so every drawing loop sets them before each call.
	 */
	private int mCellLeft;
	
	
	private int mCellTop;

	/**
	 * Draw a sheet area.
	 */
	protected void draw(Canvas canvas, InMemoryWorkbook wkb, Sheet sheet,
			int x, int y, SheetArea sheetArea, int rowToFreezeHeight)
			throws Exception {

		// With a spacing of 0, cell positions are plain sums of the stored widths and heights.
		int cellSpacing = 0;

		Set<Integer> filteredRows = wkb.getFilteredRows();

		mCellLeft = mRowsRefWidth;
		mCellTop = mGridRefHeight;

		// offset for frozen row
		mCellTop += rowToFreezeHeight;
		// for each row until the bottom of the canvas
		for (int r = sheetArea.getRowMin(); r <= sheetArea.getRowMax()
				&& mCellTop + y <= canvas.getHeight(); r++) {

			// hide row if hidden in excel by user
			Row row = sheet.getRow(r);
			// Hidden rows are skipped without moving mCellTop. This matches the 0 height stored for
			// them.
			if (row != null && row.getZeroHeight()) {
				continue;
			}

			// hide row if hidden in excel with filter
			if (filteredRows.contains(r)) {
				continue;
			}
			if (row == null) {
				// The missing row is created in the sheet itself, so later cell lookups and cell
				// creation work.
				row = sheet.createRow(r);
			}

			int rowHeight = mRowHeights.get(r);

			// if the row is visible
			if (mCellTop + rowHeight + y >= 0) {

				// for each column in this row
				for (int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) {

					if (mCellLeft + x > canvas.getWidth()) {
						break;
					}
					// The column still moves mCellLeft by its width, so the columns after it stay
					// aligned.
					if (wkb.isForgettable(c, r, sheet)) {
						int width = mColWidths.get(c);
						mCellLeft += width + cellSpacing;
						continue;
					}
					Cell cell = row.getCell(c);

					if (cell == null) {
						cell = row.createCell(c);
					}
					
					// Built before the span check, because overflow spanning measures the text
					// with this same font.
					TextPaint txtPaint = buildPaintForCellText(cell,wkb);
					
					CellSpanInfos cellSpanInfos = computeCellSpanInfos(wkb,
							cell, sheetArea,txtPaint);
					int width = mColWidths.get(cell.getColumnIndex());
					if (cellSpanInfos != null && cellSpanInfos.getColspan() > 1) {
						int colspan = cellSpanInfos.getColspan();

						// For shifting to the last cel
						c += colspan - 1;
						for (int cSpan = 1; cSpan < colspan; cSpan++) {
							int idx = cell.getColumnIndex() + cSpan;
							// Columns past the stored widths add nothing to the span width.
							if (idx >= mColWidths.size()) {
								continue;
							}

							width += mColWidths.get(idx) + cellSpacing;
						}
					}

					// Spanned rows below add their stored heights. A hidden row adds 0.
					int cellRowHeight = rowHeight;
					if (cellSpanInfos != null && cellSpanInfos.getRowspan() > 1) {
						for (int rSpan = 1; rSpan < cellSpanInfos.getRowspan(); rSpan++) {
							int idx = cell.getRowIndex() + rSpan;
							if (idx >= mRowHeights.size()) {
								continue;
							}
							cellRowHeight += (mRowHeights.get(idx));
						}
					}

					// The cell ends left of the view, so only the position moves on.
					if (mCellLeft + width + x < 0) {
						mCellLeft += width + cellSpacing;
						continue;
					}

					// draw cell
					drawCell(canvas, wkb, cell, sheetArea, cellRowHeight,
							width, x, y, false,txtPaint);
					mCellLeft += width + cellSpacing;
				}
				mCellTop += rowHeight + cellSpacing;
				// The next row starts again just right of the row reference column.
				mCellLeft = mRowsRefWidth;
			} else {
				// row is above the visible area
				mCellTop += rowHeight + cellSpacing;
			}
		}
	}

	private int getRowsRefWidth(SheetArea sheetArea) {
		String rows = "" + sheetArea.getRowMax();
		// Width is the digit count of the last row index times half the header height. Example:
		// row max 1500 with refs shown gives 4 * 11 = 44 px. With refs hidden it gives 0.
		int width = rows.length() * (mGridRefHeight / 2);
		return width;
	}

	public void drawRowsReferences(Canvas canvas, InMemoryWorkbook wkb,
			Sheet sheet, SheetArea sheetArea, int y, int rowToFreezeHeight) {

		Set<Integer> filteredRows = wkb.getFilteredRows();

		int width = mRowsRefWidth;

		// draw background (light gray)
		Rect rect = new Rect(0, 0, width, canvas.getHeight());
		canvas.drawRect(rect, mPaintGridRefBackground);
		// draw right line
		canvas.drawLine(width, 0, width, canvas.getHeight(), mPaintGridRefLines);

		// Starts at row 0 rather than the area's first row, so positions build up from the top of
		// the sheet and then move by the scroll offset y.
		int y1 = mGridRefHeight + y + rowToFreezeHeight;
		int y2 = y1;

		for (int r = 0; r <= sheetArea.getRowMax(); r++) {

			if (sheet.getRow(r) == null) {
				sheet.createRow(r);
			}

			if (filteredRows.contains(r)) {
				continue;
			}

			int rowHeight = mRowHeights.get(r);

			y1 = y2;
			y2 += rowHeight;

			// if we are not yet visible
			if (y2 < 0) {
				continue;
			}

			// if we are too far for the bottom of the screen
			if (y2 > canvas.getHeight()) {
				// A row whose bottom edge lies past the canvas ends the loop, so that row gets
				// neither a line nor a label.
				break;
			}

			String rowNumberAsString = "" + (r + 1);

			// draw bottom line
			canvas.drawLine(0, y2, width, y2, mPaintGridRefLines);

			// draw string center vertically and centered horizontally
			Rect rect1 = new Rect();
			mPaintRefs.getTextBounds(rowNumberAsString, 0,
					rowNumberAsString.length(), rect1);
			// The label is drawn only when the row is taller than the text.
			if (rowHeight > rect1.height()) {
				canvas.drawText(rowNumberAsString, 2, getCenter(y1, y2)
						- rect1.exactCenterY(), mPaintRefs);
			}
		}

		// Painted after the labels, so labels scrolled up under the column header are covered in
		// the corner.
		Rect rect1 = new Rect(0, 0, width, mGridRefHeight);
		canvas.drawRect(rect1, mPaintGridRefBackground);
		// draw bottom line
		canvas.drawLine(0, mGridRefHeight, width, mGridRefHeight,
				mPaintGridRefLines);

	}

	public void drawColumnsReferences(Canvas canvas, InMemoryWorkbook wkb,
			SheetArea sheetArea, int x) {

		// draw background (light gray)
		Rect rect = new Rect(0, 0, canvas.getWidth(), mGridRefHeight);
		canvas.drawRect(rect, mPaintGridRefBackground);
		// draw bottom line
		canvas.drawLine(0, mGridRefHeight, canvas.getWidth(), mGridRefHeight,
				mPaintGridRefLines);

		// x is the horizontal scroll offset, normally 0 or below.
		int x1 = x + mRowsRefWidth;
		int x2 = x1;
		// for each column
		for (int i = 0; i <= sheetArea.getColMax(); i++) {

			int columnWidth = mColWidths.get(i);

			x1 = x2;
			x2 += columnWidth;

			// if we are not yet visible
			if (x2 < 0) {
				continue;
			}

			// if we are too far for the right of the screen
			if (x1 > canvas.getWidth()) {
				break;
			}

			// draw right line
			canvas.drawLine(x2, 0, x2, mGridRefHeight, mPaintGridRefLines);
			// draw string
			String colName = CellReference.convertNumToColString(i);

			// draw string center horizontally but on bottom vertically
			Rect rect1 = new Rect();
			mPaintRefs.getTextBounds(colName, 0, colName.length(), rect1);
			if (columnWidth > rect1.width()) {
				// Centred horizontally, with its baseline 7 px above the bottom of the header.
				canvas.drawText(colName, getCenter(x1, x2)
						- rect1.exactCenterX(), mGridRefHeight - 7, mPaintRefs);
			}
		}
	}

	/**
	 * Get position of the middle between two numbers. (82,42) -> 62
	 */
	protected int getCenter(int smaller, int bigger) {
		return (bigger - smaller) / 2 + smaller;
	}

	/**
	 * Draw a single cell.
	 */
	protected void drawCell(Canvas canvas, InMemoryWorkbook wkb, Cell cell,
			SheetArea sheetArea, int rowHeight, int cellWidth, int x, int y,
			boolean isOnFrozenRowOrCol,TextPaint txtPaint) throws Exception {

		// translate canvas to cell position
		int cellX = mCellLeft + x;
		int cellY = mCellTop + y;
		// From here on, everything is drawn relative to the cell's top-left corner. The translate
		// at the end must stay paired with this one.
		canvas.translate(cellX, cellY);
		mRectangleCell.set(0, 0, cellWidth, rowHeight);

		// select the cell under the user press
		if (!isOnFrozenRowOrCol && mUserPressEvent != null) {
			Rect rect = new Rect(cellX, cellY, cellX + cellWidth, cellY + rowHeight);

			// offsetY is taken off the press's y, so the view's y is compared with canvas
			// positions.
			if (rect.contains((int) mUserPressEvent.getX(),
					(int) mUserPressEvent.getY() - offsetY)) {

				// In range selection only the range end moves. A locked cell changes the selection
				// only when locked cells may be selected, but it is still passed to editCell.
				if (mWkbView.getExcelViewerActivity().isRangeSelectionMode()) {
					mWkbView.setSelEnd(cell);
				} else if (wkb.isCellLocked(cell)) {
					if (mWkbView.getExcelViewerActivity().getApp()
							.isSelectLockedCells()) {
						mWkbView.setSelEnd((Cel) null);
						mWkbView.setSelStart(cell);
					}
				} else {
					mWkbView.setSelEnd((Cel) null);
					mWkbView.setSelStart(cell);
				}
				mUserPressEvent = null;
				mWkbView.editCell(cell);
			}
		}

		// fill background of cell
		Paint paint = buildPaintForCell(cell, wkb);
		canvas.drawRect(mRectangleCell, paint);

		// draw borders
		if (mWkbView.getExcelViewerActivity().getApp().isShowAllCellBorders()) {
			mPaintForBorder.setStrokeWidth(1);
			mPaintForBorder.setColor(Color.GRAY);
			canvas.drawRect(mRectangleCell, mPaintForBorder);
		} else {
			writeBorderStyles(canvas, cell, wkb, cellWidth, rowHeight);
		}

		String value = wkb.getCellValue(cell);
		Alignment align = getHorizAlign(wkb, cell);

		int marginLeft = 3;
		int marginRight = 3;
		CellStyle style = cell.getCellStyle();
		if (style.getIndention() != 0) {
			// Indention of 2 at scale 1.0 gives 24 px on each side. A 40 px cell then leaves -8,
			// and no text is drawn.
			marginLeft = (int) Math.round((double) style.getIndention() * 12
					* scaleFactor);
			marginRight = marginLeft;
		}

		// remove the margins on left and right
		int layoutWidth = cellWidth - (marginLeft + marginRight);

		// StaticLayout needs a positive width. The text is laid out from the top of the cell and
		// is not clipped to the row height.
		if (layoutWidth > 0) {
			canvas.translate(marginLeft, 0);
			@SuppressWarnings("deprecation")
			StaticLayout staticLayout = new StaticLayout(value, txtPaint,
					layoutWidth, align, 1.0f, 1.0f, true);
			staticLayout.draw(canvas);
			canvas.translate(-marginLeft, 0);
		}

		// restore canvas to origin
		canvas.translate(-cellX, -cellY);

	}

	protected void writeBorderStyles(Canvas canvas, Cell cell,
			InMemoryWorkbook wkb, int cellWidth, int rowHeight) {
		// border code 0 means no border
		CellStyle cellStyleTopLeft = cell.getCellStyle();
		CellStyle cellStyleTopRight = cell.getCellStyle();
		CellStyle cellStyleBottomLeft = cell.getCellStyle();

		// Top border
		if (cellStyleTopLeft.getBorderTop() != 0) {
			prepareHtmlBorderPaint(cellStyleTopLeft.getBorderTop(),
					mPaintForBorder);

			// set color Black by default
			RGBColorInfo color = wkb.getColor(cellStyleTopLeft,
					EntityEnum.BORDER_TOP);
			int colorInt = Color.BLACK;
			if (color != null) {
				colorInt = Color.rgb(color.getRed(), color.getGreen(),
						color.getBlue());
			}
			mPaintForBorder.setColor(colorInt);
			canvas.drawLine(0, 0, cellWidth, 0, mPaintForBorder);
		}

		// Left border --> |
		if (cellStyleTopLeft.getBorderLeft() != 0) {
			prepareHtmlBorderPaint(cellStyleTopLeft.getBorderLeft(),
					mPaintForBorder);

			// set color Black by default
			RGBColorInfo color = wkb.getColor(cellStyleTopLeft,
					EntityEnum.BORDER_LEFT);
			int colorInt = Color.BLACK;
			if (color != null) {
				colorInt = Color.rgb(color.getRed(), color.getGreen(),
						color.getBlue());
			}
			mPaintForBorder.setColor(colorInt);
			canvas.drawLine(0, 0, 0, rowHeight, mPaintForBorder);
		}

		// use the corner cells of a merged region
		boolean isPartOfMergedRegion = wkb.isPartOfMergedRegion(cell);
		if (isPartOfMergedRegion) {
			Cell c = wkb.getTopRightCornerOfMergedRegion(cell);
			if (c != null) {
				cellStyleTopRight = c.getCellStyle();
			}
			c = wkb.getBottomLeftCornerOfMergedRegion(cell);
			if (c != null) {
				cellStyleBottomLeft = c.getCellStyle();
			}
		}
		// bottom border
		if (cellStyleBottomLeft.getBorderBottom() != 0) {
			prepareHtmlBorderPaint(cellStyleBottomLeft.getBorderBottom(),
					mPaintForBorder);

			// set color Black by default
			RGBColorInfo color = wkb.getColor(cellStyleBottomLeft,
					EntityEnum.BORDER_BOTTOM);
			int colorInt = Color.BLACK;
			if (color != null) {
				colorInt = Color.rgb(color.getRed(), color.getGreen(),
						color.getBlue());
			}
			mPaintForBorder.setColor(colorInt);

			// Pulled in by half the stroke, so a thick line stays inside the cell. Example: stroke
			// 3 gives round(1.5) = 2, so the line is drawn at rowHeight - 2.
			int y = rowHeight
					- (Math.round(mPaintForBorder.getStrokeWidth() / 2f));
			canvas.drawLine(0, y, cellWidth, y, mPaintForBorder);
		}

		// RIGHT border --> |
		if (cellStyleTopRight.getBorderRight() != 0) {
			prepareHtmlBorderPaint(cellStyleTopRight.getBorderRight(),
					mPaintForBorder);

			// set color Black by default
			RGBColorInfo color = wkb.getColor(cellStyleTopRight,
					EntityEnum.BORDER_RIGHT);
			int colorInt = Color.BLACK;
			if (color != null) {
				colorInt = Color.rgb(color.getRed(), color.getGreen(),
						color.getBlue());
			}
			mPaintForBorder.setColor(colorInt);
			int x = cellWidth
					- Math.round(mPaintForBorder.getStrokeWidth() / 2f);
			canvas.drawLine(x, 0, x, rowHeight, mPaintForBorder);
		}

	}

	protected void prepareHtmlBorderPaint(short borderStyle, Paint paint) {
		// stroke width by border style code
		switch (borderStyle) {
		case 13:// slanted dash dot
		case 12:// medium dash dot dot
		case 10:// medium dash dot
		case 8:// medium dashed
		case 6:// double
		case 2:// medium
			paint.setStrokeWidth(2);
			break;
		case 5:// thick
			paint.setStrokeWidth(3);
			break;
		default:
			paint.setStrokeWidth(1);
			break;
		}
		// Solid styles leave this null. Setting it clears a dash left on the shared paint by an
		// earlier border.
		DashPathEffect dashEffect = null;

		// dash pattern by border style code
		switch (borderStyle) {
		case 3:// dashed
		case 8:// medium dashed
			dashEffect = new DashPathEffect(new float[] { 5, 2 }, 1);
			break;
		case 4:// dotted
			dashEffect = new DashPathEffect(new float[] { 3, 3 }, 1);
			break;
		case 7:// hair
			dashEffect = new DashPathEffect(new float[] { 2, 2 }, 1);
			break;
		case 9:// dash dot
		case 10:// medium dash dot
			dashEffect = new DashPathEffect(new float[] { 10, 4, 3, 4 }, 1);
			break;
		case 11:// dash dot dot
		case 12:// medium dash dot dot
		case 13:// slanted dash dot
			dashEffect = new DashPathEffect(new float[] { 10, 4, 3, 4, 3, 4 },
					1);
			break;
		default:
			break;
		}
		paint.setPathEffect(dashEffect);
	}

	/**
	 * Returns the shared mTextPaint, changed in place. It must be used before this method is
	 * called for another cell.
	 */
	private TextPaint buildPaintForCellText(Cell cell, InMemoryWorkbook wkb) {
		// get information about the cell style
		CellStyle style = cell.getCellStyle();

		// get the font for this cell
		org.apache.poi.ss.usermodel.Font font = wkb.getWorkbook().getFontAt(
				style.getFontIndex());

		// scale the font height by the scale and adjustment factors
		int fontHeightInPt = (int) Math.round((double) font
				.getFontHeightInPoints() * scaleFactor * fontAdjustmentFactor);

		// set color Black by default
		RGBColorInfo color = wkb.getColor(font);
		int colorInt = Color.BLACK;
		if (color != null) {
			colorInt = Color.rgb(color.getRed(), color.getGreen(),
					color.getBlue());
		}
		mTextPaint.setColor(colorInt);
		mTextPaint.setTextSize(fontHeightInPt);
		int fontStyle = Typeface.NORMAL;
		if (font.getItalic() && font.getBoldweight() == Font.BOLDWEIGHT_BOLD) {
			fontStyle = Typeface.BOLD_ITALIC;
		} else if (font.getItalic()) {
			fontStyle = Typeface.ITALIC;
		} else if (font.getBoldweight() == Font.BOLDWEIGHT_BOLD) {
			fontStyle = Typeface.BOLD;
		}

		// Italic fonts always use the serif family, and the font name is ignored.
		if (font.getItalic()) {
			mTextPaint.setTypeface(Typeface.create("serif", fontStyle));
		} else {
			mTextPaint
					.setTypeface(Typeface.create(font.getFontName(), fontStyle));
		}
		// Set both ways, because the shared paint would otherwise keep the last cell's underline.
		if (font.getUnderline() != Font.U_NONE) {
			mTextPaint.setUnderlineText(true);
		} else {
			mTextPaint.setUnderlineText(false);
		}

		return mTextPaint;

	}

	private boolean isSameCell(Cell cell, Cel cel) {
		if (cel == null)
			return false;
		return cell.getRowIndex() == cel.r && cell.getColumnIndex() == cel.c;
	}

	/**
	 * Returns the paint for the background color of a cell.
	 */
	private Paint buildPaintForCell(Cell cell, InMemoryWorkbook wkb) {

		boolean isSelectedCell = false;
		if (isSameCell(cell, mWkbView.getSelStart())) {
			isSelectedCell = true;
		} else if (mWkbView.getExcelViewerActivity().isRangeEditMode()
				&& mWkbView.getSelEnd() != null
				&& mWkbView.selectedRangeContains(cell)) {
			isSelectedCell = true;
		}

		int colorInt = Color.WHITE;// white by default
		if (isSelectedCell) {
			// highlight selected cell with yellow color
			colorInt = Color.YELLOW;
		} else if (wkb.isColorModified(cell)) {
			// Retrieve the color from wkb
			RGBColorInfo eColor = wkb.getColor(cell.getCellStyle(),
					EntityEnum.FILL_FOREGROUND_COLOR);
			colorInt = Color.rgb(eColor.getRed(), eColor.getGreen(),
					eColor.getBlue());
		}

		// set
		mPaintForCell.setColor(colorInt);

		return mPaintForCell;

	}

	protected Alignment getHorizAlign(InMemoryWorkbook wkb, Cell cell) {
		Alignment result = Alignment.ALIGN_NORMAL;
		// get information about the cell style
		CellStyle style = cell.getCellStyle();
		int align = style.getAlignment();
		// The style's alignment code is compared with enum ordinals. Any other code right-aligns
		// numeric cells and left-aligns the rest.
		if (HorizontalAlignment.CENTER.ordinal() == align) {
			result = Alignment.ALIGN_CENTER;
		} else if (HorizontalAlignment.LEFT.ordinal() == align) {
			result = Alignment.ALIGN_NORMAL;
		} else if (HorizontalAlignment.RIGHT.ordinal() == align) {
			result = Alignment.ALIGN_OPPOSITE;
		} else if (wkb.isNumericCell(cell)) {
			result = Alignment.ALIGN_OPPOSITE;
		}
		return result;
	}

	/**
	 * Rebuilds both size lists from row 0 and column 0. Missing rows are created in the sheet.
	 * Hidden and filtered rows store 0 and add nothing to the total height.
	 */
	public void updateRowColDimensions(InMemoryWorkbook wkb) {

		Set<Integer> filteredRows = wkb.getFilteredRows();
		mRowHeights.clear();
		mColWidths.clear();
		mTotalHeight = 0;
		mTotalWidth = 0;

		// The reference width is worked out last from the current mGridRefHeight. So
		// updateGridRefHeight must run before this after the preference changes.
		Sheet sheet = getSheetToDisplay(wkb);
		int maxRow = sheet.getLastRowNum();
		int maxCol = wkb.getMaxColIndex(sheet);
		int minRow = 0;
		int minCol = 0;

		SheetArea sheetArea = new SheetArea(minRow, maxRow, minCol, maxCol);
		// for each row
		for (int r = sheetArea.getRowMin(); r <= sheetArea.getRowMax(); r++) {

			// hide row if hidden in excel by user
			Row row = sheet.getRow(r);

			if (row != null && row.getZeroHeight()) {
				mRowHeights.add(0);
				continue;
			}

			// hide row if hidden in excel with filter
			if (filteredRows.contains(r)) {
				mRowHeights.add(0);
				continue;
			}
			if (row == null) {
				row = sheet.createRow(r);
			}
			int rowHeight = wkb.getRowHeightInPixelsAsInt(row, scaleFactor);
			// Rows at the default height grow to fit their largest font. Example: 11 pt * 1.0 *
			// 1.25 = 13.75, plus 20% = 16.5, which rounds to 17.
			if (wkb.isDefaultRowHeight(row)) {
				for (int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) {
					Cell cell = row.getCell(c);
					if (cell != null && !wkb.isForgettable(c, r, sheet)) {
						// get information about the cell style
						CellStyle style = cell.getCellStyle();
						// get the font for this cell
						org.apache.poi.ss.usermodel.Font font = wkb
								.getWorkbook().getFontAt(style.getFontIndex());

						float f = (float) font.getFontHeightInPoints()
								* scaleFactor * (float) fontAdjustmentFactor;
						float inter = 0.2f;
						int calculatedHeight = Math.round(f + (f * inter));
						if (calculatedHeight > rowHeight) {
							rowHeight = calculatedHeight;
						}
					}
				}
			}

			mRowHeights.add(rowHeight);
			mTotalHeight += (rowHeight);
		}

		// for each column
		for (int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) {

			// get width in pixels
			int width = wkb.getColumnWidthInPx(sheet, c, scaleFactor);
			mColWidths.add(width);
			mTotalWidth += width;
		}

		mRowsRefWidth = getRowsRefWidth(sheetArea);

	}

	public int getTotalWidth() {
		return mTotalWidth;
	}

	public int getTotalHeight() {
		return mTotalHeight;
	}

	/**
	 * Fill canvas with a color.
	 */
	protected void wipeCanvas(Canvas canvas, int color) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawPaint(paint);
	}

	/**
	 * The event is kept until a later draw finds the cell under it.
	 */
	public void setLongPressEvent(MotionEvent e) {
		mUserPressEvent = e;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public int getRowHeight(int r) {
		return mRowHeights.get(r);
	}

	public void drawFrozenRow(final Canvas canvas, final InMemoryWorkbook wkb,
			final Sheet sheet, final SheetArea sheetArea, final int x,
			final int r) throws Exception {
		int cellSpacing = 0;

		mCellLeft = mRowsRefWidth;
		mCellTop = mGridRefHeight;

		Row row = sheet.getRow(r);
		// Read from the workbook, not from mRowHeights, so this row is not enlarged to fit its
		// fonts.
		int rowHeight = wkb.getRowHeightInPixelsAsInt(row, scaleFactor);
		// for each column in this row
		for (int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) {

			if (mCellLeft + x > canvas.getWidth()) {
				break;
			}
			if (wkb.isForgettable(c, r, sheet)) {
				int width = mColWidths.get(c);
				mCellLeft += width + cellSpacing;
				continue;
			}
			Cell cell = row.getCell(c);

			if (cell == null) {
				cell = row.createCell(c);
			}
			CellSpanInfos cellSpanInfos = computeCellSpanInfos(wkb, cell,
					sheetArea);
			int cellWidth = mColWidths.get(cell.getColumnIndex());
			if (cellSpanInfos != null && cellSpanInfos.getColspan() > 1) {
				int colspan = cellSpanInfos.getColspan();

				// For shifting to the last cel
				c += colspan - 1;
				for (int cSpan = 1; cSpan < colspan; cSpan++) {
					int idx = cell.getColumnIndex() + cSpan;
					if (idx >= mColWidths.size()) {
						continue;
					}

					cellWidth += mColWidths.get(idx) + cellSpacing;
				}
			}
			int cellRowHeight = rowHeight;
			if (cellSpanInfos != null && cellSpanInfos.getRowspan() > 1) {
				for (int rSpan = 1; rSpan < cellSpanInfos.getRowspan(); rSpan++) {
					int idx = cell.getRowIndex() + rSpan;
					if (idx >= mRowHeights.size()) {
						continue;
					}
					cellRowHeight += (mRowHeights.get(idx));
				}
			}

			if (mCellLeft + cellWidth + x < 0) {
				mCellLeft += cellWidth + cellSpacing;
				continue;
			}

			// draw cell
			TextPaint txtPaint = buildPaintForCellText(cell,wkb);
			// y is 0, so the frozen row stays right under the column header whatever the vertical
			// scroll.
			drawCell(canvas, wkb, cell, sheetArea, cellRowHeight, cellWidth, x,
					0, true,txtPaint);
			mCellLeft += cellWidth + cellSpacing;
		}

		// paint the recantgle representing the gridref
		int y1 = mGridRefHeight;
		int y2 = y1 + rowHeight;
		Rect rect = new Rect(0, y1, mRowsRefWidth, y2);
		canvas.drawRect(rect, mPaintGridRefBackground);
		// draw limit
		canvas.drawLine(0, y2, canvas.getWidth(), y2, mPaintFrozenColsRowsLines);
		// draw surrounding borders of grid ref
		canvas.drawLine(0, y1, mRowsRefWidth, y1, mPaintGridRefLines);// top
		canvas.drawLine(0, y2, mRowsRefWidth, y2, mPaintGridRefLines);// bottom
		canvas.drawLine(mRowsRefWidth, y1, mRowsRefWidth, y2, mPaintGridRefLines);// right

		String rowNumberAsString = "" + (r + 1);
		// draw string center vertically and centered horizontally
		Rect rect1 = new Rect();
		mPaintRefs.getTextBounds(rowNumberAsString, 0,
				rowNumberAsString.length(), rect1);
		if (rowHeight > rect1.height()) {
			canvas.drawText(rowNumberAsString, 2,
					getCenter(y1, y2) - rect1.exactCenterY(), mPaintRefs);
		}

	}

	public void drawFrozenCol(final Canvas canvas, final InMemoryWorkbook wkb,
			final Sheet sheet, final SheetArea sheetArea, final int y,
			final int c) throws Exception {
		int cellSpacing = 0;
		Set<Integer> filteredRows = wkb.getFilteredRows();

		mCellLeft = mRowsRefWidth;
		mCellTop = mGridRefHeight;

		int cellWidth = mColWidths.get(c);
		// for each row until the bottom of the canvas
		for (int r = sheetArea.getRowMin(); r <= sheetArea.getRowMax()
				&& mCellTop + y <= canvas.getHeight(); r++) {

			// hide row if hidden in excel by user
			Row row = sheet.getRow(r);
			if (row != null && row.getZeroHeight()) {
				continue;
			}

			// hide row if hidden in excel with filter
			if (filteredRows.contains(r)) {
				continue;
			}
			if (row == null) {
				row = sheet.createRow(r);
			}

			int rowHeight = mRowHeights.get(r);

			// if the row is visible
			if (mCellTop + rowHeight + y >= 0) {

				// for each row in this column
				Cell cell = row.getCell(c);
				if (cell == null) {
					cell = row.createCell(c);
				}

				int cellRowHeight = rowHeight;
				CellSpanInfos cellSpanInfos = computeCellSpanInfos(wkb, cell,
						sheetArea);
				if (cellSpanInfos != null && cellSpanInfos.getRowspan() > 1) {
					for (int rSpan = 1; rSpan < cellSpanInfos.getRowspan(); rSpan++) {
						int idx = cell.getRowIndex() + rSpan;
						if (idx >= mRowHeights.size()) {
							continue;
						}
						cellRowHeight += (mRowHeights.get(idx));
					}
				}

				// draw cell
				TextPaint txtPaint = buildPaintForCellText(cell,wkb);
				// x is 0, so the frozen column stays right of the row numbers but scrolls with y.
				drawCell(canvas, wkb, cell, sheetArea, cellRowHeight, cellWidth,
						0, y, false,txtPaint);
				mCellTop += rowHeight + cellSpacing;
			} else {
				// row is above the visible area
				mCellTop += rowHeight + cellSpacing;
			}
		}

		// paint the recantgle representing the gridref
		int x1 = mRowsRefWidth;
		int x2 = mRowsRefWidth + cellWidth;
		Rect rect = new Rect(x1, 0, x2, mGridRefHeight);
		canvas.drawRect(rect, mPaintGridRefBackground);

		// draw limit
		canvas.drawLine(x2, mGridRefHeight, x2, canvas.getHeight(),
				mPaintFrozenColsRowsLines);
		// draw surrounding borders of grid ref
		canvas.drawLine(x1, mGridRefHeight, x2, mGridRefHeight,
				mPaintGridRefLines);// bottom
		canvas.drawLine(x2, 0, x2, mGridRefHeight, mPaintGridRefLines);// right
		canvas.drawLine(mRowsRefWidth, 0, mRowsRefWidth, mGridRefHeight, mPaintGridRefLines);// left

		String colName = CellReference.convertNumToColString(c);
		// draw string center horizontally but on bottom vertically
		Rect rect1 = new Rect();
		mPaintRefs.getTextBounds(colName, 0, colName.length(), rect1);
		if (cellWidth > rect1.width()) {
			canvas.drawText(colName,
					getCenter(x1, x2) - rect1.exactCenterX(),
					mGridRefHeight - 7, mPaintRefs);
		}
	}

	public int getGridRefHeight() {
		return mGridRefHeight;
	}

	public int getRowsRefWidth() {
		return mRowsRefWidth;
	}

	public double getFontAdjustmentFactor() {
		return fontAdjustmentFactor;
	}

	public void setFontAdjustmentFactor(double fontAdjustmentFactor) {
		this.fontAdjustmentFactor = fontAdjustmentFactor;
	}

	/**
	 * A merged region's span comes first. Otherwise non-wrapped text that is too wide may overflow
	 * into blank cells to its right. That happens only when neither this cell nor its right
	 * neighbour has a border between them and the neighbour has no value.
	 */
	protected CellSpanInfos computeCellSpanInfos(InMemoryWorkbook wkb,
			Cell cell, SheetArea sheetArea,TextPaint txtPaint) throws Exception {
		CellSpanInfos cellSpanInfos = wkb.getSpanInfosOfMergedRegion(cell);
		if (cellSpanInfos == null) {
			if (cell.getCellStyle().getWrapText()) {
				cellSpanInfos = null;
			} else if (cell.getCellStyle().getBorderRight() != 0) {
				cellSpanInfos = null;
			} else if (wkb.isCellAtRightHasBorder(cell)) {
				cellSpanInfos = null;
			} else if (wkb.isCellAtRightHasValue(cell)) {
				cellSpanInfos = null;
			} else if (StringUtils.isBlank(wkb.getCellValue(cell))) {
				cellSpanInfos = null;
			} else {
				int cellWidth = getColumnWidthInPixels(cell);
				String value = wkb.getCellValue(cell);
				// Calculate value width using target paint object including all
				// associated font information
				int valueWidth = Math.round(txtPaint.measureText(value) * 1.1f);
				if (valueWidth > cellWidth) {
					int colspan = 1;
					Cell currCell = cell;
					int totalWidth = getColumnWidthInPixels(currCell);
					// span over empty cells at right until the value fits
					while (currCell.getColumnIndex() < sheetArea.getColMax()) {
						currCell = wkb.getCellAtRight(currCell, true);
						if (currCell.getCellStyle().getBorderLeft() == 0
								&& StringUtils.isBlank(wkb
										.getCellValue(currCell))) {
							colspan++;
							totalWidth += getColumnWidthInPixels(currCell);
							if (valueWidth <= totalWidth
									|| currCell.getCellStyle()
											.getBorderRight() != 0) {
								break;
							}
						} else {
							break;
						}
					}
					cellSpanInfos = new CellSpanInfos(colspan, 1);
				} else {
					cellSpanInfos = null;
				}
			}
		}
		return cellSpanInfos;
	}

}
