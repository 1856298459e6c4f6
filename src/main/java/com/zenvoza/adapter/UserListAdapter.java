/*
 * Shows users as rows with a name, the kwai_user value after a fixed prefix, an avatar loaded by
 * Glide and one action button. A click passes the row's Entity.smallData to an
 * OnUserActionListener. Rows are added with addData and recycled through a UserHolder kept in each
 * view's tag.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

    private Context context;
    private List<Entity.smallData> items;
    private LayoutInflater inflater;
    /**
     * Stays null until setListener is called, and button clicks are ignored while it is null.
     */
    private OnUserActionListener listener;

    public UserListAdapter(Context context) {
        this.context = context;
        if (items == null) {
            items = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnUserActionListener listener) {
        this.listener = listener;
    }

    /**
     * The null check is a fallback only, because the constructor already creates the list; each
     * add refreshes the list at once.
     */
    public void addData(Entity.smallData data) {
        if(items == null){
            items = new ArrayList<>();
        }
        items.add(data);
        notifyDataSetChanged();
    }

    /**
     * Empties the list but does not notify the adapter, so the visible rows stay until a later
     * addData or another notify.
     */
    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final UserHolder holder;
        if (view == null) {
            holder = new UserHolder();
            view = inflater.inflate(R.layout.layout_small_item, null);
            holder.titleView = view.findViewById(R.id.title);
            holder.subtitleView = view.findViewById(R.id.sub_title);
            holder.avatarView = view.findViewById(R.id.images);
            holder.actionButton = view.findViewById(R.id.button);
            view.setTag(holder);
        }else{
            holder = (UserHolder)view.getTag();
        }

        holder.titleView.setText(items.get(position).username);
        // The subtitle is a fixed escaped prefix followed by kwai_user.
        holder.subtitleView.setText("\u7b77\u6299\u53f7\uff1a"+items.get(position).kwai_user);

        // The default user image is shown when userport fails to load.
        Glide.with(context).load(items.get(position).userport)
                .error(R.mipmap.ic_user_mr)
                .into(holder.avatarView);

        // The listener is replaced on each bind so that a recycled view hands over the item at its
        // current position, which is looked up when the click happens.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onButtonClick(items.get(position));
                }
            }
        });

        return view;
    }

    class UserHolder {
        TextView titleView;
        TextView subtitleView;
        CircleImageView avatarView;
        Button actionButton;
    }

    public interface OnUserActionListener {
        /**
         * Receives the whole Entity.smallData of the clicked row instead of its position.
         */
        void onButtonClick(Entity.smallData data);
    }
}
