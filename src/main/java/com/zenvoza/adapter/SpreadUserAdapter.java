package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists referred users. Each add notifies the view.
 */
public class SpreadUserAdapter extends BaseAdapter {

    private List<Entity.spreadUserArrData> spreadUsers;
    private ListView listView;
    private LayoutInflater inflater;
    private Context context;
    public SpreadUserAdapter(Context context,ListView listView){
        inflater=LayoutInflater.from(context);
        this.context=context;
        this.listView=listView;
        spreadUsers=new ArrayList<>();
    }

    /**
     * listView must be non-null by the time the tenth user is added.
     */
    public void addSpreadUser(String images,String username,String time){
        Entity.spreadUserArrData userArrData=new Entity.spreadUserArrData();
        userArrData.images=images;
        userArrData.username=username;
        userArrData.time=time;
        spreadUsers.add(userArrData);
        // add the footer only once, when the list reaches ten entries
        if (spreadUsers.size()==10){
            // With fewer than ten users, no footer is ever shown. The adapter itself does not cap
            // the list at the count the footer text names.
            View footerView=inflater.inflate(R.layout.layout_listview_footer1,null);
            TextView textView=(TextView)footerView.findViewById(R.id.textview);
            textView.setText("仅展示最近的30条记录");
            // isSelectable false keeps the footer from being clicked or selected.
            listView.addFooterView(footerView,null,false);
        }
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return spreadUsers.size();
    }

    @Override
    public Object getItem(int i) {
        return spreadUsers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SpreadUserHolder holder;
        if (view==null){
            view=inflater.inflate(R.layout.layout_user_spread_item,null);
            holder=new SpreadUserHolder();
            holder.title=(TextView)view.findViewById(R.id.title);
            holder.time=(TextView)view.findViewById(R.id.time);
            holder.avatar=(CircleImageView)view.findViewById(R.id.images);
            view.setTag(holder);
        }else {
            holder=(SpreadUserHolder)view.getTag();
        }
        holder.title.setText(spreadUsers.get(position).username);
        holder.time.setText(spreadUsers.get(position).time);
        Glide.with(context).load(spreadUsers.get(position).images).error(R.mipmap.ic_images_error).into(holder.avatar);
        return view;
    }

    class SpreadUserHolder{
        TextView title;
        TextView time;
        CircleImageView avatar;
    }
}
