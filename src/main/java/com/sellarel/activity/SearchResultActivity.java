/*
 * Shows the freight listings that match a route picked on an earlier screen, read as six province,
 * city and county extras from the launching intent, and lets the user page through them. onCreate
 * stores the route and the current user, then initview() builds the list and shows a progress
 * dialog. Each onStart sets up two queued tasks, a refresh and a load-more, and runs the refresh
 * once. Both tasks call search(), which fills the staging list list_look_search_new from the
 * server reply. Each task's update() then moves those orders into list_look_search, the list the
 * adapter shows.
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

/*搜索栏*/
public class SearchResultActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private AbPullListView lv_goods_search;
	private OrderAdapter adapter_search;
	private ProgressDialog dialog;
	private MyApp myApp;
	/**
	 * Static, so it is shared by every instance of this activity; onCreate replaces it with the
	 * application's current user, and the adapter and the item-click handler read it from there.
	 */
	static User user = null;
	/**
	 * These defaults are overwritten in onCreate; getStringExtra gives null for an extra the
	 * caller did not put.
	 */
	private String StartProvince = "", StartCity = "",StartCounty="", EndProvince ="", EndCity ="",EndCounty="";

	/**
	 * Backing list of the adapter; only the tasks' update() methods change it, always followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Order> list_look_search = null;
	/**
	 * Staging list: each task's get() makes a fresh one and search() appends parsed orders to it,
	 * after which update() copies and clears it.
	 */
	private ArrayList<Order> list_look_search_new = null;
	/**
	 * One-based page number sent to the server; refresh resets it to 1, load-more raises it and
	 * steps it back if the load throws.
	 */
	private int page = 1;
	private AbTaskQueue mAbTaskQueue = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置当前view
		setContentView(R.layout.activity_searchresult);

		/**
		 * 统计方法
		 */
		MobclickAgent.onEvent(this, "SearchResultActivity");

		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();

		StartProvince = getIntent().getStringExtra("StartProvince");
		StartCity = getIntent().getStringExtra("StartCity");
		StartCounty = getIntent().getStringExtra("StartCounty");
		EndProvince = getIntent().getStringExtra("EndProvince");
		EndCity = getIntent().getStringExtra("EndCity");
		EndCounty = getIntent().getStringExtra("EndCounty");
	
		initview();

	}

	private void initview() {

		// Shown before the first load. search() dismisses it once a reply or a failed connection
		// comes back.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		mAbTaskQueue = AbTaskQueue.getInstance();
		list_look_search = new ArrayList<Order>();

		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("小蜜蜂物流");

		lv_goods_search = (AbPullListView) findViewById(R.id.lv_goods_search);

		adapter_search = new OrderAdapter(SearchResultActivity.this,
				list_look_search, "goods", user);
		lv_goods_search.setAdapter(adapter_search);
		lv_goods_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A null user or an empty user id sends the user to login. Otherwise the state
				// code decides: "0" and "3" open UserInfoActivity with flag "1", "1" opens the
				// order detail, "2" and "4" only show a message, and any other value does nothing.
				if (user != null && !"".equals(user.getUserId())) {

					if ("0".equals(user.getState())) {
						Intent intent0 = new Intent(
								SearchResultActivity.this,
								UserInfoActivity.class);
						intent0.putExtra("flag", "1");
						startActivity(intent0);
						ToastUtil.show(SearchResultActivity.this, "完善个人信息后才能继续操作");
					} else if ("1".equals(user.getState())) {

						if (isNetWork(SearchResultActivity.this)) {

							Intent intent_order_detail = new Intent(
									SearchResultActivity.this,
									OrderDetailActivity.class);
							intent_order_detail.putExtra("sign", "liebiao");
							// The click position is reduced by one before indexing, so row 1 opens
							// the order at index 0.
							intent_order_detail.putExtra("orderid",
									list_look_search.get(position - 1)
											.getId());
							startActivity(intent_order_detail);

							/**
							 * 统计方法
							 */
							MobclickAgent.onEvent(SearchResultActivity.this,
									"SearchResultActivity", "detail_search");

						} else {
							Toast.makeText(SearchResultActivity.this, "网络异常", Toast.LENGTH_SHORT)
									.show();

						}

					} else if ("2".equals(user.getState())) {
						ToastUtil.show(SearchResultActivity.this,
								"您的信息正在审核中，审核通过后才能继续操作！");
					} else if ("3".equals(user.getState())) {
						Intent intent0 = new Intent(
								SearchResultActivity.this,
								UserInfoActivity.class);
						intent0.putExtra("flag", "1");
						startActivity(intent0);
						ToastUtil.show(SearchResultActivity.this,
								"您的信息未通过审核  请重新填写，谢谢！");
					} else if ("4".equals(user.getState())) {
						ToastUtil.show(SearchResultActivity.this,
								"您的帐号已被禁用，可致电客服！");
					}
		

				} else {

					// 跳转到登录界面
					Intent intent = new Intent(SearchResultActivity.this,
							LoginActivity.class);
					startActivity(intent);

				}
			}

		});

		iv_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The back arrow and the right title icon both just close the screen.
		switch (v.getId()) {

		case R.id.iv_back:

			finish();

			break;

		case R.id.iv_title_right:

			finish();

			break;

		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Track page view
		MobclickAgent.onPageStart("SearchResultActivity");

		// 友盟统计接口
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Track page view
		MobclickAgent.onPageEnd("SearchResultActivity");

		// 友盟统计接口
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStart() {
		// onStart runs every time the activity becomes visible again, so the two tasks and the
		// list listener are rebuilt and a fresh page-1 load runs on each return.
		super.onStart();
		// Activity在运行时调用

		AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {

			@Override
			public void update() {
				// The shown list is cleared before copying, so a refresh replaces rather than
				// appends, and an empty reply leaves the list empty with the "暂无数据" message.
				list_look_search.clear();
				if (list_look_search_new != null
						&& list_look_search_new.size() > 0) {
					list_look_search.addAll(list_look_search_new);
					adapter_search.notifyDataSetChanged();
					list_look_search_new.clear();
				} else {
					adapter_search.notifyDataSetChanged();
					Toast.makeText(SearchResultActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}
				// 停止刷新
				lv_goods_search.stopRefresh();

			}

			@Override
			public void get() {
				try {
					// Refresh always restarts at page 1, whatever pages were loaded before.
					page = 1;
					list_look_search_new = new ArrayList<Order>();

					search(StartProvince, StartCity,StartCounty, EndProvince, EndCity,EndCounty);

				} catch (Exception e) {
					// A failed refresh leaves the staging list empty, so update() clears the
					// screen and shows the no-data message.
					list_look_search_new.clear();
				}
			}
		};

		AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener() {

			@Override
			public void update() {
				if (list_look_search_new != null
						&& list_look_search_new.size() > 0) {
					// Load-more appends to the orders already shown instead of replacing them.
					list_look_search.addAll(list_look_search_new);
					adapter_search.notifyDataSetChanged();
					list_look_search_new.clear();
				} else {
					Toast.makeText(SearchResultActivity.this, "没有了", Toast.LENGTH_SHORT).show();
				}
				// 停止加载更多
				lv_goods_search.stopLoadMore();

			}

			@Override
			public void get() {

				try {
					// Pauses one second before requesting the next page.
					Thread.sleep(1000);
					page++;
					list_look_search_new = new ArrayList<Order>();
					
					search(StartProvince, StartCity,StartCounty, EndProvince, EndCity,EndCounty);

				} catch (Exception e) {

					list_look_search_new.clear();
					// Undoes the increment, so after a failed load-more the next attempt asks for
					// the same page again.
					page--;
				}

			}
		};

		// 设置监听器
		lv_goods_search.setAbOnListViewListener(new AbOnListViewListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh and load-more each queue their prepared task item on the shared
				// AbTaskQueue.
				mAbTaskQueue.execute(item1);
			}

			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}

		});

		// Starts the first page-1 load as soon as the screen starts.
		mAbTaskQueue.execute(item1);

	}

	// 请求货源
	private void search(String StartProvince, String StartCity,String StartCounty, String EndProvince,
			String EndCity,String EndCounty) {

		// Builds the GET query from page and the route. A city equal to "全部" is left out of the
		// query. For example, page 2 with StartCity "全部" and EndCity "B" gives
		// "?page=2&StartProvince=…&StartCounty=&EndProvince=…&EndCity=B&EndCounty=". The county
		// parameters are sent with no value in all four branches.
		String result = "";

		if ("全部".equals(StartCity) && !"全部".equals(EndCity)) {
			result = WebUtitle.doGet(Consts.URL_SourceSearch + "?page=" + page
					+ "&StartProvince=" + StartProvince
					+ "&StartCounty=" 
					+ "&EndProvince=" + EndProvince + "&EndCity="
					+ EndCity+"&EndCounty=");
		} else if (!"全部".equals(StartCity) && "全部".equals(EndCity)){
			result = WebUtitle.doGet(Consts.URL_SourceSearch + "?page=" + page
					+ "&StartProvince=" + StartProvince + "&StartCity="
					+ StartCity+"&StartCounty="+"&EndProvince=" + EndProvince
					+ "&EndCounty=");
		}else if ("全部".equals(StartCity) && "全部".equals(EndCity)){
			result = WebUtitle.doGet(Consts.URL_SourceSearch + "?page=" + page
					+ "&StartProvince=" + StartProvince +"&StartCounty="
					+ "&EndProvince=" + EndProvince
					+"&EndCounty=");
		}else{
			result = WebUtitle.doGet(Consts.URL_SourceSearch + "?page=" + page
					+ "&StartProvince=" + StartProvince + "&StartCity="
					+ StartCity+"&StartCounty="+"&EndProvince=" + EndProvince
					+ "&EndCity=" + EndCity+"&EndCounty=");
		}

		// "-5" is the reply value this code treats as a failed connection; the dialog is dismissed
		// here because this path skips the try/finally below.
		if (result.equals("-5")) {
			// 返回"-5"，请求失败
			ToastUtil.show(SearchResultActivity.this, "链接失败");
			if (dialog != null) {
				dialog.dismiss();
			}
		} else {
			// 返回不为“-5”，请求成功
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				// getString throws JSONException when "result" is absent, and getJSONArray does
				// the same when "info" is absent; both lead to the rethrow below.
				String recvstr = jsonObj1.getString("result");
				// 返回为success时解析货源列表
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					// An empty "info" array just falls through, with no message from here; the
					// calling task's update() reports the empty result.
					if (jsonArr.length() > 0) {

						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObjStr = jsonArr.optJSONObject(i);
							// optString returns "" for a missing key, so an order with absent
							// fields is still added, holding empty strings.
							String Id = jsonObjStr.optString("Id");
							String Title = jsonObjStr.optString("Title");
							String Tel = jsonObjStr.optString("Tel");
							String StartCity1 = jsonObjStr.optString("StartCity");
							String EndCity1 = jsonObjStr.optString("EndCity");
							String State = jsonObjStr.optString("State");
							String Remark = jsonObjStr.optString("Remark");
							String Addtime = jsonObjStr.optString("Addtime");
							String Pickuptime = jsonObjStr.optString("Pickuptime");

							Order order = new Order();

							order.setId(Id);
							order.setOrderTitle(Title);
							order.setOrderTel(Tel);
							order.setOrderStartCity(StartCity1);
							order.setOrderEndCity(EndCity1);
							order.setOrderState(State);
							order.setOrderRemark(Remark);
							order.setPickuptime(Pickuptime);
							order.setOrderAddtime(Addtime);
							list_look_search_new.add(order);

						}

						// Early return after filling the staging list; the finally block still
						// dismisses the dialog.
						return;

					}
				} else {
					// A parsed reply whose "result" is not "success" adds no orders and shows the
					// same message as a failed connection.
					ToastUtil.show(SearchResultActivity.this, "链接失败");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				// Escapes to the task's get(), so a failed load-more steps the page back.
				throw new RuntimeException(e);

			} finally {

				// Runs on success, on a non-success reply and on a parse error alike, so the
				// first-load dialog is closed on every parsed reply.
				if (dialog != null) {
					dialog.dismiss();
				}
			}

		}

	}

}
