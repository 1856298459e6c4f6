/*
 * Shows a cancelable prompt whose single button opens the acPhone activity and then closes the
 * prompt. show() inflates and wires the layout into an inner Dialog that the constructor creates
 * with the dialog style. That inner Dialog is the one on screen, not the Dialog this class
 * extends.
 */
package com.zenvoza.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zenvoza.R;
import com.zenvoza.activity.acPhone;

public class BindPhoneDialog extends Dialog {

    private Context context;
    private Button button;
    private Dialog dialog;
    private View contentView;

    public BindPhoneDialog(Context context) {
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
    }


    @Override
    public void show() {
        // Inflating here rather than in the constructor gives each show() a fresh view and a fresh
        // click handler.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_user_bdphone, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        button = (Button)contentView.findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =  new Intent();
                intent.setClass(context, acPhone.class);
                // Starts the activity from the stored context before dismissing, so the prompt
                // closes only after the launch has been requested.
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
