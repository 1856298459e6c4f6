/*
 * Offers two fixed choices in a bottom-sheet list and reports the tapped position, together with
 * this dialog, to a listener. The constructor fills two parallel lists of icons and labels. show()
 * inflates the layout into an inner Dialog, sizes it to full width at the bottom, and feeds the
 * pairs into a new PayDialogAdapter2. The listener decides what happens next, including whether to
 * close. It closes the window through dismiss(), which is overridden to close the inner Dialog.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.adapter.PayDialogAdapter2;

import java.util.ArrayList;
import java.util.List;

public class ExchangeTypeDialog extends Dialog {

    private Context context;
    /**
     * Parallel to labels: index i of both lists describes list row i, so the two lists must stay
     * the same length.
     */
    private List<Integer> iconIds;
    private List<String> labels;
    private ExchangeTypeListener listener;

    private Dialog dialog;
    private View contentView;
    private ListView listView;
    private PayDialogAdapter2 adapter;
    private String title = "";

    public ExchangeTypeDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.buttonDialog);

        iconIds = new ArrayList<>();
        labels = new ArrayList<>();
        // The first pair added here becomes position 0 and the second becomes position 1; these
        // are the positions listeners receive.
        iconIds.add(R.mipmap.ic_money_logo);
        iconIds.add(R.mipmap.ic_alipay);

        labels.add("兑换软件积分 [推荐]");
        labels.add("提取到微信/支付宝");
    }
    private TextView titleView;
    public ExchangeTypeDialog setListener(ExchangeTypeListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * A String argument resolves to this overload rather than Dialog's setTitle(CharSequence), so
     * the text goes into the layout's title view, not the window title. It is only applied in
     * show(), so it must be set before show().
     */
    public ExchangeTypeDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void show() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_proxy_change_dialog, null);

        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        listView = (ListView)contentView.findViewById(R.id.listview);
        titleView = (TextView)contentView.findViewById(R.id.a);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        dialog.show();

        // A new adapter on each show keeps rows from piling up across repeated calls.
        adapter = new PayDialogAdapter2(context);
        listView.setAdapter(adapter);

        titleView.setText(title);

        for (int i = 0; i < iconIds.size(); i++) {
            adapter.addItem(iconIds.get(i),labels.get(i));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing here dismisses the dialog; the listener gets this instance so it can
                // call dismiss() when it chooses.
                if (listener != null) {
                    listener.onItemSelected(position, ExchangeTypeDialog.this);
                }
            }
        });
    }

    public interface ExchangeTypeListener {
        void onItemSelected(int position, ExchangeTypeDialog dialog);
    }

    /**
     * Closes the inner Dialog, which is the window show() displays.
     */
    @Override
    public void dismiss() {
        dialog.dismiss();
    }

}
