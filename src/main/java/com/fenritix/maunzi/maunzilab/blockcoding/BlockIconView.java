/*
 * Places one row head, the rail, at the left of a timeline board and turns touches on it into
 * board edits. Dragging a typed rail floats it in newElementLayout. Released in its own row, it
 * builds a BlockView snapped to the cell grid, checks it against BlockMover collision rects, adds
 * it to boardLayout and to the matching rail's blocks list, and may extend the total duration. The
 * reorder handle drags a whole row vertically, swapping it one slot at a time with its neighbour
 * in railBlocks and moving their entries in BlockMover.blockGrid; the delete button and empty
 * rails raise the delete alert or the add picker. Nearly all state is shared through static fields
 * of BlockCodingActivity and BlockMover, and setIcon builds the child views the handlers rely on.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import static com.fenritix.maunzi.maunzilab.blockcoding.BlockCodingActivity.*;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.fitstandmain.ApplicationManuziLAB;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockIconView extends RelativeLayout {
    /**
     * Blocks placed on this rail's row. registerBlock fills the list of whichever rail's tag
     * matches the block's tag, and a reorder drag moves every entry with the rail.
     */
    public ArrayList<BlockView> blocks;
    private String tagName;
    /**
     * Slot of this rail in railBlocks and in blockYPositions. It is -1 until set, and every touch
     * handler indexes both with it, so it must hold a valid row before a drag starts. Each reorder
     * swap moves it by exactly one.
     */
    public int index = -1;
    /**
     * Collision rects of a row while a reorder swap has detached them from BlockMover.blockGrid;
     * ACTION_UP stores the dragged row's map back under its final index.
     */
    public HashMap<Integer, Rect> rectMap;
    /**
     * Start of the current drag in offset-adjusted raw coordinates, with -1 meaning not yet
     * recorded; later moves are compared with it to see whether the finger has left a 10 px box.
     */
    private int downX;
    private int downY;
    /**
     * Distance from the touch point to the dragged view's top-left, added to raw coordinates so
     * the view keeps the spot where it was grabbed.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    public int dropIndex;
    private int targetIndex;
    TextView label;
    /**
     * Static, so one value is shared by all instances: the raw Y of the last ACTION_DOWN on any
     * empty rail, used to tell a tap from a drag.
     */
    private static float dragStartY;
    /**
     * Overlay the same size and position as rail. createRail hides it (GONE) on every call, and
     * the style methods give it the "_d" drawable.
     */
    public RelativeLayout railBackground;
    RelativeLayout rail;
    Button deleteButton;
    RelativeLayout reorderHandle;
    Activity activity;
    /**
     * Set when the long-press runnable fires and cleared at the end of an ACTION_UP that did not
     * return early.
     */
    boolean longPressed;
    /**
     * Flips on every lighting block createBlock builds from this rail, so those blocks alternate
     * between off and on styling, starting with off.
     */
    boolean lightOn = false;
    private ViewGroup parentLayout;

    /**
     * Becomes true once applyRailStyle runs; after that each drag start restyles the replacement
     * rail.
     */
    boolean editing = false;
    /**
     * True until the drag first leaves the 10 px box, so the hint layers are positioned only once
     * per gesture.
     */
    boolean firstMove = true;
    /**
     * Delay before the long press fires; a move beyond 10 px or lifting the finger before then
     * cancels it.
     */
    int longPressDelay = 700; // ms 단위
    /**
     * A Handler built without a looper argument binds to the looper of the thread that constructs
     * this view, and the long-press runnable runs there.
     */
    Handler handler = new Handler();
    /**
     * Fires only when the finger stays within 10 px for longPressDelay after ACTION_DOWN. It hides
     * the row hints, marks the long press, ends the gesture with a synthetic ACTION_UP and then
     * switches the activity into edit mode.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // removeCallbacks drops any further queued post of this runnable; the rest of run
            // still executes.
            if (BlockCodingActivity.editing) {
                handler.removeCallbacks(this);
            }
            BlockCodingActivity.verticalHintingBoard.setVisibility(View.INVISIBLE);
            BlockCodingActivity.realignmentHintingLayout.setVisibility(View.INVISIBLE);

            longPressed = true;

            sendTouchUp();

            if (BlockCodingActivity.warnButton != null)
                BlockCodingActivity.warnButton.setVisibility(INVISIBLE);

            BlockCodingActivity.enterEditMode(View.VISIBLE, getContext());
        }
    };

    /**
     * The super constructor gets the application context while the Activity is kept for
     * getScreenSize, so every view built here with getContext() uses the application context.
     */
    public BlockIconView(Activity context) {
        super(context.getApplicationContext());
        activity = context;
    }

    /**
     * Builds an ACTION_UP at (0, 0), using the current uptime as both down time and event time,
     * and sends it through this view's own dispatchTouchEvent.
     */
    void sendTouchUp() {
        // ACTION_UP 이벤트 생성
        MotionEvent upEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                0,  // x 좌표
                0,  // y 좌표
                0   // metaState
        );
        dispatchTouchEvent(upEvent);
    }

    /**
     * Acts only while no alert is showing. It counts this rail's own board blocks, stores the full
     * tag as the delete target, and opens the delete alert with the first two buttons visible.
     */
    private class DeleteClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (BlockCodingActivity.isAlertHidden()) {
                // Text before the first "_", so a tag of "motor_1" puts "motor" into the title.
                String tag = getTag().toString().split("_")[0];
                int blockOfTheCube = 0;

                for (int i = 0; i < boardLayout.getChildCount(); i++) {
                    // A board block carries its rail's full tag, e.g. "motor_1".
                    if (getTag().equals(boardLayout.getChildAt(i).getTag())) {
                        blockOfTheCube++;
                    }
                }

                selectedCubeTagGlobal = getTag().toString();

                String title = String.format(getResources().getString(R.string.alert_delete_title_cube_name), tag);
                // A count of 2 picks the "has blocks" subtitle, while a count of 0 picks the
                // "none" subtitle.
                String subtitle = blockOfTheCube != 0 ? getContext().getString(R.string.alert_delete_sutitle_cube_name_block_have) : getContext().getString(R.string.alert_delete_sutitle_cube_name_block_none);


                BlockCodingActivity.showDeleteAlert(R.drawable.icon_delete,
                        title,
                        subtitle,
                        ContextCompat.getColor(getContext(), R.color.alert_deletealte), true);

                alertView.setButtonVisibility(View.VISIBLE, View.VISIBLE, View.GONE);

                BlockCodingActivity.alertView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Moves this handle's row while blockEditing is set. ACTION_DOWN freezes the surrounding
     * scroll views and lifts the row above the others. ACTION_MOVE follows the finger, autoscrolls
     * and swaps with a neighbour, and ACTION_UP or ACTION_CANCEL snaps the row to its final slot
     * and restores scrolling.
     */
    private class ReorderTouchListener implements OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch to other handlers when block editing is off.
            if (!blockEditing)
                return false;

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // dropIndex and targetIndex come from the same expression, turned into a row
                    // by BlockMover.toRow. touchOffsetY is only updated further down, so here
                    // it still holds the value from the previous gesture.
                    dropIndex = BlockMover.toRow((int) event.getRawY()
                            + scrollVertical.getScrollY()
                            - actionBar.getHeight()
                            - touchOffsetY - ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()))
                            - v.getHeight() / 2
                            + (int) (blockboardLayout.getY() * -1F)
                    );

                    targetIndex = BlockMover.toRow((int) event.getRawY()
                            + scrollVertical.getScrollY()
                            - actionBar.getHeight()
                            - touchOffsetY - ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()))
                            - v.getHeight() / 2
                            + (int) (blockboardLayout.getY() * -1F)
                    );

                    // While the row is dragged, the three scroll containers get listeners that
                    // consume every touch, so they cannot scroll under the finger. ACTION_UP swaps
                    // in listeners that return false.
                    scrollHorizontal.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    scrollVertical.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    listButtonsScroll.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    // Keeps cubeIconRow from intercepting the gesture as its own scroll.
                    cubeIconRow.requestDisallowInterceptTouchEvent(true);

                    // Distance from the touch point to the handle's top within this view. Each
                    // move subtracts it from dropY so the row keeps its place relative to the
                    // finger.
                    touchOffsetY = (int) v.getY() - (int) event.getY();
                    // Other rows drop to Z 2 and lose their handles and clickability. The dragged
                    // row and all its blocks go to Z 100 so they draw over every other row while
                    // moving.
                    for (int i = 0; i < railBlocks.size(); i++) {
                        BlockIconView currentBlock = railBlocks.get(i);
                        if (index != currentBlock.index) {
                            currentBlock.setZ(2);
                            currentBlock.reorderHandle.setVisibility(GONE);
                            currentBlock.setClickable(false);
                        } else {
                            currentBlock.setZ(100);
                            for (int j = 0; j < currentBlock.blocks.size(); j++) {
                                currentBlock.blocks.get(j).setZ(100);
                            }
                        }
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // 설정 중일 때
                    scrollVertical.setSmoothScrollingEnabled(false);

                    // dropY uses the same terms as the two rows computed at ACTION_DOWN, including
                    // this fixed 60 dp converted to pixels, but stays in pixels instead of going
                    // through BlockMover.toRow.
                    int offset = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));

                    int dropY = (int) event.getRawY()
                            + scrollVertical.getScrollY()
                            - actionBar.getHeight()
                            - touchOffsetY - offset
                            - v.getHeight() / 2
                            + (int) (blockboardLayout.getY() * -1F);

                    // Lowest Y the rail may reach before the view scrolls down, in the same
                    // scrolled coordinates as dropY.
                    int moveLimit = ApplicationManuziLAB.application.getScreenHeight() - actionBar.getHeight() - touchOffsetY - offset - v.getHeight() + scrollVertical.getScrollY();


                    // A dropY of zero or less, with the finger above the board top, leaves both
                    // the row and the scroll position where they are.
                    if (dropY > 0) {
                        // Autoscroll. When the row reaches or passes the current scroll top, the
                        // view scrolls to 10 px above it; for example, scrollY 400 and dropY 380
                        // give 370. When the row comes within 30 px of moveLimit, the view scrolls
                        // down 50 px on each move event.
                        if (scrollVertical.getScrollY() >= dropY) {
                            scrollVertical.setScrollY(dropY - 10);
                        } else if (dropY + 30 >= moveLimit) {
                            scrollVertical.setScrollY(scrollVertical.getScrollY() + 50);
                        }

                        // The row and each of its blocks share one Y, so they all jump to dropY
                        // together.
                        BlockIconView currentBlock = railBlocks.get(index);
                        currentBlock.setY(dropY);
                        for (int i = 0; i < blocks.size(); i++) {
                            blocks.get(i).setY(dropY);
                        }

                        float top = blockYPositions[index];
                        float currentY = railBlocks.get(index).getY();
                        // The integer division runs before the multiply: a 105 px row gives 105 /
                        // 10 * 7 = 70. The row must therefore be more than 70 px away from its
                        // slot's Y in blockYPositions before it swaps.
                        float swapThreshold = railBlocks.get(index).getHeight() / 10 * 7;

                        boolean swap = Math.abs(top - currentY) > swapThreshold;

                        if (swap) {
                            if (currentY > top) {
                                // Downward swaps stop at slot 7, so a row there never moves
                                // further down.
                                if (index >= 7)
                                    return true;

                                // The first pass has i equal to index and does nothing. The second
                                // swaps with the row below and breaks, so one move event moves the
                                // row at most one slot.
                                for (int i = index; index < 8; i++) {
                                    if (index != i) {
                                        BlockIconView aBlock = railBlocks.get(index);
                                        BlockIconView bBlock = railBlocks.get(index + 1);
                                        // The row below takes over the dragged row's old slot Y,
                                        // while the dragged row keeps following the finger.
                                        bBlock.setY(blockYPositions[index]);
                                        for (int j = 0; j < bBlock.blocks.size(); j++) {
                                            bBlock.blocks.get(j).setY(blockYPositions[index]);
                                        }

                                        // This is the grid's own map object for the lower row, not
                                        // a copy, and it is null when that row has no entry.
                                        bBlock.rectMap = BlockMover.blockGrid.get(bBlock.index);

                                        // The dragged row's rects are added into its rectMap,
                                        // which is created when missing but never cleared, so it
                                        // keeps keys from earlier swaps.
                                        if (aBlock.rectMap == null)
                                            aBlock.rectMap = new HashMap<>();

                                        for (int key : BlockMover.blockGrid.keySet()) {
                                            HashMap<Integer, Rect> row = BlockMover.blockGrid.get(key);

                                            if (aBlock.index == key && row != null) {
                                                for (int blockKey : row.keySet()) {
                                                    aBlock.rectMap.put(blockKey, row.get(blockKey));
                                                }
                                            } else if (bBlock.index == key && row != null) {
                                                for (int blockKey : row.keySet()) {
                                                    bBlock.rectMap.put(blockKey, row.get(blockKey));
                                                }
                                            }
                                        }


                                        // After these three lines the grid holds the lower row's
                                        // rects under the upper slot. The dragged row's rects live
                                        // only in aBlock.rectMap until ACTION_UP stores them under
                                        // its final slot.
                                        BlockMover.blockGrid.remove(aBlock.index);
                                        BlockMover.blockGrid.remove(bBlock.index);
                                        BlockMover.blockGrid.put(aBlock.index, bBlock.rectMap);

                                        // The lower row takes the old slot number, and the dragged
                                        // row's index advances by one. Both railBlocks entries are
                                        // rewritten to match.
                                        bBlock.index = index;
                                        railBlocks.set(index, bBlock);

                                        index = index + 1;
                                        railBlocks.set(index, aBlock);

                                        // Tells ACTION_UP to write rectMap back into the grid.
                                        swapped = true;
                                        break;
                                    }
                                }
                            } else if (top > currentY) {
                                // When this slot's Y in blockYPositions is 0, the row does not
                                // move further up.
                                if (top == 0)
                                    return true;

                                // This mirrors the downward case. The second pass swaps with the
                                // row above, the upper row moves down to this slot's Y and index
                                // drops by one.
                                for (int i = index; index >= 0; i--) {
                                    if (index != i) {
                                        BlockIconView aBlock = railBlocks.get(index);
                                        BlockIconView bBlock = railBlocks.get(index - 1);

                                        bBlock.setY(blockYPositions[index]);
                                        for (int j = 0; j < bBlock.blocks.size(); j++) {
                                            bBlock.blocks.get(j).setY(blockYPositions[index]);
                                        }

                                        bBlock.rectMap = BlockMover.blockGrid.get(bBlock.index);

                                        if (aBlock.rectMap == null)
                                            aBlock.rectMap = new HashMap<>();

                                        for (int key : BlockMover.blockGrid.keySet()) {
                                            HashMap<Integer, Rect> row = BlockMover.blockGrid.get(key);

                                            if (aBlock.index == key && row != null) {
                                                for (int blockKey : row.keySet()) {
                                                    aBlock.rectMap.put(blockKey, row.get(blockKey));
                                                }
                                            } else if (bBlock.index == key && row != null) {
                                                for (int blockKey : row.keySet()) {
                                                    bBlock.rectMap.put(blockKey, row.get(blockKey));
                                                }
                                            }
                                        }

                                        BlockMover.blockGrid.remove(aBlock.index);
                                        BlockMover.blockGrid.remove(bBlock.index);
                                        // As in the downward case, the grid now holds the upper
                                        // row's rects under the lower slot, and the dragged row's
                                        // rects wait in rectMap.
                                        BlockMover.blockGrid.put(aBlock.index, bBlock.rectMap);

                                        bBlock.index = index;
                                        railBlocks.set(index, bBlock);

                                        index = index - 1;
                                        railBlocks.set(index, aBlock);

                                        swapped = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Smooth scrolling is turned off by each move and is turned back on here.
                    scrollVertical.setSmoothScrollingEnabled(true);
                    if (action == MotionEvent.ACTION_CANCEL) {
                        MaunziLogger.logInfo("BlockIcon ACTION_CANCEL");
                    } else {
                        MaunziLogger.logInfo("BlockIcon ACTION_UP");
                    }

                    // Pass-through listeners replace the consuming ones, so the three scroll
                    // containers scroll again.
                    scrollHorizontal.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });

                    scrollVertical.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });

                    listButtonsScroll.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });

                    cubeIconRow.requestDisallowInterceptTouchEvent(false);

                    // Only a drag with at least one swap writes rectMap back. Without a swap, this
                    // row's grid entry was never removed.
                    if (rectMap != null && swapped) {
                        BlockMover.blockGrid.put(index, rectMap);
                    }

                    // Snaps the row and its blocks to the Y of the slot they ended in.
                    railBlocks.get(index).setY(blockYPositions[index]);
                    for (int i = 0; i < blocks.size(); i++) {
                        blocks.get(i).setY(blockYPositions[index]);
                    }

                    for (int i = 0; i < railBlocks.size(); i++) {
                        BlockIconView currentBlock = railBlocks.get(i);
                        currentBlock.setZ(0);
                        for (int j = 0; j < currentBlock.blocks.size(); j++) {
                            currentBlock.blocks.get(j).setZ(0);
                        }
                    }

                    // Z was reset to 0 above. Every typed rail now gets its handle back and Z 1,
                    // while rails whose tag starts with "empty" keep the handle hidden.
                    for (int i = 0; i < railBlocks.size(); i++) {
                        BlockIconView currentBlock = railBlocks.get(i);
                        String cubeTag = currentBlock.getTag().toString().split("_")[0];
                        if (!cubeTag.equalsIgnoreCase("empty")) {
                            currentBlock.reorderHandle.setVisibility(VISIBLE);
                            currentBlock.setZ(1);
                            currentBlock.setClickable(false);
                        } else {
                            currentBlock.reorderHandle.setVisibility(INVISIBLE);
                        }
                    }

                    swapped = false;
                    break;
                // Pointer actions keep their pointer-index bits in getAction, so they fall through
                // to this branch and clear swapped as well.
                default:
                    swapped = false;
                    break;
            }
            // After UP or CANCEL the event is reported as not consumed.
            return false;
        }
    }

    /**
     * True once a reorder drag has swapped at least once. It is read and cleared at ACTION_UP and
     * also cleared by any action not listed in the switch.
     */
    private boolean swapped = false;

    /**
     * Turns a drag of this rail into a new board block. ACTION_DOWN leaves a replacement rail in
     * the row and moves the touched view into newElementLayout. ACTION_MOVE keeps it under the
     * finger, and ACTION_UP places a block only when it lands in this rail's own row to the right
     * of the rail column.
     */
    private class DragTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any playState other than 2 stops the drag from starting. A warning shows, and 1500
            // ms later stopAllButton is clicked, the alert is blanked and hidden, and the action
            // bar returns.
            if (BlockCodingActivity.playState != 2) {
                BlockCodingActivity.showDeleteAlert(R.drawable.icon_warn,
                        getContext().getString(R.string.alert_playing_edit_title),
                        getContext().getString(R.string.alert_playing_edit_subtitle),
                        ContextCompat.getColor(getContext(), R.color.alert_exclamation), true);

                alertView.setButtonVisibility(INVISIBLE, INVISIBLE, INVISIBLE);

                BlockCodingActivity.alertView.setVisibility(VISIBLE);

                // The action bar stays hidden while the warning is up; the delayed runnable shows
                // it again.
                BlockCodingActivity.actionBar.hide();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BlockCodingActivity.stopAllButton.performClick();
                        BlockCodingActivity.showDeleteAlert(R.drawable.icon_warn,
                                "",
                                "",
                                0, false);

                        BlockCodingActivity.actionBar.show();
                        BlockCodingActivity.alertView.setVisibility(GONE);
                    }
                }, 1500);
                return true;
            }

            // Consumed without effect while block editing or full edit mode is on.
            if (blockEditing)
                return true;

            if (BlockCodingActivity.editing)
                return true;

            // Starting a drag first closes an open picker and unlocks editing.
            if (tempCubesLayout.getVisibility() == VISIBLE) {
                setViewOut(tempCubesLayout);
                setEditLocked(false);
            }

            // Read again on every event, so it always holds this view's current tag.
            draggedTag = (String) getTag();
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // 부모 뷰 저장
                    parentLayout = (ViewGroup) v.getParent();
                    parentLayout.requestDisallowInterceptTouchEvent(true);
                    // The touched rail leaves its row. createRail builds a new rail with the same
                    // tag, which also becomes the rail field, and it goes back into the same
                    // parent so the row is not blank while v is dragged.
                    parentLayout.removeView(v);

                    RelativeLayout newView = createRail(String.valueOf(getTag()), false);

                    // Once applyRailStyle has run before, the replacement rail also gets a label
                    // and the edit styling, which relabels it through updateLabel.
                    if (editing) {
                        label = new TextView(getContext());
                        label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                        label.setTextAlignment(TEXT_ALIGNMENT_CENTER);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );

                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        params.bottomMargin = 2;

                        label.setLayoutParams(params);

                        newView.addView(label);
                        applyRailStyle(draggedTag);
                    }

                    parentLayout.addView(newView);

                    // The dot layer is shown for the drag unless a column is highlighted.
                    if (!columnHighlighted)
                        dotLayer.setVisibility(VISIBLE);

                    // v is reparented into newElementLayout so it can move freely over the board.
                    newElementLayout.addView(v);
                    // The offsets and the preview block are computed only while pendingBlock is
                    // null; later drags reuse the earlier offsets.
                    if (pendingBlock == null) {
                        touchOffsetX = (int) v.getX() - (int) event.getX();
                        touchOffsetY = (int) v.getY() - (int) event.getY();

                        // 드래그된 블록 데이터 획득 및 생성
                        pendingBlock = createBlock(draggedTag, -touchOffsetX, -touchOffsetY, -1);
                    }

                    // -1 marks the start point as unrecorded, and the fall-through into
                    // ACTION_MOVE records it at once.
                    downX = -1;
                    downY = -1;
                    firstMove = true;

                    // Starts the long-press timer. Moving past 10 px, lifting the finger or a
                    // cancel removes it.
                    handler.postDelayed(longPressRunnable, longPressDelay);

                    // 누른 위치로 바로 이동하도록 ACTION_MOVE 처리로 이어짐
                case MotionEvent.ACTION_MOVE:
                    // Raw screen position plus the grab offset.
                    int currentTouchX = (int) event.getRawX() + touchOffsetX;
                    int currentTouchY = (int) event.getRawY() + touchOffsetY;

                    if (downX == -1) {
                        downX = currentTouchX;
                        downY = currentTouchY;
                    }

                    int dy = downY - currentTouchY;
                    int dx = downX - currentTouchX;

                    // Leaving the 10 px box cancels the long press. The first time, the two hint
                    // layers appear at this row's slot Y less half the icon margin: a slot Y of
                    // 300 with a 16 px margin puts them at 292.
                    if (dx > 10 || dx < -10 || dy > 10 || dy < -10) {
                        handler.removeCallbacks(longPressRunnable);

                        if (firstMove) {
                            int halfMargin = v.getResources().getDimensionPixelSize(R.dimen.iv_block_icon) / 2;
                            verticalHintingBoard.setVisibility(VISIBLE);
                            verticalHintingBoard.setY(blockYPositions[index] - halfMargin);
                            realignmentHintingLayout.setVisibility(VISIBLE);
                            realignmentHintingLayout.setY(blockYPositions[index] - halfMargin);
                            firstMove = false;
                        }

                    }

                    // 뷰 위치 업데이트
                    if (appBar.getY() < 0)
                        v.setY(currentTouchY - getHeight() / 2 + appBar.getHeight());
                    else
                        v.setY(currentTouchY - getHeight() / 2);

                    // X keeps the grab offset. Y, set above, is centred on the finger and shifted
                    // by the app bar height when the app bar has scrolled above the top.
                    v.setX(currentTouchX);
                    break;

                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressRunnable);

                    if (!columnHighlighted)
                        dotLayer.setVisibility(INVISIBLE);

                    verticalHintingBoard.setVisibility(INVISIBLE);
                    realignmentHintingLayout.setVisibility(INVISIBLE);

                    // The scroll offsets turn the view's on-screen position into board
                    // coordinates.
                    int scrollXHorizontal = scrollHorizontal.getScrollX();
                    int scrollYVertical = scrollVertical.getScrollY();

                    int layHeight = getResources().getDimensionPixelSize(R.dimen.lay_show_time);
                    parentLayout.requestDisallowInterceptTouchEvent(false);

                    // v is removed and not re-added; the replacement rail from ACTION_DOWN stays
                    // in the row.
                    newElementLayout.removeView(v);

                    // The drop row comes from the view's Y plus the vertical scroll, less the
                    // lay_show_time height.
                    int dropRow = BlockMover.toRow(scrollYVertical + v.getY() - layHeight);
                    int railHeight = v.getResources().getDimensionPixelSize(R.dimen.icon_rail_height);
                    int iconMarginVertical = v.getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
                    // Top of the row in board pixels: each row is one rail height plus the icon
                    // margin above and below it. Row 2 with a 100 px rail and a 10 px margin gives
                    // 2 * 100 + 10 * 2 * 2 = 240.
                    int cellY = (dropRow * railHeight) + (iconMarginVertical * dropRow * 2);

                    // A drop in another row places nothing and returns before fillEmptySlots and
                    // showPlayButtonIfBlocks run.
                    if (index != dropRow)
                        return true;

                    int blockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                    // Column under the view's left edge, counted from the board's scroll origin: X
                    // 450, scrollX 300 and 100 px blocks give column 7.
                    int startTime = ((int) v.getX() + scrollXHorizontal) / blockWidth;
                    startTime = startTime * 1000 / 1000;

                    // A block is made only when the view's X lies beyond the width of the rail's
                    // parent and the column is 30 or less. With a 200 px parent, the same drop
                    // gives cellBlockX 450 + 300 - 200 = 550.
                    if (v.getX() > parentLayout.getWidth() && startTime <= 30) {
                        int cellBlockX = (int) v.getX() + scrollXHorizontal - parentLayout.getWidth();
                        // createBlock also updates gridX and gridY, which the collision rect below
                        // reads, so this call must come first.
                        pendingBlock = createBlock(draggedTag, cellBlockX, cellY, -1);

                        Rect rect;
                        String cubeType = getTag().toString().split("_")[0];
                        // Rotation and angle blocks are checked as two block widths wide; every
                        // other type is checked as a square one rail height on each side.
                        if (cubeType.equalsIgnoreCase("angle") || cubeType.equalsIgnoreCase("rotation")) {
                            int width = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                            rect = new Rect(gridX, gridY, gridX + (width * 2), gridY + railHeight);
                        } else {
                            rect = new Rect(gridX, gridY, gridX + railHeight, gridY + railHeight);
                        }

                        // A colliding drop only logs and discards the block; fillEmptySlots and
                        // showPlayButtonIfBlocks below still run.
                        if (BlockMover.hasCollision(rect)) {
                            MaunziLogger.logInfo("충돌발생 블럭생성 안함");
                        } else {
                            pendingBlock.commitCollision();
                            pendingBlock.updateCollision();
                            pendingBlock.createDeleteButton();

                            if (blocks == null)
                                blocks = new ArrayList<>();

                            // The block is added to the board before registerBlock files it under
                            // the rail with the matching tag. updateWarnFlags then decides which
                            // of the branches below runs.
                            boardLayout.addView(pendingBlock);
                            registerBlock(pendingBlock);
                            BlockCodingActivity.updateWarnFlags(pendingBlock.getTag().toString(), "");

                            // warnFlags[2] takes the block back off the board and its rail before
                            // the dialog, while warnFlags[1] shows the dialog and keeps it. Both
                            // return early and skip the slot refill below.
                            if (BlockCodingActivity.warnFlags[2]) {
                                boardLayout.removeViewInLayout(pendingBlock);
                                blocks.remove(pendingBlock);
                                BlockCodingActivity.showWarnDialog();
                                return false;
                            } else if (BlockCodingActivity.warnFlags[1]) {
                                BlockCodingActivity.showWarnDialog();
                                return false;
                            } else {
                                // The timeline grows only when the block's column reaches or
                                // passes the current total. Column 5 (counted from 1) gives 5000 ms
                                // wherever in the cell the icon is dropped, and a rotation or angle
                                // block adds 1000 ms, showing "6s".
                                int width = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                                int rightEdge = cellBlockX + width;
                                int duration_ms = rightEdge / width;
                                duration_ms = duration_ms * 1000;

                                if (BlockProgressView.totalDuration <= duration_ms) {
                                    BlockProgressView.totalDuration = duration_ms;
                                    if (getTag().toString().split("_")[0].equalsIgnoreCase("rotation")) {
                                        BlockProgressView.totalDuration += 1000;
                                    } else if (getTag().toString().split("_")[0].equalsIgnoreCase("angle")) {
                                        BlockProgressView.totalDuration += 1000;
                                    }
                                }
                                // Shown in whole seconds, so 6000 becomes "6s".
                                timeText.setText(BlockProgressView.totalDuration / 1000 + "s");
                            }
                        }
                    }

                    // Runs after every drop in this rail's own row that did not return early,
                    // whether or not a block was placed.
                    fillEmptySlots();
                    showPlayButtonIfBlocks();

                    longPressed = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel removes the floating view without placing a block and leaves the
                    // replacement rail in the row.
                    handler.removeCallbacks(longPressRunnable);
                    if (!columnHighlighted)
                        dotLayer.setVisibility(INVISIBLE);

                    parentLayout.requestDisallowInterceptTouchEvent(false);
                    newElementLayout.removeView(v);
                    fillEmptySlots();
                    showPlayButtonIfBlocks();

                    verticalHintingBoard.setVisibility(INVISIBLE);
                    realignmentHintingLayout.setVisibility(INVISIBLE);

                    break;
            }
            return true;
        }
    }

    /**
     * Last block built for a drag. Once set it stays non-null, so later ACTION_DOWNs skip
     * recomputing the grab offsets.
     */
    BlockView pendingBlock;
    /**
     * Tag of this rail, taken on every drag event and passed to createBlock and applyRailStyle.
     */
    private String draggedTag;

    /**
     * Builds a block view for the type prefix of tag at cellBlockX, cellY. A widthPx of -1 means
     * default width (one cell, or two for rotation and angle); any other value is the width in
     * pixels. Also updates gridX and gridY.
     */
    private BlockView createBlock(String tag, int cellBlockX, int cellY, int widthPx) {
        BlockView blockView = new BlockView(getContext());

        boolean isTwoCells = false;

        blockView.setTag(tag);
        // Every block reports to the shared blockListener.
        blockView.controller.setListener(blockListener);

        // Only the prefix before "_" selects the styling; an unknown prefix keeps the BlockView
        // defaults.
        String[] arr = tag.split("_");
        switch (arr[0]) {
            case "rotation":
                blockView.blockLayout.setBackgroundResource(R.drawable.key_rotation_e);
                blockView.controller.resizable = false;
                blockView.setFirstValue(-1, "0");
                ((RelativeLayout) blockView.findViewById(R.id.lay_block_info_1)).setBackgroundResource(R.drawable.bg_block_info_rotation_u);

                blockView.controller.firstValue = "0";
                isTwoCells = true;
                break;
            case "angle":
                blockView.blockLayout.setBackgroundResource(R.drawable.key_angle_e);
                blockView.controller.resizable = false;
                blockView.setFirstValue(-1, "0");
                ((RelativeLayout) blockView.findViewById(R.id.lay_block_info_1)).setBackgroundResource(R.drawable.bg_block_info_angle);

                blockView.controller.firstValue = "0";
                isTwoCells = true;
                break;
            case "motor":
                blockView.blockLayout.setBackgroundResource(R.drawable.key_motor_e);
                blockView.controller.resizable = true;
                blockView.setValues("0", "0");
                ((RelativeLayout) blockView.findViewById(R.id.lay_block_info_1)).setBackgroundResource(R.drawable.bg_block_info_motor_w);

                break;
            case "turn":
            case "sound":
                // "turn" and "sound" share one style, set on the block view itself instead of
                // blockLayout, and leave resizable as it was.
                blockView.setBackgroundResource(R.drawable.key_sound_e);
                break;
            case "lighting":
                blockView.blockLayout.setBackgroundResource(R.drawable.key_lighting_e);
                blockView.controller.resizable = false;
                ((RelativeLayout) blockView.findViewById(R.id.lay_block_info_1)).setBackgroundResource(lightOn ? R.drawable.bg_block_info_lighting_on : R.drawable.bg_block_info_lighting_off);
                // Uses the current lightOn and then flips it. With lightOn false, the first block
                // gets the off background and display icon, and the next gets the on ones.
                blockView.setFirstValue(lightOn ? R.drawable.icon_light_on_s : R.drawable.icon_light_display_n, "");

                blockView.controller.lightOn = lightOn;

                lightOn = !lightOn;

                break;
            case "cannon":
                blockView.blockLayout.setBackgroundResource(R.drawable.key_cannon_e);
                blockView.controller.resizable = false;
                blockView.setFirstValue(-1, "1");
                ((RelativeLayout) blockView.findViewById(R.id.lay_block_info_1)).setBackgroundResource(R.drawable.bg_block_info_cannon);
                break;
        }

        // gridSize uses the same block-width dimension, so each cell is exactly one block wide.
        int width = getResources().getDimensionPixelSize(R.dimen.board_block_width);
        int height = getResources().getDimensionPixelSize(R.dimen.board_block_height);
        int margin = getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        int gridSize = getResources().getDimensionPixelSize(R.dimen.board_block_width);

        Rect rect;
        // The block's own cells: from the snapped left, as wide as the block, one row high.
        int left = cellBlockX / gridSize * gridSize;

        // 두 칸짜리 블록은 폭을 두 배로 사용
        if (isTwoCells) {
            // The doubled width feeds the rect and the ghost outline, and also setSize when
            // widthPx is -1. An explicit widthPx still sizes the view, but the rect stays two
            // cells wide.
            width *= 2;
            rect = new Rect(left, cellY, left + width, cellY + height);
        } else
            rect = new Rect(left, cellY, left + (widthPx == -1 ? width : widthPx), cellY + height);

        // 크기/위치 설정
        if (widthPx == -1)
            blockView.setSize(width - (margin * 2), height + (margin * 2));
        else {
            // The view is inset by the margin on each side horizontally and grows by it
            // vertically. A widthPx of 300 with a 5 px margin and an 80 px height gives a 290 by
            // 90 view.
            blockView.setSize(widthPx - (margin * 2), height + (margin * 2));
        }


        // 그리드 스냅
        gridX = (cellBlockX / gridSize) * gridSize;
        // gridX and gridY are fields so DragTouchListener can read the last snapped position.
        // gridX is cellBlockX rounded down to a cell, so 550 with 100 px cells gives 500.
        gridY = cellY;

        blockView.setPosition(gridX, gridY);

        // The hidden ghost outline and scale icon, and the OVERLAY tint, are added only when the
        // block's cells are free of collisions.
        if (!BlockMover.hasCollision(rect)) {
            blockView.controller.ghostLayout.setBackgroundResource(R.drawable.roundbox_bg_line_w_block);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width - (margin * 2), height);
            layoutParams.addRule(CENTER_IN_PARENT);
            blockView.controller.ghostLayout.setLayoutParams(layoutParams);
            blockView.addView(blockView.controller.ghostLayout);
            blockView.controller.ghostLayout.setVisibility(INVISIBLE);

            blockView.controller.ghostIcon.setBackgroundResource(R.drawable.img_scale);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams1.addRule(CENTER_VERTICAL);
            layoutParams1.addRule(ALIGN_PARENT_RIGHT);
            blockView.controller.ghostIcon.setLayoutParams(layoutParams1);
            blockView.addView(blockView.controller.ghostIcon);
            blockView.controller.ghostIcon.setVisibility(INVISIBLE);

            ((RelativeLayout) blockView.findViewById(R.id.lay_block_info_1)).getBackground().setColorFilter(getResources().getColor(R.color.edit_overlay), PorterDuff.Mode.OVERLAY);
            ((RelativeLayout) blockView.findViewById(R.id.lay_block_info_2)).getBackground().setColorFilter(getResources().getColor(R.color.edit_overlay), PorterDuff.Mode.OVERLAY);
        }

        return blockView;
    }

    /**
     * Top-left of the last block createBlock built, in board pixels.
     */
    private int gridX;
    private int gridY;

    /**
     * Restyles rail and railBackground from the tag prefix, so both must already exist. "empty"
     * touches only rail, and an unknown prefix changes nothing.
     */
    public void setCubeImage(String tag) {
        String[] strList = tag.split("_");

        switch (strList[0]) {
            case "rotation":
                rail.setBackgroundResource(R.drawable.icon_cuberail_rotation_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_rotation_d);
                break;
            case "angle":
                rail.setBackgroundResource(R.drawable.icon_cuberail_angle_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_angle_d);
                break;
            case "motor":
                rail.setBackgroundResource(R.drawable.icon_cuberail_motor_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_motor_d);
                break;
            case "lighting":
                rail.setBackgroundResource(R.drawable.icon_cuberail_lighting_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_lighting_d);
                break;
            case "cannon":
                rail.setBackgroundResource(R.drawable.icon_cuberail_cannon_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_cannon_d);
                break;
            case "empty":
                rail.setBackgroundResource(R.drawable.icon_cuberail_new);
                break;
        }
    }

    /**
     * Builds this rail's children in order: reorder handle, rail with its label, railBackground
     * over the rail, then the delete button. Later children draw above earlier ones unless Z says
     * otherwise.
     */
    protected void setIcon(String tag) {
        String[] arr = tag.split("_");

        // An empty rail clears its blocks and is retagged "empty_" plus a count of cubeIconRow
        // children that are empty or have an empty-string tag. Children tagged "motor_0",
        // "empty_1" and "" give "empty_2", and every child must carry a tag because toString is
        // called on each.
        if (arr[0].equalsIgnoreCase("empty")) {

            if (blocks != null)
                blocks.clear();
            else
                blocks = new ArrayList<>();

            int cnt = 0;
            for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
                String childTag = cubeIconRow.getChildAt(i).getTag().toString();

                if (!childTag.equalsIgnoreCase("")) {
                    if (childTag.split("_")[0].equalsIgnoreCase("empty")) {
                        cnt++;
                    }
                } else {
                    cnt++;
                }
            }

            setTag(tag.split("_")[0] + "_" + String.format("%d", cnt));
        } else {
            setTag(tag);
        }

        // The handle is a btn_delete-sized square at the right edge and starts hidden;
        // ReorderTouchListener shows it on typed rails at ACTION_UP.
        reorderHandle = new RelativeLayout(getContext());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.btn_delete),
                getResources().getDimensionPixelSize(R.dimen.btn_delete)
        );

        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.addRule(CENTER_VERTICAL);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
        reorderHandle.setLayoutParams(layoutParams);
        reorderHandle.setVisibility(View.GONE);
        reorderHandle.setBackgroundResource(R.drawable.btn_reorder);
        reorderHandle.setOnTouchListener(new ReorderTouchListener());
        addView(reorderHandle);

        rail = createRail(tag, false);

        label = new TextView(getContext());
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        label.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // updateLabel gives its replacement labels the same id.
        label.setId(R.id.tmpTextView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = 2;

        label.setLayoutParams(params);

        rail.addView(label);
        // railBackground exists by now, because createRail makes it when missing.
        addView(rail);
        addView(railBackground);

        deleteButton = new Button(getContext());
        deleteButton.setBackgroundResource(R.drawable.btn_delete_project);
        // Z 1.2 keeps the delete button above rails that a reorder leaves at Z 1.
        deleteButton.setZ(1.2f);
        RelativeLayout.LayoutParams deleteParam = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.btn_delete),
                getResources().getDimensionPixelSize(R.dimen.btn_delete)
        );
        deleteParam.addRule(ALIGN_PARENT_LEFT);
        deleteButton.setLayoutParams(deleteParam);

        addView(deleteButton);
        deleteButton.setVisibility(INVISIBLE);

        deleteButton.setOnClickListener(new DeleteClickListener());
    }

    /**
     * Replaces the label with a letter from the number after "_" in tagName, so 0 gives "A" and 2
     * gives "C". tagName must be set first, as applyRailStyle does. A non-numeric suffix makes
     * parseInt throw, and with no "_" the new label stays blank.
     */
    public void updateLabel() {
        if (label != null) {
            label.setVisibility(GONE);
            removeView(label);
        }

        label = new TextView(getContext());
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        label.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        label.setId(R.id.tmpTextView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = 2;

        label.setLayoutParams(params);

        rail.addView(label);

        if (tagName.split("_").length > 1)
            label.setText("" + (char) (Integer.parseInt(tagName.split("_")[1]) + 65));
    }

    @SuppressLint("ClickableViewAccessibility")
    RelativeLayout createRail(String tag, boolean isReal) {
        setTag(tag);

        if (!isReal) {
            int margin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
            int width = getResources().getDimensionPixelSize(R.dimen.icon_rail_width);
            int height = getResources().getDimensionPixelSize(R.dimen.icon_rail_height);

            rail = new RelativeLayout(getContext());

            RelativeLayout.LayoutParams params = new LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.setMargins(margin, margin, margin, margin);
            rail.setLayoutParams(params);
            rail.setGravity(RelativeLayout.CENTER_IN_PARENT);
            // Only the exact tag "empty" gets no listener here. Tags such as "empty_2" get the
            // drag listener, which the "empty" case below replaces.
            rail.setOnTouchListener(tag.equals("empty") ? null : new DragTouchListener());
        } else {
            rail.setOnTouchListener(new DragTouchListener());
            rail.setOnClickListener(null);
        }

        if (railBackground == null)
            railBackground = createIconLayout(tag);

        railBackground.setVisibility(GONE);

        switch (tag.split("_")[0]) {
            case "rotation":
                rail.setBackgroundResource(R.drawable.icon_cuberail_rotation_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_rotation_d);
                break;
            case "angle":
                rail.setBackgroundResource(R.drawable.icon_cuberail_angle_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_angle_d);
                break;
            case "motor":
                rail.setBackgroundResource(R.drawable.icon_cuberail_motor_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_motor_d);
                break;
            case "lighting":
                rail.setBackgroundResource(R.drawable.icon_cuberail_lighting_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_lighting_d);
                break;
            case "cannon":
                rail.setBackgroundResource(R.drawable.icon_cuberail_cannon_n);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_cannon_d);
                break;
            case "empty":
                rail.setBackgroundResource(R.drawable.icon_cuberail_new);
                // Empty rails react to a tap, not a drag. ACTION_DOWN stores the raw Y in the
                // static dragStartY and ACTION_MOVE is consumed, so only a release within 10 px of
                // the start opens the add picker.
                rail.setOnTouchListener(new OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                dragStartY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                float dragDistance = Math.abs(dragStartY - event.getRawY());

                                if (dragDistance < 10) {
                                    if (blockEditing)
                                        return true;

                                    instance.refreshAddButtons();

                                    int bottomMost = getScreenSize(activity).y;

                                    float viewShowPositionY = event.getRawY();
                                    // pickerHeight holds the picker's full height. The picker opens
                                    // at the touch Y unless its bottom would pass the screen
                                    // bottom, in which case it is pinned there.
                                    int pickerHeight = tempCubesLayout.getHeight();

                                    // With a 2000 px screen bottom, a 600 px picker and a touch at
                                    // 1600, 2200 passes 2000, so the picker is set to 1400.
                                    if (pickerHeight + viewShowPositionY > bottomMost)
                                        tempCubesLayout.setY(bottomMost - tempCubesLayout.getHeight());
                                    else
                                        tempCubesLayout.setY(viewShowPositionY);

                                    tempCubesLayout.setVisibility(VISIBLE);
                                    // Records which empty rail the picker will fill, then hides
                                    // the play and stop controls and locks editing.
                                    selectedCubeTag = getTag().toString();
                                    BlockCodingActivity.playStopLayout.setVisibility(GONE);
                                    setEditLocked(true);
                                } else {
                                    return false;
                                }
                                // Both branches return false, leaving the up event unconsumed.
                                return false;
                            case MotionEvent.ACTION_MOVE:
                                return true;
                        }
                        return false;
                    }
                });

                break;
            case "turn":
                rail.setBackgroundResource(R.drawable.icon_ratate);
                break;
            case "sound":
                rail.setBackgroundResource(R.drawable.icon_sound);
                break;
        }

        return rail;
    }

    /**
     * Gives railBackground the same size, margins and centring as a rail so it sits exactly over
     * it; the view is stored in the field as well as returned.
     */
    RelativeLayout createIconLayout(String tag) {
        railBackground = new RelativeLayout(getContext());

        int margin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
        int width = getResources().getDimensionPixelSize(R.dimen.icon_rail_width);
        int height = getResources().getDimensionPixelSize(R.dimen.icon_rail_height);

        RelativeLayout.LayoutParams params = new LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(margin, margin, margin, margin);
        railBackground.setLayoutParams(params);
        railBackground.setGravity(RelativeLayout.CENTER_IN_PARENT);

        return railBackground;
    }

    /**
     * Edit-mode styling. It sets editing, gives typed rails their "_t" drawables and turns an
     * empty rail into a click target for the picker, then stores tag in tagName before updateLabel
     * reads it.
     */
    void applyRailStyle(String tag) {
        editing = true;
        switch (tag.split("_")[0]) {
            case "rotation":
                rail.setBackgroundResource(R.drawable.icon_cuberail_rotation_t);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_rotation_d);
                break;
            case "angle":
                rail.setBackgroundResource(R.drawable.icon_cuberail_angle_t);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_angle_d);
                break;
            case "motor":
                rail.setBackgroundResource(R.drawable.icon_cuberail_motor_t);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_motor_d);
                break;
            case "lighting":
                rail.setBackgroundResource(R.drawable.icon_cuberail_lighting_t);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_lighting_d);
                break;
            case "cannon":
                rail.setBackgroundResource(R.drawable.icon_cuberail_cannon_t);
                railBackground.setBackgroundResource(R.drawable.icon_cuberail_cannon_d);
                break;
            case "empty":
                rail.setBackgroundResource(R.drawable.icon_cuberail_new);
                rail.setOnTouchListener(null);
                // For empty rails the touch listener is removed. A click opens the picker at the
                // rail's Y and scrolls to the bottom; 50 ms later it scrolls on by the picker's
                // height and hides the play and stop controls.
                rail.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        instance.refreshAddButtons();
                        tempCubesLayout.setY(v.getY());
                        selectedCubeTag = v.getTag().toString();
                        tempCubesLayout.setVisibility(VISIBLE);
                        setEditLocked(true);
                        scrollVertical.fullScroll(View.FOCUS_DOWN);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollVertical.setScrollY(scrollVertical.getScrollY() + tempCubesLayout.getHeight());
                                BlockCodingActivity.playStopLayout.setVisibility(GONE);
                            }
                        }, 50);
                    }
                });
                break;
            case "turn":
                rail.setBackgroundResource(R.drawable.icon_ratate);
                break;
            case "sound":
                rail.setBackgroundResource(R.drawable.icon_sound);
                break;
        }

        tagName = tag;
        updateLabel();
    }

    /**
     * Finds the rail in railBlocks whose tag equals the block's tag, ignoring case. The loop does
     * not stop at a match, so the last matching rail wins, and nothing happens when no rail
     * matches.
     */
    public void registerBlock(BlockView block) {
        boolean success = false;
        BlockIconView targetBlockIconView = null;
        for (int i = 0; i < railBlocks.size(); i++) {

            if (railBlocks.get(i).getTag().toString().equalsIgnoreCase(block.getTag().toString())) {
                targetBlockIconView = railBlocks.get(i);
            }

        }

        if (targetBlockIconView == null)
            return;

        ArrayList<BlockView> blocks = targetBlockIconView.blocks != null ? targetBlockIconView.blocks : new ArrayList<>();

        // Null slots in the list receive block; it is appended only when no slot is null.
        for (int i = 0; i < blocks.size(); i++) {
            if(blocks.get(i) == null) {
                blocks.set(i, block);
                success = true;
            }
        }

        if(!success) {
            blocks.add(block);
        }
    }

    /**
     * Rebuilds a saved block whose pixel width is stopX - startX, so 200 to 500 gives 300. It is
     * committed, registered and added like a dropped block, then given its stored values, but
     * without a collision check or warn checks.
     */
    public void addBlock(String tag, int startX, int stopX, int gridY, int stopY, String val1, String val2) {
        BlockView newBlock = createBlock(tag, startX, gridY, stopX - startX);

        newBlock.commitCollision();
        newBlock.updateCollision();
        newBlock.createDeleteButton();
        registerBlock(newBlock);

        boardLayout.addView(newBlock);

        // Lighting values may arrive as "0"/"1" or "false"/"true". They pick the off or on
        // drawable and set controller.lightOn, and val2 becomes controller.hsl.
        if (tag.split("_")[0].equalsIgnoreCase("lighting")) {

            if (val1.equalsIgnoreCase("0"))
                val1 = "false";

            else if (val1.equalsIgnoreCase("1"))
                val1 = "true";

            ((RelativeLayout) newBlock.findViewById(R.id.lay_block_info_1))
                    .setBackgroundResource(val1.equals("false") ? R.drawable.bg_block_info_lighting_off : R.drawable.bg_block_info_lighting_on);

            newBlock.setFirstValue(val1.equals("false") ? R.drawable.icon_light_display_n : R.drawable.icon_light_on_s, "");

            newBlock.controller.lightOn = Boolean.parseBoolean(val1);
            newBlock.controller.hsl = val2;
        } else if (tag.split("_")[0].equalsIgnoreCase("motor")) {
            newBlock.setValues(val1, val2);
        } else {
            newBlock.setFirstValue(-1, val1);
        }
    }
}
