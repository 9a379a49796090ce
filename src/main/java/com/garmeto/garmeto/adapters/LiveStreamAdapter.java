/*
 * Lists live stream rows by title, one per inflated live view row, and highlights the chosen row.
 * A holder saved as the view's tag caches the title view, so recycled rows skip the lookup. Every
 * bind sets both colours, so reused views lose any stale highlighting. setSelectedPosition stores
 * the index and redraws the list, and getSelectedPosition lets the caller read that index back.
 */
package com.garmeto.garmeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.ui.fragments.LiveStreamingFragment;

import java.util.Vector;

public class LiveStreamAdapter extends ArrayAdapter<LiveStreamingFragment.LiveStreamRowData> {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Bound to one row view. The title TextView is found on first request and then reused for
     * every later bind of that view.
     */
    private class LiveStreamViewHolder {
        private View row;
        private TextView titleView = null;

        public LiveStreamViewHolder(View row) {
            this.row = row;
        }

        public TextView getTitleView() {
            if (titleView == null) {
                titleView = (TextView) row.findViewById(R.id.txt_cam);
            }
            return titleView;
        }
    }

    public LiveStreamAdapter(Context context, int resource, int textViewResourceId, Vector<LiveStreamingFragment.LiveStreamRowData> objects, LayoutInflater inflater) {
        super(context, resource, textViewResourceId, objects);
        this.inflater = inflater;
        this.context = context;
    }

    /**
     * Index of the highlighted row; -1 means no row is highlighted.
     */
    private int selectedPosition;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LiveStreamingFragment.LiveStreamRowData alarmRow = this.getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.liveview_row, null);
            convertView.setTag(new LiveStreamViewHolder(convertView));
        }

        TextView txtTitle = ((LiveStreamViewHolder) convertView.getTag()).getTitleView();
        txtTitle.setText(alarmRow.mTitle);

        // Both branches set background and text colour, so a recycled view never shows the
        // previous row's state.
        if (selectedPosition != -1 && position == selectedPosition) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.theme_color_secondary));
            txtTitle.setTextColor(context.getResources().getColor(R.color.white));
        }
        else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
            txtTitle.setTextColor(context.getResources().getColor(R.color.black));
        }
        return convertView;
    }
}
