package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;

import java.util.List;

/**
 * Fixed rows built from two parallel lists held by reference. The count comes from imageIds only,
 * so titles needs at least as many entries.
 */
public class ImageTitleAdapter extends BaseAdapter {

    private List<Integer> imageIds;
    private List<String> titles;
    private LayoutInflater inflater;
    private Context context;
    public ImageTitleAdapter(Context context,List<Integer> imageIds,List<String> titles){
        inflater=LayoutInflater.from(context);
        this.context=context;
        this.imageIds=imageIds;
        this.titles=titles;
    }
    @Override
    public int getCount() {
        return imageIds.size();
    }

    @Override
    public Object getItem(int i) {
        return imageIds.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the drawable resource itself, so two rows with the same image share an id.
        return imageIds.get(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ImageTitleHolder holder;
        if (view==null){
            view=inflater.inflate(R.layout.layout_user_item1,null);
            holder=new ImageTitleHolder();
            holder.title=(TextView)view.findViewById(R.id.title);
            holder.image=(ImageView)view.findViewById(R.id.images);
            view.setTag(holder);
        }else {
            holder=(ImageTitleHolder)view.getTag();
        }
        holder.title.setText(titles.get(position));
        Glide.with(context).load(imageIds.get(position)).placeholder(R.mipmap.ic_images_load).error(R.mipmap.ic_images_error).into(holder.image);
        return view;
    }

    class ImageTitleHolder{
        TextView title;
        ImageView image;
    }
}
