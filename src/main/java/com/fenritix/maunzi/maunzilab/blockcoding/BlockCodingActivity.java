/*
 * Runs a block-coding screen where eight cube slots each own a horizontal rail of timed blocks on
 * a 30-column board, and a text coding view can be converted to and from those rails. Screen state
 * sits in static fields that onCreate fills and the static helpers read, so none of them may run
 * before onCreate. Start-up is a chain of delays: 500 ms after onCreate the timeline grid is
 * built, slot names are loaded and the icon row is made, and the last dashed line posted by
 * buildTimeline calls restoreProject, which waits 500 ms more, re-adds saved blocks and sets
 * loaded. Edit mode, the one shared AlertView and playback are coordinated through flags
 * (blockEditing, editing, warnShown, exitPending, deleteAllPending, playState) that the listener
 * classes check in a fixed order. Playback sends packets through bleManager while TimeAnimation
 * drives the clock and resets the play bar once the elapsed time equals
 * BlockProgressView.totalDuration.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.bluetooth.BluetoothView;
import com.fenritix.maunzi.maunzilab.bluetooth.LastWindowView;
import com.fenritix.maunzi.maunzilab.bluetooth.PacketBuilder;
import com.fenritix.maunzi.maunzilab.bluetooth.ScanListView;
import com.fenritix.maunzi.maunzilab.fitstandmain.ApplicationManuziLAB;
import com.fenritix.maunzi.maunzilab.fitstandmain.BaseActivity;
import com.fenritix.maunzi.maunzilab.util.BleManager;
import com.fenritix.maunzi.maunzilab.util.KeyboardHeightListener;
import com.fenritix.maunzi.maunzilab.util.KeyboardPopupWindow;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;
import com.google.android.material.appbar.AppBarLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as its own listener: onScrollChange keeps the two vertical scroll views together,
 * onLongClick on a slot icon enters edit mode, onTouch handles the board, the max icon and the
 * warn button, onClick handles the two view toggles, and onKeyboardHeightChanged moves the keyword
 * bar.
 */
public class BlockCodingActivity extends BaseActivity implements View.OnScrollChangeListener, View.OnLongClickListener,
View.OnTouchListener, View.OnClickListener, KeyboardHeightListener
{
    public static RelativeLayout realignmentHintingLayout;
    /**
     * EditBlockListener stores the tapped board block here before opening the edit panel for its
     * type; the cannon panel also receives it through its block field.
     */
    public static BlockView selectedBlock;
    public static EditBlockListener blockListener;
    /**
     * True while an alert or a block edit panel is up. showDeleteAlert and showWarnAlert copy
     * their show argument into it and EditBlockListener sets it; while it is true, onLongClick and
     * PlayClickListener return at once.
     */
    public static boolean editing;
    static Toolbar toolbar;
    /**
     * Three warning flags. Index 0 is set by updateCubeList and rebuildSlotsFromCoding when all
     * eight slots hold cubes; indexes 1 and 2 come from updateWarnFlags. updateWarnVisibility
     * counts only 1 and 2, while showWarnDialog shows the message for the highest set index.
     */
    public static boolean[] warnFlags;
    public static ImageView maxIcon;
    public static Button warnButton;
    /**
     * Becomes true at the end of restoreProject; before that updateWarnVisibility returns without
     * touching the warn button.
     */
    public static boolean loaded;
    /**
     * Slot name that the "add" branch of updateCubeList replaces; it is matched against cubeNames
     * and against the tags of railBlocks entries.
     */
    static String selectedCubeTag = "";
    /**
     * Y of each of the eight slot icons, written by collectRailBlocks; repositionBlock and
     * buildRailFromCoding use entry i as the top of every block on slot i's rail.
     */
    public static float[] blockYPositions;
    public static RelativeLayout loadingLayout;
    public static Typeface boldTypeface;
    /**
     * One list per board column, 30 in all, filled by buildBoardColumns with the blocks whose left
     * edge lies in that column. rebuildSlotsFromCoding clears it, so it must already exist by
     * then.
     */
    public static ArrayList<ArrayList> blocksByColumn;
    public static RelativeLayout codingEditLayout;
    public static NestedScrollView codingEditScroll;
    public static CodingEditView codingEditView;
    public static TextView timeText;
    public static AppBarLayout appBar;
    public static TextView cubeCountText;
    public static FrameLayout newElementLayout;
    public static TextView timeText2;
    public static FrameLayout boardLayout;
    public static RelativeLayout autoKeywordLayout;
    public static FrameLayout dotLayer;
    public static TextView tipText;
    public static LinearLayout cubeIconRow;
    /**
     * Alert routing flags, reset to three false values in onCreate. AlertCallback checks index 2
     * first, then 0, then 1; tryGoToRail sets index 0 before showing its warning.
     */
    public static boolean[] warnShown;
    public static LinearLayout tempCubesLayout;
    public static LinearLayout autoKeywordList;
    public static LinearLayout blockIconLayout;
    public static CustomNumKeyboard customNumKeyboard;
    public static RelativeLayout playStopLayout;
    /**
     * Slot icons in slot order, entry i being slot i, each holding its rail's BlockViews in
     * blocks. collectRailBlocks and rebuildSlotsFromCoding refill it; most loops here expect eight
     * non-null entries.
     */
    public static ArrayList<BlockIconView> railBlocks;
    public static BluetoothView bluetoothView;
    public static View alertNoneView;
    public static ScanListView scanListView;
    public static EditText activeEditText;
    public static LastWindowView lastWindowView;
    /**
     * Whether the last height reported by the keyboard popup was positive; onKeyboardHeightChanged
     * sets it.
     */
    public static boolean keyboardVisible;
    public static AlertView alertView;
    /**
     * Slot icon that received the new rail in the last "add" of updateCubeList.
     */
    private static BlockIconView pendingCube;
    public static NestedScrollView scrollVertical;
    /**
     * Off-screen Y last written by setViewOut.
     */
    public static int viewY;
    public static HorizontalScrollView scrollHorizontal;
    protected static BlockProgressView playIndicator;
    public static NestedScrollView listButtonsScroll;
    /**
     * Set first thing in onCreate; static helpers use it for resources, assets and as the context
     * for new views.
     */
    public static BlockCodingActivity instance;
    public static int appBarHeight;
    static View playButton;
    /**
     * Edit-mode flag. onLongClick enters it through enterEditMode(View.VISIBLE); the play button,
     * a board tap and a tap on the icon row leave it. While true, empty slots are disabled and
     * delete and reorder controls are shown.
     */
    public static boolean blockEditing;
    public static ActionBar actionBar;
    public static View stopAllButton;
    /**
     * Playback state: this file assigns 0 when play starts and 2 when it stops, and onCreate
     * starts at 2. TimeAnimation only advances the clock at 0, and EditBlockListener opens panels
     * only at 2.
     */
    public static int playState;
    static LinearLayout playTimeLayout;
    static ImageView timeIcon;
    static TextView playTimeText;
    /**
     * True when fillEmptySlots found at least one block on the board; it decides whether
     * delete-all removes blocks or empties the slots.
     */
    static boolean hasBlocks;
    /**
     * Number of tagged children of boardLayout at the last fillEmptySlots call. The timeline
     * frames are added without a tag and are not counted; when the count is 0, leaving edit mode
     * hides the play button.
     */
    static int blockCountOnBoard;
    /**
     * Reset by fillEmptySlots; it counts non-empty slots, but only while the board holds no
     * blocks.
     */
    static int emptyCount;
    /**
     * Eight slot names in row order, each type_n or empty_n. loadCubeNames fills it from the save
     * or defaults, the "add" and "del" paths of updateCubeList rewrite single entries, and
     * rebuildSlotsFromCoding refills it from the coding view.
     */
    public static ArrayList<String> cubeNames;
    /**
     * Tag of the cube picked for deletion; AlertCallback's delete path and the "del" branch of
     * updateCubeList match slot and block tags against it.
     */
    public static String selectedCubeTagGlobal;
    /**
     * True while one column number is shown black with the dashed guide visible; only that black
     * label can switch it off again.
     */
    static boolean columnHighlighted;
    public static RelativeLayout blockboardLayout;
    public static RelativeLayout verticalHintingBoard;
    Button saveButton;
    private String timeString;
    protected TimeAnimation timeAnimation;
    /**
     * Set by the up button; onBackPressed finishes the activity only while it is true, and
     * AlertCallback reads it to route the unsaved-changes prompt.
     */
    boolean exitPending;
    AlertCallback alertCallback;
    /**
     * Set by DeleteAllListener when the delete-all alert opens and cleared by AlertCallback after
     * either button.
     */
    boolean deleteAllPending;
    RelativeLayout horizontalHintingBoard;
    RelativeLayout railToggleLeft;
    RelativeLayout codingToggleRight;
    private KeyboardPopupWindow keyboardHeightPopup;
    /**
     * Snapshot of the slot tags taken by resetSaveLists during restoreProject; null until then,
     * which makes hasUnsavedChanges report no changes.
     */
    public ArrayList<String> savedCubeNames;
    /**
     * For each snapshot slot, the saved block strings that addSavedBlock filed under it, in
     * saveProject's tag/x/x/y/y/value/value layout.
     */
    public ArrayList<ArrayList<String>> savedBlocks;
    /**
     * How many slots of each type got the duplicate rail style, indexed like typeCounts.
     */
    int[] usedCounts;
    // 정지 패킷 전송 후 대기 시간(ms)
    public int playTimeoutMs = 2000;
    /**
     * Where the last ACTION_DOWN on the board landed; onTouch treats an ACTION_UP within 5 px on
     * both axes as a tap.
     */
    private float touchDownX = 0.0F;
    private float touchDownY = 0.0F;
    /**
     * Slot count per cube type, indexed motor 0, cannon 1, angle 2, rotation 3, lighting 4; a
     * count above 1 gives those slots the duplicate rail style.
     */
    int[] typeCounts = {0, 0, 0, 0, 0};

    /**
     * Launched by PlayClickListener when Bluetooth is off. If the user turns it on and the
     * application still lacks location permission, the coarse location request follows at once.
     */
    ActivityResultLauncher<Intent> enableBtLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK
                    && !((ApplicationManuziLAB) (instance.getApplicationContext())).hasLocationPermission()) {
                // 위치정보권한이 승인되지 않았다면 권한 요청창 띄우기
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10000);
            }
        }
    });

    /**
     * Stops playback from a static context: icon rails are reset, 4 is passed to
     * bleManager.disconnect and the state becomes 2 before the play bar reset runs.
     */
    public static void resetPlayback(String sourceCode) {
        updateBlockIcons(false);
        bleManager.disconnect(4);
        playState = 2;
        // new Handler() binds to the calling thread's looper, so this needs a looper thread, and
        // the view reset runs after the current message finishes.
        new Handler().post(new Runnable() {
            public void run() {
                timeIcon.setVisibility(View.VISIBLE);
                playTimeLayout.setVisibility(View.INVISIBLE);
                playButton.setBackgroundResource(R.drawable.btn_play);
                playIndicator.reset();
                stopAllButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Fits a block to its column and removes other blocks on the same rail that start inside its
     * span. More than 2 shots use double width, and the block is made 2 * margin narrower and taller
     * than the cell.
     */
    public static void repositionBlock(BlockView view, int shots) {
        int blockSize = instance.getResources().getDimensionPixelSize(R.dimen.board_block_width);
        int blockHeight = instance.getResources().getDimensionPixelSize(R.dimen.board_block_height);
        int blockMargin = instance.getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        // More than two shots doubles the width. With width 100, height 60 and margin 5, shots 3
        // gives a cell 200 wide and a view of 190 by 70.
        if (shots > 2) blockSize = blockSize * 2;
        int viewStartX = (int) view.getX();
        int sizefix = blockMargin * 2;
        view.setSize(blockSize - sizefix, blockHeight + sizefix);
        // The block keeps its X but snaps its top to the Y recorded for its slot.
        view.setPosition(viewStartX, (int) blockYPositions[view.getBlockIndex()]);

        int leftX = (int) view.getX();
        int rightX = leftX + blockSize;
        ArrayList<BlockView> blocks = railBlocks.get(view.blockIndex).blocks;
        // Only blocks whose X lies strictly between leftX and rightX are removed. With leftX 200
        // and a 200-wide cell, a block at 300 goes, one at 400 stays, and the block itself stays
        // because its X equals leftX.
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i).getX() > leftX && blocks.get(i).getX() < rightX) {
                blocks.get(i).remove();
            }
        }
    }

    /**
     * Recounts board blocks, pads the icon row up to eight icons with new empty slots, and updates
     * hasBlocks. It also shows the action bar whenever edit mode is off, which is why callers that
     * hid the bar see it come back.
     */
    static void fillEmptySlots() {
        blockCountOnBoard = 0;
        emptyCount = 0;
        for (int i = 0; i < boardLayout.getChildCount(); i++) {
            if (boardLayout.getChildAt(i).getTag() == null) continue;
            blockCountOnBoard++;
        }
        // numCnt numbers only the icons created here. getChildAt returns null past the end, so
        // with six icons present, slots 6 and 7 are added as empty_0 and empty_1.
        for (int i = 0, numCnt = 0; i < 8; i++) {
            RelativeLayout cube = (BlockIconView) cubeIconRow.getChildAt(i);
            if (cube != null && !cube.getTag().equals("empty")) {
                if (blockCountOnBoard == 0) emptyCount++;
            }
            if (cube == null) {
                BlockIconView blockIconView = new BlockIconView(instance);
                blockIconView.setIcon("empty_" + numCnt);
                blockIconView.setEnabled(blockEditing ? false : true);
                blockIconView.index = numCnt;
                cubeIconRow.addView(blockIconView);
                numCnt++;
            }
        }
        if (!blockEditing) actionBar.show();
        if (blockCountOnBoard != 0) hasBlocks = true;
        else hasBlocks = false;
    }

    /**
     * Reads back the string saveProject stored, which is a HashMap's toString: braces stripped,
     * entries split on ',' and each entry on '='. Keys and values are trimmed, so "{time=3,
     * 0=cannon_0/0/90/120/190/5/-1}" gives time → "3" and 0 → the block string. Values must hold
     * no ',' or '='. mapStr must start and end with the braces; "{}" yields one entry mapping ""
     * to "".
     */
    public static HashMap<String, String> parseSaveMap(String mapStr) {
        HashMap<String, String> saveMap = new HashMap<String, String>();

        String body;

        // 앞의 '{', 뒤의 '}'를 빼서 body에 담습니다.
        body = mapStr.substring(1, mapStr.length() - 1);

        for (int j = 0; j < body.split(",").length; j++) {
            String entry = body.split(",")[j];

            String key = entry.split("=")[0];
            // An entry without '=' maps its key to an empty string.
            String val = entry.split("=").length > 1 ? entry.split("=")[1] : "";
            saveMap.put(key.trim(), val.trim());
        }
        return saveMap;
    }

    /**
     * While locked, the three scroll views' listeners return true and swallow the touches that
     * reach them, so they no longer scroll; unlocking installs listeners returning false. Each
     * call replaces the listeners from the previous call, and the board and play bar stay disabled
     * for as long as the lock holds.
     */
    static void setEditLocked(final boolean locked) {
        scrollHorizontal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return locked;
            }
        });
        scrollVertical.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return locked;
            }
        });
        listButtonsScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return locked;
            }
        });
        scrollHorizontal.setClickable(locked ? false : true);
        scrollHorizontal.setFocusable(locked ? false : true);
        blockboardLayout.setEnabled(locked ? false : true);
        playStopLayout.setEnabled(locked ? false : true);
    }

    /**
     * Size of the default display in pixels; setViewOut and setAutoKeywordY place views relative
     * to its height.
     */
    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Any visibility but VISIBLE counts as hidden, including the INVISIBLE that showDeleteAlert
     * and showWarnAlert use to close the alert.
     */
    static boolean isAlertHidden() {
        return alertView.getVisibility() != View.VISIBLE;
    }

    /**
     * Counts blocks on every rail and shows the play button when at least one exists; it never
     * hides the button and does nothing when the button is already visible.
     */
    public static void showPlayButtonIfBlocks() {
        if (playButton.getVisibility() != View.VISIBLE) {
            int count = 0;
            if (railBlocks != null) {
                for (int i = 0; i < railBlocks.size(); i++) {
                    for (int j = 0; j < railBlocks.get(i).blocks.size(); j++) {
                        count++;
                    }
                }
            }
            if (count > 0) playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two passes. First, every non-empty slot icon whose tag matches no entry of
     * bluetoothView.selectedCubes swaps its rail views: showIcon true shows railBackground and
     * hides rail, false does the reverse. Then each board block takes the connected background
     * when the slot icon with the same tag has railBackground visible. Every icon tag must have
     * the form type_n, since the part after '_' is parsed as an integer.
     */
    public static void updateBlockIcons(boolean showIcon) {
        int[] isUseDataLength = BleManager.receivedLengths;
        ArrayList<ArrayList<Integer>> decodedDataSlots = ApplicationManuziLAB.bleManager.decodedValues;
        for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
            View v = cubeIconRow.getChildAt(i);
            String tag = v.getTag().toString();
            String tagName = tag.split("_")[0];
            int tagIndex = Integer.parseInt(tag.split("_")[1]);

            int dataLength;
            ArrayList<Integer> connectedCube = null;
            // Inside the switch, continue moves the for loop on, so empty slots are skipped before
            // the connection check.
            switch (tagName) {
                case "cannon":
                    dataLength = isUseDataLength[4];
                    connectedCube = decodedDataSlots.get(4);
                    break;
                case "rotation":
                    dataLength = isUseDataLength[2];
                    connectedCube = decodedDataSlots.get(2);
                    break;
                case "angle":
                    dataLength = isUseDataLength[1];
                    connectedCube = decodedDataSlots.get(1);
                    break;
                case "empty":
                    continue;
                case "motor":
                    dataLength = isUseDataLength[0];
                    connectedCube = decodedDataSlots.get(0);
                    break;
                case "lighting":
                    dataLength = isUseDataLength[3];
                    connectedCube = decodedDataSlots.get(3);
                    break;
            }
            int cubeConnected = 0;
            // Entries are compared on their part before the first '/', ignoring case: an entry
            // starting "motor_0/" marks the icon tagged motor_0 as connected. Connected icons keep
            // their current rail views.
            if (bluetoothView.selectedCubes != null) {
                for (int seq = 0; seq < bluetoothView.selectedCubes.size(); seq++) {
                    if (tag.equalsIgnoreCase(bluetoothView.selectedCubes.get(seq).split("/")[0])) {
                        cubeConnected = 1;
                    }
                }
            }
            if (cubeConnected == 0) {
                BlockIconView view = (BlockIconView) v;
                View viewShow = showIcon ? view.railBackground : view.rail;
                View viewHide = showIcon ? view.rail : view.railBackground;
                swapVisibility(viewShow, viewHide);
            }
        }
        // Board children without a tag, such as the timeline frames, are skipped; every tagged
        // child is cast to BlockView.
        for (int i = 0; i < boardLayout.getChildCount(); i++) {
            View v = boardLayout.getChildAt(i);
            if (v.getTag() == null) continue;
            String tagName = v.getTag().toString().split("_")[0];
            boolean isConnected = false;
            for (int j = 0; j < cubeIconRow.getChildCount(); j++) {
                if (cubeIconRow.getChildAt(j) instanceof BlockIconView) {
                    BlockIconView icon = ((BlockIconView) cubeIconRow.getChildAt(j));
                    if (v.getTag().toString().equalsIgnoreCase(icon.getTag().toString())) {
                        if (icon.railBackground.getVisibility() == View.VISIBLE) isConnected = true;
                    }
                }
            }
            setBlockBackground(isConnected, (BlockView) v, tagName);
        }
    }

    /**
     * Rebuilds railBlocks as eight slots filled from the BlockIconView children of the icon row in
     * order, recording each icon's Y and renumbering its index. The row must hold no more than
     * eight icons.
     */
    public static void collectRailBlocks() {
        if (railBlocks == null) {
            railBlocks = new ArrayList<>();
            for (int i = 0; i < 8; i++) railBlocks.add(null);
        } else {
            railBlocks.clear();
            for (int i = 0; i < 8; i++) railBlocks.add(null);
        }
        // index advances only on icon children, so with a non-icon child at position 0 the first
        // icon still lands in slot 0.
        for (int i = 0, index = 0; i < cubeIconRow.getChildCount(); i++) {
            if (cubeIconRow.getChildAt(i) instanceof BlockIconView) {
                blockYPositions[index] = cubeIconRow.getChildAt(i).getY();
                railBlocks.set(index, ((BlockIconView) cubeIconRow.getChildAt(i)));
                railBlocks.get(index).index = index;
                index++;
            }
        }
    }

    /**
     * Passing View.VISIBLE enters edit mode and View.INVISIBLE leaves it; while an alert is
     * showing, only the action bar is hidden. The delete-all button is made visible either way, so
     * callers leaving edit mode hide it again right after.
     */
    public static void enterEditMode(int visibility, Context context) {
        actionBar.hide();
        if (isAlertHidden()) {
            playButton.setBackgroundResource(
                    visibility == View.VISIBLE ? R.drawable.btn_done : R.drawable.btn_play);
            playButton.setVisibility(View.VISIBLE);
            stopAllButton.setVisibility(View.VISIBLE);
            stopAllButton.setBackgroundResource(R.drawable.btn_delete_all);
            blockEditing = visibility == View.VISIBLE ? true : false;
            if (blockEditing) setEmptyEnabled(false);
            else setEmptyEnabled(true);

            for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
                if (cubeIconRow.getChildAt(i).getTag() != null) {
                    if (!cubeIconRow.getChildAt(i).getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                        ((BlockIconView) cubeIconRow.getChildAt(i)).deleteButton.setVisibility(visibility);
                        ((BlockIconView) cubeIconRow.getChildAt(i)).reorderHandle.setVisibility(visibility);
                    } else {
                        ((BlockIconView) cubeIconRow.getChildAt(i)).deleteButton.setVisibility(View.INVISIBLE);
                        ((BlockIconView) cubeIconRow.getChildAt(i)).reorderHandle.setVisibility(View.INVISIBLE);
                    }
                    // In edit mode the rail is centred vertically and gets a double left margin;
                    // otherwise it is centred in its parent with even margins. With a margin of 4
                    // px the left margin is 8 in edit mode and 4 outside it.
                    int railWidth = context.getResources().getDimensionPixelSize(R.dimen.icon_rail_width);
                    int railHeight = context.getResources().getDimensionPixelSize(R.dimen.icon_rail_height);
                    int railMargin = context.getResources().getDimensionPixelSize(R.dimen.icon_rail_margin);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(railWidth,
                            railHeight);
                    layoutParams.addRule(visibility == View.VISIBLE ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.CENTER_IN_PARENT);
                    layoutParams.setMargins(visibility == View.VISIBLE ? railMargin * 2 : railMargin,
                            railMargin,
                            railMargin,
                            railMargin);
                    ((BlockIconView) cubeIconRow.getChildAt(i)).rail.setLayoutParams(layoutParams);
                }
            }

            // Only tagged board children are blocks, so only their delete buttons follow the
            // visibility.
            for (int i = 0; i < boardLayout.getChildCount(); i++) {
                if (boardLayout.getChildAt(i).getTag() == null) continue;
                ((BlockView) boardLayout.getChildAt(i)).deleteButton.setVisibility(visibility);
            }

            // Walks exactly eight icons and reads each tag, so the row must already be padded to
            // eight tagged icons.
            for (int i = 0; i < 8; i++) {
                RelativeLayout railBlock = (BlockIconView) cubeIconRow.getChildAt(i);
                String cubeTag = railBlock.getTag().toString().split("_")[0];
                if (cubeTag.equals("empty")) {
                    railBlock.setEnabled(blockEditing ? false : true);
                }
            }
            // fillEmptySlots shows the action bar when blockEditing is false, so leaving edit mode
            // brings the bar back while entering keeps it hidden.
            fillEmptySlots();
        }
    }

    /**
     * Enables or disables only slots whose tag type is "empty", ignoring case; untagged children
     * are skipped.
     */
    public static void setEmptyEnabled(boolean isEnabled) {
        for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
            if (cubeIconRow.getChildAt(i).getTag() == null) continue;
            if (cubeIconRow.getChildAt(i).getTag().toString().split("_")[0].equalsIgnoreCase("empty"))
                cubeIconRow.getChildAt(i).setEnabled(isEnabled);
        }
    }

    /**
     * Hands bleManager to those of the three Bluetooth panels that exist; called from onCreate and
     * again from each onResume.
     */
    private void initBluetoothViews() {
        if (bluetoothView != null) bluetoothView.setMaunziBle(bleManager);
        if (scanListView != null) scanListView.setMaunziBle(bleManager);
        if (lastWindowView != null) lastWindowView.setMaunziBle(bleManager);
    }

    /**
     * Chooses a key drawable for the block and one for its info panel from the cube type and
     * whether its slot is connected. Motor blocks have a second info panel that receives the same
     * drawable; lighting picks its info drawable from controller.lightOn. For an unknown type both
     * ids stay 0, and setBackgroundResource(0) removes the backgrounds.
     */
    public static void setBlockBackground(boolean isConnected, BlockView view, String tagName) {
        RelativeLayout cubeBackground = (RelativeLayout) view.findViewById(R.id.lay_block);
        RelativeLayout cubeInfo = (RelativeLayout) view.findViewById(R.id.lay_block_info_1);
        RelativeLayout cubeInfo2 = (RelativeLayout) view.findViewById(R.id.lay_block_info_2);

        int blockInfoBackgroundRes = 0;
        int blockBackgroundRes = 0;
        boolean isDouble = false;

        if (isConnected) {
            switch (tagName) {
                case "cannon":
                    blockBackgroundRes = R.drawable.key_cannon_ed;
                    blockInfoBackgroundRes = R.drawable.bg_block_disable;
                    break;
                case "rotation":
                    blockBackgroundRes = R.drawable.key_rotation_ed;
                    blockInfoBackgroundRes = R.drawable.bg_block_disable;
                    break;
                case "angle":
                    blockBackgroundRes = R.drawable.key_angle_ed;
                    blockInfoBackgroundRes = R.drawable.bg_block_disable;
                    break;
                case "motor":
                    blockBackgroundRes = R.drawable.key_motor_ed;
                    blockInfoBackgroundRes = R.drawable.bg_block_disable_motor;
                    isDouble = true;
                    break;
                case "lighting":
                    blockInfoBackgroundRes = view.controller.lightOn ? R.drawable.bg_block_disable_light_on : R.drawable.bg_block_disable_light_off;
                    blockBackgroundRes = R.drawable.key_lighting_ed;
                    break;
            }
        } else {
            switch (tagName) {
                case "cannon":
                    blockBackgroundRes = R.drawable.key_cannon_e;
                    blockInfoBackgroundRes = R.drawable.bg_block_info_cannon;
                    break;
                case "rotation":
                    blockBackgroundRes = R.drawable.key_rotation_e;
                    blockInfoBackgroundRes = R.drawable.bg_block_info_rotation_u;
                    break;
                case "angle":
                    blockBackgroundRes = R.drawable.key_angle_e;
                    blockInfoBackgroundRes = R.drawable.bg_block_info_angle;
                    break;
                case "motor":
                    blockBackgroundRes = R.drawable.key_motor_e;
                    blockInfoBackgroundRes = R.drawable.bg_block_info_motor_w;
                    isDouble = true;
                    break;
                // Only the unconnected lighting case also sets tv_block_1's icon; a connected
                // lighting block keeps the icon it had.
                case "lighting":
                    blockInfoBackgroundRes = view.controller.lightOn ? R.drawable.bg_block_info_lighting_on : R.drawable.bg_block_info_lighting_off;
                    ((TextView) cubeBackground.findViewById(R.id.tv_block_1)).setBackgroundResource(
                            view.controller.lightOn ? R.drawable.icon_light_on_s : R.drawable.icon_light_display_n);
                    blockBackgroundRes = R.drawable.key_lighting_e;
                    break;
            }
        }
        cubeInfo.setBackgroundResource(blockInfoBackgroundRes);
        if (isDouble) cubeInfo2.setBackgroundResource(blockInfoBackgroundRes);
        cubeBackground.setBackgroundResource(blockBackgroundRes);
    }

    public static void setAppBarVisibility(int visibility) {
        appBar.setVisibility(visibility);
    }

    /**
     * Returns unless one of the three Bluetooth panels is showing. Otherwise it shows
     * alertNoneView for 1.5 s, then hides it and closes whichever panels are visible.
     */
    public static void setVisibleLayView(int callerCode) {
        MaunziLogger.logInfo("setVisibleLayView " + callerCode);
        // callerCode is only logged. The method returns when none of bluetoothView, lastWindowView
        // and scanListView is visible.
        if (bluetoothView.getVisibility() != View.VISIBLE && lastWindowView.getVisibility() != View.VISIBLE && scanListView.getVisibility() != View.VISIBLE) return;
        alertNoneView.setVisibility(View.VISIBLE);
        // Posted, not slept: the notice is drawn only while the UI thread is free.
        alertNoneView.postDelayed(() -> {
            alertNoneView.setVisibility(View.GONE);
            if (bluetoothView.getVisibility() == View.VISIBLE) bluetoothView.finishBleView(true);
            if (lastWindowView.getVisibility() == View.VISIBLE) lastWindowView.dismiss(true);
            if (scanListView.getVisibility() == View.VISIBLE) scanListView.finishScan(true);
        }, 1500);
    }

    /**
     * Shows the warn button when flag 1 or 2 is set and edit mode is off, and hides it when
     * neither is set. While editing with a flag set, the button is left as it is.
     */
    public static void updateWarnVisibility() {
        if (!loaded) return;
        int count = 0;
        // Index 0, the all-slots-full flag, is skipped, so a full row alone never shows the
        // button.
        for (int i = 0; i < warnFlags.length; i++) if (warnFlags[i]) if (i != 0) count++;
        if (count > 0) {
            if (!blockEditing) {
                warnButton.setVisibility(View.VISIBLE);
            }
        } else {
            warnButton.setVisibility(View.GONE);
        }
    }

    /**
     * With a positive keyboard height the keyword bar sits 22 px above the space the keyboard
     * leaves: Y = screenHeight − keyboardHeight − barHeight − 22, so 2000, 800 and 100 give 1078.
     * A height of 0 or less clears and hides the bar and hides CodingEditView.keyboardView when a
     * coding view exists.
     */
    public static void setAutoKeywordY(int keyboardHeight) {
        MaunziLogger.logInfo("setYauto_keywordㄱㄱㄱ");
        int screenHeight = getScreenSize(instance).y;

        if (autoKeywordLayout != null) {
            if (keyboardHeight > 0) {
                autoKeywordLayout.setVisibility(View.VISIBLE);
                int keywordBarHeight = (int) instance.getResources().getDimension(R.dimen.auto_keyword_height);
                autoKeywordLayout.setY(screenHeight - keyboardHeight - keywordBarHeight - 22);
            } else {
                if (autoKeywordList != null) autoKeywordList.removeAllViews();
                autoKeywordLayout.setVisibility(View.GONE);
                if (codingEditView != null) CodingEditView.keyboardView.setVisibility(View.GONE);
            }
        }
    }

    public static void showWarnDialog() {
        int warnCount = -1;
        // The last set index wins: flags {true, false, true} show case 2. With no flag set the
        // index stays −1 and falls to default, which hides the warn button.
        for (int i = 0; i < warnFlags.length; i++) if (warnFlags[i]) warnCount = i;
        switch (warnCount) {
            case 0:
                showWarnAlert(R.drawable.icon_warn,
                        instance.getResources().getString(R.string.warn_msg3_title),
                        instance.getResources().getString(R.string.warn_msg3_content),
                        ContextCompat.getColor(instance, R.color.alert_warn),
                        true,
                        "",
                        "",
                        instance.getResources().getString(R.string.confirm),
                        View.INVISIBLE,
                        View.INVISIBLE,
                        View.VISIBLE);
                break;
            case 1:
                showWarnAlert(R.drawable.icon_warn,
                        instance.getResources().getString(R.string.warn_msg1_title),
                        instance.getResources().getString(R.string.warn_msg1_content),
                        ContextCompat.getColor(instance, R.color.alert_warn),
                        true,
                        "",
                        "",
                        instance.getResources().getString(R.string.confirm),
                        View.INVISIBLE,
                        View.INVISIBLE,
                        View.VISIBLE);
                break;
            case 2:
                showWarnAlert(R.drawable.icon_warn,
                        instance.getResources().getString(R.string.warn_msg2_title),
                        instance.getResources().getString(R.string.warn_msg2_content),
                        ContextCompat.getColor(instance, R.color.alert_deletealte),
                        true,
                        "",
                        "",
                        instance.getResources().getString(R.string.confirm),
                        View.INVISIBLE,
                        View.INVISIBLE,
                        View.VISIBLE);
                break;
            default:
                warnButton.setVisibility(View.GONE);
        }
    }

    /**
     * Schedules finish() 1.5 s ahead, shows the save view, then writes the whole project under the
     * project_ID extra. commit() writes synchronously, so the data is stored before the posted
     * finish can run. Entries are keyed "0", "1", ... per block, plus cubeNameInRail (the eight
     * slot tags joined by '/') and time (timeText without "s"); the map's toString is the stored
     * string that parseSaveMap reads back.
     */
    private void saveProject() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 1500);
        actionBar.hide();
        ((SaveView) findViewById(R.id.view_save)).setVisibility(View.VISIBLE);

        HashMap saveAction = new HashMap();
        for (int i = 0, value = 0; i < railBlocks.size(); i++) {
            BlockIconView rail = railBlocks.get(i);
            for (int j = 0; j < rail.blocks.size(); j++) {
                if (rail.blocks.get(j) == null || rail.blocks.get(j).getTag() == null) continue;
                String cubeName = (String) rail.blocks.get(j).getTag();
                String cubeType = cubeName.split("_")[0];
                String numLength = "-1";
                String means = "-1";
                // Signs follow the arrow images: angle and rotation are positive only at rotation
                // 90, motor values only at rotation 180, each otherwise prefixed with "-". Cannon
                // stores its text as is, and any value a type does not set stays "-1".
                switch (cubeType) {
                    case "cannon":
                        numLength = rail.blocks.get(j).valueText1.getText().toString();
                        break;
                    case "angle":
                    case "rotation":
                        if (rail.blocks.get(j).arrowImage1.getRotation() == 90) numLength = rail.blocks.get(j).valueText1.getText().toString();
                        else numLength = "-" + rail.blocks.get(j).valueText1.getText().toString();
                        break;
                    case "motor":
                        if (rail.blocks.get(j).arrowImage1.getRotation() == 180) numLength = rail.blocks.get(j).valueText1.getText().toString();
                        else numLength = "-" + rail.blocks.get(j).valueText1.getText().toString();
                        if (rail.blocks.get(j).arrowImage2.getRotation() == 180) means = rail.blocks.get(j).valueText2.getText().toString();
                        else means = "-" + rail.blocks.get(j).valueText2.getText().toString();
                        break;
                    case "lighting":
                        // Lighting stores lightOn as "true" or "false" in the first value and
                        // controller.hsl in the second.
                        numLength = String.valueOf(rail.blocks.get(j).controller.lightOn);
                        means = rail.blocks.get(j).controller.hsl;
                        means = means == "" ? "0&0&0" : means;
                        break;
                }
                // topY is the slot icon's Y, not the block's. A motor block at x 200, right edge
                // 390, height 70 on a rail at Y 120 with arrows at 180 and 0 and texts 50 and 3 is
                // saved as "motor_0/200/390/120/190/50/-3".
                int topY = (int) (rail.getY());
                int botY = (rail.blocks.get(j).getHeight()) + topY;
                int leftX = (int) (rail.blocks.get(j).getX());
                int rightX = rail.blocks.get(j).getRight();
                // 태그/시작 x/끝 x/위 y/아래 y/값1/값2
                String blockString = rail.blocks.get(j).getTag().toString() + "/" + leftX + "/" + rightX + "/" + topY + "/" + botY + "/" + numLength + "/" + means;
                MaunziLogger.logInfo("저장되는 블럭값" + value + ":" + blockString);
                saveAction.put("" + value, blockString);
                value++;
            }
        }
        String usedCubes = "";
        // Needs every railBlocks entry non-null; the tags come out in slot order, separated by '/'
        // with none after the last.
        for (int i = 0; i < railBlocks.size(); i++) {
            usedCubes += railBlocks.get(i).getTag() + (i == railBlocks.size() - 1 ? "" : "/");
        }

        saveAction.put("cubeNameInRail", usedCubes);
        // Stored as whole-seconds text; restoreProject multiplies it by 1000 into totalDuration.
        saveAction.put("time", timeText.getText().toString().replace("s", ""));
        SharedPreferences.Editor prefs =
                instance.getApplicationContext().getSharedPreferences(this.getPackageName(), MODE_PRIVATE).edit();
        prefs.putString(getIntent().getStringExtra("project_ID"), saveAction.toString());
        prefs.commit();
    }

    /**
     * Weighs the tagged blocks on the board, 7 per motor block and 6 per other block, and sets
     * warn flags 1 and 2 from the total. A non-empty deletedTag type subtracts one block from its
     * group, counting it as already gone. Totals of 494 or more set flag 2 and leave flag 1 as it
     * was; 443 to 493 set flag 1 and clear flag 2; lower totals clear both.
     */
    public static void updateWarnFlags(String addedTag, String deletedTag) {
        int otherCount = 0;
        int motorCount = 0;
        for (int i = 0; i < boardLayout.getChildCount(); i++) {
            View v = boardLayout.getChildAt(i);
            if (v.getTag() == null) continue;
            String tagName = v.getTag().toString().split("_")[0];
            if (tagName.equalsIgnoreCase("motor")) motorCount++;
            else otherCount++;
        }
        // An empty deletedTag splits to "", so nothing is subtracted, as in restoreProject's call.
        String deletedTagType = deletedTag.split("_")[0];
        if (!deletedTagType.equalsIgnoreCase("")) {
            if (deletedTagType.equalsIgnoreCase("motor")) motorCount = motorCount - 1;
            else otherCount = otherCount - 1;
        }
        // Example: 10 motor and 60 other blocks give 70 + 360 = 430, which clears both flags; 74
        // other blocks alone give 444, which sets flag 1.
        int totalLength = (motorCount * 7) + (otherCount * 6);
        // 길이계산
        if (500 - totalLength < 7) warnFlags[2] = true;
        else {
            if (450 - totalLength <= 7) {
                warnFlags[1] = true;
                warnFlags[2] = false;
            } else {
                warnFlags[1] = false;
                warnFlags[2] = false;
            }
        }
        updateWarnVisibility();
    }

    /**
     * Shows the two-button delete alert, or with show false closes it; either way the scroll lock
     * and editing follow show. hide() followed by fillEmptySlots leaves the action bar shown
     * unless edit mode is on. Many callers use it only as the close call, passing empty texts.
     */
    public static void showDeleteAlert(int imageRes, final String title,
                                       final String content, int color, boolean show) {
        actionBar.hide();
        setEditLocked(show);
        fillEmptySlots();
        alertView.showAlert(imageRes, title, content, color);
        alertView.setButtonVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
        alertView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        alertView.setButtonTexts(instance.getResources()
                        .getString(R.string.delete),
                instance.getResources()
                        .getString(R.string.cancel),
                "");
        editing = show;
    }

    /**
     * General alert with caller-chosen button texts and visibilities (left, right, center). Like
     * showDeleteAlert it locks scrolling, sets editing to show, and leaves the action bar visible
     * only outside edit mode.
     */
    public static void showWarnAlert(int imageRes,
                                     final String title,
                                     final String content,
                                     int color,
                                     boolean show,
                                     String leftButtonTitle,
                                     String rightButtonTitle,
                                     String centerButtonTitle,
                                     int leftVisibility,
                                     int rightVisibility,
                                     int centerVisibility) {
        actionBar.hide();
        setEditLocked(show);
        fillEmptySlots();
        alertView.showAlert(imageRes, title, content, color);
        alertView.setButtonVisibility(leftVisibility, rightVisibility, centerVisibility);
        alertView.setButtonTexts(leftButtonTitle,
                rightButtonTitle,
                centerButtonTitle);
        alertView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        editing = show;
    }

    /**
     * GONE, unlike INVISIBLE, also frees the hidden view's layout space.
     */
    public static void swapVisibility(View shownView, View hiddenView) {
        shownView.setVisibility(View.VISIBLE);
        hiddenView.setVisibility(View.GONE);
    }

    /**
     * Parks a view below the screen: Y = screen height + 100 + view height, so a 300 px tray on a
     * 2000 px screen goes to 2400. Used for the add-cube tray.
     */
    public static void setViewOut(View v) {
        int screenHeight = getScreenSize(instance).y;
        viewY = screenHeight + 100 + v.getHeight();
        v.setY(viewY);
    }

    /**
     * Positions the keyword bar against a keyboard view's own Y rather than against a reported
     * keyboard height.
     */
    public static void setAutoKeywordYAboveKeyboard(View keyboardView) {
        autoKeywordLayout.setVisibility(View.VISIBLE);
        int keywordBarHeight = (int) instance.getResources().getDimension(R.dimen.auto_keyword_height);
        autoKeywordLayout.setY(keyboardView.getY() - keywordBarHeight);
    }

    /**
     * Compares the rails with the snapshot from restoreProject. A slot whose tag differs at the
     * same position, or whose block count differs, counts as a change; otherwise each saved string
     * is matched against blockToString of every current block, and any shortfall counts as a
     * change. Returns false when no snapshot exists yet.
     */
    public boolean hasUnsavedChanges() {
        if (savedCubeNames == null) return false;
        for (int i = 0; i < savedCubeNames.size(); i++) {
            if (!railBlocks.get(i).getTag().toString().equalsIgnoreCase(savedCubeNames.get(i))) return true;
        }
        for (int i = 0; i < savedCubeNames.size(); i++) {
            if (railBlocks.get(i).blocks.size() != savedBlocks.get(i).size()) return true;
            int foundBlocks = 0;
            for (int j = 0; j < savedBlocks.get(i).size(); j++) {
                for (int k = 0; k < railBlocks.get(i).blocks.size(); k++) {
                    MaunziLogger.logInfo("chkSave:"
                            + savedBlocks.get(i).get(j)
                            + "====="
                            + blockToString(railBlocks.get(i).blocks.get(k), (int) railBlocks.get(i).getY()));
                    if (savedBlocks.get(i).get(j)
                            .equalsIgnoreCase(
                            blockToString(railBlocks.get(i).blocks.get(k), (int) railBlocks.get(i).getY())
                            )
                    ) foundBlocks++;
                }
            }
            // Example: two saved blocks and two current blocks, one moved to another column. Only
            // one pair of strings matches, foundBlocks is 1 and the method returns true.
            if (foundBlocks != savedBlocks.get(i).size()) return true;
        }
        return false;
    }

    /**
     * Used by the save button while the coding view is open: the rail is rebuilt from the coding
     * text, the board shown, and saveProject posted. The rebuild runs from a post on
     * loadingLayout, after the current call has switched the loading screen on, and saveProject is
     * posted again so it runs after the board is made visible.
     */
    public void saveAndShowRail() {
        blockboardLayout.setVisibility(View.GONE);
        codingEditLayout.setVisibility(View.GONE);
        updateWarnVisibility();
        loadingLayout.setVisibility(View.VISIBLE);
        railToggleLeft.setBackgroundResource(R.drawable.block_coding_toggle_left_on);
        codingToggleRight.setBackgroundResource(R.drawable.block_coding_toggle_right_off);
        ((TextView) findViewById(R.id.go_codingview_txt)).setTextColor(Color.WHITE);
        loadingLayout.post(new Runnable() {
            public void run() {
                syncBlocksFromCoding();

                int count = 0;
                if (railBlocks != null) {
                    for (int i = 0; i < railBlocks.size(); i++) {
                        for (int j = 0; j < railBlocks.get(i).blocks.size(); j++) {
                            count++;
                        }
                    }
                }
                if (count > 0) playButton.setVisibility(View.VISIBLE);

                codingEditView.clearCodeViews();
                blockboardLayout.setVisibility(View.VISIBLE);

                blockboardLayout.post(new Runnable() {
                    public void run() {
                        saveProject();
                    }
                });
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Builds one block's string in the same layout as saveProject, with the rail's Y supplied as
     * topY. A cannon block at x 0, right edge 90, height 70, text "5" on a rail at Y 120 gives
     * "cannon_0/0/90/120/190/5/-1".
     */
    public String blockToString(BlockView block, int topY) {
        String[] splited = ((String) block.getTag()).split("_");
        String numLength = "-1";
        String means = "-1";
        switch (splited[0]) {
            case "cannon":
                numLength = block.valueText1.getText().toString();
                break;
            case "rotation":
            case "angle":
                if (block.arrowImage1.getRotation() == 90) numLength = block.valueText1.getText().toString();
                else numLength = "-" + block.valueText1.getText().toString();
                break;
            case "motor":
                numLength = block.arrowImage1.getRotation() == 180 ? block.valueText1.getText().toString()
                        : "-" + block.valueText1.getText().toString();
                means = block.arrowImage2.getRotation() == 180 ? block.valueText2.getText().toString()
                        : "-" + block.valueText2.getText().toString();
                break;
            case "lighting":
                numLength = String.valueOf(block.controller.lightOn);
                means = block.controller.hsl;
                break;
        }
        int botY = block.getHeight() + topY;
        return block.getTag().toString() + "/" + (int) block.getX() + "/" + block.getRight() + "/" + topY + "/" + botY
                + "/" + numLength + "/" + means;
    }

    /**
     * exitPending is set first so that onBackPressed finishes. With unsaved changes the prompt
     * offers delete on the left and save on the right, answered in AlertCallback's exitPending
     * branch; with none, onBackPressed finishes right away. The superclass result is returned in
     * both cases.
     */
    @Override
    public boolean onSupportNavigateUp() {
        exitPending = true;
        if (codingEditView != null) codingEditView.hideKeyboard();
        if (hasUnsavedChanges()) {
            setAppBarVisibility(View.GONE);
            showWarnAlert(R.drawable.icon_warn,
                    getResources().getString(R.string.warning_cube_save_chk_title),
                    getResources().getString(R.string.warning_cube_save_chk_content),
                    ContextCompat.getColor(getApplicationContext(), R.color.alert_deletealte),
                    true,
                    getResources().getString(R.string.delete),
                    getResources().getString(R.string.save),
                    "",
                    View.VISIBLE,
                    View.VISIBLE,
                    View.GONE);
        } else {
            onBackPressed();
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Returns how many columns the board's blocks reach: column = X / cell width, and the result
     * is the largest column + 1. With width 100 and the furthest block at x 450, column 4 gives 5.
     */
    public int computeDurationSeconds() {
        ArrayList<String> blockTypes = new ArrayList<>();
        blockTypes.add("motor");
        blockTypes.add("lighting");
        blockTypes.add("cannon");
        blockTypes.add("angle");
        blockTypes.add("rotation");
        int lastColumn = 0;
        int blockCount = 0;
        for (int repeat = 0; repeat < 30; repeat++) {
            for (int i = 0; i < boardLayout.getChildCount(); i++) {
                if (boardLayout.getChildAt(i) != null && boardLayout.getChildAt(i).getTag() != null) {
                    String tagName = boardLayout.getChildAt(i).getTag().toString().split("_")[0];
                    String tagIndex = boardLayout.getChildAt(i).getTag().toString().split("_")[1];
                    if (blockTypes.contains(tagName)) {
                        blockCount++;
                        RelativeLayout block = (BlockView) boardLayout.getChildAt(i);
                        int blockSize = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                        int column = (int) (block.getX() / blockSize);
                        if (column > lastColumn) lastColumn = column;
                    }
                }
            }
        }
        if (lastColumn > 0) lastColumn++;
        // Blocks found with lastColumn still 0, that is all in the first column, give 1; an empty
        // board gives 0, and any other case returns lastColumn.
        return blockCount <= 0 || lastColumn != 0 ? lastColumn : 1;
    }

    /**
     * Opens the coding view; ignored while loading or when the coding view is already up. The play
     * and warn buttons are hidden, and the posted work rebuilds blocksByColumn from the rails
     * before the coding view is reset and refreshed.
     */
    public void switchToCodingView() {
        if (loadingLayout.getVisibility() == View.VISIBLE || codingEditLayout.getVisibility() == View.VISIBLE) return;
        railToggleLeft.setBackgroundResource(R.drawable.block_coding_toggle_left_off);
        codingToggleRight.setBackgroundResource(R.drawable.block_coding_toggle_right_on);
        ((TextView) findViewById(R.id.go_codingview_txt)).setTextColor(Color.BLACK);
        blockboardLayout.setVisibility(View.GONE);
        codingEditLayout.setVisibility(View.GONE);
        playButton.setVisibility(View.INVISIBLE);
        warnButton.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.post(new Runnable() {
            public void run() {
                buildBoardColumns();
                codingEditView.reset();
                codingEditLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                codingEditView.refreshRows();
            }
        });
    }

    /**
     * Returns to the board. With markChanged true the slots and rails are rebuilt from the coding
     * text first; with false, as from the leave-coding prompt, the existing rails are shown
     * unchanged. The play button appears only when some rail holds blocks.
     */
    public void switchToRailView(final boolean markChanged) {
        blockboardLayout.setVisibility(View.GONE);
        codingEditLayout.setVisibility(View.GONE);
        updateWarnVisibility();
        loadingLayout.setVisibility(View.VISIBLE);
        railToggleLeft.setBackgroundResource(R.drawable.block_coding_toggle_left_on);
        codingToggleRight.setBackgroundResource(R.drawable.block_coding_toggle_right_off);
        ((TextView) findViewById(R.id.go_codingview_txt)).setTextColor(Color.WHITE);
        loadingLayout.post(new Runnable() {
            public void run() {
                if (markChanged) syncBlocksFromCoding();
                int count = 0;
                if (railBlocks != null) {
                    for (int i = 0; i < railBlocks.size(); i++) {
                        for (int j = 0; j < railBlocks.get(i).blocks.size(); j++) {
                            count++;
                        }
                    }
                }
                MaunziLogger.logInfo("goToRail blockCnt:" + count);
                if (count > 0) playButton.setVisibility(View.VISIBLE);
                codingEditView.clearCodeViews();
                blockboardLayout.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                codingEditLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * With code warnings present, the user is asked first and warnShown[0] routes the answer. With
     * none, the rail is rebuilt from the coding view.
     */
    public void tryGoToRail() {
        autoKeywordList.removeAllViews();
        // Ignored while loading or when the board is already showing.
        if (loadingLayout.getVisibility() == View.VISIBLE || blockboardLayout.getVisibility() == View.VISIBLE) return;
        if (codingEditView.countVisibleItems() > 0) {
            warnShown[0] = true;
            showWarnAlert(R.drawable.icon_warn,
                    getResources().getString(R.string.warn_msg5_title),
                    getResources().getString(R.string.warn_msg5_content),
                    ContextCompat.getColor(getApplicationContext(), R.color.alert_warn),
                    true,
                    getResources().getString(R.string.confirm),
                    getResources().getString(R.string.cancel),
                    "",
                    View.VISIBLE,
                    View.VISIBLE,
                    View.GONE);
            return;
        }
        switchToRailView(true);
    }

    /**
     * Runs 500 ms later: re-collects the slot icons, snapshots their tags for hasUnsavedChanges,
     * then replays each saved block entry through addSavedBlock and addBlock. Keys come in HashMap
     * order, so blocks are re-added in no fixed order. Afterwards the board is shown, loaded is
     * set and the warnings are recomputed. Slot names were already applied by loadCubeNames.
     */
    void restoreProject() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                collectRailBlocks();
                resetSaveLists();
                SharedPreferences prefs =
                        (getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE));
                // Without a save for this project_ID only the UI reset below runs.
                if (prefs.contains(getIntent().getStringExtra("project_ID"))) {
                    HashMap<String, String> loadedAction = parseSaveMap(prefs.getString(getIntent().getStringExtra("project_ID"), ""));
                    for (String key : loadedAction.keySet()) {
                        if (!key.equals("time") && !key.equals("cubeNameInRail")) {
                            String blockString = loadedAction.get(key);
                            // Each entry splits on '/' into tag, start X, end X, top Y, bottom Y
                            // and two values; the four coordinates must parse as integers.
                            String[] blockSplited = blockString.split("/");
                            BlockIconView rail = new BlockIconView(instance);
                            MaunziLogger.logInfo("불러온 블럭값:" + loadedAction.get(key));
                            addSavedBlock(loadedAction.get(key));
                            rail.addBlock(blockSplited[0], // tag
                                    Integer.parseInt(blockSplited[1]), // startX
                                    Integer.parseInt(blockSplited[2]), // endX
                                    Integer.parseInt(blockSplited[3]), // startY
                                    Integer.parseInt(blockSplited[4]), // endY
                                    blockSplited[5], blockSplited[6]);
                            playButton.setVisibility(View.VISIBLE);
                        }
                        // "time" holds whole seconds: "12" sets totalDuration to 12000 ms and the
                        // label to "12s".
                        if (key.equals("time")) {
                            BlockProgressView.totalDuration = Integer.parseInt(loadedAction.get(key)) * 1000;
                            timeText.setText(loadedAction.get(key) + "s");
                        }
                    }
                }
                findViewById(R.id.rail_cobe_view_toggle).setVisibility(View.VISIBLE);
                railToggleLeft.setBackgroundResource(R.drawable.block_coding_toggle_left_on);
                codingToggleRight.setBackgroundResource(R.drawable.block_coding_toggle_right_off);
                ((TextView) findViewById(R.id.go_codingview_txt)).setTextColor(Color.WHITE);
                blockboardLayout.setVisibility(View.VISIBLE);
                codingEditLayout.setVisibility(View.INVISIBLE);
                loadingLayout.setVisibility(View.INVISIBLE);
                // fillEmptySlots also sets hasBlocks and blockCountOnBoard for the restored board.
                fillEmptySlots();
                saveButton.setVisibility(View.VISIBLE);
                loaded = true;
                updateWarnVisibility();
                updateWarnFlags("", "");
            }
        }, 500);
    }

    /**
     * Lays out eight rows of 30 cells. Each row is an untagged FrameLayout placed by top margin;
     * row 0 also adds the column labels 1 to 30 to lay_ShowTime, and the last row posts, one
     * second later, a dashed line for each column from 1 to 29 spanning all eight rows. The
     * runnable for column 29 also sizes the hinting boards and calls restoreProject.
     */
    void buildTimeline() {
        for (int j = 0; j < 8; j++) {
            FrameLayout frameLayout = new FrameLayout(instance);
            // Row height is the icon rail height plus two margins: 60 + 2 × 5 = 70, so row 3 sits
            // at top margin 210.
            final int blockHeight = getResources().getDimensionPixelSize(R.dimen.icon_rail_height) + (getResources().getDimensionPixelSize(R.dimen.icon_rail_margin) * 2);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    blockHeight
            );
            layoutParams.topMargin = j * blockHeight;
            frameLayout.setLayoutParams(layoutParams);

            for (int i = 0; i < 30; i++) {
                final int blockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                // Lines are posted only while building the last row, with row fixed at 7, so each
                // line is 8 row heights tall. Column 0 gets no line.
                if (j == 7 && i != 0) {
                    final int row = j;
                    final int column = i;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DashedLineView dashedLineView = new DashedLineView(instance);
                            FrameLayout.LayoutParams lineLayoutParams = new FrameLayout.LayoutParams(
                                    blockWidth,
                                    blockHeight * (row + 1)
                            );
                            // The line for column 5 with cells 100 wide starts at x 500.
                            lineLayoutParams.leftMargin = column * blockWidth;
                            dashedLineView.setLayoutParams(lineLayoutParams);

                            dashedLineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                            dotLayer.addView(dashedLineView);
                            // Columns 9, 19 and 29 each post a minimum width of 3000 px for
                            // scrollVertical, 900, 1900 and 2900 ms after their line is added.
                            if (column % 10 == 9) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        scrollVertical.setMinimumWidth(3000);
                                    }
                                }, column * 100);
                            }

                            // All 29 line runnables share the same 1 s delay and column 29 is
                            // posted last, so restoreProject starts after the other lines are in
                            // place.
                            if (column == 29) {
                                // Hinting width is one cell plus three margins; with 100 and 4
                                // this is 112. The horizontal board is placed one hinting width
                                // from the left, and the vertical one is 29 hinting widths across.
                                int hintingWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width)
                                        + (getResources().getDimensionPixelSize(R.dimen.icon_rail_margin) * 3);

                                horizontalHintingBoard = (RelativeLayout) findViewById(R.id.layout_horizontal_hinting_board);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hintingWidth,
                                        blockHeight * (row + 1));
                                params.leftMargin = hintingWidth;
                                horizontalHintingBoard.setLayoutParams(params);
                                horizontalHintingBoard.getBackground().setColorFilter(
                                        getResources().getColor(R.color.text_white), PorterDuff.Mode.DST_OUT);
                                horizontalHintingBoard.setVisibility(View.INVISIBLE);

                                int verticalHintingHeight = getResources().getDimensionPixelSize(R.dimen.board_block_width_hinting);
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                        hintingWidth * column,
                                        verticalHintingHeight);
                                verticalHintingBoard.setLayoutParams(params2);
                                restoreProject();
                            }
                        }
                    }, 1000);
                }
                // Only the first row adds labels, so each column number appears once.
                if (j == 0) {
                    RelativeLayout rly = new RelativeLayout(instance);
                    TextView textView2 = new TextView(instance);
                    textView2.setTypeface(Typeface.createFromAsset(getAssets(), "ShareTechMono-Regular.ttf"));
                    textView2.setText("" + (i + 1));
                    textView2.setTextColor(ContextCompat.getColor(instance, R.color.text_white));
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
                    textView2.setLayoutParams(new RelativeLayout.LayoutParams(blockWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
                    textView2.setGravity(Gravity.CENTER);
                    textView2.setTypeface(textView2.getTypeface(), Typeface.BOLD);
                    // Toggles a single highlighted column. A white label tapped while none is
                    // highlighted turns black, shows the dashed layer and moves the horizontal
                    // hinting board under that column; the black label tapped again undoes all
                    // three. Taps on other labels while one is highlighted change nothing.
                    textView2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // 흰색 컬럼 번호를 누르면 검은색으로 바꾸고 가이드를 표시한다
                            if (!columnHighlighted) {
                                TextView columnText = (TextView) v;
                                if (columnText.getCurrentTextColor() == ContextCompat.getColor(instance, R.color.text_white)) {
                                    columnHighlighted = true;
                                    columnText.setTextColor(ContextCompat.getColor(instance, R.color.text_black));
                                    dotLayer.setVisibility(View.VISIBLE);
                                    horizontalHintingBoard.setVisibility(View.VISIBLE);
                                    int defaultBlockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                                    int myMarginStart = (int) (getResources().getDimensionPixelSize(R.dimen.icon_rail_margin) * 1.5f);
                                    int coloumnNumber = Integer.parseInt(columnText.getText().toString()) - 1;
                                    // X = cell width × (number − 1) − 1.5 × margin, so label "3"
                                    // with cells of 100 and margin 4 gives 200 − 6 = 194.
                                    horizontalHintingBoard.setX(defaultBlockWidth * coloumnNumber - myMarginStart);
                                    return;
                                }
                            }
                            if (columnHighlighted) {
                                TextView columnText = (TextView) v;
                                if (columnText.getCurrentTextColor() == ContextCompat.getColor(instance, R.color.text_black)) {
                                    columnHighlighted = false;
                                    columnText.setTextColor(ContextCompat.getColor(instance, R.color.text_white));
                                    dotLayer.setVisibility(View.INVISIBLE);
                                    horizontalHintingBoard.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                    rly.addView(textView2);

                    View vw = new View(instance);
                    vw.setBackgroundColor(ContextCompat.getColor(instance, R.color.bg_time_division));
                    // A 2 px divider on each label cell, inset 20 px from the top and bottom.
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(2, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params2.alignWithParent = true;
                    params2.topMargin = 20;
                    params2.bottomMargin = 20;
                    vw.setLayoutParams(params2);
                    rly.addView(vw);

                    ((LinearLayout) findViewById(R.id.lay_ShowTime)).addView(rly);
                }
            }

            boardLayout.addView(frameLayout);
        }
    }

    /**
     * Replaces the board's contents with blocks built from the coding view. Everything on
     * boardLayout goes, including the timeline frames, and a fresh playIndicator is added. Each
     * coding block names a slot, a 1-based start column and a length in columns, and is placed at
     * that slot's Y. totalDuration becomes the largest start column in seconds.
     */
    public void buildRailFromCoding() {
        boardLayout.removeAllViews();
        boardLayout.invalidate();
        playIndicator = new BlockProgressView(getApplicationContext());
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        playIndicator.setLayoutParams(params);
        boardLayout.addView(playIndicator);
        playIndicator.setZ(1.5f);
        playIndicator.reset();
        BlockProgressView.totalDuration = 0;

        BlockIconView temp = new BlockIconView(instance);
        int blockHeight = getResources().getDimensionPixelSize(R.dimen.board_block_height);
        int blockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
        int lastColumn = 0;

        for (int i = 0; i < codingEditView.blockRows.size(); i++) {
            CodeBlockRow row = codingEditView.blockRows.get(i);
            for (int j = 0; j < row.blocks.size(); j++) {
                CodeBlockView block = row.blocks.get(j);
                // secondText holds a 1-based start column and periodEdit a length in columns.
                // Start 3, length 2 and width 100 place the block from x 200 to 400.
                int thisColumn = Integer.parseInt(row.secondText.getText().toString());
                int thisX = (thisColumn - 1) * blockWidth;
                // indexEdit is a slot index into railBlocks and must lie in 0 to 7; every field
                // read here must hold an integer.
                int slotIndex = Integer.parseInt(block.indexEdit.getText().toString());
                lastColumn = lastColumn < thisColumn ? thisColumn : lastColumn;
                // For motor slots value2Edit becomes the first value and value1Edit the second;
                // other types take them in order.
                String valMain = railBlocks.get(slotIndex).getTag().toString().split("_")[0].equalsIgnoreCase("motor") ?
                        block.value2Edit.getText().toString() : block.value1Edit.getText().toString();
                String valSub = railBlocks.get(slotIndex).getTag().toString().split("_")[0].equalsIgnoreCase("motor") ?
                        block.value1Edit.getText().toString() : block.value2Edit.getText().toString();

                temp.addBlock(
                        railBlocks.get(slotIndex).getTag().toString(), //tag
                        thisX, //start x
                        thisX + (
                                Integer.parseInt(
                                        block.periodEdit.getText().toString()) * blockWidth
                                ), // end x
                        (int) blockYPositions[slotIndex], //start y
                        (int) blockYPositions[slotIndex] + blockHeight, //EndY
                        valMain, valSub);
            }
        }
        // Only start columns count: blocks starting in columns 1 and 4 give 4000 ms and the label
        // "4s", whatever their lengths.
        BlockProgressView.totalDuration = (lastColumn * 1000);
        timeText.setText(BlockProgressView.totalDuration / 1000 + "s");
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Slots first, so railBlocks holds the new icons whose tags buildRailFromCoding copies onto
     * the blocks.
     */
    public void syncBlocksFromCoding() {
        rebuildSlotsFromCoding();
        buildRailFromCoding();
    }

    /**
     * Rebuilds the slot row's state for one of three actions. "ini" creates the eight icons from
     * cubeNames, "add" renames the selected slot to the new type with its lowest free number, and
     * "del" renumbers empty slots and restyles what is left of the deleted type. All three then
     * update the cube count, the max icon and warnFlags[0].
     */
    void updateCubeList(ArrayList<String> cubeList, String updateAction) {
        typeCounts = new int[]{0, 0, 0, 0, 0};
        usedCounts = new int[]{0, 0, 0, 0, 0};
        String dupType = "";
        for (int i = 0; i < cubeList.size(); i++) {
            String type = cubeList.get(i).split("_")[0];
            int blockTypeNumber = 0;

            // typeCounts is rebuilt from cubeList alone, so in "add" it already includes the new
            // cube.
            switch (type) {
                case "cannon":
                    typeCounts[1]++;
                    blockTypeNumber = typeCounts[1];
                    break;
                case "rotation":
                    typeCounts[3]++;
                    blockTypeNumber = typeCounts[3];
                    break;
                case "angle":
                    typeCounts[2]++;
                    blockTypeNumber = typeCounts[2];
                    break;
                case "motor":
                    typeCounts[0]++;
                    blockTypeNumber = typeCounts[0];
                    break;
                case "lighting":
                    typeCounts[4]++;
                    blockTypeNumber = typeCounts[4];
                    break;
            }

            // dupType is the last entry when its type appears more than once. In "add" that entry
            // is the added type, so dupType names it when the row already held one; otherwise it
            // stays "".
            if (cubeList.size() - 1 == i) {
                if (blockTypeNumber > 1) dupType = cubeList.get(i);
            }
        }
        // The toolbar shows the cubes in cubeList, not its length: empty slots do not count.
        int cubeCount = 0;
        for (int i = 0; i < cubeList.size(); i++) {
            if (!cubeList.get(i).split("_")[0].equalsIgnoreCase("empty")) {
                cubeCount++;
            }
        }

        // Counts non-empty names in cubeNames when the method starts; "add" then adds one and
        // "del" subtracts one before the eight-cube check.
        int bcount = 0;
        for (int i = 0; i < cubeNames.size(); i++) {
            if (!cubeNames.get(i).split("_")[0].equalsIgnoreCase("empty")
                    && !cubeNames.get(i).equalsIgnoreCase("")) {
                bcount++;
            }
        }
        // The icon row is looked up and given its click listener only here, so "ini" must run
        // before the other actions.
        if (updateAction.equalsIgnoreCase("ini")) {
            cubeIconRow = ((LinearLayout) (findViewById(R.id.lay_icon)));
            cubeIconRow.setOnClickListener(new EditModeClickListener());
            String cubeNameBuilder = "";
            for (int i = 0; i < typeCounts.length; i++) {
                if (typeCounts[i] > 1) {
                    switch (i) {
                        case 0:
                            cubeNameBuilder = "motor" + "/";
                            break;
                        case 1:
                            cubeNameBuilder = "cannon" + "/";
                            break;
                        case 2:
                            cubeNameBuilder = "angle" + "/";
                            break;
                        case 3:
                            cubeNameBuilder = "rotation" + "/";
                            break;
                        case 4:
                            cubeNameBuilder = "lighting" + "/";
                            break;
                        default:
                            cubeNameBuilder = "/";
                            break;
                    }
                }
            }
            int blockTypeNumber = 0;
            int emptyNumber = 0;
            // Every name, including empty ones, gets a new icon; empty slots get icons named
            // empty_0, empty_1, ... in row order whatever their saved numbers. A cube whose type
            // fills more than one slot gets the duplicate rail style: motor_0 and motor_1 both do,
            // a lone cannon_0 does not.
            for (int i = 0; i < 8; i++) {
                BlockIconView blockIcon = new BlockIconView(instance);
                String cubeTag = cubeNames.get(i).split("_")[0];

                if (!cubeTag.equalsIgnoreCase("empty") && !cubeTag.equalsIgnoreCase("")) {
                    switch (cubeTag) {
                        case "cannon":
                            blockTypeNumber = 1;
                            break;
                        case "rotation":
                            blockTypeNumber = 3;
                            break;
                        case "angle":
                            blockTypeNumber = 2;
                            break;
                        case "motor":
                            blockTypeNumber = 0;
                            break;
                        case "lighting":
                            blockTypeNumber = 4;
                            break;
                    }
                    blockIcon.setIcon(cubeNames.get(i));
                    if (typeCounts[blockTypeNumber] > 1) {
                        blockIcon.applyRailStyle(cubeNames.get(i));
                        usedCounts[blockTypeNumber]++;
                    }
                } else {
                    blockIcon.setIcon("empty_" + emptyNumber);
                    emptyNumber++;
                }
                // Long-pressing any slot icon enters edit mode through onLongClick.
                blockIcon.setOnLongClickListener(this);
                blockIcon.blocks = new ArrayList<>();
                cubeIconRow.addView(blockIcon);
            }
            refreshAddButtons();
        } else if (updateAction.equalsIgnoreCase("add")) {
            // slotIndex is the last slot whose name equals selectedCubeTag; it stays 0 if none
            // matches.
            int slotIndex = 0;
            for (int i = 0; i < cubeNames.size(); i++) {
                if (cubeNames.get(i).equalsIgnoreCase(selectedCubeTag)) {
                    slotIndex = i;
                }
            }
            // The last cubeList entry is the type just added, such as "motor".
            String addedType = cubeList.get(cubeList.size() - 1);
            // exist[n] = n for every icon already numbered n of the added type; the number part
            // must be 0 to 7.
            int[] exist = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
            int sameTypeCount = 0;
            for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
                String tags = cubeIconRow.getChildAt(i).getTag().toString();
                String[] splited = tags.split("_");
                if (splited[0].equalsIgnoreCase(addedType)) {
                    int index = Integer.parseInt(splited[1]);
                    exist[index] = index;
                    sameTypeCount++;
                }
            }
            // 비어 있는 첫 번호를 찾고, 없으면 8을 쓴다
            int newIndex = 0;
            // With motor_0 and motor_1 present, exist[0] and exist[1] are set and exist[2] is −1,
            // so the new slot is numbered 2.
            for (int i = 0; i < 9; i++) {
                newIndex = (8 > i) ? exist[i] : 8;
                if (newIndex < 0) {
                    newIndex = i;
                    break;
                }
            }
            cubeNames.set(slotIndex, addedType + "_" + String.format("%d", newIndex));
            // The icon whose tag still equals selectedCubeTag gets the new rail and becomes
            // pendingCube; when the type already existed it also takes the duplicate style. Other
            // icons of dupType are restyled under their own numbers so every cube of that type
            // shows it.
            for (int i = 0; i < cubeNames.size(); i++) {
                BlockIconView v = railBlocks.get(i);
                if (selectedCubeTag.equalsIgnoreCase(v.getTag().toString())) {
                    v.createRail(cubeNames.get(slotIndex), true);
                    if (sameTypeCount > 0) v.applyRailStyle(cubeNames.get(i));
                    pendingCube = v;
                } else {
                    String cubeNumber = v.getTag().toString().split("_")[1];
                    if (!v.getTag().toString().split("_")[0].equals(dupType)) continue;
                    String newDupCubeTag = dupType + "_" + cubeNumber;

                    if (cubeNames.get(i) + "_" + cubeNumber != null) v.applyRailStyle(newDupCubeTag);
                }
            }
            bcount++;
        } else if (updateAction.equalsIgnoreCase("del")) {
            String deletedCubeMain = selectedCubeTagGlobal.split("_")[0];
            int dupleCnt = 0;
            int numOfEmpty = 0;
            // Every empty slot, and the deleted one if its tag still matches, is renamed in row
            // order empty_0, empty_1, ...; dupleCnt counts the remaining non-empty slots of the
            // deleted type.
            for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
                if (cubeIconRow.getChildAt(i).getTag() == null || cubeIconRow.getChildAt(i).getTag().equals(selectedCubeTagGlobal)) {
                    if (cubeIconRow.getChildAt(i).getTag() != null && cubeIconRow.getChildAt(i).getTag().equals(selectedCubeTagGlobal)) {
                        cubeNames.set(i, "empty_" + numOfEmpty);
                        numOfEmpty++;
                    }
                    continue;
                }
                String tagName = cubeIconRow.getChildAt(i).getTag().toString();
                if (tagName.split("_")[0].equals("empty")) {
                    cubeNames.set(i, "empty_" + numOfEmpty);
                    numOfEmpty++;
                    continue;
                }
                if (selectedCubeTagGlobal.split("_")[0].equals(cubeIconRow.getChildAt(i).getTag().toString().split("_")[0])) {
                    dupleCnt++;
                }
            }

            // stillDuple needs two or more remaining cubes of that type; a single survivor loses
            // the duplicate style below.
            boolean stillDuple = dupleCnt > 1 ? true : false;
            // 삭제 후 상태 동기화
            for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
                BlockIconView target = (BlockIconView) cubeIconRow.getChildAt(i);

                if (target.getTag() != null && target.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                    if (blockEditing) target.setEnabled(false);
                    else target.setEnabled(true);
                }

                // Empty slots get an empty rail under their new name with the label hidden.
                if (target.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                    target.createRail(cubeNames.get(i), true);
                    target.label.setVisibility(View.INVISIBLE);
                }

                // A single remaining cube of the deleted type hides its label and goes back to the
                // plain cube image; two or more keep the duplicate style. Empty slots drop their
                // delete and reorder controls and become visible again.
                if (deletedCubeMain.equalsIgnoreCase(target.getTag().toString().split("_")[0])) {
                    if (!stillDuple) {
                        target.label.setVisibility(View.INVISIBLE);
                        target.setCubeImage(deletedCubeMain);
                    } else {
                        target.applyRailStyle(target.getTag().toString());
                    }
                } else if (target.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                    BlockMover.blockGrid.get(target.index);
                    target.setCubeImage("empty");
                    target.deleteButton.setVisibility(View.INVISIBLE);
                    target.reorderHandle.setVisibility(View.INVISIBLE);
                    target.setVisibility(View.VISIBLE);
                }
            }
            bcount--;
        }
        ((TextView) findViewById(R.id.tv_project_cube_count)).setText("" + cubeCount);
        Typeface typefaceType = Typeface.createFromAsset(getAssets(), "ShareTechMono-Regular.ttf");
        ((TextView) findViewById(R.id.tv_project_cube_count)).setTypeface(typefaceType);

        // Eight cubes show the max icon and grow both the icon column and the board by the icon's
        // height + 30: a 40 px icon adds 70. blockIconLayout is sized from the icon row's height,
        // the board from its own.
        if (bcount == 8) {
            maxIcon.setVisibility(View.VISIBLE);
            blockIconLayout.getLayoutParams().height = cubeIconRow.getLayoutParams().height +
                    maxIcon.getDrawable().getIntrinsicHeight() + 30;
            blockIconLayout.requestLayout();
            boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height +
                    maxIcon.getDrawable().getIntrinsicHeight() + 30;
            boardLayout.requestLayout();
            warnFlags[0] = true;
        } else {
            // The shrink runs only while the max icon is visible, so each growth is undone once.
            // When the icon is not visible the method returns here, before updateWarnVisibility.
            if (maxIcon.getVisibility() != View.VISIBLE) return;
            blockIconLayout.getLayoutParams().height = blockIconLayout.getLayoutParams().height -
                    maxIcon.getDrawable().getIntrinsicHeight() - 30;
            blockIconLayout.requestLayout();
            boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height -
                    maxIcon.getDrawable().getIntrinsicHeight() - 30;
            boardLayout.requestLayout();
            maxIcon.setVisibility(View.GONE);
            warnFlags[0] = false;
        }
        updateWarnVisibility();
    }

    /**
     * Fills cubeNames with eight slot names. A saved project supplies them through cubeNameInRail
     * split on '/', after which blanks and empty names are renumbered in order:
     * "motor_0/empty_3/cannon_0" becomes motor_0, empty_0, cannon_0, empty_1 … empty_5. Without a
     * save, five cube types fill slots 0 to 4 and three empties follow. The saved list may hold at
     * most eight names.
     */
    void loadCubeNames() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        cubeNames = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            cubeNames.add("");
        }
        if (prefs.contains(getIntent().getStringExtra("project_ID"))) {
            HashMap<String, String> loadedSave = parseSaveMap(prefs.getString(getIntent().getStringExtra("project_ID"), ""));
            int value = 0;
            for (String key : loadedSave.keySet()) {
                if (key.equals("cubeNameInRail")) {
                    for (String cubeName : loadedSave.get(key).split("/")) {
                        cubeNames.set(value, cubeName);
                        value++;
                    }
                }
            }
            int counter = 0;
            for (int i = 0; i < cubeNames.size(); i++) {
                if (cubeNames.get(i).split("_")[0].equalsIgnoreCase("empty")
                        || cubeNames.get(i).equalsIgnoreCase("")) {
                    cubeNames.set(i, "empty_" + counter);
                    counter++;
                }
            }
        } else {
            cubeNames.set(0, "motor_0");
            cubeNames.set(1, "lighting_0");
            cubeNames.set(2, "cannon_0");
            cubeNames.set(3, "rotation_0");
            cubeNames.set(4, "angle_0");
            cubeNames.set(5, "empty_0");
            cubeNames.set(6, "empty_1");
            cubeNames.set(7, "empty_2");
        }
    }

    /**
     * Rebuilds the icon row, railBlocks and type counts from the coding view's cube list, the same
     * way as "ini" in updateCubeList. It reads 8 names, so cubeViews needs at least 8 entries.
     */
    public void rebuildSlotsFromCoding() {
        cubeNames.clear();
        railBlocks.clear();
        // blocksByColumn must exist already; buildBoardColumns creates it when the coding view
        // opens.
        blocksByColumn.clear();
        cubeIconRow.removeAllViews();
        cubeIconRow.invalidate();
        typeCounts = new int[]{0, 0, 0, 0, 0};
        usedCounts = new int[]{0, 0, 0, 0, 0};
        // Slot names come from each cube view's code text, in the coding view's order.
        for (int i = 0; i < codingEditView.cubeViews.size(); i++) {
            cubeNames.add(codingEditView.cubeViews.get(i).codeEditText.getText().toString());
        }
        String dupType = "";
        for (int i = 0; i < cubeNames.size(); i++) {
            String type = cubeNames.get(i).split("_")[0];
            int blockTypeNumber = 0;
            switch (type) {
                case "cannon":
                    typeCounts[1]++;
                    blockTypeNumber = typeCounts[1];
                    break;
                case "rotation":
                    typeCounts[3]++;
                    blockTypeNumber = typeCounts[3];
                    break;
                case "angle":
                    typeCounts[2]++;
                    blockTypeNumber = typeCounts[2];
                    break;
                case "motor":
                    typeCounts[0]++;
                    blockTypeNumber = typeCounts[0];
                    break;
                case "lighting":
                    typeCounts[4]++;
                    blockTypeNumber = typeCounts[4];
                    break;
            }
            if (cubeNames.size() - 1 == i && blockTypeNumber > 1) {
                dupType = cubeNames.get(i);
            }
        }
        int bcount = 0;
        for (int i = 0; i < cubeNames.size(); i++) {
            if (!cubeNames.get(i).split("_")[0].equalsIgnoreCase("empty") && !cubeNames.get(i).equalsIgnoreCase("")) {
                bcount++;
            }
        }
        String cubeNameBuilder = "";
        for (int i = 0; i < typeCounts.length; i++) {
            if (typeCounts[i] > 1) {
                switch (i) {
                    case 0:
                        cubeNameBuilder = "motor" + "/";
                        break;
                    case 1:
                        cubeNameBuilder = "cannon" + "/";
                        break;
                    case 2:
                        cubeNameBuilder = "angle" + "/";
                        break;
                    case 3:
                        cubeNameBuilder = "rotation" + "/";
                        break;
                    case 4:
                        cubeNameBuilder = "lighting" + "/";
                        break;
                    default:
                        cubeNameBuilder = "/";
                        break;
                }
            }
        }
        int emptyNumber = 0;
        int blockTypeNumber = 0;
        for (int i = 0; i < 8; i++) {
            BlockIconView blockIcon = new BlockIconView(instance);
            String cubeTag = cubeNames.get(i).split("_")[0];
            if (!cubeTag.equalsIgnoreCase("empty") && !cubeTag.equalsIgnoreCase("")) {
                switch (cubeTag) {
                    case "cannon":
                        blockTypeNumber = 1;
                        break;
                    case "rotation":
                        blockTypeNumber = 3;
                        break;
                    case "angle":
                        blockTypeNumber = 2;
                        break;
                    case "motor":
                        blockTypeNumber = 0;
                        break;
                    case "lighting":
                        blockTypeNumber = 4;
                        break;
                }
                blockIcon.setIcon(cubeNames.get(i));
                if (typeCounts[blockTypeNumber] > 1) {
                    blockIcon.applyRailStyle(cubeNames.get(i));
                    usedCounts[blockTypeNumber]++;
                }
            } else {
                blockIcon.setIcon("empty_" + emptyNumber);
                emptyNumber++;
            }
            blockIcon.setOnLongClickListener(this);
            blockIcon.blocks = new ArrayList<>();
            cubeIconRow.addView(blockIcon);
            // Unlike the "ini" path of updateCubeList, railBlocks is filled here directly, with
            // each icon's index set to its slot.
            railBlocks.add(blockIcon);
            railBlocks.get(railBlocks.size() - 1).index = i;
        }
        refreshAddButtons();
        ((TextView) findViewById(R.id.tv_project_cube_count)).setText("" + bcount);
        Typeface typefaceType = Typeface.createFromAsset(getAssets(), "ShareTechMono-Regular.ttf");
        ((TextView) findViewById(R.id.tv_project_cube_count)).setTypeface(typefaceType);

        // Same max-icon growth and shrink rules as updateCubeList, with bcount counted from the
        // new names.
        if (bcount == 8) {
            maxIcon.setVisibility(View.VISIBLE);
            blockIconLayout.getLayoutParams().height = cubeIconRow.getLayoutParams().height +
                    maxIcon.getDrawable().getIntrinsicHeight() + 30;
            blockIconLayout.requestLayout();
            boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height +
                    maxIcon.getDrawable().getIntrinsicHeight() + 30;
            boardLayout.requestLayout();
            warnFlags[0] = true;
        } else {
            if (maxIcon.getVisibility() != View.VISIBLE) return;
            blockIconLayout.getLayoutParams().height = blockIconLayout.getLayoutParams().height -
                    maxIcon.getDrawable().getIntrinsicHeight() - 30;
            blockIconLayout.requestLayout();
            boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height -
                    maxIcon.getDrawable().getIntrinsicHeight() - 30;
            boardLayout.requestLayout();
            maxIcon.setVisibility(View.GONE);
            warnFlags[0] = false;
        }
        updateWarnVisibility();
    }

    /**
     * A tap on the board closes the add-cube tray, bringing back the play bar it hid, and leaves
     * edit mode, recomputing the played length.
     */
    public void onBoardTapped() {
        if (tempCubesLayout.getVisibility() == View.VISIBLE) {
            setViewOut(tempCubesLayout);
            playStopLayout.setVisibility(View.VISIBLE);
            setEditLocked(false);
        }
        if (blockEditing == true) {
            blockEditing = false;
            updateWarnVisibility();
            setEmptyEnabled(true);
            // enterEditMode with View.INVISIBLE restores the row only when no alert is showing.
            enterEditMode(View.INVISIBLE, getApplicationContext());
            stopAllButton.setVisibility(View.INVISIBLE);
            // blockCountOnBoard was just refreshed by fillEmptySlots inside enterEditMode.
            if (blockCountOnBoard == 0) playButton.setVisibility(View.INVISIBLE);

            // The duration is scanned twice, once for totalDuration in ms and once for the label
            // in seconds.
            BlockProgressView.totalDuration = computeDurationSeconds() * 1000;
            timeText.setText(String.format("%d",
                    computeDurationSeconds()) + "s");
            for (int i = 0; i < railBlocks.size(); i++) {
                BlockIconView railBlock = railBlocks.get(i);
                railBlock.reorderHandle.setVisibility(View.GONE);
                railBlock.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Delivered by the keyboard popup only between onResume and onPause, when this activity is its
     * listener.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        MaunziLogger.logInfo("onKeyboardHeightChanged:" + height);

        // A positive height places the keyword bar; zero clears the tip text and keyword list and
        // hides the bar.
        if (height > 0) {
            keyboardVisible = true;
            setAutoKeywordY(height);
        } else {
            keyboardVisible = false;
            tipText.setText("");
            autoKeywordList.removeAllViews();
            autoKeywordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Files a saved block string under every snapshot slot whose name equals its tag, ignoring
     * case; resetSaveLists must have run first. "cannon_0/0/90/120/190/5/-1" goes under slot
     * cannon_0, and a tag with no matching slot is dropped.
     */
    public void addSavedBlock(String gottenBlock) {
        String cubeNameFound = gottenBlock.split("/")[0];
        for (int i = 0; i < savedCubeNames.size(); i++) {
            if (savedCubeNames.get(i).equalsIgnoreCase(cubeNameFound)) {
                MaunziLogger.logInfo("chkSave 레일 원본:" + i + ", " + gottenBlock);
                savedBlocks.get(i).add(gottenBlock);
            }
        }
    }

    /**
     * Takes the current icon tags as the saved slot names, each with an empty block list; every
     * icon must be tagged.
     */
    public void resetSaveLists() {
        savedCubeNames = new ArrayList<>();
        savedBlocks = new ArrayList<>();
        for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
            savedCubeNames.add(cubeIconRow.getChildAt(i).getTag().toString());
            savedBlocks.add(new ArrayList<String>());
        }
    }

    /**
     * Offers a cube type in the add tray while fewer than two slots hold it. With two motors and
     * one of each other type, the tray gets lighting, cannon, rotation and angle, in that fixed
     * order.
     */
    public void refreshAddButtons() {
        int motorCount = 0;
        int lightingCount = 0;
        int cannonCount = 0;
        int rotationCount = 0;
        int angleCount = 0;

        for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
            View view = cubeIconRow.getChildAt(i);
            if (view.getTag() == null) continue;
            String typed = view.getTag().toString().split("_")[0];

            switch (typed) {
                case "motor":
                    motorCount++;
                    break;
                case "lighting":
                    lightingCount++;
                    break;
                case "cannon":
                    cannonCount++;
                    break;
                case "rotation":
                    rotationCount++;
                    break;
                case "angle":
                    angleCount++;
                    break;
            }
        }

        ArrayList<String> catList = new ArrayList<>();
        if (motorCount < 2) {
            catList.add("motor");
        }
        if (lightingCount < 2) {
            catList.add("lighting");
        }
        if (cannonCount < 2) {
            catList.add("cannon");
        }
        if (rotationCount < 2) {
            catList.add("rotation");
        }
        if (angleCount < 2) {
            catList.add("angle");
        }
        // The tray is emptied and rebuilt on each call, every button reporting to a new
        // AddBlockListener.
        tempCubesLayout.removeAllViews();
        for (int i = 0; i < catList.size(); i++) {
            AddBlockView view = new AddBlockView(instance);
            view.setAddBlockView(catList.get(i));
            view.setOnAddListener(new AddBlockListener());
            tempCubesLayout.addView(view);
        }
    }

    /**
     * Static lists and the column highlight outlive the activity. They are cleared at the start of
     * onCreate so a new screen does not see the old rail.
     */
    public void clearStaticState() {
        if (railBlocks != null) {
            railBlocks.clear();
            railBlocks = null;
        }
        if (cubeNames != null) {
            cubeNames.clear();
            cubeNames = null;
        }
        if (BlockMover.blockGrid != null) {
            BlockMover.blockGrid.clear();
            BlockMover.blockGrid = null;
        }
        columnHighlighted = false;
    }

    /**
     * The activity closes only when exitPending is set, as onSupportNavigateUp and AlertCallback's
     * exit branch do; otherwise back only hides the keyboard. The flag is cleared in both cases.
     */
    @Override
    public void onBackPressed() {
        MaunziLogger.logInfo("onBackPressed");
        if (exitPending) super.onBackPressed();
        exitPending = false;
        if (codingEditView != null) codingEditView.hideKeyboard();
    }

    /**
     * go_codingview opens the coding view; go_railview hides the keyboard and tries to return to
     * the board.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.go_codingview) {
            switchToCodingView();
        } else if (id == R.id.go_railview) {
            codingEditView.hideKeyboard();
            tryGoToRail();
        }
    }

    /**
     * Hardware keyboard changes are only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.hardKeyboardHidden) {
            case Configuration.HARDKEYBOARDHIDDEN_NO:
                MaunziLogger.logInfo("키보드 보임");
                break;
            case Configuration.HARDKEYBOARDHIDDEN_YES:
                MaunziLogger.logInfo("키보드 숨김");
                break;
        }
    }

    /**
     * Sets up the screen: instance is set and old static state cleared first, views are looked up
     * and wired to listeners, and the action bar shows the project's icon and title from the
     * intent. Building the board and slots waits 500 ms on a Handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        clearStaticState();
        setContentView(R.layout.activity_blockcoing);
        // warnShown, and warnFlags further down, are recreated on every onCreate, so a new screen
        // starts with no warnings.
        warnShown = new boolean[]{false, false, false};
        applyFontExcept((ViewGroup) getWindow().getDecorView(), R.id.coding_edit_view_scroll);
        customNumKeyboard = (CustomNumKeyboard) findViewById(R.id.custom_num_keyboard);
        customNumKeyboard.setVisibility(View.GONE);
        Typeface typefaceType = Typeface.createFromAsset(getAssets(), "ShareTechMono-Regular.ttf");
        ((RelativeLayout) findViewById(R.id.lay_blockboard)).setVisibility(View.INVISIBLE);

        boldTypeface = Typeface.createFromAsset(instance.getAssets(), "Anton-Regular.ttf");

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        appBarHeight = appBar.getHeight();

        playTimeText = (TextView) findViewById(R.id.tv_time);
        playTimeText.setTypeface(typefaceType);
        // One Y per slot, written later by collectRailBlocks.
        blockYPositions = new float[8];
        loadingLayout = (RelativeLayout) findViewById(R.id.lay_project_loading);
        codingEditView = (CodingEditView) findViewById(R.id.coding_edit_view);
        codingEditLayout = (RelativeLayout) findViewById(R.id.lay_coding_edit);
        codingEditLayout.setVisibility(View.GONE);
        codingEditScroll = (NestedScrollView) findViewById(R.id.coding_edit_view_scroll);

        // 현재 큐빅, 시간
        cubeCountText = (TextView) findViewById(R.id.tv_project_cube_count2);
        timeText2 = (TextView) findViewById(R.id.tv_project_time2);

        alertNoneView = findViewById(R.id.alert_none_maunzi);

        keyboardHeightPopup = new KeyboardPopupWindow(this);

        // The keyboard popup is shown from a post on the layout, once the view hierarchy is
        // attached.
        findViewById(R.id.lay_coding_edit).post(new Runnable() {
            @Override
            public void run() {
                keyboardHeightPopup.show();
            }
        });

        autoKeywordLayout = (RelativeLayout) findViewById(R.id.auto_keyword);
        autoKeywordLayout.setVisibility(View.GONE);
        tipText = (TextView) findViewById(R.id.coding_tip);
        autoKeywordList = (LinearLayout) findViewById(R.id.li_auto_keyword);

        cubeCountText.setTextColor(ContextCompat.getColor(instance, R.color.text_white));
        timeText2.setTextColor(ContextCompat.getColor(instance, R.color.text_white));

        codingToggleRight = (RelativeLayout) findViewById(R.id.go_codingview);
        railToggleLeft = (RelativeLayout) findViewById(R.id.go_railview);
        codingToggleRight.setOnClickListener(this);
        railToggleLeft.setOnClickListener(this);
        listButtonsScroll = (NestedScrollView) findViewById(R.id.listButtons);
        newElementLayout = (FrameLayout) findViewById(R.id.layoutNewElement);
        boardLayout = (FrameLayout) findViewById(R.id.layoutBoard);

        dotLayer = (FrameLayout) findViewById(R.id.layoutDot);
        alertView = (AlertView) findViewById(R.id.lay_blockcing_alert);
        alertView.setVisibility(View.INVISIBLE);
        alertCallback = new AlertCallback();
        alertView.setListener(alertCallback);

        scrollVertical = (NestedScrollView) findViewById(R.id.scrollVertical);
        scrollHorizontal = (HorizontalScrollView) findViewById(R.id.scrollHorizontal);

        playStopLayout = (RelativeLayout) findViewById(R.id.lay_play_stop);

        playButton = (Button) findViewById(R.id.btn_paly_confirm);
        playButton.setOnClickListener(new PlayClickListener());
        stopAllButton = (Button) findViewById(R.id.btn_stop_alldelete);
        stopAllButton.setOnClickListener(new DeleteAllListener());
        stopAllButton.setVisibility(View.INVISIBLE);
        blockEditing = false;

        timeIcon = (ImageView) findViewById(R.id.img_time);
        playTimeLayout = (LinearLayout) findViewById(R.id.lay_play_time);

        tempCubesLayout = (LinearLayout) findViewById(R.id.lay_temp_cubes);
        // The add-cube tray starts parked below the screen.
        setViewOut(tempCubesLayout);
        blockIconLayout = (LinearLayout) findViewById(R.id.li_lay);
        maxIcon = (ImageView) findViewById(R.id.max_icon);
        maxIcon.setOnTouchListener(this);

        warnFlags = new boolean[]{false, false, false};
        warnButton = (Button) findViewById(R.id.warn);
        warnButton.setVisibility(View.GONE);
        warnButton.setOnTouchListener(this);
        timeAnimation = new TimeAnimation();
        timeAnimation.setInterpolator(new LinearInterpolator());
        timeText = (TextView) findViewById(R.id.tv_project_time);
        timeText.setTypeface(typefaceType);
        exitPending = false;

        scrollVertical.setOnScrollChangeListener(this);
        listButtonsScroll.setOnScrollChangeListener(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // project_icon_ID must name a drawable; an id with no drawable falls back to avt_01. The
        // cast below needs a bitmap drawable, which is scaled to 45 × 45 px for the up indicator.
        Drawable projectIcon;
        try {
            projectIcon = (getResources().getDrawable(getIntent()
                    .getIntExtra("project_icon_ID",
                            R.drawable.avt_01)));

        } catch (Resources.NotFoundException e) {
            projectIcon = (getResources().getDrawable(R.drawable.avt_01));
            MaunziLogger.logException(e);
        }

        Bitmap bitmap = ((BitmapDrawable) projectIcon).getBitmap();
        BitmapDrawable bitmapDrawable = new BitmapDrawable(
                getResources(),
                Bitmap.createScaledBitmap(bitmap, 45, 45, true));

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(bitmapDrawable);
        actionBar.setTitle(getIntent().getStringExtra("project_title"));
        hasBlocks = false;
        deleteAllPending = false;
        playState = 2;
        // The progress view fills the board and is raised to Z 1.5.
        playIndicator = new BlockProgressView(getApplicationContext());
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        playIndicator.setLayoutParams(params);
        boardLayout.addView(playIndicator);
        playIndicator.setZ(1.5f);
        playIndicator.reset();
        BlockProgressView.totalDuration = 0;
        blockListener = new EditBlockListener();
        blockboardLayout = (RelativeLayout) findViewById(R.id.lay_blockboard);
        bluetoothView = (BluetoothView) findViewById(R.id.lay_bluetooth);
        scanListView = (ScanListView) findViewById(R.id.lay_scanlist);
        scanListView.setVisibility(View.GONE);
        lastWindowView = (LastWindowView) findViewById(R.id.lay_lastwindow);
        lastWindowView.setVisibility(View.GONE);
        saveButton = (Button) findViewById(R.id.btn_save_project);
        saveButton.setOnClickListener(new SaveButtonListener());
        saveButton.setVisibility(View.INVISIBLE);
        verticalHintingBoard = (RelativeLayout) findViewById(R.id.layout_vertical_hinting_board);
        verticalHintingBoard.getBackground().setColorFilter(
                getResources().getColor(R.color.text_white), PorterDuff.Mode.DST_OUT);
        verticalHintingBoard.setVisibility(View.INVISIBLE);

        realignmentHintingLayout = (RelativeLayout) findViewById(R.id.layout_vertical_hinting_realignment);
        realignmentHintingLayout.getBackground().setColorFilter(
                getResources().getColor(R.color.text_white), PorterDuff.Mode.DST_OUT);
        realignmentHintingLayout.setVisibility(View.INVISIBLE);

        new EditActionCallbacks().init();
        // loadCubeNames must fill cubeNames before updateCubeList reads it. buildTimeline's own
        // posts, a second later, end in restoreProject, by which time the icons made here exist
        // for collectRailBlocks.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                buildTimeline();
                loadCubeNames();
                updateCubeList(cubeNames, "ini");
            }
        }, 500);
        // The board takes this activity as touch listener, so taps close the tray and end edit
        // mode.
        findViewById(R.id.layoutBoard).setOnTouchListener(this);
        initBluetoothViews();
    }

    /**
     * The keyboard popup is dismissed with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        keyboardHeightPopup.dismissPopup();
    }

    /**
     * Ignored while an alert or edit panel is open; otherwise hides the warn button and enters
     * edit mode. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (editing)
            return false;

        warnButton.setVisibility(View.INVISIBLE);
        enterEditMode(View.VISIBLE, v.getContext());
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (codingEditView != null) {
            codingEditView.hideKeyboard();
            if (activeEditText != null) activeEditText.clearFocus();
        }
        // The listener is detached here and attached again in onResume, so height changes are not
        // delivered while paused.
        keyboardHeightPopup.setKeyboardListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initBluetoothViews();
        if (codingEditView != null) codingEditView.hideKeyboard();
        keyboardHeightPopup.setKeyboardListener(this);
        bleManager.isBluetoothEnabled();
    }

    /**
     * Keeps the slot list and the board scrolled to the same Y (scrollY is the new Y). The echo
     * stops because scrolling to the current position reports no change.
     */
    @Override
    public void onScrollChange(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // 두 세로 스크롤 뷰의 위치를 맞춘다
        NestedScrollView otherScroll;
        if (scrollView.getId() == listButtonsScroll.getId()) {
            otherScroll = scrollVertical;
        } else if (scrollView.getId() == scrollVertical.getId()) {
            otherScroll = listButtonsScroll;
        } else return;

        otherScroll.scrollTo(otherScroll.getScrollX(), scrollY);
    }

    /**
     * Returns true for every view it handles, consuming their touch events. The max icon opens the
     * full-row warning and the warn button opens showWarnDialog.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.layoutBoard) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is an up within 5 px of the down on both axes; a drag of 5 px or more,
                    // such as a scroll, does nothing.
                    if (Math.abs(touchDownX - event.getX()) < 5.0f
                            && Math.abs(touchDownY - event.getY()) < 5.0f) {
                        onBoardTapped();
                    }
                    break;
            }
        } else if (id == R.id.max_icon) {
            showWarnAlert(R.drawable.icon_warn,
                    getResources().getString(R.string.warn_msg3_title),
                    getResources().getString(R.string.warn_msg3_content),
                    ContextCompat.getColor(getApplicationContext(), R.color.alert_warn),
                    true,
                    "",
                    "",
                    getResources().getString(R.string.confirm),
                    View.INVISIBLE,
                    View.INVISIBLE,
                    View.VISIBLE);
        } else if (id == R.id.warn) {
            showWarnDialog();
        }
        return true;
    }

    /**
     * Groups every rail block by the column of its left edge: column = X / cell width, so x 450
     * with cells of 100 lands in column 4. Each block also takes its rail's index as blockIndex.
     * Blocks in column 30 or beyond are left out.
     */
    public void buildBoardColumns() {
        if (blocksByColumn == null) blocksByColumn = new ArrayList<>();
        else blocksByColumn.clear();
        for (int j = 0; j < 30; j++) {
            blocksByColumn.add(new ArrayList());
        }
        for (int i = 0; i < railBlocks.size(); i++) {
            for (int j = 0; j < railBlocks.get(i).blocks.size(); j++) {
                BlockView block = railBlocks.get(i).blocks.get(j);
                block.blockIndex = railBlocks.get(i).index;
                int blockSize = getResources().getDimensionPixelSize(R.dimen.board_block_width);
                int thisColumn = (int) (block.getX() / blockSize);

                if (thisColumn < 30) blocksByColumn.get(thisColumn).add(block);
            }
        }
    }

    private class SaveButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // In the coding view the board is hidden, so the coding text is converted to rails
            // first; either path ends with saveProject closing the screen after 1.5 s.
            if (blockboardLayout.getVisibility() != View.VISIBLE) {
                saveAndShowRail();
            } else saveProject();
        }
    }

    /**
     * Answers a tap in the add tray: parks the tray, shows the play bar, unlocks scrolling and
     * passes the slot types plus the new type to updateCubeList "add". With slots motor_0, empty_0
     * and so on, adding a motor gives motor, empty, ..., motor.
     */
    class AddBlockListener implements AddBlockView.OnAddListener {
        @Override
        public void onAddBlock(String name) {
            setViewOut(tempCubesLayout);
            playStopLayout.setVisibility(View.VISIBLE);
            setEditLocked(false);
            ArrayList<String> cbNames = new ArrayList<>();
            for (int i = 0; i < cubeNames.size(); i++) {
                cbNames.add(cubeNames.get(i).split("_")[0]);
            }
            cbNames.add(name);
            updateCubeList(cbNames, "add");
        }
    }

    /**
     * Opens the edit panel for a tapped block, only while playback is stopped (playState 2). It
     * sets editing, hides the action bar, locks scrolling and stores the block in selectedBlock
     * before filling the panel.
     */
    class EditBlockListener implements BlockMover.BlockSelectListener {
        private EditBlockListener() {}

        @Override
        public void onBlockSelected(String tag, BlockView block) {
            if (playState == 2) {
                editing = true;
                actionBar.hide();
                setEditLocked(true);
                selectedBlock = block;
                int blockIndex;
                // These numbers pick a panel and are not the typeCounts indexes.
                switch (tag.split("_")[0]) {
                    case "cannon":
                        blockIndex = 0;
                        break;
                    case "rotation":
                        blockIndex = 1;
                        break;
                    case "angle":
                        blockIndex = 2;
                        break;
                    case "motor":
                        blockIndex = 3;
                        break;
                    case "lighting":
                        blockIndex = 4;
                        break;
                    default:
                        blockIndex = -1;
                        break;
                }

                switch (blockIndex) {
                    case 0:
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).setVisibility(View.VISIBLE);
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).setListener(EditActionCallbacks.cannonListener);
                        // tv_block_1 must hold an integer; it becomes both the current and the
                        // initial length of the cannon panel.
                        int tempLength = Integer.parseInt(((TextView) selectedBlock.findViewById(R.id.tv_block_1))
                                .getText().toString());
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).currentLength = tempLength;
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).initialLength = tempLength;
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).refresh();
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).block = selectedBlock;
                        break;
                    // Seekbar progress is the block's first value + 90: a value of −30 sets 60.
                    // The angle case below maps the same way.
                    case 1:
                        ((EditRotationActionView) findViewById(R.id.edit_ratation_action)).setVisibility(View.VISIBLE);
                        ((EditRotationActionView) findViewById(R.id.edit_ratation_action)).setListener(EditActionCallbacks.rotationListener);
                        ((SeekBar) findViewById(R.id.seekbar_rotation)).setProgress(Integer.parseInt(block.controller.firstValue) + 90);
                        break;
                    case 2:
                        ((EditAngleActionView) findViewById(R.id.edit_angle_action)).setVisibility(View.VISIBLE);
                        ((EditAngleActionView) findViewById(R.id.edit_angle_action)).setListener(EditActionCallbacks.angleListener);
                        ((SeekBar) findViewById(R.id.seekbar_angle)).setProgress(Integer.parseInt(block.controller.firstValue) + 90);
                        break;
                    // Motor values are signed the same way as in blockToString: positive when the
                    // arrow image is rotated 180, otherwise prefixed with "-".
                    case 3:
                        ((EditMotorActionView) findViewById(R.id.edit_motor_action)).setVisibility(View.VISIBLE);
                        ((EditMotorActionView) findViewById(R.id.edit_motor_action)).setListener(EditActionCallbacks.motorListener);
                        ((EditMotorActionView) findViewById(R.id.edit_motor_action))
                                .setValues(selectedBlock.findViewById(R.id.img_block_1).getRotation() == 180 ?
                                        ((TextView) selectedBlock.findViewById(R.id.tv_block_1)).getText().toString() : "-"
                                        + ((TextView) selectedBlock.findViewById(R.id.tv_block_1)).getText().toString(),
                                        selectedBlock.findViewById(R.id.img_block_2).getRotation() == 180 ?
                                                ((TextView) selectedBlock.findViewById(R.id.tv_block_2)).getText().toString() : "-"
                                                + ((TextView) selectedBlock.findViewById(R.id.tv_block_2)).getText().toString());
                        break;
                    // The lighting panel gets the switch state and hsl before it is shown.
                    case 4:
                        ((EditLightingActionView) findViewById(R.id.edit_lighting_action)).lightSwitch.setChecked(block.controller.lightOn);
                        ((EditLightingActionView) findViewById(R.id.edit_lighting_action)).setHSL(block.controller.hsl);
                        ((EditLightingActionView) findViewById(R.id.edit_lighting_action)).setVisibility(View.VISIBLE);
                        ((EditLightingActionView) findViewById(R.id.edit_lighting_action)).setListener(EditActionCallbacks.lightingListener);
                        break;
                }
            }
        }
    }

    /**
     * Handles every alert button. Checks run in a fixed order: cannon warning (warnShown[2]),
     * leave-coding warning (warnShown[0]), Bluetooth warning (warnShown[1]), unsaved-exit prompt
     * (exitPending), delete-all (deleteAllPending), then delete of the selected cube. After any of the last
     * three, the alert is closed and the cube count refreshed.
     */
    private class AlertCallback implements AlertView.AlertListener {
        @Override
        public void onButtonSelected(String btn) {
            // While the alert is hidden no branch runs; the close and recount at the end still do.
            if (!isAlertHidden()) {
                // The cannon warning: right confirms the open cannon panel; any other button
                // closes the alert and hides the action bar again, since showDeleteAlert may have
                // shown it.
                if (warnShown[2] == true) {
                    warnShown[2] = false;
                    showDeleteAlert(R.drawable.icon_warn, "", "",
                            ContextCompat.getColor(instance, R.color.alert_deletealte), false);

                    if (btn.equalsIgnoreCase("right")) {
                        ((EditCannonActionView) findViewById(R.id.edit_canoon_action)).confirm();
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                actionBar.hide();
                            }
                        });
                    }
                    return;
                }
                if (warnShown[0] == true) {
                    warnShown[0] = false;
                    // Left discards the coding edits and returns to the unchanged rails.
                    if (btn.equalsIgnoreCase("left")) switchToRailView(false);
                    showDeleteAlert(R.drawable.icon_warn, "", "",
                            ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                    return;
                }

                // Only the center button acts here; it presses BluetoothView.cancelButton and
                // restores the app bar.
                if (warnShown[1] == true && btn.equalsIgnoreCase("center")) {
                    BluetoothView.cancelButton.performClick();
                    showDeleteAlert(R.drawable.icon_warn, "", "",
                            ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                    setAppBarVisibility(View.VISIBLE);
                    return;
                }
                // An informational alert with only the center button just closes.
                if (!exitPending && !deleteAllPending && btn.equalsIgnoreCase("center")) {
                    showDeleteAlert(R.drawable.icon_warn, "", "",
                            ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                }
                // exitPending is still true while onBackPressed runs, so left leaves without
                // saving; right calls saveProject, which writes and then closes the screen 1.5 s
                // later.
                if (exitPending) {
                    if (btn.equalsIgnoreCase("left")) {
                        setAppBarVisibility(View.VISIBLE);
                        onBackPressed();
                    } else {
                        saveProject();
                    }
                    showDeleteAlert(R.drawable.icon_warn, "", "",
                            ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                    exitPending = false;
                    return;
                }
                // deleteAllPending is set only by DeleteAllListener in edit mode. With blocks on the board,
                // only the blocks are removed; otherwise every cube slot is emptied.
                if (deleteAllPending) {
                    if (btn.equalsIgnoreCase("left")) {
                        if (hasBlocks) {
                            // Children are removed from the end so removals do not shift the
                            // indexes still to visit.
                            for (int i = boardLayout.getChildCount() - 1; i > -1; i--) {
                                if (boardLayout.getChildAt(i).getTag() == null) continue;
                                boardLayout.removeViewAt(i);
                            }
                            for (int i = 0; i < railBlocks.size(); i++) {
                                railBlocks.get(i).blocks.clear();
                            }
                            warnFlags[1] = false;
                            warnFlags[2] = false;
                            updateWarnVisibility();
                            // The grid is cleared along with the board's blocks, and
                            // fillEmptySlots then finds no blocks and sets hasBlocks false.
                            BlockMover.blockGrid.clear();
                            fillEmptySlots();
                        } else {
                            // With no blocks, every slot becomes empty_i by position and cubeNames
                            // follows.
                            for (int i = 0; i < railBlocks.size(); i++) {
                                BlockIconView v = railBlocks.get(i);
                                v.createRail("empty_" + i, true);
                                v.deleteButton.setVisibility(View.INVISIBLE);
                                v.reorderHandle.setVisibility(View.INVISIBLE);
                                v.label.setVisibility(View.GONE);
                            }
                            for (int i = 0; i < cubeNames.size(); i++) {
                                cubeNames.set(i, "empty_" + String.format("%d", i));
                            }
                            // Same undo of the max-icon growth as in updateCubeList, since the row
                            // is no longer full.
                            if (maxIcon.getVisibility() == View.VISIBLE) {
                                blockIconLayout.getLayoutParams().height = blockIconLayout.getLayoutParams().height -
                                        maxIcon.getDrawable().getIntrinsicHeight() - 30;
                                blockIconLayout.requestLayout();
                                boardLayout.getLayoutParams().height = boardLayout.getLayoutParams().height -
                                        maxIcon.getDrawable().getIntrinsicHeight() - 30;
                                boardLayout.requestLayout();
                                maxIcon.setVisibility(View.GONE);
                                warnFlags[0] = false;
                                updateWarnVisibility();
                            }
                            // The alert closes first and blockEditing is still true, so this click
                            // takes the "done" path of PlayClickListener and leaves edit mode.
                            showDeleteAlert(R.drawable.icon_delete, "", "",
                                    ContextCompat.getColor(instance, R.color.alert_deletealte), false);
                            playButton.performClick();
                            // Re-files each icon under its own index in railBlocks.
                            for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
                                if (cubeIconRow.getChildAt(i) instanceof BlockIconView) {
                                    BlockIconView bv = (BlockIconView) cubeIconRow.getChildAt(i);
                                    MaunziLogger.logInfo(bv.getTag().toString() + ", " + railBlocks.get(bv.index).getTag().toString());
                                    railBlocks.set(((BlockIconView) cubeIconRow.getChildAt(i)).index,
                                            (BlockIconView) cubeIconRow.getChildAt(i));
                                }
                            }
                        }
                    }
                    // Cleared after either button, so a later alert answer does not reach this
                    // branch again.
                    deleteAllPending = false;
                } else if (btn.equalsIgnoreCase("left")) {
                    int numOfEmpty = 0;
                    for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
                        View cube = cubeIconRow.getChildAt(i);
                        if (cube.getTag() != null && cube.getTag().toString().equalsIgnoreCase("empty")) {
                            numOfEmpty++;
                        }
                    }

                    // Walks backwards; the matching slot loses its blocks and becomes an invisible
                    // icon tagged empty_<numOfEmpty>, and cubeNames is updated to match.
                    for (int i = cubeIconRow.getChildCount() - 1; i > -1; i--) {
                        if (cubeIconRow.getChildAt(i).getTag() != null && cubeIconRow.getChildAt(i).getTag().equals(selectedCubeTagGlobal)) {
                            ((BlockIconView) cubeIconRow.getChildAt(i)).blocks.clear();
                            cubeIconRow.getChildAt(i).setVisibility(View.INVISIBLE);
                            String name = String.format("%d", numOfEmpty);
                            cubeIconRow.getChildAt(i).setTag("empty_" + name);
                            cubeNames.set(i, "empty_" + name);
                        }
                    }

                    // Every board block carrying the deleted cube's tag is removed, from the end
                    // so indexes stay valid.
                    for (int i = boardLayout.getChildCount() - 1; i > -1; i--) {
                        if (boardLayout.getChildAt(i).getTag() != null && selectedCubeTagGlobal
                                .equalsIgnoreCase(boardLayout.getChildAt(i).getTag().toString())) {
                            boardLayout.getChildAt(i).setVisibility(View.INVISIBLE);
                            boardLayout.removeViewAt(i);
                        }
                    }

                    // The types of the remaining cubes, skipping empty slots and the deleted one.
                    ArrayList<String> cubeImages = new ArrayList<>();
                    for (int i = 0; i < cubeIconRow.getChildCount(); i++) {
                        if (cubeIconRow.getChildAt(i).getTag() == null) continue;
                        if (cubeIconRow.getChildAt(i).getTag().equals(selectedCubeTagGlobal)) continue;
                        String imgName = cubeIconRow.getChildAt(i).getTag().toString();
                        if (imgName.split("_")[0].equals("empty")) continue;
                        cubeImages.add(imgName.split("_")[0]);
                    }
                    boardLayout.invalidate();
                    updateCubeList(cubeImages, "del");
                }
            }
            // Every path that did not return closes the alert, then the cube count is taken from
            // railBlocks: eight slots with three empty show "5".
            showDeleteAlert(R.drawable.icon_delete, "", "",
                    ContextCompat.getColor(instance, R.color.alert_deletealte),
                    false);
            int children = 0;
            for (int i = 0; i < railBlocks.size(); i++) {
                if (!railBlocks.get(i).getTag().toString().split("_")[0].equalsIgnoreCase("empty")) children++;
            }
            ((TextView) findViewById(R.id.tv_project_cube_count)).setText("" + children);
            Typeface typefaceType = Typeface.createFromAsset(getAssets(), "ShareTechMono-Regular.ttf");
            ((TextView) findViewById(R.id.tv_project_cube_count)).setTypeface(typefaceType);
        }
    }

    /**
     * In edit mode this is the delete-all button and opens the alert that deleteAllPending routes;
     * outside edit mode it stops playback, doing nothing when already stopped.
     */
    private class DeleteAllListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (blockEditing == true) {
                String titleStr;
                String textStr;

                // With blocks on the board the alert offers to delete the blocks, otherwise the
                // cubes, matching the two paths in AlertCallback.
                titleStr = hasBlocks ? getString(R.string.alert_delete_title_all_blocks)
                        : getString(R.string.alert_delete_title_all_cubes);
                textStr = hasBlocks ? getString(R.string.alert_delete_sutitle_all_blocks)
                        : getString(R.string.alert_delete_sutitle_all_cubes);

                showDeleteAlert(R.drawable.icon_delete, titleStr,
                        textStr,
                        ContextCompat.getColor(instance, R.color.alert_deletealte), true);
                deleteAllPending = true;
            } else {
                if (playState == 2) return;

                // Stop sequence: reset the UI, send the stop packet, then disconnect with code 5
                // playTimeoutMs later, posted so the UI thread is not blocked meanwhile.
                runOnUiThread(new Runnable() {
                    // Called from onClick on the UI thread, so runOnUiThread runs this at once,
                    // before playState is set to 2 below.
                    public void run() {
                        actionBar.show();
                        playTimeLayout.setVisibility(View.INVISIBLE);
                        timeString = "";
                        playTimeText.setText("00:00.00");
                        playButton.setBackgroundResource(R.drawable.btn_play);
                        playIndicator.reset();
                        bleManager.sendData(PacketBuilder.padPacket("24"));
                        updateBlockIcons(false);
                        stopAllButton.setVisibility(View.INVISIBLE);
                        new Handler().postDelayed(() -> bleManager.disconnect(5), playTimeoutMs);
                    }
                });
                playState = 2;
            }
        }
    }

    /**
     * The play button. In edit mode it is the done button and leaves edit mode; otherwise it
     * toggles playback when connected, or works through enabling Bluetooth, requesting location
     * permission and bluetoothView.startBluetooth(1).
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Ignored while an alert or edit panel is open.
            if (editing) return;
            // Leaving edit mode recomputes the duration from the board and hides play when
            // fillEmptySlots found no blocks.
            if (blockEditing == true) {
                blockEditing = false;
                updateWarnVisibility();
                enterEditMode(View.INVISIBLE, instance);
                stopAllButton.setVisibility(View.INVISIBLE);
                BlockProgressView.totalDuration = computeDurationSeconds() * 1000;
                timeText.setText(String.format("%d", computeDurationSeconds()) + "s");
                if (blockCountOnBoard == 0) playButton.setVisibility(View.INVISIBLE);
                for (int i = 0; i < railBlocks.size(); i++) {
                    railBlocks.get(i).reorderHandle.setVisibility(View.GONE);
                }
            } else {
                if (BleManager.connected) {
                    stopAllButton.setVisibility(View.INVISIBLE);
                    if (playTimeLayout.getVisibility() != View.VISIBLE) playTimeLayout.setVisibility(View.VISIBLE);
                    // At 0 a second press sends the packet built from "24", resets the play bar
                    // and disconnects with 3 after playTimeoutMs.
                    if (playState == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                actionBar.show();
                                playTimeLayout.setVisibility(View.INVISIBLE);
                                timeString = "";
                                playTimeText.setText("00:00.00");
                                playButton.setBackgroundResource(R.drawable.btn_play);
                                playIndicator.reset();
                                bleManager.sendData(PacketBuilder.padPacket("24"));
                                updateBlockIcons(false);
                                stopAllButton.setVisibility(View.INVISIBLE);
                                // Posted, not slept: the stop packet goes first, the link drops
                                // playTimeoutMs later while the UI thread stays free.
                                new Handler().postDelayed(() -> bleManager.disconnect(3), playTimeoutMs);
                            }
                        });
                        playState = 2;
                    } else {
                        // Starting: the animation runs for playIndicator.getRemain() ms, and the
                        // packet built from "22" is sent before playState becomes 0, which lets
                        // TimeAnimation advance.
                        actionBar.hide();
                        playButton
                                .setBackgroundResource(R.drawable.btn_new_stop);
                        timeAnimation.setDuration(playIndicator.getRemain());
                        boardLayout.startAnimation(timeAnimation);
                        playIndicator.startProgress();
                        bleManager.sendData(PacketBuilder.padPacket("22"));
                        playState = 0;
                        playTimeText.setVisibility(View.VISIBLE);
                    }
                } else if (!bleManager.isBluetoothEnabled()) {
                    // 블루투스 기능이 켜있지 않다면 사용자로부터 활성화하도록 함
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The answer is handled by enableBtLauncher.
                    enableBtLauncher.launch(enableBtIntent);
                } else if (!((ApplicationManuziLAB) (instance.getApplicationContext())).hasLocationPermission()) {
                    // 위치정보권한이 승인되지 않았다면 권한 요청창 띄우기
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 10000);
                } else {
                    // Bluetooth on and permission granted but not connected:
                    // bluetoothView.startBluetooth(1) runs and the progress view is reset.
                    actionBar.hide();
                    bluetoothView.startBluetooth(1);
                    playIndicator.reset();
                }
            }
        }
    }

    /**
     * Tapping the icon row leaves edit mode with the same steps as the play button's done path,
     * and also re-enables empty slots.
     */
    private class EditModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (blockEditing == true) {
                blockEditing = false;
                updateWarnVisibility();
                setEmptyEnabled(true);
                enterEditMode(View.INVISIBLE, instance);
                stopAllButton.setVisibility(View.INVISIBLE);
                BlockProgressView.totalDuration = computeDurationSeconds() * 1000;
                timeText.setText(String.format("%d", computeDurationSeconds()) + "s");
                for (int i = 0; i < railBlocks.size(); i++) {
                    railBlocks.get(i).reorderHandle.setVisibility(View.GONE);
                }
                if (blockCountOnBoard == 0) playButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Draws one dashed vertical line down its left edge; buildTimeline adds one per column as
     * separators.
     */
    private class DashedLineView extends View {

        public DashedLineView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // 8 px dashes with 3 px gaps, offset by 1, in white at 1 px width; the line stops 1 px
            // short of the bottom.
            float[] intervals = new float[]{8.0f, 3.0f};
            float phase = 1;
            DashPathEffect dashPathEffect = new DashPathEffect(intervals,
                    phase);
            Paint paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
            paint.setPathEffect(dashPathEffect);
            paint.setStrokeWidth(1);
            canvas.drawLine(0, 0, 0, getHeight() - 1, paint);
        }
    }

    /**
     * Drives the play clock and stops playback when the clock reaches
     * BlockProgressView.totalDuration. Only the timing of applyTransformation is used; no view is
     * transformed.
     */
    private class TimeAnimation extends Animation {

        /**
         * Pattern mm:ss.SS; the part after '.' is the millisecond field, printed with at least two
         * digits.
         */
        private SimpleDateFormat dateFormat = new
                SimpleDateFormat("mm:ss.SS");

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Advances only while playing (playState 0).
            if (playState != 0) return;
            // Elapsed time is the progress through the remaining part plus what was already played
            // before this run. With totalDuration 10000, remain 4000 and interpolatedTime 0.5 this is
            // 2000 + 6000 = 8000 ms, shown as "00:08.00".
            Date date = new Date((long) (interpolatedTime * playIndicator.getRemain()));
            date.setTime(date.getTime() + (BlockProgressView.totalDuration - playIndicator
                    .getRemain()));
            timeString = dateFormat.format(date);
            // Rebuilds a whole-second millisecond count from the formatted text so it can be
            // compared with totalDuration. For "00:08.00" this is 0 + 8 * 1000 = 8000.
            int secParam = Integer.parseInt(timeString.split(":")[0]) * 60;
            int msParam = Integer.parseInt(timeString.split(":")[1].substring(0, 2)) * 1000;
            int mSec = secParam + msParam;

            runOnUiThread(new Runnable() {
                public void run() {
                    playTimeText.setText(dateFormat
                            .format(date));
                    // The clock sits left of the progress position: x = pixel − text width − icon
                    // width / 2, so 800, 120 and 40 give 660.
                    playTimeLayout.setX(playIndicator
                            .getDrawingPixel()
                            - playTimeText.getWidth()
                            - timeIcon.getWidth() / 2);
                    // Keeps the progress position in view: scrollX = pixel − viewport width + icon
                    // width, floored at 0. Pixel 1500, width 1000 and icon 40 give 540; pixel 500
                    // gives 0.
                    float scrollStart = playIndicator.getDrawingPixel() - scrollHorizontal.getMeasuredWidth();
                    scrollHorizontal
                            .setScrollX(scrollStart + timeIcon.getWidth() < 0.0F ? 0
                                    : (int) (playIndicator
                                    .getDrawingPixel()
                                    - scrollHorizontal
                                    .getMeasuredWidth() + timeIcon.getWidth()));
                }
            });
            // totalDuration is always a whole number of seconds, so the match comes when elapsed time
            // reaches the full duration. The stop packet is sent, the disconnect with code 2 is
            // posted playTimeoutMs later, and the UI reset is posted at once.
            if (BlockProgressView.totalDuration == mSec) {
                playState = 2;
                bleManager.sendData(PacketBuilder.padPacket("24"));
                updateBlockIcons(false);
                new Handler().postDelayed(() -> bleManager.disconnect(2), playTimeoutMs);
                playState = 2;
                // The UI reset is posted so it runs after this animation frame.
                new Handler().post(new Runnable() {
                    public void run() {
                        MaunziLogger.logInfoWithTag("재생끝", "222222");
                        timeIcon.setVisibility(View.VISIBLE);
                        playTimeLayout.setVisibility(View.INVISIBLE);
                        playButton
                                .setBackgroundResource(R.drawable.btn_play);
                        playIndicator.reset();
                        stopAllButton.setVisibility(View.INVISIBLE);
                        actionBar.show();
                    }
                });
            }
        }
    }
}
