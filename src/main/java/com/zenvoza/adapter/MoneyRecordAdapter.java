/*
 * Displays a list of point records, each with a name, optional HTML text, an optional signed
 * amount and a time. Callers fill the list with addRecord and empty it with clear. Neither method
 * notifies the view, so the caller calls notifyDataSetChanged after a batch. Binding hides the
 * text and amount views when their values are empty, and colors the amount by its sign through
 * getAmountColor.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.common.utils.CommonUtils;
import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import java.util.ArrayList;
import java.util.List;

public class MoneyRecordAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Entity.moneyRecord.RecordItem> records;


    public MoneyRecordAdapter(Context context) {
        this.context = context;
        if (records == null) {
            records = new ArrayList<>();
        }
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends without a change notification, so several records can be added before one refresh.
     */
    public void addRecord(Entity.moneyRecord.RecordItem record) {

        if (records == null) {
            records = new ArrayList<>();
        }
        records.add(record);
    }

    /**
     * Empties the list in place. The view updates only once the caller notifies it.
     */
    public void clear() {
        records.clear();
    }

    class MoneyRecordViewHolder {
        TextView title;
        TextView text;
        TextView time;
        TextView money;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        return records.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MoneyRecordViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_money_record_item, null);
            holder = new MoneyRecordViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.money = (TextView) view.findViewById(R.id.money);
            holder.text = (TextView) view.findViewById(R.id.text);
            holder.time = (TextView) view.findViewById(R.id.time);
            view.setTag(holder);
        } else {
            holder = (MoneyRecordViewHolder) view.getTag();
        }
        holder.title.setText(records.get(i).name);
        // The marquee is applied on each bind, which forces the title onto one line and lets it
        // scroll when longer than the row.
        enableMarquee(holder.title);
        // Empty text hides the view with GONE so it takes no space. Otherwise the text is rendered
        // as HTML through CommonUtils.fromHtml.
        if (!records.get(i).text.equals("")) {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(CommonUtils.fromHtml(context, records.get(i).text));
        } else {
            holder.text.setVisibility(View.GONE);
        }
        // An amount is shown only when it has two or more characters, so an empty value or a
        // single character such as "0" is hidden. A shown value must parse as a number for
        // getAmountColor.
        if (records.get(i).plus_less.equals("") || records.get(i).plus_less.length() == 1) {
            holder.money.setVisibility(View.GONE);
        } else {
            holder.money.setVisibility(View.VISIBLE);
            holder.money.setText(records.get(i).plus_less);
            holder.money.setTextColor(Color.parseColor(getAmountColor(records.get(i).plus_less)));
        }
        holder.time.setText(records.get(i).time);


        return view;
    }

    /**
     * Returns a hex color for Color.parseColor. "-3.5" parses below zero and gets #FD8301, while
     * "12" or "0" gets #039BE5. Non-numeric text throws NumberFormatException.
     */
    public String getAmountColor(String text) {

        double num = Double.parseDouble(text);
        if (num < 0) {
            return "#FD8301";
        }
        return "#039BE5";
    }

    private void enableMarquee(TextView textView) {
        if (textView != null) {
            // 设置跑马灯效果并以单行显示
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setSingleLine(true);

            // 设置 TextView 获取焦点，以支持 Marquee 滚动
            textView.setSelected(true);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
        }
    }
}
