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

import java.util.ArrayList;
import java.util.List;

/**
 * Menu rows with an optional badge.
 */
public class UserNoticeAdapter extends BaseAdapter {

    // badge text shown next to each entry, empty means no badge
    private List<String> notes=new ArrayList<>();
    private List<Integer> imageIds;
    private List<String> titles;
    private LayoutInflater inflater;
    private Context context;
    public UserNoticeAdapter(Context context,List<Integer> imageIds,List<String> titles){
        inflater=LayoutInflater.from(context);
        this.context=context;
        this.imageIds=imageIds;
        this.titles=titles;
        // notes gets one more slot than there are images, e.g. 4 images give 5 notes. It is sized
        // only here, so it does not track later growth of imageIds.
        for (int i=0;i<imageIds.size()+1;i++){
            notes.add("");
        }
    }

    /**
     * position may be 0..imageIds.size(), or set throws. A null note hides the badge.
     */
    public void setNote(int position,String note){
        notes.set(position,note);
        notifyDataSetChanged();
    }

    /**
     * Re-binds rows after the caller has changed the shared lists.
     */
    public void refresh(){
        notifyDataSetChanged();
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
        return imageIds.get(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        UserNoticeHolder holder;
        if (view==null){
            view=inflater.inflate(R.layout.layout_user_item2,null);
            holder=new UserNoticeHolder();
            holder.title=(TextView)view.findViewById(R.id.title);
            holder.image=(ImageView)view.findViewById(R.id.images);
            holder.notice=(TextView)view.findViewById(R.id.notice);
            view.setTag(holder);
        }else {
            holder=(UserNoticeHolder)view.getTag();
        }
        holder.title.setText(titles.get(position));
        Glide.with(context).load(imageIds.get(position)).placeholder(R.mipmap.ic_images_load).error(R.mipmap.ic_images_error).into(holder.image);
        // hide the badge when it is empty or zero
        if (notes.get(position)!=null&&(!notes.get(position).equals(""))&&(!notes.get(position).equals("0"))){
            // Only the exact string "0" counts as zero; "00" or " 0" is still shown.
            holder.notice.setVisibility(View.VISIBLE);
            holder.notice.setText(notes.get(position));
        }else {
            holder.notice.setVisibility(View.GONE);
        }
        return view;
    }

    class UserNoticeHolder{
        TextView title;
        TextView notice;
        ImageView image;
    }
}
