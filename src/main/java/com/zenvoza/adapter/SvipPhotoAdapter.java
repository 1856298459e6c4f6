/*
 * Lists SVIP photo entries with an image, a category logo, a title, a time, optional HTML content
 * and two buttons. Entries are built from plain arguments in addPhoto. Their sq_tui and sq_order
 * values decide whether a refund notice or an order button appears. updateRefund changes one
 * entry's refund state and redraws, and both buttons report to one OnSvipActionListener with a
 * type code.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

import java.util.ArrayList;
import java.util.List;

public class SvipPhotoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Entity.svipPhotolist> items;
    /**
     * Can be null, in which case button clicks do nothing.
     */
    private OnSvipActionListener listener;

    public SvipPhotoAdapter(Context context) {
        this.context = context;
        if (items == null) {
            items = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnSvipActionListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the arguments into a new Entity.svipPhotolist and appends it without notifying the
     * adapter, so the caller must refresh after adding.
     */
    public void addPhoto(String id,String name,String content,String photoImage,String time,String sq_order,int sq_tui,String tui_text,int fenlei) {
        Entity.svipPhotolist photolist = new Entity.svipPhotolist();
        photolist.id = id;
        photolist.fenlei = fenlei;
        photolist.name = name;
        photolist.photo_image = photoImage;
        photolist.time = time;
        photolist.content = content;
        photolist.sq_order = sq_order;
        photolist.sq_tui = sq_tui;
        photolist.tui_text = tui_text;
        items.add(photolist);
    }

    public void clear() {
        items.clear();
    }

    /**
     * Marks an entry as refunded or not and stores the text to show, then redraws so that getView
     * shows or hides the refund notice.
     */
    public void updateRefund(int position, int sq_tui,String tui_text){
        items.get(position).sq_tui = sq_tui;
        items.get(position).tui_text = tui_text;
        notifyDataSetChanged();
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
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final SvipHolder holder;

        if(view == null){
            holder = new SvipHolder();
            view = inflater.inflate(R.layout.layout_user_svip_photo_item, null);
            holder.photoView =  view.findViewById(R.id.images);
            holder.logoView =  view.findViewById(R.id.logo);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.contentView = (TextView) view.findViewById(R.id.content);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.refundButton = view.findViewById(R.id.button1);
            holder.orderButton = view.findViewById(R.id.button2);
            view.setTag(holder);
        }else{
            holder = (SvipHolder)view.getTag();
        }

        Glide.with(context).load(items.get(position).photo_image)
                .placeholder(R.mipmap.ic_images_load)
                .error(R.mipmap.ic_images_error)
                .into(holder.photoView);

        Glide.with(context).load(getSortImage(items.get(position).fenlei))
                .placeholder(R.mipmap.ic_images_load)
                .error(R.mipmap.ic_images_error)
                .into(holder.logoView);

        holder.titleView.setText(items.get(position).name);
        holder.timeView.setText(items.get(position).time);

        // Content that is not empty is rendered as HTML; empty content sets the view to GONE.
        if(items.get(position).content.length() >= 1){
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(CommonUtils.fromHtml(context,items.get(position).content));
        }else{
            holder.contentView.setVisibility(View.GONE);
        }


        // When sq_tui is 1, this branch runs after the content check and replaces the content with
        // a colored notice built from a fixed prefix and tui_text. It shows the content view even
        // if the content was empty, and it hides the order button.
        if (items.get(position).sq_tui == 1){
            holder.orderButton.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.VISIBLE);
            holder.contentView.setText(CommonUtils.fromHtml(context,"<font color=#f44336>已退单,"+items.get(position).tui_text+"</font>"));
        }else{
            // Without a refund, the order button shows only when sq_order is not empty.
            if(items.get(position).sq_order.length() >= 1){
                holder.orderButton.setVisibility(View.VISIBLE);
            }else{
                holder.orderButton.setVisibility(View.GONE);
            }
        }


        // refundButton's visibility is never changed here, so it shows as the layout sets it. Type
        // 1 reports it with the entry's id as the second argument.
        holder.refundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onAction(
                            position,
                            items.get(position).id,
                            1);
                }
            }
        });

        // Type 2 reports the order button. Both listeners are set again on each bind so that a
        // recycled row reports its current position.
        holder.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onAction(
                            position,
                            items.get(position).id,
                            2);
                }
            }
        });
        return view;
    }

    /**
     * Returns the images of the first application.sortData entry whose id equals the given id, or
     * an empty string when none matches.
     */
    private String getSortImage(int id) {
        String images = "";
        for (int i = 0; i < application.sortData.size(); i++) {
            if (application.sortData.get(i).id == id) {
                images = application.sortData.get(i).images;
                break;
            }
        }
        return images;
    }

    public interface OnSvipActionListener {
        /**
         * orderNumber receives the entry's id field, and type is 1 for refundButton and 2 for
         * orderButton.
         */
        void onAction(int position,String orderNumber,int type);
    }

    private class SvipHolder {
        TextView titleView;
        TextView contentView;
        TextView timeView;
        ImageView photoView;
        ImageView logoView;
        Button refundButton;
        Button orderButton;
    }
}
