/*
 * Drives the VIP screen along the real path a user takes. Each test logs in, sets the account's
 * VIP experience on the test server, logs in again so the app fetches it, then taps the
 * user-centre VIP button and builds the acSvip screen it started. The assertions read the
 * experience line, the line with what is left to the next level, the progress bar, and the
 * privilege grid flattened to text by the inherited text helper.
 */
package com.zenvoza.user;

import android.app.Activity;
import android.widget.ProgressBar;

import com.zenvoza.R;
import com.zenvoza.activity.acHome;
import com.zenvoza.activity.acPay;
import com.zenvoza.activity.acSvip;
import com.zenvoza.utils.application;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The VIP screen: level, progress and privileges, from the user centre's VIP button. */
public class SvipTest extends UserAppTest {

    /**
     * The first login creates the account so that application.userid is known. The experience has
     * to be set before the second login, because the fetch during that login is what the screen
     * shows.
     */
    private Activity openSvip(String kw, int exp) throws Exception {
        startLoggedIn(kw);
        server.setSvipExp(application.userid, exp);
        acHome home = startLoggedIn(kw);
        userTab(home).getView().findViewById(R.id.vip_update).performClick();
        return open(home, acSvip.class);
    }

    @Test
    public void showsLevelProgressAndNextPrivileges() throws Exception {
        Activity svip = openSvip("kw13200001", 150);
        assertEquals("经验值：150/300", text(svip.findViewById(R.id.vip_exp)).trim());
        assertEquals("距离VIP2还需150经验", text(svip.findViewById(R.id.vip_exp_update)).trim());
        // 150 of the 300 needed for VIP2 is 150/300 = 50 percent, and 300 - 150 = 150 is still
        // needed, as the line above shows.
        assertEquals(50, ((ProgressBar) svip.findViewById(R.id.progress)).getProgress());
        assertEquals("升级到VIP2级将获得以下特权", text(svip.findViewById(R.id.vip_update_te)).trim());
        String grid = text(svip.findViewById(R.id.gridview));
        assertEquals("限时积分\n40分钟\n置顶折扣\n折扣10%\n任务加速\n速度 + 10\n任务刷新间隔\n20分钟\nVIP专区\n已开启\n", grid);
        // The button below the grid only starts the pay screen; the test checks the start and does
        // not build that screen.
        svip.findViewById(R.id.button).performClick();
        started(svip, acPay.class);
    }

    @Test
    public void topLevelShowsItsOwnPrivileges() throws Exception {
        // 25000 experience is past the last threshold, so the target shows ∞, the bar is full at
        // 100 and the grid lists VIP8's own privileges.
        Activity svip = openSvip("kw13200002", 25000);
        assertEquals("经验值：25000/∞", text(svip.findViewById(R.id.vip_exp)).trim());
        assertEquals("你已升至顶级", text(svip.findViewById(R.id.vip_exp_update)).trim());
        assertEquals(100, ((ProgressBar) svip.findViewById(R.id.progress)).getProgress());
        assertEquals("尊享VIP8特权", text(svip.findViewById(R.id.vip_update_te)).trim());
        String grid = text(svip.findViewById(R.id.gridview));
        assertTrue(grid, grid.contains("置顶折扣\n折扣40%\n") && grid.contains("任务刷新间隔\n2分钟\n"));
    }
}
