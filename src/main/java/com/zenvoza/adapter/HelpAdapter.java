/*
 * Shows help entries as a list of titles whose rich-text answers expand and collapse with a short
 * height animation. The constructor hooks the ListView's item clicks to flip an entry's expanded
 * flag and refresh. getView then compares expanded with contentShown to decide whether this bind
 * is a change that should animate or a plain rebind that only sets visibility. Links in an answer
 * that use http or https open the in-app web activity.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.activity.acWeb;
import com.zenvoza.view.textViewForScr;
import com.richtext.render.RichTextLoader;
import com.richtext.render.callback.OnUrlClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:expandable list adapter for help entries <br>
 */
public class HelpAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Entries in display order. Each entry keeps its own open state, because row views are
	 * recycled and cannot hold it.
	 */
	private List<HelpItem> items;
	private ListView listView;
	
	public HelpAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		inflater = LayoutInflater.from(context);
		items = new ArrayList<HelpItem>();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap only flips the flag and refreshes; the animation itself starts in the
				// getView that notifyDataSetChanged triggers.
				if (items.get(position).expanded) {
					items.get(position).expanded = false;
					Log.e("adapter", "收缩item");
					notifyDataSetChanged();
				} else {
					items.get(position).expanded = true;
					Log.e("adapter", "展开item");
					notifyDataSetChanged();
				}
			}
		});
	}
	
	private class HelpItem {
		String title;
		String valueText;
		/**
		 * expanded is the state a tap asks for, and contentShown is the state last drawn; when
		 * they differ, getView animates and brings them back in line.
		 */
		boolean expanded = false;
		boolean contentShown = false;
	}
		
	public void addItem(String title, String value) {
		HelpItem item = new HelpItem();
		item.title = title;
		item.valueText = value;

		item.expanded = false;
		item.contentShown = false;

		items.add(item);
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

	private class HelpHolder {
		TextView name;
		textViewForScr value;
		ImageView arrow;
		LinearLayout valueLayout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HelpHolder holder;
		if (convertView == null) {
			holder = new HelpHolder();
			convertView = inflater.inflate(R.layout.layout_help_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.value = (textViewForScr) convertView.findViewById(R.id.value);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			holder.valueLayout = (LinearLayout) convertView.findViewById(R.id.value_layout);
			convertView.setTag(holder);
		} else {
			holder = (HelpHolder) convertView.getTag();
		}
		
		holder.name.setText(CommonUtils.fromHtml(context, items.get(position).title));

		holder.arrow.setImageResource(R.mipmap.ic_arrow_right);

		// The answer's rich text is loaded again into the row on every bind.
		RichTextLoader.from(items.get(position).valueText)
				.urlClick(new OnUrlClickListener() {
					@Override
					public boolean onUrlClick(String url) {
						// Only http and https links are handled here: they start acWeb with the
						// url and an empty title and return true. Any other scheme returns false
						// without starting anything.
						if(!url.startsWith("http://")
								&& !url.startsWith("https://")){
							return false;
						}
						Intent intent = new Intent();
						intent.setClass(context, acWeb.class);
						intent.putExtra("url", url);
						intent.putExtra("title", "");
						context.startActivity(intent);
						return true;
					}
				})
				.into(holder.value);
		
		// A change from closed to open runs expand and marks the entry shown, while an entry
		// already open just stays visible. Closing works the same way with collapse and GONE, so
		// recycled rows get the right visibility without replaying the animation.
		if (items.get(position).expanded) {
			holder.arrow.setImageResource(R.mipmap.ic_arrow_bottom);
			if (!items.get(position).contentShown) {
				items.get(position).contentShown = true;
				expand(holder.valueLayout);
			} else {
				holder.valueLayout.setVisibility(View.VISIBLE);
			}
		} else {
			holder.arrow.setImageResource(R.mipmap.ic_arrow_right);
			if (items.get(position).contentShown) {
				items.get(position).contentShown = false;
				collapse(holder.valueLayout);
			} else {
				holder.valueLayout.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	// Grows the view from zero height to its measured height.
	public void expand(final View view) {
	    // A measure spec of 0 is UNSPECIFIED in both directions, so this reads the content's
	    // natural height before the view is squeezed to 0.
	    view.measure(0, 0);
	    final int height = view.getMeasuredHeight();

	    // The view starts at height 0 before it is made visible, so the full content does not
	    // flash before the first frame.
	    view.getLayoutParams().height = 0;

	    view.requestLayout();
	    view.setVisibility(View.VISIBLE);

	    Animation animation = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            if (interpolatedTime == 1f) {
	                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	                view.requestLayout();
	            } else {
	                // Height grows linearly with progress, so 200 px at 0.5 is 100 px. The last
	                // frame goes back to wrap_content, so the row fits whatever entry it shows later.
	                view.getLayoutParams().height = (int) (height * interpolatedTime);
	                view.requestLayout();
	            }
	        }

	        // Returning true tells the framework that this animation changes the view's bounds.
	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    // Both expand and collapse run for 180 ms.
	    int duration = 180;
	    animation.setDuration(duration);
	    view.startAnimation(animation);
	}
	
	// Shrinks the view to zero height, then restores its height and hides it.
	public void collapse(final View view) {
	    view.measure(0, 0);
	    // Measured at the start so the shrink begins from the content's natural height.
	    final int height = view.getMeasuredHeight();

	    Animation animation = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            if (interpolatedTime == 1f) {
	                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	                view.requestLayout();

	                view.setVisibility(View.GONE);
	            } else {
	                // Height shrinks with progress, so 200 px at 0.25 is 150 px. The last frame
	                // goes back to wrap_content before hiding, so a later visibility-only bind
	                // shows the entry it then holds at its full size.
	                view.getLayoutParams().height = height - (int) (height * interpolatedTime);
	                view.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    int duration = 180;
	    animation.setDuration(duration);
	    view.startAnimation(animation);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
