package com.fenritix.maunzi.maunzilab.blockcoding;

import static com.fenritix.maunzi.maunzilab.blockcoding.BlockScreenTest.blocks;
import static com.fenritix.maunzi.maunzilab.blockcoding.BlockScreenTest.cell;
import static com.fenritix.maunzi.maunzilab.blockcoding.BlockScreenTest.drag;
import static com.fenritix.maunzi.maunzilab.blockcoding.BlockScreenTest.idle;
import static com.fenritix.maunzi.maunzilab.blockcoding.BlockScreenTest.rowHeight;
import static com.fenritix.maunzi.maunzilab.blockcoding.BlockScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.fitstandmain.ProjectListActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules jobs 6 to 8 rest on: collision, the program length warnings, the program duration and
 * the save format.
 */
@RunWith(RobolectricTestRunner.class)
// The screen of BlockScreenTest, whose touch helpers these tests use.
@Config(qualifiers = "w1280dp-h800dp-land")
public class BlockRulesTest {

    private ProjectListActivity list;

    /** Statics that outlive a BlockCodingActivity and that its onCreate leaves as they were. */
    @Before
    public void freshProcess() {
        BlockCodingActivity.editing = false;
        BlockCodingActivity.loaded = false;
        BlockCodingActivity.columnHighlighted = false;
        list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
    }

    @Test
    public void dropIsRefusedOnAnotherRowOrOverABlock() {
        BlockCodingActivity a = open(null);
        int c = cell(a);
        drag(a, 4, 3, 0);      // angle, two cells: columns 3 and 4
        drag(a, 4, 4, 0);      // over its second cell
        drag(a, 4, 2, 0);      // its second cell over the first block
        drag(a, 4, 5, 0);      // edge to edge
        drag(a, 0, 1, 1);      // motor onto the lighting row
        drag(a, 1, 1, -1);     // lighting onto the motor row

        assertEquals(2, blocks().size());
        assertEquals(3 * c, BlockCodingActivity.railBlocks.get(4).blocks.get(0).getX(), 0f);
        assertEquals(5 * c, BlockCodingActivity.railBlocks.get(4).blocks.get(1).getX(), 0f);
        assertTrue(BlockCodingActivity.railBlocks.get(0).blocks.isEmpty());
        assertTrue(BlockCodingActivity.railBlocks.get(1).blocks.isEmpty());

        // Only the row of the rectangle's top counts, and touching edges do not collide.
        int top = (int) BlockCodingActivity.blockYPositions[4];
        assertTrue(BlockMover.hasCollision(new Rect(5 * c - 1, top, 6 * c, top + c)));
        assertFalse(BlockMover.hasCollision(new Rect(7 * c, top, 8 * c, top + c)));
        assertFalse(BlockMover.hasCollision(new Rect(1 * c, top, 3 * c, top + c)));
        int motorTop = (int) BlockCodingActivity.blockYPositions[0];
        assertFalse(BlockMover.hasCollision(new Rect(3 * c, motorTop, 4 * c, motorTop + c)));

        // Dropped a quarter into column 1, edge to edge with the next block, an angle is built
        // whole: with the outline it shows while it is dragged.
        drag(a, 4, 1, 0);
        BlockView third = BlockCodingActivity.railBlocks.get(4).blocks.get(2);
        assertEquals(1 * c, third.getX(), 0f);
        assertEquals(third, third.controller.ghostLayout.getParent());
    }

    @Test
    public void lengthWarnsNearTheLimitAndRefusesABlockOverIt() {
        // 30 motors (7 each) + 30 lightings + 8 cannons (6 each) = 438: no warning.
        BlockCodingActivity a = open(program(8));
        assertEquals(View.GONE, a.findViewById(R.id.warn).getVisibility());
        drag(a, 2, 2, 0);      // 444: near the limit, the block stays and the warning shows
        assertEquals(69, blocks().size());
        assertEquals(a.getString(R.string.warn_msg1_title), text(a, R.id.tv_alert_title));
        assertEquals(View.VISIBLE, BlockCodingActivity.alertView.getVisibility());
        a.findViewById(R.id.btn_alter_center).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.warn).getVisibility());

        // 30 + 30 + 17 = 492 opens with the warning; one more cannon (498) is over the limit.
        BlockCodingActivity b = open(program(17));
        assertEquals(View.VISIBLE, b.findViewById(R.id.warn).getVisibility());
        drag(b, 2, 2, 0);
        assertEquals(b.getString(R.string.warn_msg2_title), text(b, R.id.tv_alert_title));
        assertEquals(77, blocks().size());
        b.findViewById(R.id.btn_alter_center).performClick();
        b.findViewById(R.id.btn_save_project).performClick();
        assertEquals(77, saved(b, "1").size() - 2);
    }

    @Test
    public void durationIsOnePastTheLastStartColumn() {
        BlockCodingActivity a = open(null);
        assertEquals("0s", text(a, R.id.tv_project_time));
        drag(a, 0, 2, 0, 0.25f);      // motor starting in column 3
        assertEquals("3s", text(a, R.id.tv_project_time));
        drag(a, 2, 5, 0, 0.75f);      // cannon starting in column 6, dropped late in the cell
        assertEquals("6s", text(a, R.id.tv_project_time));
        assertEquals(6000, BlockProgressView.totalDuration);
        drag(a, 1, 0, 0, 0.5f);       // an earlier block leaves it
        assertEquals("6s", text(a, R.id.tv_project_time));
        drag(a, 4, 5, 0, 0.25f);      // an angle adds its second cell
        assertEquals("7s", text(a, R.id.tv_project_time));

        // Leaving edit mode recomputes it from the blocks left: one past the last start column.
        BlockCodingActivity.railBlocks.get(0).performLongClick();
        BlockCodingActivity.railBlocks.get(2).blocks.get(0).deleteButton.performClick();
        BlockCodingActivity.railBlocks.get(4).blocks.get(0).deleteButton.performClick();
        a.findViewById(R.id.btn_paly_confirm).performClick();
        assertEquals("3s", text(a, R.id.tv_project_time));
        assertEquals(3000, BlockProgressView.totalDuration);
        BlockCodingActivity.railBlocks.get(0).performLongClick();
        BlockCodingActivity.railBlocks.get(0).blocks.get(0).deleteButton.performClick();
        a.findViewById(R.id.btn_paly_confirm).performClick();
        assertEquals("1s", text(a, R.id.tv_project_time));     // blocks in the first column only
        BlockCodingActivity.railBlocks.get(0).performLongClick();
        BlockCodingActivity.railBlocks.get(1).blocks.get(0).deleteButton.performClick();
        a.findViewById(R.id.btn_paly_confirm).performClick();
        assertEquals("0s", text(a, R.id.tv_project_time));
    }

    @Test
    public void parseSaveMapTrimsItsEntriesAndReadsAnEmptyMapAsOneEmptyEntry() {
        assertEquals(Map.of("a", "1/2", "b", "x&y"), BlockCodingActivity.parseSaveMap("{a=1/2,  b = x&y}"));
        assertEquals(Map.of("", ""), BlockCodingActivity.parseSaveMap("{}"));
    }

    // --- helpers -------------------------------------------------------------------------------

    /**
     * Adds a project on the list, stores the given saved program under its key when one is given,
     * taps its tile and builds the activity the tile starts.
     */
    private BlockCodingActivity open(Map<String, String> program) {
        list.findViewById(R.id.btn_project_add).performClick();
        View tile = ((ViewGroup) list.findViewById(R.id.lay_menu)).getChildAt(0);
        if (program != null) {
            list.getSharedPreferences(list.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putString(tile.getTag().toString(), program.toString()).commit();
        }
        tile.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        BlockCodingActivity a = Robolectric.buildActivity(BlockCodingActivity.class, intent).setup().get();
        idle(4000);
        return a;
    }

    /** A saved program: a motor and a lighting block in each of the 30 columns, cannons in the last ones. */
    private Map<String, String> program(int cannons) {
        int c = list.getResources().getDimensionPixelSize(R.dimen.board_block_width);
        int r = list.getResources().getDimensionPixelSize(R.dimen.icon_rail_height)
                + 2 * list.getResources().getDimensionPixelSize(R.dimen.icon_rail_margin);
        int h = list.getResources().getDimensionPixelSize(R.dimen.board_block_height)
                + 2 * list.getResources().getDimensionPixelSize(R.dimen.board_block_margin);
        Map<String, String> program = new HashMap<>();
        String[] rows = {"motor_0/%d/%d/%d/%d/10/10", "lighting_0/%d/%d/%d/%d/false/0&0&0", "cannon_0/%d/%d/%d/%d/1/-1"};
        for (int row = 0; row < 3; row++) {
            for (int col = row == 2 ? 30 - cannons : 0; col < 30; col++) {
                program.put("" + program.size(), String.format(rows[row], col * c, (col + 1) * c, row * r, row * r + h));
            }
        }
        program.put("cubeNameInRail", "motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2");
        program.put("time", "30");
        return program;
    }

    private Map<String, String> saved(BlockCodingActivity a, String projectId) {
        return BlockCodingActivity.parseSaveMap(a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE)
                .getString(projectId, null));
    }
}
