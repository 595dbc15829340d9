/*
 * Shows the current user's collected orders in a pull-to-refresh list, fetched page by page from
 * the collect endpoint and parsed into Order objects. onStart builds two task items for the
 * AbTaskQueue: refresh resets to page 1 and replaces the list, and load-more advances the page and
 * appends. Each item's get() fills the shared list_collection_new buffer through getData, and its
 * update() moves that buffer into list_collection and refreshes the adapter. Two tab labels switch
 * which list is visible, and tapping a row opens that order's detail screen.
 */
package com.sellarel.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

/**
 * 收藏当中的详情界面
 */
public class CollectionActivity extends BaseActivity implements View.OnClickListener{

	private ImageView iv_back;
	private TextView tv_title_middle;
	private ImageView iv_title_right;
	private TextView tv_my_collection;
	private TextView tv_collection_my;
	private ProgressDialog dialog;

	private AbPullListView lv_collection;
	private AbPullListView lv_collection_my;
	private OrderAdapter adapter_collection;
	private OrderAdapter adapter_collection_my;

	private ArrayList<Order> list_collection = null;// 历史数据
	/**
	 * Shared by both task items: get() fills it, and update() copies it into the visible list and
	 * then clears it.
	 */
	private ArrayList<Order> list_collection_new = null;// 刷新出来的最新数据

	private ArrayList<Order> list_collection_my = null;// 历史数据
	private ArrayList<Order> list_collection_my_new = null;// 刷新出来的最新数据

	private MyApp myApp;
	private User user;
	private AbTaskQueue mAbTaskQueue = null;
	
	/**
	 * Page requested by getData; refresh sets it to 1, each load-more adds 1, and a load-more that
	 * throws subtracts it again.
	 */
	private int pagenum1 = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		MobclickAgent.onEvent(this, "CollectionActivity");
		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();
		initview();
	}

	/**
	 * 初始化控件
	 */
	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("收藏");
		iv_title_right.setVisibility(View.INVISIBLE);
		iv_back.setOnClickListener(this);

		tv_my_collection = ((TextView) findViewById(R.id.tv_my_collection));
		tv_collection_my = ((TextView) findViewById(R.id.tv_collection_my));

		tv_my_collection.setOnClickListener(this);
		tv_collection_my.setOnClickListener(this);

		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		// The dialog stays up until a refresh update dismisses it, or a load-more update that
		// returned rows.
		dialog.show();

		lv_collection = (AbPullListView) findViewById(R.id.lv_collection);
		lv_collection_my = (AbPullListView) findViewById(R.id.lv_collection_my);
		
		// 底部留出导航栏高度的边距
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lv_collection.getLayoutParams();
		params.setMargins(0, 0, 0, HomeFragment.tab_height);
		lv_collection.setLayoutParams(params);

		// list_collection is only cleared and appended after this and never reassigned, so the
		// list handed to the adapter stays the one the task items change.
		list_collection = new ArrayList<Order>();
		adapter_collection = new OrderAdapter(CollectionActivity.this, list_collection, "collection",
				user);
		lv_collection.setAdapter(adapter_collection);

		// 底部留出导航栏高度的边距
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) lv_collection_my.getLayoutParams();
		params2.setMargins(0, 0, 0, HomeFragment.tab_height);
		lv_collection_my.setLayoutParams(params2);

		list_collection_my = new ArrayList<Order>();
		adapter_collection_my = new OrderAdapter(CollectionActivity.this, list_collection_my, "collection",
				user);
		lv_collection_my.setAdapter(adapter_collection_my);

		lv_collection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When BaseActivity's isNetWork reports no connection, the tap does nothing.
				if (isNetWork(CollectionActivity.this)) {
					Intent intent_order_detail = new Intent(
							CollectionActivity.this, OrderDetailActivity.class);
					intent_order_detail.putExtra("orderid",
							list_collection.get(position - 1).getId()); // 传过去订单id
					startActivity(intent_order_detail);
					MobclickAgent.onEvent(CollectionActivity.this,"CollectionActivity", "detail_goods");
				}
			}
		});
		mAbTaskQueue = AbTaskQueue.getInstance();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Refresh item, rebuilt on every onStart together with the list listener.
		final AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {

			@Override
			public void update() {
				//下拉刷新 item1
				
				list_collection.clear();
				if (list_collection_new != null && list_collection_new.size() > 0) {
					list_collection.addAll(list_collection_new);
					adapter_collection.notifyDataSetChanged();
					list_collection_new.clear();
				}else{
					adapter_collection.notifyDataSetChanged();
					Toast.makeText(CollectionActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
				lv_collection.stopRefresh();
				
			}

			@Override
			public void get() {
				try {
					// Resetting the page before the request makes every refresh start again from
					// page 1.
					pagenum1 = 1;
					list_collection_new = new ArrayList<Order>();
					getData();
					// 刷新成功获取数据 list_collection_new
	
				} catch (Exception e) {
					// getData handles JSONException itself, so this catch sees other exceptions,
					// such as a runtime exception from the request, and drops rows added before
					// it.
					list_collection_new.clear();
				}
			}
		};
		
		final AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener() {

			@Override
			public void update() {
				//上拉加载 item2
				
				if (list_collection_new != null && list_collection_new.size() > 0) {
					list_collection.addAll(list_collection_new);
					adapter_collection.notifyDataSetChanged();
					list_collection_new.clear();
					
					dialog.dismiss();
				}else{
					// An empty page leaves pagenum1 advanced: after pages 1 and 2, an empty page 3
					// leaves it at 3, and the next load-more asks for page 4.
					Toast.makeText(CollectionActivity.this, "没有了", Toast.LENGTH_SHORT).show();
				}
				lv_collection.stopLoadMore();
				
			}

			@Override
			public void get() {
				try {
					// Waits one second before the request.
					Thread.sleep(1000);
					pagenum1 += 1;
					list_collection_new = new ArrayList<Order>();
					getData();
					// 刷新成功获取数据 list_collection_new
								
				} catch (Exception e) {
					list_collection_new.clear();
					// The page is stepped back after a failure. For example, 2 becomes 3 for the
					// request and returns to 2 if it throws, so the next load-more asks for page 3
					// again.
					pagenum1 -= 1;
				}
				
			}
		};
		// Pull-down and pull-up gestures enqueue the items built above, so repeated gestures reuse
		// the same listeners.
		lv_collection.setAbOnListViewListener(new AbOnListViewListener() {
			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item1);
			}

			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});
		// Each onStart, including a return to this screen, reloads from page 1.
		mAbTaskQueue.execute(item1);
	}
	
	/**
	 * 按页码获取收藏信息，存入 list_collection_new
	 * 
	 * 参数: pagenum1 获取数据页码
	 * 		user.getUserId() 用户编号
	 */
	private void getData(){
		// Builds the request by appending Page and UserID to Consts.URL_Collect.
		String result = WebUtitle.doGet(Consts.URL_Collect
				+ "Page=" + pagenum1 
				+ "&UserID="+ user.getUserId());
		// A reply of "-5" is treated as a failed connection and adds no rows.
		if (result.equals("-5")) {
			ToastUtil.show(CollectionActivity.this, "链接失败");
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result"); // 请求结果
				// Rows are added only when result is "success"; any other value shows the failure
				// toast.
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);

						// optString yields an empty string for a missing field, so an element
						// lacking some fields still becomes an Order.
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
						
						list_collection_new.add(order);
					}
				}
				else
					ToastUtil.show(CollectionActivity.this, "链接失败");
			} catch (JSONException ex) {
				System.out.println("JSON异常：" + ex.getMessage());
				ToastUtil.show(CollectionActivity.this, "链接失败");
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Tab labels switch the visible list, and the back icon closes the screen.
		switch (v.getId()) {
		case R.id.tv_my_collection:// 点击 我的收藏tab
			showTab1();
			MobclickAgent.onEvent(this, "CollectionActivity", "my_collection");
			break;
		case R.id.tv_collection_my:// 点击 收藏我的tab
			showTab2();
			MobclickAgent.onEvent(this, "CollectionActivity", "collection_my");
			break;
		case R.id.iv_back:
			finish();
		default:
			break;
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CollectionActivity"); //统计页面
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CollectionActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Highlights the first tab and shows only its list; showTab2 does the reverse.
	 */
	private void showTab1() {
		tv_my_collection.setBackgroundResource(R.color.bee_yellow);
		tv_collection_my.setBackgroundResource(R.color.bee_grey);
		lv_collection.setVisibility(View.VISIBLE);
		lv_collection_my.setVisibility(View.GONE);
	}

	private void showTab2() {
		tv_collection_my.setBackgroundResource(R.color.bee_yellow);
		tv_my_collection.setBackgroundResource(R.color.bee_grey);
		lv_collection_my.setVisibility(View.VISIBLE);
		lv_collection.setVisibility(View.GONE);
	}
}
