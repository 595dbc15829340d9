/*
 * Shows the current user's collected orders in a pull-to-refresh list, one server page at a time.
 * onCreate takes the User from the application object and builds the list, adapter and loading
 * dialog. onStart defines two queued tasks, one that reloads from page 1 and one that fetches the
 * next page, and runs the reload once. Each task's get() calls getData, which fills
 * list_mycollection_new from the JSON reply. Its update() moves those rows into the adapter's list
 * and stops the refresh or load-more spinner. Tapping a row opens OrderDetailActivity with that
 * order's id.
 */
package com.sellarel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.task.AbTaskQueue;
import com.ab.view.listener.AbOnListViewListener;
import com.ab.view.pullview.AbPullListView;
import com.sellarel.adapter.OrderAdapter;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.myapp.MyApp;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_back, iv_title_right, empty_view;
	private TextView tv_title_middle;
	private AbPullListView lv_mycollection;
	private OrderAdapter adapter_mycollection;
	private ProgressDialog dialog;
	/**
	 * Backing list handed to OrderAdapter. It is changed in place and followed by
	 * notifyDataSetChanged, never replaced, so the adapter keeps seeing the same list.
	 */
	private ArrayList<Order> list_mycollection = null;
	/**
	 * Staging list that getData fills for one page. A new one is made before each fetch, and it is
	 * cleared after its rows are copied.
	 */
	private ArrayList<Order> list_mycollection_new = null;
	private AbTaskQueue mAbTaskQueue = null;
	/**
	 * Page number sent to the server. Refresh resets it to 1, each load-more raises it by one, and
	 * it is lowered again if that fetch throws.
	 */
	private int pagenum1 = 1;
	private MyApp myApp;
	private User user = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollection);
		MobclickAgent.onEvent(this, "CollectionActivity");
		myApp = (MyApp) getApplication();
		// Null if no user was set on MyApp; getData reads this user's id to build the request.
		user = myApp.getCurrentUser();
		initview();
	}

	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("我的收藏");
		iv_title_right.setVisibility(View.INVISIBLE);
		iv_back.setOnClickListener(this);
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		// Shown at once and dismissed by the first task update, whether or not any rows arrived.
		dialog.show();

		lv_mycollection = (AbPullListView) findViewById(R.id.lv_mycollection);
		empty_view = (ImageView) findViewById(R.id.empty_view);
		list_mycollection = new ArrayList<Order>();
		adapter_mycollection = new OrderAdapter(this, list_mycollection, "collection", user);
		lv_mycollection.setAdapter(adapter_mycollection);
		lv_mycollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// isNetWork comes from BaseActivity; with no network the detail screen is not
				// opened and a "network error" toast appears instead.
				if (isNetWork(MyCollectionActivity.this)) {

					Intent intent_order_detail = new Intent(
							MyCollectionActivity.this,
							OrderDetailActivity.class);
					// the pull list view has a header row, so positions start at 1
					intent_order_detail.putExtra("orderid",
							list_mycollection.get(position-1).getId());
					startActivity(intent_order_detail);
					MobclickAgent.onEvent(MyCollectionActivity.this,
							"CollectionActivity", "detail_goods");
				} else {
					Toast.makeText(MyCollectionActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mAbTaskQueue = AbTaskQueue.getInstance();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Refresh task: starts over at page 1 and replaces the whole list with what comes back.
		final AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {

			public void update() {
				// Cleared before copying, so a refresh replaces rows instead of appending. With an
				// empty result the adapter shows nothing and empty_view takes over.
				list_mycollection.clear();
				if (list_mycollection_new != null
						&& list_mycollection_new.size() > 0) {
					list_mycollection.addAll(list_mycollection_new);
					adapter_mycollection.notifyDataSetChanged();
					list_mycollection_new.clear();
				} else {
					adapter_mycollection.notifyDataSetChanged();
					lv_mycollection.setEmptyView(empty_view);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				lv_mycollection.stopRefresh();
			}

			public void get() {
				try {
					pagenum1 = 1;
					list_mycollection_new = new ArrayList<Order>();
					getData();

				} catch (Exception e) {
					list_mycollection_new.clear();
					ToastUtil.show(MyCollectionActivity.this, "链接失败");
				}

			}
		};
		// Load-more task: appends the next page after the rows already shown.
		final AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener() {

			public void update() {
				if (list_mycollection_new != null
						&& list_mycollection_new.size() > 0) {
					list_mycollection.addAll(list_mycollection_new);
					adapter_mycollection.notifyDataSetChanged();
					list_mycollection_new.clear();
					dialog.dismiss();
				} else {
					// An empty page, including one left empty by a failed fetch, is treated as the
					// end of the list and shows a "no more" toast.
					Toast.makeText(MyCollectionActivity.this, "没有了", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				lv_mycollection.stopLoadMore();
			}

			public void get() {
				try {
					// Waits one second before fetching the next page.
					Thread.sleep(1000);
					pagenum1++;
					list_mycollection_new = new ArrayList<Order>();
					getData();
				} catch (Exception e) {
					list_mycollection_new.clear();
					// Undoes the increment so that the next load-more asks for the same page
					// again.
					pagenum1--;

				}

			}
		};

		lv_mycollection.setAbOnListViewListener(new AbOnListViewListener() {
			public void onRefresh() {
				mAbTaskQueue.execute(item1);

			}

			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});
		// Runs a full reload every time the activity starts, including when the user returns from
		// the detail screen.
		mAbTaskQueue.execute(item1);
	}
	
	private void getData() {
		// Example: with pagenum1 = 2 and user id 7, the URL is Consts.URL_Collect followed by
		// "Page=2&UserID=7".
		String result = WebUtitle.doGet(Consts.URL_Collect + "Page="+pagenum1 + "&UserID=" + user.getUserId());
		// A reply equal to "-5" is not parsed. It only shows the connection-failed toast and
		// leaves the staging list empty.
		if (result.equals("-5")) {
			ToastUtil.show(this, "链接失败");
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result");
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						// optString gives an empty string for a missing field, so partial rows
						// still become Order objects.
						String Id = jsonObjStr.optString("Id");
						String Title = jsonObjStr.optString("Title");
						String Tel = jsonObjStr.optString("Tel");
						String StartCity = jsonObjStr.optString("StartCity");
						String EndCity = jsonObjStr.optString("EndCity");
						String State = jsonObjStr.optString("State");
						String Remark = jsonObjStr.optString("Remark");
						String Addtime = jsonObjStr.optString("Addtime");
						Order order = new Order();
						order.setId(Id);
						order.setOrderTitle(Title);
						order.setOrderTel(Tel);
						order.setOrderStartCity(StartCity);
						order.setOrderEndCity(EndCity);
						order.setOrderState(State);
						order.setOrderRemark(Remark);
						order.setOrderAddtime(Addtime);
						list_mycollection_new.add(order);
					}
				} else {
					// Any result other than "success" adds no rows.
					ToastUtil.show(this, "链接失败");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				ToastUtil.show(this, "链接失败");
			}
		}
	}
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CollectionActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CollectionActivity");
		MobclickAgent.onPause(this);
	}

}
