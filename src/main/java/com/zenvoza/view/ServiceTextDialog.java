/*
 * Displays rich text in a modal that can only be left through its exit icon. showText inflates the
 * layout into an inner Dialog, renders the text with RichTextLoader, and passes that inner Dialog
 * to the listener when the icon is tapped. Closing is up to the listener, because back presses and
 * outside touches are disabled and the dialog never closes itself.
 */
package com.zenvoza.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.richtext.render.RichTextLoader;
import com.zenvoza.R;

public class ServiceTextDialog extends Dialog {

    private Dialog dialog;
    private Context context;
    private ServiceTextListener listener;

    private View contentView;
    private TextView textView;
    private ImageView exitButton;

    public ServiceTextDialog(Context context) {
        super(context);
        this.context = context;

        dialog = new Dialog(context, R.style.dialog);
    }


    public ServiceTextDialog setListener(ServiceTextListener listener) {
        this.listener = listener;
        return this;
    }


    /**
     * Each call inflates a new view, so a second call replaces the content of the same inner
     * Dialog.
     */
    public void showText(String text) {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_service_text, null);

        dialog.setContentView(contentView);
        // With both flags off and no listener set, only an explicit dismiss() call can close this
        // window.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setDimAmount(0.7f);

        exitButton = (ImageView)contentView.findViewById(R.id.exit);
        textView = (TextView)contentView.findViewById(R.id.text_view);

        RichTextLoader.from(text).into(textView);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Passes the inner Dialog, the one on screen, so the listener can dismiss it
                    // directly.
                    listener.onExit(dialog);
                }
            }
        });

        dialog.show();

    }

    public interface ServiceTextListener {
        void onExit(Dialog dialog);
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }



}
