/*
 * Checks the settings screen, reached from the fourth cell of the user centre's second grid. The
 * cache row adds up the files under the cache folder of the app directory. Clearing removes files
 * there but keeps those under the glide subfolder, and the third row starts the video-account
 * login. The size appears only after a delay, so the tests wait for the MB text before reading the
 * rows.
 */
package com.zenvoza.user;

import android.app.Activity;
import android.widget.AdapterView;

import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acKwaiLogin;
import com.zenvoza.activity.acSystemSet;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen: cache size and clearing, version, switching the video account. */
public class SystemSetTest extends UserAppTest {

    private Activity openSettings(String kw) throws Exception {
        acHome home = startLoggedIn(kw);
        // Position 3 of grigview2 is the settings cell, which is the same mapping UserCentreTest
        // checks.
        clickItem((AdapterView<?>) userTab(home).getView().findViewById(R.id.grigview2), 3);
        return open(home, acSystemSet.class);
    }

    @Test
    public void showsCacheSizeClearsItAndSwitchesAccount() throws Exception {
        File cache = new File(CommonUtils.getAppDir(org.robolectric.RuntimeEnvironment.getApplication()) + "cache/");
        File apk = new File(cache, "2.0.apk");
        File kept = new File(cache, "glide/kept.bin");
        kept.getParentFile().mkdirs();
        // setLength makes files of an exact size without writing content. 3 MiB + 5000 bytes plus
        // 1 MiB is 4199304 bytes, which is about 4.0048 MiB and shows with two decimals as 4.00MB.
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            f.setLength(3 * 1048576L + 5000);
        }
        try (RandomAccessFile f = new RandomAccessFile(kept, "rw")) {
            f.setLength(1048576L);
        }
        Activity settings = openSettings("kw13500001");
        AdapterView<?> rows = settings.findViewById(R.id.listview);
        waitUntil(() -> text(rows).contains("MB"));
        assertEquals("清除缓存\n4.00MB\n软件版本号\nver1.0-normal\n切换筷抙账号\n\n", text(rows));

        clickItem(rows, 0);
        waitUntil(() -> toastText().contains("缓存已清除"));
        // The apk at the cache root is removed, while the file under glide/ survives the clear.
        assertFalse(apk.exists());
        assertTrue(kept.exists());

        clickItem(rows, 2);
        started(settings, acKwaiLogin.class);
    }

    @Test
    public void clearsAnEmptyCache() throws Exception {
        Activity settings = openSettings("kw13500002");
        AdapterView<?> rows = settings.findViewById(R.id.listview);
        waitUntil(() -> text(rows).contains("MB"));
        // A fresh account's cache holds nothing, so the row reads 0.00MB, and clearing still
        // reports success by toast.
        assertTrue(text(rows).startsWith("清除缓存\n0.00MB\n"));
        clickItem(rows, 0);
        waitUntil(() -> toastText().contains("缓存已清除"));
    }
}
