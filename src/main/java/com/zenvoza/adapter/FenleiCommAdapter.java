/*
 * Holds category entries for a dialog list, each with a drawable resource, a name and a list of
 * string values. getView shows the name, the icon and how many values the entry has. sampleValues
 * hands callers a random selection of up to 30 values from one entry.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:list adapter for category entries in the dialog <br>
 */
public class FenleiCommAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<Entity.fenleiCommJson> items;

    public FenleiCommAdapter(Context context) {
        this.context = context;
        if (items == null)
            items = new ArrayList<Entity.fenleiCommJson>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * images is a drawable resource id that is later passed straight to setImageResource.
     * valueList is stored as given and may be null.
     */
    public void addItem(int images, String name, List<String> valueList) {
        Entity.fenleiCommJson data = new Entity.fenleiCommJson();
        data.images = images;
        data.name = name;
        data.value = valueList;
        
        items.add(data);

        notifyDataSetChanged();
    }

    /**
     * 将获取到的list进行一次采样操作（分类讯号最大取30条）
     * @param position
     * @return
     */
    public List<String> sampleValues(int position) {
        List<String> list = new ArrayList<String>();

        // A null value list yields an empty result.
        if (items.get(position).value == null)
            return list;

        // The draw count is the list size capped at 30: 12 values give 12 draws, 50 give 30, and
        // an empty list gives none.
        int fetch = 30;

        if (items.get(position).value.size() < 30)
            fetch = items.get(position).value.size();

        // Each pass draws an index on its own, so nothing stops the same value being picked twice
        // while others are missed; the result is not a shuffle.
        for (int i = 0; i < fetch; i++) {
            // The bounds passed to CommonUtils.randomInt are 0 and size - 1.
            int index = CommonUtils.randomInt(0, items.get(position).value.size() - 1);
            list.add(items.get(position).value.get(index));
        }

        return list;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    private class FenleiCommHolder {
        TextView title;
        TextView count;
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FenleiCommHolder holder;
        if (convertView == null) {
            holder = new FenleiCommHolder();
            convertView = inflater.inflate(R.layout.layout_fenleicomm_dialog_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.count = (TextView) convertView.findViewById(R.id.count);
            holder.image = (ImageView) convertView.findViewById(R.id.images);
            convertView.setTag(holder);
        } else {
            holder = (FenleiCommHolder) convertView.getTag();
        }

        holder.title.setText(items.get(position).name);

        // A null value list reads as a count of 0.
        if (items.get(position).value != null)
            holder.count.setText(Integer.toString(items.get(position).value.size()));
        else
            holder.count.setText("0");

        holder.image.setImageResource(items.get(position).images);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
