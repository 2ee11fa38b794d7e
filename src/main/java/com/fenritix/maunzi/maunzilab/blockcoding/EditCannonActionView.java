/*
 * The minus and plus buttons move currentLength within 1..4, and refresh shows it and greys out
 * the button at a limit. OK either hands the length to the listener through confirm or, when
 * widening would cover a following block, raises the alert and returns without applying anything.
 * Cancel goes straight to the listener. block, initialLength, currentLength and the listener must
 * be set before the buttons are used, since OK and hasNextBlock read them.
 */
package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenritix.maunzi.maunzilab.R;

/**
 * Editor of a cannon block: the number of shots, 1 to 4. Lengths past 2 make the block two cells
 * wide; when that would remove the next block, OK first asks through the alert that warnShown[2]
 * routes, and its right button calls confirm().
 */
public class EditCannonActionView extends RelativeLayout {
    public int currentLength;
    /**
     * A block whose length is already over 2 is already two cells wide, so raising it further
     * removes nothing and skips the warning.
     */
    public int initialLength;
    public BlockView block;
    private EditActionCallbacks.ActionListener listener;
    private TextView lengthText;
    private View minusButton, plusButton;

    public EditCannonActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_edit_cannon, this);
        lengthText = (TextView) findViewById(R.id.tv_cannon_length);
        minusButton = findViewById(R.id.btn_cannon_minus);
        plusButton = findViewById(R.id.btn_cannon_plus);
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound is checked even though refresh disables the button, so the count can
                // never leave 1..4.
                if (currentLength > 1) currentLength--;
                refresh();
            }
        });
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLength < 4) currentLength++;
                refresh();
            }
        });
        findViewById(R.id.btn_edit_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(EditCannonActionView.this);
            }
        });
        findViewById(R.id.btn_edit_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example with cell width w and the block at x = 0: a block starting at x = w lies
                // between 0 and 2w, so going from 2 to 3 warns, while going from 3 to 4 does not.
                if (initialLength <= 2 && currentLength > 2 && hasNextBlock()) {
                    // Set before the alert is shown, so the alert's handler can tell that it
                    // belongs to the cannon case.
                    BlockCodingActivity.warnShown[2] = true;
                    BlockCodingActivity.showWarnAlert(R.drawable.icon_warn,
                            getResources().getString(R.string.cannon_overlap_title),
                            getResources().getString(R.string.cannon_overlap_content),
                            ContextCompat.getColor(getContext(), R.color.alert_deletealte),
                            true,
                            getResources().getString(R.string.cancel),
                            getResources().getString(R.string.confirm),
                            "",
                            View.VISIBLE,
                            View.VISIBLE,
                            View.GONE);
                    // The editor stays open with nothing applied until the alert's confirm button
                    // calls confirm.
                    return;
                }
                confirm();
            }
        });
    }

    public void setListener(EditActionCallbacks.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows currentLength and disables the button that would leave 1..4.
     */
    public void refresh() {
        lengthText.setText(String.valueOf(currentLength));
        minusButton.setEnabled(currentLength > 1);
        plusButton.setEnabled(currentLength < 4);
    }

    public void confirm() {
        // "-1" fills the unused second value, as the rotation editor does.
        listener.onConfirm(this, String.valueOf(currentLength), "-1");
    }

    /**
     * True when a block of the same rail starts inside the second cell, which repositionBlock
     * would remove.
     */
    private boolean hasNextBlock() {
        int doubleWidth = getResources().getDimensionPixelSize(R.dimen.board_block_width) * 2;
        for (BlockView other : BlockCodingActivity.railBlocks.get(block.getBlockIndex()).blocks) {
            // The strict comparisons leave out the block itself (equal X) and a block that starts
            // exactly where the second cell ends.
            if (other.getX() > block.getX() && other.getX() < block.getX() + doubleWidth) return true;
        }
        return false;
    }
}
