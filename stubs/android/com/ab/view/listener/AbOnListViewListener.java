/*
 * Stand-in for the list listener of the com.ab Android library (served by no registry):
 * AbPullListView calls onRefresh when pulled down or its header is tapped, onLoadMore when its
 * end is reached or its footer is tapped.
 */
package com.ab.view.listener;

public interface AbOnListViewListener {

	void onRefresh();

	void onLoadMore();
}
