/*
 * Shows one timed action block for a cube: four numeric fields (cube index, two values, period), a
 * warning icon and a delete icon. Edits and focus changes run validate on this block or on its
 * whole rail. validate checks the fields against per-cube ranges, then checks for overlap with
 * other blocks on the same rail in the shared BlockCodingActivity.codingEditView.railBlocks lists.
 * Changing the index moves the block between those lists and revalidates the affected rails.
 * Touching a field scrolls the editor, shows a tip for that field and opens the app's own keyboard
 * view in place of the system one. Deleting detaches the block from its row layout, its rail and
 * the line-number column.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import java.util.ArrayList;

/**
 * One block inside a row's LinearLayout; removeBlock rebuilds the row's blocks list from that
 * layout's children. The result of validation lives in warnKey, warnText and the warning icon's
 * visibility.
 */
public class CodeBlockView extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener {

    /**
     * Cube type for this block's index: the text before the first underscore in that cube's code
     * field, so "motor_2" gives "motor". validate fills it lazily and the index watcher refreshes
     * it. An index with no cube gives an empty string, which matches no range case.
     */
    public String cubeName;
    /**
     * Row this block belongs to. Other blocks read its labelView in checkCollision, and a
     * neighbour whose row label is empty is skipped there.
     */
    CodeBlockRow panel;

    /**
     * Bold typeface taken from the activity and applied by setCustomFont.
     */
    Typeface font;
    EditText indexEdit;
    EditText value1Edit;
    EditText value2Edit;
    EditText periodEdit;

    ImageView warnIcon;
    ImageView deleteIcon;

    /**
     * Position at which the block starts. validate accepts only 1 to 30, and checkCollision
     * compares these values between blocks on one rail.
     */
    int startPos = 0;
    /**
     * Length taken from the period field and re-read on every text change. It is 0 when the period
     * is empty or not a number, and checkCollision then treats the block as covering only its
     * start.
     */
    int span = 0;
    /**
     * Message the warning icon's click shows; set by validate, checkCollision and
     * showIndexWarning.
     */
    String warnText;

    /**
     * Refers to this view, so the listener classes and the rail lookups compare entries against
     * the block itself.
     */
    CodeBlockView thisBlock;

    /**
     * Cleared when the index field is emptied and the block leaves its rail.
     */
    boolean attached;

    /**
     * Id of the warning validate last set, or empty. Only validate sets it, so checkCollision can
     * tell a field warning, which it must not hide, from its own collision warning, which leaves
     * this empty.
     */
    String warnKey = "";

    /**
     * Text of a field just before its latest change. All four watchers write it, so it holds the
     * old index only when the index field was the one that changed; the empty-index branch relies
     * on that to find the rail the block left.
     */
    String previousText;

    /**
     * initViews runs before panel is set. Its validate call cannot reach checkCollision yet,
     * because startPos is still 0 and fails the 1 to 30 check.
     */
    public CodeBlockView(Context context, CodeBlockRow panel) {
        super(context);
        initViews(context);

        this.panel = panel;
    }

    /**
     * Marks this block when its range overlaps another block on the same rail. Ranges are
     * inclusive: start to start+span-1, or only start when span is 0 or less. Only this block's
     * icon changes, so callers loop over a rail to update every block. An index outside 0 to 7, or
     * one that does not parse (getBlockIndex gives -1), is on no rail, and nothing is checked.
     */
    public void checkCollision() {

        int index = 0;
        int start = 0;
        // Provisional end, recomputed below once the index is known to be on a rail.
        int end = this.startPos + this.span - 1;


        try {
            index = this.getBlockIndex();
            if(index < 0 || index > 7) {
                return;
            }
            start = this.startPos;
            if (span > 0) {
                end = start + span - 1;
            } else {
                end = start;
            }
        } catch (Exception e) {
            MaunziLogger.logError(e.getMessage());
            return;
        }

        // A collision warning sets warnText but not warnKey, so each call first hides the icon and
        // then tests again. A field warning from validate has a key and stays shown.
        if(warnKey.equalsIgnoreCase("")){
            warnIcon.setVisibility(INVISIBLE);
        }

        for (int r = 0; r < BlockCodingActivity.codingEditView.railBlocks.get(index).size(); r++) {

            CodeBlockView other = BlockCodingActivity.codingEditView.railBlocks.get(index).get(r);

            String rowLabel = other.panel.labelView.getText().toString();

            // Skips neighbours in a row with an empty label, and skips the block itself.
            if (!rowLabel.equalsIgnoreCase("") && !thisBlock.equals(other)) {

                if (other.startPos >= 0 && other.span >= 0) {
                    int rstart = other.startPos;
                    // A neighbour with span 0 gets rend = rstart - 1, so it collides only by
                    // sharing the same start.
                    int rend = rstart + other.span - 1;


                    MaunziLogger.logInfo(String.format("chkBlockCollision %d,%d,%s == %d,%d,%s",
                            this.startPos, end, this.value1Edit.getText().toString(),
                            other.startPos, other.startPos + this.span - 1, other.value1Edit.getText().toString()));


                    // Overlap cases: this block starts earlier and runs into the other's start,
                    // starts later inside the other's range, or both start together. Example: this
                    // start 3 with span 2 (end 4) collides with another block starting at 4. This
                    // start 3 does not collide with a block starting at 1 with span 2 (rend 2).
                    if (((this.startPos < other.startPos && end >= other.startPos)
                            || (this.startPos > other.startPos && rend >= this.startPos)
                            || (this.startPos == other.startPos))) {

                        warnIcon.setVisibility(VISIBLE);
                        warnText = getResources().getString(R.string.coding_warn_0111);
                    }

                }
            }
        }

    }

    /**
     * Removes the block from its row layout, the row's blocks list, its rail and the line-number
     * column, then rechecks the rail and refreshes the row. The block must still sit in its
     * LinearLayout, since the parent is cast and walked up.
     */
    public void removeBlock() {
        LinearLayout parent = (LinearLayout) this.getParent();
        // Matches by identity, so at most one child is removed.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v == this) {
                parent.removeViewAt(i);
            }
        }

        // The row is the third ancestor of the block's LinearLayout; this local shadows the panel
        // field.
        CodeBlockRow panel = (CodeBlockRow) parent.getParent().getParent().getParent();

        // Rebuilt from the layout so the list keeps the on-screen order, minus this block.
        panel.blocks.clear();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            panel.blocks.add((CodeBlockView) v);
        }

        int index = this.getBlockIndex();
        // Only rails 0 to 7 exist; any other index is on no rail.
        if (index >= 0 && index <= 7) {
            for (int r = 0; r < BlockCodingActivity.codingEditView.railBlocks.get(index).size(); r++) {

                CodeBlockView block = BlockCodingActivity.codingEditView.railBlocks.get(index).get(r);

                if (block == this) {
                    BlockCodingActivity.codingEditView.railBlocks.get(index).remove(r);
                }

            }

            // The remaining blocks only get checkCollision, so a collision warning this block
            // caused can clear. Their field warnings stay, because warnKey keeps them shown.
            for (int r = 0; r < BlockCodingActivity.codingEditView.railBlocks.get(index).size(); r++) {

                CodeBlockView block = BlockCodingActivity.codingEditView.railBlocks.get(index).get(r);
                block.checkCollision();
            }
        }

        // The last line-number view goes whichever block was deleted, so the numbering stays
        // continuous and one entry shorter.
        LinearLayout lineNumberLayout = BlockCodingActivity.codingEditView.lineNumberLayout;
        lineNumberLayout.removeViewAt(lineNumberLayout.getChildCount() - 1);

        // Lets the row update from the rebuilt blocks list.
        panel.refreshRow();
    }



    /**
     * Inflates the block layout into this view and wires the same three listener types to each of
     * the four fields. It ends with validate so the icon reflects the starting texts. Each field
     * gets its own listener instances, but all of them write this block's shared fields.
     */
    public void initViews(Context context) {

        thisBlock = this;

        inflate(context, R.layout.view_create_block_code2, this);

        font = BlockCodingActivity.boldTypeface;
        indexEdit = (EditText) findViewById(R.id.edt_index);
        value1Edit = (EditText) findViewById(R.id.edt_value1);
        value2Edit = (EditText) findViewById(R.id.edt_value2);
        periodEdit = (EditText) findViewById(R.id.edt_period);

        warnIcon = (ImageView) findViewById(R.id.warn_code);
        // Shown by default; validate below decides the real state.
        warnIcon.setVisibility(VISIBLE);
        deleteIcon = (ImageView) findViewById(R.id.del_code);
        deleteIcon.setVisibility(INVISIBLE);
        deleteIcon.setOnClickListener(this);

        indexEdit.setOnTouchListener(new EditTouchListener());
        value1Edit.setOnTouchListener(new EditTouchListener());
        value2Edit.setOnTouchListener(new EditTouchListener());
        periodEdit.setOnTouchListener(new EditTouchListener());

        indexEdit.setOnFocusChangeListener(new EditFocusListener());
        value1Edit.setOnFocusChangeListener(new EditFocusListener());
        value2Edit.setOnFocusChangeListener(new EditFocusListener());
        periodEdit.setOnFocusChangeListener(new EditFocusListener());

        indexEdit.addTextChangedListener(new EditTextWatcher());
        value1Edit.addTextChangedListener(new EditTextWatcher());
        value2Edit.addTextChangedListener(new EditTextWatcher());
        periodEdit.addTextChangedListener(new EditTextWatcher());

        // A long press toggles the delete icon, and the warning icon opens the alert with
        // warnText.
        this.setOnLongClickListener(this);
        warnIcon.setOnClickListener(this);

        validate();

        /*
         * 입력창에 이벤트가 있어서 소프트 키보드 비활성화
         */
        disableSoftInput();


    }



    /**
     * Stops the system keyboard from opening when a field takes focus; the touch listener opens
     * the app's keyboard view instead. The fields stay selectable so they can still take focus and
     * selection.
     */
    public void disableSoftInput() {

        indexEdit.setTextIsSelectable(true);
        value1Edit.setTextIsSelectable(true);
        value2Edit.setTextIsSelectable(true);
        periodEdit.setTextIsSelectable(true);

        indexEdit.setShowSoftInputOnFocus(false);
        value1Edit.setShowSoftInputOnFocus(false);
        value2Edit.setShowSoftInputOnFocus(false);
        periodEdit.setShowSoftInputOnFocus(false);
    }

    /**
     * Each setText fires that field's watcher, so this moves the block onto its rail and validates
     * it. Index is set first so the later period change finds the rail and revalidates its blocks.
     */
    public void setValues(String index, String value1, String value2, String period) {
        indexEdit.setText(index);
        value1Edit.setText(value1);
        value2Edit.setText(value2);
        periodEdit.setText(period);
    }

    /**
     * Shows the 0001 warning without setting warnKey. The next validate or checkCollision call
     * hides it again unless its cause remains.
     */
    public void showIndexWarning() {
        warnIcon.setVisibility(VISIBLE);
        warnText = getResources().getString(R.string.coding_warn_0001);
    }

    /**
     * Checks run in a fixed order: index, value 1, value 2, period, the row's second, then
     * collisions. The first failure sets warnText and warnKey and returns, so only one warning
     * shows at a time. An empty field fails Integer.parseInt and lands in that field's catch.
     */
    public void validate() {

        // Starts clear. Each failing check below sets the icon, the text and the key before
        // returning.
        warnIcon.setVisibility(INVISIBLE);
        warnKey = "";
        warnText = "";
        int ivalue = 0;
        try {
            // An empty or non-numeric index lands in the catch and gives the same 0110 warning as
            // an out-of-range one.
            ivalue = Integer.parseInt(this.indexEdit.getText().toString());
            if (ivalue < 0 || ivalue > 7) {

                warnIcon.setVisibility(VISIBLE);
                warnText = getResources().getString(R.string.coding_warn_0110);
                warnKey = "coding_warn_0110";
                return;
            }

            // The index also selects the cube view. When that cube's warnButton is visible, this
            // block gets the 0001 warning and no further checks run.
            CubeCodeView cubeCodeView = BlockCodingActivity.codingEditView.cubeViews.get(ivalue);
            if (cubeCodeView.warnButton.getVisibility() == VISIBLE) {
                warnIcon.setVisibility(VISIBLE);
                warnText = getResources().getString(R.string.coding_warn_0001);
                warnKey = "coding_warn_0001";
                return;
            }
        } catch (Exception e) {
            warnIcon.setVisibility(VISIBLE);
            warnText = getResources().getString(R.string.coding_warn_0110);
            warnKey = "coding_warn_0110";
            return;
        }



        // cubeName stays cached once set; the index watcher resets it when the index changes.
        if (cubeName == null) {
            cubeName = getCubeName();
        }

        try {
            ivalue = Integer.parseInt(this.value1Edit.getText().toString());

            // Value 1 ranges per cube: lighting 0 to 1, motor -100 to 100, cannon 1 to 4, rotation
            // and angle -90 to 90. Any other name, the empty one included, accepts any integer
            // here.
            switch (cubeName) {
                case "lighting":
                    if (ivalue < 0 || ivalue > 1) {
                        warnIcon.setVisibility(VISIBLE);
                        warnText = getResources().getString(R.string.coding_warn_0120);
                        warnKey = "coding_warn_0120";
                        return;
                    }
                    break;
                case "motor":
                    if (ivalue < -100 || ivalue > 100) {
                        warnIcon.setVisibility(VISIBLE);
                        warnText = getResources().getString(R.string.coding_warn_0120);
                        warnKey = "coding_warn_0120";
                        return;
                    }
                    break;
                case "cannon":
                    if (ivalue < 1 || ivalue > 4) {
                        warnIcon.setVisibility(VISIBLE);
                        warnText = getResources().getString(R.string.coding_warn_0120);
                        warnKey = "coding_warn_0120";
                        return;
                    }
                    break;
                case "rotation":
                case "angle":
                    if (ivalue < -90 || ivalue > 90) {
                        warnIcon.setVisibility(VISIBLE);
                        warnText = getResources().getString(R.string.coding_warn_0120);
                        warnKey = "coding_warn_0120";
                        return;
                    }
                    break;
            }
        } catch (Exception e) {
            warnIcon.setVisibility(VISIBLE);
            warnText = getResources().getString(R.string.coding_warn_0120);
            warnKey = "coding_warn_0120";
            return;
        }

        try {
            ivalue = Integer.parseInt(this.value2Edit.getText().toString());

            // Only a motor uses value 2, within -100 to 100. Every other cube, an unknown one
            // included, must hold exactly -1.
            if (cubeName.equalsIgnoreCase("motor")) {
                if (ivalue < -100 || ivalue > 100) {
                    warnIcon.setVisibility(VISIBLE);
                    warnText = getResources().getString(R.string.coding_warn_0130);
                    warnKey = "coding_warn_0130";
                    return;
                }
            } else {
                if (ivalue != -1) {
                    warnIcon.setVisibility(VISIBLE);
                    warnText = getResources().getString(R.string.coding_warn_0130);
                    warnKey = "coding_warn_0130";
                    return;
                }
            }
        } catch (Exception e) {
            warnIcon.setVisibility(VISIBLE);
            warnText = getResources().getString(R.string.coding_warn_0130);
            warnKey = "coding_warn_0130";
            return;
        }


        try {
            ivalue = Integer.parseInt(this.periodEdit.getText().toString());
            // Period rules: lighting exactly 1, motor at least 1, angle and rotation exactly 2,
            // cannon set by value 1. Other names accept any integer.
            switch (cubeName) {
                case "lighting":
                    if (ivalue != 1) {
                        warnIcon.setVisibility(VISIBLE);
                        warnText = getResources().getString(R.string.coding_warn_0140);
                        warnKey = "coding_warn_0140";
                        return;
                    }
                    break;
                case "motor":
                    if (ivalue < 1) {
                        warnIcon.setVisibility(VISIBLE);
                        warnText = getResources().getString(R.string.coding_warn_0140);
                        warnKey = "coding_warn_0140";
                        return;
                    }
                    break;
                case "angle":
                case "rotation":
                    if (ivalue != 2) {
                        warnIcon.setVisibility(VISIBLE);
                        warnText = getResources().getString(R.string.coding_warn_0140);
                        warnKey = "coding_warn_0140";
                        return;
                    }
                    break;
                case "cannon":
                    // A cannon's period follows value 1: above 2 needs period 2, otherwise period
                    // 1. Example: value 1 of 3 requires period 2, and value 1 of 2 requires period
                    // 1.
                    if (!value1Edit.getText().toString().equalsIgnoreCase("")) {
                        int shots = Integer.parseInt(value1Edit.getText().toString());
                        if (shots > 2) {
                            if (ivalue != 2) {
                                warnIcon.setVisibility(VISIBLE);
                                warnText = getResources().getString(R.string.coding_warn_0140);
                                warnKey = "coding_warn_0140";
                                return;
                            }
                        } else {
                            if (ivalue != 1) {
                                warnIcon.setVisibility(VISIBLE);
                                warnText = getResources().getString(R.string.coding_warn_0140);
                                warnKey = "coding_warn_0140";
                                return;
                            }
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            warnIcon.setVisibility(VISIBLE);
            warnText = getResources().getString(R.string.coding_warn_0140);
            warnKey = "coding_warn_0140";
            return;
        }

        // The rail is rebuilt from the row's second (startPos), so while it is not a board column
        // (1 to 30) the block shows the time warning.
        if (startPos < 1 || startPos > 30) {
            warnIcon.setVisibility(VISIBLE);
            warnText = getResources().getString(R.string.coding_warn_0140);
            warnKey = "coding_warn_0140";
            return;
        }

        // Reached only when every field check passed. warnKey is empty here, so a collision can
        // still show the icon.
        this.checkCollision();
    }

    /**
     * Parses the index field; empty or non-numeric text gives -1. Values above 7 are returned
     * unchanged, so callers check the 0 to 7 range themselves.
     */
    public int getBlockIndex() {
        try {
            int index = Integer.parseInt(this.indexEdit.getText().toString());
            return index;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Compares the index text with each cube position written as a plain decimal, so "2" selects
     * cube 2 but "02" matches none. Returns the part before the first underscore of that cube's
     * code text, or an empty string when nothing matches.
     */
    public String getCubeName() {

        String cubeName = "";
        for (int i = 0; i < BlockCodingActivity.codingEditView.cubeViews.size(); i++) {
            CubeCodeView cubeCodeView = BlockCodingActivity.codingEditView.cubeViews.get(i);
            if (indexEdit.getText().toString().equalsIgnoreCase(String.format("%d", i))) {
                String split[] = cubeCodeView.codeEditText.getText().toString().split("_");
                cubeName = split[0];
            }
        }
        return cubeName;
    }

    /**
     * Adds getY of this view and of six ancestors, each relative to its own parent, giving the
     * block's vertical offset inside the seventh ancestor. Each += narrows the sum to int, so
     * fractions drop at every step. The block needs at least six ViewGroup ancestors or a cast
     * fails.
     */
    public int getMyPositionYOnRoot() {
        int yOnRoot = 0;
        //yOnRoot 초기화;
        yOnRoot += this.getY(); //자신의 y축 위치;
        yOnRoot += ((ViewGroup) this.getParent()).getY();
        yOnRoot += ((ViewGroup) this.getParent().getParent()).getY();
        yOnRoot += ((ViewGroup) this.getParent().getParent().getParent()).getY();
        yOnRoot += ((ViewGroup) this.getParent().getParent().getParent().getParent()).getY();
        yOnRoot += ((ViewGroup) this.getParent().getParent().getParent().getParent().getParent()).getY();
        yOnRoot += ((ViewGroup) this.getParent().getParent().getParent().getParent().getParent().getParent()).getY();
        //바로 위 부모의 y축 위치;
        //이 과정을 반복하다 보면 최상위 뷰에 도달;
        return yOnRoot; //최종
    }

    /**
     * Only the delete and warning icons register this listener; the block's own long press goes to
     * onLongClick.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.del_code:
                removeBlock();
                break;
            case R.id.warn_code:
                // Sets the activity's first warnShown flag, hides the keyboard, then opens the
                // alert with the current warnText and a confirm label.
                BlockCodingActivity.warnShown[0] = true;
                BlockCodingActivity.codingEditView.hideKeyboard();
                BlockCodingActivity.showWarnAlert(R.drawable.icon_warn,
                        getResources().getString(R.string.warn_msg5_title),
                        warnText,
                        ContextCompat.getColor(BlockCodingActivity.instance.getApplicationContext(), R.color.alert_warn),
                        true,
                        "", "",
                        getResources().getString(R.string.confirm),
                        View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
        }
    }

    /**
     * Toggles the delete icon. Returning false reports the long press as not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (deleteIcon.getVisibility() == View.INVISIBLE) {
            deleteIcon.setVisibility(View.VISIBLE);
        } else if (deleteIcon.getVisibility() == View.VISIBLE) {
            deleteIcon.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    // CallBack Method called when an Edit Text is touched
    private class EditTouchListener implements View.OnTouchListener {
        /**
         * Any touch on a field clears the tip and the keyword list. When the finger lifts, it
         * shows the app keyboard view. A second posted step then scrolls the editor, picks a tip
         * for the field and cube, and hands the field to the keyboard. Returning false lets the
         * EditText still handle the touch itself.
         */
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            BlockCodingActivity.tipText.setText("");
            BlockCodingActivity.autoKeywordList.removeAllViews();
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        int currentLocation[] = new int[2];


                        /**
                         스크롤할 위치 지정
                         *
                         *
                         *
                         */

                        v.getLocationOnScreen(currentLocation);

                        CodingEditView.keyboardView.setVisibility(View.VISIBLE);
                        CodingEditView.keyboardView.invalidate();

                        // Posted to the keyboard view so it runs on a later turn of the UI queue,
                        // after the visibility change above.
                        CodingEditView.keyboardView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The app bar's height is added when it has been measured;
                                // otherwise the stored appBarHeight is subtracted. Example: a
                                // block at 900 with a keyword bar of 60 and a measured app bar of
                                // 120 gives 960 and a scroll to 830. With the app bar unmeasured
                                // and appBarHeight 120, it gives 720 and a scroll to 590.
                                int y = BlockCodingActivity.appBar.getHeight() > 0 ?
                                        getMyPositionYOnRoot() -
                                                BlockCodingActivity.autoKeywordLayout.getHeight()
                                                + BlockCodingActivity.appBar.getHeight()
                                        : getMyPositionYOnRoot() -
                                        BlockCodingActivity.autoKeywordLayout.getHeight()
                                                - BlockCodingActivity.appBarHeight;

                                BlockCodingActivity.codingEditScroll.scrollTo(0, y - 130);

                                String actionName = "";
                                String cubeName = "";

                                // Same lookup as getCubeName, done on the current index text
                                // rather than the cached cubeName.
                                for (int i = 0; i < BlockCodingActivity.codingEditView.cubeViews.size(); i++) {
                                    CubeCodeView cubeCodeView = BlockCodingActivity.codingEditView.cubeViews.get(i);
                                    if (indexEdit.getText().toString().equalsIgnoreCase(String.format("%d", i))) {
                                        String split[] = cubeCodeView.codeEditText.getText().toString().split("_");
                                        cubeName = split[0];
                                    }
                                }

                                // Tips are chosen by cube and field; an unknown or empty cube name
                                // gets the generic tip10 for every field.
                                switch (cubeName) {
                                    case "lighting":
                                        if (v.getId() == R.id.edt_value1) {
                                            actionName = getResources().getString(R.string.coding_tip3);
                                        } else if (v.getId() == R.id.edt_value2) {
                                            actionName = getResources().getString(R.string.coding_tip9);
                                        } else if (v.getId() == R.id.edt_period) {
                                            actionName = getResources().getString(R.string.coding_tip9_0);
                                        }
                                        break;
                                    case "motor":
                                        if (v.getId() == R.id.edt_value1) {
                                            actionName = getResources().getString(R.string.coding_tip2);
                                        } else if (v.getId() == R.id.edt_value2) {
                                            actionName = getResources().getString(R.string.coding_tip7);
                                        } else if (v.getId() == R.id.edt_period) {
                                            actionName = getResources().getString(R.string.coding_tip8);
                                        }
                                        break;
                                    case "cannon":
                                        if (v.getId() == R.id.edt_value1) {
                                            actionName = getResources().getString(R.string.coding_tip4);
                                        } else if (v.getId() == R.id.edt_value2) {
                                            actionName = getResources().getString(R.string.coding_tip9);
                                        } else if (v.getId() == R.id.edt_period) {
                                            actionName = getResources().getString(R.string.coding_tip9_1);
                                        }
                                        break;
                                    case "rotation":
                                        if (v.getId() == R.id.edt_value1) {
                                            actionName = getResources().getString(R.string.coding_tip5);
                                        } else if (v.getId() == R.id.edt_value2) {
                                            actionName = getResources().getString(R.string.coding_tip9);
                                        } else if (v.getId() == R.id.edt_period) {
                                            actionName = getResources().getString(R.string.coding_tip9_2);
                                        }
                                        break;
                                    case "angle":
                                        if (v.getId() == R.id.edt_value1) {
                                            actionName = getResources().getString(R.string.coding_tip6);
                                        } else if (v.getId() == R.id.edt_value2) {
                                            actionName = getResources().getString(R.string.coding_tip9);
                                        } else if (v.getId() == R.id.edt_period) {
                                            actionName = getResources().getString(R.string.coding_tip9_3);
                                        }
                                        break;
                                    default:
                                        actionName = getResources().getString(R.string.coding_tip10);

                                }

                                // The index field always shows tip1, whatever the cube.
                                if (v.getId() == R.id.edt_index) {
                                    try {
                                        actionName = getResources().getString(R.string.coding_tip1);
                                    } catch (Exception e) {
                                        actionName = getResources().getString(R.string.coding_tip1);
                                    }
                                }

                                BlockCodingActivity.tipText.setText(actionName);
                                BlockCodingActivity.codingEditView.showKeyboardFor((EditText) v);
                            }
                        });

                    }

                });

            }
            return false;
        }
    }

    // CallBack Method called when Edit Text is Focused
    private class EditFocusListener implements View.OnFocusChangeListener {
        /**
         * Validates both when a field gains focus and when it loses it.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            validate();
        }
    }

    /* CallBack Method called when Edit Text data is changed */
    private class EditTextWatcher implements TextWatcher {

        /**
         * Saves the text before the change; afterTextChanged reads it when the index field is
         * cleared.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs after any of the four fields changes. span is refreshed first, so the rail checks
         * below use the current period. The changed field is identified by comparing the hash
         * codes of the fields' Editables with s.
         */
        @Override
        public void afterTextChanged(Editable s) {
            try {
                span = Integer.parseInt(periodEdit.getText().toString());
            } catch (Exception e) {
                span = 0;
            }

            // Example: index edited from "2" to "" and then to "5". Clearing takes the empty
            // branch, reads "2" from previousText, leaves rail 2 and revalidates it. Typing "5"
            // then adds the block to rail 5 and validates every block there, this one included.
            if (indexEdit.getText().hashCode() == s.hashCode()) {

                cubeName = getCubeName();

                try {
                    if (!(s.toString()).equalsIgnoreCase("")) {
                        // The block first leaves the rail it was on, whose blocks are checked
                        // again, so it is never on two rails or twice on one.
                        for (ArrayList<CodeBlockView> rail : BlockCodingActivity.codingEditView.railBlocks) {
                            if (rail.remove(thisBlock)) for (CodeBlockView block : rail) block.validate();
                        }
                        // A value above 7 joins no rail. A negative value passes the < 8 test, so
                        // the list lookup fails and the error is caught and logged, with the block
                        // already off every rail.
                        int rowIndex = Integer.parseInt(s.toString());
                        if (rowIndex < 8) {
                            BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).add(thisBlock);
                            for (int r = 0; r < BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).size(); r++) {

                                CodeBlockView block = BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).get(r);

                                block.validate();
                            }
                        }
                    } else {
                        int rowIndex = Integer.parseInt(previousText);
                        for (int r = 0; r < BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).size(); r++) {
                            if (BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).get(r).equals(thisBlock)) {
                                BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).remove(r);
                            }
                        }
                        for (int r = 0; r < BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).size(); r++) {
                            BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).get(r).validate();
                        }
                        attached = false;
                    }
                } catch (Exception e) {
                    MaunziLogger.logError(e.getMessage());
                }
            }

            // A period change alters this block's range, so every block on its rail is checked
            // again. With a non-numeric index there is no rail: the error is only logged and this
            // block is not revalidated. A change to any other field validates just this block.
            if (periodEdit.getText().hashCode() == s.hashCode()) {
                try {
                    int rowIndex = Integer.parseInt(indexEdit.getText().toString());
                    for (int r = 0; r < BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).size(); r++) {
                        BlockCodingActivity.codingEditView.railBlocks.get(rowIndex).get(r).validate();
                    }
                } catch (Exception e) {
                    MaunziLogger.logError("블럭코드뷰 period 입력값 오류");
                }
            } else {
                validate();
            }
        }

    }


    /**
     * Walks the view tree depth first and gives the bold font to every TextView leaf, including
     * Buttons and EditTexts, which are TextView subclasses. Any other leaf fails both casts, and
     * each ClassCastException is only logged at debug level.
     */
    public void setCustomFont(View view) {
        if (view instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setCustomFont(child);
            }

        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(font);
        } else if (view instanceof EditText) {
            ((EditText) view).setTypeface(font);
        } else if (view instanceof View) {
            try {
                ((TextView) view).setTypeface(font);
            } catch (Exception e) {
                MaunziLogger.logDebug("에러:", e.getMessage());
            }
            try {
                ((Button) view).setTypeface(font);

            } catch (Exception e) {
                MaunziLogger.logDebug("에러:", e.getMessage());
            }
        }

    }

    /**
     * Replaces the row; neighbours read this row's label during their collision checks.
     */
    public void setParentView(CodeBlockRow row) {
        panel = row;
    }
}
