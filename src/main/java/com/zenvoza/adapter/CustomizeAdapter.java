package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvoza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Editable list of strings. addItem and removeItem notify the view.
 */
public class CustomizeAdapter extends BaseAdapter {

    private List<String> items;
    private LayoutInflater inflater;
    private Context context;
    public CustomizeAdapter(Context context){
        this.context=context;
        inflater=LayoutInflater.from(context);
        items=new ArrayList<>();
    }

    public void addItem(String value){
        items.add(value);
        notifyDataSetChanged();
    }
    /**
     * Compares with String.equals. addItem itself accepts duplicates, so callers check here first.
     */
    public boolean contains(String value){
        return items.contains(value);
    }
    /**
     * Returns a new array, so changing it leaves the adapter's list alone.
     */
    public String[] getItems(){
        return items.toArray(new String[items.size()]);
    }
    /**
     * position must be in 0..getCount()-1.
     */
    public void removeItem(int position){
        items.remove(position);
        notifyDataSetChanged();
    }
    public void clear(){
        items.clear();
        // Uses invalidated rather than changed, unlike the other mutators.
        notifyDataSetInvalidated();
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        CustomizeHolder holder;
        if (view==null){
            holder=new CustomizeHolder();
            view=inflater.inflate(R.layout.layout_customize_item,null);
            holder.title=(TextView)view.findViewById(R.id.title);
            view.setTag(holder);
        }else {
            holder=(CustomizeHolder)view.getTag();
        }
        holder.title.setText(items.get(position));
        return view;
    }

    private class CustomizeHolder{
        TextView title;
    }
}
