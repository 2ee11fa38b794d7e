package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

import java.util.ArrayList;

/**
 * One branch "if (i == N) { ... }" of the code view's loop: the blocks that start at second N,
 * one code line each, between the branch line and its closing brace.
 */
public class CodeBlockRow extends RelativeLayout {
    public int rowIndex;
    public EditText secondText;
    public TextView durationText;
    public TextView labelView;
    public ArrayList<CodeBlockView> blocks = new ArrayList<>();

    LinearLayout blockLayout;

    /**
     * The views exist before populate, because each block it builds reads labelView of the other
     * blocks on its rail. labelView stays empty until initViews, so those checks skip this row.
     */
    public CodeBlockRow(Context context) {
        super(context);
        inflate(context, R.layout.view_code_block_row, this);
        labelView = (TextView) findViewById(R.id.txt_row_label);
        secondText = (EditText) findViewById(R.id.edt_second);
        durationText = (TextView) findViewById(R.id.txt_row_duration);
        blockLayout = (LinearLayout) findViewById(R.id.li_row_blocks);
        secondText.addTextChangedListener(new SecondTextWatcher());
    }

    public void initViews() {
        labelView.setText(rowIndex == 0 ? "if" : "else if");
        // A row added with add_elseif has no second yet; it gets one, since the rail is rebuilt
        // from every row's second.
        if (secondText.length() == 0) {
            secondText.setText(String.valueOf(rowIndex + 1));
        }
        // Like the block fields, the second is typed on the app's keypad.
        secondText.setShowSoftInputOnFocus(false);
        secondText.setTextIsSelectable(true);
        secondText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    BlockCodingActivity.tipText.setText("");
                    BlockCodingActivity.codingEditView.showKeyboardFor(secondText);
                }
                return false;
            }
        });
        findViewById(R.id.btn_add_block).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                addBlock();
            }
        });
    }

    /**
     * Board column c is second c + 1. Each board block gives a code line with its rail index, its
     * values as the code writes them and its length in columns.
     */
    public void populate(int column, ArrayList boardBlocks) {
        secondText.setText(String.valueOf(column + 1));
        int blockWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width);
        for (int i = 0; i < boardBlocks.size(); i++) {
            BlockView board = (BlockView) boardBlocks.get(i);
            int value1;
            int value2 = -1;
            switch (board.getTag().toString().split("_")[0]) {
                case "lighting":
                    value1 = board.controller.lightOn ? 1 : 0;
                    break;
                case "motor":
                    // buildRailFromCoding gives a motor's second code value to the block's first
                    // value, so the two are read back in that order.
                    value1 = Integer.parseInt(board.valueText2.getText().toString()) * (board.arrowImage2.getRotation() == 180 ? 1 : -1);
                    value2 = Integer.parseInt(board.valueText1.getText().toString()) * (board.arrowImage1.getRotation() == 180 ? 1 : -1);
                    break;
                case "rotation":
                case "angle":
                    value1 = Integer.parseInt(board.valueText1.getText().toString()) * (board.arrowImage1.getRotation() == 90 ? 1 : -1);
                    break;
                default:
                    value1 = Integer.parseInt(board.valueText1.getText().toString());
            }
            newBlock().setValues(String.valueOf(board.blockIndex), String.valueOf(value1), String.valueOf(value2),
                    String.valueOf(board.getLayoutParams().width / blockWidth));
        }
    }

    /**
     * Adds an empty code line for a block, with its line number.
     */
    public void addBlock() {
        newBlock();
        BlockCodingActivity.codingEditView.addLineNumbers(1);
        refreshRow();
    }

    private CodeBlockView newBlock() {
        CodeBlockView block = new CodeBlockView(getContext(), this);
        block.startPos = getSecond();
        blocks.add(block);
        blockLayout.addView(block);
        return block;
    }

    /**
     * Validates every block again, once all rows and rails exist, and sizes the row to its lines.
     */
    public void refresh() {
        for (int i = 0; i < blocks.size(); i++) {
            blocks.get(i).validate();
        }
        refreshRow();
    }

    // The branch line, one line per block and the closing brace.
    public void refreshRow() {
        getLayoutParams().height = BlockCodingActivity.codingEditView.lineHeight * (2 + blocks.size());
        requestLayout();
    }

    // -1 while the second is not a number.
    private int getSecond() {
        try {
            return Integer.parseInt(secondText.getText().toString());
        } catch (Exception e) {
            return -1;
        }
    }

    private class SecondTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * The blocks move with the second, so every block is checked again for overlaps.
         */
        @Override
        public void afterTextChanged(Editable s) {
            durationText.setText(s.toString());
            for (int i = 0; i < blocks.size(); i++) {
                blocks.get(i).startPos = getSecond();
            }
            BlockCodingActivity.codingEditView.refreshRows();
        }
    }
}
