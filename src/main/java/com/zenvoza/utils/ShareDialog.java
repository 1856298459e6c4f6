/*
 * Bottom sheet that shows five share targets in a grid and reports which one is tapped. The
 * constructor fills two parallel lists, icons and titles, in the same order. show() inflates the
 * layout, shows the inner dialog at full width along the bottom, and then loads the pairs into the
 * adapter. The listener receives the tapped position and the dialog, and it decides what to share
 * and when to dismiss.
 */
package com.zenvoza.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenvoza.R;
import com.zenvoza.adapter.ShareDialogAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享对话框类
 * <p>
 * 继承自Dialog，用于展示分享选项
 * 使用GridView展示分享渠道（微信、朋友圈、QQ、复制链接等）
 *
 */
public class ShareDialog extends Dialog {
    /**
     * All showing and dismissing goes through this inner dialog, styled with R.style.buttonDialog,
     * rather than through the Dialog this class extends.
     */
    private Dialog dialog;
    private View view;
    private Context context;

    private GridView gridView;
    private ShareDialogAdapter adapter;
    // 分享图标列表
    private List<Integer> mImages;
    // 分享标题列表
    private List<String> mTitles;

    /**
     * 分享项点击监听器接口
     */
    public interface OnShareItemListener {
        /**
         * 分享项被选中时的回调
         *
         * @param index 选中的项索引
         * @param shareDialog 当前对话框实例
         */
        void onItemSelected(int index, ShareDialog shareDialog);
    }

    private OnShareItemListener onShareItemListener;

    /**
     * 构造函数
     *
     * @param context 上下文对象
     */
    public ShareDialog(Context context) {
        super(context);

        this.context = context;

        dialog =  new Dialog(context, R.style.buttonDialog);

        mImages = new ArrayList<>();
        mTitles = new ArrayList<>();

        // Index i of mImages pairs with index i of mTitles. show() reads both lists by the same
        // index, so a shorter mTitles would throw IndexOutOfBoundsException there.
        mImages.add(R.mipmap.ic_share_wx);
        mImages.add(R.mipmap.ic_share_timeline);
        mImages.add(R.mipmap.ic_share_qq);
        mImages.add(R.mipmap.ic_share_qzone);
        mImages.add(R.mipmap.ic_share_url);

        mTitles.add("微信好友");
        mTitles.add("朋友圈");
        mTitles.add("QQ群聊");
        mTitles.add("QQ空间");
        mTitles.add("复制链接");
    }

    /**
     * 设置分享项点击监听器
     *
     * @param listener 监听器实例
     * @return 当前对话框实例，支持链式调用
     */
    public ShareDialog setShareListener(OnShareItemListener listener) {
        // May be called before or after show(), because the click handler reads this field at the
        // moment of the tap.
        this.onShareItemListener = listener;
        return this;
    }

    @Override
    public void show() {
        view = LayoutInflater.from(context).inflate(R.layout.layout_sharedialogs, null);

        dialog.setContentView(view);
        dialog.getWindow().setDimAmount(0.3f);

        gridView = (GridView) view.findViewById(R.id.gridview);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.show();

        adapter = new ShareDialogAdapter(context);
        gridView.setAdapter(adapter);

        for (int i = 0; i < mImages.size(); i++) {
            adapter.addItem(mImages.get(i), mTitles.get(i));
        }

        // The position is the list index, so 0 is 微信好友 and 4 is 复制链接. With no listener set, a tap
        // does nothing and the sheet stays open.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (onShareItemListener != null) {
                    onShareItemListener.onItemSelected(i, ShareDialog.this);
                }
            }
        });
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }
}
