package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the comments for a list. addComment and clear do not notify, so call notifyDataSetChanged
 * after a batch of changes; removeComment notifies by itself.
 */
public class CommentAdapter extends BaseAdapter {

    private List<Entity.checkCommData> comments;
    private LayoutInflater inflater;
    private Context context;
    public CommentAdapter(Context context){
        this.context=context;
        if (comments==null){
            comments=new ArrayList<>();
        }
        inflater=LayoutInflater.from(context);
    }
    /**
     * The ListView may not show the new row until notifyDataSetChanged is called.
     */
    public void addComment(Entity.checkCommData comm){
        if (comments==null){
            comments=new ArrayList<>();
        }
        comments.add(comm);
    }
    public void clear(){
        comments.clear();
    }

    /**
     * position must be in 0..getCount()-1, or remove throws IndexOutOfBoundsException.
     */
    public void removeComment(int position){
        comments.remove(position);
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int i) {
        return comments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, so ids shift after removeComment.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        CommentHolder holder;
        if ((view==null)){
            view=inflater.inflate(R.layout.layout_check_comm_item,null);
            holder=new CommentHolder();
            holder.avatar=(CircleImageView)view.findViewById(R.id.user_images);
            holder.username=(TextView)view.findViewById(R.id.username);
            holder.content=(TextView)view.findViewById(R.id.content);
            holder.btnNg=(LinearLayout)view.findViewById(R.id.btn_ng);
            holder.btnLayout=(LinearLayout)view.findViewById(R.id.btn_layout);
            view.setTag(holder);
        }else {
            holder=(CommentHolder)view.getTag();
        }
        // Shows the default avatar when userport fails to load.
        Glide.with(context).load(comments.get(position).userport).error(R.mipmap.ic_user_mr).into(holder.avatar);
        holder.username.setText(comments.get(position).username+"：");
        holder.content.setText(comments.get(position).content);
        // The listener is set again on every bind, so a recycled row reports the position it is
        // showing now.
        holder.btnNg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null) {
                    // The id is read from the list at click time, using the position captured at
                    // bind time.
                    listener.onCommentClick(comments.get(position).id,position);
                }
            }
        });
        return view;
    }
    public interface CommentClickListener{
        public void onCommentClick(String commentID,int position);
    }
    public void setOnCommentClickListener(CommentClickListener listener){
        this.listener=listener;
    }
    public CommentClickListener listener;
    class CommentHolder{
        CircleImageView avatar;
        TextView username;
        TextView content;
        LinearLayout btnLayout;
        LinearLayout btnNg;
    }
}
