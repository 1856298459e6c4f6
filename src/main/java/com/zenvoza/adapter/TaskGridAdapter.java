package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of task cards. addItem does not notify, so call notifyDataSetChanged after adding.
 */
public class TaskGridAdapter extends BaseAdapter {

    private List<Entity.itemData> items;
    private LayoutInflater inflater;
    private Context context;
    private GridView gridView;
    private TaskClickListener listener;
    public TaskGridAdapter(Context context,GridView gridView){
        this.context=context;
        this.gridView=gridView;
        if (items==null){
            items=new ArrayList<>();
        }
        inflater=LayoutInflater.from(context);
    }
    public void setOnTaskClickListener(TaskClickListener taskClickListener){
        this.listener=taskClickListener;
    }
    public void addItem(Entity.itemData data){
        items.add(data);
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
        TaskHolder holder;
        if (view==null){
            holder=new TaskHolder();
            view=inflater.inflate(R.layout.layout_task_item,null);
            holder.image=(ImageView)view.findViewById(R.id.images);
            holder.title=(TextView)view.findViewById(R.id.title);
            holder.content=(TextView)view.findViewById(R.id.content);
            holder.button=(Button)view.findViewById(R.id.button);
            view.setTag(holder);
        }else {
            holder=(TaskHolder)view.getTag();
        }
        // A recycled view is made visible again, so every bound cell shows whatever state the view
        // was left in.
        view.setVisibility(View.VISIBLE);
        Glide.with(context).load(items.get(position).images).error(R.mipmap.ic_images_error).placeholder(R.mipmap.ic_images_load).into(holder.image);
        // Ad items show their own button text and subtitle. Other tasks get a fixed button label,
        // and sub_title is shown as a reward, e.g. "10" becomes 任务奖励：10积分.
        if (items.get(position).ad){
            holder.button.setText(items.get(position).btn_title);
            holder.content.setText(items.get(position).sub_title);
        }else {
            holder.button.setText("获取任务");
            holder.content.setText("任务奖励："+items.get(position).sub_title+"积分");
        }
        holder.title.setText(items.get(position).title);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null){
                    // Passes both the adapter index and the item's own position field; the two
                    // need not match.
                    listener.onTaskClick(position,items.get(position).position,items.get(position).ad,items.get(position).type,items.get(position).content);
                }
            }
        });
        return view;
    }

    private class TaskHolder{
        ImageView image;
        TextView title;
        TextView content;
        Button button;
    }

    public interface TaskClickListener{
        public void onTaskClick(int index,int position,boolean ad,int type,Entity.doingContentJson contentJson);
    }
}
