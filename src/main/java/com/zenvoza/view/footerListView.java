/*
 * A ListView that shows a footer view and asks a listener for more rows when the user stops
 * scrolling at the bottom. Scroll callbacks record whether the last item is visible and how far
 * down the view reaches. The idle state change then calls onLoadMore at most once for each bottom
 * position. setLoadingView and setListener must both be called before the user reaches the end,
 * because the trigger uses both.
 */
package com.zenvoza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class footerListView extends ListView implements AbsListView.OnScrollListener {
    private View loadingView;
    /**
     * True means the end of the list is on screen, not that a request is running; onScroll
     * recomputes it on every scroll callback.
     */
    public boolean isLoading = true;
    private OnLoadMoreListener listener;
    /**
     * lastVisibleItem counts the items down to the bottom of the view, footer included;
     * lastLoadPosition keeps its value from the last trigger so the same position does not fire
     * twice.
     */
    private int lastVisibleItem = 0;
    private int lastLoadPosition = 0;
    public footerListView(Context cont, AttributeSet attr){
        super(cont, attr);
        this.setOnScrollListener(this);
    }
    public footerListView(Context cont, AttributeSet attr, int defStyle){
        super(cont, attr, defStyle);
        this.setOnScrollListener(this);
    }
    public footerListView(Context cont){
        super(cont);
        this.setOnScrollListener(this);
    }
    public void setLoadingView(int resId){
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingView = inflater.inflate(resId, null);
        // The footer is added as a non-selectable row and counts toward totalItemCount.
        this.addFooterView(loadingView, null, false);
    }
    public void setListener(OnLoadMoreListener lis){
        this.listener = lis;
    }
    @Override
    public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // For example, first 5 plus 10 visible equals 15 total, so the end is on screen.
        if((firstVisibleItem+visibleItemCount) == totalItemCount){
            isLoading = true;
        } else {
            isLoading = false;
        }
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        if(listener != null){
            listener.onListScrolled();
        }
    }
    public void hideLoadingView(){
        // Hides the footer and clears isLoading until the next scroll callback computes it again.
        loadingView.setVisibility(View.GONE);
        isLoading = false;
    }
    @Override
    public void onScrollStateChanged(AbsListView arg0, int scrollState) {
        if (isLoading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleItem != lastLoadPosition) {
            // The footer-wrapped adapter counts the footer too, so a list whose count is below 3
            // never asks for more.
            if(getAdapter().getCount() < 3) return;
            listener.onLoadMore();
            loadingView.setVisibility(View.VISIBLE);
            lastLoadPosition = lastVisibleItem;
        } else if(!isLoading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            loadingView.setVisibility(View.GONE);
            lastLoadPosition = lastVisibleItem;
        }
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
        public void onListScrolled();
    }
}
