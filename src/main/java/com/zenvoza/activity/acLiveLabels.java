/*
 * Shows a fixed set of live-stream topic labels and returns the one the user taps to the calling
 * activity. onCreate splits the comma-separated label string into labelList and hands that list to
 * the LabelsView. It then installs a click listener that puts the tapped text in the "labeltext"
 * extra, sets result code 12301 and finishes.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.donkingliang.labels.LabelsView;
import com.zenvoza.R;
import com.zenvoza.utils.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class acLiveLabels extends Activity {

	private LabelsView labelsView;
	/**
	 * Filled only by loadLabels, and each call appends, so calling it twice would show every label
	 * twice.
	 */
	private ArrayList<String> labelList = new ArrayList<String>();

	private String labelsText = "闲聊,互动,交友,同城,谈心,户外探险,吃播,美食,卖货,单机游戏,王者荣耀,绝地求生,英雄联盟,和平精英,明日之后";
	private String selectedLabel = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_labels);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StatusBarUtils.setTranslucentStatus(this,true);
		StatusBarUtils.setActivityTitle(this,"标签");

		findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		labelsView = (LabelsView) findViewById(R.id.labels);
		// loadLabels must run first because setupLabels passes labelList to the view; reversed,
		// the view would get an empty list.
		loadLabels();
		setupLabels();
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

	public void loadLabels(){
		// Splits on ASCII commas only, which turns the string into 15 labels in the order written.
		String[] arr = labelsText.split(",");
		for(int i=0;i<arr.length;i++){
			labelList.add(arr[i]);
		}
	}

	public void setupLabels(){
		labelsView.setLabels(labelList);
		labelsView.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
			@Override
			public void onLabelClick(TextView view, Object o, int position) {
				selectedLabel = view.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("labeltext",selectedLabel);
				// Callers must look for result code 12301; leaving through the exit button or the
				// back key finishes without setResult, so Android reports RESULT_CANCELED.
				setResult(12301,intent);
				finish();
			}
		});
	}
}
