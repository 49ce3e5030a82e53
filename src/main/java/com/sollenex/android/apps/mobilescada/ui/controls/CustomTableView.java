package com.sollenex.android.apps.mobilescada.ui.controls;

import app.support.AppUtils;

import com.sollenex.android.apps.mobilescada.R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.TreeMap;

public class CustomTableView extends View {

    /** Grid line color. */
    private Paint gridPaint;

    /** Text color. */
    private Paint textPaint;

    /** Header color. */
    private Paint headerPaint;

    /** Cell horizontal highlight color. */
    private Paint cellHighlightPaint;

    /** Row vertical highlight color. */
    private Paint rowHighlightPaint;

    /** Column widths. */
    private int[] columnWidths;

    /** Highlighted row. */
    private int highlightedRow;

    /** Highlighted column. */
    private int highlightedColumn;

    /** Height, in pixels, of the view. */
    private int viewHeight;

    /** Width, in pixels, of the view. */
    private int viewWidth;

    /** Detector of gestures. */
    private GestureDetector gestureDetector;

    /** Scoller for flinging. */
    private Scroller scroller;

    /** Width, in pixels, of the content. */
    private long contentWidth;

    /** Height, in pixels, of the content. */
    private long contentHeight;

    /** Vertical offset, in pixels, of the view relative to the coordinate system of the content. */
    private long scrollY;

    /** Horizontal offset, in pixels, of the view relative to the coordinate system of the content. */
    private long scrollX;

    /** Height, in pixels, of a row. */
    private int rowHeight;

    /** Number of rows. */
    private int rowCount;

    /** Table cells. */
    private TreeMap<String, String> cells;

    /** Titles of columns. */
    private String[] headers;

    // used by computeScroll()
    private boolean scrollStarted;
    /**
     * Scroller position from the previous computeScroll step, used to turn positions into deltas.
     */
    private int lastScrollX;
    private int lastScrollY;

    /**
     * Drawing, scrolling and tapping do nothing while this is false.
     */
    private boolean hasData = false;

    /**
     * Constructs a new table view. 
     * @param context Application context.
     * @param attrs An attribute set for this view.
     */
    public CustomTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /*
     * Basics.
     */

    /**
     * Handle the event caused by a gesture asking for fling.
     * @param velX Horizontal fling velocity.
     * @param velY Vertical fling velocity.
     */
    private void startFling(int velX, int velY) {
        if (hasData) {
            // Fling bounds are the content size minus the visible size, in content pixels.
            int maxX = (int) (contentWidth - viewWidth);
            int maxY = (int) (contentHeight - viewHeight);

            startScrollerFling((int) scrollX, (int) scrollY,
                velX, velY,
                0, maxX,
                0, maxY);
        }
    }

    /**
     * Start the fling with the scroller.
     * @param curX Start position in pixels X.
     * @param curY Start position in pixels Y.
     * @param velX Horizontal fling velocity.
     * @param velY Vertical fling velocity.
     * @param minX Left fling boundary in pixels.
     * @param maxX Right fling boundary in pixels.
     * @param minY Top fling boundary in pixels.
     * @param maxY Bottom fling boundary in pixels.
     */
    private void startScrollerFling(int curX, int curY, int velX, int velY, int minX, int maxX, int minY, int maxY) {
        scroller.fling(curX, curY, velX, velY, minX, maxX, minY, maxY);
        invalidate();
    }

    /**
     * Handle the event caused by a gesture asking for scrolling.
     * @param distanceX Scrolling distance on the X axis, in pixels, positive to the right.
     * @param distanceY Scrolling distance on the Y axis, in pixels, positive downwards.
     */
    private void scrollByDelta(int distanceX, int distanceY) {
        // Keeps scrollX within 0 to contentWidth - viewWidth and scrollY within 0 to contentHeight
        // - viewHeight. An axis whose content fits in the view is not moved.
        if (hasData && (distanceX != 0 || distanceY != 0)) {
            long maxX = contentWidth;
            long maxY = contentHeight;

            // horizontal scrolling
            if (maxX > viewWidth) {
                // A positive distance moves the view right over the content, i.e. the content
                // shifts left.
                if (distanceX > 0) { //right
                    if (maxX - viewWidth > scrollX + distanceX)
                        scrollX += distanceX;
                    else
                        scrollX = maxX - viewWidth;
                } else { //left
                    if (scrollX + distanceX > 0)
                        scrollX += distanceX;
                    else
                        scrollX = 0;
                }
            }

            // vertical scrolling
            if (maxY > viewHeight) {
                if (distanceY > 0) { // scroll down
                    if (maxY - viewHeight > scrollY + distanceY)
                        scrollY += distanceY;
                    else
                        scrollY = maxY - viewHeight;
                } else { // scroll up
                    if (scrollY + distanceY > 0)
                        scrollY += distanceY;
                    else
                        scrollY = 0;
                }
            }

            awakenScrollBars();
            invalidate();
        }
    }

    /*
     * Views.
     */

    /**
     * Draw the header row with the column titles.
     * @param canvas Canvas to draw in.
     */
    private void drawHeader(Canvas canvas) {
        // draw background
        canvas.drawRect(
            getPaddingLeft(),
            getPaddingTop(),
            getPaddingLeft() + viewWidth,
            getPaddingTop() + rowHeight,
            headerPaint);

        // draw header text
        float textY = getPaddingTop() + rowHeight - 5;

        for (int col=0, x=0; col<columnWidths.length; x += columnWidths[col], col++) {
            if (isColumnVisible(x, columnWidths[col])) {
                // Text is inset 8 px from the column's left line. The baseline sits 5 px above the
                // row's bottom.
                float textX = getPaddingLeft() + x - (int) scrollX + 8;
                canvas.drawText(headers[col], textX, textY, textPaint);
            }
        }

        // draw border
        canvas.drawRect(
            getPaddingLeft(),
            getPaddingTop(),
            getPaddingLeft() + viewWidth - 1, // partial overlap with right border
            getPaddingTop() + rowHeight,
            gridPaint);
    }

    /**
     * Draw the rows, grid lines and cell texts, except for the header.
     * @param canvas Canvas to draw in.
     */
    private void drawRows(Canvas canvas) {
        Point p1, p2;
        int x1, x2, y1, y2;

        // draw horizontal lines
        int rowY = rowHeight;
        // Content row 0 starts one rowHeight down, below the header.
        for (int row=0; row<rowCount; row++) {
            if (isRowVisible(rowY)) {
                // calculate line coords and line height
                y1 = getPaddingTop() + rowY - (int) scrollY;
                p1 = new Point(getPaddingLeft(), y1);
                p2 = new Point(getPaddingLeft() + viewWidth, y1);

                // highlight row
                if (row == highlightedRow) {
                    // Starts one pixel below the grid line so the line stays visible over the
                    // highlight.
                    canvas.drawRect(
                        getPaddingLeft(),
                        y1 + 1,
                        getPaddingLeft() + viewWidth,
                        y1 + rowHeight,
                        rowHighlightPaint);
                }

                // draw line
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, gridPaint);
            }

            rowY += rowHeight;
        }

        // calculate vertical borders height
        int linesHeight = viewHeight;
        // Vertical lines stop at the last row when the content is shorter than the view.
        if (contentHeight < linesHeight)
            linesHeight = (int) contentHeight; // no expansion beyond contentHeight value

        for (int col=0, x=0; col<columnWidths.length; x += columnWidths[col], col++) {
            if (isColumnVisible(x, columnWidths[col])) {
                // calculate boundaries
                x1 = getPaddingLeft() + x - (int) scrollX;
                x2 = x1;

                // calculate text baseline
                float textX = x1 + 8;

                p1 = new Point(x1, getPaddingTop());
                p2 = new Point(x2, getPaddingTop() + linesHeight);

                // draw vertical border
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, gridPaint);

                // draw text for visible cells
                rowY = rowHeight;
                for (int row=0; row<rowCount; row++) {
                    if (isRowVisible(rowY)) {
                        y1 = getPaddingTop() + rowY - (int) scrollY;
                        y2 = y1 + rowHeight;

                        int textY = y2 - 5;

                        // get cell data
                        String data = cells.get(row + "," + col);

                        // highlight horizontally
                        if (col == highlightedColumn && row == highlightedRow) {
                            x2 = getPaddingLeft() + x + columnWidths[col] - (int) scrollX;
                            // The last column's highlight runs to the right edge of the view.
                            if (col == columnWidths.length - 1)
                                x2 = getPaddingLeft() + viewWidth;

                            canvas.drawRect(
                                x1 + 1,
                                y1 + 1,
                                x2,
                                y2,
                                cellHighlightPaint);
                        }

                        // draw cell text
                        if (data != null) {
                            canvas.drawText(data, textX, textY, textPaint);
                        }
                    }

                    rowY += rowHeight;
                }
            }
        }
    }

    /**
     * Draw the border around the visible table area.
     * @param canvas Canvas to draw in.
     */
    private void drawBorder(Canvas canvas) {
        int visibleHeight = viewHeight;
        if (contentHeight < visibleHeight) {
            visibleHeight = (int) contentHeight;
        }

        canvas.drawRect(
            getPaddingLeft(),
            getPaddingTop(),
            getPaddingLeft() + viewWidth - 1,
            getPaddingTop() + visibleHeight - 1,
            gridPaint);
    }

    /**
     * Highlight cell at specified coordinates relative to view.
     * @param x X-(horizontal) coordinate of the cell to highlight.
     * @param y Y-(vertical) coordinate of the cell to highlight.
     */
    private void selectCellAt(int x, int y) {
        if (hasData == false)
            return;

        // relativize coordinates
        long tableX = x + scrollX - getPaddingLeft();
        // Row index with the header counted as row 0, hence the minus 1. Example: rowHeight 30,
        // scrollY 0, no padding, y 75 gives 75 / 30 = 2, so content row 1.
        int tableY = (int) ((y + scrollY - getPaddingTop()) / rowHeight) - 1;
        int col = -1;

        // discard movement in padding
        if (x < 0 || x >= viewWidth || y <= rowHeight || y >= viewHeight)
            return;

        // find the column containing the tapped position
        long distance = 0;
        // Adds up column widths until the sum passes the tapped content x. Example: widths 81 and
        // 100 with tableX 90 give col 1, since 81 is not past 90 but 181 is. A tap right of the
        // last column leaves col at -1 and is ignored.
        for (int i = 0; col == -1 && i < columnWidths.length; i++) {
            distance += columnWidths[i];
            if (distance > tableX)
                col = i;
        }

        // tap on cell
        if (col >= 0 && tableY >= 0 && tableY < rowCount) {
            highlightedRow = tableY;
            highlightedColumn = col;
            invalidate();
        }
    }

    /*
     * Initialization.
     */

    /**
     * Initialize the view.
     */
    private void initView() {
        // line
        gridPaint = new Paint();
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);

        // text
        float textSize = getResources().getDimension(R.dimen.table_cell_fontsize);
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        // row height
        Rect textBox = new Rect();
        textPaint.getTextBounds("Hyqj", 0, 3, textBox);
        // Row height is the measured text height plus 7 px. It is fixed once the text size is
        // read.
        rowHeight = textBox.height() + 7;

        // header
        headerPaint = new Paint();
        headerPaint.setColor(getResources().getColor(R.color.table_header_background));

        // highlight
        cellHighlightPaint = new Paint();
        cellHighlightPaint.setColor(Color.LTGRAY);

        rowHighlightPaint = new Paint();
        rowHighlightPaint.setColor(Color.GRAY);

        // scrolling
        scrollX = 0;
        scrollY = 0;

        // data
        cells = new TreeMap<String, String>();

        // gesture detector
        gestureDetector = new GestureDetector(getContext(), new TableGestureListener(this));

        // scoller
        scroller = new Scroller(getContext());

        // selection
        resetHighlight();
    }

    private boolean isColumnVisible(int x, int width) {
        return x <= scrollX && scrollX <= x + width
            || scrollX <= x && x <= scrollX + viewWidth;
    }

    /**
     * A row counts as visible only if its top edge lies strictly inside the scrolled vertical
     * window.
     */
    private boolean isRowVisible(int y) {
        return (y > scrollY && y < scrollY + viewHeight);
    }

    /**
     * Reset highlighting.
     */
    private void resetHighlight() {
        // -1 matches no row or column index, so nothing is highlighted.
        highlightedRow = -1;
        highlightedColumn = -1;
    }

    /**
     * Reset scrolling so to display the first cell at the top left position.
     */
    private void zeroScrollOffsets() {
        scrollX = 0;
        scrollY = 0;

        invalidate();
    }

    /**
     * Reset scrolling when the previous state is kept; currently the same as zeroing the offsets.
     */
    private void resetScrollOffsets() {
        zeroScrollOffsets();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return viewWidth;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return (int) scrollX;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return (int) contentWidth;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The scroller reports absolute positions, which are turned into deltas so that
            // clamping stays in scrollByDelta. On the first step of a fling the previous position
            // is the scroller's start.
            if (!scrollStarted) {
                lastScrollX = scroller.getStartX();
                lastScrollY = scroller.getStartY();
            }

            // calculate the delta
            int dx = scroller.getCurrX() - lastScrollX;
            int dy = scroller.getCurrY() - lastScrollY;

            lastScrollX = scroller.getCurrX();
            lastScrollY = scroller.getCurrY();

            // scrollByDelta invalidates, which leads to another computeScroll, so the fling keeps
            // stepping until computeScrollOffset returns false.
            scrollByDelta(dx, dy);

            scrollStarted = true;
        } else {
            // Cleared once the scroller stops, so the next fling takes its deltas from its own
            // start position.
            scrollStarted = false;
        }
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return viewHeight + rowHeight;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        if (viewHeight != 0) {
            float ratio = contentHeight / viewHeight;
            return (int) (scrollY + (rowHeight + 1) * ratio);
        } else
            return (int) scrollY;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return (int) contentHeight;
    }

    /**
     * Clear table data so to drop view's content.
     */
    public void clearData() {
        // Column widths and row count stay as they were, and the view is not invalidated here.
        cells.clear();
        hasData = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (hasData) {
            // set clip region
            canvas.clipRect(
                getPaddingLeft(),
                getPaddingTop(),
                getPaddingLeft() + viewWidth,
                getPaddingTop() + viewHeight);

            // draw rows first so that header and border are over them
            drawRows(canvas);

            // draw header
            drawHeader(canvas);

            // draw border
            drawBorder(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // padding is taken away
        viewHeight = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
        viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the SavedState produced by onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        highlightedRow = ss.highlightedRow;
        highlightedColumn = ss.highlightedColumn;
        scrollX = ss.viewOffsetX;
        scrollY = ss.viewOffsetY;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.highlightedRow = highlightedRow;
        ss.highlightedColumn = highlightedColumn;
        ss.viewOffsetX = scrollX;
        ss.viewOffsetY = scrollY;
        return ss;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Set the data to display inside the table view.
     * @param columnNames Titles of the columns, not null.
     * @param columnTypes Types of the columns (1 for date/time values), not null.
     * @param data Cursor to read the data onto the table, not null.
     * @param maintainState Keep the previous highlighted cell; scroll offsets are reset either way.
     * @return True if data has been successfully set, false otherwise.
     */
    public boolean setData(String[] columnNames, int[] columnTypes, Cursor data, boolean maintainState) {
        if (columnNames == null || columnNames.length <= 0
            || columnTypes == null || columnTypes.length != columnNames.length
            || data == null) {
            // On invalid input the previous cells and widths stay, but onDraw draws nothing while
            // hasData is false.
            hasData = false;
        } else {
            int columnCount = columnNames.length;
            columnWidths = new int[columnCount];
            headers = new String[columnCount];
            System.arraycopy(columnNames, 0, headers, 0, columnNames.length);
            int cmin = 16;
            int cpadding = 17;

            // set default column widths and evaluate header texts widths
            for (int i=0; i<headers.length; i++) {
                // Columns start 81 px wide and grow to text width + 17 whenever text width + 16
                // exceeds the current width. Example: a 70 px header gives 86 > 81, so the width
                // becomes 87.
                columnWidths[i] = 81;

                if (headers[i] != null) {
                    int headerWidth = (int) textPaint.measureText(headers[i]);
                    if (headerWidth + cmin > columnWidths[i])
                        columnWidths[i] = headerWidth + cpadding;
                }
            }

            cells.clear();
            int rowNum = 0, columnIndex;
            String cellText;
            while (data.moveToNext()) {
                // skip column 0
                for (int col=1; col<data.getColumnCount(); col++) {
                    columnIndex = col - 1;
                    // Type 1 columns are read as long values and shown as formatted date/time.
                    if (columnTypes[columnIndex] == 1)
                        cellText = AppUtils.formatDateTime(data.getLong(col), getContext());
                    else
                        cellText = data.getString(col);
                    // Null values are not stored, and their cells draw no text.
                    if (cellText != null) {
                        int cellWidth = (int) textPaint.measureText(cellText);
                        if (cellWidth + cmin > columnWidths[columnIndex])
                            columnWidths[columnIndex] = cellWidth + cpadding;

                        // The key format "row,col" must match the lookup in drawRows.
                        cells.put(rowNum + "," + columnIndex, cellText);
                    }
                }

                rowNum++;
            }
            // calculate content sizes
            contentWidth = 0;
            for (int i=0; i<columnWidths.length; i++)
                contentWidth += columnWidths[i];
            rowCount = rowNum;
            // Counts the header row. Example: rowHeight 30 and 10 rows give 330, then 331 after
            // the extra pixel below.
            contentHeight = rowHeight*(rowCount + 1); // row plus header row
            // One more pixel on each axis so the right and bottom grid lines fall inside the
            // content.
            contentWidth++;
            contentHeight++;
            hasData = true;

            // always reset scrolling, option maintain state references only highlighted cell position
            if (!maintainState) {
                resetHighlight();
                zeroScrollOffsets();
            } else {
                resetScrollOffsets();
            }

            awakenScrollBars();
        }

        return hasData;
    }

    /**
     * Listener of gestures.
     */
    private class TableGestureListener implements GestureDetector.OnGestureListener {

        /** View which is gesture target. */
        CustomTableView tableView;

        /**
         * Construct gesture listener.
         * @param tableView View which is gesture target.
         */
        public TableGestureListener(CustomTableView tableView) {
            this.tableView = tableView;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling. Returning true claims the gesture so the detector
            // goes on to report scrolls, flings and taps.
            if (!tableView.scroller.isFinished()) {
                tableView.scroller.forceFinished(true);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling velocity follows the finger, while the scroll offset grows the other way, so
            // both components are negated.
            tableView.startFling(-(int) velocityX, -(int) velocityY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            return;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            tableView.scrollByDelta((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            return;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            tableView.selectCellAt((int) e.getX(), (int) e.getY());
            return true;
        }
    }

    /**
     * Class used to save instance state.
     */
    static class SavedState extends BaseSavedState {
        int highlightedRow;
        int highlightedColumn;
        long viewOffsetX;
        long viewOffsetY;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields must be read in the same order writeToParcel writes them.
         */
        private SavedState(Parcel in) {
            super(in);
            highlightedRow = in.readInt();
            highlightedColumn = in.readInt();
            viewOffsetX = in.readLong();
            viewOffsetY = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(highlightedRow);
            out.writeInt(highlightedColumn);
            out.writeLong(viewOffsetX);
            out.writeLong(viewOffsetY);
        }

        @Override
        public String toString() {
            return "CustomTableView.SavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " highlightedRow=" + highlightedRow
                + " highlightedColumn=" + highlightedColumn
                + " viewOffsetX=" + viewOffsetX
                + " viewOffsetY=" + viewOffsetY
                + "}";
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
