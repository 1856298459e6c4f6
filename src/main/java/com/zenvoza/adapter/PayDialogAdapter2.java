/*
 * Backs a simple list in which each row pairs a drawable resource id with a title. Rows appear in
 * the order addItem was called, and each getView call fills a recycled or newly inflated row
 * through the PayHolder kept in its tag.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvoza.R;

import java.util.ArrayList;
import java.util.List;

public class PayDialogAdapter2 extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<PayItem> items;


    public PayDialogAdapter2(Context context) {
        this.context = context;
        if (items == null) {
            items = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    /**
     * Puts the resource id and title into a new PayItem, appends it and refreshes the list. The
     * null check never fires after construction, because the constructor has already created the
     * list.
     */
    public void addItem(int images, String title) {
        PayItem item = new PayItem();
        if (items == null) {
            items = new ArrayList<>();
        }
        item.imageRes = images;
        item.title = title;
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        PayHolder holder;
        // A layout is inflated only when the list passes no view to reuse; otherwise the holder in
        // the tag gives back the same title and icon views.
        if (view == null) {
            holder = new PayHolder();
            view = inflater.inflate(R.layout.layout_paydialogs_item, null);
            holder.titleView = view.findViewById(R.id.title);
            holder.iconView = view.findViewById(R.id.images);
            view.setTag(holder);
        }else{
            holder = (PayHolder)view.getTag();
        }

        holder.titleView.setText(items.get(position).title);
        // imageRes goes straight to setImageResource, so it must be a valid drawable id.
        holder.iconView.setImageResource(items.get(position).imageRes);

        return view;
    }


    private class PayHolder {
        TextView titleView;
        ImageView iconView;
    }

    private class PayItem {
        public int imageRes;
        public String title;
    }
}
