/*
 * Shows a bottom-anchored list dialog that fetches a JSON array of categories from the app's API
 * base URL, fills a FenleiCommAdapter with one row per entry, and gives the tapped row's values to
 * a listener. The window on screen is a separate Dialog built in the constructor with the
 * buttonDialog style. show() inflates the layout, sizes the window, wires the row click and then
 * starts the request; the network callbacks lead into parseCategories. Every failure and every tap
 * ends in dismiss(), which closes that inner dialog.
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
import com.zenvoza.adapter.FenleiCommAdapter;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

import java.util.List;

public class CategoryDialog extends Dialog {
    /**
     * This is the window actually shown; show and dismiss are redirected to it instead of the
     * inherited Dialog.
     */
    private Dialog dialog;
    private View contentView;
    private Context context;
    private ListView listView;
    private FenleiCommAdapter adapter;
    private TextView loadingText;
    private OnCategorySelectedListener listener;
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    public CategoryDialog(Context context){
        super(context);
        this.context = context;
        dialog = new Dialog(context, R.style.buttonDialog);
    }
    public CategoryDialog setListener(OnCategorySelectedListener listener){
        this.listener = listener;
        return this;
    }
    public void show(){
        // The layout is inflated on every call, so each show rebuilds the views and starts with an
        // empty adapter.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_fenleicomm_dialog, null);
        dialog.setContentView(contentView);
        dialog.getWindow().setDimAmount(0.3f);
        final Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width and content height; with BOTTOM gravity the list sits as a sheet along the
        // bottom edge.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
        adapter = new FenleiCommAdapter(context);
        listView = (ListView)contentView.findViewById(R.id.listview);
        loadingText = (TextView)contentView.findViewById(R.id.a);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if(listener != null){
                    // adapter.sampleValues(position) supplies the list handed over; the dialog
                    // closes after any tap, whether or not a listener is set.
                    listener.onCategoriesSelected(adapter.sampleValues(position));
                }
                dismiss();
            }
        });
        loadCategories();
    }
    private void loadCategories(){
        // The label holds a loading message until the response arrives, and parseCategories then
        // replaces it with the list heading.
        loadingText.setText("正在加载数据...");
        // The GET is asynchronous: onSuccess and onError run later through the StringCallback, so
        // show() returns before any rows exist.
        com.lzy.okgo.OkGo.<String>get(application.apiUrl + "html/fenleicomm.json").execute(new com.lzy.okgo.callback.StringCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                parseCategories(response.body().toString());
            }
            @Override
            public void onError(com.lzy.okgo.model.Response<String> response) {
                // The HTTP status code is appended to the toast so that different failures can be
                // told apart.
                application.MToast(context, "加载数据失败，请检查网络连接("+response.code()+")");
                dismiss();
            }
        });

    }
    private void parseCategories(String data){
        loadingText.setText("分类评论内容(仅供参考)");
        List<Entity.fenleiCommJson> categories = null;
        try {
            // Malformed JSON throws here and is caught below, which closes the dialog with an
            // error toast.
            categories = gson.fromJson(data, new com.google.gson.reflect.TypeToken<List<Entity.fenleiCommJson>>(){}.getType());
        } catch(Exception e){
            application.MToast(context, "读取数据失败，请重试");
            dismiss();
            return;
        }
        // Gson returns null rather than throwing for an empty body, so this second check covers
        // that case with its own message.
        if(categories == null){
            application.MToast(context, "读取数据失败-2，请重试");
            dismiss();
            return;
        }
        // Every entry gets the same icon; an empty array adds no rows but still reveals the empty
        // list.
        for(int i=0;i<categories.size();i++){
            adapter.addItem(R.mipmap.ic_fenleicomm_logo, categories.get(i).name, categories.get(i).value);
        }
        listView.setVisibility(View.VISIBLE);
    }
    public void dismiss(){
        dialog.dismiss();
    }
    public interface OnCategorySelectedListener {
        void onCategoriesSelected(List<String> categories);
    }
}
