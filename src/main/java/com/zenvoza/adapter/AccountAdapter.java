/*
 * Supplies the rows of a list of accounts. Each Entity.smallData passed to addData becomes one row
 * with a badge, the username, the kwai_user value after a fixed prefix, and an avatar loaded by
 * Glide. The view tag keeps a holder for each row view, so a recycled view is rebound without
 * another inflate or lookup.
 */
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

public class AccountAdapter extends BaseAdapter {

    private Context context;
    private List<Entity.smallData> items;
    private LayoutInflater inflater;

    public AccountAdapter(Context context) {
        this.context = context;
        // Instance fields start as null, so this check always passes and the list is created here;
        // the other methods depend on it being non-null.
        if (items == null) {
            items = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    public void addData(Entity.smallData data) {
        items.add(data);
        notifyDataSetChanged();
    }

    public Entity.smallData getData(int position) {
        return items.get(position);
    }

    /**
     * Empties the list but does not notify the adapter, so the list view keeps its old rows until
     * a later notifyDataSetChanged, for example from addData.
     */
    public void clear() {
        items.clear();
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
        // The position is used as the id, so an id belongs to a slot in the list and not to a
        // particular account.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        AccountHolder holder;
        if (view == null) {
            holder = new AccountHolder();
            view = inflater.inflate(R.layout.layout_select_account_dialog_item, null);
            holder.badgeView = view.findViewById(R.id.zhu);
            holder.usernameView = view.findViewById(R.id.username);
            holder.uniqueIdView = view.findViewById(R.id.unique_id);
            holder.avatarView = view.findViewById(R.id.user_images);
            view.setTag(holder);
        }else{
            holder = (AccountHolder)view.getTag();
        }

        // zhu equal to 1 shows the badge, and any other value sets it to GONE; setting both
        // branches resets a recycled row that showed the badge earlier.
        if (items.get(position).zhu == 1) {
            holder.badgeView.setVisibility(View.VISIBLE);
        }else{
            holder.badgeView.setVisibility(View.GONE);
        }

        holder.usernameView.setText(items.get(position).username);
        holder.uniqueIdView.setText("\u7b77\u6299\u53f7\uff1a"+items.get(position).kwai_user);

        // The default user image is shown if userport fails to load.
        Glide.with(context).load(items.get(position).userport)
                .error(R.mipmap.ic_user_mr)
                .into(holder.avatarView);

        return view;
    }

    private class AccountHolder {
        TextView usernameView;
        TextView uniqueIdView;
        TextView badgeView;
        CircleImageView avatarView;
    }
}
