/*
 * Exercises the launcher's update prompt against the test server, which names the version it
 * offers. startWithUpdate logs in, switches the offered version, builds acStart and waits for the
 * prompt. backToCurrentVersion restores 1.0 after every test so later tests start without a
 * prompt. The download test binds FileDownloader's service inside the test process, lets the first
 * download fail, follows the browser fallback, and then starts again to download and install the
 * newer apk.
 */
package com.zenvoza.user;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.common.utils.CommonUtils;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acStart;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update offered by the launcher when the server names another version: download, install, fallback, skip. */
public class UpdateTest extends UserAppTest {

    /** The launcher, started while the server offers the given version, with its update dialog. */
    private acStart startWithUpdate(String version) throws Exception {
        // The server must switch its offer before acStart is built, because the prompt in the wait
        // below is the one asked for the given version.
        startApp();
        server.setServiceVersion(version);
        acStart start = Robolectric.buildActivity(acStart.class).setup().get();
        waitUntil(() -> dialogText().startsWith("是否升级到" + version + "版本？"));
        return start;
    }

    @After
    public void backToCurrentVersion() {
        // As an @After method this runs even when a test fails, so a leftover offer cannot show a
        // prompt in later tests.
        server.setServiceVersion("1.0");
    }

    /** One test downloads: FileDownloader keeps its service binding in static fields. */
    @Test
    public void downloadsTheNewVersionOrSendsToTheBrowser() throws Exception {
        // A newer release replaces the offered file before the download starts: it fails.
        acStart start = startWithUpdate("2.0");
        // The device runs FileDownloader's service when the app binds it.
        Application app = RuntimeEnvironment.getApplication();
        // Maps the bind request for FileDownloader's separate-process service to a binder taken
        // from a service built in this process, so Robolectric answers the app's bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(new Intent()));
        server.setServiceVersion("2.1");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Download errors arrive on timers, so the clock is moved forward with tickUntil instead
        // of only draining the queue.
        tickUntil(() -> dialogText().contains("下载失败"));
        assertEquals("提示\n由于网络原因，文件下载失败，点击跳转到浏览器下载\n\n去浏览器下载\n", dialogText());
        dialogView().findViewById(R.id.confirm).performClick();
        // The fallback opens the system browser's package on the download page address, and the
        // launcher then finishes itself.
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals("com.android.browser", browser.getComponent().getPackageName());
        assertTrue(browser.getDataString().endsWith("html/down.php"));
        assertTrue(start.isFinishing());

        // The next start offers the new release, whose download completes.
        start = Robolectric.buildActivity(acStart.class).setup().get();
        waitUntil(() -> dialogText().startsWith("是否升级到2.1版本？"));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("版本 2.1 更新内容：\n\n1. 修复已知问题"));
        update.findViewById(R.id.btn_ok).performClick();
        // While the download runs, the confirm and close controls are hidden and only the progress
        // bar is shown.
        assertEquals(View.GONE, update.findViewById(R.id.btn_ok).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.ll_close).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.progress).getVisibility());
        tickUntil(() -> toastText().contains("新版本下载完成"));
        assertFalse(update.isShowing());
        Intent install = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at cache/2.1.apk under the app directory. Its 256 * 1024 =
        // 262144 bytes show that the whole served file was written.
        File apk = new File(CommonUtils.getAppDir(start) + "cache/2.1.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals(256 * 1024, apk.length());
    }

    @Test
    public void closingTheUpdateOpensHome() throws Exception {
        acStart start = startWithUpdate("2.0");
        Dialog update = ShadowDialog.getLatestDialog();
        // The iv_close button dismisses the prompt, and the launcher then starts the home screen,
        // which open builds.
        update.findViewById(R.id.iv_close).performClick();
        assertFalse(update.isShowing());
        open(start, acHome.class);
    }
}
