/*
 * Settings page built as a three-row list: row 0 clears the app cache, row 1 shows the version
 * name with the channel, and row 2 opens the login activity. Measuring and clearing the cache both
 * run on plain background threads and report back through handler on the main thread. Message 1
 * carries the size in megabytes for row 0's subtitle. Message 2 ends a clear and starts a fresh
 * size count.
 */
package com.zenvoza.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.adapter.SystemSetAdapter;
import com.zenvoza.utils.application;
import com.zenvoza.utils.StatusBarUtils;
import com.zenvoza.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class acSystemSet extends Activity {

	private SystemSetAdapter adapter;
	private ListView listView;
	/**
	 * Paths of files to delete, filled by the clearing thread.
	 */
	private List<String> cachedFiles = new ArrayList<String>();
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_set);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		StatusBarUtils.setTranslucentStatus(this, true);
		StatusBarUtils.setActivityTitle(this, "软件设置");

		loadingDialog = new LoadingDialog(this, 0.0f);

		findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.listview);
		adapter = new SystemSetAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				Intent intent = new Intent();
				switch (position) {
					case 0:
						// The dialog stays up until message 2 arrives from the clearing thread.
						loadingDialog.showLoading(null, false);
						clearCache();
						break;
					// Position 2 is the third row added below; position 1, the version row, has no
					// action.
					case 2:
						intent.setClass(acSystemSet.this, acKwaiLogin.class);
						startActivity(intent);
						break;
				}
			}
		});


		// 添加数据
		adapter.addItem("清除缓存", null, 1);

		adapter.addItem("软件版本号", "ver"+CommonUtils.getVersionName(this) + "-" +application.channel,
				10);

		adapter.addItem("\u5207\u6362\u7b77\u6299\u8d26\u53f7", null, 1);

		// Row 0's subtitle is filled once this background count finishes.
		startCacheCalculation();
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

	public void startCacheCalculation() {
		new Thread(new CacheSizeTask()).start();
	}

	/**
	 * Created on the main thread while the activity is built, so its callback runs there and may
	 * touch the adapter and dialog; the worker threads only send messages to it.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (message.what == 1) {
				// obj is a Long of whole megabytes, so the two decimals always read .00, e.g.
				// 2.00MB.
				double result = (Long) message.obj;
				adapter.setSubTitle(0, String.format("%.2f", result) + "MB");
			} else if (message.what == 2) {
				loadingDialog.dismiss();
				application.MToast(acSystemSet.this, "缓存已清除");
				// Emptied before recounting so the next clear starts from an empty list rather
				// than deleting the same paths again.
				cachedFiles.clear();
				startCacheCalculation();
			}
			return false;
		}
	});

	public class CacheSizeTask implements Runnable {
		@Override
		public void run() {
			Message msg = Message.obtain();
			// Runs off the main thread; the byte total is divided down to megabytes before being
			// boxed into msg.obj as a Long.
			msg.obj = calculateDirSize(new File(CommonUtils.getAppDir(acSystemSet.this) + "cache/")) / 1024 / 1024;
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Sums file sizes recursively and returns bytes; the caller shows whole megabytes rounded down, so
	 * 3,000,000 bytes gives 2. If listing fails, the exception is caught and the total so far is returned.
	 */
	public static long calculateDirSize(File file) {
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				// 判断是否为文件夹
				if (fileList[i].isDirectory()) {
					size = size + calculateDirSize(fileList[i]);
				} else {
					// 累加获取的文件总大小
					size = size + fileList[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public void clearCache(){
		// Glide's memory cache is cleared here on the main thread, before the disk work moves to a
		// worker thread.
		Glide.get(this).clearMemory();

		new Thread() {
			public void run() {
				super.run();

				// 遍历目录下的所有文件，获取文件名加入到List中
				File[] files = new File(CommonUtils.getAppDir(acSystemSet.this)
						+ "cache/").listFiles();
				// listFiles gives null when cache/ is missing or unreadable; the empty array lets
				// the thread still post message 2, so the dialog is dismissed. Only regular files
				// directly inside cache/ are collected, and subdirectories are left in place.
				for (File file : files == null ? new File[0] : files) {
					if (file.isFile()) {
						cachedFiles.add(file.toString());
					}
				}

				CommonUtils.deleteFiles(cachedFiles);
				handler.sendEmptyMessage(2);
			}

		}.start();

	}
}
