/*
 * Robolectric tests that drive ProjectListActivity through its project tiles, edit mode, title
 * panel, icon panel and delete alert. Each test checks both the views and the SharedPreferences
 * file named after the package. In that file, each project sits under its index as a string key,
 * holding a HashMap's toString, and the icon is stored under "MyProject_Icon". Some tests write
 * saved-project strings straight into that file and then resume or reopen the screen, which shows
 * that the list reads counts, times, titles and icons back from storage. Tiles are found by view
 * id 110000 plus the project index. The helpers click and then idle the main looper, so each
 * step's effects are in place before the next step.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.blockcoding.BlockCodingActivity;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The project store, opened with mode 0 (MODE_PRIVATE) under the package name, is the file the
     * list reads and writes.
     */
    private final SharedPreferences projects = app.getSharedPreferences(app.getPackageName(), 0);

    @Before
    public void policyAccepted() {
        // The write uses commit, not apply, so the flag is on disk before an activity can read it.
        // Without the flag, the policy dialog would appear over every test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("permission_chk_pop", true).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<ProjectListActivity> open() {
        return Robolectric.buildActivity(ProjectListActivity.class).setup();
    }

    /**
     * The tile for project 3 has id 110003. After a project is deleted, its id finds nothing and
     * this returns null.
     */
    private static ProjectView tile(ProjectListActivity list, int index) {
        return list.findViewById(110000 + index);
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns 0 when the thumbnail has no background. Otherwise it returns the drawable resource
     * id that Robolectric recorded when the background was created.
     */
    private static int iconOf(ProjectView tile) {
        return tile.thumbnail.getBackground() == null ? 0 : shadowOf(tile.thumbnail.getBackground()).getCreatedFromResId();
    }

    @Test
    public void addedProjectsShowCountAndTimeAndATapOpensTheProject() {
        ActivityController<ProjectListActivity> c = open();
        ProjectListActivity list = c.get();
        add(list);
        add(list);

        LinearLayout strip = list.findViewById(R.id.lay_menu);
        // The tile added second is child 0, so new tiles are placed at the front of the strip.
        assertEquals(2, strip.getChildCount());
        assertEquals(tile(list, 1), strip.getChildAt(0));
        assertEquals(View.VISIBLE, tile(list, 1).findViewById(R.id.img_project_new).getVisibility());
        // A new project shows the title "Untitled", a count of 5, a time of "0s" and avt_01.
        for (int i = 0; i < 2; i++) {
            assertEquals("Untitled", text(tile(list, i), R.id.tv_project_title_show));
            assertEquals("5", text(tile(list, i), R.id.tv_project_cube_count));
            assertEquals("0s", text(tile(list, i), R.id.tv_project_time));
            assertEquals(R.drawable.avt_01, iconOf(tile(list, i)));
        }

        // A tap on a tile opens BlockCodingActivity with the title and icon resource id as extras.
        // The project index is passed as a string, "0", not as an int.
        click(tile(list, 0));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(BlockCodingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Untitled", intent.getStringExtra("project_title"));
        assertEquals(R.drawable.avt_01, intent.getIntExtra("project_icon_ID", 0));
        assertEquals("0", intent.getStringExtra("project_ID"));
        // The list is sent to the background before the program screen starts, as it would be on a
        // device, so it can be restarted later.
        c.pause().stop();
        BlockCodingActivity program = Robolectric.buildActivity(BlockCodingActivity.class, intent).setup().get();
        assertEquals("Untitled", program.getSupportActionBar().getTitle());

        // The program screen saves project 0 the way BlockCodingActivity.saveProject writes it.
        HashMap<String, String> save = new HashMap<>();
        // The rail holds eight names. Three are not "empty" (motor_0, angle_1, lighting_3), so the
        // tile's count changes from 5 to 3. The time "7" is shown as "7s".
        save.put("0", "motor_0/0/200/10/60/-3/50");
        save.put("1", "angle_1/200/400/70/120/30/-1");
        save.put("cubeNameInRail", "motor_0/angle_1/empty_0/lighting_3/empty_1/empty_2/empty_3/empty_4");
        save.put("time", "7");
        projects.edit().putString("0", save.toString()).commit();
        // Restarting and resuming the list is enough for it to read the changed project 0 again;
        // project 1 keeps its count of 5.
        c.restart().start().resume();
        idle();

        assertEquals("3", text(tile(list, 0), R.id.tv_project_cube_count));
        assertEquals("7s", text(tile(list, 0), R.id.tv_project_time));
        assertEquals("5", text(tile(list, 1), R.id.tv_project_cube_count));
    }

    @Test
    public void editModeRenamesChangesTheIconAndDeletesTheRightTileAndBackAsks() {
        ActivityController<ProjectListActivity> c = open();
        ProjectListActivity list = c.get();
        // Three projects get the indexes 0, 1 and 2.
        for (int i = 0; i < 3; i++) add(list);

        // A long press on the newest tile puts every tile in edit mode and hides the add button.
        edit(list);
        assertEquals(View.VISIBLE, tile(list, 1).findViewById(R.id.lay_edit).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.lay_project_add).getVisibility());

        // Rename project 0: the panel holds its title, the clear button empties it, cancel keeps it.
        View titlePanel = list.findViewById(R.id.lay_project_title);
        ProjectTitleEditText field = titlePanel.findViewById(R.id.tv_project_title_edit);
        // A tap on the editable title opens the shared title panel, filled with that project's
        // current title.
        click(tile(list, 0).findViewById(R.id.tv_project_title_edit));
        assertEquals(View.VISIBLE, titlePanel.getVisibility());
        assertEquals("Untitled", field.getText().toString());
        field.setText("Rov");
        click(titlePanel.findViewById(R.id.btn_project_title_cancel));
        assertEquals("Untitled", text(tile(list, 0), R.id.tv_project_title_edit));
        click(tile(list, 0).findViewById(R.id.tv_project_title_edit));
        // While a panel is open the other tiles' buttons do nothing.
        click(tile(list, 2).findViewById(R.id.btn_project_del));
        click(tile(list, 2).findViewById(R.id.btn_project_img_change));
        assertEquals(View.INVISIBLE, list.findViewById(R.id.lay_project_alert).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.lay_project_img_icon).getVisibility());
        // x = width − paddingRight − 2 puts the tap just inside the right end of the text area, at
        // mid height, which is where the field clears itself.
        tap(field, field.getWidth() - field.getPaddingRight() - 2, field.getHeight() / 2);
        assertEquals("", field.getText().toString());
        field.setText("Rover");
        click(titlePanel.findViewById(R.id.btn_project_title_confirm));
        assertEquals("Rover", text(tile(list, 0), R.id.tv_project_title_edit));

        // Grid position 4 is avt_05; in this grid, position n shows avt_{n+1}.
        pickIcon(list, 0, 4);
        assertEquals(R.drawable.avt_05, iconOf(tile(list, 0)));

        // Delete project 1: the alert names it, its left button deletes.
        click(tile(list, 1).findViewById(R.id.btn_project_del));
        View alert = list.findViewById(R.id.lay_project_alert);
        assertEquals("Delete \"Untitled\"?", text(alert, R.id.tv_alert_title));
        // The left button of the alert confirms the delete, and the tile's id then finds no view.
        click(alert.findViewById(R.id.btn_alter_left));
        assertNull(tile(list, 1));

        // Leaving edit mode brings back the add button and the read-only title on each tile.
        click(list.findViewById(R.id.btn_edit_ok));
        assertEquals(View.VISIBLE, list.findViewById(R.id.lay_project_add).getVisibility());
        assertEquals(View.VISIBLE, tile(list, 0).findViewById(R.id.tv_project_title_show).getVisibility());

        // A new start of the screen shows the same, and the tiles open what they show.
        c.pause().stop().destroy();
        list = open().get();
        assertEquals(2, ((LinearLayout) list.findViewById(R.id.lay_menu)).getChildCount());
        assertEquals("Rover", text(tile(list, 0), R.id.tv_project_title_show));
        assertEquals(R.drawable.avt_05, iconOf(tile(list, 0)));
        assertEquals("Untitled", text(tile(list, 2), R.id.tv_project_title_show));
        assertEquals(R.drawable.avt_01, iconOf(tile(list, 2)));
        click(tile(list, 0));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("Rover", intent.getStringExtra("project_title"));
        assertEquals(R.drawable.avt_05, intent.getIntExtra("project_icon_ID", 0));
        assertEquals("0", intent.getStringExtra("project_ID"));

        // Back asks first: No stays, Yes leaves.
        list.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to leave the app?", shadowOf(ask).getMessage().toString());
        click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(list.isFinishing());
        list.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(list.isFinishing());
    }

    @Test
    public void deletedSlotsKeepTheOtherProjectsIndexesAndBlockData() {
        ProjectListActivity list = open().get();
        // The saved times are 4, 5 and 6 s for the indexes 0, 1 and 2, which makes it easy to see
        // which project a tile shows.
        for (int i = 0; i < 3; i++) add(list);
        for (int i = 0; i < 3; i++) projects.edit().putString("" + i, saved(4 + i)).commit();

        edit(list);
        // Removing key "1" leaves tiles 0 and 2 showing their own 4 s and 6 s, with nothing
        // shifted into the gap.
        delete(list, 1);
        assertFalse(projects.contains("1"));
        assertEquals("6s", text(tile(list, 2), R.id.tv_project_time));
        assertEquals("4s", text(tile(list, 0), R.id.tv_project_time));

        // After the last slot is deleted, a rename and an icon change keep every slot, so the
        // next project still gets the next index with its own icon.
        delete(list, 2);
        assertFalse(projects.contains("2"));
        rename(list, 0, "Arm");
        click(list.findViewById(R.id.btn_edit_ok));
        add(list);
        assertEquals(R.drawable.avt_01, iconOf(newest(list)));

        edit(list);
        // The newest project's index is its view id minus 110000.
        delete(list, newest(list).getId() - 110000);
        // Position 6 is avt_07. The project added next must still start with avt_01, and tile 0
        // keeps its new icon, the title "Arm" and 4 s.
        pickIcon(list, 0, 6);
        click(list.findViewById(R.id.btn_edit_ok));
        add(list);
        assertEquals(R.drawable.avt_01, iconOf(newest(list)));
        assertEquals(R.drawable.avt_07, iconOf(tile(list, 0)));
        assertEquals("Arm", text(tile(list, 0), R.id.tv_project_title_show));
        assertEquals("4s", text(tile(list, 0), R.id.tv_project_time));
        // Two tiles remain: project 0 and the project just added.
        assertEquals(2, ((LinearLayout) list.findViewById(R.id.lay_menu)).getChildCount());
    }

    @Test
    public void theIconIsStoredByResourceNameAndReadBackByTheIconPanel() {
        ProjectListActivity list = open().get();
        add(list);
        edit(list);
        pickIcon(list, 0, 9);
        // The icon is stored by the resource name of the package, not by numeric id. The whole
        // stored string is compared exactly.
        assertEquals(app.getPackageName() + ":drawable/avt_10/_15984254_I_Z_N_U_A_m", projects.getString("MyProject_Icon", ""));
        assertEquals(R.drawable.avt_10, iconOf(tile(list, 0)));

        // Reopened, the panel marks the stored icon; confirm keeps it, cancel changes nothing.
        View panel = list.findViewById(R.id.lay_project_img_icon);
        GridView grid = panel.findViewById(R.id.gridv_icon);
        // When the panel opens again, it marks the stored icon (position 9) and no other cell.
        click(tile(list, 0).findViewById(R.id.btn_project_img_change));
        assertTrue(marked(grid, 9));
        assertFalse(marked(grid, 0));
        click(panel.findViewById(R.id.btn_project_icon_confirm));
        assertEquals(R.drawable.avt_10, iconOf(tile(list, 0)));

        // Selecting position 2 moves the mark from 9 to 2. Cancel then leaves both the tile and
        // the stored string at avt_10.
        click(tile(list, 0).findViewById(R.id.btn_project_img_change));
        click(grid.getChildAt(2).findViewById(R.id.iv_project_icon));
        assertTrue(marked(grid, 2));
        assertFalse(marked(grid, 9));
        click(panel.findViewById(R.id.btn_project_icon_cancel));
        assertEquals(R.drawable.avt_10, iconOf(tile(list, 0)));
        assertEquals(app.getPackageName() + ":drawable/avt_10/_15984254_I_Z_N_U_A_m", projects.getString("MyProject_Icon", ""));
    }

    /**
     * A cell counts as marked only when its icon's background was created from
     * roundbox_bg_full_lb; a cell with no background is not marked.
     */
    private static boolean marked(GridView grid, int position) {
        View icon = grid.getChildAt(position).findViewById(R.id.iv_project_icon);
        return icon.getBackground() != null && shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.roundbox_bg_full_lb;
    }

    /**
     * The rail holds five names that are not "empty", so a tile built from this data still shows a
     * count of 5; only the time tells the projects apart.
     */
    private static String saved(int seconds) {
        HashMap<String, String> save = new HashMap<>();
        save.put("0", "motor_0/0/200/10/60/-3/50");
        save.put("cubeNameInRail", "motor_0/angle_1/rotation_2/lighting_3/cannon_4/empty_0/empty_1/empty_2");
        save.put("time", "" + seconds);
        return save.toString();
    }

    /**
     * Relies on the newest tile being child 0 of the strip.
     */
    private static ProjectView newest(ProjectListActivity list) {
        return (ProjectView) ((LinearLayout) list.findViewById(R.id.lay_menu)).getChildAt(0);
    }

    private static void add(ProjectListActivity list) {
        click(list.findViewById(R.id.btn_project_add));
    }

    /**
     * Long-presses the newest tile, the first child of the strip, which puts the whole list in
     * edit mode.
     */
    private static void edit(ProjectListActivity list) {
        ((View) ((LinearLayout) list.findViewById(R.id.lay_menu)).getChildAt(0)).performLongClick();
        idle();
    }

    /**
     * Needs edit mode, because the delete button is a tile's edit control. The left button of the
     * alert confirms the delete.
     */
    private static void delete(ProjectListActivity list, int index) {
        click(tile(list, index).findViewById(R.id.btn_project_del));
        click(list.findViewById(R.id.lay_project_alert).findViewById(R.id.btn_alter_left));
    }

    private static void rename(ProjectListActivity list, int index, String title) {
        click(tile(list, index).findViewById(R.id.tv_project_title_edit));
        View panel = list.findViewById(R.id.lay_project_title);
        ((TextView) panel.findViewById(R.id.tv_project_title_edit)).setText(title);
        click(panel.findViewById(R.id.btn_project_title_confirm));
    }

    /**
     * Position counts grid cells from 0, so position p picks avt_{p+1}. Confirm then applies and
     * stores the choice.
     */
    private static void pickIcon(ProjectListActivity list, int index, int position) {
        click(tile(list, index).findViewById(R.id.btn_project_img_change));
        View panel = list.findViewById(R.id.lay_project_img_icon);
        click(((GridView) panel.findViewById(R.id.gridv_icon)).getChildAt(position).findViewById(R.id.iv_project_icon));
        click(panel.findViewById(R.id.btn_project_icon_confirm));
    }

    /**
     * Sends DOWN and then UP 50 ms later at the same point straight to the view, so the view
     * handles it as a tap at exactly (x, y).
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        idle();
    }
}
