/*
 * Shows the categories in the shared list application.sortData, each as a title above a grid of
 * its tasks. For each bound row it builds a new TaskGridAdapter2 over that category's data, and
 * that adapter also installs the grid's item click handling. The adapter reads application state
 * directly, so it reflects changes only after notifyDataSetChanged.
 */
package com.zenvoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvoza.R;
import com.zenvoza.utils.application;
import com.zenvoza.view.gridViewForScr;

public class SortAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    public SortAdapter(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(context);
    }

    class SortViewHolder {
        TextView title;
        gridViewForScr grid;
    }

    @Override
    public int getCount() {
        // A null sortData counts as empty, so the list can be attached before the data exists.
        return (application.sortData == null) ? 0 : application.sortData.size();
    }

    @Override
    public Object getItem(int i) {
        return application.sortData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SortViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.layout_new_task_list_item, null);
            holder = new SortViewHolder();
            holder.title = (TextView) view.findViewById(R.id.fenlei);
            holder.grid = (gridViewForScr) view.findViewById(R.id.gridview);

            view.setTag(holder);
        } else {
            holder = (SortViewHolder) view.getTag();
        }

        holder.title.setText(application.sortData.get(i).sortName);
        // A new grid adapter is created on every bind, so a recycled row's grid switches to this
        // category's items and click handler.
        holder.grid.setAdapter(new TaskGridAdapter2(holder.grid, context, application.sortData.get(i).data));
        // An empty category keeps its title but hides the grid entirely.
        if (application.sortData.get(i).data.size() < 1) {
            holder.grid.setVisibility(View.GONE);
        } else {
            holder.grid.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
