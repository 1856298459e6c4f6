/*
 * Backs a list of gifts that can be exchanged for points. addItem appends an
 * Entity.exchangeArrayData and refreshes the list, and getView binds each row's image, title,
 * price and exchange button. Pressing an enabled button passes the gift's id to the
 * ExchangeListener stored by setListener; with no listener set, presses do nothing.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.library.YLCircleImageView;
import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:list adapter for exchangeable gifts <br>
 */
public class ExchangeAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	private ExchangeListener listener;

	private class ExchangeHolder {
		TextView title;
		TextView money;
		YLCircleImageView image;
		Button button;
	}

	/**
	 * Gifts in display order, indexed directly by list position.
	 */
	private List<Entity.exchangeArrayData> items = new ArrayList<>();
	public ExchangeAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void addItem(Entity.exchangeArrayData data) {
	    items.add(data);
	    notifyDataSetChanged();
	}

	public void setListener(ExchangeListener l) {
		this.listener = l;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ExchangeHolder holder;
		// A new row caches its views in an ExchangeHolder tag, and a recycled row reads them back
		// instead of searching the layout again.
		if (convertView == null) {
			holder = new ExchangeHolder();
			convertView = inflater.inflate(R.layout.layout_exchange_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.money = (TextView) convertView.findViewById(R.id.money);
			holder.image = (YLCircleImageView) convertView.findViewById(R.id.images);
			holder.button = (Button) convertView.findViewById(R.id.button);
			convertView.setTag(holder);
		} else {
			holder = (ExchangeHolder) convertView.getTag();
		}

		// A failed load falls back to the loading mipmap; no placeholder is set while the image
		// loads.
		Glide.with(context).load(items.get(position).images)
                .error(R.mipmap.ic_images_load)
		        .into(holder.image);

		// A fresh click listener is set on every bind and captures this call's position, so a
		// recycled row's button reports the gift it now shows rather than the one it was built
		// for.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onExchangeClick(items.get(position).id);
				}
			}
		});

		// Only status 1 allows an exchange. Any other value disables the button and shows that
		// entry's error_str as its label, so status 0 gives a greyed button carrying that text.
		// The else branch re-enables the button, which undoes a disable left on a recycled row.
		if (items.get(position).status != 1) {
			holder.button.setText(items.get(position).error_str);
			holder.button.setEnabled(false);
		} else {
			holder.button.setEnabled(true);
			holder.button.setText("立即兑换");
		}

		holder.title.setText(items.get(position).title);
        // The price gets a points suffix, so a price of 500 reads as 500积分.
        holder.money.setText(items.get(position).price + "积分");
		applyMarquee(holder.title);

		return convertView;
	}

	/**
	 * 实现文字跑马灯效果
	 * @param tv
	 */
	private void applyMarquee(TextView tv){
        if(tv!=null){
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setSingleLine(true);
            tv.setSelected(true);
            // Unlike the activity list's title, the view is also made focusable, including in
            // touch mode.
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
        }
    }
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	public interface ExchangeListener {
		void onExchangeClick(int id);
	}
}
