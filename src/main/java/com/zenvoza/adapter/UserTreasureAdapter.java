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
import com.zenvoza.utils.application;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's treasure entries. addTreasure and clear do not notify, so call notifyDataSetChanged
 * afterwards.
 */
public class UserTreasureAdapter extends BaseAdapter {

    private List<Entity.userTreasureArr> userTreasures;
    private LayoutInflater inflater;
    private Context context;

    public UserTreasureAdapter(Context context){
        this.context=context;
        if (userTreasures==null){
            userTreasures=new ArrayList<>();
        }
        inflater=LayoutInflater.from(context);
    }

    public void addTreasure(Entity.userTreasureArr userTreasureArr){
        if (userTreasures==null){
            userTreasures=new ArrayList<>();
        }
        userTreasures.add(userTreasureArr);
    }

    public void clear(){
        userTreasures.clear();
    }

    /**
     * Returns null for an entry that has no winner; getWinnerIcon and getWinnerLabel accept null.
     */
    public Entity.winnerJson getWinner(int position){
        return userTreasures.get(position).winner;
    }
    @Override
    public int getCount() {
        return userTreasures.size();
    }

    @Override
    public Object getItem(int i) {
        return userTreasures.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        UserTreasureHolder holder;
        if (view==null){
            view=inflater.inflate(R.layout.layout_user_treasure_item,null);
            holder=new UserTreasureHolder();
            holder.title=(TextView)view.findViewById(R.id.title);
            holder.content=(TextView)view.findViewById(R.id.content);
            holder.status=(TextView)view.findViewById(R.id.status);
            holder.image=(ImageView)view.findViewById(R.id.images);
            view.setTag(holder);
        }else {
            holder=(UserTreasureHolder)view.getTag();
        }
        holder.title.setText(userTreasures.get(position).title);
        holder.content.setText(userTreasures.get(position).content);

        // opener 1 means the draw has happened, so the outcome is shown. Any other value shows the
        // waiting state.
        if (userTreasures.get(position).opener==1){
            // The label is HTML font markup, passed through CommonUtils.fromHtml before it is
            // displayed.
            holder.status.setText(CommonUtils.fromHtml(context,getWinnerLabel(userTreasures.get(position).winner)));
            holder.image.setImageResource(getWinnerIcon(userTreasures.get(position).winner));
        }else {
            holder.status.setText(CommonUtils.fromHtml(context,"<font color=#FB8C00>等待开奖</font>"));
            holder.image.setImageResource(R.mipmap.ic_navigat_auction);
        }
        return view;
    }

    /**
     * Only a winner whose userid equals application.userid gets the pressed icon. A null winner
     * and another user's win look the same. userid must be non-null when a winner is set.
     */
    public int getWinnerIcon(Entity.winnerJson winnerJson){
        if (winnerJson==null){
            return R.mipmap.ic_navigat_auction;
        }else {
            if (winnerJson.userid.equals(application.userid)){
                return R.mipmap.ic_navigat_auction_press;
            }else {
                return R.mipmap.ic_navigat_auction;
            }
        }
    }
    /**
     * Must stay in step with getWinnerIcon: green 已中奖 for the current user's win, grey 未中奖 for no
     * winner or someone else's win.
     */
    public String getWinnerLabel(Entity.winnerJson winnerJson){
        if (winnerJson==null){
            return "<font color="+"#bfbfbf"+">"+"未中奖"+"</font>";
        }else {
            if (winnerJson.userid.equals(application.userid)){
                return "<font color="+"#4caf50"+">"+"已中奖"+"</font>";
            }else {
                return "<font color="+"#bfbfbf"+">"+"未中奖"+"</font>";
            }
        }
    }
    class  UserTreasureHolder{
        TextView title;
        TextView content;
        TextView status;
        ImageView image;
    }
}
