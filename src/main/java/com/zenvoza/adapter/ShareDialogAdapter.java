/*
 * Backs a simple list in which each row shows a drawable resource id and a title. Rows appear in
 * the order addItem was called, and each row view stores a ShareHolder in its tag so that
 * rebinding only sets the text and the icon.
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

public class ShareDialogAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<ShareItem> items;


    public ShareDialogAdapter(Context context) {
        this.context = context;
        if (items == null) {
            items = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    /**
     * Puts the arguments into a new ShareItem, appends it and notifies the adapter. The list
     * already exists by this point, because the constructor always creates it.
     */
    public void addItem(int images, String title) {
        ShareItem item = new ShareItem();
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
        ShareHolder holder;
        // A row layout is inflated only when no old view is passed in; a reused view gets its
        // child views back from the tag.
        if (view == null) {
            holder = new ShareHolder();
            view = inflater.inflate(R.layout.layout_sharedialogs_item, null);
            holder.titleView = view.findViewById(R.id.title);
            holder.iconView = view.findViewById(R.id.images);
            view.setTag(holder);
        }else{
            holder = (ShareHolder)view.getTag();
        }

        holder.titleView.setText(items.get(position).title);
        // The stored int is passed directly to setImageResource, so it must name a real drawable.
        holder.iconView.setImageResource(items.get(position).imageRes);

        return view;
    }


    private class ShareHolder {
        TextView titleView;
        ImageView iconView;
    }

    private class ShareItem {
        public int imageRes;
        public String title;
    }
}
