/*
 * Shows the entries of the shared static list application.lishi_kwaiuser, one row per entry with
 * an avatar, a name and a labelled kwaiuser value. The adapter keeps no list of its own. Count,
 * items and every bound row read the shared list when they are called. Whoever changes that list
 * must call notifyDataSetChanged for the view to follow.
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
import com.zenvoza.utils.application;

import de.hdodenhof.circleimageview.CircleImageView;

public class HistoryUserAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    public HistoryUserAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return application.lishi_kwaiuser.size();
    }

    @Override
    public Object getItem(int i) {
        return application.lishi_kwaiuser.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Gives a click handler the kwaiuser value of row i without casting getItem. i must be within
     * the shared list's range.
     */
    public String getKwaiUser(int i) {
        return application.lishi_kwaiuser.get(i).kwaiuser;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        HistoryUserViewHolder holder;
        if (view == null) {
            holder = new HistoryUserViewHolder();
            // Child views are inflated and looked up only for a fresh row. The holder is stored as
            // the tag, so recycled rows skip findViewById.
            view = inflater.inflate(R.layout.layout_lishi_dialog_item, null);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
            holder.avatar = (CircleImageView) view.findViewById(R.id.images);

            view.setTag(holder);
        } else {
            holder = (HistoryUserViewHolder) view.getTag();
        }

        // A missing or failed avatar falls back to ic_user_mr. Loading runs on every bind, so a
        // recycled row never keeps the previous entry's picture.
        Glide.with(context).load(application.lishi_kwaiuser.get(i).user_images).error(R.mipmap.ic_user_mr)
                .into(holder.avatar);
        holder.title.setText(application.lishi_kwaiuser.get(i).username);
        // The subtitle is a fixed label prefix followed by the entry's kwaiuser value.
        holder.subTitle.setText("\u7b77\u6299\u53f7\uff1a" + application.lishi_kwaiuser.get(i).kwaiuser);


        return view;
    }

    private class HistoryUserViewHolder {
        TextView title;
        TextView subTitle;
        CircleImageView avatar;
    }
}
