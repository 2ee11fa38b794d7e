/*
 * A custom layout that shows the block program as a read-only, colored Java-style listing with a
 * line-number gutter. initView builds three fixed HTML text sections once: the header, the opening
 * of setBlockRail and the getter tail. reset rebuilds the gutter, the cube rows from
 * BlockCodingActivity.railBlocks and the block rows from BlockCodingActivity.blocksByColumn. Each
 * text section is split on "<br/>" into CodeLineViews of height lineHeight. The view shares static
 * state with BlockCodingActivity: instance, the keyboards, and the tip, count and time labels.
 * That state must exist before this view is inflated or reset, and context must be a
 * BlockCodingActivity.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.util.MaunziLogger;

import java.util.ArrayList;

public class CodingEditView extends RelativeLayout{
    /**
     * Static and shared: each initView overwrites it with its own keyboard_bottom, so it points at
     * the most recently built view's keyboard.
     */
    public static View keyboardView;

    // 一级缩进（8个空格）
    public static String INDENT ="&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

    public Context context;
    /**
     * Pixel height of one code line, read in initView. Every gutter line, text line and cube row
     * uses it, and block rows use a multiple of it.
     */
    public int lineHeight = 0;
    /**
     * Block rows in rebuildBlocks are this many lines tall, so 3 gives 3 * lineHeight.
     */
    public int rowHeightLines = 3;
    /**
     * The number shown on the last gutter line. reset sets it back to 0, and addLineNumbers keeps
     * counting from it.
     */
    public int lineCount = 0;
    public LinearLayout cubeLayout;
    public LinearLayout divLayout;

    public LinearLayout lineNumberLayout;
    public LinearLayout codeLayout;
    public LinearLayout blockCodeLayout;
    public LinearLayout returnCodeLayout;

    /**
     * These hex strings are inserted into font tags in the generated HTML and are also parsed with
     * Color.parseColor for the gutter.
     */
    public static String colorOrange = "#D09A66";

    public static String colorPurple = "#C678DD";

    public static String colorBlue = "#61AFEF";

    public static String colorWhite = "#FFFFFF";

    public static String colorGray = "#4A5362";

    public static String colorYellow = "#E5C07B";

    /**
     * Null until buildCubeViews runs, so countVisibleItems and updateCubeCount depend on reset
     * having run first.
     */
    public ArrayList<CubeCodeView> cubeViews;

    /**
     * Null until rebuildBlocks runs. The add_elseif button also appends to it.
     */
    public ArrayList<CodeBlockRow> blockRows;

    /**
     * The last row created by the add_elseif button.
     */
    CodeBlockRow pendingRow;

    // 8个空列
    public ArrayList<ArrayList<CodeBlockView>> railBlocks;

    public CodingEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Repeats INDENT count times; indent(2) gives 16 &nbsp;. A count of 0 or less gives "".
     */
    public static String indent(int count) {
        StringBuffer sb = new StringBuffer(); for (int i = 0; i < count; i++) { sb.append(INDENT); } return sb.toString();
    }

    public void addLineNumbers(int lineCount) {
        for (int i = 0; i < lineCount; i++) {
            this.lineCount += 1;
            CodeLineView lineView = new CodeLineView(context);
            TextView numberText = lineView.lineText;
            numberText.setText(String.format("%d", this.lineCount));
            numberText.setTextColor(Color.parseColor(colorGray));
            numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            numberText.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            numberText.setGravity(Gravity.CENTER);
            lineView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
            this.lineNumberLayout.addView(lineView);
        }
    }

    /**
     * Removes only the views; cubeViews and blockRows keep their entries until the next build.
     */
    public void clearCodeViews() {
        divLayout.removeAllViews();
        cubeLayout.removeAllViews();
    }

    // 统计显示警告的数量
    public int countVisibleItems() {
        int count = 0;
        for (int i = 0; i < cubeViews.size(); i++) {
            CubeCodeView cubeCodeView = cubeViews.get(i);
            if (cubeCodeView.warnButton.getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        for (int i = 0; i < blockRows.size(); i++) {
            for (int j = 0; j < blockRows.get(i).blocks.size(); j++) {
                if (blockRows.get(i).blocks.get(j).warnIcon.getVisibility() == VISIBLE) {
                    count++;
                }
            }
        }
        return count;
    }

    public String getString2(int target) {
        return getResources().getString(target);
    }

    /**
     * Hides both the shared bottom keyboard and the custom number keyboard, asks the activity to
     * hide its own keyboard, and clears the tip and autocomplete list. The cast requires context
     * to be a BlockCodingActivity.
     */
    public void hideKeyboard() {
        MaunziLogger.logInfo("hideKeyboard\u3131\u3131\u3131");
        if (keyboardView != null) {
            keyboardView.setVisibility(View.GONE);
        }
        // 自定义的数字键盘
        BlockCodingActivity.customNumKeyboard.setVisibility(View.GONE);
        ((BlockCodingActivity)context).hideKeyboard();

        BlockCodingActivity.tipText.setText("");

        BlockCodingActivity.autoKeywordList.removeAllViews();
        BlockCodingActivity.autoKeywordLayout.setVisibility(View.GONE);
    }

    public void initView(final Context context) {
        this.context = context;
        // The inflated content is attached directly to this view, so the findViewById calls below
        // search it.
        inflate(context, R.layout.view_coding_edit, this);
        // getDimension returns pixels as a float; the cast drops the fraction.
        this.lineHeight = (int) getResources().getDimension(R.dimen.code_line_height);

        lineNumberLayout = (LinearLayout) findViewById(R.id.li_line_number);
        cubeLayout = (LinearLayout) findViewById(R.id.li_setCube);
        divLayout = (LinearLayout) findViewById(R.id.li_div);

        codeLayout = (LinearLayout) findViewById(R.id.li_text_code);
        blockCodeLayout = (LinearLayout) findViewById(R.id.li_text_code2);
        returnCodeLayout = (LinearLayout) findViewById(R.id.li_return_code_text);
        keyboardView = findViewById(R.id.keyboard_bottom);
        keyboardView.setVisibility(GONE);

        // 点击任意子布局时隐藏键盘
        setViewTouchKeyboardHide(this);

        // Each build appends to its own layout (codeLayout, blockCodeLayout, returnCodeLayout), so
        // calling one again would duplicate its lines.
        buildHeaderCode();
        buildBlockRailCode();
        buildRailGetterCode();

        // Appends an empty row four lines tall plus three gutter lines. blockRows must already
        // exist, meaning reset or rebuildBlocks has run.
        this.findViewById(R.id.add_elseif).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // rowIndex is read before the add, so it equals the row's position in blockRows.
                pendingRow = new CodeBlockRow(BlockCodingActivity.instance); pendingRow.rowIndex = blockRows.size();
                pendingRow.initViews();
                pendingRow.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CodingEditView.this.lineHeight * 4));
                blockRows.add(pendingRow);
                divLayout.addView(pendingRow);
                addLineNumbers(3);
            }
        });
    }

    /**
     * Creates one row per non-empty column. The column index goes to populate, while rowIndex
     * counts only the rows actually made. For example, column sizes [2, 0, 1] give rowIndex 0 for
     * column 0 and rowIndex 1 for column 2. The gutter then gets (2+2) + (2+1) + 3 = 10 new lines.
     */
    public void rebuildBlocks() {
        divLayout.removeAllViews();
        divLayout.invalidate();
        if (blockRows == null) {
            blockRows = new ArrayList<>();
        } else {
            blockRows.clear();
        }
        ArrayList<ArrayList> grid = BlockCodingActivity.blocksByColumn;
        int totalLines = 0;
        for (int i = 0; i < grid.size(); i++) {
            // 跳过空列
            if (grid.get(i).size() <= 0) continue;
            CodeBlockRow row = new CodeBlockRow(BlockCodingActivity.instance);
            row.rowIndex = blockRows.size();
            // populate runs before initViews, and row.blocks is read only after both, when
            // counting lines.
            row.populate(i, grid.get(i));
            row.initViews();
            // The multiplier is read from BlockCodingActivity.codingEditView, not from this view.
            int blockHeight = lineHeight * BlockCodingActivity.codingEditView.rowHeightLines;
            row.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blockHeight));
            row.setMinimumHeight(blockHeight);
            blockRows.add(row);
            divLayout.addView(row);
            totalLines += 2 + row.blocks.size();
        }
        totalLines += 3;
        addLineNumbers(totalLines);
        // Runs last so the time label sees every new row's duration.
        updateTimeLabel();
    }

    /**
     * Builds the getter section: a closing brace, remark 48, the getCubeRail header, the return
     * line and a closing brace, each placed into returnCodeLayout.
     */
    public void buildRailGetterCode() {
        StringBuffer sb = new StringBuffer();

        sb.append(
            INDENT +
                String.format("<font color='%s'>}</font><br/>", colorWhite));

        sb.append(INDENT + getString2(R.string.code_remark_48) + "<br/>");

        sb.append(
                INDENT +
                        String.format("<font color='%s'>public CubeRail</font> <font color='%s'>getCubeRail</font>" +
                                "<font color='%s'>(){</font><br/>", CodingEditView.colorOrange, CodingEditView.colorYellow, CodingEditView.colorWhite));

        sb.append(indent(2) +
        String.format(
                        "<font color='%s'>return this</font><font color='%s'>.</font>" +
                                "<font color='%s'>cuberail</font><font color='%s'>;</font><br/>",
                        colorOrange, colorWhite,
                        colorPurple,
                        colorOrange));

        sb.append(
                INDENT +
                        String.format("<font color='%s'>}</font>", colorWhite));


        // Each "<br/>" ends one CodeLineView of lineHeight. String.split keeps inner empty
        // strings, so "&nbsp;<br/>" followed by "<br/>" produces a blank line, and only trailing
        // empties are dropped.
        String[] lines = sb.toString().split("<br/>");

        for (String str : lines) {
            CodeLineView codeLineView = new CodeLineView(BlockCodingActivity.instance);
            codeLineView.setTxt(str);
            codeLineView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lineHeight));
            returnCodeLayout.addView(codeLineView);
        }
    }

    /**
     * Creates one row of height lineHeight per entry in BlockCodingActivity.railBlocks. Each row
     * is labeled with its position and shows the icon's tag text.
     */
    public void buildCubeViews() {
        cubeLayout.removeAllViews();
        cubeLayout.invalidate();
        if (cubeViews == null) {
            cubeViews = new ArrayList<>();
        } else {
            cubeViews.clear();
        }
        for (int i = 0; i < BlockCodingActivity.railBlocks.size(); i++) {
            // The index label is the position, starting at 0.
            BlockIconView blockIcon = BlockCodingActivity.railBlocks.get(i);
            CubeCodeView codeView = new CubeCodeView(context);
            String indexText;
            String valueText;


            // 空位只显示标签的前缀
            if (blockIcon.getTag().toString().split("_")[0].equalsIgnoreCase("empty")) {
                indexText = String.format("%d", i);
                valueText = blockIcon.getTag().toString().split("_")[0];
            } else {
                indexText = String.format("%d", i);
                valueText = blockIcon.getTag().toString();
            }
            codeView.showCube(indexText, valueText);


            RelativeLayout.LayoutParams layoutParamsCubeCodeView =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);

            codeView.setLayoutParams(layoutParamsCubeCodeView);
            cubeViews.add(codeView);
            cubeLayout.addView(codeView);
        }
    }

    /**
     * Lays down a fixed 52-line gutter; rebuildBlocks appends further lines after these.
     */
    public void addDefaultLines() {
        addLineNumbers(52);
    }

    // 生成类头部、构造方法和 setCubeRail 的代码行
    public void buildHeaderCode() {
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("<font color='%s'>package</font> <font color='%s'>com.fenritix.maunzi.maunzilab.blockcoding</font>" +
                "<font color='%s'>;</font>%s",
                colorOrange, colorWhite, colorOrange, getString2(R.string.code_remark_1)))
        .append("<br/>" + getString2(R.string.code_remark_2))
        .append("<br/>" +
                String.format("<font color='%s'>import</font> <font color='%s'>com.fenritix.maunzi.maunzilab.cubeview.CubeName</font>" +
                "<font color='%s'>;</font> %s",
                colorOrange, colorWhite, colorOrange, getString2(R.string.code_remark_3)))
        .append("<br/>" +
                String.format("<font color='%s'>import</font> <font color='%s'>com.fenritix.maunzi.maunzilab.cubeview.Cube</font>" +
                "<font color='%s'>;</font> %s",
                colorOrange, colorWhite, colorOrange, getString2(R.string.code_remark_4)))
        .append("<br/>" +
                String.format("<font color='%s'>import</font> <font color='%s'>com.fenritix.maunzi.maunzilab.cubeview.CubeRail</font>" +
                "<font color='%s'>;</font> %s",
                colorOrange, colorWhite, colorOrange, getString2(R.string.code_remark_5)))
        .append("&nbsp;<br/>")
        .append("<br/>" +
                String.format("<font color='%s'>public class</font> <font color='%s'>MaunziLabPlay{</font> %s<br/>",
                colorOrange, colorWhite, getString2(R.string.code_remark_7)))
        .append("<br/>" +
                String.format(INDENT +
                "<font color='%s'>private</font> <font color='%s'>CubeRail</font> <font color='%s'>cuberail</font>" +
                "<font color='%s'>;</font>  %s",
                colorOrange, colorWhite, colorPurple, colorOrange, getString2(R.string.code_remark_8)))
        .append("<br/>" +
                String.format(INDENT +
                "<font color='%s'>private final int</font> <font color='%s'>cubeLimit</font> <font color='%s'>=</font> " +
                "<font color='%s'>8</font><font color='%s'>;</font> %s",
                colorOrange, colorPurple, colorWhite, colorBlue, colorOrange, getString2(R.string.code_remark_9)))
        .append("<br/>" +
                String.format(INDENT +
                "<font color='%s'>private final int</font> <font color='%s'>playLimit</font> <font color='%s'>=</font> " +
                "<font color='%s'>30</font><font color='%s'>;</font> %s",
                colorOrange, colorPurple, colorWhite, colorBlue, colorOrange, getString2(R.string.code_remark_10)))
        .append("&nbsp;<br/>")
        .append("<br/>" +
                String.format(INDENT +
                "<font color='%s'>public</font> <font color='%s'>MaunziLabPlay</font><font color='%s'>(){</font> %s",
                colorOrange, colorYellow, colorWhite, getString2(R.string.code_remark_12)))
        .append("<br/>" +
                String.format(indent(2) +
                "<font color='%s'>setCubeRail()</font><font color='%s'>;</font> %s",
                colorWhite, colorOrange, getString2(R.string.code_remark_13)))
        .append("<br/>" +
                String.format(indent(2) +
                "<font color='%s'>setBlockRail()</font><font color='%s'>;</font> %s",
                colorWhite, colorOrange, getString2(R.string.code_remark_14)))
        .append("<br/>" + INDENT + String.format("<font color='%s'>}</font>", colorWhite))
        .append(String.format("&nbsp;<br/>"))
        .append("<br/>" + INDENT + getString2(R.string.code_remark_17))
        .append("<br/>" +
                String.format(INDENT +
                "<font color='%s'>public void</font> <font color='%s'>setCubeRail</font><font color='%s'>(){</font>",
                colorOrange, colorYellow, colorWhite))
        .append("<br/>" +
                String.format(indent(2) +
                "<font color='%s'>cuberail</font><font color='%s'> = </font><font color='%s'>new</font> " +
                "<font color='%s'>CubeRail()</font><font color='%s'>;</font> %s",
                colorPurple, colorWhite, colorOrange, colorWhite, colorOrange, getString2(R.string.code_remark_19)))
        .append("<br/>" +
                String.format(indent(2) +
                "<font color='%s'>cuberail</font><font color='%s'>.setCubeRailArray(</font><font color='%s'>cubeLimit</font>" +
                "<font color='%s'>)</font><font color='%s'>;</font> %s",
                colorPurple, colorWhite, colorPurple, colorWhite, colorOrange, getString2(R.string.code_remark_20)))
        .append("&nbsp;<br/>")
        .append("<br/>" + indent(2) + getString2(R.string.code_remark_22));

        String[] lines = sb.toString().split("<br/>");

        for (String line : lines) {
            CodeLineView codeLineView = new CodeLineView(BlockCodingActivity.instance);
            codeLineView.setTxt(line);
            codeLineView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lineHeight));
            codeLayout.addView(codeLineView);
        }
    }

        /**
         * Ends with an unclosed for-loop header; the getter section built by buildRailGetterCode
         * begins with closing braces.
         */
        public void buildBlockRailCode() {
        // One indent level plus two more &nbsp;, ten in all.
        String indentedEmpty = indent(1) + "&nbsp;&nbsp;";

        StringBuffer sb = new StringBuffer();
        // The first two "<br/>" leave an empty line after the closing brace. The loop header
        // writes "<" as &lt; so it is not read as the start of a tag.
        sb.
        append(INDENT + String.format("<font color='%s'>}</font>", CodingEditView.colorWhite))
        .append("<br/>")
        .append("<br/>")
        .append(INDENT + getString2(R.string.code_remark_33))
        .append("<br/>" +
        String.format(indent(1) +
        "<font color='%s'>public void</font> <font color='%s'>setBlockRail</font>" +
        "<font color='%s'>(){</font>",
        colorOrange, colorYellow, colorWhite))
        .append("<br/>" + indent(2) + getString2(R.string.code_remark_35))
        .append("<br/>" + indent(2) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString2(R.string.code_remark_36))
        .append("<br/>" + indent(3) + indentedEmpty + getString2(R.string.code_remark_37))
        .append("<br/>" + indent(3) + indentedEmpty + getString2(R.string.code_remark_38))
        .append("<br/>" + indent(3) + indentedEmpty + getString2(R.string.code_remark_39))
        .append("<br/>" + indent(3) + indentedEmpty + getString2(R.string.code_remark_40))
        .append("<br/>" + indent(2) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString2(R.string.code_remark_41))
        .append("<br/>" + indent(2) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString2(R.string.code_remark_42))
        .append("<br/>" + indent(2) + getString2(R.string.code_remark_43))
        .append(String.format("&nbsp;<br/>"+ indent(2) + "%s%s", getString2(R.string.code_remark_45), getString2(R.string.code_remark_46)))
        .append("<br/>" +
                                String.format(indent(2) +
                        "<font color='%s'>for</font> <font color='%s'>(</font>" +
                        "<font color='%s'>int</font> <font color='%s'>i =</font> <font color='%s'>1</font>" +
                        "<font color='%s'>;</font> <font color='%s'>i &lt;= </font>" +
                        "<font color='%s'>playLimit</font><font color='%s'>;</font> <font color='%s'>i++) {</font>",
                        colorOrange, colorWhite, colorOrange, colorWhite, colorBlue, colorOrange, colorWhite, colorPurple, colorOrange, colorWhite
                )
        );

        String[] lines = sb.toString().split("<br/>");

        for (String line : lines) {
            CodeLineView codeLineView = new CodeLineView(BlockCodingActivity.instance);
            codeLineView.setTxt(line);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lineHeight);
            codeLineView.setLayoutParams(params);
            blockCodeLayout.addView(codeLineView);
        }
    }

    /**
     * Order matters here: clear the gutter and set the count to 0, refill this view's eight empty
     * rail columns, add the 52 default lines, then build the cubes and the block rows, whose
     * gutter lines follow the defaults. buildCubeViews reads BlockCodingActivity.railBlocks, not
     * this field.
     */
    public void reset() {


        lineNumberLayout.removeAllViews();
        lineNumberLayout.invalidate();
        this.lineCount = 0;

        if (this.railBlocks == null) {
            this.railBlocks = new ArrayList<ArrayList<CodeBlockView>>();
        }
        else {
            this.railBlocks.clear();
        }
        // 8个空位
        for (int i = 0; i < 8; i++) {
            this.railBlocks.add(new ArrayList());
        }

        addDefaultLines();
        buildCubeViews();
        rebuildBlocks();
    }

    /**
     * If keyboardVisible is set, the activity's keyboard and autocomplete list are hidden first.
     * post delays placing the autocomplete list until a later pass on the UI thread, after the
     * custom keyboard has been made visible.
     */
    public void showKeyboardFor(EditText editText) {
        BlockCodingActivity.activeEditText = editText;
        if (BlockCodingActivity.keyboardVisible) {
            ((BlockCodingActivity)context).hideKeyboard();
            BlockCodingActivity.autoKeywordLayout.setVisibility(View.GONE);
            BlockCodingActivity.autoKeywordList.removeAllViews();
        }
        BlockCodingActivity.customNumKeyboard.setInputField(editText);
        BlockCodingActivity.customNumKeyboard.setVisibility(VISIBLE);
        BlockCodingActivity.customNumKeyboard.post(new Runnable() {
            @Override
            public void run() {
                BlockCodingActivity.setAutoKeywordYAboveKeyboard(BlockCodingActivity.customNumKeyboard);
            }
        });
    }

    /**
     * Requires blockRows to be built.
     */
    public void refreshRows() {
        for (int i = 0; i < blockRows.size(); i++) {
            blockRows.get(i).refresh();
        }
    }

    // 统计已放置的方块数
    public void updateCubeCount() {
        int count = 0;
        for (int i = 0; i < cubeViews.size(); i++) {
            CubeCodeView cv = cubeViews.get(i);
            if (cv.warnButton.getVisibility() != VISIBLE) {
                String val = cv.codeEditText.getText().toString();
                if (!val.equalsIgnoreCase("empty")) {
                    count += 1;
                }
            }
        }
        BlockCodingActivity.cubeCountText.setText(String.format("%d", count));
    }

    // 显示所有行中最长的时间
    public void updateTimeLabel() {
        int maxTime = 0;
        for (int i = 0; i < this.blockRows.size(); i++) {
            CodeBlockRow row = this.blockRows.get(i);
            String duration = row.durationText.getText().toString();
            if (!duration.equalsIgnoreCase("")) {
                int time = Integer.parseInt(duration);
                if (maxTime < time) {
                    maxTime = time;
                }
            }
        }
        BlockCodingActivity.timeText.setText(String.format("%ds", maxTime));
    }

    public class HideKeyboardListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            hideKeyboard();
        }
    }

    /**
     * Only nested ViewGroups get the hide listener; leaf views keep their own click handling, and
     * rootViewGroup itself is left unchanged.
     */
    public void setViewTouchKeyboardHide(ViewGroup rootViewGroup){
        // 递归遍历所有子 ViewGroup
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            View view = rootViewGroup.getChildAt(i);
            if (view instanceof ViewGroup){
                view.setOnClickListener(new HideKeyboardListener());
                setViewTouchKeyboardHide((ViewGroup)view);
            }
        }
    }
}
