/*
 * Drives BlockCodingActivity's code view end to end under Robolectric. openAsCode writes a saved
 * three-block program into the app's preferences, opens it through ProjectListActivity and
 * switches to the code view; every test calls it first, because the other helpers read the
 * activity and code fields it sets. Edits go through simulated taps and clicks on the app's own
 * numeric keypad, or through setText on a field. Results are read back from the static views that
 * BlockCodingActivity exposes: codingEditView, customNumKeyboard, railBlocks, timeText and the
 * alert layout. Rail blocks are checked by re-serialising them with blockToString, so the values
 * are compared in the signed form that the save writes.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import static com.fenritix.maunzi.maunzilab.blockcoding.BlockScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.fitstandmain.ProjectListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 9: the code view of a saved program (motor 0 at second 1 for 3 s with speeds -30/50, cannon
 * 2 at second 1 with 3 shots, angle 4 at second 5 turned -45), edited on the app's keypad, and
 * back to the rail.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Width of one board column in pixels. The saved x positions and widths are multiples of it,
     * and rail() divides by it to turn them back into column numbers and lengths.
     */
    private final int w = app.getResources().getDimensionPixelSize(R.dimen.board_block_width);
    private BlockCodingActivity activity;
    private CodingEditView code;

    /** Saves the program as saveProject writes it, opens it from the project list, shows the code. */
    private void openAsCode() {
        // Vertical distance between two rails: the rail height plus a margin on each side. The
        // cannon block therefore sits 2 * row down in rail 2, and the angle block sits 4 * row
        // down in rail 4.
        int row = app.getResources().getDimensionPixelSize(R.dimen.icon_rail_height)
                + 2 * app.getResources().getDimensionPixelSize(R.dimen.icon_rail_margin);
        int h = app.getResources().getDimensionPixelSize(R.dimen.board_block_height);
        // The motor spans 0 to 3 * w, so it is column 0 with length 3. It shows in the code as
        // "0,50,-30,3" under "if 1", with its two saved values in reverse order. The angle spans 4
        // * w to 6 * w, which gives column 4 and length 2, and it shows under "else if 5". The
        // cubeNameInRail entry names the cube of each of the 8 rails in order.
        String saved = "{0=motor_0/0/" + 3 * w + "/0/" + h + "/-30/50"
                + ", 1=cannon_0/0/" + 2 * w + "/" + 2 * row + "/" + (2 * row + h) + "/3/-1"
                + ", 2=angle_0/" + 4 * w + "/" + 6 * w + "/" + 4 * row + "/" + (4 * row + h) + "/-45/-1"
                + ", cubeNameInRail=motor_0/lighting_0/cannon_0/rotation_0/angle_0/empty_0/empty_1/empty_2, time=5}";
        // The project entries are written as the list expects to find them. Key "0" holds the
        // board string itself.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("MyProject", "Robot/_15984254_I_Z_N_U_A_m")
                .putString("MyProject_Icon", app.getPackageName() + ":drawable/avt_01/_15984254_I_Z_N_U_A_m")
                .putString("0", saved).commit();
        // Written before the list is built, so the list starts up with this flag already true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("permission_chk_pop", true).commit();
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        list.findViewById(110000).performClick();
        // The Intent is taken from the list's shadow, so the coding activity is started exactly as
        // the list would start it.
        Intent open = shadowOf(list).getNextStartedActivity();
        activity = Robolectric.buildActivity(BlockCodingActivity.class, open).setup().get();
        // Lets the activity's posted start-up work run before the switch to the code view.
        idle(4000);
        activity.findViewById(R.id.go_codingview).performClick();
        idle(100);
        // The code view is read from a static field after the switch, so it is the one the
        // activity has just built.
        code = BlockCodingActivity.codingEditView;
    }

    private static void tap(View v, float x) {
        // A down event and an up event 50 ms later at the same point make a tap at x, halfway down
        // the view. The idle afterwards lets posted work, such as showing the keypad, run before
        // the next step.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Taps the field at its end and types on the app's keypad; 'x' is the delete key. */
    private static void type(EditText field, String keys) {
        // Tapping at the right edge makes the keys act after the existing text. For example, "x2"
        // on a row second of 5 deletes the 5 and leaves 2.
        tap(field, field.getWidth() - 1);
        assertEquals(View.VISIBLE, BlockCodingActivity.customNumKeyboard.getVisibility());
        int[] digits = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6,
                R.id.key_7, R.id.key_8, R.id.key_9};
        for (char k : keys.toCharArray()) {
            // Only digits, 'x' and '-' are mapped to keys. Any other character would index outside
            // digits and throw.
            int id = k == 'x' ? R.id.key_delete : k == '-' ? R.id.key_minus : digits[k - '0'];
            BlockCodingActivity.customNumKeyboard.findViewById(id).performClick();
        }
    }

    private static String line(CodeBlockView b) {
        // Joins the four fields as index, value1, value2 and period, for example "0,50,-30,3", in
        // the form the assertions compare.
        return b.indexEdit.getText() + "," + b.value1Edit.getText() + "," + b.value2Edit.getText() + ","
                + b.periodEdit.getText();
    }

    private static List<String> lines(CodeBlockRow row) {
        List<String> out = new ArrayList<>();
        for (CodeBlockView b : row.blocks) out.add(line(b));
        return out;
    }

    /** Each board block as rail/column/length/value1/value2, values signed as the save writes them. */
    private List<String> rail() {
        List<String> out = new ArrayList<>();
        // Walks all 8 rails, and asserts that every block still sits on its rail's y position
        // within half a pixel.
        for (int i = 0; i < 8; i++) {
            for (BlockView b : BlockCodingActivity.railBlocks.get(i).blocks) {
                assertEquals(BlockCodingActivity.blockYPositions[i], b.getY(), 0.5f);
                // The saved form is split on "/". Fields 5 and 6 are the two values, in the same
                // order that the saved program string holds them.
                String[] saved = activity.blockToString(b, 0).split("/");
                // The int cast applies before the division, so x is truncated and then divided by
                // w. A block at 3 * w becomes column 3.
                out.add(b.getTag() + "/" + (int) b.getX() / w + "/" + b.getLayoutParams().width / w + "/"
                        + saved[5] + "/" + saved[6]);
            }
        }
        return out;
    }

    private String warning(CodeBlockView b) {
        // Returns "" whenever the icon is hidden, whatever warnText still holds, so "" means no
        // warning is shown.
        return b.warnIcon.getVisibility() == View.VISIBLE ? b.warnText : "";
    }

    private String string(int id) {
        return app.getString(id);
    }

    /**
     * Checks that the saved program maps to cube lines and to rows of blocks grouped by start
     * second. It then adds a row and a motor block on the keypad, deletes the cannon block, and
     * confirms that the rail rebuilt from the code holds exactly the edited blocks.
     */
    @Test
    public void savedProgramShowsAsCodeIsEditedOnTheKeypadAndRebuildsTheRail() {
        openAsCode();

        assertTrue(((CodeLineView) code.codeLayout.getChildAt(0)).lineText.getText().toString().startsWith("package"));
        // There is one cube view per rail. Rail 4 shows angle_0, and rail 7's empty_2 shows only
        // as "empty".
        assertEquals(8, code.cubeViews.size());
        assertTrue(code.cubeViews.get(4).codeTextView.getText().toString().endsWith("setCube(4,new Cube(CubeName."));
        assertEquals("angle_0", code.cubeViews.get(4).codeEditText.getText().toString());
        assertEquals("empty", code.cubeViews.get(7).codeEditText.getText().toString());
        // The blocks start in two columns, so there are two rows. Column 0 becomes "if 1" and
        // holds the motor and the cannon; column 4 becomes "else if 5" and holds the angle.
        assertEquals(2, code.blockRows.size());
        CodeBlockRow first = code.blockRows.get(0);
        assertEquals("if 1", first.labelView.getText() + " " + first.secondText.getText());
        assertEquals(Arrays.asList("0,50,-30,3", "2,3,-1,2"), lines(first));
        assertEquals("else if 5", code.blockRows.get(1).labelView.getText() + " " + code.blockRows.get(1).secondText.getText());
        assertEquals(Arrays.asList("4,-45,-1,2"), lines(code.blockRows.get(1)));
        // No warnings show before any edit. The cube test sees this count rise to 2 once a cube
        // and its block are flagged.
        assertEquals(0, code.countVisibleItems());

        // A new row at second 4 with a motor block, typed on the keypad; the cannon block is deleted.
        code.findViewById(R.id.add_elseif).performClick();
        // add_elseif appends the new row after the two existing ones, so it is at index 2.
        CodeBlockRow added = code.blockRows.get(2);
        type(added.secondText, "x4");
        added.findViewById(R.id.btn_add_block).performClick();
        CodeBlockView motor = added.blocks.get(0);
        type(motor.indexEdit, "0");
        type(motor.value1Edit, "20");
        type(motor.value2Edit, "-70");
        type(motor.periodEdit, "1");
        assertEquals("", warning(motor));
        // Taken before the deletion, so that removing one block can be seen to remove exactly one
        // line number.
        int numbers = code.lineNumberLayout.getChildCount();
        CodeBlockView cannon = first.blocks.get(1);
        // The long click comes first; the block's delete icon is clicked only after it.
        cannon.performLongClick();
        cannon.deleteIcon.performClick();
        assertEquals(Arrays.asList("0,50,-30,3"), lines(first));
        assertEquals(numbers - 1, code.lineNumberLayout.getChildCount());

        activity.findViewById(R.id.go_railview).performClick();
        idle(100);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_blockboard).getVisibility());
        // The cannon is gone. The new motor lands at second 4, which is column 3, with length 1,
        // and its values are stored reversed as -70/20. The angle is unchanged.
        assertEquals(Arrays.asList("motor_0/0/3/-30/50", "motor_0/3/1/-70/20", "angle_0/4/2/-45/-1"), rail());
        assertEquals("5s", BlockCodingActivity.timeText.getText().toString());
    }

    /**
     * Covers cube-name checks. An unknown name flags the cube and its blocks and lowers the cube
     * count. A prefix offers names to pick from, a name used twice flags both cubes, and the
     * warning button explains itself.
     */
    @Test
    public void cubeNamesMustBeKnownAndUsedOnce() {
        openAsCode();
        CubeCodeView motorCube = code.cubeViews.get(0);
        CubeCodeView lightingCube = code.cubeViews.get(1);
        CubeCodeView rotationCube = code.cubeViews.get(3);
        CodeBlockView motor = code.blockRows.get(0).blocks.get(0);
        // Five cubes carry real names (motor, lighting, cannon, rotation and angle); the three
        // empty rails are not counted.
        assertEquals("5", BlockCodingActivity.cubeCountText.getText().toString());

        // Unknown name: the cube and the blocks on it are flagged, and it no longer counts.
        motorCube.codeEditText.setText("lamp");
        assertEquals(View.VISIBLE, motorCube.warnButton.getVisibility());
        assertEquals(string(R.string.coding_warn_0001), motorCube.warnMessage);
        assertEquals(string(R.string.coding_warn_0001), warning(motor));
        assertEquals("4", BlockCodingActivity.cubeCountText.getText().toString());
        // Two items are visible: the cube's warning and its motor block's warning.
        assertEquals(2, code.countVisibleItems());
        // Another cube's new valid name leaves that warning.
        code.cubeViews.get(7).codeEditText.setText("motor_1");
        assertEquals(View.VISIBLE, motorCube.warnButton.getVisibility());
        // Rail 7 is restored, so the later cube count is not affected by this step.
        code.cubeViews.get(7).codeEditText.setText("empty");

        // Typing a prefix offers the names; picking one clears both warnings.
        motorCube.codeEditText.setText("mot");
        // "mot" offers two names. The first one offered is motor_0.
        assertEquals(2, BlockCodingActivity.autoKeywordList.getChildCount());
        BlockCodingActivity.autoKeywordList.getChildAt(0).performClick();
        assertEquals("motor_0", motorCube.codeEditText.getText().toString());
        assertEquals(View.INVISIBLE, motorCube.warnButton.getVisibility());
        assertEquals("", warning(motor));

        // A name already used flags both cubes; a free name again clears them.
        rotationCube.codeEditText.setText("lighting_0");
        assertEquals(string(R.string.coding_warn_0002), rotationCube.warnMessage);
        assertEquals(View.VISIBLE, rotationCube.warnButton.getVisibility());
        assertEquals(View.VISIBLE, lightingCube.warnButton.getVisibility());
        // Both duplicated cubes are flagged, which gives two visible items. Restoring rotation_0
        // brings the count back to 0.
        assertEquals(2, code.countVisibleItems());
        rotationCube.codeEditText.setText("rotation_0");
        assertEquals(0, code.countVisibleItems());

        // The warning button tells why, and its OK closes the alert.
        motorCube.codeEditText.setText("motor_7");
        motorCube.warnButton.performClick();
        View alert = activity.findViewById(R.id.lay_blockcing_alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(string(R.string.coding_warn_0001), ((TextView) alert.findViewById(R.id.tv_alert_subtitle)).getText().toString());
        alert.findViewById(R.id.btn_alter_center).performClick();
        assertEquals(View.INVISIBLE, alert.getVisibility());
        // Closing the alert also resets warnShown[0]. The next test sees it set while the leave
        // alert is open.
        assertFalse(BlockCodingActivity.warnShown[0]);
    }

    /**
     * Checks keypad values against the value range, the index range, the period needed by a cannon
     * and overlaps within a rail. It also checks that a second outside the board flags a row, that
     * leaving the code asks first, and that a block can be deleted even when its index has no
     * rail.
     */
    @Test
    public void keypadValuesAreCheckedForRangePeriodAndOverlap() {
        openAsCode();
        CodeBlockRow first = code.blockRows.get(0);
        CodeBlockRow second = code.blockRows.get(1);
        CodeBlockView motor = first.blocks.get(0);
        CodeBlockView cannon = first.blocks.get(1);
        CodeBlockView angle = second.blocks.get(0);

        // The two deletes remove the "50" before -300 is typed. The out-of-range value gives
        // warning 0120.
        type(motor.value1Edit, "xx-300");
        assertEquals(string(R.string.coding_warn_0120), warning(motor));
        // Four deletes clear "-300", and 100 passes the check.
        type(motor.value1Edit, "xxxx100");
        assertEquals("", warning(motor));
        // There are only 8 rails, so index 9 gives warning 0110.
        type(motor.indexEdit, "x9");
        assertEquals(string(R.string.coding_warn_0110), warning(motor));
        type(motor.indexEdit, "x0");
        assertEquals("", warning(motor));

        // Three shots take two seconds.
        type(cannon.periodEdit, "x1");
        assertEquals(string(R.string.coding_warn_0140), warning(cannon));
        type(cannon.periodEdit, "x2");
        assertEquals("", warning(cannon));

        // A second angle block at second 1 (1..2): moving the other angle row to second 2 overlaps it.
        first.findViewById(R.id.btn_add_block).performClick();
        CodeBlockView early = first.blocks.get(2);
        type(early.indexEdit, "4");
        type(early.value1Edit, "30");
        type(early.value2Edit, "-1");
        type(early.periodEdit, "2");
        assertEquals("", warning(early));
        // The angle row at second 2 starts inside the early block's two seconds, so both blocks
        // get warning 0111.
        type(second.secondText, "x2");
        assertEquals(string(R.string.coding_warn_0111), warning(early));
        assertEquals(string(R.string.coding_warn_0111), warning(angle));
        // Its index 4 replaced by 3, the early block leaves the angle rail for the rotation one.
        early.indexEdit.setText("3");
        assertEquals("", warning(angle));
        early.indexEdit.setText("4");
        assertEquals(string(R.string.coding_warn_0111), warning(angle));
        // At second 3 the angle starts just after the early block ends, so neither block is
        // flagged.
        type(second.secondText, "x3");
        assertEquals("", warning(early));
        assertEquals("", warning(angle));
        // A second that is no board column (1 to 30), here 31 or none, flags the row's blocks, also
        // after a block is edited, and leaving the code asks first.
        type(second.secondText, "1");
        assertEquals(string(R.string.coding_warn_0140), warning(angle));
        type(second.secondText, "xx");
        // Editing one of the row's blocks re-checks it but keeps the row's 0140 warning while the
        // second is still empty.
        type(angle.periodEdit, "x2");
        assertEquals(string(R.string.coding_warn_0140), warning(angle));
        View alert = activity.findViewById(R.id.lay_blockcing_alert);
        activity.findViewById(R.id.go_railview).performClick();
        assertEquals(string(R.string.warn_msg5_title), ((TextView) alert.findViewById(R.id.tv_alert_title)).getText().toString());
        // The right button cancels the leave, so the code view stays open for the next steps.
        alert.findViewById(R.id.btn_alter_right).performClick();
        type(second.secondText, "3");

        // The warning icon tells why; its OK closes the alert.
        type(angle.periodEdit, "x3");
        angle.warnIcon.performClick();
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(string(R.string.coding_warn_0140), ((TextView) alert.findViewById(R.id.tv_alert_subtitle)).getText().toString());
        alert.findViewById(R.id.btn_alter_center).performClick();
        assertEquals(View.INVISIBLE, alert.getVisibility());
        assertFalse(BlockCodingActivity.warnShown[0]);

        // A block whose index is no rail is deleted like any other.
        type(angle.indexEdit, "x9");
        angle.performLongClick();
        angle.deleteIcon.performClick();
        assertTrue(second.blocks.isEmpty());
    }

    /**
     * A warning makes leaving the code ask first. Cancel keeps the code view. OK restores the rail
     * as it was and drops the code's edits. Without warnings, leaving applies the code, including
     * a renamed cube.
     */
    @Test
    public void backToTheRailAsksFirstWhileTheCodeHasWarnings() {
        openAsCode();
        List<String> before = Arrays.asList("motor_0/0/3/-30/50", "cannon_0/0/2/3/-1", "angle_0/4/2/-45/-1");
        View alert = activity.findViewById(R.id.lay_blockcing_alert);
        // Deleting "50" and typing -300 puts an out-of-range warning on the motor.
        type(code.blockRows.get(0).blocks.get(0).value1Edit, "xx-300");

        // Cancel stays in the code.
        activity.findViewById(R.id.go_railview).performClick();
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertEquals(string(R.string.warn_msg5_title), ((TextView) alert.findViewById(R.id.tv_alert_title)).getText().toString());
        assertEquals(string(R.string.warn_msg5_content), ((TextView) alert.findViewById(R.id.tv_alert_subtitle)).getText().toString());
        // warnShown[0] is set while the leave alert is open.
        assertTrue(BlockCodingActivity.warnShown[0]);
        alert.findViewById(R.id.btn_alter_right).performClick();
        idle(100);
        assertEquals(View.INVISIBLE, alert.getVisibility());
        assertFalse(BlockCodingActivity.warnShown[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_coding_edit).getVisibility());

        // OK goes back to the rail as it was, the code's changes dropped.
        activity.findViewById(R.id.go_railview).performClick();
        // The left button confirms. The rail afterwards matches before, so the -300 was dropped.
        alert.findViewById(R.id.btn_alter_left).performClick();
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_blockboard).getVisibility());
        assertEquals(before, rail());

        // Without warnings the rail takes the code's cubes too.
        activity.findViewById(R.id.go_codingview).performClick();
        idle(100);
        // Reopening the code shows the motor's original 50 again, built from the unchanged rail.
        assertEquals("0,50,-30,3", line(code.blockRows.get(0).blocks.get(0)));
        // The code has no warnings now, so leaving takes the rename. Rail 5's tag changes while
        // its blocks stay as they were.
        code.cubeViews.get(5).codeEditText.setText("rotation_1");
        activity.findViewById(R.id.go_railview).performClick();
        idle(100);
        assertEquals("rotation_1", BlockCodingActivity.railBlocks.get(5).getTag());
        assertEquals(before, rail());
    }
}
