/*
 * Drives drag-to-move and drag-to-resize of one block view on a timeline board, snapping positions
 * and widths to a fixed cell width. It also keeps a static grid of block rectangles by row that
 * every block shares. The constructor makes the instance the view's touch, click and long-click
 * listener and reads the cell sizes into static fields. registerBlock and initBounds must run
 * before a drag, because onTouch reads blockRect and parentLayout. A press near the right edge
 * starts a resize, other moves shift the block within its row, and release snaps the width and
 * recomputes the board's total duration from the grid.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * There is one instance per block view; instance fields hold the state of the current gesture,
 * while the grid, the cell sizes and the resizing flag are static and shared by every block.
 */
public class BlockMover implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
    protected BlockView block;
    /**
     * Top margin minus the finger's raw Y, refreshed on press and during a resize, so raw Y plus
     * this gives the block's intended top during a move.
     */
    private int dragOffsetY;
    /**
     * -1 until the first move of a gesture, which records its start here; a resize overwrites it
     * with the finger x plus the scroll offset.
     */
    private int dragStartX;
    /**
     * Clamp for the finger's x in parent coordinates during a move; initBounds sets it from 0 to
     * the board's width.
     */
    private int minX, maxX;
    protected FrameLayout parentLayout;
    private int snapStartX;

    /**
     * Reset on press and set once a drag changes leftMargin from its press value; onClick and
     * onLongClick ignore the gesture while it is true.
     */
    protected boolean moved;
    /**
     * Set by hitsNextBlock when a resize reaches the next block; on release it adds one cell to
     * the snapped width and is then cleared.
     */
    private boolean overlapping;
    /**
     * Static, so one flag serves every block: hasCollision picks its overlap test by it, and every
     * constructor clears it.
     */
    private static boolean resizing;
    /**
     * Only when true does a press on the right edge start a resize; otherwise the block plays a
     * rotate animation and the gesture is ended.
     */
    protected boolean resizable;

    /**
     * Outline that follows the block's width during a move or resize; it is hidden on release,
     * click and long click.
     */
    public RelativeLayout ghostLayout;
    ImageView ghostIcon;

    /**
     * Cell sizes in pixels, rewritten by every constructor; toRow and all snapping math divide by
     * them, so at least one BlockMover must exist before toRow is used.
     */
    private static int blockHeight;
    private static int blockMargin;
    private static int blockWidth;

    /**
     * Scratch rect for the block's candidate position, replaced by registerBlock, hitsNextBlock
     * and collidesAt and set in place during a move.
     */
    private Rect shadowRect;
    /**
     * Outer key is the row index from toRow(rect.top); inner key is the Rect's identity hash.
     * Two Rects with equal coordinates are therefore separate entries, and an entry can only be
     * removed with the same Rect instance while its top still maps to the same row.
     */
    public static HashMap<Integer, HashMap<Integer, Rect>> blockGrid;

    /**
     * Left margin and finger x in parent coordinates at press time; a move keeps their difference
     * so the block stays under the finger.
     */
    int originLeft, touchOffsetX;//AutoReAlign

    //BlockProp
    BlockSelectListener listener;

    public boolean lightOn = true;
    public String hsl = "";

    /**
     * Receives a tapped block together with its view tag; onClick casts the tag to String, so the
     * tag must be a String or null.
     */
    public static interface BlockSelectListener {
        public void onBlockSelected(String tag, BlockView block);
    }

    /**
     * The grid is created only by the first instance and then shared; the ghost views are created
     * here but not added to any parent.
     */
    public BlockMover(BlockView block) {
        this.block = block;
        block.setOnTouchListener(this);
        block.setOnClickListener(this);
        block.setOnLongClickListener(this);

        if (blockGrid == null) {
            blockGrid = new HashMap<Integer, HashMap<Integer, Rect>>();
        }

        // Because these are static, all blocks use the sizes read by the most recently constructed
        // one.
        blockHeight = block.getResources().getDimensionPixelSize(R.dimen.board_block_height);
        blockMargin = block.getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        blockWidth = block.getResources().getDimensionPixelSize(R.dimen.board_block_width);

        moved = false;
        overlapping = false;
        resizing = false;

        ghostLayout = new RelativeLayout(block.getContext());
        ghostIcon = new ImageView(block.getContext());
    }

    /**
     * One row per block height plus margin: with height 80 and margin 20, y 250 gives 250/100 =
     * 2.5, truncated to row 2. Truncation is toward zero, so y from -99 up to 99 all give row 0.
     */
    public static int toRow(float y) {
        return (int) (y / (blockHeight + blockMargin));
    }

    public static int rectKey(Rect rect) {
        return System.identityHashCode(rect);
    }

    /**
     * Only the row that rect.top maps to is searched. During a resize, a rect with a different
     * left that strictly intersects counts. Otherwise, any other instance whose horizontal span
     * overlaps counts, whatever its height. Spans [0,200) and [200,300) only touch, so they do not
     * collide.
     */
    public static boolean hasCollision(Rect rect) {
        MaunziLogger.logInfo("isCollisionㄱㄱㄱ");
        HashMap<Integer, Rect> row = blockGrid.get(toRow(rect.top));

        if (row != null) {
            for (Rect r : row.values()) {
                if(resizing){
                    if (r.left != rect.left && Rect.intersects(r, rect)) {
                        return true;
                    }
                } else {
                    if (r != rect && (r.left < rect.right && rect.left < r.right)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    String firstValue = "";

    /**
     * Index of the rail block whose tag matches this block's, found on press; move and resize pass
     * it as the grid row to test.
     */
    int currentIndex = 0;

    /**
     * This must be called before any drag. ACTION_MOVE, moveToRow and the collision helpers
     * read blockRect.
     */
    public void registerBlock(Rect rect) {
        blockRect = rect;
        // A fresh scratch rect, so a later move can call shadowRect.set on it.
        shadowRect = new Rect();
        HashMap<Integer, Rect> row = blockGrid.get(toRow(rect.top));
        if (row == null) {
            row = new HashMap<Integer, Rect>();
            blockGrid.put(toRow(rect.top), row);
        }
        row.put(rectKey(rect), rect);
    }

    /**
     * The rect this block registered in the grid; move, resize and release read it, and release
     * sets its right edge after a resize.
     */
    private Rect blockRect = null;

    /**
     * Used while resizing. It finds the nearest left edge in the given row that lies right of this
     * block's left, skipping rects that share its left, and reports a hit when the block's right
     * edge minus the margin lies in that edge's cell. With width 100 and margin 20, next edge 400
     * and right 430 give 410/100 = 4 and 400/100 = 4, a hit. Without a registered rect, a row or
     * an edge to the right it returns false.
     */
    boolean hitsNextBlock(int rowIndex) {
        HashMap<Integer, Rect> row = blockGrid.get(rowIndex);
        shadowRect = new Rect(block.getLeft(), block.getTop(), block.getRight(), block.getBottom());

        if (blockRect != null && row != null) {
            List<Integer> rightEdges = new ArrayList<Integer>();
            for (Rect r : row.values()) {
                if (block.getLeft() != r.left) {
                    rightEdges.add(r.left);
                }
            }
            // Sorted ascending so the first edge past the block's left is the nearest one.
            Collections.sort(rightEdges);
            int nextRightEdge = -1;
            for (Integer edge : rightEdges) {
                if (block.getLeft() < edge) {
                    nextRightEdge = edge;
                    break;
                }
            }
            // No block lies to the right in this row, so the block can keep growing.
            if (nextRightEdge == -1) {
                return false;
            }
            if ((block.getRight() - blockMargin) / blockWidth == nextRightEdge / blockWidth) {

                // Pulls the view's laid-out right edge back one cell; the layout params width is
                // left as it is.
                block.setRight(block.getRight() - blockWidth);

                overlapping = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Cell index of the view's right edge, recomputed during moves and resizes.
     */
    private int column = 0;

    /**
     * Refiles the registered rect from the row of its current top into the given row without
     * changing its coordinates. The caller has to keep top in step, since removeBlock and later
     * calls find the entry by the row of its top.
     */
    public void moveToRow(int row) {
        HashMap<Integer, Rect> oldRow = blockGrid.get(toRow(this.blockRect.top));
        HashMap<Integer, Rect> newRow = blockGrid.get(row);

        if (oldRow != null) {
            oldRow.remove(rectKey(this.blockRect));
        }
        if (newRow == null) {
            newRow = new HashMap<Integer, Rect>();
            blockGrid.put(row, newRow);
        }
        newRow.put(rectKey(blockRect), blockRect);
    }

    /**
     * Tests whether this block, with its left at x snapped down to a cell, would meet any rect in
     * the given row, skipping rects that share the block's current left. The candidate is inset 10
     * pixels at its left, top and bottom: with width 100 and x 437 it spans 410 to 400 plus the
     * view width. On a hit, shadowRect.intersect also trims the scratch rect to the overlap.
     */
    boolean collidesAt(int row, int x) {
        HashMap<Integer, Rect> rowCells = blockGrid.get(row);
        if (blockRect != null && rowCells != null) {

            for (Rect r: rowCells.values()) {
                if (r.left != block.getLeft()) {
                    int snapX = x / blockWidth * blockWidth;
                    shadowRect = new Rect(snapX + 10, block.getTop() + 10, snapX + block.getWidth(), block.getBottom() - 10);
                    if (r.contains(x, r.top + 10) ||
                            shadowRect.intersect(r) || r.intersect(shadowRect)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setListener(BlockSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The row is found from the rect's current top; nothing happens when that row or entry is
     * absent.
     */
    public void removeBlock(Rect rect) {
        HashMap<Integer, Rect> row = blockGrid.get(toRow(rect.top));
        if (row != null) {
            row.remove(rectKey(rect));
        }
    }

    /**
     * Must run after the block is attached to its FrameLayout parent, since press and release use
     * parentLayout; maxX is the board's width at call time, so it is 0 before the board is laid
     * out.
     */
    public void initBounds() {
        parentLayout = (FrameLayout) block.getParent();
        minX = 0;
        maxX = BlockCodingActivity.boardLayout.getWidth();
        parentLayout.getHeight();
        block.getHeight();
    }

    /**
     * Width and view-local finger x at press: a resize past column 30 falls back to startWidth,
     * and touchStartX tells whether a move at column 30 is heading right.
     */
    private int startWidth = 0;
    private float touchStartX = 0;


    /**
     * Sends the block a synthetic ACTION_UP, which runs this listener's release branch so a drag
     * or resize ends at once. That branch reads only view sizes, not the event's (0,0)
     * coordinates.
     */
    void sendCancelTouch() {
        MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
        this.block.dispatchTouchEvent(me);
    }

    /**
     * A tap hides the hints and selects the block unless an edit mode is on or the gesture moved
     * it; listener must be set first, as it is called without a check.
     */
    @Override
    public void onClick(View v) {
        MaunziLogger.logInfo("\ube14\ub7ed Mover onClick");
        if(BlockCodingActivity.editing) return;
        if(BlockCodingActivity.blockEditing) return;
        if (moved) {
            return;
        }
        BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
        BlockCodingActivity.realignmentHintingLayout.setVisibility(View.INVISIBLE);
        ghostLayout.setVisibility(View.INVISIBLE);
        ghostIcon.setVisibility(View.INVISIBLE);

        listener.onBlockSelected((String) v.getTag(), this.block);
    }

    /**
     * Enters the activity's edit mode unless already editing or the block was dragged; returning
     * false leaves the long press unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        MaunziLogger.logInfo("\ube14\ub7ed Mover onLongClick");
        if(BlockCodingActivity.editing){
            return false;
        }

        if (moved) {
            return false;
        }

        BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
        BlockCodingActivity.realignmentHintingLayout.setVisibility(View.INVISIBLE);
        ghostLayout.setVisibility(View.INVISIBLE);
        ghostIcon.setVisibility(View.INVISIBLE);
        if(BlockCodingActivity.warnButton != null) BlockCodingActivity.warnButton.setVisibility(View.INVISIBLE);
        BlockCodingActivity.enterEditMode(View.VISIBLE, block.getContext());
        return false;
    }


    /**
     * Most paths return false, so the view's own click and long-click handling still receives the
     * gesture; the right-edge press and the default branch return true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(BlockCodingActivity.editing){
            return false;
        }

        // Editing is blocked while playing
        if (BlockCodingActivity.playState != 2) {
            BlockCodingActivity.showDeleteAlert(R.drawable.icon_warn, v.getContext().getString(R.string.alert_playing_edit_title), v.getContext().getString(R.string.alert_playing_edit_subtitle), androidx.core.content.ContextCompat.getColor(v.getContext(), R.color.alert_exclamation), true);
            BlockCodingActivity.alertView.setButtonVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
            BlockCodingActivity.alertView.setVisibility(View.VISIBLE);
            BlockCodingActivity.actionBar.hide();
            // After 1500 ms the stop button is clicked and the alert and action bar are restored;
            // the touch itself is refused.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BlockCodingActivity.stopAllButton.performClick();
                    BlockCodingActivity.showDeleteAlert(R.drawable.icon_warn, "", "", 0, false);
                    BlockCodingActivity.alertView.setVisibility(View.GONE);
                    BlockCodingActivity.actionBar.show();
                }
            }, 1500);
            return false;
        }

        if (BlockCodingActivity.blockEditing) return false;
        if (BlockCodingActivity.editing) return false;

        // Touching a block dismisses the temporary cubes panel and releases the edit lock.
        if (BlockCodingActivity.tempCubesLayout.getVisibility() == View.VISIBLE) {
            BlockCodingActivity.setViewOut(BlockCodingActivity.tempCubesLayout);
            BlockCodingActivity.setEditLocked(false);
        }

        // The block's x is its leftMargin, its y its topMargin and its length its width in these
        // FrameLayout params.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                MaunziLogger.logInfo("Mover ACTION_DOWN");
                // Keeps the last rail block whose tag matches case-insensitively; if none matches,
                // currentIndex keeps its earlier value.
                for(int i = 0; i < BlockCodingActivity.railBlocks.size(); i++){
                    if(BlockCodingActivity.railBlocks.get(i).getTag().toString().equalsIgnoreCase(block.getTag().toString())){
                        currentIndex = BlockCodingActivity.railBlocks.get(i).index;
                    }
                }
                MaunziLogger.logInfo("cur block index:" + currentIndex);


                moved = false;
                // The block's left at touch-down, on a cell edge. It is compared with leftMargin
                // to decide whether the block really moved.
                snapStartX = layoutParams.leftMargin;
                touchStartX = event.getX();
                startWidth = v.getWidth();

                int dr_width;

                overlapping = false;
                resizing = false;

                dragOffsetY = layoutParams.topMargin - (int) event.getRawY();
                // Stops the parent from intercepting the gesture while the block is dragged;
                // release hands it back.
                parentLayout.requestDisallowInterceptTouchEvent(true);

                dragStartX = -1;

                // The hint bars are placed half an icon height above the block's top.
                int y = (int) v.getY() - v.getResources().getDimensionPixelSize(R.dimen.iv_block_icon) / 2;

                BlockCodingActivity.verticalHintingBoard.setVisibility(View.VISIBLE);
                BlockCodingActivity.verticalHintingBoard.setY(y);

                BlockCodingActivity.realignmentHintingLayout.setVisibility(View.VISIBLE);
                BlockCodingActivity.realignmentHintingLayout.setY(y);

                // A press within half a block height of the right edge grabs the handle: with
                // width 300 and height 80, any x above 260 qualifies. Returning early skips
                // originLeft and touchOffsetX, which only a move uses.
                if ((v.getWidth() - blockHeight * 0.5) < event.getX()) {

                    if (resizable) {
                        resizing = true;
                    } else {
                        v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate));
                        sendCancelTouch();
                    }
                    return true;
                }

                originLeft = layoutParams.leftMargin;
                // The finger's x in parent coordinates at press time.
                touchOffsetX = (int)(event.getX() + v.getX());

                break;


            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Runs for real releases, cancels and the synthetic release from sendCancelTouch.
                MaunziLogger.logInfo("Mover ACTION_UP");
                BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
                BlockCodingActivity.realignmentHintingLayout.setVisibility(View.INVISIBLE);
                ghostLayout.setVisibility(View.INVISIBLE);
                ghostIcon.setVisibility(View.INVISIBLE);

                BlockCodingActivity.playButton.setVisibility(View.VISIBLE);

                dr_width = v.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                int duration_ms = 0;
                if (resizing) {
                    // The handle's half width is taken off before whole cells are counted, and one
                    // cell is added. With cell 100 and a 40 pixel icon, width 270 gives
                    // (270-20)/100 + 1 = 3 cells, or 300 pixels.
                    int min_width = v.getResources().getDimensionPixelSize(R.dimen.icon_rail_width);
                    int width = (v.getWidth() - ghostIcon.getWidth() / 2) / blockWidth + 1; //snap to the nearest grid point
                    width = blockWidth * width;
                    // Snapped widths not above the rail icon width are not applied, so the last
                    // dragged width stays.
                    if (width > min_width) {
                        Rect newblockRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        // If the current bounds overlap another rect in the row, the width drops
                        // the partial cell: with cell 100, 370 becomes 300.
                        if (hasCollision(newblockRect)) {
                            width = v.getWidth() / blockWidth * blockWidth;
                            v.setLayoutParams(layoutParams);
                        } else if (overlapping){
                            width = v.getWidth() / blockWidth * blockWidth + blockWidth;
                        }
                        layoutParams.width = width;
                        // Scrolls so the new right edge lies at the right side of the visible
                        // board.
                        BlockCodingActivity.scrollHorizontal.setScrollX(v.getLeft() + width - BlockCodingActivity.scrollHorizontal.getMeasuredWidth());
                        RelativeLayout.LayoutParams paramsTouchGesture = new RelativeLayout.LayoutParams(width, ghostLayout.getHeight());
                        paramsTouchGesture.width = width;
                        paramsTouchGesture.topMargin = blockMargin;
                        paramsTouchGesture.leftMargin = blockMargin;
                        paramsTouchGesture.rightMargin = blockMargin;
                        ghostLayout.setLayoutParams(paramsTouchGesture);
                    }
                    //get duration
                    // The block's rect is laid out again only later, so it takes the snapped
                    // width here.
                    blockRect.right = blockRect.left + layoutParams.width;
                    HashMap<Integer, Rect> row;
                    for (Integer key: blockGrid.keySet()) {
                        row = blockGrid.get(key);
                        if (row != null) {
                            for (Rect square: row.values()) {
                                // Total duration is the largest right-edge cell over all
                                // registered rects, in ms, as in the other branch: dr_width 100,
                                // right 500 -> 5000. An empty grid gives 0.
                                if(duration_ms < (square.right / dr_width) * 1000) duration_ms = square.right / dr_width * 1000;
                            }
                        }
                    }
                } else {
                    // A move changes no widths; the duration is the same maximum as in the resize
                    // branch, taken over the grid rects as they stand.
                    HashMap<Integer, Rect> row;
                    for (Integer key: blockGrid.keySet()) {
                        row = blockGrid.get(key);
                        if (row != null) {
                            for (Rect square: row.values()) {
                                if(duration_ms < (square.right / dr_width) * 1000) duration_ms = square.right / dr_width * 1000;
                            }
                        }
                    }
                }
                // The total goes to the progress view's static field and is shown in whole
                // seconds, so 5000 shows as 5s.
                BlockProgressView.totalDuration = duration_ms;//최종 End 시간
                BlockCodingActivity.timeText.setText(BlockProgressView.totalDuration / 1000 + "s");

                parentLayout.requestDisallowInterceptTouchEvent(false);
                resizing = false;
                overlapping = false;

                // The dot layer shown while resizing stays visible only when a column is
                // highlighted.
                if(!BlockCodingActivity.columnHighlighted){
                    BlockCodingActivity.dotLayer.setVisibility(View.INVISIBLE);
                }

                break;


            case MotionEvent.ACTION_MOVE:
                MaunziLogger.logInfo("Mover ACTION_MOVE");
                if (resizing) {
                    if(!BlockCodingActivity.columnHighlighted){
                        BlockCodingActivity.dotLayer.setVisibility(View.VISIBLE);
                    }

                    // The width is the finger's x inside the block, so the right edge follows the
                    // finger; widths below the rail icon width are ignored.
                    int width = (int) event.getX();
                    int min_width = v.getResources().getDimensionPixelSize(R.dimen.icon_rail_width);

                    if (width >= min_width) {
                        layoutParams.width = width;
                        RelativeLayout.LayoutParams paramsTouchGesture = new RelativeLayout.LayoutParams(v.getLeft() + width, ghostLayout.getHeight());
                        paramsTouchGesture.width = width;
                        paramsTouchGesture.topMargin = blockMargin;
                        paramsTouchGesture.leftMargin = blockMargin;
                        paramsTouchGesture.rightMargin = blockMargin;
                        ghostLayout.setLayoutParams(paramsTouchGesture);
                        ghostLayout.setVisibility(View.VISIBLE);
                        ghostIcon.setVisibility(View.VISIBLE);

                        // Scrolls right to keep half a cell past the right edge in view, or
                        // scrolls left when the edge moves back past the visible area's left side.
                        if(BlockCodingActivity.scrollHorizontal.getMeasuredWidth() + BlockCodingActivity.scrollHorizontal.getScrollX()
                                < v.getRight() + v.getResources().getDimensionPixelSize(R.dimen.board_block_width)/2){
                            BlockCodingActivity.scrollHorizontal.setScrollX(v.getRight()
                                    + v.getResources().getDimensionPixelSize(R.dimen.board_block_width)/2 - BlockCodingActivity.scrollHorizontal.getMeasuredWidth());
                        }
                        else if(BlockCodingActivity.scrollHorizontal.getScrollX() > v.getRight() - v.getResources().getDimensionPixelSize(R.dimen.board_block_width)/2){
                            BlockCodingActivity.scrollHorizontal.setScrollX(v.getRight() - v.getResources().getDimensionPixelSize(R.dimen.board_block_width)/2);
                        }


                        dragStartX = (int) event.getX() + BlockCodingActivity.scrollHorizontal.getScrollX();
                        dr_width = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                        // This equals the integer cell index of the right edge: with width 100,
                        // right 3050 gives 30.
                        column = (v.getRight() / dr_width * 1000) / 1000;

                            // From column 30 on, a resize grown past its press width is reset to
                            // that width and the gesture is ended.
                            if(column >= 30 && startWidth < layoutParams.width){
                                layoutParams.width = startWidth;
                                v.setLayoutParams(layoutParams);
                                v.invalidate();
                                dragOffsetY = layoutParams.topMargin - (int) event.getRawY();
                                sendCancelTouch();

                        }

                        // Reaching the next block ends the gesture, so release snaps the width
                        // with overlapping set.
                        if (hitsNextBlock(this.currentIndex)) {
                            sendCancelTouch();
                        } else {

                            if(column >= 30 && startWidth < layoutParams.width){
                                layoutParams.width = startWidth;
                                v.setLayoutParams(layoutParams);
                                v.invalidate();
                                dragOffsetY = layoutParams.topMargin - (int) event.getRawY();
                                sendCancelTouch();

                            }
                            v.setLayoutParams(layoutParams);
                            v.invalidate();

                            dr_width = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                            // Column 30 is checked once more with the right edge read after the
                            // new params are set.
                            column = (v.getRight() / dr_width * 1000) / 1000;
                                if(column >= 30 && startWidth < layoutParams.width){
                                    layoutParams.width = startWidth;
                                    v.setLayoutParams(layoutParams);
                                    v.invalidate();
                                    dragOffsetY = layoutParams.topMargin - (int) event.getRawY();
                                    sendCancelTouch();

                                }

                        }
                    }
                    dragOffsetY = layoutParams.topMargin - (int) event.getRawY();


                } else {
                    // The finger's x in parent coordinates, clamped below to the board.
                    int left = (int) (event.getX() + v.getX());
                    int top = (int) event.getRawY() + dragOffsetY;

                    if (dragStartX == -1) {
                        dragStartX = left;
                    }
                    if (left < minX) left = minX;
                    if (left > maxX) left = maxX;

                    int oldRow = toRow(blockRect.top);
                    // Rows are compared by the dragged block's centre against the registered
                    // rect's top.
                    int newRow = toRow(top + blockHeight / 2);

                    dr_width = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                    column = (v.getRight() / dr_width * 1000) / 1000;

                    // Past column 30 a drag is ended. At column 30 it is ended only when the
                    // finger is right of its press x, so a block there can still be dragged back
                    // left.
                    if(column >= 30){
                        if(column > 30) {
                            sendCancelTouch();
                            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.updown));
                            return false;
                        } else if (touchStartX < event.getX()){
                            sendCancelTouch();
                            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.updown));
                            return false;
                        }
                    }

                    // Pulling the centre into another row ends the gesture with a shake and leaves
                    // the block in its row.
                    if (oldRow != newRow) {
                        sendCancelTouch();
                        v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.updown));
                        return false;
                    }

                    // applyDimension in pixels returns the value unchanged, so the scroll margin
                    // is half a block height.
                    int scroll_spot = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, blockHeight/2, v.getResources().getDisplayMetrics());

                    // Auto-scrolls so the finger stays at least that margin inside the visible
                    // board on either side.
                    if (((BlockCodingActivity.scrollHorizontal.getMeasuredWidth() + BlockCodingActivity.scrollHorizontal.getScrollX())) <
                            (event.getX() + v.getX() + scroll_spot)) {
                        BlockCodingActivity.scrollHorizontal.setScrollX((int) (event.getX() + v.getX() + scroll_spot) - BlockCodingActivity.scrollHorizontal.getMeasuredWidth());
                    } else if (BlockCodingActivity.scrollHorizontal.getScrollX() > (event.getX() + v.getX() - scroll_spot)) {
                        BlockCodingActivity.scrollHorizontal.setScrollX((int) (event.getX() + v.getX()) - scroll_spot);
                    }

                    // snapped target position: the block keeps its offset to the finger; anything
                    // left of the first cell counts as 0
                    int newLeft = ((originLeft + left - touchOffsetX) / blockWidth - 1 < 0 ? 0 : (originLeft + left - touchOffsetX) / blockWidth) * blockWidth;
                    if(layoutParams.leftMargin != newLeft &&
                                    !collidesAt(this.currentIndex, newLeft)) {
                                // A snapped move is applied only to free cells in this row: block
                                // at 400 grabbed at 430, finger at 587 with width 100 -> 500.
                                layoutParams.leftMargin = newLeft;
                                // The candidate rect takes the unsnapped top and the registered
                                // rect's size.
                                shadowRect.set(newLeft, top, newLeft + blockRect.width(), top + blockRect.height());
                                // Once set, moved stays true until the next press, even if the
                                // block is dragged back to where it began.
                                if (snapStartX != layoutParams.leftMargin) {
                                    moved = true;
                                }
                            }
                    dr_width = BlockCodingActivity.instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
                    column = (v.getRight() / dr_width * 1000) / 1000;

                    // The ghost outline takes the block's current width.
                    RelativeLayout.LayoutParams paramsTouchGesture = new RelativeLayout.LayoutParams(v.getLeft() + layoutParams.width, ghostLayout.getHeight());
                    paramsTouchGesture.width = layoutParams.width;
                    paramsTouchGesture.topMargin = blockMargin;
                    paramsTouchGesture.leftMargin = blockMargin;
                    paramsTouchGesture.rightMargin = blockMargin;
                    ghostLayout.setLayoutParams(paramsTouchGesture);
                    ghostLayout.setVisibility(View.VISIBLE);
                }

                break;

            // Other actions are consumed here; ACTION_CANCEL gets the ACTION_UP cleanup.
            default:
                return true;
        }
        return false;
    }
}
