/*
 * Compound view that inflates a grid of ten avatar drawables with cancel and confirm buttons and
 * reports the outcome through IconSelectListener. setImageId turns a one-based icon number into
 * the zero-based selectedIndex and refreshes the grid adapter, and the button listener reads that
 * index to choose which drawable id to report. selectedIndex is static, so every instance of this
 * view shares it. setListener must be called before a button is tapped, because the click handler
 * calls the listener without a null check.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilab.R;

public class ProjectIconView extends LinearLayout {

    /**
     * Placeholder array of the same length; initViews replaces it with the ten drawable ids.
     */
    int [] iconIds = new int[10];
    GridView iconGrid;
    /**
     * -1 means no icon chosen; confirm reports unconfirmed while this is negative.
     */
    static int selectedIndex = -1;
    IconSelectListener listener;

    public interface IconSelectListener {
        /**
         * The second argument carries a drawable resource id taken from iconIds, not a position.
         */
        void onIconChosen(boolean isConfirmed, int selectedIndex);
    }

    public ProjectIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added explicitly, so the inflated layout
        // becomes a child of this view.
        View mview = inflater.inflate(R.layout.view_project_icon, this, false);
        addView(mview);

        iconIds = new int[]{R.drawable.avt_01, R.drawable.avt_02, R.drawable.avt_03,
                R.drawable.avt_04, R.drawable.avt_05, R.drawable.avt_06,
                R.drawable.avt_07, R.drawable.avt_08, R.drawable.avt_09,
                R.drawable.avt_10};

        iconGrid = mview.findViewById(R.id.gridv_icon);
        iconGrid.setAdapter(new ProjectIconAdapter(getContext(), iconIds));

        mview.findViewById(R.id.btn_project_icon_cancel).setOnClickListener(new IconButtonClickListener());
        mview.findViewById(R.id.btn_project_icon_confirm).setOnClickListener(new IconButtonClickListener());

        Typeface anton = Typeface.createFromAsset(getContext().getAssets(), "Anton-Regular.ttf");
        ((Button)mview.findViewById(R.id.btn_project_icon_cancel)).setTypeface(anton);
        ((Button)mview.findViewById(R.id.btn_project_icon_confirm)).setTypeface(anton);
        ((TextView)mview.findViewById(R.id.tv_edit_project_icon)).setTypeface(anton);
    }

    public void setListener(IconSelectListener listener) {
        this.listener = listener;
    }

    private class IconButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Confirm reports the drawable at selectedIndex; cancel, or confirm with no icon
            // selected, reports the first icon, avt_01, unconfirmed.
            boolean confirmed = v.getId()==R.id.btn_project_icon_confirm && selectedIndex >= 0;
            listener.onIconChosen(confirmed, confirmed? iconIds[selectedIndex]:iconIds[0]);
        }
    }

    void setImageId(int id) {
        // Example: id 3 gives index 2, so confirm reports avt_03; id 0 gives -1, meaning nothing
        // is selected.
        selectedIndex = id-1;
        for(int i=0; i<iconIds.length; i++) {
            ((ProjectIconAdapter)iconGrid.getAdapter()).highlightSelected(i);
            ((ProjectIconAdapter)iconGrid.getAdapter()).notifyDataSetInvalidated();
        }
    }
}
