/*
 * Feeds a list of benefit rows, each with an image resource, a title and an optional subtitle
 * shown as HTML. Callers append rows with addItem, which refreshes the list each time, and getView
 * binds each row into a recycled or newly inflated view through a holder kept in the view's tag.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.zenvoza.R;

import java.util.ArrayList;
import java.util.List;

public class SvipBenefitAdapter extends BaseAdapter {

    private Context context;

    private List<BenefitItem> items;

    private LayoutInflater inflater;

    public SvipBenefitAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    /**
     * Rows keep insertion order and duplicates are allowed; each call triggers a full refresh.
     */
    public void addItem(int imageId, String title, String subTitle) {
        BenefitItem item = new BenefitItem();
        item.imageId = imageId;
        item.title = title;
        item.subTitle = subTitle;
        items.add(item);
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        BenefitViewHolder holder;
        // A view is inflated only when the list has none to recycle, and the holder stored in its
        // tag saves later findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_svip_tequan_item, null);
            holder = new BenefitViewHolder();
            holder.icon = convertView.findViewById(R.id.images);
            holder.title = convertView.findViewById(R.id.title);
            holder.subTitle = convertView.findViewById(R.id.sub_title);
            convertView.setTag(holder);
        } else {
            holder = (BenefitViewHolder) convertView.getTag();
        }
        // imageId is a resource id loaded through Glide, with an error image shown if it fails.
        Glide.with(context).load(items.get(position).imageId).error(R.mipmap.ic_images_error).into(holder.icon);
        holder.title.setText(items.get(position).title);
        // A recycled row may have hidden its subtitle, so visibility is set in both branches; the
        // subtitle text is parsed as HTML.
        if (items.get(position).subTitle == null) {
            holder.subTitle.setVisibility(View.GONE);
        } else {
            holder.subTitle.setText(CommonUtils.fromHtml(context, items.get(position).subTitle));
            holder.subTitle.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class BenefitItem {
        int imageId;
        String title;
        String subTitle;
    }

    class BenefitViewHolder {
        ImageView icon;
        TextView title;
        TextView subTitle;
    }
}
