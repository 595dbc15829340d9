/*
 * Drives the platform tab: a pull-to-refresh list of orders filtered by optional start and end
 * cities. onStart builds a refresh task, kept in a field so the search button can rerun it, and a
 * load-more task, binds them to the list's pull gestures and runs the refresh. Each task's get()
 * downloads a page into list_pingtai_new through getData(), and update() moves it into
 * list_pingtai, the list the adapter shows, then reports any error left in msg. The filter fields
 * are read only when the search button is pressed, so edits take effect on the next search.
 */
package com.sellarel.fragmenttabhost;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.task.AbTaskQueue;
import com.ab.view.listener.AbOnListViewListener;
import com.ab.view.pullview.AbPullListView;
import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.PingtaiDetailActivity;
import com.sellarel.activity.R;
import com.sellarel.adapter.OrderPingTaiAdapter;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.myapp.MyApp;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台页面：平台信息列表，按起点终点筛选
 */
public class Pingtai_Fragment extends BaseFragment implements View.OnClickListener {

	private View root;
	private AbPullListView lv_pingtai;
	private OrderPingTaiAdapter adapter_pingtai;
	//数据源
	private ArrayList<Order> list_pingtai = null;
	/**
	 * Staging list filled by getData(); update() moves its rows into list_pingtai and clears it.
	 */
	private ArrayList<Order> list_pingtai_new = null;
	//筛选
	private EditText tv_qidian, tv_zhongdian;
	private TextView tv_search;
	/**
	 * Filters sent by getData(); empty means no filter. Only the search button changes them, so
	 * later refreshes and load-more keep the last search.
	 */
	private String StartCity = "", EndCity = "";

	private ProgressDialog dialog;
	/**
	 * Page sent to the server; refresh resets it to 1 and load-more adds 1, taking the step back
	 * if get() throws.
	 */
	private int page = 1;
	private AbTaskQueue mAbTaskQueue = null;
	/**
	 * A field so onClick can rerun it; it is null until onStart has run.
	 */
	private AbTaskItem item1;
	/** 链接失败时在update()里提示 */
	private String msg = null;
	private User user = null;
	private MyApp myApp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.activity_pingtai, null);
		myApp = (MyApp) getActivity().getApplication();
		user = myApp.getCurrentUser();
		initView();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Pingtai_Fragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Pingtai_Fragment");
	}

	@Override
	public void onStart() {
		super.onStart();
		// 1. 刷新
		item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {
			@Override
			public void update() {
				// Dismissed before the isAdded check so the dialog closes even when the fragment
				// has been detached.
				if (dialog != null) {
					dialog.dismiss();
				}
				if (!isAdded()) {
					return;
				}
				// Refresh replaces the whole list; "暂无数据" appears only when nothing came back and
				// no error is pending.
				list_pingtai.clear();
				if (list_pingtai_new != null && list_pingtai_new.size() > 0) {
					list_pingtai.addAll(list_pingtai_new);
					list_pingtai_new.clear();
				} else if (msg == null) {
					Toast.makeText(getActivity(), "暂无数据", Toast.LENGTH_SHORT).show();
				}
				adapter_pingtai.notifyDataSetChanged();
				showMsg();
				lv_pingtai.stopRefresh();
			}

			@Override
			public void get() {
				try {
					// Reset before the fetch so a refresh or a new search starts from the first
					// page.
					page = 1;
					list_pingtai_new = new ArrayList<Order>();
					getData();
				} catch (Exception e) {
					list_pingtai_new.clear();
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
				if (list_pingtai_new != null && list_pingtai_new.size() > 0) {
					list_pingtai.addAll(list_pingtai_new);
					adapter_pingtai.notifyDataSetChanged();
					list_pingtai_new.clear();
				} else if (msg == null) {
					Toast.makeText(getActivity(), "没有了", Toast.LENGTH_SHORT).show();
				}
				showMsg();
				lv_pingtai.stopLoadMore();
			}

			@Override
			public void get() {
				try {
					Thread.sleep(1000);
					// Incremented before the fetch and decremented in the catch; for example page
					// 2 becomes 3 and returns to 2 if an exception escapes getData.
					page = page + 1;
					list_pingtai_new = new ArrayList<Order>();
					getData();
				} catch (Exception e) {
					list_pingtai_new.clear();
					page = page - 1;
				}
			}
		};
		lv_pingtai.setAbOnListViewListener(new AbOnListViewListener() {

			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item1);
			}

			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});

		// Runs on every onStart, so the list reloads each time the tab becomes visible.
		mAbTaskQueue.execute(item1);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		mAbTaskQueue = AbTaskQueue.getInstance();
		// Must exist before the adapter is built, since the adapter is given this same list
		// object.
		list_pingtai = new ArrayList<Order>();

		tv_qidian = (EditText) root.findViewById(R.id.tv_qidian);
		tv_zhongdian = (EditText) root.findViewById(R.id.tv_zhongdian);
		tv_search = (TextView) root.findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);

		lv_pingtai = (AbPullListView) root.findViewById(R.id.lv_pingtai);
		adapter_pingtai = new OrderPingTaiAdapter(getActivity(), list_pingtai, user);
		lv_pingtai.setAdapter(adapter_pingtai);
		//列表距离底部的间距
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lv_pingtai.getLayoutParams();
		// A bottom margin equal to HomeFragment.tab_height keeps the list clear of that strip at
		// the bottom.
		params.setMargins(0, 0, 0, HomeFragment.tab_height);
		lv_pingtai.setLayoutParams(params);

		lv_pingtai.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// 第0行是下拉头
				if (position < 1 || position > list_pingtai.size()) {
					return;
				}
				Intent intent = new Intent(getActivity(), PingtaiDetailActivity.class);
				// List position 1 maps to index 0 of list_pingtai, hence the minus one.
				intent.putExtra("orderid", list_pingtai.get(position - 1).getId());
				startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "Pingtai_Fragment", "detail");
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_search:
				// Trimmed values replace the filters; the dialog is shown again and the refresh
				// task reruns, which also resets page to 1.
				StartCity = tv_qidian.getText().toString().trim();
				EndCity = tv_zhongdian.getText().toString().trim();
				if (dialog != null) {
					dialog.show();
				}
				mAbTaskQueue.execute(item1);
				MobclickAgent.onEvent(getActivity(), "Pingtai_Fragment", "search");
				break;
			default:
				break;
		}
	}

	/**
	 * @Description 在主线程提示get()里记下的错误
	 */
	private void showMsg() {
		if (msg != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			msg = null;
		}
	}

	/**
	 * @Description 获取平台信息，填了起点或终点时按其筛选
	 */
	private void getData() {
		// The page number follows Consts.URL_PingtaiList directly; for example page 2 with start
		// city X appends "2&StartCity=X".
		String url = Consts.URL_PingtaiList + page;
		if (!"".equals(StartCity)) {
			url = url + "&StartCity=" + StartCity;
		}
		if (!"".equals(EndCity)) {
			url = url + "&EndCity=" + EndCity;
		}
		String result = WebUtitle.doGet(url);
		// A "-5" reply is reported as a connection failure.
		if (result.equals("-5")) {
			msg = "链接失败";
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result");
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						String Id = jsonObjStr.optString("Id");
						String Title = jsonObjStr.optString("Title");
						String Tel = jsonObjStr.optString("Tel");
						// Named with a trailing 1 so they do not shadow the StartCity and EndCity
						// filter fields.
						String StartCity1 = jsonObjStr.optString("StartCity");
						String EndCity1 = jsonObjStr.optString("EndCity");
						String Remark = jsonObjStr.optString("Remark");
						String Addtime = jsonObjStr.optString("Addtime");

						Order order = new Order();
						order.setId(Id);
						order.setOrderTitle(Title);
						order.setOrderTel(Tel);
						order.setOrderStartCity(StartCity1);
						order.setOrderEndCity(EndCity1);
						order.setOrderRemark(Remark);
						order.setOrderAddtime(Addtime);
						list_pingtai_new.add(order);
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
