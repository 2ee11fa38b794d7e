/*
 * Shows one line of the block coding editor that assigns a cube: a fixed code prefix rendered from
 * HTML, followed by an EditText that holds the cube name. Every edit goes through
 * CubeCodeTextWatcher. The watcher first shows prefix suggestions in the activity's shared keyword
 * list. It then checks the name against a fixed list and against every other cube view's name.
 * Finally it re-flags or re-validates the code blocks whose index equals this cube's index, and
 * refreshes the cube count. Touching the field shows the shared keyboard and scrolls the editor to
 * the field. Most of the state it touches lives in static fields of BlockCodingActivity and
 * CodingEditView, which must exist before the view is touched or edited.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.fenritix.maunzi.maunzilab.R;

import java.util.ArrayList;

public class CubeCodeView extends LinearLayout implements View.OnClickListener {
    public TextView codeTextView;
    public EditText codeEditText;
    public ImageButton warnButton;

    /**
     * Shown in the code prefix. After each edit, blocks whose index text equals it (ignoring case)
     * are re-checked, and validateCubeName uses it to skip this view.
     */
    public String cubeIndex;

    /**
     * 0 means no warning, 1 an unknown name, 2 a name that another cube view also uses;
     * warnMessage holds the matching text for the alert.
     */
    public int warnState;
    public String warnMessage;

    /**
     * The same list is the full set of names that validateCubeName accepts.
     */
    private ArrayList<String> cubeNames; // cube code 자동 완성용 이름 목록

    public CubeCodeView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Eleven entries; suggestions appear in this order.
     */
    private void initCubeNames() {
        cubeNames = new ArrayList<>();

        cubeNames.add("motor_0");
        cubeNames.add("motor_1");

        cubeNames.add("lighting_0");
        cubeNames.add("lighting_1");

        cubeNames.add("angle_0");
        cubeNames.add("angle_1");

        cubeNames.add("rotation_0");
        cubeNames.add("rotation_1");

        cubeNames.add("cannon_0");
        cubeNames.add("cannon_1");

        cubeNames.add("empty");
    }

    private void showNameSuggestions(String text) {  // cube_code_ 이름 목록을 보여준다.
        // The shared list is cleared first, so each call replaces the suggestions instead of
        // appending to them.
        BlockCodingActivity.autoKeywordList.removeAllViews();

        for(int i = 0 ; i < cubeNames.size() ; i++) {
            // Names shorter than the typed text are skipped, so substring cannot run past their
            // end. An empty text adds nothing. The match ignores case, so "MO" suggests motor_0
            // and motor_1.
            if(cubeNames.get(i).length() >= text.length()) {
                if(!text.equalsIgnoreCase("")) {
                    String prefix = cubeNames.get(i).substring(0, text.length());

                    if(prefix.equalsIgnoreCase(text)) {
                        final TextView v = new TextView(BlockCodingActivity.instance);
                        v.setText(cubeNames.get(i));
                        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.auto_keyword_size));
                        v.setTextColor(Color.parseColor(CodingEditView.colorPurple));
                        v.setTypeface(null, Typeface.BOLD);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.leftMargin = 25;

                        v.setLayoutParams(params);

                        v.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Replacing the whole field text fires the text watcher again,
                                // which validates the chosen name.
                                codeEditText.setText(v.getText().toString());
                            }
                        });


                        BlockCodingActivity.autoKeywordList.addView(v);
                    }
                }
            }
        }
    }

    public void initView(Context context) {
        // The layout is attached to this view, so the findViewById calls below search inside it.
        inflate(context, R.layout.set_cube_code, this);

        warnState = 0;

        codeTextView = findViewById(R.id.txt_codeText1);
        codeEditText = findViewById(R.id.edt_cobe);

        initCubeNames();

        warnButton = findViewById(R.id.warn_cube_code);

        codeEditText.setOnTouchListener(new CubeCodeTouchListener());
        // The warn button stays hidden until validation finds a problem.
        warnButton.setVisibility(INVISIBLE);
        warnButton.setOnClickListener(this);
        codeEditText.addTextChangedListener(new CubeCodeTextWatcher());
    }

    /**
     * cubeIndex is set before setText() because the watcher fired by setText() matches blocks by
     * this index.
     */
    public void showCube(String cubeIndex, String text) {
        this.cubeIndex = cubeIndex;

        // The prefix is built as HTML: an indent and three non-breaking spaces, then colored font
        // tags around cuberail, the index and new. The cube name itself is the editable field that
        // follows.
        String indentText = CodingEditView.indent(2) + "&nbsp;&nbsp;&nbsp;";
        StringBuffer strBuffer = new StringBuffer();

        strBuffer.append(String.format(indentText + "<font color='%s'>cuberail</font>.setCube(" +
                "<font color='%s'>%s</font>" +
                ",<font color='%s'>new</font> Cube(CubeName.", CodingEditView.colorPurple, CodingEditView.colorBlue, cubeIndex, CodingEditView.colorOrange));
        codeEditText.setText(text);

        // Html.fromHtml with a flag exists from API 24 (N); older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            codeTextView.setText(Html.fromHtml(strBuffer.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            codeTextView.setText(Html.fromHtml(strBuffer.toString()));
        }
    }

    public void showWarning() {
        // Sets the duplicate state without checking anything; validateCubeName decides when to
        // call it, on both views involved.
        warnButton.setVisibility(VISIBLE);

        warnMessage = getResources().getString(R.string.coding_warn_0002);
        warnState = 2;
    }

    public void validateCubeName() {
        // The name check runs first. A case-insensitive match anywhere in cubeNames clears the
        // warning; otherwise the view goes to state 1. The duplicate check below can then raise
        // state 2.
        warnState = 0;

        int validatedCount = 0;
        for(int i = 0 ; i < cubeNames.size() ; i++) {
            if(cubeNames.get(i).equalsIgnoreCase(codeEditText.getText().toString())) {
                validatedCount++;
            }
        }

        if(validatedCount > 0) {
            warnButton.setVisibility(INVISIBLE);
            warnState = 0;
        } else {
            warnMessage = getResources().getString(R.string.coding_warn_0001);
            warnButton.setVisibility(VISIBLE);

            warnState = 1;
        }

        // "empty" is skipped in the duplicate check, so several cubes may be empty at once. Other
        // cubes that do not match lose their button, unless their own name is unknown
        // (warnState 1); their warnState is left as it was.
        if(!codeEditText.getText().toString().equalsIgnoreCase("empty")) {
            for (int i = 0; i < BlockCodingActivity.codingEditView.cubeViews.size(); i++) {
                CubeCodeView cubeView = BlockCodingActivity.codingEditView.cubeViews.get(i);
                // Skips the view whose cubeIndex reference is this view's own.
                if (cubeIndex != cubeView.cubeIndex) {
                    if (cubeView.codeEditText.getText().toString().equalsIgnoreCase(codeEditText.getText().toString())) {
                        showWarning();
                        cubeView.showWarning();
                    } else if (cubeView.warnState != 1) {
                        cubeView.warnButton.setVisibility(INVISIBLE);
                    }
                }
            }
        }
    }

    // 상위 부모 뷰들의 Y 좌표를 더해 루트 기준 위치를 구한다.
    public int getMyPositionYOnRoot() {
        // Adds this view's Y to the Y of exactly five ancestors, each relative to its own parent.
        // Each float is truncated as it is added, so 12.7 adds 12. A hierarchy shallower than five
        // parents ends in a null getParent.
        int positionY = 0;

        positionY += getY();
        positionY += ((ViewGroup)getParent()).getY();
        positionY += ((ViewGroup)getParent().getParent()).getY();
        positionY += ((ViewGroup)getParent().getParent().getParent()).getY();
        positionY += ((ViewGroup)getParent().getParent().getParent().getParent()).getY();
        positionY += ((ViewGroup)getParent().getParent().getParent().getParent().getParent()).getY();

        return positionY;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.warn_cube_code:
                // Records in the shared warnShown flag that a warning alert was opened, and closes
                // the keyboard before the alert appears.
                BlockCodingActivity.warnShown[0] = true;
                BlockCodingActivity.codingEditView.hideKeyboard();
                BlockCodingActivity.showWarnAlert(R.drawable.icon_warn,
                        getResources().getString(R.string.warn_msg5_title),
                        warnMessage,
                        ContextCompat.getColor(BlockCodingActivity.instance.getApplicationContext(), R.color.alert_warn),
                        true,
                        "",
                        "",
                        getResources().getString(R.string.confirm),
                        View.INVISIBLE,
                        View.INVISIBLE,
                        View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public class CubeCodeTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Every touch event clears the tip and the suggestions; only ACTION_UP rebuilds them,
            // below.
            BlockCodingActivity.tipText.setText("");
            BlockCodingActivity.autoKeywordList.removeAllViews();

            if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Two posts are queued: the first shows the keyboard, and the second computes the
                // scroll position in a later message, after the keyboard change has been handled.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        CodingEditView.keyboardView.setVisibility(View.VISIBLE);
                        CodingEditView.keyboardView.invalidate();

                        CodingEditView.keyboardView.post(new Runnable() {
                            @Override
                            public void run() {
                                int positionY = 0;
                                // A positive app bar height is added; when it reports zero, the
                                // stored appBarHeight is subtracted instead. Example: 900 - 60 +
                                // 56 = 896, and the scroll target is 896 - 130 = 766.
                                if(BlockCodingActivity.appBar.getHeight() > 0) {
                                    positionY = getMyPositionYOnRoot() - BlockCodingActivity.autoKeywordLayout.getHeight() + BlockCodingActivity.appBar.getHeight();
                                } else {
                                    positionY = getMyPositionYOnRoot() - BlockCodingActivity.autoKeywordLayout.getHeight() - BlockCodingActivity.appBarHeight;
                                }
                                BlockCodingActivity.codingEditScroll.scrollTo(0, positionY - 130);
                                BlockCodingActivity.tipText.setText(getResources().getString(R.string.coding_tip0));
                                showNameSuggestions(codeEditText.getText().toString());
                            }
                        });

                    }
                });
            }

            // Returning false lets the EditText still handle the touch itself, for focus and
            // cursor placement.
            return false;
        }
    }

    private class CubeCodeTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Validation must come before the block pass, because the block pass reads warnState
            // and the warn button's visibility.
            showNameSuggestions(editable.toString());
            validateCubeName();


            // The block pass is skipped while blockRows has not been created.
            if(BlockCodingActivity.codingEditView.blockRows != null) {
                for(int i = 0 ; i < BlockCodingActivity.codingEditView.blockRows.size() ; i++) {
                    for(int j = 0 ; j < BlockCodingActivity.codingEditView.blockRows.get(i).blocks.size() ; j++) {
                        CodeBlockView codeBlockView = BlockCodingActivity.codingEditView.blockRows.get(i).blocks.get(j);

                        // Only blocks whose index text equals this cube's index are re-flagged or
                        // re-validated.
                        if(codeBlockView.indexEdit.getText().toString().equalsIgnoreCase(cubeIndex)) {
                            // && binds tighter than ||, so a block is flagged when this view shows
                            // an unknown-name warning or when the text contains "empty" anywhere.
                            // A duplicate (state 2) alone does not flag blocks.
                            if(warnButton.getVisibility() == VISIBLE && warnState == 1 ||
                                    editable.toString().contains("empty")) {
                                codeBlockView.showIndexWarning();
                            } else {
                                // Otherwise the block's own warning is cleared before validate
                                // runs, so validate starts with no warning set.
                                codeBlockView.warnIcon.setVisibility(INVISIBLE);
                                codeBlockView.warnKey = "";

                                codeBlockView.validate();
                            }
                        }

                    }
                }
            }
            // Runs after every edit, including the one made by showCube's setText.
            BlockCodingActivity.codingEditView.updateCubeCount();
        }
    }
}
