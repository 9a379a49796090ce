/*
 * Fills a list with alarm rows, each showing its item's title on an inflated alarm row layout. Row
 * views are recycled. A holder stored as the view's tag finds and caches the title view once. Each
 * getView call sets both colours, so a reused view never keeps the highlight of the row it showed
 * before. A caller marks one position with setSelectedPosition, which redraws the list so that row
 * gets the secondary theme background and white text.
 */
package com.garmeto.garmeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.ui.fragments.AlarmsFragment;

import java.util.Vector;

public class AlarmRowAdapter extends ArrayAdapter<AlarmsFragment.AlarmViewRowData> {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Tied to one row view. The title lookup runs only on first use, and every later bind of that
     * view gets the cached TextView back.
     */
    private class AlarmRowHolder {
        private View row;
        private TextView titleView = null;
        public AlarmRowHolder(View row) {
            this.row = row;
        }
        public TextView getTitleView() {
            if (titleView == null) {
                titleView = (TextView) row.findViewById(R.id.alarm_text);
            }
            return titleView;
        }
    }

    public AlarmRowAdapter(Context context, int resource, int textViewResourceId, Vector<AlarmsFragment.AlarmViewRowData> objects, LayoutInflater inflater) {
        super(context, resource, textViewResourceId, objects);
        this.inflater = inflater;
        this.context = context;
    }

    /**
     * Index of the highlighted row; -1 highlights no row.
     */
    private int selectedPosition;
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinds every visible row, so the old highlight is cleared and the new one is drawn.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlarmsFragment.AlarmViewRowData alarmRow = this.getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.alarmview_row, null);
            convertView.setTag(new AlarmRowHolder(convertView));
        }

        TextView txtTitle = ((AlarmRowHolder) convertView.getTag()).getTitleView();
        txtTitle.setText(alarmRow.mTitle);

        // Both branches set background and text colour, because a recycled view may still carry
        // the other state.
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
