/*
 * Binds a list of RowItem objects to list_item rows, filling each row's icon, title and
 * description from the item at the requested position.
 */
package com.cn.jalrerex.freeringtone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CustomBaseAdapter extends BaseAdapter {
    private Context context;
    private List<RowItem> rowItems;

    public CustomBaseAdapter(Context context, List<RowItem> rowItems) {
        this.context = context;
        this.rowItems = rowItems;
    }

    public int getCount() {
        return rowItems.size();
    }

    public Object getItem(int position) {
        return rowItems.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes; RowItem's own id
        // string is not used here.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated and recycled rows are refilled as given;
        // attachToRoot is false because the ListView adds the returned row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        RowItem item = rowItems.get(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getImageId());
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.desc)).setText(item.getDesc());
        return convertView;
    }
}
