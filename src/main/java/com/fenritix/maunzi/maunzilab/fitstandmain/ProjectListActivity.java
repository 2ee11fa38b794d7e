/*
 * Shows the saved projects as a row of cards and lets the user add, open, rename, re-icon and
 * delete them. Project titles and icon names are kept as two parallel separator-joined strings in
 * app-private SharedPreferences, under "MyProject" and "MyProject_Icon". A project's position in
 * those lists is also its view id offset, its view tag and the preference key of its saved block
 * data. reloadProjectList rebuilds every card from those strings, so each edit writes the strings
 * first and then reloads. A long press enters edit mode, where a card's buttons set currentPos and
 * open one overlay panel whose listener then reads currentPos to write the change.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.blockcoding.AlertView;
import com.fenritix.maunzi.maunzilab.blockcoding.BlockCodingActivity;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import java.util.HashMap;
import java.util.Locale;

public class ProjectListActivity extends BaseActivity {
    /**
     * Storage index of the project whose title, icon or delete panel is open, or -1 until a card's
     * edit button sets it. updateProjectEntry and the delete branch of AlertResultListener read
     * it, so it must be set before those panels report back.
     */
    int currentPos = -1;
    Context context;
    /**
     * True from a long press on a card until the edit-done button is tapped. While it is true,
     * taps on cards and on the add button are ignored, and newly built cards are not switched to
     * title mode.
     */
    boolean editMode = false;
    LinearLayout menuLayout;
    ProjectItemListener itemListener;
    AlertResultListener alertListener;
    IconEditListener iconListener;
    TitleEditListener titleListener;
    AlertView alertView;
    Button editOkButton;
    /**
     * App-private preferences holding the project lists. It is assigned at the end of onCreate and
     * read only by onImageChangeClick; the other methods fetch the same file themselves.
     */
    SharedPreferences prefs;
    ProjectIconView iconView;
    ProjectTitleView titleView;
    ImageButton settingButton;
    Locale locale;

    /**
     * Asks for agreement to the permission policy and stores the answer under "permission_chk_pop"
     * in the default preferences, which onCreate checks on each launch. The dialog cannot be
     * cancelled, so one of its two buttons must be pressed.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(ProjectListActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog)
                .setMessage(R.string.permission_policy_pop_text)
                .setTitle(R.string.permission_policy_pop_title)
                .setPositiveButton(R.string.pop_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting records true so the dialog is skipped next time, then runs the
                        // same two checks onCreate runs when the flag is already set.
                        SharedPreferences.Editor editor = getDefaultPrefs().edit();
                        editor.putBoolean("permission_chk_pop", true);
                        editor.apply();
                        checkGpsEnabled();
                        // context was set to this activity in onCreate, so the cast holds.
                        checkBackgroundLocation((Activity) context);
                    }
                })
                .setNegativeButton(R.string.pop_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining records false and closes the activity, so the dialog appears
                        // again on the next launch.
                        SharedPreferences.Editor editor = getDefaultPrefs().edit();
                        editor.putBoolean("permission_chk_pop", false);
                        editor.apply();
                        finish();
                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * Replaces the currentPos slot of the list under entryKey and rebuilds the cards; because
     * titles and icons are parallel lists with the same positions, one method serves both keys.
     * Example: a stored A, B, each followed by the separator, with currentPos 1 splits to [A, B,
     * ""], slot 1 becomes the new value, and the loop writes A and New back, each followed by the
     * separator. currentPos must be a valid slot of that list.
     */
    void updateProjectEntry(String entryKey, String updatedTitle)
    {
        // Entry Key로 저장된 목록에서 currentPos 항목을 새 값으로 교체
        MaunziLogger.logDebug("TEST", "currentPos : " + currentPos);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String text = prefs.getString(entryKey, "");
        String changedTitle = "";
        // The limit -1 keeps trailing empty strings, so deleted slots at the end are written back
        // too. The last element is the empty rest after the final separator and is skipped.
        String[] projectNames = text.split("/_15984254_I_Z_N_U_A_m", -1);
        projectNames[currentPos] = updatedTitle;
        for (int i = 0; i < projectNames.length - 1; i++) {
            changedTitle += (projectNames[i] + "/_15984254_I_Z_N_U_A_m");
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(entryKey, changedTitle);
        // commit writes synchronously, so the reload below reads the new value.
        editor.commit();

        reloadProjectList(View.VISIBLE, false);
    }

    /**
     * Returns the context's primary locale: on Android N and later, the first entry of the
     * configuration's locale list; before that, the single locale field that older versions offer.
     */
    Locale getCurrentLocale(Context context) {
        Locale locale;

        int sdk = Build.VERSION.SDK_INT;
        Configuration config = context.getResources().getConfiguration();

        if (sdk >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }

        return locale;
    }

    /**
     * True only when the delete alert, the icon picker and the title editor are all not visible.
     * Each card edit callback returns early otherwise, so only one panel, and one meaning of
     * currentPos, is active at a time.
     */
    boolean isPanelsHidden() {
        return alertView.getVisibility() != View.VISIBLE
                && iconView.getVisibility() != View.VISIBLE
                && titleView.getVisibility() != View.VISIBLE;
    }

    /**
     * Asks before leaving: Yes calls finishTask, and No only lets the dialog close.
     */
    public void showExitDialog() {
        // System Back Event Alert
        DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        finishTask();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.leave_app))
                .setPositiveButton("Yes", dialog_listener)
                .setNegativeButton("No", dialog_listener)
                .show();

    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; it always goes through the exit dialog.
        showExitDialog();
    }

    /**
     * Finds the views and hides the panels, creates the listener objects, draws the cards, and
     * then runs the permission step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);

        setCustomFont(getWindow().getDecorView());

        context = this;
        editMode = false;
        menuLayout = (LinearLayout) findViewById(R.id.lay_menu);

        alertView = (AlertView) findViewById(R.id.lay_project_alert);
        alertView.setVisibility(View.INVISIBLE);

        editOkButton = (Button) findViewById(R.id.btn_edit_ok);
        editOkButton.setVisibility(View.INVISIBLE);

        settingButton = (ImageButton) findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(new SettingClickListener());
        settingButton.setVisibility(View.VISIBLE);

        iconView = (ProjectIconView) findViewById(R.id.lay_project_img_icon);
        iconView.setVisibility(View.INVISIBLE);

        titleView = (ProjectTitleView) findViewById(R.id.lay_project_title);
        titleView.setVisibility(View.INVISIBLE);

        Button addBtn = (Button) findViewById(R.id.btn_project_add);
        addBtn.setOnClickListener(new ProjectClickListener());
        editOkButton.setOnClickListener(new ProjectClickListener());

        itemListener = new ProjectItemListener();
        alertListener = new AlertResultListener();
        iconListener = new IconEditListener();
        titleListener = new TitleEditListener();
        // itemListener must already be assigned here, because every card built by this call is
        // given it; edit layouts start hidden.
        reloadProjectList(View.INVISIBLE, false);

        alertView.setListener(alertListener);
        iconView.setListener(iconListener);
        titleView.setListener(titleListener);

        prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // A stored true means the policy dialog was accepted before, so the checks run directly;
        // otherwise the dialog asks first.
        if (getDefaultPrefs().getBoolean("permission_chk_pop", false)) {
            checkGpsEnabled();
            checkBackgroundLocation(this);
        } else {
            showPermissionDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the cards on every return to this screen, so the row matches what is stored;
        // edit layouts are passed as visible here.
        reloadProjectList(View.VISIBLE, false);
        enableImmersiveMode();
        locale = getCurrentLocale(this);
        MaunziLogger.logInfo("getCurrentLocale:" + locale);

    }

    /**
     * Clears the row and creates one ProjectView for each non-empty stored title, highest index
     * first, so the newest project becomes the first child. The split drops trailing empty
     * strings, and empty slots left by deletions are skipped, so a stored index and a child
     * position in menuLayout can differ. editOption is applied to each card's edit layout, and
     * animateNewProject animates the card at the highest index.
     */
    void reloadProjectList(int editOption, boolean animateNewProject) {
        menuLayout.removeAllViews();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String text = prefs.getString("MyProject", "");
        String text_icon = prefs.getString("MyProject_Icon", "");
        String[] projectNames = text.split("/_15984254_I_Z_N_U_A_m");
        String[] projectIcons = text_icon.split("/_15984254_I_Z_N_U_A_m");
        int itemCount = projectNames.length;
        // Card size and margin are converted from 287dp and 85dp to pixels for the current screen
        // density.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 287, getResources().getDisplayMetrics());
        // Highest stored index; after an add it is the slot just appended, which is the card that
        // gets animated.
        int last_ID = itemCount - 1;
        for (int i = itemCount - 1; i > -1; i--) {
            if (projectNames[i].equals("")) continue;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            params.setMargins(margin, margin, margin, margin);

            // Defaults shown when the project has no saved block data under its index key.
            String cubeCount = "5";
            String sec_time = "0";
            // A project's block data is stored under its index as the key, the same key that the
            // delete path removes.
            if (prefs.contains(String.valueOf(i))) {
                if (!prefs.getString(String.valueOf(i), "").equals("")) {
                    HashMap<String, String> m = BlockCodingActivity.parseSaveMap(prefs.getString(String.valueOf(i), ""));
                    for (String key : m.keySet()) {
                        // The cube count is the number of "/"-separated rails that do not contain
                        // "empty_"; for example, "a/empty_2/b" gives 2.
                        if (key.equals("cubeNameInRail")) {
                            String[] rails = m.get(key).split("/");
                            int count = 0;
                            for (String rail : rails) {
                                if (rail.contains("empty_") == false) count++;
                            }
                            cubeCount = count + "";
                        } else if (key.equals("time")) {
                            sec_time = m.get(key);
                        }
                    }
                }
            }

            // The stored icon string is a full resource name such as package:drawable/avt_01,
            // which getIdentifier resolves to a drawable id.
            int iconResId = getResources().getIdentifier(projectIcons[i], "drawable", getPackageName());
            ProjectView projectView = new ProjectView(getApplicationContext());
            projectView.bindData(iconResId, projectNames[i], cubeCount, sec_time);
            projectView.setLayoutParams(params);
            projectView.setOnClickListener(new ProjectClickListener());
            projectView.setOnLongClickListener(new ProjectLongClickListener());
            projectView.setListener(itemListener);
            // The id encodes the storage index as 110000 + i, which ProjectClickListener subtracts
            // to index the lists again.
            projectView.setId(110000 + i);
            projectView.editLayout.setVisibility(editOption);
            // Outside edit mode each card is put in title mode; in edit mode it keeps the mode
            // ProjectView starts in.
            if (!editMode) {
                projectView.showTitleMode();
            }
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            projectView.setLayoutParams(relativeParams);
            // The tag holds the same index and is sent as the project id when the card is opened.
            projectView.setTag(i);
            menuLayout.addView(projectView);

            if(animateNewProject && i == last_ID) {
                projectView.setNewImageVisible(View.VISIBLE);
                projectView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.add_new_project));
            }
        }
    }

    /**
     * One listener class serves the add button, every card and the edit-done button; the view id
     * together with editMode picks the branch.
     */
    private class ProjectClickListener implements View.OnClickListener {
        // 새 프로젝트 추가/프로젝트 열기/편집 완료 클릭 처리
        @Override
        public void onClick(View view) {
            if ((view.getId() == R.id.btn_project_add) && (!editMode)) {
                // 신규 프로젝트 추가 동작
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String text = prefs.getString("MyProject", "");
                // The new project gets the untitled string as its title and avt_01 as its icon,
                // each followed by the separator. Both lists therefore keep the same length, and
                // the new slot's index equals the number of slots before it.
                text += (getResources().getString(R.string.untitle) + "/_15984254_I_Z_N_U_A_m");

                String text_icon = prefs.getString("MyProject_Icon", "");

                text_icon = text_icon + (getPackageName() + ":" + "drawable" + "/" + "avt_01" + "/_15984254_I_Z_N_U_A_m");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("MyProject", text);
                editor.putString("MyProject_Icon", text_icon);
                editor.commit();
                // Animation is requested so that the new card, at the highest index, is
                // highlighted.
                reloadProjectList(View.INVISIBLE, true);
            } else if (!editMode) {
                // 프로젝트 열기 동작
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String text = prefs.getString("MyProject", "");
                String text_icon = prefs.getString("MyProject_Icon", "");
                String[] projectNames = text.split("/_15984254_I_Z_N_U_A_m");
                String[] projectIcons = text_icon.split("/_15984254_I_Z_N_U_A_m");

                // view.getId() - 110000 recovers the storage index set in reloadProjectList; for
                // example, id 110003 is slot 3.
                int iconResId = getResources().getIdentifier(projectIcons[view.getId() - 110000], "drawable", getPackageName());

                Intent intent = new Intent(ProjectListActivity.this, BlockCodingActivity.class);
                intent.putExtra("project_title", projectNames[view.getId() - 110000]);
                intent.putExtra("project_icon_ID", iconResId);
                // The tag holds the same index, which is also the preference key that the
                // project's block data is read from.
                intent.putExtra("project_ID", view.getTag().toString());
                startActivity(intent);

            } else if ((editMode) && (view.getId() == R.id.btn_edit_ok)) {
                // Leaving edit mode switches the cards back to title mode, brings back the add
                // area and the setting button, and hides the edit-done button.
                editMode = false;
                settingButton.setVisibility(View.VISIBLE);

                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String text = prefs.getString("MyProject", "");
                String[] projectNames = text.split("/_15984254_I_Z_N_U_A_m");
                int itemCount = projectNames.length;
                int encountedEmpty = 0;
                // Empty slots have no card, so encountedEmpty is subtracted to reach a child, and
                // each non-empty slot maps to one child.
                for (int i = 0; i < itemCount; i++) {
                    if (!projectNames[i].trim().equals("")) {

                        ProjectView projectView = (ProjectView) menuLayout.getChildAt(i - encountedEmpty);
                        projectView.showTitleMode();

                    } else {
                        encountedEmpty++;
                    }
                }

                LinearLayout addLayoutBtn = (LinearLayout) findViewById(R.id.lay_project_add);
                addLayoutBtn.setVisibility(View.VISIBLE);
                editOkButton.setVisibility(View.INVISIBLE);
                // A final rebuild with edit layouts hidden replaces the cards that were just
                // switched.
                reloadProjectList(View.INVISIBLE, false);

            }
        }
    }

    private class SettingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MaunziLogger.logInfo("SettingClickListener");
            Intent intent = new Intent(ProjectListActivity.this, SettingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Enters edit mode on a long press of any card, unless edit mode is already on. It switches
     * every card to edit mode, hides the add area and the setting button, and shows the edit-done
     * button.
     */
    private class ProjectLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            if (editMode) return false;

            editMode = true;
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            String text = prefs.getString("MyProject", "");
            String[] projectNames = text.split("/_15984254_I_Z_N_U_A_m");
            int itemCount = projectNames.length;
            int encountedEmpty = 0;
            for (int i = 0; i < itemCount; i++) {
                if (!projectNames[i].trim().equals("")) {
                    ProjectView projectView = (ProjectView) menuLayout.getChildAt(i - encountedEmpty);
                    projectView.showEditMode();
                } else {
                    encountedEmpty++;
                }
            }

            LinearLayout addLayoutBtn = (LinearLayout) findViewById(R.id.lay_project_add);
            addLayoutBtn.setVisibility(View.GONE);
            editOkButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.INVISIBLE);

            // Returning false leaves the long press unconsumed, so a following click may still
            // reach ProjectClickListener, which ignores cards while editMode is true.
            return false;
        }
    }

    /**
     * Closes the title panel and unlocks scrolling of the project row. The title is written into
     * the currentPos slot only when the confirm button was used, and every card's title line is
     * shown again afterwards.
     */
    private class TitleEditListener implements ProjectTitleView.TitleConfirmListener {
        @Override
        public void onTitleConfirmed(boolean changed, String newTitle) {
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(false);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the scroll view handle touches again. The edit
                    // callbacks install a listener returning true to block scrolling while a panel
                    // is open.
                    return false;
                }
            });
            titleView.hideKeyboard();
            titleView.setVisibility(View.INVISIBLE);
            editOkButton.setVisibility(View.VISIBLE);
            if (changed) {
                updateProjectEntry("MyProject", newTitle);
            }
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                ProjectView projectView = (ProjectView) menuLayout.getChildAt(i);
                projectView.findViewById(R.id.view_project_title_line).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the delete alert's buttons, where "left" is the delete choice. The currentPos slot
     * of both lists is blanked rather than removed, so later projects keep their indexes and block
     * data keys, and the block data under the deleted index is removed. Any other code only closes
     * the alert.
     */
    private class AlertResultListener implements AlertView.AlertListener {
        @Override
        public void onButtonSelected(String buttonCode) {
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(false);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            alertView.setVisibility(View.INVISIBLE);
            editOkButton.setVisibility(View.VISIBLE);
            if (buttonCode.equalsIgnoreCase("left")) {
                // delete
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                String text = prefs.getString("MyProject", "");

                String text_icon = prefs.getString("MyProject_Icon", "");
                String afterDelete_text = "";
                String afterDelete_text_icon = "";
                String[] projectNames = text.split("/_15984254_I_Z_N_U_A_m");
                String[] projectIcons = text_icon.split("/_15984254_I_Z_N_U_A_m");
                // Example: titles [A, B, C] with currentPos 1 are written back as A, an empty
                // slot, and C, each followed by the separator.
                projectNames[currentPos] = "";
                projectIcons[currentPos] = "";
                for (int i = 0; i < projectNames.length; i++) {
                    afterDelete_text += (projectNames[i] + "/_15984254_I_Z_N_U_A_m");
                    afterDelete_text_icon += (projectIcons[i] + "/_15984254_I_Z_N_U_A_m");
                }

                // Entry Key로 해당 시그니처 프로젝트 아이콘/이름/블록정보 모두 지움
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(String.valueOf(currentPos));
                editor.putString("MyProject", afterDelete_text);
                editor.putString("MyProject_Icon", afterDelete_text_icon);
                editor.commit();


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadProjectList(View.VISIBLE, false);
                    }
                });
            }

            // Each remaining card's title line is shown again, whichever button was pressed.
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                ProjectView projectView = (ProjectView) menuLayout.getChildAt(i);
                projectView.findViewById(R.id.view_project_title_line).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives a card's rename, delete and image buttons. Each callback returns early while
     * another panel is open, stores the card's index in currentPos, opens its panel, blocks
     * scrolling of the project row and hides the edit-done button until the panel's listener
     * restores them.
     */
    private class ProjectItemListener implements ProjectView.ProjectActionListener {
        @Override
        public void onTitleEditClick(int id) {
            if (!isPanelsHidden()) return;

            currentPos = id;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            String text = prefs.getString("MyProject", "");
            String[] projectNames = text.split("/_15984254_I_Z_N_U_A_m");
            // The editor starts with the current title of slot currentPos.
            titleView.editText.setText(projectNames[currentPos]);
            titleView.showKeyboard();
            titleView.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.VISIBLE);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(true);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming every touch keeps the row from scrolling while this panel is open.
                    return true;
                }
            });
            editOkButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDeleteClick(String title, int id) {
            if (!isPanelsHidden()) return;

            currentPos = id;
            String message = String.format(getResources().getString(R.string.alert_delet_title), title);
            String cancelBtnTitle = getResources().getString(R.string.alert_delet_subtitle);
            alertView.showAlert(R.drawable.icon_delete, message, cancelBtnTitle, ContextCompat.getColor(getApplicationContext(), R.color.alert_deletealte));
            alertView.setButtonVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
            alertView.setVisibility(View.VISIBLE);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(true);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            editOkButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onImageChangeClick(int id) {
            if (!isPanelsHidden()) return;

            currentPos = id;

            iconView.setVisibility(View.VISIBLE);

            int currentId;
            // The icon's number is parsed from its resource name: package:drawable/avt_01 splits
            // on "/" to avt_01, then on "_" to 01, which gives 1 for iconView.setImageId. The
            // entry name therefore needs a numeric part after its first underscore.
            String[] projectIcons = prefs.getString("MyProject_Icon", "").split("/_15984254_I_Z_N_U_A_m");
            String[] idSplit = projectIcons[id].split("/");
            String[] idSplit1 = idSplit[1].split("_");
            currentId = Integer.parseInt(idSplit1[1]);

            iconView.setImageId(currentId);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(true);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            editOkButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Closes the icon picker and, when an icon was chosen, stores its full resource name from
     * getResourceName. That package:drawable/name form is what reloadProjectList and
     * onImageChangeClick parse.
     */
    private class IconEditListener implements ProjectIconView.IconSelectListener {
        @Override
        public void onIconChosen(boolean selected, int iconId) {

            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setEnabled(false);
            ((HorizontalScrollView) findViewById(R.id.scrollv_all_project)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            iconView.setVisibility(View.INVISIBLE);
            editOkButton.setVisibility(View.VISIBLE);
            if (selected) {
                updateProjectEntry("MyProject_Icon", getResources().getResourceName(iconId));
            }
            for (int i = 0; i < menuLayout.getChildCount(); i++) {
                ProjectView projectView = (ProjectView) menuLayout.getChildAt(i);
                projectView.findViewById(R.id.view_project_title_line).setVisibility(View.VISIBLE);
            }
        }
    }
}
