/*
 * Renders one sheet of the in-memory workbook on an Android View and turns touch gestures into
 * pixel scroll offsets, freeze-pane settings and rectangular cell selections. Drawing goes to an
 * AndroidWkbDrawer, and moveX/moveY clamp offsets against limits that updateRowColDimensions
 * derives from the drawer's total size. onDraw first advances any running fling from the Scroller,
 * then makes its drawing passes in a fixed order. Until an activity is bound, onDraw shows only a
 * wait screen. init creates the Scroller and GestureDetector that onDraw and onDown use, and
 * updateRowColDimensions sets sheetArea and the scroll limits, so both run before a sheet is
 * drawn.
 */
package com.gallania.viewer.excel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.SheetArea;
import com.dradenia.utils.MemoryUtils;
import com.gallania.viewer.excel.R;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * This class represents a View dedicated to display an excel workbook.
 * Drawing is delegated to an AndroidWkbDrawer.
 * Gesture handling (scrolling, fling, long press ...) is handled by this class.
 */
class WorkbookAndroidView extends View implements GestureDetector.OnGestureListener {
    /**
     * moveX and moveY keep these at zero or below, so they measure how far the content is shifted
     * left and up.
     */
    private int x, y;                // current scroll offsets (in pixels)
    /**
     * Set by updateRowColDimensions from the drawer's current dimensions; maxY also includes the
     * frozen row's height.
     */
    private int maxX, maxY;            // total size of the sheet content
    private Scroller mScroller;        // Scroller to manage user's fling (scrolling)    

    private ExcelViewerActivity excelViewerActivity;

    private GestureDetector gestureScanner;            // Gesture Detector to managed scroll, fling, longpress, etc

    /**
     * Changing this alone has no visible effect; ajustZoom pushes it into the drawer and
     * recomputes the dimensions.
     */
    private float scaleFactor = 1.25f;                // Zoom factor. 1.0 means no zoom

    // Current selection is "rectangular" and defined by selStart/selEnd
    private Cel selStart = null;                    // Top/Left of current selection
    private Cel selEnd = null;                        // Bottom/Right of current selection

    /**
     * Reused by drawPleaseWait on each frame instead of allocating a new Rect.
     */
    private Rect mPleaseWaitRect = new Rect();        // Temp rectangle for font measurement display purpose
    /**
     * Used by onLongPress to post a second invalidate.
     */
    private Handler handlerInvalidate = new Handler();

    /**
     * -1 means nothing is frozen; onDraw and updateRowToFreezeHeight test for that value.
     */
    private int rowToFreeze = -1;                    // Current position of the row to freeze
    private int colToFreeze = -1;                    // Current position of the col to freeze
    /**
     * Pixel height of the frozen row, 0 when none; it is added to maxY and passed to the drawer.
     */
    private int rowToFreezeHeight;

    /**
     * Null until updateRowColDimensions runs; reset clears it again.
     */
    private SheetArea sheetArea;
    /**
     * When true, onDraw draws nothing at all once an activity is bound.
     */
    private boolean paused;
    private AndroidWkbDrawer mWkbDrawer = new AndroidWkbDrawer(this);
    private Bitmap mPleaseWaitBitmap;
    private Paint mPleaseWaitPaint;

    /**
     * Called when the view is inflated from a layout.
     */
    public WorkbookAndroidView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Decoded once here so that drawing the wait screen does not decode it on every frame.
        mPleaseWaitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
        mPleaseWaitPaint = new Paint();
        mPleaseWaitPaint.setColor(Color.BLACK);
        mPleaseWaitPaint.setTextSize(24);
        mPleaseWaitPaint.setAntiAlias(true);
        mPleaseWaitPaint.setStyle(Paint.Style.FILL);
        mPleaseWaitPaint.setStrokeWidth(1);
    }

    /**
     * Reset view
     */
    public void reset() {
        resetSelections();

        sheetArea = null;
    }

    public void resetSelections() {
        // The casts pick the Cel overloads, which assign directly; the Cell overload of setSelEnd
        // would need the activity.
        setSelStart((Cel) null);
        setSelEnd((Cel) null);
    }

    /**
     * Binds the view to the activity and prepares the drawer and gesture handling
     * for the current workbook.
     */
    public void init(ExcelViewerActivity excelViewerActivity) {
        MemoryUtils.doGC();

        InMemoryWorkbook wkb = excelViewerActivity.getApp().getInMemoryWorkbook();

        this.setExcelViewerActivity(excelViewerActivity);
        // The drawer gets the workbook's hidden rows and columns before any dimensions are
        // computed.
        mWkbDrawer.hideRowsOrCols(wkb);
        mWkbDrawer.setFontAdjustmentFactor(excelViewerActivity.getApp().getFontAdjustmentFactor());

        // This view is the listener, so the gesture callbacks below run for events passed to this
        // detector.
        gestureScanner = new GestureDetector(this.getContext(), this);
        mScroller = new Scroller(this.getContext());
        this.setFocusable(true);
    }

    public void updateRowColDimensions() {
        InMemoryWorkbook wkb = excelViewerActivity.getApp().getInMemoryWorkbook();
        Sheet sheet = wkb.getWorkbook().getSheetAt(mWkbDrawer.getWorksheetToDisplay());

        // The drawer's dimensions are refreshed first and the frozen height next, so maxX and maxY
        // match the current scale.
        mWkbDrawer.updateRowColDimensions(wkb);
        this.updateRowToFreezeHeight();

        maxX = mWkbDrawer.getTotalWidth();
        // For example, a total height of 2000 px and a 30 px frozen row give maxY = 2030.
        maxY = mWkbDrawer.getTotalHeight() + rowToFreezeHeight;

        //
        // sheet area covering all rows and columns of the displayed sheet
        //
        int maxRow = sheet.getLastRowNum();
        // The area spans rows 0 to the sheet's last row number and columns 0 to the workbook's
        // maximum column index.
        int maxCol = wkb.getMaxColIndex(sheet);
        sheetArea = new SheetArea(0, maxRow, 0, maxCol);
    }

    /**
     * Android SDK calls this method every time we need a graphical update OR when
     * we call invalidate
     */
    @Override
    public void onDraw(Canvas canvas) {
        // No activity bound yet, so only the wait bitmap and text can be drawn.
        if (excelViewerActivity == null) {
            drawPleaseWait(canvas);
        } else if (!paused) {

            // While a fling runs, the Scroller's position is turned into deltas from the current
            // offsets and fed through moveX/moveY, so it stays clamped. For example, x = -250 and
            // currX = -300 give deltaX = -50. invalidate asks for the next frame so the animation
            // continues.
            if (mScroller.computeScrollOffset()) {
                int deltaX = mScroller.getCurrX() - x;
                int deltaY = mScroller.getCurrY() - y;
                this.moveX(deltaX);
                this.moveY(deltaY);
                invalidate();
            }

            try {
                InMemoryWorkbook wkb = excelViewerActivity.getApp().getInMemoryWorkbook();
                Sheet sheet = wkb.getWorkbook().getSheetAt(mWkbDrawer.getWorksheetToDisplay());

                // first pass to display normal content
                mWkbDrawer.drawOnce(canvas, wkb, sheet, x, y, sheetArea, rowToFreezeHeight);

                // second pass for row/col references (if displayed)
                if (excelViewerActivity.getApp().isShowCellReferences()) {
                    // References are drawn after the content so that they paint over it.
                    mWkbDrawer.drawColumnsReferences(canvas, wkb, sheetArea, x);
                    mWkbDrawer.drawRowsReferences(canvas, wkb, sheet, sheetArea, y, rowToFreezeHeight);
                }

                // The frozen column and row are painted after the scrolled content so they sit on
                // top of it.
                if (colToFreeze != -1)
                    mWkbDrawer.drawFrozenCol(canvas, wkb, sheet, sheetArea, y, colToFreeze);

                if (rowToFreeze != -1)
                    mWkbDrawer.drawFrozenRow(canvas, wkb, sheet, sheetArea, x, rowToFreeze);

                // The filter icon appears only when the workbook reports filtered rows.
                if (!wkb.getFilteredRows().isEmpty())
                    mWkbDrawer.drawFilterIcon(canvas);
            } catch (Exception e) {
                // An exception in any pass skips the remaining passes for this frame.
                e.printStackTrace();
            }
        }
    }

    private void drawPleaseWait(Canvas canvas) {
        // Draw white background
        canvas.drawColor(Color.WHITE);

        // Centres the bitmap; for example, a 1080 px wide canvas and a 200 px bitmap give x = 440.
        int x = (canvas.getWidth() - mPleaseWaitBitmap.getWidth()) / 2;
        int y = (canvas.getHeight() - mPleaseWaitBitmap.getHeight()) / 2;
        canvas.drawBitmap(mPleaseWaitBitmap, x, y, null);

        String txt = this.getResources().getString(R.string.wait);
        mPleaseWaitPaint.getTextBounds(txt, 0, txt.length(), mPleaseWaitRect);

        x = (canvas.getWidth() - mPleaseWaitRect.width()) / 2;
        // The text baseline sits 100 px plus the text height above the bottom edge.
        y = canvas.getHeight() - mPleaseWaitRect.height() - 100;

        canvas.drawText(txt, x, y, mPleaseWaitPaint);
    }

    /*==================================================================================

							   GESTURE LISTENERS
		
	 ==================================================================================*/
    public boolean onDown(MotionEvent e) {
        // A new touch stops a running fling, so the content halts under the finger.
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The Scroller bounds run from minus the total size up to 0, matching the sign of the
        // offsets; moveX/moveY apply the tighter clamp on each frame.
        int minX = -mWkbDrawer.getTotalWidth();
        int minY = -mWkbDrawer.getTotalHeight();

        //
        // slow down at the last moment ...
        //
        velocityX *= 0.5f;
        // Halving both velocities shortens the fling.
        velocityY *= 0.5f;

        // Starts from the current offsets; onDraw's computeScrollOffset then consumes the motion
        // frame by frame.
        mScroller.fling(x, y, (int) velocityX, (int) velocityY, minX, 0, minY, 0);

        try {
            // Pauses the calling thread for 10 ms before requesting a redraw.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // ignore
        }
        invalidate();

        return true;
    }

    public void onLongPress(MotionEvent e) {
        int[] offset = new int[2];
        this.getLocationOnScreen(offset);

        // Nothing is selected here; the drawer gets the event and the view's top position on
        // screen, and the redraws follow.
        mWkbDrawer.setLongPressEvent(e);
        mWkbDrawer.setOffsetY(offset[1]);

        invalidate();

        // A second invalidate posted 1 ms later gives one more draw pass after the first.
        handlerInvalidate.postDelayed(new Runnable() {
            public void run() {
                invalidate();
            }
        }, 1);
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // GestureDetector reports distance as the previous position minus the current one, so it
        // is negated to move the content with the finger and rounded to whole pixels.
        this.moveX(-Math.round(distanceX));
        this.moveY(-Math.round(distanceY));

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // ignore
        }
        invalidate();
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        // When the app setting is on, a single tap acts like a long press.
        if (excelViewerActivity.getApp().isEditModeOnSingleTap()) {
            this.onLongPress(e);
        }
        return true;
    }

    /*==================================================================================*/

    public GestureDetector getGestureScanner() {
        return gestureScanner;
    }

    public void setGestureScanner(GestureDetector gestureScanner) {
        this.gestureScanner = gestureScanner;
    }

    //####################################################################################################
    //                            ZOOM OUT / IN gestion
    //####################################################################################################

    public void ajustZoom() {
        // The scale is set on the drawer before the dimensions are recomputed, because those
        // dimensions depend on it.
        mWkbDrawer.setScaleFactor(scaleFactor);

        this.updateRowColDimensions();

        invalidate();
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }


    //####################################################################################################
    //                            MOVE AROUND gestion
    //####################################################################################################

    //================================================================================
    //							Move Worksheet Vertical
    //================================================================================
    public void moveScreenVertical(int nbPages) {
        // One page is the view height minus the column reference header, and a positive count
        // moves down. For example, a height of 1000 and a header of 40 with nbPages = 1 give
        // moveY(-960).
        this.moveY(-nbPages * (this.getHeight() - mWkbDrawer.getGridRefHeight()));

        invalidate();
    }

    public void moveScreenVerticalTop() {
        // setY skips the clamp; 0 is the top of the sheet.
        setY(0);
        invalidate();
    }

    public void moveScreenVerticalBottom() {
        // The delta is added to the current y, so the target depends on it, and moveY then clamps
        // the result.
        this.moveY(-maxY + (this.getHeight() - 40));
        invalidate();
    }

    //================================================================================
    //							Move Worksheet Horizontal
    //================================================================================
    public void moveScreenHorz(int nbScreens) {
        // Same as the vertical move, using the width minus the row reference column.
        this.moveX(-nbScreens * (this.getWidth() - mWkbDrawer.getRowsRefWidth()));

        invalidate();
    }

    public void moveScreenHorzFullLeft() {
        setX(0);
        invalidate();
    }

    public void moveScreenHorzFullRight() {
        this.moveX(-maxX + (this.getWidth() - 40));

        invalidate();
    }

    //####################################################################################################
    //                            LONGPRESS gestion
    //####################################################################################################

    public Cel getSelStart() {
        return selStart;
    }

    public Cel getSelEnd() {
        return selEnd;
    }

    public void setSelStart(Cell c) {
        // A null cell clears the start; otherwise only its row and column are kept.
        if (c == null)
            selStart = null;
        else
            selStart = new Cel(c.getRowIndex(), c.getColumnIndex());
    }

    public void setSelEnd(Cell c) {
        if (c == null) {
            selEnd = null;
        } else {
            // Requires selStart to be set.
            InMemoryWorkbook wkb = excelViewerActivity.getApp().getInMemoryWorkbook();
            // CellRangeAddress takes first row, last row, first column, last column. The tapped
            // cell may lie above or left of selStart, so each pair is put in order.
            CellRangeAddress range = new CellRangeAddress(Math.min(selStart.r, c.getRowIndex()), Math.max(selStart.r, c.getRowIndex()),
                    Math.min(selStart.c, c.getColumnIndex()), Math.max(selStart.c, c.getColumnIndex()));
            // Both corners come from the workbook's lookup for this range on the displayed sheet
            // and also replace selStart, so the start can move.
            Cell topLeftCorner = wkb.getTopLeftCorner(range, mWkbDrawer.getWorksheetToDisplay());
            Cell bottomRightCorner = wkb.getBottomRightCorner(range, mWkbDrawer.getWorksheetToDisplay());

            selStart = new Cel(topLeftCorner.getRowIndex(), topLeftCorner.getColumnIndex());
            selEnd = new Cel(bottomRightCorner.getRowIndex(), bottomRightCorner.getColumnIndex());
        }
    }

    public boolean selectedRangeContains(Cell cell) {
        int r = cell.getRowIndex();
        int c = cell.getColumnIndex();

        // Bounds are inclusive and both ends must be set. For example, a selection from (2,1) to
        // (4,3) contains row 3, column 3.
        return r >= selStart.r && r <= selEnd.r && c >= selStart.c && c <= selEnd.c;
    }

    protected void editCell(Cell c) {
        InMemoryWorkbook wkb = excelViewerActivity.getApp().getInMemoryWorkbook();
        // The activity receives the workbook's id for the cell, not the Cell itself.
        excelViewerActivity.cellClicked(wkb.getCellId(c));
    }

    protected ExcelViewerActivity getExcelViewerActivity() {
        return excelViewerActivity;
    }

    public int getWorksheetToDisplay() {
        return mWkbDrawer.getWorksheetToDisplay();
    }

    public void setWorksheetToDisplay(int which) {
        mWkbDrawer.setWorksheetToDisplay(which);
    }

    public void setPaused(boolean b) {
        paused = b;
    }


    public void setExcelViewerActivity(ExcelViewerActivity excelViewerActivity) {
        this.excelViewerActivity = excelViewerActivity;
    }


    public void setSelStart(Cel selStart) {
        this.selStart = selStart;
    }


    public void setSelEnd(Cel selEnd) {
        this.selEnd = selEnd;
    }


    public void moveX(int deltaX) {
        int newX = x + deltaX;
        int maxAllowedMvmt;

        // The visible grid width left of the limit, minus the row header and a 10 px margin.
        maxAllowedMvmt = this.getWidth() - mWkbDrawer.getRowsRefWidth() - 10;

        if (newX > 0)
            newX = 0;
        else if (Math.abs(newX) + maxAllowedMvmt > maxX) {
            newX = -(maxX - maxAllowedMvmt);
            if (newX > 0)
                newX = 0;
        }

        this.setX(newX);
    }

    public void moveY(int deltaY) {
        int newY = y + deltaY;
        int maxAllowedMvmt;

        // Same clamp as moveX, using the height minus the column header.
        maxAllowedMvmt = this.getHeight() - mWkbDrawer.getGridRefHeight() - 10;

        if (newY > 0)
            newY = 0;
        else if (Math.abs(newY) + maxAllowedMvmt > maxY) {
            newY = -(maxY - maxAllowedMvmt);
            if (newY > 0)
                newY = 0;
        }
        this.setY(newY);
    }


    public int getYOffset() {
        return y;
    }


    public void setY(int y) {
        this.y = y;
    }


    public int getXOffset() {
        return x;
    }


    public void setX(int x) {
        this.x = x;
    }


    public int getFrozenRow() {
        return 0;
    }

    public int getRowToFreeze() {
        return rowToFreeze;
    }


    public void setRowToFreeze(int rowToFreeze) {
        this.rowToFreeze = rowToFreeze;
        // The height is recomputed at once, but maxY changes only when updateRowColDimensions
        // runs.
        updateRowToFreezeHeight();
    }


    public int getColToFreeze() {
        return colToFreeze;
    }


    public void setColToFreeze(int colToFreeze) {
        // Unlike setRowToFreeze, this recomputes nothing.
        this.colToFreeze = colToFreeze;
    }


    public int getRowToFreezeHeight() {
        return rowToFreezeHeight;
    }


    public void setRowToFreezeHeight(int rowToFreezeHeight) {
        this.rowToFreezeHeight = rowToFreezeHeight;
    }

    public void updateRowToFreezeHeight() {
        // Starts at 0, so no frozen row, or a hidden first row, adds no height.
        rowToFreezeHeight = 0;

        if (rowToFreeze != -1) {
            InMemoryWorkbook wkb = excelViewerActivity.getApp().getInMemoryWorkbook();

            //
            // if exactly first row is frozen and that first row is hidden, do nothing
            //
            boolean firstRowHiddenByAutofilter = (rowToFreeze == 0 && !wkb.getFilteredRows().isEmpty());

            //
            // in other cases, we calculate current frozen row area thickness (depends on autofilter presence)
            //
            if (!firstRowHiddenByAutofilter) {
                Sheet sheet = wkb.getWorkbook().getSheetAt(mWkbDrawer.getWorksheetToDisplay());
                // The frozen row's pixel height at the current scale factor.
                rowToFreezeHeight = wkb.getRowHeightInPixelsAsInt(sheet.getRow(rowToFreeze), scaleFactor);
            }
        }
    }

}
