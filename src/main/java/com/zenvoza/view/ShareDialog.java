/*
 * Shows a bottom sheet with a grid of five share targets and a fixed explanatory line, and reports
 * the tapped position together with this dialog to a listener. The constructor fills parallel icon
 * and label lists. show() inflates the layout into an inner Dialog sized to full width at the
 * bottom, then loads the pairs into a new ShareDialogAdapter. The listener decides how to act and
 * whether to close, using dismiss(), which closes the inner Dialog.
 */
package com.zenvoza.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.adapter.ShareDialogAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    private Context context;
    /**
     * Parallel to labels: entry i of each list describes grid cell i, so both lists must keep the
     * same length and order.
     */
    private List<Integer> iconIds;
    private List<String> labels;
    private ShareListener listener;

    private Dialog dialog;
    private View contentView;
    private GridView gridView;
    private TextView topTextView;
    private ShareDialogAdapter adapter;

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.buttonDialog);

        iconIds = new ArrayList<>();
        labels = new ArrayList<>();
        // Positions 0 to 4 follow this order, from the ic_share_wx icon through ic_share_url;
        // listeners switch on these positions.
        iconIds.add(R.mipmap.ic_share_wx);
        iconIds.add(R.mipmap.ic_share_timeline);
        iconIds.add(R.mipmap.ic_share_qq);
        iconIds.add(R.mipmap.ic_share_qzone);
        iconIds.add(R.mipmap.ic_share_url);

        labels.add("微信好友");
        labels.add("朋友圈");
        labels.add("QQ群聊");
        labels.add("QQ空间");
        labels.add("复制链接");
    }

    public ShareDialog setListener(ShareListener listener) {
        this.listener = listener;
        return this;
    }


    @Override
    public void show() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_proxy_share_dialog, null);

        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        // Looked up after setContentView on this show's freshly inflated view, so the references
        // always point at the visible layout.
        gridView = (GridView)contentView.findViewById(R.id.gridview);
        topTextView = (TextView)contentView.findViewById(R.id.top_textview);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        dialog.show();

        // A new adapter on each show keeps cells from being added twice when show() is called
        // again.
        adapter = new ShareDialogAdapter(context);
        gridView.setAdapter(adapter);

        for (int i = 0; i < iconIds.size(); i++) {
            adapter.addItem(iconIds.get(i),labels.get(i));
        }

        // The explanatory text is fixed and set on every show; no setter changes it.
        topTextView.setText("将你的专属推广链接发送给好友，对方注册后即可成为你的下级。只要你的好友在软件中赞助充值，你都会获得佣金");

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing here closes the sheet; the listener receives this instance so it can
                // call dismiss().
                if (listener != null) {
                    listener.onItemSelected(position, ShareDialog.this);
                }
            }
        });
    }

    public interface ShareListener {
        void onItemSelected(int position, ShareDialog dialog);
    }

    @Override
    public void dismiss() {
        // Closes the inner Dialog, which is the window show() displays.
        dialog.dismiss();
    }

}
