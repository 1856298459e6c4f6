package com.zenvoza.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists live rooms. addLive notifies, but clear does not.
 */
public class LiveAdapter extends BaseAdapter {

    private List<Entity.liveArrlist> lives;
    private LayoutInflater inflater;
    private Context context;
    public LiveAdapter(Context context){
        this.context=context;
        inflater=LayoutInflater.from(context);
        lives=new ArrayList<>();
    }

    public void addLive(Entity.liveArrlist live){
        lives.add(live);
        notifyDataSetChanged();
    }

    public void clear(){
        lives.clear();
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return lives.size();
    }

    @Override
    public Object getItem(int i) {
        return lives.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LiveHolder holder;
        if (view==null){
            view=inflater.inflate(R.layout.layout_user_live_item,null);
            holder=new LiveHolder();
            holder.avatar=(CircleImageView)view.findViewById(R.id.user_images);
            holder.username=(TextView)view.findViewById(R.id.username);
            holder.label=(TextView)view.findViewById(R.id.label);
            holder.sign=(TextView)view.findViewById(R.id.user_sign);
            holder.enterButton=(Button)view.findViewById(R.id.button1);
            view.setTag(holder);
        }else {
            holder=(LiveHolder)view.getTag();
        }
        Glide.with(context).load(lives.get(position).port_image).error(R.mipmap.ic_user_mr).into(holder.avatar);
        holder.username.setText(lives.get(position).username);
        holder.label.setText(lives.get(position).label);
        holder.sign.setText(lives.get(position).sign);
        // Only status 1 enables the button. Any other value disables it and shows start_time_text
        // instead.
        if (lives.get(position).status==1){
            holder.enterButton.setEnabled(true);
            holder.enterButton.setText("观看直播");
        }else {
            holder.enterButton.setEnabled(false);
            holder.enterButton.setText(lives.get(position).start_time_text);
        }
        // A disabled button does not fire this listener, so only rows with status 1 open the link.
        holder.enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null intent_url, or a URL that no installed activity can handle, makes this
                // throw. The broad catch turns both cases into a toast.
                try{
                    Uri uri = Uri.parse(lives.get(position).intent_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }catch (Exception e){
                    application.MToast(context,"\u65e0\u6cd5\u6253\u5f00\u5e94\u7528\uff0c\u4f60\u662f\u5426\u5df2\u5b89\u88c5\u4e86\u7b77\u6299\uff1f");
                }

            }
        });
        return view;
    }

    class LiveHolder{
        CircleImageView avatar;
        TextView username;
        TextView label;
        TextView sign;
        Button enterButton;
    }
}
