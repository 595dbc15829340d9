/*
 * Shows a user's orders in two switchable lists, current and history, each drawn by an
 * OrderAdapter over an ArrayList filled from a web service. onCreateView inflates the layout,
 * builds views and adapters through initView and selects the current tab. onStart then defines
 * queued tasks: each task's get() step fetches JSON into a staging list, and its update() step
 * moves that list into the displayed one and refreshes the adapter. History paging is tracked by
 * pagenumls. If no user is logged in, a login prompt appears instead of loading, and activity
 * results for login and order detail update user and the current list.
 */
package com.sellarel.fragmenttabhost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.task.AbTaskQueue;
import com.ab.view.listener.AbOnListViewListener;
import com.ab.view.pullview.AbPullListView;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.LoginActivity;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.myapp.MyApp;
import com.sellarel.activity.OrderDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.adapter.OrderAdapter;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the two tab labels can share the onClick switch below.
 */
public class Order_Fragment extends BaseFragment implements View.OnClickListener {


	private View root;
	private TextView tv_order_dangqian, tv_order_lishi;
	private FrameLayout fl_order_dangqian, fl_order_lishi;
	/**
	 * Shown by initView as soon as the view is built, and dismissed by the refresh, load-more and
	 * current-order paths, or when no user is logged in.
	 */
	private ProgressDialog dialog;
	private ImageView empty_view_dq, empty_view_ls;
	//适配器
	private OrderAdapter adapter_dq, adapter_ls;
	//数据源
	private ArrayList<Order> list_dangqian = null;
	/**
	 * Staging list: each task's get() step creates a new list here, getDataDq appends to it, and
	 * update() copies it into list_dangqian and then clears it.
	 */
	private ArrayList<Order> list_dangqian_new = null;
	private ArrayList<Order> list_lishi = null;
	/**
	 * Staging list for history pages, filled by getDataLs and drained into list_lishi by the
	 * history update() steps.
	 */
	private ArrayList<Order> list_lishi_new = null;
	//控件
	private AbPullListView lv_order_dangqian, lv_order_lishi;
	/**
	 * Page number sent as the page parameter. Refresh resets it to 1, load more increments it, and
	 * a failed load more decrements it again; after two successful load-mores it is 3, so the
	 * request asks for page=3.
	 */
	private int pagenumls = 1; //历史订单页码
	private AbTaskQueue mAbTaskQueue = null;
	//全局变量
	static User user = null;
	private MyApp myApp;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.activity_order, null);
		myApp = (MyApp) getActivity().getApplication();
		// Read before initView because both adapters receive user as a constructor argument.
		user = myApp.getCurrentUser();
		//初始控件
		initView();
		//默认显示当前订单
		showdq();
		return root;

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Order_Fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Order_Fragment");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-read on every start so the login check below sees the latest user from MyApp.
		user = myApp.getCurrentUser();
		// 1. 历史
		final AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {
			@Override
			public void update() {
				// Refresh replaces rather than appends: the displayed list is cleared first, so an
				// empty or failed fetch leaves it empty and shows empty_view_ls.
				list_lishi.clear();
				if (list_lishi_new != null && list_lishi_new.size() > 0) {
					list_lishi.addAll(list_lishi_new);
					adapter_ls.notifyDataSetChanged();
					list_lishi_new.clear();
				} else {
					lv_order_lishi.setEmptyView(empty_view_ls);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				// Ends the pull-to-refresh indicator whether or not data arrived.
				lv_order_lishi.stopRefresh();

			}

			@Override
			public void get() {
				// 下拉刷新的时候，更新数据
				try {
					// A refresh always restarts paging at page 1.
					pagenumls = 1;
					list_lishi_new = new ArrayList<Order>();
					getDataLs();// 获取历史数据

				} catch (Exception e) {
					// On an exception the partial staging list is emptied, so update() treats the
					// refresh as returning no data.
					list_lishi_new.clear();
				}
			}
		};
		// 2. 历史加载更多
		final AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener() {
			@Override
			public void update() {
				// Load more appends without clearing; if the next page yielded no orders, a toast
				// says there are none left.
				if (list_lishi_new != null && list_lishi_new.size() > 0) {

					list_lishi.addAll(list_lishi_new);
					adapter_ls.notifyDataSetChanged();
					list_lishi_new.clear();

					if (dialog != null) {
						dialog.dismiss();
					}

				} else {
					Toast.makeText(getActivity(), "没有了", Toast.LENGTH_SHORT).show();
				}
				lv_order_lishi.stopLoadMore();
			}

			@Override
			public void get() {
				try {
					// Waits one second before fetching the next page.
					Thread.sleep(1000);
					pagenumls = pagenumls + 1;
					list_lishi_new = new ArrayList<Order>();
					getDataLs();
				} catch (Exception e) {
					list_lishi_new.clear();
					// Rolls the page number back so the next load more asks for the same page
					// again.
					pagenumls = pagenumls - 1;
				}
			}
		};
		// 设置监听
		lv_order_lishi.setAbOnListViewListener(new AbOnListViewListener() {

			@Override
			public void onRefresh() {
				// Pull-down runs the history refresh task; reaching the end of the list runs the
				// history load-more task.
				mAbTaskQueue.execute(item1);
			}

			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});
		// 3.当前
		final AbTaskItem item3 = new AbTaskItem();
		item3.listener = new AbTaskListener() {
			@Override
			public void update() {
				// Same replace-then-fill pattern as the history refresh, using empty_view_dq when
				// no current order came back.
				list_dangqian.clear();
				if (list_dangqian_new != null && list_dangqian_new.size() > 0) {
					list_dangqian.addAll(list_dangqian_new);
					adapter_dq.notifyDataSetChanged();
					list_dangqian_new.clear();
				} else {
					lv_order_dangqian.setEmptyView(empty_view_dq);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				lv_order_dangqian.stopRefresh();

			}

			@Override
			public void get() {
				// 下拉刷新的时候，更新数据
				try {
					// Current orders are not paged; getDataDq adds at most one order to this list.
					list_dangqian_new = new ArrayList<Order>();
					getDataDq();// 当前订单
				} catch (Exception e) {
					list_dangqian_new.clear();
				}
			}
		};
		// 4. 当前加载更多
		final AbTaskItem item4 = new AbTaskItem();
		item4.listener = new AbTaskListener() {
			@Override
			public void update() {
				if (list_dangqian_new != null && list_dangqian_new.size() > 0) {

					list_dangqian.addAll(list_dangqian_new);
					adapter_dq.notifyDataSetChanged();
					list_dangqian_new.clear();

					if (dialog != null) {
						dialog.dismiss();
					}

				} else {
					Toast.makeText(getActivity(), "没有了", Toast.LENGTH_SHORT).show();
				}
				lv_order_dangqian.stopLoadMore();
			}

			@Override
			public void get() {
				try {
					list_dangqian_new = new ArrayList<Order>();
					getDataDq();
				} catch (Exception e) {
					list_dangqian_new.clear();
				}
			}
		};
		// 设置监听
		lv_order_dangqian.setAbOnListViewListener(new AbOnListViewListener() {

			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item3);
			}

			@Override
			public void onLoadMore() {
				// Load more on the current list fetches nothing and only stops the loading
				// indicator.
				lv_order_dangqian.stopLoadMore();
			}
		});

		//判断是否登陆
		if (user != null && !"".equals(user.getUserId())) {
			mAbTaskQueue.execute(item1);
			mAbTaskQueue.execute(item3);
		} else {
			// Without a user nothing is fetched, so the dialog shown by initView must be closed
			// here before the login prompt.
			if (dialog != null) {
				dialog.dismiss();
			}
			loginlog();//弹出登陆框
		}
	}


	/**
	 * 初始化图层控件
	 */
	private void initView() {
		//初始化进度框
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);//点击屏幕以外不让消失
		// Shown immediately; touching outside it does not dismiss it.
		dialog.show();
		mAbTaskQueue = AbTaskQueue.getInstance();
		//初始化数组
		list_dangqian = new ArrayList<Order>();
		list_lishi = new ArrayList<Order>();
		//控件
		fl_order_dangqian = (FrameLayout) root.findViewById(R.id.fl_order_dangqian);
		fl_order_lishi = (FrameLayout) root.findViewById(R.id.fl_order_lishi);

		empty_view_dq = (ImageView) root.findViewById(R.id.empty_view_dq);
		empty_view_ls = (ImageView) root.findViewById(R.id.empty_view_ls);
		lv_order_dangqian = (AbPullListView) root.findViewById(R.id.lv_order_dangqian);
		lv_order_lishi = (AbPullListView) root.findViewById(R.id.lv_order_lishi);
		//给adapter绑定数据
		adapter_dq = new OrderAdapter(getActivity(), list_dangqian, "order_dangqian", user);//当前订单
		adapter_ls = new OrderAdapter(getActivity(), list_lishi, "order_lishi", user);//历史订单
		lv_order_dangqian.setAdapter(adapter_dq);
		lv_order_lishi.setAdapter(adapter_ls);

		//设置列表距离底部的间距
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) lv_order_dangqian.getLayoutParams();
		// Adds a bottom margin of HomeFragment.tab_height to each list.
		params1.setMargins(0, 0, 0, HomeFragment.tab_height);
		lv_order_dangqian.setLayoutParams(params1);

		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) lv_order_lishi.getLayoutParams();
		params2.setMargins(0, 0, 0, HomeFragment.tab_height);
		lv_order_lishi.setLayoutParams(params2);

		lv_order_dangqian.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Opens the detail screen only when isNetWork reports a connection; otherwise it
				// shows a toast.
				if(isNetWork(getActivity())){
					//订单跳转详情页传递 order_id
					Intent intent_order_detail = new Intent(getActivity(), OrderDetailActivity.class);
					intent_order_detail.putExtra("sign", "wode");
					// The list index is position minus one, so a tap at position 1 opens the first
					// order in list_dangqian.
					intent_order_detail.putExtra("orderid", list_dangqian.get(position-1).getId()); //当前order_id传递
					intent_order_detail.putExtra("quxiao","quxiao");
					// Request code 100 lets onActivityResult clear the current list when the
					// detail screen returns RESULT_OK; history details below use startActivity and
					// return no result.
					startActivityForResult(intent_order_detail, 100);
					MobclickAgent.onEvent(getActivity(), "Order_Fragment", "detail_dangqian");
				} else {
					//没有网络
					Toast.makeText(getActivity(),"网络异常", Toast.LENGTH_SHORT).show();
				}

			}
		});

		lv_order_lishi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				if(isNetWork(getActivity())){
					//订单跳转详情页传递 order_id
					Intent intent_order_detail = new Intent(getActivity(), OrderDetailActivity.class);
					intent_order_detail.putExtra("sign", "wode");
					intent_order_detail.putExtra("orderid", list_lishi.get(position-1).getId()); //历史订单的order_id传递
					startActivity(intent_order_detail);
					MobclickAgent.onEvent(getActivity(), "Order_Fragment", "detail_history");
				} else {
					//没有网络
					Toast.makeText(getActivity(),"网络异常", Toast.LENGTH_SHORT).show();
				}

			}
		});
		//初始化控件
		tv_order_dangqian = (TextView) root.findViewById(R.id.tv_order_dangqian);
		tv_order_lishi = (TextView) root.findViewById(R.id.tv_order_lishi);
		//控件绑定事件
		tv_order_dangqian.setOnClickListener(this);
		tv_order_lishi.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_order_dangqian:
				showdq();
				MobclickAgent.onEvent(getActivity(), "Order_Fragment", "order_dangqian");
				break;
			case R.id.tv_order_lishi:
				showls();
				MobclickAgent.onEvent(getActivity(), "Order_Fragment", "order_history");
				break;
			default:
				break;
		}
	}

	/**
	 * @Description 显示当前订单
	 */
	private void showdq() {
		// Colors the selected tab yellow and the other grey, and shows only the matching frame.
		tv_order_dangqian.setBackgroundResource(R.color.bee_yellow);
		tv_order_lishi.setBackgroundResource(R.color.bee_grey);
		fl_order_dangqian.setVisibility(View.VISIBLE);
		fl_order_lishi.setVisibility(View.GONE);

	}

	/**
	 * @Description 显示历史订单
	 */
	private void showls() {
		tv_order_dangqian.setBackgroundResource(R.color.bee_grey);
		tv_order_lishi.setBackgroundResource(R.color.bee_yellow);
		fl_order_dangqian.setVisibility(View.GONE);
		fl_order_lishi.setVisibility(View.VISIBLE);
	}

	/**
	 * @Description 获取历史订单数据
	 */
	private void getDataLs() {
		// Builds the history URL from the page and UserId query parameters; a reply of "-5" from
		// doGet is reported as a connection failure.
		String result = WebUtitle.doGet(Consts.URL_LISHI + "page=" + pagenumls + "&UserId=" + user.getUserId());
		if (result.equals("-5")) {
			ToastUtil.show(getActivity(), "链接失败");
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result");
				// Only a result of "success" is parsed; each element of the info array becomes one
				// Order appended to list_lishi_new.
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						//json 字符串处理
						String Id = jsonObjStr.optString("Id");
						String Title = jsonObjStr.optString("Title");//订单标题
						String Tel = jsonObjStr.optString("Tel");
						String StartCity = jsonObjStr.optString("StartCity");
						String EndCity = jsonObjStr.optString("EndCity");
						String State = jsonObjStr.optString("State");
						String Remark = jsonObjStr.optString("Remark");
						String Addtime = jsonObjStr.optString("Addtime");
						String picktime = jsonObjStr.optString("Pickuptime");//上门时间
						String Weight = jsonObjStr.optString("Weight");//货物重量

						//封装订单
						Order order = new Order();
						order.setId(Id);
						order.setOrderTitle(Title);
						order.setOrderTel(Tel);
						order.setPickuptime(picktime);
						order.setOrderStartCity(StartCity);
						order.setOrderEndCity(EndCity);
						order.setOrderState(State);
						order.setOrderWeight(Weight);
						order.setOrderRemark(Remark);
						order.setOrderAddtime(Addtime);

						//塞进数组
						list_lishi_new.add(order);
					}

				} else {
					//result不是success
					ToastUtil.show(getActivity(), "链接失败");
				}
			} catch (JSONException ex) {
				//打印异常
				System.out.println("JSON异常：" + ex.getMessage());
				// Parse errors get the same message as a failed request; orders appended before
				// the error stay in list_lishi_new, because the exception is caught here and not
				// in get().
				ToastUtil.show(getActivity(), "链接失败");
			}
		}
	}

	/**
	 * @Description 获取当前订单数据
	 */
	private void getDataDq() {
		//获取用户id user
		String result = WebUtitle.doGet(Consts.URL_DANGQIAN + user.getUserId());
		// This endpoint takes the user id appended directly to Consts.URL_DANGQIAN, and the reply
		// is read as a single order object rather than an array.
		if (result.equals("-5")) {
			ToastUtil.show(getActivity(), "链接失败");
		} else {
			try {
				JSONObject jsonObjStr = new JSONObject(result);
				// getString throws when result is missing, which sends control to the catch; the
				// returned value itself is not used.
				jsonObjStr.getString("result");//返回的结果
				//json 字符串处理
				String Id = jsonObjStr.optString("Id");
				String Title = jsonObjStr.optString("Title");//订单标题
				String Tel = jsonObjStr.optString("Tel");//货主电话
				String StartCity = jsonObjStr.optString("StartCity");//起点城市
				String EndCity = jsonObjStr.optString("EndCity");//结束城市
				String State = jsonObjStr.optString("State");//订单状态
				String Remark = jsonObjStr.optString("Remark");//备注
				String Addtime = jsonObjStr.optString("Addtime");//货源添加时间
				String picktime = jsonObjStr.optString("Pickuptime");//上门取货时间
				String Weight = jsonObjStr.optString("Weight");//货物重量

				//封装订单
				Order order = new Order();
				order.setId(Id);
				order.setOrderTitle(Title);//订单标题
				order.setPickuptime(picktime);//上门时间
				order.setOrderTel(Tel);//货主电话
				order.setOrderStartCity(StartCity);//起点城市
				order.setOrderEndCity(EndCity);//结束城市
				order.setOrderState(State);//订单状态
				order.setOrderRemark(Remark);//备注
				order.setOrderWeight(Weight);//货物重
				order.setOrderAddtime(Addtime);//货源添加时间

				// An empty Id means there is no current order, so nothing is added and update()
				// shows empty_view_dq.
				if (!"".equals(Id)) {
					//塞进数组
					list_dangqian_new.add(order);
				}
			} catch (JSONException ex) {
				//打印异常
				System.out.println("JSON异常：" + ex.getMessage());
				ToastUtil.show(getActivity(), "链接失败");
			} finally {
				// The finally step closes the progress dialog after every parse attempt, including
				// when no order was found.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
	}

	/**
	 * @Description 登录
	 */
	private void loginlog() {
		// Asks whether to log in; confirming opens LoginActivity, and cancelling just closes the
		// prompt. Both choices are logged as events.
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(
				getActivity());
		alertbBuilder
				.setTitle("提示")
				.setMessage("是否登录？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								Intent intent_login = new Intent(getActivity(),
										LoginActivity.class);
								// Request code 99 makes onActivityResult re-read the user after
								// the login screen closes.
								startActivityForResult(intent_login, 99);
								MobclickAgent.onEvent(getActivity(), "Home_Fragment", "login_1");
							}

						}
				)
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								MobclickAgent.onEvent(getActivity(), "Home_Fragment", "login_0");
							}
						}
				)
				.create();
		alertbBuilder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 99:
				//判断用户是不是点登录了
				if (myApp.getCurrentUser() != null) {
					user = myApp.getCurrentUser();
				}
				break;
			case 100:
				if (resultCode == Activity.RESULT_OK) {
					// Empties the current list in place and redraws the adapter; nothing is
					// fetched again here.
					list_dangqian.clear();
					adapter_dq.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}

}
