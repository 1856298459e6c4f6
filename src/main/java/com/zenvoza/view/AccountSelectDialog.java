/*
 * Shows a bottom-anchored list of accounts and hands the one the user taps to a listener. The
 * constructor builds a separate inner Dialog with the buttonDialog style, stretches its window to
 * full width at the screen bottom, and attaches an AccountAdapter once. show() refills that
 * adapter from application state every time: first a main-account row built from application
 * fields, then every entry of application.small in order. Set the listener before the user taps,
 * because a tap with no listener neither reports nor closes the dialog.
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

import com.zenvoza.R;
import com.zenvoza.adapter.AccountAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

public class AccountSelectDialog extends Dialog {

    private Context context;

    private AccountSelectListener listener;

    /**
     * The window that is actually displayed; show() shows this inner Dialog, not the Dialog this
     * class extends.
     */
    private Dialog dialog;
    private View contentView;
    private ListView listView;
    private AccountAdapter adapter;

    public AccountSelectDialog(Context context) {
        super(context);
        this.context = context;

        dialog = new Dialog(context, R.style.buttonDialog);
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_select_account_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        // Full width, wrap-content height and bottom gravity together make the window sit as a
        // sheet along the bottom edge.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);

        listView = (ListView)contentView.findViewById(R.id.listview);

        adapter = new AccountAdapter(context);
        listView.setAdapter(adapter);
    }

    /**
     * Returns this so calls can be chained, e.g. new
     * AccountSelectDialog(ctx).setListener(l).show().
     */
    public AccountSelectDialog setListener(AccountSelectListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // The main-account row is rebuilt on each show so it reflects the current application
        // fields; it always carries userid 0 and zhu 1.
        Entity.smallData _mainAccount = new Entity.smallData();
        _mainAccount.kwai_user = application.kwaiuser;
        _mainAccount.userid = 0;
        _mainAccount.zhu = 1;
        _mainAccount.username = application.username;
        _mainAccount.userport = application.userPort;

        dialog.show();
        // Clearing first keeps repeated show() calls from stacking duplicate rows. Position 0 is
        // then the main account and position i+1 is application.small.get(i).
        adapter.clear();
        adapter.addData(_mainAccount);

        for(int i=0;i<application.small.size();i++){
            adapter.addData(application.small.get(i));
        }
        // Reads the row by position, so with two sub-accounts a tap at position 2 hands back
        // application.small.get(1).
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null){
                    listener.onAccountSelected(adapter.getData(position));

                    // Dismissal sits inside the null check, so without a listener the dialog stays
                    // open.
                    dialog.dismiss();
                }
            }
        });

    }


    public interface AccountSelectListener {
        void onAccountSelected(Entity.smallData account);
    }

}
