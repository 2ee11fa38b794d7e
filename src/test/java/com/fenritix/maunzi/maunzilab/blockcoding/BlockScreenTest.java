package com.fenritix.maunzi.maunzilab.blockcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.fitstandmain.ProjectListActivity;
import com.fenritix.maunzi.maunzilab.util.VerticalSwitch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Jobs 5 to 8 of JOBS.md: open a block program from the project list, edit the rail, edit a block,
 * save. Every test starts on ProjectListActivity and opens BlockCodingActivity from the intent the
 * tapped tile starts.
 */
@RunWith(RobolectricTestRunner.class)
// A tablet in landscape: all 8 rows and the first 14 columns are on screen, so every touch lands
// on what a user sees there.
@Config(qualifiers = "w1280dp-h800dp-land")
public class BlockScreenTest {

    private ActivityController<ProjectListActivity> listController;
    private ProjectListActivity list;
    private ActivityController<BlockCodingActivity> screen;

    /** Statics that outlive a BlockCodingActivity and that its onCreate leaves as they were. */
    @Before
    public void freshProcess() {
        BlockCodingActivity.editing = false;
        BlockCodingActivity.loaded = false;
    }

    @Test
    public void newProjectOpensWithItsEightSlotsAndTheGrid() {
        BlockCodingActivity a = addAndOpenProject();

        assertEquals(a.getString(R.string.untitle), a.getSupportActionBar().getTitle());
        assertEquals(List.of("motor_0", "lighting_0", "cannon_0", "rotation_0", "angle_0",
                "empty_0", "empty_1", "empty_2"), slotTags());
        // 30 column labels 1..30, 29 dashed guides between them, 8 rows (plus the progress line).
        ViewGroup labels = a.findViewById(R.id.lay_ShowTime);
        assertEquals(30, labels.getChildCount());
        assertEquals("1", ((TextView) ((ViewGroup) labels.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("30", ((TextView) ((ViewGroup) labels.getChildAt(29)).getChildAt(0)).getText().toString());
        assertEquals(29, BlockCodingActivity.dotLayer.getChildCount());
        assertEquals(9, BlockCodingActivity.boardLayout.getChildCount());
        assertTrue(blocks().isEmpty());
        // The toolbar counts the cubes as the project tile does, and the empty program has no time.
        assertEquals("5", text(a, R.id.tv_project_cube_count));
        assertEquals("0s", text(a, R.id.tv_project_time));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_blockboard).getVisibility());
    }

    @Test
    public void iconDraggedOntoItsRowLeavesABlockAndEditModeDeletes() {
        BlockCodingActivity a = addAndOpenProject();

        drag(a, 0, 2, 0);
        drag(a, 4, 5, 0);
        drag(a, 2, 0, 0);
        BlockView motor = BlockCodingActivity.railBlocks.get(0).blocks.get(0);
        assertEquals(2 * cell(a), motor.getX(), 0f);
        assertEquals(BlockCodingActivity.blockYPositions[0], motor.getY(), 0f);
        assertEquals(5 * cell(a), BlockCodingActivity.railBlocks.get(4).blocks.get(0).getX(), 0f);
        assertEquals(3, blocks().size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_paly_confirm).getVisibility());

        // A cube's drag that the system cancels leaves nothing floating over the board.
        View rail = BlockCodingActivity.railBlocks.get(1).rail;
        int[] at = new int[2];
        rail.getLocationInWindow(at);
        View root = a.getWindow().getDecorView();
        root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10));
        root.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, at[0] + 10 + cell(a), at[1] + 10));
        root.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, at[0] + 10 + cell(a), at[1] + 10));
        idle(100);
        assertEquals(0, BlockCodingActivity.newElementLayout.getChildCount());
        assertEquals(3, blocks().size());

        // Tapping a column label shows its guide there; tapping it again hides it.
        TextView label3 = (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.lay_ShowTime)).getChildAt(2)).getChildAt(0);
        label3.performClick();
        assertEquals(View.VISIBLE, BlockCodingActivity.dotLayer.getVisibility());
        assertEquals(2 * cell(a) - a.getResources().getDimensionPixelSize(R.dimen.icon_rail_margin) * 1.5f,
                a.findViewById(R.id.layout_horizontal_hinting_board).getX(), 1f);
        label3.performClick();
        assertEquals(View.INVISIBLE, BlockCodingActivity.dotLayer.getVisibility());
        label3.performClick();      // left highlighted as this screen closes at the end

        // An empty slot takes a cube from the tray, at most two of each type.
        tap(a, BlockCodingActivity.railBlocks.get(5).rail);
        assertEquals(5, BlockCodingActivity.tempCubesLayout.getChildCount());
        BlockCodingActivity.tempCubesLayout.getChildAt(0).performClick(); // motor
        idle(100);
        assertEquals("motor_1", BlockCodingActivity.railBlocks.get(5).getTag());
        assertEquals("6", text(a, R.id.tv_project_cube_count));
        tap(a, BlockCodingActivity.railBlocks.get(6).rail);
        assertEquals(4, BlockCodingActivity.tempCubesLayout.getChildCount());
        tapBoard(a, 10, 6);      // closes the tray
        assertEquals(View.VISIBLE, BlockCodingActivity.playStopLayout.getVisibility());

        // Long press: edit mode. Delete one block, then the angle cube with its block.
        BlockCodingActivity.railBlocks.get(0).performLongClick();
        idle(100);
        assertTrue(BlockCodingActivity.blockEditing);
        motor.deleteButton.performClick();
        idle(100);
        assertEquals(2, blocks().size());
        assertTrue(BlockCodingActivity.railBlocks.get(0).blocks.isEmpty());
        // The rotation handle dragged two rows down moves its row two rows; angle moves up.
        moveHandle(a, 3, 2);
        assertEquals("rotation_0", BlockCodingActivity.railBlocks.get(5).getTag());
        assertEquals(BlockCodingActivity.blockYPositions[3],
                BlockCodingActivity.railBlocks.get(3).blocks.get(0).getY(), 0f);
        BlockCodingActivity.railBlocks.get(3).deleteButton.performClick();
        assertEquals(String.format(a.getString(R.string.alert_delete_title_cube_name), "angle"),
                text(a, R.id.tv_alert_title));
        assertEquals(a.getString(R.string.alert_delete_sutitle_cube_name_block_have),
                text(a, R.id.tv_alert_subtitle));
        a.findViewById(R.id.btn_alter_left).performClick();
        idle(100);
        assertTrue(BlockCodingActivity.railBlocks.get(3).getTag().toString().startsWith("empty_"));
        assertEquals(1, blocks().size());
        assertEquals("5", text(a, R.id.tv_project_cube_count));

        // Delete all: the blocks first, then, with an empty board, all cubes.
        a.findViewById(R.id.btn_stop_alldelete).performClick();
        assertEquals(a.getString(R.string.alert_delete_title_all_blocks), text(a, R.id.tv_alert_title));
        a.findViewById(R.id.btn_alter_left).performClick();
        idle(100);
        assertTrue(blocks().isEmpty());
        assertEquals(5, realCubes());
        a.findViewById(R.id.btn_stop_alldelete).performClick();
        assertEquals(a.getString(R.string.alert_delete_title_all_cubes), text(a, R.id.tv_alert_title));
        a.findViewById(R.id.btn_alter_left).performClick();
        idle(100);
        assertEquals(0, realCubes());
        assertFalse(BlockCodingActivity.blockEditing);
        assertTrue(a.getSupportActionBar().isShowing());

        // The label left highlighted does not outlive the screen: on the next one a tap shows
        // its guide.
        listController.restart().start().resume();
        BlockCodingActivity b = open(tile());
        ((ViewGroup) ((ViewGroup) b.findViewById(R.id.lay_ShowTime)).getChildAt(2)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, BlockCodingActivity.dotLayer.getVisibility());
    }

    @Test
    public void placedBlocksMoveAndResizeInTheirRow() {
        BlockCodingActivity a = addAndOpenProject();
        int c = cell(a);
        drag(a, 0, 0, 0);
        drag(a, 0, 3, 0);
        BlockView first = BlockCodingActivity.railBlocks.get(0).blocks.get(0);

        // Pulled at its right edge into the next block in one move, a block stops at it; the time
        // is the end of the last block.
        touchBoard(a, MotionEvent.ACTION_DOWN, c - 10, 0);
        touchBoard(a, MotionEvent.ACTION_MOVE, 3.5f * c, 0);
        touchBoard(a, MotionEvent.ACTION_UP, 3.5f * c, 0);
        assertEquals(3 * c, first.getWidth());
        assertEquals("4s", text(a, R.id.tv_project_time));

        // An angle grabbed in its second cell follows the finger by whole cells.
        drag(a, 4, 1, 0);
        touchBoard(a, MotionEvent.ACTION_DOWN, 2.25f * c, 4);
        touchBoard(a, MotionEvent.ACTION_MOVE, 2.75f * c, 4);
        touchBoard(a, MotionEvent.ACTION_MOVE, 3.25f * c, 4);
        touchBoard(a, MotionEvent.ACTION_UP, 3.25f * c, 4);
        assertEquals(2 * c, BlockCodingActivity.railBlocks.get(4).blocks.get(0).getX(), 0f);
    }

    @Test
    public void tappedBlockOpensItsEditorAndTheBlockShowsTheNewValues() {
        BlockCodingActivity a = addAndOpenProject();
        // The lighting editor's switch, built off, rests its thumb at the bottom.
        VerticalSwitch lightSwitch = ((EditLightingActionView) a.findViewById(R.id.edit_lighting_action)).lightSwitch;
        View thumb = lightSwitch.findViewById(R.id.thumb);
        assertEquals(lightSwitch.getHeight() - thumb.getHeight() - lightSwitch.dpToPx(a, 24), thumb.getTranslationY(), 0.5f);
        drag(a, 0, 1, 0);
        drag(a, 4, 3, 0);
        drag(a, 2, 1, 0);
        drag(a, 2, 2, 0);

        BlockView motor = BlockCodingActivity.railBlocks.get(0).blocks.get(0);
        motor.performClick();
        EditMotorActionView motorEditor = a.findViewById(R.id.edit_motor_action);
        assertEquals(View.VISIBLE, motorEditor.getVisibility());
        ((SeekBar) a.findViewById(R.id.seekbar_motor_1)).setProgress(150);
        ((SeekBar) a.findViewById(R.id.seekbar_motor_2)).setProgress(20);
        motorEditor.findViewById(R.id.btn_edit_confirm).performClick();
        assertEquals(View.INVISIBLE, motorEditor.getVisibility());
        assertEquals("50", motor.valueText1.getText().toString());
        assertEquals(180f, motor.arrowImage1.getRotation(), 0f);
        assertEquals("80", motor.valueText2.getText().toString());
        assertEquals(0f, motor.arrowImage2.getRotation(), 0f);

        // The angle seek bar cannot go past 90.
        BlockView angle = BlockCodingActivity.railBlocks.get(4).blocks.get(0);
        angle.performClick();
        SeekBar angleBar = a.findViewById(R.id.seekbar_angle);
        assertEquals(90, angleBar.getProgress());
        angleBar.setProgress(500);
        a.findViewById(R.id.edit_angle_action).findViewById(R.id.btn_edit_confirm).performClick();
        assertEquals("90", angle.valueText1.getText().toString());
        assertEquals(90f, angle.arrowImage1.getRotation(), 0f);

        // A cannon grown past 2 onto its neighbour warns first, then takes two cells.
        BlockView cannon = BlockCodingActivity.railBlocks.get(2).blocks.get(0);
        BlockView neighbour = BlockCodingActivity.railBlocks.get(2).blocks.get(1);
        cannon.performClick();
        EditCannonActionView cannonEditor = a.findViewById(R.id.edit_canoon_action);
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_cannon_length)).getText().toString());
        for (int i = 0; i < 4; i++) a.findViewById(R.id.btn_cannon_plus).performClick();
        assertEquals("4", ((TextView) a.findViewById(R.id.tv_cannon_length)).getText().toString());
        cannonEditor.findViewById(R.id.btn_edit_confirm).performClick();
        assertEquals(View.VISIBLE, BlockCodingActivity.alertView.getVisibility());
        assertEquals(a.getString(R.string.cannon_overlap_title), text(a, R.id.tv_alert_title));
        assertEquals("1", cannon.valueText1.getText().toString());
        assertEquals(View.VISIBLE, neighbour.getVisibility());
        a.findViewById(R.id.btn_alter_right).performClick();
        idle(100);
        assertEquals("4", cannon.valueText1.getText().toString());
        assertEquals(List.of(cannon), BlockCodingActivity.railBlocks.get(2).blocks);
        assertNull(neighbour.getParent());
        assertEquals(2 * cell(a), cannon.getWidth());
        assertEquals(View.INVISIBLE, cannonEditor.getVisibility());
    }

    @Test
    public void saveClosesTheTileShowsCountAndSecondsAndReopeningRestoresTheBlocks() {
        BlockCodingActivity a = addAndOpenProject();
        drag(a, 0, 1, 0);
        drag(a, 4, 4, 0);
        drag(a, 1, 2, 0);
        BlockCodingActivity.railBlocks.get(0).blocks.get(0).performClick();
        ((SeekBar) a.findViewById(R.id.seekbar_motor_1)).setProgress(30);
        a.findViewById(R.id.edit_motor_action).findViewById(R.id.btn_edit_confirm).performClick();
        BlockCodingActivity.railBlocks.get(1).blocks.get(0).performClick();
        EditLightingActionView light = a.findViewById(R.id.edit_lighting_action);
        if (!light.lightSwitch.isChecked()) light.lightSwitch.performClick();
        ((SeekBar) a.findViewById(R.id.seekbar_hue)).setProgress(120);
        ((SeekBar) a.findViewById(R.id.seekbar_saturation)).setProgress(100);
        ((SeekBar) a.findViewById(R.id.seekbar_lightness)).setProgress(50);
        light.findViewById(R.id.btn_edit_confirm).performClick();
        tap(a, BlockCodingActivity.railBlocks.get(5).rail);
        BlockCodingActivity.tempCubesLayout.getChildAt(2).performClick(); // cannon
        idle(100);
        List<String> before = blockStrings(a);
        assertEquals("6s", text(a, R.id.tv_project_time));

        // Up with unsaved changes asks: delete or save.
        navigateUp(a);
        assertEquals(View.VISIBLE, BlockCodingActivity.alertView.getVisibility());
        assertEquals(a.getString(R.string.warning_cube_save_chk_title), text(a, R.id.tv_alert_title));
        assertEquals(a.getString(R.string.delete), text(a, R.id.btn_alter_left));
        assertEquals(a.getString(R.string.save), text(a, R.id.btn_alter_right));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.btn_alter_right).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_save).getVisibility());
        idle(1500);
        assertTrue(a.isFinishing());

        // Stored as parseSaveMap reads it: one entry per block (tag, x and y span, values), the
        // slots and the time.
        int w = cell(a);
        int r = rowHeight(a);
        int h = a.getResources().getDimensionPixelSize(R.dimen.board_block_height)
                + 2 * a.getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        Map<String, String> stored = BlockCodingActivity.parseSaveMap(
                list.getSharedPreferences(list.getPackageName(), 0).getString("0", null));
        assertEquals("motor_0/lighting_0/cannon_0/rotation_0/angle_0/cannon_1/empty_1/empty_2",
                stored.remove("cubeNameInRail"));
        assertEquals("6", stored.remove("time"));
        assertEquals(Set.of("0", "1", "2"), stored.keySet());
        assertEquals(Set.of("motor_0/" + w + "/" + 2 * w + "/0/" + h + "/-70/-0",
                "lighting_0/" + 2 * w + "/" + 3 * w + "/" + r + "/" + (r + h) + "/true/120&100&50",
                "angle_0/" + 4 * w + "/" + 6 * w + "/" + 4 * r + "/" + (4 * r + h) + "/-0/-1"),
                new HashSet<>(stored.values()));

        // Back on the list the tile shows 6 cubes and 6 seconds.
        listController.restart().start().resume();
        assertEquals("6", tileText(R.id.tv_project_cube_count));
        assertEquals("6s", tileText(R.id.tv_project_time));

        // Reopening restores every block with its values, the time and the cubes.
        ActivityController<BlockCodingActivity> closed = screen.pause().stop();
        BlockCodingActivity b = open(tile());
        assertEquals(before, blockStrings(b));
        assertEquals("120&100&50", BlockCodingActivity.railBlocks.get(1).blocks.get(0).controller.hsl);
        assertEquals("cannon_1", BlockCodingActivity.railBlocks.get(5).getTag());
        assertEquals("6s", text(b, R.id.tv_project_time));
        assertEquals("6", text(b, R.id.tv_project_cube_count));

        // The saved screen may be destroyed only now; play on the new one still asks for Bluetooth.
        closed.destroy();
        b.findViewById(R.id.btn_paly_confirm).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(b).getNextStartedActivityForResult().intent.getAction());

        // Up without changes just leaves.
        navigateUp(b);
        assertTrue(b.isFinishing());
        assertEquals(View.INVISIBLE, BlockCodingActivity.alertView.getVisibility());

        // Up with changes, then "delete": leaves and keeps what was saved.
        listController.restart().start().resume();
        String saved = list.getSharedPreferences(list.getPackageName(), 0).getString("0", null);
        BlockCodingActivity c = open(tile());
        drag(c, 2, 7, 0);
        navigateUp(c);
        c.findViewById(R.id.btn_alter_left).performClick();
        idle(1500);
        assertTrue(c.isFinishing());
        assertEquals(saved, list.getSharedPreferences(list.getPackageName(), 0).getString("0", null));
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Adds a project on the list and opens its tile, as a user does. */
    private BlockCodingActivity addAndOpenProject() {
        listController = Robolectric.buildActivity(ProjectListActivity.class).setup();
        list = listController.get();
        list.findViewById(R.id.btn_project_add).performClick();
        return open(tile());
    }

    /** The project's tile on the list. */
    private View tile() {
        return ((ViewGroup) list.findViewById(R.id.lay_menu)).getChildAt(0);
    }

    private String tileText(int id) {
        return ((TextView) tile().findViewById(id)).getText().toString();
    }

    /** Taps a project tile and builds the activity it starts; waits until the board is restored. */
    private BlockCodingActivity open(View tile) {
        tile.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertNotNull(intent);
        listController.pause().stop();
        screen = Robolectric.buildActivity(BlockCodingActivity.class, intent).setup();
        BlockCodingActivity a = screen.get();
        idle(4000);
        return a;
    }

    /**
     * Drags the icon of a slot with real touch events until the floating icon's left edge is a
     * quarter into the given board column, rowShift rows below its own row, and drops it there.
     */
    static void drag(BlockCodingActivity a, int slot, int column, int rowShift) {
        drag(a, slot, column, rowShift, 0.25f);
    }

    /** The same, with the floating icon's left edge the given fraction into the column. */
    static void drag(BlockCodingActivity a, int slot, int column, int rowShift, float intoCell) {
        View root = a.getWindow().getDecorView();
        View rail = BlockCodingActivity.railBlocks.get(slot).rail;
        int[] at = new int[2];
        rail.getLocationInWindow(at);
        float x = at[0] + rail.getWidth() / 2f;
        float y = at[1] + rail.getHeight() / 2f;
        root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        View floating = BlockCodingActivity.newElementLayout.getChildAt(0);
        int[] board = new int[2];
        BlockCodingActivity.boardLayout.getLocationInWindow(board);
        int[] layer = new int[2];
        BlockCodingActivity.newElementLayout.getLocationInWindow(layer);
        float toX = x + board[0] + cell(a) * (column + intoCell) - (layer[0] + floating.getX());
        float toY = y + rowShift * rowHeight(a);
        root.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2));
        root.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, toX, toY));
        root.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toX, toY));
        idle(100);
    }

    /** Drags a slot's reorder handle with real touch events by the given rows, a quarter row a step. */
    private static void moveHandle(BlockCodingActivity a, int slot, int rows) {
        View handle = BlockCodingActivity.railBlocks.get(slot).reorderHandle;
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        View root = a.getWindow().getDecorView();
        root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        for (int step = 1; step <= 4 * rows; step++) {
            root.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y + step * rowHeight(a) / 4f));
        }
        root.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y + rows * rowHeight(a)));
        idle(100);
    }

    /** One touch event on the board at x in the middle of a row, as the next frame draws it. */
    private static void touchBoard(BlockCodingActivity a, int action, float x, int row) {
        int[] at = new int[2];
        BlockCodingActivity.boardLayout.getLocationInWindow(at);
        a.getWindow().getDecorView().dispatchTouchEvent(event(action, at[0] + x,
                at[1] + BlockCodingActivity.blockYPositions[row] + rowHeight(a) / 2f));
        idle(20);
    }

    /** A short tap with real touch events at the middle of a view. */
    static void tap(BlockCodingActivity a, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tapAt(a, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A tap on the board in the middle of a column and row. */
    private static void tapBoard(BlockCodingActivity a, int column, int row) {
        int[] at = new int[2];
        BlockCodingActivity.boardLayout.getLocationInWindow(at);
        tapAt(a, at[0] + cell(a) * (column + 0.5f), at[1] + rowHeight(a) * (row + 0.5f));
    }

    private static void tapAt(BlockCodingActivity a, float x, float y) {
        a.getWindow().getDecorView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        a.getWindow().getDecorView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        idle(100);
    }

    /** The toolbar's up button. */
    private static void navigateUp(BlockCodingActivity a) {
        ViewGroup toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle(100);
    }

    static MotionEvent event(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int cell(BlockCodingActivity a) {
        return a.getResources().getDimensionPixelSize(R.dimen.board_block_width);
    }

    static int rowHeight(BlockCodingActivity a) {
        return a.getResources().getDimensionPixelSize(R.dimen.icon_rail_height)
                + 2 * a.getResources().getDimensionPixelSize(R.dimen.icon_rail_margin);
    }

    static String text(BlockCodingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> slotTags() {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < BlockCodingActivity.cubeIconRow.getChildCount(); i++) {
            tags.add(BlockCodingActivity.cubeIconRow.getChildAt(i).getTag().toString());
        }
        return tags;
    }

    private static int realCubes() {
        int n = 0;
        for (String tag : slotTags()) if (!tag.startsWith("empty_")) n++;
        return n;
    }

    /** The blocks on the board. */
    static List<BlockView> blocks() {
        List<BlockView> blocks = new ArrayList<>();
        for (int i = 0; i < BlockCodingActivity.boardLayout.getChildCount(); i++) {
            if (BlockCodingActivity.boardLayout.getChildAt(i) instanceof BlockView) {
                blocks.add((BlockView) BlockCodingActivity.boardLayout.getChildAt(i));
            }
        }
        return blocks;
    }

    /** Every block as the save format writes it, sorted. */
    private static List<String> blockStrings(BlockCodingActivity a) {
        List<String> strings = new ArrayList<>();
        for (BlockIconView rail : BlockCodingActivity.railBlocks) {
            for (BlockView block : rail.blocks) strings.add(a.blockToString(block, (int) rail.getY()));
        }
        Collections.sort(strings);
        return strings;
    }
}
