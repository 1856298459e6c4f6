/*
 * Supplies the rows of a payment-choice list, each an icon resource with a label. Items are added
 * in order through addItem and kept as private PayDialogItem records, which getItem returns.
 * getView binds only the label and the icon.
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

public class PayDialogAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<PayDialogItem> items;

    public PayDialogAdapter(Context context) {
        this.context = context;
        if (items == null) {
            items = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    /**
     * A plain record held in items, whose fields are exactly what addItem was given.
     */
    private class PayDialogItem {
        public int imageRes;
        public String text;
        public String extra;
    }

    /**
     * Appends one entry and notifies the view right away. extra is stored on the record and can be
     * reached through getItem.
     */
    public void addItem(int imageRes, String text, String extra) {
        PayDialogItem item = new PayDialogItem();
        if (items == null) {
            items = new ArrayList<>();
        }
        item.imageRes = imageRes;
        item.text = text;
        item.extra = extra;
        items.add(item);
        notifyDataSetChanged();
    }

    class PayDialogViewHolder {
        TextView title;
        ImageView image;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        PayDialogViewHolder holder;
        if (view == null) {
            holder = new PayDialogViewHolder();
            view = inflater.inflate(R.layout.layout_paydialogs_item, null);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.image = (ImageView) view.findViewById(R.id.images);

            view.setTag(holder);
        } else {
            holder = (PayDialogViewHolder) view.getTag();
        }
        // Label and icon are both set on every bind, so a recycled row shows the current entry.
        holder.title.setText(items.get(i).text);

        // imageRes must be a valid drawable resource id. It is set directly, without Glide.
        holder.image.setImageResource(items.get(i).imageRes);

        return view;
    }
}
