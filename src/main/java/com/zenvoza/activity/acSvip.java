/*
 * Shows the user's VIP level page. It finds the current level from the experience thresholds and
 * the current experience held in static fields of application, then fills the experience text, a
 * progress bar, the level logo and a five-cell privilege grid. onCreate binds the views and calls
 * updateViews once. updateViews picks the level and asks getPrivilegeText for each privilege of
 * the next level, or of level 8 once that is reached. getPrivilegeText uses formatDuration for
 * time values, the pay button opens acPay, and the exit area closes the page.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.adapter.SvipBenefitAdapter;
import com.zenvoza.utils.application;
import com.zenvoza.utils.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class acSvip extends Activity implements View.OnClickListener {

    private TextView vipExpUpdateText, vipExpText, vipUpdateText;
    private ImageView vipLogo;

    private Button payButton;

    private ProgressBar progressBar;

    private GridView gridView;
    private SvipBenefitAdapter gridAdapter;

    /**
     * Icons, names and values are parallel by index: entry i of each fills grid cell i, so all
     * three must keep the same order, and the values list must hold at least as many entries as
     * there are icons.
     */
    private int[] privilegeIcons = {R.mipmap.ic_vip_te_tmo, R.mipmap.ic_vip_te_top,
            R.mipmap.ic_vip_te_add, R.mipmap.ic_vip_te_res, R.mipmap.ic_vip_te_kuai};
    private String[] privilegeNames = {"限时积分", "置顶折扣", "任务加速", "任务刷新间隔", "VIP专区"};
    private List<String> privilegeValues = new ArrayList<String>();

    /**
     * Level kept as a decimal string; it builds the logo resource name and, after parsing, indexes
     * the privilege list. It stays "0" when the experience is below every threshold.
     */
    private String currentLevel = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_svip);
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setActivityTitle(this, "VIP信息");
        StatusBarUtils.setStatusBackground(this, true);

        payButton = (Button) findViewById(R.id.button);

        vipExpText = (TextView) findViewById(R.id.vip_exp);
        vipExpUpdateText = (TextView) findViewById(R.id.vip_exp_update);

        vipUpdateText = (TextView) findViewById(R.id.vip_update_te);
        vipLogo = (ImageView) findViewById(R.id.vip_logo);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        gridView = (GridView) findViewById(R.id.gridview);

        findViewById(R.id.exit_layout).setOnClickListener(this);
        payButton.setOnClickListener(this);

        progressBar.setMax(100);

        updateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void updateViews() {

        gridAdapter = new SvipBenefitAdapter(this);
        gridView.setAdapter(gridAdapter);

        // Five placeholders let the set calls below address indexes 0 to 4; each call of this
        // method appends five more to the field.
        privilegeValues.add("");
        privilegeValues.add("");
        privilegeValues.add("");
        privilegeValues.add("");
        privilegeValues.add("");

        double percentage = 0;

        // Find the highest level whose required experience has been reached
        for (int i = application.userExp.size(); i > 0; i--) {
            // Thresholds are read from the top down, so the first one the experience reaches gives
            // the level. Example: with thresholds 0, 100, 500 and 150 experience, index 2 is
            // skipped and the loop stops at index 1, giving level "1".
            if (application.svip_exp < application.userExp.get(i - 1)) {
                continue;
            }

            currentLevel = Integer.toString(i - 1);

            // Level 8 is treated as the top, so no next threshold is read and the bar is set full.
            if (currentLevel.equals("8")) {
                vipExpText.setText("经验值：" + application.svip_exp + "/∞");
                vipExpUpdateText.setText("你已升至顶级");

                percentage = 100.0;
            } else {
                // userExp.get(i) is the threshold one above the level just found; in the example
                // above it is 500, so the text reads 150/500 and 350 more experience is needed.
                vipExpText.setText("经验值：" + application.svip_exp + "/" + String.valueOf(application.userExp.get(i)));

                vipExpUpdateText
                        .setText("距离VIP" + (Integer.parseInt(currentLevel) + 1) + "还需"
                                + (application.userExp.get(i) - application.svip_exp) + "经验");

                // Progress is total experience over the next threshold, not the span between two
                // levels: 150 of 500 gives 30.0, which the bar (max 100) shows as 30.
                percentage = ((double) application.svip_exp / (double) application.userExp
                        .get(i)) * 100;
            }
            break;
        }

        Double doublepercentage = percentage;
        // intValue truncates, so 99.9 shows as 99.
        int percentageInt = doublepercentage.intValue();

        progressBar.setProgress(percentageInt);

        // The logo is looked up by name, ic_vip_level_ plus the level, among mipmap resources;
        // getIdentifier returns 0 when no such resource exists.
        vipLogo.setImageResource(getResources().getIdentifier(
                "ic_vip_level_" + currentLevel, "mipmap", getPackageName()));

        if (currentLevel.equals("8")) {
            vipUpdateText.setText("尊享VIP8特权");

            privilegeValues.set(0, getPrivilegeText(currentLevel, "lb_time"));

            privilegeValues.set(1, getPrivilegeText(currentLevel, "top_rebate"));

            privilegeValues.set(2, getPrivilegeText(currentLevel, "money_addition"));

            privilegeValues.set(3, getPrivilegeText(currentLevel, "refresh"));

            privilegeValues.set(4, getPrivilegeText(currentLevel, "vip_area"));

        } else {
            // Below the top, the grid lists the privileges of the level one above, so
            // svipPrivileArrs must have an entry at index level + 1.
            vipUpdateText.setText("升级到VIP" + (Integer.parseInt(currentLevel) + 1) + "级将获得以下特权");

            privilegeValues.set(
                    0,
                    getPrivilegeText(Integer.toString(Integer.parseInt(currentLevel) + 1),
                            "lb_time"));

            privilegeValues.set(
                    1,
                    getPrivilegeText(Integer.toString(Integer.parseInt(currentLevel) + 1),
                            "top_rebate"));

            privilegeValues.set(2,
                    getPrivilegeText(Integer.toString(Integer.parseInt(currentLevel) + 1),
                            "money_addition"));

            privilegeValues.set(3,
                    getPrivilegeText(Integer.toString(Integer.parseInt(currentLevel) + 1),
                            "refresh"));

            privilegeValues.set(4,
                    getPrivilegeText(Integer.toString(Integer.parseInt(currentLevel) + 1),
                            "vip_area"));


        }



        for (int i = 0; i < privilegeIcons.length; i++) {
            gridAdapter.addItem(privilegeIcons[i], privilegeNames[i],
                    privilegeValues.get(i));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button:
                Intent intent = new Intent();
                intent.setClass(this, acPay.class);
                startActivity(intent);
                break;
            case R.id.exit_layout:
                finish();
                break;


        }
    }

    /**
     * Builds the display text for one privilege of the given level by indexing
     * application.svipPrivileArrs with the parsed level. Most values carry inline HTML font tags
     * for colour. An unknown key returns the empty string, and a non-numeric level makes parseInt
     * throw.
     */
    public String getPrivilegeText(String currentLevel, String key){

        String value = "";

        if (key.equals("lb_time")) {
            value = formatDuration(application.svipPrivileArrs
                    .get(Integer.parseInt(currentLevel)).lb_time);

            // Logs the raw lb_time value at error level under the tag vip.
            Log.e("vip", application.svipPrivileArrs.get(Integer.parseInt(currentLevel)).lb_time);

        } else if (key.equals("top_rebate")) {

            // top_rebate is the percent still paid: "100" means no discount, and any other value
            // is shown as the saving, so "80" becomes 20%.
            if (application.svipPrivileArrs.get(Integer.parseInt(currentLevel)).top_rebate
                    .equals("100")) {
                value = "无折扣";
            } else {
                value = "折扣"
                        + "<font color=#E3B46B>"
                        + (100 - Integer.parseInt(application.svipPrivileArrs
                                .get(Integer.parseInt(currentLevel)).top_rebate)) + "%"
                        + "</font>";
            }
        } else if (key.equals("money_addition")) {
            value = "速度" + "<font color=#E3B46B> + "
                    + application.svipPrivileArrs.get(Integer.parseInt(currentLevel)).money_addition
                    + "</font>";
        } else if (key.equals("refresh")) {
            value = formatDuration(application.svipPrivileArrs
                    .get(Integer.parseInt(currentLevel)).refresh);
        } else if (key.equals("vip_area")) {
            // "0" marks the area as not opened; any other value shows it as opened.
            value = application.svipPrivileArrs
                    .get(Integer.parseInt(currentLevel)).vip_area.equals("0") ? "未开启"
                    : "<font color=#E3B46B>已开启</font>";
        }

        return value;
    }

    /**
     * Turns a count of seconds into hours at 3600 or more, otherwise into minutes, with at most
     * one decimal place and no trailing zero: 5400 gives 1.5 hours, 7200 gives 2 hours, 90 gives
     * 1.5 minutes. Non-numeric input makes parseInt throw.
     */
    public String formatDuration(String times) {

        String duration = "";

        if (Integer.parseInt(times) >= 3600) {

            double hour = (double) Integer.parseInt(times) / 3600.0d;
            DecimalFormat df = new DecimalFormat("#.#");

            duration = "<font color=#E3B46B>" + df.format(hour) + "小时" + "</font>";

        } else {
            double min = Integer.parseInt(times) / 60.0d;
            DecimalFormat df = new DecimalFormat("#.#");
            duration = "<font color=#E3B46B>" + df.format(min) + "分钟" + "</font>";
        }

        return duration;
    }
}
