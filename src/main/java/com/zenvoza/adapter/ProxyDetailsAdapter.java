/*
 * Lists proxy detail rows built from plain values passed to addItem: a drawable resource, a title,
 * an optional price string, content, a bottom spacing in dp and a time string. getView formats the
 * price to two decimals and hides the price or content line when there is nothing to show. It also
 * applies the spacing as the row's bottom margin.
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

import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.zenvoza.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Description:list adapter for proxy detail entries <br>
 */
public class ProxyDetailsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<ProxyDetailsItem> items;

    public ProxyDetailsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<ProxyDetailsItem>();
    }

    /**
     * price may be null to hide the price line. Content equal to the literal 无详细 hides the content
     * line instead, and spacing is given in dp.
     */
    public void addItem(int images, String title, String price, String content, int spacing, String time) {
        ProxyDetailsItem item = new ProxyDetailsItem();
        item.imageId = images;
        item.title = title;
        item.content = content;
        item.price = price;
        item.spacing = spacing;
        item.time = time;

        items.add(item);

        notifyDataSetChanged();
    }
    
    /**
     * Removes every entry without calling notifyDataSetChanged, so the list keeps showing the old
     * rows until the next addItem or another notify.
     */
    public void clear() {
    	items.clear();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ProxyDetailsHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_proxy_details_item, null);
            holder = new ProxyDetailsHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.images);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.contentView = (TextView) convertView.findViewById(R.id.content);
            holder.subTitleView = (TextView) convertView.findViewById(R.id.sub_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.root);
            convertView.setTag(holder);
        } else {
            holder = (ProxyDetailsHolder) convertView.getTag();
        }
        
        // Glide loads the drawable resource id here and shows the error mipmap if the load fails.
        Glide.with(context).load(items.get(position).imageId)
                .error(R.mipmap.ic_images_error)
                .into(holder.image);

        holder.titleView.setText(items.get(position).title);
        DecimalFormat df = new DecimalFormat("0.00");
        // A non-null price must parse as a float. It is printed with two decimals and a yuan
        // suffix, so "3.5" shows as 3.50元 and "12" as 12.00元.
        if (items.get(position).price == null) {
            holder.subTitleView.setVisibility(View.GONE);
        } else {
            holder.subTitleView.setText(
                    df.format(Float.parseFloat(items.get(position).price)) + "元");
            holder.subTitleView.setVisibility(View.VISIBLE);
        }
        // Content is compared with equals, so each entry needs non-null content. Both branches set
        // visibility because rows are recycled.
        if (items.get(position).content.equals("无详细")) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(items.get(position).content);
        }
        holder.timeView.setText(items.get(position).time);

        // The cast needs the root layout's parent to give it LinearLayout parameters. The margin
        // is rewritten on each bind so a recycled row takes this entry's spacing; spacing 8
        // becomes dp2px(8) pixels of bottom margin.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.rootLayout.getLayoutParams();
        params.setMargins(0, 0, 0, CommonUtils.dp2px(context, items.get(position).spacing));
        holder.rootLayout.setLayoutParams(params);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Plain values copied from addItem's arguments; imageId is a drawable resource id.
     */
    private class ProxyDetailsItem {
        int imageId;
        String title;
        String price;
        String content;
        String time;
        int spacing;
    }

    class ProxyDetailsHolder {
        ImageView image;
        TextView titleView;
        TextView contentView;
        TextView timeView;
        TextView subTitleView;
        LinearLayout rootLayout;
    }
}
