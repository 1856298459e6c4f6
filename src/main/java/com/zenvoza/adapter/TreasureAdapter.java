package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists treasure participants. addTreasure and clear do not notify the view.
 */
public class TreasureAdapter extends BaseAdapter {

    private List<Entity.treasureList> treasures;
    private LayoutInflater inflater;
    private Context context;
    public TreasureAdapter(Context context){
        this.context=context;
        inflater=LayoutInflater.from(context);
        treasures=new ArrayList<>();
    }

    public void addTreasure(Entity.treasureList treasure){
        treasures.add(treasure);
    }

    public void clear(){
        treasures.clear();
    }

    @Override
    public int getCount() {
        return treasures.size();
    }

    @Override
    public Object getItem(int i) {
        return treasures.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, not a data key.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TreasureHolder holder;
        if (view==null){
            holder=new TreasureHolder();
            view=inflater.inflate(R.layout.layout_treasure_item,null);
            holder.title=(TextView)view.findViewById(R.id.title);
            holder.subTitle=(TextView)view.findViewById(R.id.sub_title);
            holder.avatar=(CircleImageView)view.findViewById(R.id.images);
            view.setTag(holder);
        }else {
            holder=(TreasureHolder)view.getTag();
        }
        // Shows the default avatar when userImages fails to load.
        Glide.with(context).load(treasures.get(position).userImages).error(R.mipmap.ic_user_mr).into(holder.avatar);
        holder.title.setText(treasures.get(position).username);
        // people is shown as a count, e.g. 3 becomes 参与3次.
        holder.subTitle.setText("参与"+treasures.get(position).people+"次");
        return view;
    }

    private class TreasureHolder{
        TextView title;
        TextView subTitle;
        CircleImageView avatar;
    }
}
