/*
 * Lays out media statistics as a list of rows, each row a set of TextViews filled from one
 * StatsItemBean. With showTitle, a header row of localized column names comes first and every data
 * row shifts down one position. Rows are recycled through convertView.
 */
package com.selbemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbemex.R;
import com.selbemex.entities.StatsItemBean;

import java.util.List;
import java.util.Locale;

/**
 * The media statistics table: one row per StatsItemBean, a cell per field. The list is read
 * live, so its owner refills it and calls notifyDataSetChanged.
 */
public class StatsAdapter extends BaseAdapter {

    /**
     * Column order must match both the cell array built in getView and the TextView children of
     * item_stats_tv, which needs at least nine.
     */
    private static final int[] TITLES = {R.string.stats_terminal, R.string.stats_channel,
            R.string.stats_codec, R.string.stats_resolution, R.string.stats_frame_rate,
            R.string.stats_bit_rate, R.string.stats_jitter, R.string.stats_packets_lost,
            R.string.stats_fraction_lost};

    private Context context;
    private List<StatsItemBean> list;
    /**
     * Row 0 names the columns.
     */
    private boolean showTitle;

    public StatsAdapter(Context context, List<StatsItemBean> list, boolean showTitle) {
        this.context = context;
        this.list = list;
        this.showTitle = showTitle;
    }

    @Override
    public int getCount() {
        // The header adds one row, so a list of 3 beans shows 4 rows.
        return showTitle ? list.size() + 1 : list.size();
    }

    @Override
    public Object getItem(int position) {
        if (showTitle) {
            // Null marks the header: position 0 is the header and position 1 shows list element 0.
            return position == 0 ? null : list.get(position - 1);
        }
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the layout's own parameters
            // without adding the row twice.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_stats_tv, parent, false);
        }
        ViewGroup row = (ViewGroup) convertView;
        StatsItemBean bean = (StatsItemBean) getItem(position);
        String[] cells;
        if (bean == null) {
            cells = new String[TITLES.length];
            for (int i = 0; i < TITLES.length; i++) {
                cells[i] = context.getString(TITLES[i]);
            }
        } else {
            cells = new String[]{bean.getTerminal(), bean.getChanel(), bean.getCodec(),
                    bean.getResolution(), bean.getFrameRate(), bean.getBitRate(), bean.getJitter(),
                    bean.getPacketsLost(),
                    String.format(Locale.US, "%.1f%%", bean.getFractionLost() * 100)};
        }
        for (int i = 0; i < cells.length; i++) {
            TextView cell = (TextView) row.getChildAt(i);
            cell.setText(cells[i]);
            // The header is drawn in amber and data in white; both are set each time, since a
            // recycled view keeps the last color.
            cell.setTextColor(bean == null ? 0xFFFFC107 : 0xFFFFFFFF);
        }
        return convertView;
    }
}
