/*
 * Lists gift exchange records. addItem appends an Entity.exchangeRecordData and refreshes the
 * list, clear empties it, and getView binds each row's title with quantity, remark, time, image
 * and a status badge. The status code drives two lookups that must stay in step: applyStatus picks
 * the badge text and icon, and getStatusTexts builds the title and body of the dialog opened by
 * tapping the badge. Codes 0, 10 and 1 count as in progress, 2 as success and 3 as failure; any
 * other code falls to an unknown-status case in both lookups.
 */
package com.zenvoza.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.library.YLCircleImageView;
import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;
import com.zenvoza.view.MessageDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:list adapter for exchange records <br>
 */
public class ExchangeRecordAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Non-null from construction on, since both the constructor and addItem create it when it is
	 * missing.
	 */
	private List<Entity.exchangeRecordData> records;

	class ExchangeRecordHolder {
		TextView title;
		TextView remark;
		TextView time;
		TextView statusText;
		YLCircleImageView image;
		ImageView statusIcon;
		LinearLayout statusLayout;
	}

	public ExchangeRecordAdapter(Context context) {
		this.context = context;
		if (records == null)
			records = new ArrayList<Entity.exchangeRecordData>();
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 添加兑换记录
	 * @param record
	 */
	public void addItem(Entity.exchangeRecordData record) {
		if (records == null)
			records = new ArrayList<Entity.exchangeRecordData>();
		records.add(record);
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the list and tells the list view.
	 */
	public void clear() {
		records.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return records.size();
	}
	
	@Override
	public Object getItem(int position) {
		return records.get(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ExchangeRecordHolder holder = null;
		// A new row caches its seven views in the holder tag; a recycled row reuses them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_exchange_record_item, null);
			holder = new ExchangeRecordHolder();
			holder.image = (YLCircleImageView) convertView.findViewById(R.id.images);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.remark = (TextView) convertView.findViewById(R.id.edit);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.statusText = (TextView) convertView.findViewById(R.id.status);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_images);
			holder.statusLayout = (LinearLayout) convertView.findViewById(R.id.status_layout);

			convertView.setTag(holder);
		} else {
			holder = (ExchangeRecordHolder) convertView.getTag();
		}

		// The title joins name, quantity and unit, so title "Card", num 2 and unit "张" give "Card
		// * 2张".
		holder.title.setText(records.get(position).title + " * " + records.get(position).num
				+ records.get(position).unit);
		holder.remark.setText(records.get(position).edit);
		holder.time.setText(records.get(position).time);

		// Status is applied on every bind, so a recycled row never keeps the badge of the record
		// it showed before.
		applyStatus(records.get(position), holder);
		applyMarquee(holder.title);
		applyMarquee(holder.remark);

		Glide.with(context).load(records.get(position).images)
				.error(R.mipmap.ic_images_load)
				.into(holder.image);

		// The listener is replaced on each bind and reads records.get(position) only at tap time,
		// so it shows the record that sits at that position when the badge is tapped.
		holder.statusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDialogBuilder dialog = new MessageDialogBuilder(context);
				// getStatusTexts runs twice, once for the dialog title and once for its body. The
				// dialog's only button dismisses it and does nothing else.
				dialog.setTitle(getStatusTexts(records.get(position))[0])
						.setGravityMode(1)
						.setContent(getStatusTexts(records.get(position))[1])
						.setConfirmText("确认")
						.setListener(new MessageDialogBuilder.OnButtonClickListener() {
							@Override
							public void onButtonClick(int id, AlertDialog dialog) {
								dialog.dismiss();
							}
						})
						.showDialog();
			}
		});

		return convertView;
	}

	/**
	 * 处理状态显示
	 * 0、10-处理中，1-出库中，2-已发放，3-兑换失败
	 * @param record
	 * @param holder
	 */
	private void applyStatus(Entity.exchangeRecordData record, ExchangeRecordHolder holder) {
		// Codes 10, 0 and 1 share the same in-progress label and icon, and only the dialog text
		// tells code 1 apart. Unknown codes get their own label but reuse the in-progress icon.
		switch (record.status) {
			case 10:
				holder.statusText.setText("兑换中");
				holder.statusIcon.setImageResource(R.mipmap.ic_exchange_ing);
				break;
			case 0:
				holder.statusText.setText("兑换中");
				holder.statusIcon.setImageResource(R.mipmap.ic_exchange_ing);
				break;
			case 1:
				holder.statusText.setText("兑换中");
				holder.statusIcon.setImageResource(R.mipmap.ic_exchange_ing);
				break;
			case 2:
				holder.statusText.setText("兑换成功");
				holder.statusIcon.setImageResource(R.mipmap.ic_exchange_success);
				break;
			case 3:
				holder.statusText.setText("兑换失败");
				holder.statusIcon.setImageResource(R.mipmap.ic_exchange_error);
				break;
			default:
				holder.statusText.setText("未知状态");
				holder.statusIcon.setImageResource(R.mipmap.ic_exchange_ing);
				break;
		}
	}

	/**
	 * Returns a two-element array: index 0 is the dialog title and index 1 its body. Both start as
	 * unknown-status text that embeds the raw code, so status 7 gives a body quoting 7, and only
	 * the known codes overwrite them. Every known body starts with the record id as the order
	 * number, and failure adds error_str as the reason.
	 */
	private String[] getStatusTexts(Entity.exchangeRecordData record) {
		String[] result = new String[2];
		result[0] = "状态未知";
		result[1] = "未知的兑换结果（"+ record.status + "），请留意实际兑换情况，超过24小时未到请联系客服咨询";
		switch (record.status) {
			case 10:
				result[0] = "兑换中";
				result[1] = "订单号：" + record.id + "\n你兑换的礼品正在处理中，请等候";
				break;
			case 0:
				result[0] = "兑换中";
				result[1] = "订单号：" + record.id + "\n你兑换的礼品正在处理中，请等候";
				break;
			case 1:
				result[0] = "兑换中";
				result[1] = "订单号：" + record.id + "\n你兑换的礼品正在出库，请等候";
				break;
			case 2:
				result[0] = "兑换成功";
				result[1] = "订单号：" + record.id + "\n你兑换的礼品已成功发放，请到对应的账号下进行查询";
				break;
			case 3:
				result[0] = "兑换失败";
				result[1] = "订单号：" + record.id + "\n原因：" + record.error_str;
				break;
		}
		return result;
	}

	private void applyMarquee(TextView tv){
        if(tv!=null){
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setSingleLine(true);
            tv.setSelected(true);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
        }
    }
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, not record ids.
		return position;
	}
}
