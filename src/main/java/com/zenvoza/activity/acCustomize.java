/*
 * Lets the user edit a list of custom comment strings received in the "customizeCommString" extra
 * and hands the result back under the same key with result code 1254. Rows can come from the
 * intent, be added one at a time through an input dialog, or be replaced as a whole through a
 * category dialog, and tapping a row removes it. onClick routes every button by view id, and the
 * adapter holds the working list.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.adapter.CustomizeAdapter;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.utils.application;
import com.zenvoza.view.CategoryDialog;
import com.zenvoza.view.CommentInputDialog;
import com.common.utils.CommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class acCustomize extends Activity implements View.OnClickListener
{

	/**
	 * Holds the incoming array only while onCreate copies it into the adapter. Later edits live in
	 * the adapter alone.
	 */
	private String[] customComments = new String[0];
	private ListView listView;
	private CustomizeAdapter adapter;
	private TextView addCommButton, addGroupButton;
	private Button confirmButton;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_customize_comm);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StatusBarUtils.setTranslucentStatus(this,true);
		StatusBarUtils.setActivityTitle(this,"自定义评论");
		findViewById(R.id.exit_layout).setOnClickListener(this);
		listView = (ListView) this.findViewById(R.id.listview);
		addCommButton = (TextView) this.findViewById(R.id.addcomm);
		addGroupButton = (TextView) this.findViewById(R.id.addfenleicomm);
		confirmButton = (Button)this.findViewById(R.id.button);
		confirmButton.setOnClickListener(this);

		addCommButton.setOnClickListener(this);
		addGroupButton.setOnClickListener(this);

		CharSequence linkText =  CommonUtils.fromHtml(this,"<u><font color=#039BE5>添加评论内容</font></u>");
		addCommButton.setText( linkText );
		linkText =  CommonUtils.fromHtml(this,"<u><font color=#039BE5>快捷添加内容</font></u>");
		addGroupButton.setText( linkText );
		adapter = new CustomizeAdapter(this);
		listView.setAdapter(adapter);
		customComments = this.getIntent().getStringArrayExtra("customizeCommString");
		for (int i = 0; i < customComments.length; i++)
		{
			adapter.addItem(customComments[i]);
		}
		//为ListView绑定点击监听器
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent , View itemView ,int position , long id)
			{
				adapter.removeItem(position);
			}
		});
		applyStatusBarHeight(); // 增加状态栏高度
	}

	/**
	 * With a translucent status bar, bar_view is resized to the status bar height so the header
	 * sits below it.
	 */
	private void applyStatusBarHeight(){
		if (CommonUtils.isTranslucentStatus(this)) {
			View barView = findViewById(R.id.bar_view);
			LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) barView.getLayoutParams();
			barParams.height = StatusBarUtils.getStatusBarHeight(this);
			barView.setLayoutParams(barParams);
		}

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

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
			case R.id.addcomm :
				// The cap of 30 is checked before the dialog opens, so the dialog never appears
				// once the list is full.
				if( adapter.getCount() >= 30 ){
					application.MToast(acCustomize.this, "最多添加30条自定义内容");
					return ;
				}
				new CommentInputDialog(acCustomize.this).setCommentListener(new CommentInputDialog.OnCommentSubmitListener() {
					@Override
					public void onCommentSubmitted(String comment) {
						// The duplicate check runs before the length check. For example "ab" is
						// rejected as too short, while "abc" is accepted if it is not already in
						// the list.
						if( adapter.contains(comment) ){
							application.MToast(acCustomize.this, "已添加过该内容，不可重复添加");
						} else {
							if (comment.length() < 3) {
								application.MToast(acCustomize.this, "评论内容不得小于3个文字");
								return;
							}
							adapter.addItem(comment);
							// Scrolls to the new last row so the added entry is visible.
							listView.setSelection(adapter.getCount()-1);
						}
					}
				}).show();

				break;

			case R.id.addfenleicomm :
				new CategoryDialog(acCustomize.this).setListener(new CategoryDialog.OnCategorySelectedListener() {
					@Override
					public void onCategoriesSelected(List<String> commentSelected) {
						// The selection replaces the whole list rather than merging into it.
						adapter.clear();
						for(int i=0;i<commentSelected.size();i++){
							adapter.addItem(commentSelected.get(i));
						}
						application.MToast(acCustomize.this, "已随机添加评论内容");
					}
				}).show();
				break;

			case R.id.button :
				// With 0 items or 5 or more the list is returned, so an empty result is allowed. A
				// count of 1 to 4 only shows a toast and keeps the screen open.
				if( adapter.getItems().length >= 1 && adapter.getItems().length < 5 ){
					application.MToast(this,"自定义评论最低添加5条！");
				}else{
					intent.putExtra("customizeCommString", adapter.getItems());
					setResult(1254, intent);
					finish();
				}
				break;

			case R.id.exit_layout:
				finish();
				break;
		}
	}
}
