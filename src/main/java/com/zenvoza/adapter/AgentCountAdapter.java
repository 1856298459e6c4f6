package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvoza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiles with an icon, a title and an optional subtitle. Each addItem notifies the view.
 */
public class AgentCountAdapter extends BaseAdapter {

    private List<AgentCountItem> items;
    private LayoutInflater inflater;
    private Context context;
    public AgentCountAdapter(Context context){
        this.context=context;
        inflater=LayoutInflater.from(context);
        items=new ArrayList<>();
    }

    public void addItem(int imageRes,String title,String subTitle,int number){
        AgentCountItem item=new AgentCountItem();
        item.imageRes=imageRes;
        item.title=title;
        item.subTitle=subTitle;
        item.number=number;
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        AgentCountHolder holder;
        if (view==null){
            view=inflater.inflate(R.layout.layout_daili_count_adapter_item,null);
            holder=new AgentCountHolder();
            holder.image=(ImageView)view.findViewById(R.id.images);
            holder.title=(TextView)view.findViewById(R.id.title);
            holder.subTitle=(TextView)view.findViewById(R.id.sub_title);
            holder.root=(LinearLayout)view.findViewById(R.id.root);
            view.setTag(holder);
        }else {
            holder=(AgentCountHolder)view.getTag();
        }
        holder.title.setText(items.get(position).title);
        // imageRes must be a valid drawable resource id.
        holder.image.setImageResource(items.get(position).imageRes);
        // A null subtitle hides the view, but an empty string leaves it visible and blank. VISIBLE
        // is set again in the other branch because a recycled view may have been GONE.
        if (items.get(position).subTitle==null){
            holder.subTitle.setVisibility(View.GONE);
        }else {
            holder.subTitle.setText(items.get(position).subTitle);
            holder.subTitle.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private class AgentCountItem{
        int imageRes;
        String title;
        String subTitle;
        int number;
    }

    class AgentCountHolder{
        ImageView image;
        TextView title;
        TextView subTitle;
        LinearLayout root;
    }
}
