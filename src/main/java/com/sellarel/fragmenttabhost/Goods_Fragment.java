/*
 * Drives the goods tab: a pull-to-refresh list of nearby orders and a search panel with recent
 * history, switched by two title tabs. onCreateView builds the views and picks the panel to show.
 * onStart wires two AbTaskQueue items, one that reloads page 1 and one that fetches the next page,
 * and runs the reload at once. Each item's get() fills list_look_new through getData(), and its
 * update() moves that data into list_look, refreshes the adapter and reports any error left in
 * msg. Search history lives in a DBManager database that is opened and closed around each access.
 */
package com.sellarel.fragmenttabhost;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.task.AbTaskQueue;
import com.ab.view.listener.AbOnListViewListener;
import com.ab.view.pullview.AbPullListView;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.LocationSourceActivity;
import com.sellarel.activity.LoginActivity;
import com.sellarel.activity.OrderDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.activity.SearchResultActivity;
import com.sellarel.activity.UserInfoActivity;
import com.sellarel.adapter.OrderAdapter_one;
import com.sellarel.db.DBManager;
import com.sellarel.entity.Order;
import com.sellarel.entity.Search;
import com.sellarel.entity.User;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.myapp.MyApp;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货源页面：附近货源列表、搜索、地图
 */
public class Goods_Fragment extends BaseFragment implements View.OnClickListener {

	private View root;
	//标题切换
	private TextView tv_goods_goods, tv_goods_shaixuan, tv_goods_map;
	//列表和搜索两部分
	private View ll_goods_tab1, ll_goods_tab2;
	private ImageView empty_view;
	private AbPullListView lv_goods_look;
	private OrderAdapter_one adapter_look;
	//数据源
	private ArrayList<Order> list_look = null;
	/**
	 * Staging list filled by getData(); update() moves its rows into list_look and clears it, so
	 * the adapter's list changes only in update().
	 */
	private ArrayList<Order> list_look_new = null;
	//搜索
	private EditText et_chufa, et_daoda;
	private ImageView iv_huhuan;
	private Button bt_search;
	private TextView tv_clear;
	/**
	 * The four history rows; their order matches indices 0 to 3 of list_search and the fill()
	 * calls in onClick.
	 */
	private LinearLayout[] ll_history;
	/**
	 * Last result of showHistory(); fill() reads it, so it stays null until the search panel has
	 * been shown.
	 */
	private List<Search> list_search = null;
	private DBManager mgr;

	private ProgressDialog dialog;
	/**
	 * Page sent to the server; refresh resets it to 1 and load-more adds 1, taking the step back
	 * if get() throws.
	 */
	private int page = 1;
	private AbTaskQueue mAbTaskQueue = null;
	/** 链接失败时在update()里提示 */
	private String msg = null;
	//全局变量
	public static User user = null;
	private MyApp myApp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.activity_goods, null);
		myApp = (MyApp) getActivity().getApplication();
		user = myApp.getCurrentUser();
		mgr = new DBManager(getActivity());
		initView();
		// 从标题栏搜索进入时显示搜索页
		if (HomeFragment.tab == 2) {
			showSearch();
			// Reset so the next creation opens on the list unless tab is set to 2 again.
			HomeFragment.tab = 0;
		} else {
			showList();
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Goods_Fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Goods_Fragment");
	}

	@Override
	public void onStart() {
		super.onStart();
		// 登录页返回后，抢单按钮用登录后的user
		OrderAdapter_one.user = user;
		// 1. 刷新
		final AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {
			@Override
			public void update() {
				// The dialog is dismissed before the isAdded check so it closes even when the
				// fragment has been detached.
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!isAdded()) {
					return;
				}
				// Refresh replaces the whole list; when nothing came back, the empty image is
				// attached as the list's empty view.
				list_look.clear();
				if (list_look_new != null && list_look_new.size() > 0) {
					list_look.addAll(list_look_new);
					list_look_new.clear();
				} else {
					lv_goods_look.setEmptyView(empty_view);
				}
				adapter_look.notifyDataSetChanged();
				showMsg();
				lv_goods_look.stopRefresh();
			}

			@Override
			public void get() {
				try {
					// Reset before the fetch so getData asks for the first page.
					page = 1;
					list_look_new = new ArrayList<Order>();
					getData();
				} catch (Exception e) {
					list_look_new.clear();
				}
			}
		};
		// 2. 加载更多
		final AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener() {
			@Override
			public void update() {
				if (!isAdded()) {
					return;
				}
				if (list_look_new != null && list_look_new.size() > 0) {
					list_look.addAll(list_look_new);
					adapter_look.notifyDataSetChanged();
					list_look_new.clear();
				} else if (msg == null) {
					Toast.makeText(getActivity(), "没有了", Toast.LENGTH_SHORT).show();
				}
				showMsg();
				lv_goods_look.stopLoadMore();
			}

			@Override
			public void get() {
				try {
					Thread.sleep(1000);
					// Incremented before the fetch and decremented in the catch; for example page
					// 3 becomes 4 and returns to 3 if an exception escapes getData.
					page = page + 1;
					list_look_new = new ArrayList<Order>();
					getData();
				} catch (Exception e) {
					list_look_new.clear();
					page = page - 1;
				}
			}
		};
		// A pull-down runs item1 and a pull-up runs item2.
		lv_goods_look.setAbOnListViewListener(new AbOnListViewListener() {

			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item1);
			}

			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});

		// Runs on every onStart, so coming back to this tab, for example after login, reloads page
		// 1.
		mAbTaskQueue.execute(item1);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Shown before any data is requested; item1's update() dismisses it.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		mAbTaskQueue = AbTaskQueue.getInstance();
		// Must exist before the adapter is built, since the adapter is given this same list
		// object.
		list_look = new ArrayList<Order>();

		tv_goods_goods = (TextView) root.findViewById(R.id.tv_goods_goods);
		tv_goods_shaixuan = (TextView) root.findViewById(R.id.tv_goods_shaixuan);
		tv_goods_map = (TextView) root.findViewById(R.id.tv_goods_map);
		ll_goods_tab1 = root.findViewById(R.id.ll_goods_tab1);
		ll_goods_tab2 = root.findViewById(R.id.ll_goods_tab2);
		empty_view = (ImageView) root.findViewById(R.id.empty_view);
		lv_goods_look = (AbPullListView) root.findViewById(R.id.lv_goods_look);

		adapter_look = new OrderAdapter_one(getActivity(), list_look, "goods", user);
		lv_goods_look.setAdapter(adapter_look);
		//列表距离底部的间距
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lv_goods_look.getLayoutParams();
		// A bottom margin equal to HomeFragment.tab_height keeps the list clear of that strip at
		// the bottom.
		params.setMargins(0, 0, 0, HomeFragment.tab_height);
		lv_goods_look.setLayoutParams(params);

		lv_goods_look.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// 第0行是下拉头
				if (position < 1 || position > list_look.size()) {
					return;
				}
				// List position 1 maps to index 0 of list_look, hence the minus one.
				detail(list_look.get(position - 1).getId());
			}
		});

		et_chufa = (EditText) root.findViewById(R.id.et_chufa);
		et_daoda = (EditText) root.findViewById(R.id.et_daoda);
		iv_huhuan = (ImageView) root.findViewById(R.id.iv_huhuan);
		bt_search = (Button) root.findViewById(R.id.bt_search);
		tv_clear = (TextView) root.findViewById(R.id.tv_clear);
		ll_history = new LinearLayout[] {
				(LinearLayout) root.findViewById(R.id.ll_goods_tab1_searchh_add1),
				(LinearLayout) root.findViewById(R.id.ll_goods_tab1_searchh_add2),
				(LinearLayout) root.findViewById(R.id.ll_goods_tab1_searchh_add3),
				(LinearLayout) root.findViewById(R.id.ll_goods_tab1_searchh_add4) };

		tv_goods_goods.setOnClickListener(this);
		tv_goods_shaixuan.setOnClickListener(this);
		tv_goods_map.setOnClickListener(this);
		iv_huhuan.setOnClickListener(this);
		bt_search.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
		for (int i = 0; i < ll_history.length; i++) {
			ll_history[i].setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_goods_goods:
				showList();
				MobclickAgent.onEvent(getActivity(), "Goods_Fragment", "goods");
				break;
			case R.id.tv_goods_shaixuan:
				showSearch();
				MobclickAgent.onEvent(getActivity(), "Goods_Fragment", "search");
				break;
			case R.id.tv_goods_map:
				if (isNetWork(getActivity())) {
					Intent intent_map = new Intent(getActivity(), LocationSourceActivity.class);
					startActivity(intent_map);
					MobclickAgent.onEvent(getActivity(), "Goods_Fragment", "map");
				} else {
					Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_huhuan:
				// Swaps the two fields through a copy of the departure text.
				String chufa = et_chufa.getText().toString();
				et_chufa.setText(et_daoda.getText().toString());
				et_daoda.setText(chufa);
				break;
			case R.id.bt_search:
				search();
				break;
			case R.id.tv_clear:
				try {
					// Deletes every stored search, then redraws the history, which hides all four
					// rows.
					mgr.openDatabase();
					mgr.DeleteSearch();
				} catch (Exception e) {
					mgr.closeDB();
				}
				if (mgr != null) {
					mgr.closeDB();
				}
				showHistory();
				break;
			// Each history row passes its own index to fill().
			case R.id.ll_goods_tab1_searchh_add1:
				fill(0);
				break;
			case R.id.ll_goods_tab1_searchh_add2:
				fill(1);
				break;
			case R.id.ll_goods_tab1_searchh_add3:
				fill(2);
				break;
			case R.id.ll_goods_tab1_searchh_add4:
				fill(3);
				break;
			default:
				break;
		}
	}

	/**
	 * @Description 显示货源列表
	 */
	private void showList() {
		tv_goods_goods.setBackgroundResource(R.color.bee_yellow);
		tv_goods_shaixuan.setBackgroundResource(R.color.bee_grey);
		ll_goods_tab1.setVisibility(View.GONE);
		ll_goods_tab2.setVisibility(View.VISIBLE);
	}

	/**
	 * @Description 显示搜索页
	 */
	private void showSearch() {
		tv_goods_goods.setBackgroundResource(R.color.bee_grey);
		tv_goods_shaixuan.setBackgroundResource(R.color.bee_yellow);
		ll_goods_tab1.setVisibility(View.VISIBLE);
		ll_goods_tab2.setVisibility(View.GONE);
		showHistory();
	}

	/**
	 * @Description 最近四条搜索记录
	 */
	private void showHistory() {
		// Cleared first so a failed query leaves no old records for fill() to use.
		list_search = null;
		try {
			mgr.openDatabase();
			list_search = mgr.checkAllSearch();
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
		// Rows beyond the number of records are hidden; for example with two stored searches rows
		// 0 and 1 show and rows 2 and 3 are GONE.
		for (int i = 0; i < ll_history.length; i++) {
			if (list_search != null && i < list_search.size()) {
				((TextView) ll_history[i].findViewById(R.id.tv_chufa)).setText(list_search.get(i).getChufa());
				((TextView) ll_history[i].findViewById(R.id.tv_daoda)).setText(list_search.get(i).getDaoda());
				ll_history[i].setVisibility(View.VISIBLE);
			} else {
				ll_history[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @Description 点击搜索记录填入搜索框
	 */
	private void fill(int i) {
		// The index is checked so a click on a row with no record does nothing.
		if (list_search != null && i < list_search.size()) {
			et_chufa.setText(list_search.get(i).getChufa());
			et_daoda.setText(list_search.get(i).getDaoda());
		}
	}

	/**
	 * @Description 搜索：输入"省 市"，只有省时为全部城市
	 */
	private void search() {
		String chufa = et_chufa.getText().toString().trim();
		String daoda = et_daoda.getText().toString().trim();
		// Both fields must be non-blank after trimming.
		if ("".equals(chufa) || "".equals(daoda)) {
			Toast.makeText(getActivity(), "请输入出发地和到达地", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			mgr.openDatabase();
			// The search is saved and the history redrawn before the results screen opens.
			mgr.insertSearch(chufa, daoda);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
		showHistory();
		// Each field is split on whitespace into province and city; for example "A B" sends
		// province A and city B, "A" alone sends city "全部", and words after the second are
		// ignored.
		String[] start = chufa.split("\\s+");
		String[] end = daoda.split("\\s+");
		Intent intent_search = new Intent(getActivity(), SearchResultActivity.class);
		intent_search.putExtra("StartProvince", start[0]);
		intent_search.putExtra("StartCity", start.length > 1 ? start[1] : "全部");
		intent_search.putExtra("StartCounty", "");
		intent_search.putExtra("EndProvince", end[0]);
		intent_search.putExtra("EndCity", end.length > 1 ? end[1] : "全部");
		intent_search.putExtra("EndCounty", "");
		startActivity(intent_search);
		MobclickAgent.onEvent(getActivity(), "Goods_Fragment", "search_go");
	}

	/**
	 * @Description 货源详情，需要登录并通过审核
	 */
	private void detail(String orderid) {
		// Needs a user with a non-empty id; otherwise the login screen opens.
		if (user != null && !"".equals(user.getUserId())) {
			// State "0" asks for profile details, "1" opens the order if online, "2" means under
			// review, "3" asks to refill the profile, "4" means disabled; any other value does
			// nothing.
			if ("0".equals(user.getState())) {
				Intent intent0 = new Intent(getActivity(), UserInfoActivity.class);
				intent0.putExtra("flag", "1");
				startActivity(intent0);
				ToastUtil.show(getActivity(), "完善个人信息后才能继续操作");
			} else if ("1".equals(user.getState())) {
				if (isNetWork(getActivity())) {
					Intent intent_order_detail = new Intent(getActivity(), OrderDetailActivity.class);
					intent_order_detail.putExtra("sign", "liebiao");
					intent_order_detail.putExtra("orderid", orderid);
					startActivity(intent_order_detail);
					MobclickAgent.onEvent(getActivity(), "Goods_Fragment", "detail_goods");
				} else {
					Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
				}
			} else if ("2".equals(user.getState())) {
				ToastUtil.show(getActivity(), "您的信息正在审核中，审核通过后才能继续操作！");
			} else if ("3".equals(user.getState())) {
				Intent intent0 = new Intent(getActivity(), UserInfoActivity.class);
				intent0.putExtra("flag", "1");
				startActivity(intent0);
				ToastUtil.show(getActivity(), "您的信息未通过审核  请重新填写，谢谢！");
			} else if ("4".equals(user.getState())) {
				ToastUtil.show(getActivity(), "您的帐号已被禁用，可致电客服！");
			}
		} else {
			// 跳转到登录界面
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * @Description 在主线程提示get()里记下的错误
	 */
	private void showMsg() {
		// Shows msg and then clears it, so each error is reported once.
		if (msg != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			msg = null;
		}
	}

	/**
	 * @Description 获取司机附近的货源
	 */
	private void getData() {
		// Builds the request from page and the location in HomeFragment.lat and lng; it writes
		// only list_look_new and msg, leaving the adapter's list to update().
		String result = WebUtitle.doGet(Consts.URL_SourceList + "&page=" + page
				+ "&lat=" + HomeFragment.lat + "&lng=" + HomeFragment.lng);
		// A "-5" reply is reported as a connection failure.
		if (result.equals("-5")) {
			msg = "链接失败";
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result");
				// Only a "success" result is parsed; each entry of "info" becomes an Order, with
				// absent fields read as empty strings by optString.
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						String Id = jsonObjStr.optString("Id");
						String Title = jsonObjStr.optString("Title");
						String Tel = jsonObjStr.optString("Tel");
						String StartCity = jsonObjStr.optString("StartCity");
						String EndCity = jsonObjStr.optString("EndCity");
						String State = jsonObjStr.optString("State");
						String Remark = jsonObjStr.optString("Remark");
						String Addtime = jsonObjStr.optString("Addtime");
						String Pickuptime = jsonObjStr.optString("Pickuptime");
						String Weight = jsonObjStr.optString("Weight");//OrderAdapter_one显示重量

						Order order = new Order();
						order.setId(Id);
						order.setOrderTitle(Title);
						order.setOrderTel(Tel);
						order.setOrderStartCity(StartCity);
						order.setOrderEndCity(EndCity);
						order.setOrderState(State);
						order.setOrderRemark(Remark);
						order.setPickuptime(Pickuptime);
						order.setOrderAddtime(Addtime);
						order.setOrderWeight(Weight);
						list_look_new.add(order);
					}
				} else {
					msg = "链接失败";
				}
			} catch (JSONException ex) {
				System.out.println("JSON异常：" + ex.getMessage());
			}
		}
	}

}
