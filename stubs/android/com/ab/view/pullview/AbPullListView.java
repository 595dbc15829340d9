/*
 * Stand-in for the pull-to-refresh list of the com.ab Android library (served by no registry):
 * a ListView with one header row and one footer row, so the caller's item positions run one
 * ahead of its data. Pulling the list down from its top or tapping the header calls onRefresh;
 * scrolling to the footer or tapping it calls onLoadMore. stopRefresh and stopLoadMore put them
 * back; while one is running it is not started again.
 */
package com.ab.view.pullview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.view.listener.AbOnListViewListener;

public class AbPullListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";
	private static final String TEXT_MORE = "加载更多";
	private static final String TEXT_LOADING = "正在加载...";

	private final TextView mHeaderText;
	private final TextView mFooterText;
	private final float mPullDistance;
	private AbOnListViewListener mListener;
	private boolean mPullRefreshEnable = true;
	private boolean mPullLoadEnable = true;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	// Where a touch went down while the list showed its top; -1 when it did not.
	private float mDownY = -1;
	private boolean mReadyToRefresh = false;

	public AbPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mPullDistance = 60 * density;

		mHeaderText = makeText(context, TEXT_PULL, density);
		LinearLayout header = wrap(context, mHeaderText);
		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefresh();
			}
		});
		addHeaderView(header, null, false);

		mFooterText = makeText(context, TEXT_MORE, density);
		LinearLayout footer = wrap(context, mFooterText);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	private static TextView makeText(Context context, String text, float density) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(14);
		tv.setTextColor(Color.DKGRAY);
		tv.setGravity(Gravity.CENTER);
		int pad = (int) (12 * density);
		tv.setPadding(pad, pad, pad, pad);
		return tv;
	}

	// The row keeps its place when its text is hidden, so positions stay one ahead.
	private static LinearLayout wrap(Context context, TextView text) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	public void setAbOnListViewListener(AbOnListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
		mHeaderText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderText.setText(TEXT_PULL);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterText.setText(TEXT_MORE);
	}

	private void startRefresh() {
		if (!mPullRefreshEnable || mRefreshing || mListener == null) {
			return;
		}
		mRefreshing = true;
		mHeaderText.setText(TEXT_REFRESHING);
		mListener.onRefresh();
	}

	private void startLoadMore() {
		if (!mPullLoadEnable || mLoading || mListener == null) {
			return;
		}
		mLoading = true;
		mFooterText.setText(TEXT_LOADING);
		mListener.onLoadMore();
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	// Seen here rather than in onTouchEvent, so that a pull starting on a row is followed too.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = atTop() ? ev.getY() : -1;
			mReadyToRefresh = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0 && mPullRefreshEnable && !mRefreshing) {
				boolean ready = ev.getY() - mDownY > mPullDistance;
				if (ready != mReadyToRefresh) {
					mReadyToRefresh = ready;
					mHeaderText.setText(ready ? TEXT_RELEASE : TEXT_PULL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mDownY = -1;
			if (mReadyToRefresh) {
				mReadyToRefresh = false;
				startRefresh();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			if (mReadyToRefresh) {
				mReadyToRefresh = false;
				mHeaderText.setText(TEXT_PULL);
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
