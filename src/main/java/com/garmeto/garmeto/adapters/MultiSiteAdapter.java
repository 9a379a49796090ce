/*
 * Lists sites on the login screen by title. Row views are recycled through a holder that caches
 * the title lookup. The base class gets -1 as its layout id, because getView inflates its own row
 * layout and the base layout is never used.
 */
package com.garmeto.garmeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.ui.LoginActivity;

import java.util.Vector;

public class MultiSiteAdapter extends ArrayAdapter<LoginActivity.MultiSiteRowData> {

    private LayoutInflater inflater;
    private Context context;

    public MultiSiteAdapter(Context context, Vector<LoginActivity.MultiSiteRowData> multiSiteRows, LayoutInflater inflater) {
        super(context, -1, multiSiteRows);
        this.context = context;
        this.inflater = inflater;
    }

    /**
     * Holds one row view. The title TextView is looked up on first use and then cached for every
     * later bind of that view.
     */
    private class MultiSiteViewHolder {
        private View row;
        private TextView titleView = null;
        public MultiSiteViewHolder(View row) {
            this.row = row;
        }
        public TextView getTitleView() {
            if (titleView == null) {
                titleView = (TextView) row.findViewById(R.id.multisite_title);
            }
            return titleView;
        }
    }

    /**
     * Position that gets the button colour background in getView; -1 matches no row.
     */
    private int selectedPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LoginActivity.MultiSiteRowData optionsRow = this.getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.multisite_list_row, null);
            convertView.setTag(new MultiSiteViewHolder(convertView));
        }

        TextView txtTitle = ((MultiSiteViewHolder) convertView.getTag()).getTitleView();
        txtTitle.setText(optionsRow.mTitle);

        // Only a matching row has its background set. Other rows keep the background they already
        // have.
        if (position == selectedPosition) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.btn_color));
        }
        return convertView;
    }
}
