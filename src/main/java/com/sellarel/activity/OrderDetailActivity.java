/*
 * Shows one freight order fetched from the server and lets the user call the shipper, grab the
 * order, favorite or unfavorite it, or delete it. onCreate resolves the order id, reads local
 * favorites, shows a progress dialog and sends message 0. The handler then runs getdata on a
 * worker thread, which fills the shared order field and sends message 1 so initview binds the
 * views on the main thread. Favorite and delete run blocking requests on their own Looper threads,
 * and favorites are mirrored in a local database through DBManager.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.db.DBManager;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.myapp.MyApp;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面：订单详情，订单抢单，订单取消
 * 
 */
public class OrderDetailActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private TextView tv_time_fahuo, tv_area_qidian, tv_area_zhongdian,
			tv_type, tv_volume, tv_remarks, tv_car_type, tv_car_long,
			tv_price, tv_name_goods, tv_id_order, tv_time_xiadan,
			tv_time_qianshou,tv_order_state;
	private ImageView iv_jiedan, iv_phone;
	private RatingBar ratingBar;
	/**
	 * Filled in place by getdata, or set to null when the fetch or parse fails; initview then
	 * skips all field binding and button states.
	 */
	private Order order = new Order();
	private String orderid,quxiao;
	/**
	 * Refreshed from the application in onResume; null or an empty user id sends the phone, grab
	 * and favorite taps to the login dialog instead.
	 */
	private User user = null;
	private MyApp myApp;
	private ProgressDialog dialog;
	/**
	 * Sent as IsCollect to the favorite endpoint: starts at "1", becomes "0" when initview finds
	 * orderid among local favorites or the server confirms an add, and goes back to "1" on any
	 * other success reply.
	 */
	private String IsCollect = "1";
	private List<String> collect_list;// 收藏集合
	private DBManager mgr;// 数据库的接口
	private TextView cancleorder;//删除
	/**
	 * Written by the short threads in Collect and read by runnableUi: "1" shows the filled
	 * favorite icon, anything else the empty one.
	 */
	private String content = null;
	/**
	 * Created on the main thread in onCreate, so runnables posted to it from worker threads touch
	 * views on the main thread.
	 */
	private Handler handler2 = null;
	/**
	 * True when the id came from the tuisong preferences; back then opens HomeFragment before
	 * finishing.
	 */
	private boolean istuisong = false;
	/**
	 * "wode" shows the delete button instead of the favorite icon and keeps the call button usable
	 * in states "1" to "4".
	 */
	private String sign = "";// 处理来源

	/**
	 * Created on the main thread, so both cases run there: message 0 hands the network fetch to a
	 * new thread, and message 1, which getdata sends on success and on failure, binds the result.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new Thread() {
					public void run() {
						super.run();
						getdata(orderid);
					}
				}.start();
				break;
			case 1:
				initview();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		MobclickAgent.onEvent(OrderDetailActivity.this, "OrderDetailActivity");
		Intent intent = getIntent();
		orderid = intent.getStringExtra("orderid");
		quxiao = intent.getStringExtra("quxiao");
		sign = intent.getStringExtra("sign");// 页面来源
		// An empty or missing extra falls back to the id stored under tuisong; a still-empty id
		// closes the page before any database or network work.
		if (orderid == null || "".equals(orderid)) {
			// 没有传递过来的时候，从storage中拿orderid
			orderid = this.getSharedPreferences("tuisong", MODE_PRIVATE)
					.getString("orderid", "");
			istuisong = true;
		} else {
			istuisong = false;
		}
		if (orderid == null || "".equals(orderid)) {
			finish();
			return;
		}

		// 查询是否已经收藏--实现
		mgr = new DBManager(this);
		// Must run before initview, which compares orderid with collect_list to pick the favorite
		// icon and the starting IsCollect.
		selectCollect();// 查看收藏的集合
		handler2 = new Handler();// 修改状态handler
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		new Thread() {
			public void run() {
				super.run();
				handler.sendEmptyMessage(0);
			}
		}.start();

	}

	/**
	 * 控件初始化
	 */
	private void initview() {

		// Views and click listeners are only wired here, after the fetch ends, so taps before then
		// have no handler.
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		iv_back.setBackgroundResource(R.drawable.fanhui);// 背景
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("订单详情");

		// 删除
		cancleorder = (TextView)findViewById(R.id.cancleorder);
		if("wode".equals(sign)){
			cancleorder.setVisibility(View.VISIBLE);
			iv_title_right.setVisibility(View.GONE);
		}else{
			cancleorder.setVisibility(View.GONE);
			iv_title_right.setVisibility(View.VISIBLE);
		}
		// 判断是否收藏
		iv_title_right.setBackgroundResource(R.drawable.top_shoucang0);
		// A null or empty list leaves the empty icon and IsCollect at "1"; the first matching id
		// switches both and stops the scan.
		if (collect_list != null && collect_list.size() > 0) {
			for (int i = 0; i < collect_list.size(); i++) {
				if (orderid.equals(collect_list.get(i))) {
					iv_title_right
							.setBackgroundResource(R.drawable.top_shoucang1);
					IsCollect = "0";
					break;
				}
			}
		}

		tv_order_state = (TextView) findViewById(R.id.tv_order_state);// 订单状态
		iv_jiedan = (ImageView) findViewById(R.id.iv_jiedan);// 接单
		iv_phone = (ImageView) findViewById(R.id.iv_phone);// 打电话

		tv_time_fahuo = (TextView) findViewById(R.id.tv_time_fahuo);
		tv_area_qidian = (TextView) findViewById(R.id.tv_area_qidian);
		tv_area_zhongdian = (TextView) findViewById(R.id.tv_area_zhongdian);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_volume = (TextView) findViewById(R.id.tv_volume);
		tv_remarks = (TextView) findViewById(R.id.tv_remarks);
		tv_car_type = (TextView) findViewById(R.id.tv_car_type);
		tv_car_long = (TextView) findViewById(R.id.tv_car_long);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_name_goods = (TextView) findViewById(R.id.tv_name_goods);
		tv_id_order = (TextView) findViewById(R.id.tv_id_order);
		tv_time_xiadan = (TextView) findViewById(R.id.tv_time_xiadan);
		tv_time_qianshou = (TextView) findViewById(R.id.tv_time_qianshou);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);// 评价星数

		iv_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);
		iv_phone.setOnClickListener(this);
		iv_jiedan.setOnClickListener(this);
		cancleorder.setOnClickListener(this);

		if (order != null) {
			tv_time_fahuo.setText(order.getPickuptime());
			tv_area_qidian.setText(order.getOrderStartCity());
			tv_area_zhongdian.setText(order.getOrderEndCity());
			tv_type.setText(order.getOrderTitle());
			tv_volume.setText(order.getOrderWeight());
			tv_remarks.setText(order.getOrderRemark());
			tv_car_type.setText(order.getTruckType());
			tv_car_long.setText(order.getTruckLenght());
			tv_price.setText("面议");
			tv_name_goods.setText(order.getUserName());
			tv_id_order.setText(order.getOrdersID());
			tv_time_xiadan.setText(order.getOrderAddtime());
			if(order.getSigntime().contains("1900")){
				tv_time_qianshou.setText("");
			}else{
				tv_time_qianshou.setText(order.getSigntime());
			}
			
			tv_car_long.setText(order.getTruckLenght());
			tv_volume.setText(order.getOrderWeight());
			tv_car_type.setText(order.getTruckType());
			tv_name_goods.setText(order.getUserName());
			// This icon is replaced by jiedan_xiao when the state is "0", so the quxiao icon only
			// survives in states that set no jiedan icon, which none of the listed ones do except
			// by overwriting it.
			if("quxiao".equals(quxiao)){
				iv_jiedan.setBackgroundResource(R.drawable.quxiao);
			}else{
				iv_jiedan.setBackgroundResource(R.drawable.jiedan_xiao);
			}

			// Initial call icon from the phone check; every listed state below overrides it, and
			// state "0" always shows caller_xiao even for a number that fails the check.
			if (isMobileNO(order.getUserTel())) {
				iv_phone.setBackgroundResource(R.drawable.caller_xiao);
			} else {
				iv_phone.setBackgroundResource(R.drawable.caller_xiao_off);
			}

			// Only state "0" enables grabbing; states "1" to "4" enable calling only when sign is
			// "wode", "5" disables both, and an unlisted state keeps the label and the icons set
			// above.
			if ("0".equals(order.getOrderState())) {
				tv_order_state.setText("未进行");
				iv_jiedan.setBackgroundResource(R.drawable.jiedan_xiao);
				iv_jiedan.setEnabled(true);
				if ("wode".equals(sign)) {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao);
					iv_phone.setEnabled(true);
				} else {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao);
					iv_phone.setEnabled(true);
				}
			} else if ("1".equals(order.getOrderState())) {
				tv_order_state.setText("待取货");
				iv_jiedan.setEnabled(false);
				iv_jiedan.setBackgroundResource(R.drawable.jiedan_xiao_off);
				if ("wode".equals(sign)) {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao);
					iv_phone.setEnabled(true);
				} else {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao_off);
					iv_phone.setEnabled(false);
				}
			} else if ("2".equals(order.getOrderState())) {
				tv_order_state.setText("运输中");
				iv_jiedan.setEnabled(false);
				iv_jiedan.setBackgroundResource(R.drawable.jiedan_xiao_off);
				if ("wode".equals(sign)) {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao);
					iv_phone.setEnabled(true);
				} else {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao_off);
					iv_phone.setEnabled(false);
				}
			} else if ("3".equals(order.getOrderState())) {
				tv_order_state.setText("待签收");
				iv_jiedan.setEnabled(false);
				iv_jiedan.setBackgroundResource(R.drawable.jiedan_xiao_off);
				if ("wode".equals(sign)) {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao);
					iv_phone.setEnabled(true);
				} else {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao_off);
					iv_phone.setEnabled(false);
				}
			} else if ("4".equals(order.getOrderState())) {
				tv_order_state.setText("已完成");
				iv_jiedan.setBackgroundResource(R.drawable.jiedan_xiao_off);
				iv_jiedan.setEnabled(false);
				if ("wode".equals(sign)) {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao);
					iv_phone.setEnabled(true);
				} else {
					iv_phone.setBackgroundResource(R.drawable.caller_xiao_off);
					iv_phone.setEnabled(false);
				}
				try {
					// Evaluate "3" shows three stars; a non-numeric or empty value throws and
					// leaves the bar at its layout value.
					ratingBar.setRating(Integer.valueOf(order.getEvaluate()));
				} catch (Exception e) {
				}
			} else if ("5".equals(order.getOrderState())) {
				tv_order_state.setText("已删除");
				iv_jiedan.setBackgroundResource(R.drawable.jiedan_xiao_off);
				iv_jiedan.setEnabled(false);
				iv_phone.setBackgroundResource(R.drawable.caller_xiao_off);
				iv_phone.setEnabled(false);
			}

		}
		// This is the only place the loading dialog is dismissed, and it is reached once getdata
		// has parsed a reply or failed to get one (order is null then).
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_phone:
			// Calling needs a signed-in user and a number that passes isMobileNO; ACTION_CALL
			// dials directly instead of opening the dialer.
			if (user == null || "".equals(user.getUserId())) {
				loginlog();
			} else {
				if (order != null && isMobileNO(order.getUserTel())) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + order.getUserTel()));
					startActivity(intent);
				} else {
					Toast.makeText(OrderDetailActivity.this, "手机号码有误", Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case R.id.iv_jiedan:
			if (user == null || "".equals(user.getUserId())) {
				loginlog();
			} else {
				qiang();// 抢单
				MobclickAgent.onEvent(OrderDetailActivity.this,
						"OrderDetailActivity", "qiangdan");
			}
			break;
		case R.id.iv_back:
			if (istuisong) {
				// 跳转到首页
				Intent intent1 = new Intent(OrderDetailActivity.this,
						HomeFragment.class);
				startActivity(intent1);
			}
			finish();
			break;
		case R.id.iv_title_right:
			if (user == null || "".equals(user.getUserId())) {
				loginlog();
			} else {
				// 收藏/取消收藏
				new Thread(new Runnable() {

					@Override
					public void run() {
						Collect();// 收藏
					}
				}).start();
			}
			break;
		case R.id.cancleorder:
			// deleteorder blocks on the network and prepares its own Looper, so it needs a fresh
			// thread each time.
			new Thread(){
				public void run(){
					super.run();
					deleteorder();
				}
			}.start();
			
			break;
		}
	}

	/**
	 * 获取订单详情（在子线程中调用）
	 * 
	 * @param orderid
	 */
	private void getdata(String orderid) {
		// Blocking GET, which is why it runs on the thread started by message 0.
		String url = Consts.URL_ORDERDETAIL + orderid;
		String result = WebUtitle.doGet(url);

		// A result of "-5" is treated as a failed connection. The toast goes through runOnUiThread
		// because this is not the main thread; the page is still wired, with no order shown.
		if ("-5".equals(result)) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(OrderDetailActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
				}
			});
			order = null;
			handler.sendEmptyMessage(1);
		} else {
			try {
				// optString returns "" for absent keys, so a partial reply still yields an order;
				// only text that is not a JSON object reaches the catch.
				JSONObject jsonObj = new JSONObject(result);

				String Id = jsonObj.optString("Id");
				String OrdersID = jsonObj.optString("OrdersID");
				String Title = jsonObj.optString("Title");
				String UserTel = jsonObj.optString("Tel");// 发货人电话
				String StartCity = jsonObj.optString("StartCity");
				String EndCity = jsonObj.optString("EndCity");
				String State = jsonObj.optString("State");
				String Remark = jsonObj.optString("Remark");
				String Addtime = jsonObj.optString("Addtime");
				String Evaluate = jsonObj.optString("Evaluate");// 星星数
				String Weight = jsonObj.optString("Weight");// 重量
				String TruckLenght = jsonObj.optString("TruckLenght");// 车长
				String TruckType = jsonObj.optString("TruckType");// 车类型
				String UserName = jsonObj.optString("UserName");// 发货人/单位
				String Signtime = jsonObj.optString("Signtime");// 签收时间
				String OrdersTel = jsonObj.optString("OrdersTel");// 订单人电话
				String Pickuptime = jsonObj.optString("Pickuptime");// 取货时间

				order.setId(Id);
				order.setOrdersID(OrdersID);
				order.setOrderTitle(Title);
				order.setUserTel(UserTel);
				order.setOrderStartCity(StartCity);
				order.setOrderEndCity(EndCity);
				order.setOrderState(State);
				order.setOrderRemark(Remark);
				order.setOrderAddtime(Addtime);
				order.setEvaluate(Evaluate);
				order.setOrderWeight(Weight);
				order.setTruckLenght(TruckLenght);
				order.setTruckType(TruckType);
				order.setUserName(UserName);
				order.setSigntime(Signtime);
				order.setOrderTel(OrdersTel);
				order.setPickuptime(Pickuptime);

				handler.sendEmptyMessage(1);

			} catch (JSONException ex) {
				System.out.println("JSON异常：" + ex.getMessage());
				order = null;
				handler.sendEmptyMessage(1);
			}
		}

	}

	// 收藏
	private void Collect() {
		// Toast needs a Looper on this worker thread. loopForToasts() at the end runs it long enough
		// for the toasts to show, then quits it so the thread ends.
		Looper.prepare();
		// Carries the current IsCollect, so the same tap adds or removes depending on the last
		// recorded state.
		String url = Consts.URL_AddCollect + "&CollectID=" + orderid
				+ "&UserID=" + user.getUserId() + "&IsCollect=" + IsCollect;
		String result = WebUtitle.doGet(url);

		if ("-5".equals(result)) {
			Toast.makeText(this, "链接失败", 2000).show();
		} else {
			try {
				JSONObject jsonObj = new JSONObject(result);
				String success = jsonObj.optString("result");
				String info = jsonObj.optString("info");
				// Only a "success" result changes state; the info text "收藏成功" picks the add
				// branch, any other success info the remove branch.
				if ("success".equals(success)) {
					if ("收藏成功".equals(info)) {
						// The thread writes content and posts runnableUi through handler2, so the
						// icon changes on the main thread.
						new Thread() {
							public void run() {
								content = "1";
								handler2.post(runnableUi);
							}
						}.start();
						IsCollect = "0";

						DeleteCollect();// 添加之前先删除，防止重复
						InsertCollect();// 保存到本地数据库

					} else {
						new Thread() {
							public void run() {
								content = "0";
								handler2.post(runnableUi);
							}
						}.start();
						IsCollect = "1";
						DeleteCollect();
					}
				}
				// Shown for every parsable reply, including non-success ones, so the server's info
				// text reaches the user either way.
				Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
			} catch (JSONException ex) {
				System.out.println("JSON异常：" + ex.getMessage());
			}
		}
		ToastUtil.loopForToasts();

	}

	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			if ("1".equals(content))
				iv_title_right.setBackgroundResource(R.drawable.top_shoucang1);
			else
				iv_title_right.setBackgroundResource(R.drawable.top_shoucang0);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("OrderDetailActivity");
		MobclickAgent.onResume(OrderDetailActivity.this);
		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();// 重新获取一遍user
	}

	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("OrderDetailActivity");
		MobclickAgent.onPause(OrderDetailActivity.this);
	}

	// 手机号码验证

	public static boolean isMobileNO(String mobiles) {
		// Eleven digits starting 13x, 15x except 154, 17x or 18x: "13812345678" matches,
		// "15412345678" and "1381234567" do not.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);

		return m.matches();
	}

	/*************************************************************************************
	 * 收藏实现
	 ********************************************************************************************/
	private void InsertCollect() {

		// Opens the database, adds orderid to the local favorites, then closes it; an exception is
		// swallowed after closing.
		try {
			mgr.openDatabase();
			mgr.insertCollect(orderid);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	private void DeleteCollect() {
		try {
			mgr.openDatabase();
			mgr.DeleteCollect(orderid);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	/**
	 * Grab request through AsyncHttpClient, so nothing blocks; the reply only produces a toast and
	 * the page is not reloaded.
	 */
	private void qiang() {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		client.get(Consts.URL_OrdersSource + "SourceID=" + orderid + "&"
				+ "UserID=" + user.getUserId(), params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);

						String result = response.toString();
						try {
							JSONObject jsonObject = new JSONObject(result);
							// getString throws when info is absent, which shows the fallback 抢单失败
							// toast instead.
							String info = jsonObject.getString("info");
							Toast.makeText(OrderDetailActivity.this, info, Toast.LENGTH_SHORT)
									.show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(OrderDetailActivity.this, "抢单失败", Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
	}

	/**
	 * 查找收藏的方法
	 */
	private void selectCollect() {

		try {
			mgr.openDatabase();
			collect_list = mgr.checkAllCollect();
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only back presses on a page opened from the tuisong id are intercepted; every other key
		// goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && istuisong) {
			// 跳转到首页
			Intent intent1 = new Intent(OrderDetailActivity.this,
					HomeFragment.class);
			startActivity(intent1);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Both buttons log a Umeng event; the positive one opens LoginActivity, and onResume picks up
	 * the new user on return.
	 */
	private void loginlog() {

		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
		alertbBuilder
				.setTitle("提示")
				.setMessage("是否登录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent_login = new Intent(
								OrderDetailActivity.this, LoginActivity.class);
						startActivity(intent_login);
						dialog.cancel();
						MobclickAgent.onEvent(OrderDetailActivity.this,
								"OrderAdapter", "login_1");
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								MobclickAgent.onEvent(OrderDetailActivity.this,
										"OrderAdapter", "login_0");
							}
						}).create();
		alertbBuilder.show();
	}
	/**
	 * Runs on a worker thread prepared with a Looper for its toasts, which loopForToasts() quits
	 * after them. Any parsable reply closes the page; only a successful one returns result -1
	 * (RESULT_OK), on which the orders tab drops its current order.
	 */
	private void deleteorder(){
		Looper.prepare();
		String url = Consts.URL_ORDERDELETE+orderid+"&UserID="+user.getUserId();
		String result = WebUtitle.doGet(url);
		if ("-5".equals(result)) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject jsonObj = new JSONObject(result);
				String info = jsonObj.optString("info");
				Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();  
				if ("success".equals(jsonObj.optString("result"))) {
					setResult(RESULT_OK, intent); 
				}
				finish();
			} catch (JSONException ex) {
				System.out.println("JSON异常：" + ex.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}
}
