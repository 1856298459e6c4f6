/*
 * Lists top-up packages. Each row shows a point amount, an optional line of bonuses and a price
 * button. Packages are appended with addItem. buildExtraText turns a package's bonus counts into
 * multi-line text, used both on screen and in the click callback. Tapping the price button hands
 * the row position, the price string and the bonus text to the OnPayClickListener.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.entity.Entity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PayListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<Entity.pay_list_data> items;

    /**
     * title is null when the package has no bonuses. Otherwise it is the text from buildExtraText.
     */
    public interface OnPayClickListener {
        void onPayClick(int position, String rmb, String title);
    }

    public PayListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    private OnPayClickListener listener;

    public void setListener(OnPayClickListener listener) {
        this.listener = listener;
    }

    /**
     * money is formatted with thousands separators when shown. rmb is printed as given after a
     * currency sign.
     */
    public void addItem( int money, String rmb, int extra_money, int jp_num, int top_num) {
        Entity.pay_list_data item = new Entity.pay_list_data();
        item.money = money;
        item.rmb = rmb;
        item.extra_money = extra_money;
        item.jp_num = jp_num;
        item.top_num = top_num;
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    class PayListViewHolder {
        TextView money;
        TextView content;
        Button button;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        PayListViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_pay_item, null);
            holder = new PayListViewHolder();
            holder.money = (TextView) view.findViewById(R.id.money);
            holder.content = (TextView) view.findViewById(R.id.content);
            holder.button = (Button) view.findViewById(R.id.button);

            view.setTag(holder);
        } else {
            holder = (PayListViewHolder) view.getTag();
        }

        // The bonus line is hidden only when all three bonus counts are zero. Any nonzero count
        // shows it.
        if (items.get(i).extra_money == 0 && items.get(i).jp_num == 0 && items.get(i).top_num == 0) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
        }

        holder.money.setText(formatMoney(items.get(i).money) + "积分");
        holder.content.setText(buildExtraText(i));
        holder.button.setText("¥ " + items.get(i).rmb);
        // A fresh listener on each bind captures the current index i. The same all-zero test
        // decides whether a null title or the bonus text is passed.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (items.get(i).extra_money == 0 && items.get(i).jp_num == 0 && items.get(i).top_num == 0) {
                        listener.onPayClick(i, items.get(i).rmb, null);
                    } else {
                        listener.onPayClick(i, items.get(i).rmb, buildExtraText(i));
                    }
                }
            }
        });

        return view;
    }

    // 按千位分组格式化数值
    private static String formatMoney(int amount) {
        // Example: 1234567 becomes "1,234,567", and 950 stays "950".
        DecimalFormat decimalFormat = new DecimalFormat(",###");
        return decimalFormat.format(amount);
    }

    public String buildExtraText(int i) {

        // Each nonzero count adds a line ending in a newline, in the order points, top cards,
        // coins. The last character is then cut off. Example: extra_money 500, top_num 0 and
        // jp_num 2 give the prefix plus "500积分\n2个拍币", with the trailing newline removed.
        String txt = "再送" + (items.get(i).extra_money == 0 ? "" : items.get(i).extra_money + "积分\n");
        txt += items.get(i).top_num == 0 ? "" : items.get(i).top_num + "张置顶卡\n";
        txt += items.get(i).jp_num == 0 ? "" : items.get(i).jp_num + "个拍币\n";
        txt = txt.substring(0, txt.length() - 1);
        return txt;
    }
}
