/*
 * Backs a ListView of activity entries. Callers append Entity.doingData items with addItem, and
 * each append refreshes the list. getView binds a recycled row with an image, a marquee title and
 * an end-time text. The constructor installs the ListView's item-click handler, which forwards the
 * tapped entry to whatever DoingListener setListener last stored; taps that arrive before a
 * listener is set are dropped.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:list adapter for activity entries <br>
 */
public class DoingAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Row data in display order; a list position is used directly as an index here, both in
	 * getView and in the click handler.
	 */
	private List<Entity.doingData> items;
	private ListView listView;
	private DoingListener listener;
	
	public DoingAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(context);
		items = new ArrayList<Entity.doingData>();

        // ListView keeps one item-click listener, so constructing a second adapter on the same
        // ListView replaces this handler.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onDoingSelected(items.get(position));
            }
        });
	}
	
	public void setListener(DoingListener l) {
		this.listener = l;
	}
	
	public void addItem(Entity.doingData data) {
	    items.add(data);
	    
	    notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		DoingHolder holder = null;
		// Rows are recycled: a new row inflates the layout and caches its views in a DoingHolder
		// tag, while a reused row just reads the tag back.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_doing_item, null);
			holder = new DoingHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.image = (ImageView) convertView.findViewById(R.id.images);
			holder.endTime = (TextView) convertView.findViewById(R.id.end_time);
			convertView.setTag(holder);
		} else {
			holder = (DoingHolder) convertView.getTag();
		}

		Glide.with(context).load(items.get(position).images)
		        .error(R.mipmap.ic_images_error)
                .placeholder(R.mipmap.ic_images_load)
		        .into(holder.image);

		// A null title shows as empty text rather than the word null.
		String title = (items.get(position).title == null) ? "" : items.get(position).title;

		holder.title.setText(title);
		applyMarquee(holder.title);

		// An end_time of exactly "0" marks a finished activity: the image is dimmed to 60% and a
		// fixed ended label replaces the time. Both branches set alpha because a recycled row may
		// still carry the dim from an earlier entry. end_time is compared with equals, so each
		// entry needs a non-null end_time.
		if (items.get(position).end_time.equals("0")) {
		    holder.image.setAlpha(0.6f);
		    holder.endTime.setText("活动已结束");
        } else {
		    holder.image.setAlpha(1.0f);
		    holder.endTime.setText(items.get(position).end_time);
        }
		
		return convertView;
	}
	
	/**
	 * Makes a text view one line long and scrolls it as a marquee; setting it selected is what
	 * starts the scrolling.
	 */
	private void applyMarquee(TextView textView) {
		if (textView != null) {
			textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			textView.setSingleLine(true);
			textView.setSelected(true);
		}
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are the positions themselves, not values taken from the entry.
		return position;
	}

	class DoingHolder {
		TextView title;
		TextView endTime;
		ImageView image;
	}

	/**
	 * Receives the tapped entry from the ListView click handler set up in the constructor.
	 */
	public interface DoingListener {
		void onDoingSelected(Entity.doingData item);
	}
}
