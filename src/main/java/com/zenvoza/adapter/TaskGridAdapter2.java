/*
 * Fills one category grid with task tiles and routes taps on them to the matching screen. The
 * constructor stores the task list and registers an item click listener on the given grid, so
 * creating the adapter is enough to make its tiles clickable. A tap on a VIP task (v not zero)
 * first looks up the user's VIP area from the application's experience thresholds, and refuses
 * with a dialog when that area is "0". Otherwise isPhoto decides whether the task opens a photo
 * picker or a subscribe screen. getView names each tile, loads its image and paints a gradient
 * when enough colors are given.
 */
package com.zenvoza.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.activity.acHSubscribe;
import com.zenvoza.activity.acKwaiPhoto;
import com.zenvoza.activity.acSubscribe;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;
import com.zenvoza.view.MessageDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class TaskGridAdapter2 extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private GridView grid;
    /**
     * Replaced by the constructor argument, so this empty list is never shown. The argument list
     * is not copied.
     */
    private List<Entity.sortDataItem> items = new ArrayList<>();
    private String level;
    /**
     * Starts as "0", meaning no VIP area. Only the lookup loop overwrites it, so a value found on
     * an earlier tap stays in place when a later lookup matches nothing.
     */
    private String vipArea = "0";

    public TaskGridAdapter2(GridView grid, Context context, List<Entity.sortDataItem> items) {
        this.context = context;
        this.items = items;
        this.grid = grid;
        this.inflater = LayoutInflater.from(context);
        // The listener reads the constructor argument items, the same list the adapter shows, so
        // click positions line up with the tiles.
        this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                // Any nonzero v marks a VIP task and goes through the access check. v equal to 0
                // skips the check.
                if (items.get(position).v != 0) {
                    // 取用户经验所达到的最高等级的 VIP 专区权限
                    for (int i = application.userExp.size(); i > 0; i--) {
                        // Example: userExp [0, 100, 500] with svip_exp 300 fails at index 2 and
                        // matches at index 1. level becomes "1", and vip_area comes from
                        // svipPrivileArrs index 1. svipPrivileArrs needs at least as many entries
                        // as userExp.
                        if (application.svip_exp >= application.userExp.get(i - 1)) {
                            level = Integer.toString(i - 1);
                            vipArea = application.svipPrivileArrs.get(i - 1).vip_area;
                            break;
                        }
                    }
                    // With no VIP area, the tap ends here after the dialog and no screen opens.
                    if (vipArea.equals("0")) {
                        showDialog("该任务是VIP专属任务");
                        return;
                    }
                    // isPhoto equal to 1 opens the photo picker with is_vip 1. Any other value
                    // goes straight to the subscribe screen, passing the user's own kwaiuser and
                    // userPort as photoId and photoImages.
                    if (items.get(position).isPhoto == 1) {
                        intent.putExtra("title", items.get(position).name);
                        intent.putExtra("sid", items.get(position).id);
                        intent.putExtra("is_vip", 1);
                        intent.setClass(context, acKwaiPhoto.class);
                        context.startActivity(intent);
                    } else {
                        intent.putExtra("sid", items.get(position).id);
                        intent.putExtra("title", items.get(position).name);
                        intent.putExtra("photoId", application.kwaiuser);
                        intent.putExtra("photoImages", application.userPort);
                        intent.setClass(context, acSubscribe.class);
                        context.startActivity(intent);
                    }
                } else {
                    // The non-VIP path mirrors the VIP one, with is_vip 0 and acHSubscribe in
                    // place of acSubscribe.
                    if (items.get(position).isPhoto == 1) {
                        intent.putExtra("title", items.get(position).name);
                        intent.putExtra("sid", items.get(position).id);
                        intent.putExtra("is_vip", 0);
                        intent.setClass(context, acKwaiPhoto.class);
                        context.startActivity(intent);
                    } else {
                        intent.putExtra("sid", items.get(position).id);
                        intent.putExtra("title", items.get(position).name);
                        intent.putExtra("photoId", application.kwaiuser);
                        intent.putExtra("photoImages", application.userPort);
                        intent.setClass(context, acHSubscribe.class);
                        context.startActivity(intent);
                    }
                }


            }
        });

    }

    class TaskGridViewHolder {
        LinearLayout root;
        TextView name;
        ImageView images;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        TaskGridViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_newtask_gridview_item, null);
            holder = new TaskGridViewHolder();
            holder.root = (LinearLayout) view.findViewById(R.id.root);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.images = (ImageView) view.findViewById(R.id.images);

            view.setTag(holder);
        } else {
            holder = (TaskGridViewHolder) view.getTag();
        }

        holder.name.setText(items.get(i).name);
        // The placeholder shows while loading, and the error image replaces it on failure.
        Glide.with(context).load(items.get(i).images).placeholder(R.mipmap.ic_images_load).error(R.mipmap.ic_images_error).into(holder.images);
        // Only lists of two or more colors become a gradient. With fewer, the tile gets the
        // layout's plain background back.
        if (items.get(i).color.size() >= 2) {
            applyGradient(parseColors(items.get(i).color), holder.root);
        } else {
            // The background is set in both branches because tiles are recycled. Otherwise a
            // reused tile would keep a previous task's gradient.
            holder.root.setBackgroundResource(R.color.themeColor);
        }

        return view;
    }

    /**
     * Shows a message dialog with one button, which only dismisses it.
     */
    public void showDialog(String contentText) {
        new MessageDialogBuilder(context)
                .setTitle("提示")
                .setContent(contentText)
                .setConfirmText("确定")
                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int which, AlertDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .showDialog();
    }

    private void applyGradient(int[] colors, View view) {
        // Colors run diagonally from top-left to bottom-right, in list order.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        // The 8 dp radius is converted to pixels for the current screen density.
        drawable.setCornerRadius(CommonUtils.dp2px(context, 8.0F));
        view.setBackground(drawable);
    }

    private int[] parseColors(List<String> hexColors) {
        // Each entry must be a string that Color.parseColor accepts, such as "#RRGGBB". Otherwise
        // it throws IllegalArgumentException and the bind fails.
        int[] colors = new int[hexColors.size()];
        for (int i = 0; i < hexColors.size(); i++) {
            colors[i] = Color.parseColor(hexColors.get(i));
        }
        return colors;
    }
}
