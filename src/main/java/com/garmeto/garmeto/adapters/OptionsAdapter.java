/*
 * Builds the main options menu: each row shows a title and an icon chosen by its position, and row
 * 0 doubles as an arm-state banner. The constructor fills the icon list once in a fixed order, so
 * position n shows icon n. With eight icons, the adapter supports at most eight rows. Row 0
 * ignores its data title and shows armed or disarmed text on a background coloured by the armed
 * flag. Every other row gets a white background and primary-coloured text.
 */
package com.garmeto.garmeto.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeto.knetik.R;
import com.garmeto.garmeto.ui.fragments.OptionsFragment;

import java.util.ArrayList;
import java.util.Vector;

public class OptionsAdapter extends ArrayAdapter<OptionsFragment.OptionsRowData> {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Drawable> icons = new ArrayList<Drawable>();
    /**
     * Set only in the constructor, so showing a different arm state takes a new adapter.
     */
    private boolean armed = false;

    /**
     * Caches three views of one row, each found on first request and then reused on every rebind
     * of that view.
     */
    private class OptionsViewHolder {
        private View row;
        private TextView titleView = null;
        private ImageView iconView = null;
        private RelativeLayout rowLayout = null;

        public OptionsViewHolder(View row) {
            this.row = row;
        }
        public TextView getTitleView() {
            if (titleView == null) {
                titleView = (TextView) row.findViewById(R.id.option_title);
            }
            return titleView;
        }

        public ImageView getIconView() {
            if (iconView == null) {
                iconView = (ImageView) row.findViewById(R.id.option_img);
            }
            return iconView;
        }

        public RelativeLayout getRowLayout() {
            if (rowLayout == null) {
                rowLayout = (RelativeLayout) row.findViewById(R.id.option_row_layout);
            }
            return rowLayout;
        }
    }

    public OptionsAdapter(Context context, int resource, int textViewResourceId, Vector<OptionsFragment.OptionsRowData> objects, LayoutInflater inflater, boolean armed) {
        super(context, resource, textViewResourceId, objects);
        this.inflater = inflater;
        this.context = context;
        this.armed = armed;

        icons.add(this.context.getResources().getDrawable(R.drawable.ic_security));
        icons.add(this.context.getResources().getDrawable(R.drawable.ic_cameras));
        icons.add(this.context.getResources().getDrawable(R.drawable.ic_alarms));
        icons.add(this.context.getResources().getDrawable(R.drawable.ic_lights));
        icons.add(this.context.getResources().getDrawable(R.drawable.ic_temperature));
        icons.add(this.context.getResources().getDrawable(R.drawable.ic_scheduling));
        icons.add(this.context.getResources().getDrawable(R.drawable.ic_account));
        icons.add(this.context.getResources().getDrawable(R.drawable.ic_setting));
    }

    /**
     * Row that gets the button colour; -1 means no row. The setter does not notify the list, so a
     * change shows only when rows are next rebound.
     */
    private int selectedPosition = -1;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OptionsFragment.OptionsRowData optionsRow = this.getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.options_list_row, null);
            convertView.setTag(new OptionsViewHolder(convertView));
        }

        OptionsViewHolder viewHolder = (OptionsViewHolder) convertView.getTag();
        TextView txtTitle = viewHolder.getTitleView();
        txtTitle.setText(optionsRow.mTitle);

        ImageView icon = viewHolder.getIconView();
        // Picks the icon by position. For example, position 3 gets the fourth drawable added in
        // the constructor.
        icon.setImageDrawable(icons.get(position));

        RelativeLayout rowLayout = viewHolder.getRowLayout();
        if (position == 0) {
            if (armed) {
                txtTitle.setText("System Armed");
                rowLayout.setBackgroundColor(context.getResources().getColor(R.color.theme_color_secondary));
                // Both branches end with the security drawable: the armed branch reuses cached
                // icon 0, and the disarmed branch loads a fresh copy.
                icon.setImageDrawable(icons.get(position));
            }
            else {
                txtTitle.setText("System Disarmed");
                rowLayout.setBackgroundColor(context.getResources().getColor(R.color.theme_color_primary));
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_security));
            }
            txtTitle.setTextColor(context.getResources().getColor(R.color.white));
        }
        else {
            rowLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            txtTitle.setTextColor(context.getResources().getColor(R.color.theme_color_primary));
        }

        // Row 0 never gets the selection colour, so the banner keeps its arm-state colour. The
        // highlight goes on the outer view, while row colours are set on the inner layout.
        if (position == selectedPosition && selectedPosition != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.btn_color));
        }
        return convertView;
    }
}
