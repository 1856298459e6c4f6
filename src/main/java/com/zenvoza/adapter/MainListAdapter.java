/*
 * Backs a list of cards, each with a drawable, a title, a point amount, a description and an
 * action button. Rows are built through addItem and stored as private ItemData records.
 * setItemEnabled and setItemButtonText change one record and refresh the list. A button tap
 * reports the row's position to the registered OnItemButtonClickListener. Positions are plain
 * indexes into the record list, which only grows.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;

import java.util.ArrayList;
import java.util.List;

public class MainListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<ItemData> items;

    /**
     * Receives the index of the row whose button was tapped. The caller maps that index back to
     * its own data.
     */
    public interface OnItemButtonClickListener {
        void onButtonClick(int position);
    }

    public MainListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    private OnItemButtonClickListener listener;

    /**
     * image is a drawable resource id, later loaded through Glide. Each call appends one record
     * and notifies the view, so the call order is both the display order and the index the setters
     * below use.
     */
    public void addItem(int image, String title, String money, String buttonText, String content, boolean enabled) {
        ItemData item = new ItemData();
        item.image = image;
        item.title = title;
        item.money = money;
        item.buttonText = buttonText;
        item.content = content;
        item.enabled = enabled;
        items.add(item);
        notifyDataSetChanged();
    }

    public void setListener(OnItemButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * position must be an existing index, or List.get throws IndexOutOfBoundsException. The change
     * reaches the screen through the notification.
     */
    public void setItemEnabled(int position, boolean enabled) {
        items.get(position).enabled = enabled;
        notifyDataSetChanged();
    }

    public void setItemButtonText(int position, String text) {
        items.get(position).buttonText = text;
        notifyDataSetChanged();
    }

    class MainItemViewHolder {
        ImageView image;
        TextView title;
        TextView money;
        TextView content;
        Button button;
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
        MainItemViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_mian_item, null);
            holder = new MainItemViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.images);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.money = (TextView) view.findViewById(R.id.money);
            holder.content = (TextView) view.findViewById(R.id.content);
            holder.button = (Button) view.findViewById(R.id.button);

            view.setTag(holder);
        } else {
            holder = (MainItemViewHolder) view.getTag();
        }

        // Every field is written on every bind, including the enabled state and button text, so
        // recycled rows never show another record's values.
        Glide.with(context).load(items.get(position).image).error(R.mipmap.ic_images_error).into(holder.image);
        holder.title.setText(items.get(position).title);
        // The money string is shown as given, with a points suffix appended.
        holder.money.setText(items.get(position).money + " 积分");
        holder.content.setText(items.get(position).content);
        holder.button.setText(items.get(position).buttonText);
        holder.button.setEnabled(items.get(position).enabled);
        // The listener is replaced on each bind so it captures the row's current position. With no
        // listener set, the tap is ignored. A disabled button receives no clicks at all.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClick(position);
                }
            }
        });

        return view;
    }

    private class ItemData {
        int image;
        String title;
        String money;
        String buttonText;
        String content;
        boolean enabled = false;
    }
}
