/*
 * Offers an app update described by an Entity.appstr, downloads the APK with FileDownloader while
 * showing percent progress, and hands the file to the installer when it finishes. showUpdate fills
 * an uncancelable inner Dialog. Its OK button hides itself and the close row, then calls
 * startDownload with a cache path named after the version. On a download error the dialog closes
 * and a MessageDialogBuilder prompt offers to open the second URL in a browser, copying the URL to
 * the clipboard if no browser can open it.
 */
package com.zenvoza.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.utils.CommonUtils;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.richtext.render.RichTextLoader;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.utils.application;

public class UpdateDialog extends Dialog {
    private UpdateListener listener;

    private Dialog dialog;
    private Context context;

    private View contentView;
    private TextView titleTextView,infoTextView;
    private Button okButton;
    private ImageView closeButton;
    private LinearLayout closeLayout;
    private NumberProgressBar progressBar;
    /**
     * All three are filled in the OK handler before startDownload runs; fallbackUrl is read later
     * by the error prompt.
     */
    private String downloadUrl,fallbackUrl,apkPath;

    public UpdateDialog(Context context) {
        super(context);
        this.context = context;

        dialog = new Dialog(context, R.style.dialog);
    }


    public UpdateDialog setListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }


    public void showUpdate(final Entity.appstr appInfo) {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_upload_dialog, null);

        dialog.setContentView(contentView);
        // Back presses and outside touches are ignored, so only the close icon (through the
        // listener) or the end of the download closes this window.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setDimAmount(0.5f);

        titleTextView = (TextView)contentView.findViewById(R.id.tv_title);
        infoTextView = (TextView)contentView.findViewById(R.id.tv_update_info);
        okButton = (Button)contentView.findViewById(R.id.btn_ok);
        closeButton = (ImageView)contentView.findViewById(R.id.iv_close);
        closeLayout = (LinearLayout)contentView.findViewById(R.id.ll_close);
        progressBar = (NumberProgressBar)contentView.findViewById(R.id.progress);

        // The bar counts in percent, matching the 0–100 values computed in progress().
        progressBar.setMax(100);

        titleTextView.setText("是否升级到" + appInfo.service_ver + "版本？");
        RichTextLoader.from(appInfo.update_str).into(infoTextView);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the close row during the download means the dialog ends only through
                // completion or error.
                okButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                closeLayout.setVisibility(View.GONE);
                // The file lands at the app directory + "cache/" + version + ".apk", e.g. version
                // "2.1" gives a file named 2.1.apk.
                apkPath = CommonUtils.getAppDir(context) + "cache/" + appInfo.service_ver + ".apk";
                downloadUrl = appInfo.down_url;
                fallbackUrl = appInfo.down_url2;

                startDownload(downloadUrl, apkPath);
            }
        });




        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The listener gets the inner Dialog and decides whether to close it.
                    listener.onClose(dialog);
                }
            }
        });


        dialog.show();
    }

    public interface UpdateListener {
        void onClose(Dialog dialog);
    }

    /**
     * setForceReDownload(true) makes FileDownloader fetch the file again even if a finished file
     * already exists at path.
     */
    private void startDownload(String url, String path) {
        FileDownloader.getImpl()
                .create(url)
                .setPath(path)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // Both pending and connected reset the bar to 0 until real byte counts
                        // arrive in progress().
                        progressBar.setProgress(0);
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        progressBar.setProgress(0);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // The double cast avoids integer division truncating to 0, e.g. 512 of
                        // 2048 bytes gives 25.
                        progressBar.setProgress((int)((double)soFarBytes/totalBytes * 100));
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // Installs from the path the task actually wrote to, then closes the
                        // update dialog.
                        CommonUtils.installApk(context, task.getTargetFilePath());
                        Toast.makeText(context,"新版本下载完成，点击安装",Toast.LENGTH_LONG).show();

                        dialog.dismiss();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {


                    }

                    @Override
                    protected void retry(BaseDownloadTask task, Throwable e, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // The update dialog closes first so the fallback prompt stands alone.
                        dialog.dismiss();
                        new MessageDialogBuilder(context)
                                .setTitle("提示")
                                .setContent("由于网络原因，文件下载失败，点击跳转到浏览器下载")
                                .setConfirmText("去浏览器下载")
                                .setListener(new MessageDialogBuilder.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(int which, AlertDialog dialog) {
                                        // This dialog is the prompt's AlertDialog parameter, which
                                        // shadows the inner Dialog field.
                                        dialog.dismiss();

                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(fallbackUrl));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // Pinning the class name targets that browser activity
                                        // specifically; if it is absent, startActivity throws and
                                        // the catch below copies the URL instead.
                                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

                                        try {
                                            // On a successful launch the hosting screen is
                                            // finished, which requires context to be an Activity
                                            // for the cast.
                                            context.startActivity(intent);
                                            ((Activity)context).finish();
                                        }
                                        catch(Exception e){
                                            // If the launch fails, the user can still reach the
                                            // file by pasting the copied fallback URL.
                                            CommonUtils.copyToClipboard(context,fallbackUrl);
                                            application.MToast(context,"无法打开浏览器，备用下载地址已复制，请自行打开浏览器粘贴访问");
                                        }
                                    }
                                }).showDialog();
                    }
                }).start();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

}
