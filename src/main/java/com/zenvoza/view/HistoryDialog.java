/*
 * Shows a bottom sheet that lists saved accounts from HistoryUserAdapter, reports a tapped row to
 * a listener, and offers a link that clears the whole history after confirmation. show() inflates
 * the layout into an inner Dialog, sizes it full width along the bottom, plays a slide-in
 * animation and wires both handlers. The clear link opens a MessageDialogBuilder confirmation, and
 * only its confirm button (type 1) empties application.lishi_kwaiuser and closes this sheet.
 * Tapping a row does not close the sheet; the listener gets the dialog and decides.
 */
package com.zenvoza.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.adapter.HistoryUserAdapter;
import com.zenvoza.utils.application;

public class HistoryDialog extends Dialog {
    private Dialog dialog;
    private View contentView;
    private Context context;
    private ListView listView;
    private HistoryUserAdapter adapter;
    private TextView clearButton;
    private OnHistoryItemClickListener listener;

    public HistoryDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.buttonDialog);
    }

    public HistoryDialog setListener(OnHistoryItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_lishi_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);
        listView = (ListView) contentView.findViewById(R.id.listview);
        clearButton = (TextView) contentView.findViewById(R.id.detele);
        final Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_bottom_animation_in);
        // The animation starts after dialog.show(), so the content view is attached when it runs,
        // and every show plays it again.
        contentView.startAnimation(animation);
        adapter = new HistoryUserAdapter(context);
        listView.setAdapter(adapter);
        // The clear label is rendered from HTML as underlined red text.
        clearButton.setText(com.common.utils.CommonUtils.fromHtml(context, "<u><font color=#F44336>清空</font></u>"));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (listener != null) {
                    // getKwaiUser(position) supplies the String passed as userId; this dialog goes
                    // along so the listener can dismiss it.
                    listener.onHistoryItemClick(adapter.getKwaiUser(position), HistoryDialog.this);
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MessageDialogBuilder(context).setTitle("清空历史账号")
                        .setContent("清除历史账号后，重新登录需要再次验证，你确定要继续吗？")
                        .setConfirmText("确定")
                        .setCancelText("取消").setListener(new MessageDialogBuilder.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int type, AlertDialog dialog) {
                        dialog.dismiss();
                        if (type == 1) {
                            // This clears the shared history list held in application, and the
                            // change affects every place that reads that list.
                            application.lishi_kwaiuser.clear();
                            // The unqualified dismiss() resolves to HistoryDialog.dismiss and
                            // closes the history sheet.
                            dismiss();
                        }
                    }
                }).showDialog();
            }
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface OnHistoryItemClickListener {
        void onHistoryItemClick(String userId, HistoryDialog dialog);
    }
}
