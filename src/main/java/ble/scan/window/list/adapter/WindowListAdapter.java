/*
 * Binds each WindowItem of a list shared with the caller to a row_window row. The selection lives
 * in the panel's public selectedIndex, not in the adapter, so every bind compares its position
 * with that field. After the caller changes the list, refresh rebinds all rows.
 */
package ble.scan.window.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenritix.maunzi.maunzilab.R;
import com.fenritix.maunzi.maunzilab.bluetooth.ScanListView;

import ble.scan.window.list.model.WindowItem;

import java.util.ArrayList;

/**
 * The robots ScanListView found, one row each (name and address). Tapping a row makes it the
 * panel's selectedIndex, which connectSelected connects to, shows its name in sel_win and draws
 * it selected (light background, dark text).
 */
public class WindowListAdapter extends RecyclerView.Adapter<WindowListAdapter.ViewHolder> {

    /**
     * The caller's list is kept, not copied, so changes to it show up on the next bind or count
     * once refresh is called.
     */
    private final ArrayList<WindowItem> items;
    private final Context context;
    private final ScanListView panel;

    public WindowListAdapter(ArrayList<WindowItem> items, Context context, ScanListView panel) {
        this.items = items;
        this.context = context;
        this.panel = panel;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, addressText;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_window_name);
            addressText = itemView.findViewById(R.id.txt_window_address);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_window, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        WindowItem item = items.get(position);
        // An index outside 0..size-1 draws every row unselected.
        boolean selected = position == panel.selectedIndex;
        holder.nameText.setText(item.getName());
        holder.addressText.setText(item.getAddress());
        int textColor = ContextCompat.getColor(context, selected ? R.color.text_black : R.color.text_white);
        holder.nameText.setTextColor(textColor);
        holder.addressText.setTextColor(textColor);
        holder.itemView.setBackgroundResource(selected ? R.drawable.roundbox_bg_full_lb : R.drawable.roundbox_bg_full_db);
        holder.itemView.setOnClickListener(v -> {
            // The row's position is read when it is tapped, not taken from the bind, because the
            // listener stays attached while rows move.
            panel.selectedIndex = holder.getBindingAdapterPosition();
            ((TextView) panel.findViewById(R.id.sel_win)).setText(items.get(panel.selectedIndex).getName());
            // Every row is rebound because both the old and the new selected rows change colour,
            // and the old index is not kept to update just those two.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void refresh() {
        notifyDataSetChanged();
    }
}
