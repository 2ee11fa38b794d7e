/*
 * Shows one icon per resource id and highlights the entry whose position equals the static
 * ProjectIconView.selectedIndex. Clicking an icon stores its position there and calls
 * notifyDataSetChanged, so every row is rebound and the highlight moves.
 */
package com.fenritix.maunzi.maunzilab.fitstandmain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.fenritix.maunzi.maunzilab.R;

class ProjectIconAdapter extends BaseAdapter {
    LayoutInflater inflater;
    int[] iconResIds;
    /**
     * The image view of the row most recently bound by getView.
     */
    ImageView currentIconView;

    public ProjectIconAdapter(Context context, int[] iconResIds) {
        this.iconResIds = iconResIds;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return iconResIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resource id boxed as an Integer.
        return iconResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Acts on currentIconView, so it must be called right after getView assigns that view; before
     * any row is bound it does nothing.
     */
    void highlightSelected(int position) {
        if (currentIconView == null) return;
        if( ProjectIconView.selectedIndex == position)
            currentIconView.setBackgroundResource(R.drawable.roundbox_bg_full_lb);
        else
            currentIconView.setBackgroundResource(android.R.color.transparent);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Rows are reused when convertView is given; a new row is inflated only when it is
            // null.
            view = inflater.inflate(R.layout.row_project_icon,null);
        }
        currentIconView = (ImageView) view.findViewById(R.id.iv_project_icon);
        currentIconView.setImageResource(iconResIds[position]);
        currentIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is static, so it is kept after this adapter goes away.
                ProjectIconView.selectedIndex = position;
                notifyDataSetChanged();
            }
        });

        highlightSelected(position);
        return view;
    }
}
