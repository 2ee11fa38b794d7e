package com.fenritix.maunzi.maunzilab.blockcoding;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.fenritix.maunzi.maunzilab.R;

/**
 * Item of the add-cube tray for one cube type. A tap reports the type to the OnAddListener.
 */
public class AddBlockView extends ImageView {
    private String cubeType;
    private OnAddListener listener;

    public interface OnAddListener {
        /**
         * name is the cube type without a number, e.g. "motor".
         */
        void onAddBlock(String name);
    }

    public AddBlockView(Context context) {
        super(context);
        int margin = getResources().getDimensionPixelSize(R.dimen.iv_block_icon);
        setPadding(margin, margin, margin, margin);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddBlock(cubeType);
            }
        });
    }

    /**
     * Shows the rail icon of the type, as BlockIconView.setCubeImage does for a slot.
     */
    public void setAddBlockView(String type) {
        cubeType = type;
        switch (type) {
            case "rotation":
                setImageResource(R.drawable.icon_cuberail_rotation_n);
                break;
            case "angle":
                setImageResource(R.drawable.icon_cuberail_angle_n);
                break;
            case "motor":
                setImageResource(R.drawable.icon_cuberail_motor_n);
                break;
            case "lighting":
                setImageResource(R.drawable.icon_cuberail_lighting_n);
                break;
            case "cannon":
                setImageResource(R.drawable.icon_cuberail_cannon_n);
                break;
        }
    }

    public void setOnAddListener(OnAddListener listener) {
        this.listener = listener;
    }
}
