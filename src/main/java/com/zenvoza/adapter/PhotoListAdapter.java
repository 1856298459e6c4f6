/*
 * Shows the user's photo entries as list rows and sends each row's button clicks to one
 * OnActionListener as a numbered action type. getView reads an entry's status, top, share, linked
 * and spid values to decide which buttons show. When re_time is above 1 it also starts a per-row
 * CountDownTimer that keeps the refresh button disabled. The setters change one entry and refresh
 * the list, so the next bind applies the new values. The row's category logo comes from the shared
 * application.sortData list.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Entries are kept in insertion order, and the row position doubles as the index into this
     * list.
     */
    private List<Entity.myPhotolist> photos;
    /**
     * Can be null, in which case every button click is ignored until setListener is called.
     */
    private OnActionListener listener;

    public PhotoListAdapter(Context context) {
        this.context = context;
        if (photos == null) {
            photos = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Appends without notifying the adapter; the caller must trigger a refresh after a batch of
     * adds, and clear works the same way.
     */
    public void addPhoto(Entity.myPhotolist data) {
        photos.add(data);
    }

    public void clear() {
        photos.clear();
    }

    /**
     * Stores a new countdown length in seconds and refreshes, so the next bind of that row starts
     * a timer from reTime when it is above 1.
     */
    public void setReTime(int position, int reTime) {
        photos.get(position).re_time = reTime;
        notifyDataSetChanged();
    }

    /**
     * top equal to 1 shows the top label and hides the pin button on the next bind.
     */
    public void setTop(int position, int top) {
        photos.get(position).top = top;
        notifyDataSetChanged();
    }

    /**
     * share equal to 0 lets the share button appear, but only for entries whose status is 1.
     */
    public void setShare(int position, int share) {
        photos.get(position).share = share;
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Final because the timer and the click listeners below capture it.
        final PhotoHolder holder;
        if (view == null) {
            holder = new PhotoHolder();
            view = inflater.inflate(R.layout.layout_user_photo_item, null);
            holder.buttonLayout = view.findViewById(R.id.button_layout);
            holder.photoView = view.findViewById(R.id.images);
            holder.logoView = view.findViewById(R.id.logo);
            holder.titleView = view.findViewById(R.id.title);
            holder.topView = view.findViewById(R.id.top);
            holder.contentView = view.findViewById(R.id.content);
            holder.timeView = view.findViewById(R.id.time);
            holder.errorView = view.findViewById(R.id.error_textview);
            holder.refreshButton = view.findViewById(R.id.button1);
            holder.pinButton = view.findViewById(R.id.button2);
            holder.linkButton = view.findViewById(R.id.button3);
            holder.shareButton = view.findViewById(R.id.button4);
            holder.specialButton = view.findViewById(R.id.button5);
            view.setTag(holder);
        }else{
            holder = (PhotoHolder)view.getTag();
        }

        Glide.with(context).load(photos.get(position).photo_image)
                .error(R.mipmap.ic_images_error)
                .placeholder(R.mipmap.ic_images_load)
                .into(holder.photoView);

        // The logo is the image of the first sortData category whose id matches fenlei.
        Glide.with(context).load(getSortImage(photos.get(position).fenlei))
                .error(R.mipmap.ic_images_error)
                .placeholder(R.mipmap.ic_images_load)
                .into(holder.logoView);

        holder.titleView.setText(photos.get(position).name);
        holder.contentView.setText(CommonUtils.fromHtml(context,photos.get(position).content));
        holder.timeView.setText(photos.get(position).time);

        // Both branches set visibility so that a recycled row does not keep the state of the row
        // it showed before.
        if(photos.get(position).top == 1){
            holder.topView.setVisibility(View.VISIBLE);
            holder.pinButton.setVisibility(View.GONE);
        }else{
            holder.topView.setVisibility(View.GONE);
            holder.pinButton.setVisibility(View.VISIBLE);
        }

        if(photos.get(position).status == 0){
            holder.refreshButton.setVisibility(View.VISIBLE);
        }else {
            holder.refreshButton.setVisibility(View.GONE);
        }

        // Runs after the top check, so status 1 hides the pin button even for an entry that is not
        // on top.
        if(photos.get(position).status == 1){
            holder.pinButton.setVisibility(View.GONE);
        }


        // The link button needs status 0 and a nonzero linked; for example, status 0 with linked 0
        // hides it.
        if(photos.get(position).status == 0 && photos.get(position).linked != 0){
            holder.linkButton.setVisibility(View.VISIBLE);
        }else {
            holder.linkButton.setVisibility(View.GONE);
        }

        if(photos.get(position).share == 0 && photos.get(position).status == 1){
            holder.shareButton.setVisibility(View.VISIBLE);
        }else {
            holder.shareButton.setVisibility(View.GONE);
        }

        // Status 2 shows error_text and hides the whole button layout, whatever the checks above
        // set for each button.
        if (photos.get(position).status == 2){
            holder.errorView.setVisibility(View.VISIBLE);
            holder.errorView.setText(photos.get(position).error_text);
            holder.buttonLayout.setVisibility(View.GONE);
        }else{
            holder.errorView.setVisibility(View.GONE);
            holder.buttonLayout.setVisibility(View.VISIBLE);
        }

        // Only entries with spid equal to 13 get the extra fifth button.
        if(photos.get(position).spid == 13){
            holder.specialButton.setVisibility(View.VISIBLE);
        }else{
            holder.specialButton.setVisibility(View.GONE);
        }

        // A recycled view's holder may still have a timer running for its previous row, and that
        // timer would keep writing to this refresh button, so it is stopped first.
        if(holder.countDownTimer != null){
            holder.countDownTimer.cancel();
        }

        // The countdown runs only for more than 1 second. Example: re_time 90 gives 90000 ms with
        // one tick per second. Each tick stores the seconds left in this row's item, so rebinding
        // the row resumes from the remaining seconds instead of starting over.
        if (photos.get(position).re_time > 1){
            // The timer captures the entry object instead of reading by position, so its ticks
            // always update the entry it was started for.
            final Entity.myPhotolist item = photos.get(position);
            holder.countDownTimer = new CountDownTimer(item.re_time * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounding turns the milliseconds left into whole seconds; for example, 89400
                    // ms gives 89 and 89600 ms gives 90.
                    item.re_time = Math.round(millisUntilFinished / 1000f);
                    holder.refreshButton.setEnabled(false);
                    holder.refreshButton.setText(formatCountdown(item.re_time) + " 后可刷新");
                }

                @Override
                public void onFinish() {
                    // Re-enables the refresh button and restores its plain label after the
                    // countdown ends.
                    holder.refreshButton.setEnabled(true);
                    holder.refreshButton.setText("刷新");
                }
            };
            holder.countDownTimer.start();
        }else{
            // With re_time at 1 or below, the button is enabled at once; this also undoes the
            // disabled state that a recycled row may still have from a countdown.
            holder.refreshButton.setEnabled(true);
            holder.refreshButton.setText("刷新");
        }

        // Listeners are set again on each bind so a recycled view reports its current position.
        // The entry values are read from the list when the click happens, and type 1 marks a
        // refresh.
        holder.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onAction(
                            position,
                            photos.get(position).id,
                            photos.get(position).a_num,
                            photos.get(position).b_num,
                            photos.get(position).spid,
                            1,
                            null,
                            photos.get(position).photo_image
                    );
                }
            }
        });



        // Type 2 reports a pin request, with no bitmap.
        holder.pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onAction(
                            position,
                            photos.get(position).id,
                            photos.get(position).a_num,
                            photos.get(position).b_num,
                            photos.get(position).spid,
                            2,
                            null,
                            photos.get(position).photo_image
                    );
                }
            }
        });

        // Type 3 reports the link action, with no bitmap.
        holder.linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onAction(
                            position,
                            photos.get(position).id,
                            photos.get(position).a_num,
                            photos.get(position).b_num,
                            photos.get(position).spid,
                            3,
                            null,
                            photos.get(position).photo_image
                    );
                }
            }
        });

        // Type 4 reports a share and passes a bitmap of the photo as it is drawn at the moment of
        // the click.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onAction(
                            position,
                            photos.get(position).id,
                            photos.get(position).a_num,
                            photos.get(position).b_num,
                            photos.get(position).spid,
                            4,
                            captureImage(holder),
                            photos.get(position).photo_image
                    );
                }
            }
        });

        // Type 5 also passes a bitmap of the photo, like the share action.
        holder.specialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    listener.onAction(
                            position,
                            photos.get(position).id,
                            photos.get(position).a_num,
                            photos.get(position).b_num,
                            photos.get(position).spid,
                            5,
                            captureImage(holder),
                            photos.get(position).photo_image
                    );
                }
            }
        });
        return view;
    }

    /**
     * Scans application.sortData in order and returns the images of the first id that matches, so
     * with duplicate ids the earlier entry wins; it returns an empty string when nothing matches.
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

    /**
     * Builds a new Bitmap from the photo view's drawing cache while the cache is on, then turns
     * the cache off again.
     */
    private Bitmap captureImage(PhotoHolder holder){
        holder.photoView.setDrawingCacheEnabled(true);
        // 获取视图的截图
        Bitmap screenshot = Bitmap.createBitmap(holder.photoView.getDrawingCache());
        // 关闭视图的缓存
        holder.photoView.setDrawingCacheEnabled(false);

        return screenshot;
    }

    /**
     * Turns seconds into a zero-padded mm:ss string; for example, 125 gives 2 minutes and 5
     * seconds, so "02:05". The minutes are taken modulo 60, so 3725 seconds also gives "02:05".
     * The DecimalFormat pattern prints whole numbers with no decimal point.
     */
    private String formatCountdown(int seconds){
        DecimalFormat df = new DecimalFormat("###################.###########");
        double m = Math.floor(seconds / 60 % 60);
        double s = Math.floor(seconds % 60);
        String ms = df.format(m);
        String ss = df.format(s);
        if (m < 10) ms = "0" + df.format(m);
        if (s < 10) ss = "0" + df.format(s);
        return ms + ":" + ss;
    }

    public interface OnActionListener {
        /**
         * type is 1 to 5 for refresh, pin, link, share and the spid 13 button; captureImage is
         * null for types 1 to 3.
         */
        void onAction(int position,int id,int a_num,int b_num,int spid,int type,Bitmap captureImage,String images);
    }

    private class PhotoHolder {
        ImageView photoView;
        ImageView logoView;
        TextView titleView;
        TextView topView;
        TextView contentView;
        TextView timeView;
        Button refreshButton;
        Button pinButton;
        Button linkButton;
        Button shareButton;
        Button specialButton;
        LinearLayout buttonLayout;
        TextView errorView;
        /**
         * Each row view has one timer, which getView cancels before it starts a new one.
         */
        CountDownTimer countDownTimer;
    }

}
