package com.fenritix.maunzi.maunzilab.blockcoding;

import android.view.View;
import android.widget.RelativeLayout;

import com.fenritix.maunzi.maunzilab.R;

/**
 * The five editor listeners. Each applies an editor's result to BlockCodingActivity.selectedBlock
 * the way BlockIconView.addBlock builds a block from saved values, then closes the editor, which
 * undoes what EditBlockListener.onBlockSelected did to open it.
 */
public class EditActionCallbacks {
    public static ActionListener cannonListener;
    public static ActionListener rotationListener;
    public static ActionListener angleListener;
    public static ActionListener motorListener;
    public static ActionListener lightingListener;

    public interface ActionListener {
        /**
         * value1 and value2 are in the saved format: cannon length, signed angle or rotation,
         * two signed motor speeds, or lighting "true"/"false" and "h&s&l".
         */
        void onConfirm(View editor, String value1, String value2);

        void onCancel(View editor);
    }

    private abstract static class CloseOnCancel implements ActionListener {
        @Override
        public void onCancel(View editor) {
            close(editor);
        }
    }

    private static void close(View editor) {
        editor.setVisibility(View.INVISIBLE);
        BlockCodingActivity.editing = false;
        BlockCodingActivity.setEditLocked(false);
        BlockCodingActivity.actionBar.show();
    }

    public void init() {
        // Lengths above 2 take two cells, and repositionBlock removes what lies in the second.
        cannonListener = new CloseOnCancel() {
            @Override
            public void onConfirm(View editor, String value1, String value2) {
                BlockCodingActivity.selectedBlock.setFirstValue(-1, value1);
                BlockCodingActivity.repositionBlock(BlockCodingActivity.selectedBlock, Integer.parseInt(value1));
                close(editor);
            }
        };
        rotationListener = new CloseOnCancel() {
            @Override
            public void onConfirm(View editor, String value1, String value2) {
                BlockCodingActivity.selectedBlock.setFirstValue(-1, value1);
                close(editor);
            }
        };
        angleListener = rotationListener;
        motorListener = new CloseOnCancel() {
            @Override
            public void onConfirm(View editor, String value1, String value2) {
                BlockCodingActivity.selectedBlock.setValues(value1, value2);
                close(editor);
            }
        };
        lightingListener = new CloseOnCancel() {
            @Override
            public void onConfirm(View editor, String value1, String value2) {
                BlockView block = BlockCodingActivity.selectedBlock;
                boolean on = Boolean.parseBoolean(value1);
                ((RelativeLayout) block.findViewById(R.id.lay_block_info_1))
                        .setBackgroundResource(on ? R.drawable.bg_block_info_lighting_on : R.drawable.bg_block_info_lighting_off);
                block.setFirstValue(on ? R.drawable.icon_light_on_s : R.drawable.icon_light_display_n, "");
                block.controller.lightOn = on;
                block.controller.hsl = value2;
                close(editor);
            }
        };
    }
}
