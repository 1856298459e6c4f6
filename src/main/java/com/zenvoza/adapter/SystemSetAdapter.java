/*
 * Backs a settings list whose rows show a title, an optional subtitle and a bottom gap given in
 * dp. addItem appends rows and setSubTitle later changes one row's subtitle, and each refreshes
 * the list. getView binds rows through a holder kept in the view's tag and reapplies every per-row
 * setting, since views are recycled.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.utils.CommonUtils;
import com.zenvoza.R;

import java.util.ArrayList;
import java.util.List;

public class SystemSetAdapter extends BaseAdapter {

    private Context context;

    private List<SystemSetItem> items;

    private LayoutInflater inflater;

    public SystemSetAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    public void addItem(String title, String subTitle, int bottomMargin) {
        SystemSetItem item = new SystemSetItem();
        item.title = title;
        item.subTitle = subTitle;
        item.bottomMargin = bottomMargin;
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * position must index an existing row or List.get throws; passing null hides that row's
     * subtitle on the next bind.
     */
    public void setSubTitle(int position, String subtitle) {
        items.get(position).subTitle = subtitle;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SystemSetViewHolder holder;
        // A view is inflated only when none is recycled; its holder caches the child lookups in
        // the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_system_set_item, null);
            holder = new SystemSetViewHolder();
            holder.icon = convertView.findViewById(R.id.images);
            holder.title = convertView.findViewById(R.id.title);
            holder.subTitle = convertView.findViewById(R.id.sub_title);
            holder.root = convertView.findViewById(R.id.root);
            convertView.setTag(holder);
        } else {
            holder = (SystemSetViewHolder) convertView.getTag();
        }
        holder.title.setText(items.get(position).title);
        // Visibility is set in both branches because a recycled view may still carry the previous
        // row's state.
        if (items.get(position).subTitle == null) {
            holder.subTitle.setVisibility(View.GONE);
        } else {
            holder.subTitle.setText(items.get(position).subTitle);
            holder.subTitle.setVisibility(View.VISIBLE);
        }
        // The margin is set on every bind so a recycled view never keeps another row's gap; the
        // cast requires root to sit in a LinearLayout, and the dp value is converted to pixels.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.root.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, CommonUtils.dp2px(context, items.get(position).bottomMargin));
        holder.root.setLayoutParams(layoutParams);
        return convertView;
    }

    /**
     * bottomMargin is in dp, exactly as passed to addItem.
     */
    private class SystemSetItem {
        String title;
        String subTitle;
        int bottomMargin;
    }

    class SystemSetViewHolder {
        ImageView icon;
        TextView title;
        TextView subTitle;
        LinearLayout root;
    }
}
