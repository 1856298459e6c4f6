/*
 * Holds a growing list of photo entries and shows each as an image tile, dimmed when the entry is
 * more than 30 days old. Callers add entries one at a time with addPhoto and register an
 * OnPhotoClickListener. A tap on a recent tile passes its photoId and image URL to that listener.
 * A tap on an old tile only shows a toast.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

import java.util.ArrayList;
import java.util.List;

public class KwaiPhotoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<Entity.kwaiPhotoList> photos;

    public KwaiPhotoAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        photos = new ArrayList<>();
    }

    /**
     * Receives the photoId and images URL of a tapped tile that passed the age check.
     */
    public interface OnPhotoClickListener {
        void onPhotoClick(String photoId, String photoImages);
    }

    private OnPhotoClickListener listener;

    public void setListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Appends and refreshes at once, so adding N photos sends N change notifications. Duplicates
     * are not filtered.
     */
    public void addPhoto(Entity.kwaiPhotoList photo) {

        photos.add(photo);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int i) {
        return photos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        KwaiPhotoViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_kwai_photolist_item, null);
            holder = new KwaiPhotoViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.images);

            view.setTag(holder);
        } else {
            holder = (KwaiPhotoViewHolder) view.getTag();
        }

        Glide.with(context).load(photos.get(i).images).error(R.mipmap.ic_images_load).into(holder.image);
        // The limit 60*60*24*30 = 2,592,000 is the number of seconds in 30 days. timestamp is
        // parsed as a long, so it must be numeric and in the same unit as
        // CommonUtils.getTimestamp(). Example: a gap of 2,600,000 exceeds the limit and the tile
        // drops to 20% opacity.
        if (CommonUtils.getTimestamp() - Long.parseLong(photos.get(i).timestamp) > 60 * 60 * 24 * 30) {
           holder.image.setAlpha(0.2f);
        } else {
            // Opacity is reset explicitly because a recycled view would otherwise keep the dimmed
            // alpha of an earlier old photo.
            holder.image.setAlpha(1f);
        }
        // A new listener is set on every bind, so a recycled tile reports the position it now
        // shows. The age test is repeated at click time against the current clock.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.getTimestamp() - Long.parseLong(photos.get(i).timestamp) > 60 * 60 * 24 * 30) {
                    application.MToast(context, "只能选择最近30天内发表的作品");
                } else {
                    // With no listener registered, a tap on a recent tile does nothing.
                    if (listener != null) {
                        listener.onPhotoClick(photos.get(i).photoId, photos.get(i).images);
                    }
                }
            }
        });
        return view;
    }

    class KwaiPhotoViewHolder {
        ImageView image;
    }

}
