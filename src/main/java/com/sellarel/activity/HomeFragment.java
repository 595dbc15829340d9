/*
 * Runs the app's main screen: four tab fragments switched by a bottom radio group, a
 * personal-center popup menu, automatic re-login from a locally stored user, and periodic location
 * reporting. onCreate starts location updates, builds the UI in InitView and starts
 * MessageService. InitView reads the stored user through DBManager and passes its phone and
 * password to getData. getData's success handler rebuilds the User, writes it back to the
 * database, publishes it to MyApp and to static fields of other classes, and then fetches the
 * collection ids. The static user, city, address, lat, lng, tab and tab_height fields are public
 * shared state. Every database helper opens the database, makes one call and closes it again.
 */
package com.sellarel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.sellarel.adapter.OrderAdapter;
import com.sellarel.adapter.OrderAdapter_one;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.fragmenttabhost.Goods_Fragment;
import com.sellarel.fragmenttabhost.Home_Fragment;
import com.sellarel.fragmenttabhost.Order_Fragment;
import com.sellarel.fragmenttabhost.Pingtai_Fragment;
import com.sellarel.image.ImageFetcher;
import com.sellarel.image.ImageWorker;
import com.sellarel.image.Utils;
import com.sellarel.myapp.MyApp;
import com.sellarel.service.MessageService;
import com.sellarel.tools.Consts;
import com.sellarel.view.CircularImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener, AMapLocationListener {

	/**
	 * The logged-in user as this screen sees it; null means logged out. It is replaced by getData,
	 * onActivityResult and logoff, and cleared by a failed token check.
	 */
	public static User user;
	/**
	 * FragmentTabHost 控件
	 */
	private FragmentTabHost mTabHost;
	/**
	 * 底部切换按钮组
	 */
	public static RadioGroup radioGroup;

	private ImageView iv_back, iv_title_right;
	private LinearLayout ll_title_back;
	// 个人中心
	private LinearLayout ll_user, ll_mycar, ll_mycollection,ll_myevaluation,ll_myfriend, ll_update,
			ll_feedback, ll_logoff;
	/**
	 * 圆形头像显示
	 */
	private CircularImage cover_user_photo;
	/**
	 * 个人中心弹出框
	 */
	private PopupWindow pop;
	private TextView tv_name;
	// 异步加载图片
	private ImageWorker mImageFetcher;
	/**
	 * Two fixed threads with an unbounded queue, used only for avatar loads, so extra image
	 * requests wait in the queue instead of starting new threads.
	 */
	Executor executor = new ThreadPoolExecutor(2, // core thread pool size
			2, // maximum thread pool size
			0, // keep-alive time for idle threads
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());
	// 移动数据库操作
	private DBManager mgr;
	// 数据共享
	private MyApp myApp;
	private WindowManager mWindowManager;
	// 底部布局
	private RelativeLayout layout_bottom;
	/**
	 * Filled in only by a successful location callback. Until then city and address stay empty and
	 * lat and lng stay 0.0.
	 */
	public static String city = "";
	public static String address = "";
	public static double lng;
	public static double lat;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Set to 2 by the title search icon just before it switches to the goods tab, so the value is
	 * visible to anything reading it during that switch.
	 */
	public static int tab = 0;
	/**
	 * Bottom bar height in pixels, measured once in InitView.
	 */
	public static int tab_height = 0;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_fragment_main);
		// Location is requested before the UI is built. The callback only uploads the address when
		// user is non-null with a non-empty id, so early fixes are kept in the static fields and
		// not uploaded.
		initLocation();
		InitView();
		Intent intent_tuisong = new Intent(this, MessageService.class);
		startService(intent_tuisong);
		UmengUpdateAgent.update(this);

	}

	/**
	 * 界面UI的初始化操作
	 */
	private void InitView() {
		// The fetcher draws on a disk/memory cache from Utils, and every loadImage call below runs
		// on the two-thread executor.
		mImageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
		mImageFetcher.addImageCache(Utils.getImageCache(this));

		myApp = (MyApp) getApplication();
		mgr = new DBManager(this);
		// A stored user is first published to MyApp and then user is nulled, so it becomes
		// non-null again only when getData's success handler builds a fresh User from the server
		// reply.
		user = checkLogin();
		if (user != null) {// 自动登录
			myApp.setUser(user);
			String tel = user.getTel();
			String pass = user.getPassword();
			user = null;
			getData(tel, pass);
		}

		// In both branches user is null here, so MyApp is reset to null and the label below shows
		// the logged-out text until auto-login succeeds.
		myApp.setUser(user);
		// 菜单弹出框
		View view = LayoutInflater.from(this).inflate(R.layout.view_popupwindow,
				null);
		// 手机屏幕设置
		mWindowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);// 获取手机屏幕像素
		int density = dm.densityDpi;
		// Converts 220 dp to pixels. For example, at 480 dpi this gives 220 * 480 / 160 = 660 px
		// wide.
		int w = (int) (220 * (float) density / 160);
		pop = new PopupWindow(view, w, LinearLayout.LayoutParams.MATCH_PARENT,
				false);
		// 设置空的背景
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 触摸外边关闭PopupWindow
		pop.setOutsideTouchable(true);
		// 设置动画的样式
		pop.setAnimationStyle(R.style.mypopwindow_anim_style);
		// Made focusable after construction so the popup takes key and touch focus while it is
		// shown.
		pop.setFocusable(true);

		cover_user_photo = (CircularImage) view
				.findViewById(R.id.cover_user_photo);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		ll_user = (LinearLayout) view.findViewById(R.id.ll_user);
		ll_mycar = (LinearLayout) view.findViewById(R.id.ll_mycar);
		ll_mycollection = (LinearLayout) view
				.findViewById(R.id.ll_mycollection);
		ll_myevaluation = (LinearLayout) view
				.findViewById(R.id.ll_myevaluation);
		ll_myfriend = (LinearLayout) view
				.findViewById(R.id.ll_myfriend);
		ll_update = (LinearLayout) view.findViewById(R.id.ll_update);
		ll_feedback = (LinearLayout) view.findViewById(R.id.ll_feedback);
		ll_logoff = (LinearLayout) view.findViewById(R.id.ll_logoff);

		if (user != null) {
			if (!"".equals(user.getUsername())) {
				tv_name.setText(user.getUsername());
			} else if (!"".equals(user.getTel())) {
				tv_name.setText(user.getTel());
			} else {
				tv_name.setText("未登录");
			}
			// 头像
			if (user.getHeadImg() != null && !"".equals(user.getHeadImg())) {
				mImageFetcher.loadImage(executor, user.getHeadImg(),
						cover_user_photo);
			}
		} else {
			tv_name.setText("未登录");
		}

		ll_title_back = (LinearLayout) findViewById(R.id.ll_title_back);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setVisibility(View.VISIBLE);

		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_title_right.setVisibility(View.VISIBLE);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// 不显示Fragment选项卡
		mTabHost.getTabWidget().setVisibility(View.GONE);
		// 添加Fragment选项卡
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator("Home"),
				Home_Fragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("goods").setIndicator("Goods"),
				Goods_Fragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("order").setIndicator("Order"),
				Order_Fragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("pingtai").setIndicator("Pingtai"),
				Pingtai_Fragment.class, null);

		mTabHost.setCurrentTabByTag("home");
		((RadioButton) findViewById(R.id.radio_home)).setChecked(true);

		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(this);

		layout_bottom = (RelativeLayout) findViewById(R.id.layout_bottom);

		// Measuring with UNSPECIFIED specs gives the bar's natural height before layout has run,
		// so tab_height is ready during onCreate.
		int w2 = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		layout_bottom.measure(w2, h);
		tab_height = layout_bottom.getMeasuredHeight();

		if (user != null) {
			if (!"".equals(user.getUsername())) {
				tv_name.setText(user.getUsername());
			} else if (!"".equals(user.getTel())) {
				tv_name.setText(user.getTel());
			} else {
				tv_name.setText("未登录");
			}
			// 头像
			if (user.getHeadImg() != null && !"".equals(user.getHeadImg())) {
				mImageFetcher.loadImage(executor, user.getHeadImg(),
						cover_user_photo);
			}
		} else {
			tv_name.setText("未登录");
		}

		ll_user.setOnClickListener(this);
		ll_mycar.setOnClickListener(this);
		ll_mycollection.setOnClickListener(this);
		ll_myevaluation.setOnClickListener(this);
		ll_myfriend.setOnClickListener(this);
		ll_update.setOnClickListener(this);
		ll_feedback.setOnClickListener(this);
		ll_logoff.setOnClickListener(this);
		// The title back area toggles the popup, and the right icon jumps to the goods tab.
		ll_title_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);

	}

	/**
	 * 底部切换按钮组的切换事件
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// 在切换时，保持原有的Fragment数量为1，同时只选中一个按钮
		FragmentManager fm = getSupportFragmentManager();
		Home_Fragment home_fragments = (Home_Fragment) fm
				.findFragmentByTag("home");
		Goods_Fragment goods_fragment = (Goods_Fragment) fm
				.findFragmentByTag("goods");
		Order_Fragment order_fragment = (Order_Fragment) fm
				.findFragmentByTag("order");
		Pingtai_Fragment pingtai_fragment = (Pingtai_Fragment) fm
				.findFragmentByTag("pingtai");

		// The lookups use the same tags given to addTab, so a null fragment means that tab has not
		// been created yet.
		FragmentTransaction ft = fm.beginTransaction();
		// 卸载Fragment
		if (home_fragments != null) {
			ft.detach(home_fragments);
		}
		if (goods_fragment != null) {
			ft.detach(goods_fragment);
		}
		if (order_fragment != null) {
			ft.detach(order_fragment);
		}
		if (pingtai_fragment != null) {
			ft.detach(pingtai_fragment);
		}
		// Each radio id maps to the tab tag of the same name. setCurrentTabByTag also changes
		// getCurrentTab, which onKeyDown reads to decide what Back does.
		switch (checkedId) {
		case R.id.radio_home:
			// 第一个选项卡
			if (home_fragments == null) {
				ft.add(R.id.realtabcontent, new Home_Fragment(), "home");
			} else {
				ft.attach(home_fragments);
			}
			mTabHost.setCurrentTabByTag("home");

			break;
		case R.id.radio_goods:
			if (goods_fragment == null) {
				ft.add(R.id.realtabcontent, new Goods_Fragment(), "goods");
			} else {
				ft.attach(goods_fragment);
			}
			mTabHost.setCurrentTabByTag("goods");
			break;
		case R.id.radio_order:
			if (order_fragment == null) {
				ft.add(R.id.realtabcontent, new Order_Fragment(), "order");
			} else {
				ft.attach(order_fragment);
			}
			mTabHost.setCurrentTabByTag("order");
			break;
		case R.id.radio_pingtai:
			if (pingtai_fragment == null) {
				ft.add(R.id.realtabcontent, new Pingtai_Fragment(), "pingtai");
			} else {
				ft.attach(pingtai_fragment);
			}
			mTabHost.setCurrentTabByTag("pingtai");
			break;
	
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (isNetWork(this)) {
			// The token check and label refresh run only for a user with an update time that is
			// neither empty nor "0". On the first resume after a cold start, user is still null
			// because auto-login has not answered, so nothing runs.
			if(user!=null&&!"".equals(user.getUpdateTime())&&!"0".equals(user.getUpdateTime())){
				
			UserToken();// 用户token验证
			if (user != null) {
				if (!"".equals(user.getUsername())) {
					tv_name.setText(user.getUsername());
				} else if (!"".equals(user.getTel())) {
					tv_name.setText(user.getTel());
				} else {
					tv_name.setText("未登录");
				}
				// 头像
				if (user.getHeadImg() != null && !"".equals(user.getHeadImg())) {
					mImageFetcher.loadImage(executor, user.getHeadImg(),
							cover_user_photo);
				}
			} else {
				tv_name.setText("未登录");
			}
			}
		} else {
			Toast.makeText(this, "网络异常！", 2000).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the proxy obtained in initLocation. Without it, location callbacks would keep
		// targeting a destroyed activity.
		mLocationManagerProxy.removeUpdates(this);
		mLocationManagerProxy.destory();
	}

	/*
	 * 退出程序
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event counts; repeats from a held key are ignored. Any tab other
		// than home returns to home through the radio group, which runs onCheckedChanged, and only
		// on home does the exit prompt appear.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mTabHost.getCurrentTab() != 0) {
				radioGroup.check(R.id.radio_home);
				return true;
			}
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
			alertbBuilder
					.setTitle("提示")
					.setMessage("确定要离开？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming exit finishes the activity and repeats the
									// startService call made in onCreate.
									finish();
									Intent intent_tuisong = new Intent(
											HomeFragment.this,
											MessageService.class);
									startService(intent_tuisong);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			alertbBuilder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回结果操作
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 88 is used by the user item and by loginlog. The user is re-read from MyApp
		// whatever the resultCode, so the label shows whatever the login or user-info screen
		// stored there, including null.
		switch (requestCode) {
		case 88:
			user = myApp.getCurrentUser();
			if (user != null) {
				if (!"".equals(user.getUsername())) {
					tv_name.setText(user.getUsername());
				} else if (!"".equals(user.getTel())) {
					tv_name.setText(user.getTel());
				} else {
					tv_name.setText("未登录");
				}
				// 头像
				if (user.getHeadImg() != null && !"".equals(user.getHeadImg())) {
					mImageFetcher.loadImage(executor, user.getHeadImg(),
							cover_user_photo);
				}
			} else {
				tv_name.setText("未登录");
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 按钮的点击操作
	 */
	@Override
	public void onClick(View v) {

		// "Logged in" throughout this switch means user is non-null with a non-empty user id.
		// Items that fail that test show the loginlog prompt instead of opening their screen.
		switch (v.getId()) {
		case R.id.ll_goods:
			if (isNetWork(this)) {
				radioGroup.check(R.id.radio_goods);
				MobclickAgent.onEvent(this, "HomeFragment", "goods");
			} else {
				Toast.makeText(this, "网络异常！", 2000).show();
			}
			break;
		case R.id.ll_order:
			if (isNetWork(this)) {
				if (user != null && !"".equals(user.getUserId())) {
					radioGroup.check(R.id.radio_order);
					MobclickAgent.onEvent(this, "HomeFragment", "order");
				} else {
					loginlog();
				}
			} else {
				Toast.makeText(this, "网络异常！", 2000).show();
			}
			break;
		case R.id.ll_collection:
			if (isNetWork(this)) {
				if (user != null && !"".equals(user.getUserId())) {
					// The collection item switches to the pingtai tab.
					radioGroup.check(R.id.radio_pingtai);
					MobclickAgent.onEvent(this, "HomeFragment", "collection");
				} else {
					loginlog();
				}
			} else {
				Toast.makeText(this, "网络异常！", 2000).show();
			}
			break;
		case R.id.ll_call:
			Intent intent = new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:4000000000"));
			startActivity(intent);
			MobclickAgent.onEvent(this, "HomeFragment", "call");
			break;
		case R.id.ll_title_back:
			// The popup toggles on each tap and drops down below the tapped view.
			if (pop.isShowing()) {
				pop.dismiss();
			} else
				pop.showAsDropDown(v);
			MobclickAgent.onEvent(this, "HomeFragment", "menu");
			break;
		case R.id.iv_title_right:
			if (isNetWork(this)) {
				// tab is set before check() so it already holds 2 when the radio change switches
				// to the goods tab.
				tab = 2;
				radioGroup.check(R.id.radio_goods);
				MobclickAgent.onEvent(this, "HomeFragment", "search_title");
			} else {
				Toast.makeText(this, "网络异常！", 2000).show();
			}
			break;

		/** 以下为个人中心的点击事件 */
		case R.id.ll_user:
			if (user != null && !"".equals(user.getUserId())) {
				Intent intent_user = new Intent(this, UserInfoActivity.class);
				intent_user.putExtra("flag", "2");
				// Either screen is started with code 88 so onActivityResult refreshes the name and
				// avatar when it returns.
				startActivityForResult(intent_user, 88);
			} else {
				Intent intent_user = new Intent(this, LoginActivity.class);
				startActivityForResult(intent_user, 88);
			}
			MobclickAgent.onEvent(this, "HomeFragment", "user");
			break;
		case R.id.ll_mycar:
			if (user != null && !"".equals(user.getUserId())) {
				Intent intent_mycar = new Intent(this, MyCarActivity.class);
				intent_mycar.putExtra("flag", "2");
				startActivity(intent_mycar);
				MobclickAgent.onEvent(this, "HomeFragment", "mycar");
			} else {
				loginlog();
			}
			break;
		case R.id.ll_mycollection:
			if (isNetWork(this)) {
				if (user != null && !"".equals(user.getUserId())) {
					Intent intent_mycollection = new Intent(this,
							MyCollectionActivity.class);
					startActivity(intent_mycollection);
					MobclickAgent.onEvent(this, "HomeFragment", "mycollection");

				} else {
					loginlog();
				}
			} else {
				Toast.makeText(this, "网络异常！", 2000).show();
			}
			break;
		case R.id.ll_myevaluation:
			if (isNetWork(this)) {
				if (user != null && !"".equals(user.getUserId())) {
					Intent intent_mycollection = new Intent(this,
							MyPingjiaActivity.class);
					startActivity(intent_mycollection);

				} else {
					loginlog();
				}
				// This analytics event is sent whether or not the user is logged in, as long as
				// the network is up.
				MobclickAgent.onEvent(this, "HomeFragment", "myevaluation");
			} else {
				Toast.makeText(this, "网络异常！", 2000).show();
			}
			break;
			
		case R.id.ll_myfriend:
			// This item needs neither network nor login.
			Intent intent_recommend = new Intent(this,
					RecommendActivity.class);
			startActivity(intent_recommend);
			
			MobclickAgent.onEvent(this, "HomeFragment", "myfriend");
			break;
		case R.id.ll_update:
			if (isNetWork(this)) {
				// Allows the update check over any connection, then checks at once.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.update(this);
				MobclickAgent.onEvent(this, "HomeFragment", "update");
			} else {
				Toast.makeText(this, "网络异常！", 2000).show();
			}
			break;
		case R.id.ll_feedback:
			if (isNetWork(this)) {
				if (user != null && !"".equals(user.getUserId())) {
					Intent intent_feedback = new Intent(this,
							FeedbackActivity.class);
					startActivity(intent_feedback);
					MobclickAgent.onEvent(this, "HomeFragment", "feedback");
				} else {
					loginlog();
				}
			} else {
				Toast.makeText(this, "网络异常！", 2000).show();
			}
			break;
		case R.id.ll_logoff:
			MobclickAgent.onEvent(this, "HomeFragment", "logoff");
			if (user != null && !"".equals(user.getUserId())) {
				// Logoff order: clear the stored user, null the local and app user, reset the
				// avatar and label, delete stored collection ids, and push null into the static
				// user fields that other classes hold.
				try {
					mgr.openDatabase();
					mgr.ClearUser();
					user = null;
					myApp.setUser(null);
					Toast.makeText(this, "退出成功！", 2000).show();

					cover_user_photo.setImageResource(R.drawable.jibenxinxi);
					tv_name.setText("未登录");
					deletecollect();
					OrderAdapter.user = user;
					Home_Fragment.user = user;
					Goods_Fragment.user = user;
					OrderAdapter_one.user = user;
				} catch (Exception e) {
					mgr.closeDB();
				}

				if (mgr != null) {
					mgr.closeDB();
				}
			} else {
				Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Asks the server whether this user id and update time are still current. Any result other
	 * than "success" is treated as a login from another device and triggers the same local logout
	 * as the logoff item, except that the avatar is left as it is.
	 */
	private void UserToken() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The id and update time are joined straight into the query string, and the params object
		// stays empty.
		client.get(Consts.URL_UserToken + "Id=" + user.getUserId()+"&UpdateTime="+user.getUpdateTime(),
				params, new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						String result = response.toString();
						try {
							JSONObject jsonObj1 = new JSONObject(result);
							String info = jsonObj1.getString("result");
							if (!"success".equals(info)) {
								// 在其他设备上登录了，请重新登录！
								Toast.makeText(getApplicationContext(),
										"账号在其他设备上登录，请重新登录！", 2000).show();
								// The static fields are nulled first, then stored collections and
								// the stored user are removed.
								user=null;
								OrderAdapter.user = user;
								Home_Fragment.user = user;
								Goods_Fragment.user = user;
								OrderAdapter_one.user = user;
								deletecollect();
								 
								try {
									mgr.openDatabase();
									mgr.ClearUser();
									myApp.setUser(null);
								} catch (Exception e) {
									mgr.closeDB();
								}
								if (mgr != null) {
									mgr.closeDB();
								}
								tv_name.setText("未登录");

							}

						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(),
									 "链接失败", 2000).show();
						}
					}
				});

	}
	/**
	 * Returns the stored user, or null if there is none or the database call throws. The database
	 * is closed on both paths.
	 */
	private User checkLogin() {
		User user2 = null;
		try {
			mgr.openDatabase();
			user2 = mgr.checkUser();
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
		return user2;
	}

	private void deletecollect() {
		try {
			mgr.openDatabase();
			mgr.DeleteAllCollect();

		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	/**
	 * True only when an active network exists and reports itself available. A missing
	 * ConnectivityManager or no active network gives false.
	 */
	public boolean isNetWork(Context mContext) {
		boolean flag = false;
		ConnectivityManager cwjManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cwjManager != null && cwjManager.getActiveNetworkInfo() != null)
			flag = cwjManager.getActiveNetworkInfo().isAvailable();
		return flag;
	}

	/**
	 * These four platform listener callbacks are empty; fixes arrive through the AMapLocation
	 * overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A fix is used only when it is non-null and its error code is 0.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			// Every occurrence of 市 is removed, so, for example, "杭州市" is stored as "杭州".
			city = amapLocation.getCity().replace("市", "");
			lng = amapLocation.getLongitude();
			lat = amapLocation.getLatitude();
			address = amapLocation.getAddress();
			if (user != null && !"".equals(user.getUserId()))
				UpdateAddress(lat, lng, city, address);

		}

	}

	/**
	 * 初始化本地化定位
	 */
	private void initLocation() {
		// 初始化定位
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		// 每隔180秒或移动15米回调一次
		mLocationManagerProxy.setGpsEnable(true);
		// Results are delivered to onLocationChanged(AMapLocation), and onDestroy removes them.
		mLocationManagerProxy.requestLocationData("lbs",
				180000, 15, this);
	}

	/**
	 * Sends the position as query parameters. City and address are trimmed and URI-encoded, a null
	 * address is sent as an empty value, and the reply is ignored.
	 */
	private void UpdateAddress(double lat, double lng, String city,
			String address) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		client.get(Consts.URL_UpdateCity + user.getUserId() + "&lat="+lat+"&lng="+lng+"&city="+Uri.encode(city.trim())+"&address="+(address == null ? "" : Uri.encode(address.trim())),
				params, new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
					

					}
				});
		
	}

	/**
	 * 跳转到登录界面
	 */
	private void loginlog() {
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
		alertbBuilder
				.setTitle("提示")
				.setMessage("是否登录？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Intent intent_user = new Intent(
										HomeFragment.this, LoginActivity.class);
								// Uses request code 88 so onActivityResult picks up the newly
								// logged-in user from MyApp.
								startActivityForResult(intent_user, 88);
								dialog.cancel();
								MobclickAgent.onEvent(HomeFragment.this,
										"OrderAdapter", "login_1");
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								MobclickAgent.onEvent(HomeFragment.this,
										"OrderAdapter", "login_0");

							}
						}).create();
		alertbBuilder.show();
	}

	/**
	 * 自动登录，获取返回信息，保存到数据库里
	 */
	private void getData(String tel, String pass) {
		// Posts the stored phone and password. The reply decides whether the stored user is
		// refreshed or erased.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("Tel", tel);
		params.put("Password", pass);
		client.post(Consts.URL_LOGIN,
				params, new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						String result = response.toString();
						try {
							JSONObject jsonObj1 = new JSONObject(result);
							String info = jsonObj1.getString("result");
							if ("success".equals(info)) {
								Toast.makeText(HomeFragment.this, "登录成功！",
										Toast.LENGTH_SHORT).show();

								// getString throws if any of these keys is missing or null. That
								// sends control to the JSONException handler before anything is
								// saved, so a partial reply leaves the user logged out for this
								// session.
								String Id = jsonObj1.getString("Id");
								String Usertype = jsonObj1
										.getString("Usertype");
								String UserName = jsonObj1
										.getString("UserName");
								String Tel = jsonObj1.getString("Tel");
								String HeadImg = jsonObj1.getString("HeadImg");
								String DriverImg = jsonObj1
										.getString("DriverImg");
								String IsDriver = jsonObj1
										.getString("IsDriver");
								String Company = jsonObj1.getString("Company");
								String TruckNumber = jsonObj1
										.getString("TruckNumber");
								String TruckTypeID = jsonObj1
										.getString("TruckTypeID");
								String TruckLengthID = jsonObj1
										.getString("TruckLengthID");
								String TruckLoadID = jsonObj1
										.getString("TruckLoadID");
								String DrivingImg = jsonObj1
										.getString("DrivingImg");
								String Isdriving = jsonObj1
										.getString("Isdriving");
								String TruckImg = jsonObj1
										.getString("TruckImg");
								String IsTruck = jsonObj1.getString("IsTruck");

								String TruckState = jsonObj1
										.getString("TruckState");
								String Score = jsonObj1.getString("Score");
								String State = jsonObj1.getString("State");
								String TruckImgName = jsonObj1
										.getString("TruckImgName");
								String updatetime = jsonObj1
										.getString("UpdateTime");
								String IDImg = jsonObj1.getString("IDImg");
								String Remark = jsonObj1.getString("Remark");

								user = new User();
								user.setUserId(Id);
								user.setIDImg(IDImg);
								
								// The password comes from the local copy that was sent, not from
								// the reply.
								user.setPassword(pass);
								user.setUserType(Usertype);
								user.setUsername(UserName);
								user.setTel(Tel);
								user.setHeadImg(HeadImg);
								user.setDriverImg(DriverImg);
								user.setIsDriver(IsDriver);
								user.setCompany(Company);
								user.setTruckNumber(TruckNumber);
								
								
								user.setTruckTypeId(TruckTypeID);
								user.setTruckLengthId(TruckLengthID);
								user.setTruckLoadId(TruckLoadID);
								
								user.setDrivingImg(DrivingImg);
								user.setIsDriving(Isdriving);
								user.setTruckImg(TruckImg);
								user.setIsTruck(IsTruck);
								user.setTruckState(TruckState);
								user.setScore(Score);
								user.setState(State);
								user.setTruckimgname(TruckImgName);
								user.setUpdateTime(updatetime);

								// Saved to the database before it is published to MyApp and the
								// static fields, so the next cold start auto-logs in with the
								// refreshed record.
								updateLogin(user);
								myApp.setUser(user);
								OrderAdapter.user = user;
								Home_Fragment.user = user;
								Goods_Fragment.user = user;
								if (!"".equals(user.getUsername())) {
									tv_name.setText(user.getUsername());
								} else if (!"".equals(user.getTel())) {
									tv_name.setText(user.getTel());
								} else {
									tv_name.setText("未登录");
								}
								// 头像
								if (user.getHeadImg() != null
										&& !"".equals(user.getHeadImg())) {
									mImageFetcher.loadImage(executor,
											user.getHeadImg(), cover_user_photo);
								}
								// Collection ids are fetched only after a successful login,
								// because the request needs the server's user id.
								getCollect(Id);// 获取收藏列表
								
								Intent intent_tuisong = new Intent(HomeFragment.this, MessageService.class);
								startService(intent_tuisong);

							} else {
								// A non-success reply erases the stored user, so later starts stop
								// attempting auto-login.
								mgr.openDatabase();
								mgr.ClearUser();
								mgr.closeDB();
							}

						} catch (JSONException e) {
							Toast.makeText(HomeFragment.this, "链接失败",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Writes the refreshed user through DBManager and closes the database on both the success and
	 * the exception path.
	 */
	private void updateLogin(User user) {
		try {
			mgr.openDatabase();
			mgr.updateUser(user);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	private void getCollect(String id) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The user id is appended directly to the collection URL.
		client.get(Consts.URL_CollectID + id, params,
				new JsonHttpResponseHandler() {

					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						String result = response.toString();
						try {
							JSONObject jsonObj1 = new JSONObject(result);
							String info = jsonObj1.getString("result");
							if ("success".equals(info)) {
								JSONArray jsonArr = jsonObj1
										.getJSONArray("info");
								// Each element's CollectID is stored one by one. optString yields
								// an empty string when the key is absent, and every insert opens
								// and closes the database separately.
								for (int i = 0; i < jsonArr.length(); i++) {
									String Id;
									JSONObject jsonObj = jsonArr
											.optJSONObject(i);
									Id = jsonObj.optString("CollectID");
									InsertCollect(Id);
								}
							} else {
								Toast.makeText(HomeFragment.this, "登录失败！",
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							Toast.makeText(HomeFragment.this, "链接失败",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Inserts one collection id. A failing insert is swallowed after closing the database, so the
	 * remaining ids in the loop are still attempted.
	 */
	private void InsertCollect(String orderid) {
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

}
