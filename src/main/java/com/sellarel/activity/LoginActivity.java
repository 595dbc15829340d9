/*
 * Login screen: it posts the trimmed phone number and password and, on a "success" reply, builds a
 * User from the response fields. It then saves the user to the local database through DBManager,
 * sets it on MyApp, fetches the user's collected order ids into the local database, starts
 * MessageService, hands the user to static fields of several screens and finishes. Other buttons
 * open registration or password recovery, and touching the background hides the keyboard. The
 * DBManager is opened and closed around each single write.
 */
package com.sellarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.adapter.OrderAdapter;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.fragmenttabhost.Goods_Fragment;
import com.sellarel.fragmenttabhost.Home_Fragment;
import com.sellarel.myapp.MyApp;
import com.sellarel.service.MessageService;
import com.sellarel.tools.Consts;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

	private ImageView iv_back;
	private TextView tv_title_middle;
	private ImageView iv_title_right;
	private RelativeLayout activity_login;// 登录界面背景
	private EditText et_username;//电话号码
	private EditText et_pswd;//密码
	private Button bt_login;//登录
	private TextView tv_wjmm;//忘记密码
	private Button bt_zhuce;//注册
	
	/**
	 * Created in initview and shared by updateLogin and InsertCollect, each of which opens and
	 * closes it around one call.
	 */
	private DBManager mgr;
	private MyApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		MobclickAgent.onEvent(LoginActivity.this, "LoginActivity");
		initview();
	}

	private void initview() {
		mgr=new DBManager(LoginActivity.this);
		myApp=(MyApp) getApplication();
		//主布局
		activity_login =(RelativeLayout) findViewById(R.id.activity_login);
		//标题
		iv_back =(ImageView) findViewById(R.id.iv_back);
		tv_title_middle=(TextView) findViewById(R.id.tv_title_middle);
		iv_title_right =(ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("登录");
		iv_title_right.setVisibility(View.INVISIBLE);
		//内容
		et_username =(EditText) findViewById(R.id.et_username);
		et_pswd =(EditText) findViewById(R.id.et_pswd);
		tv_wjmm =(TextView) findViewById(R.id.tv_wjmm);
		bt_login =(Button) findViewById(R.id.bt_login);
		bt_zhuce =(Button) findViewById(R.id.bt_zhuce);
		//设置监听器
		iv_back.setOnClickListener(this);
		tv_wjmm.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		bt_zhuce.setOnClickListener(this);
		//点击任意处  关闭键盘
		activity_login.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		        // Returns whether the keyboard was actually hidden, which also decides whether the
		        // touch counts as consumed.
		        return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back://点击返回
			finish();
			break;
		case R.id.bt_zhuce://注册
			Intent intent_zhuce =new Intent(LoginActivity.this, RegistActivity.class);
			startActivity(intent_zhuce);
			MobclickAgent.onEvent(LoginActivity.this, "LoginActivity", "regist");
			break;
		case R.id.bt_login://登录
			// Both fields are trimmed first, so input made only of spaces counts as empty.
			if ("".equals(et_username.getText().toString().trim())||"".equals(et_pswd.getText().toString().trim())) {
				Toast.makeText(LoginActivity.this, "输入为空！", Toast.LENGTH_SHORT).show();
			} else {//请求信息
				if (isNetWork(LoginActivity.this)) {//判断是否有网络
					getData();//请求信息
				} else {
					Toast.makeText(LoginActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
				}
			}
			// This event is logged on every login tap, whether the input was empty, the network
			// was missing or the request was sent.
			MobclickAgent.onEvent(LoginActivity.this, "LoginActivity", "login");
			break;
		case R.id.tv_wjmm://忘记密码
			Intent intent_wjmm =new Intent(LoginActivity.this, GetPSWDActivity.class);
			startActivity(intent_wjmm);
			MobclickAgent.onEvent(LoginActivity.this, "LoginActivity", "forgetpswd");
			break;
		default:
			break;
		}
		
	}
	
	
	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The trimmed values sent here are the same ones later stored in the User.
		params.put("Tel", et_username.getText().toString().trim());
		params.put("Password", et_pswd.getText().toString().trim());
		client.post(Consts.URL_LOGIN, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String result = response.toString();
				JSONObject jsonObj1;
				try {
					jsonObj1= new JSONObject(result);
					// On failure, "info" holds the server's message, shown as is below.
					String info =jsonObj1.getString("result");
					if("success".equals(info)){
						Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
						// Every key read with getString is required: one missing key throws and
						// skips everything below, so nothing is saved or set.
						String Id =jsonObj1.getString("Id");
						
						String Usertype =jsonObj1.getString("Usertype");
						String UserName =jsonObj1.getString("UserName");
						String Tel =jsonObj1.getString("Tel");
						String HeadImg =jsonObj1.getString("HeadImg");
						String DriverImg =jsonObj1.getString("DriverImg");
						String IsDriver =jsonObj1.getString("IsDriver");
						String Company =jsonObj1.getString("Company");
						String TruckNumber =jsonObj1.getString("TruckNumber");
						String TruckTypeID =jsonObj1.getString("TruckTypeID");
						String TruckLengthID =jsonObj1.getString("TruckLengthID");
						String TruckLoadID =jsonObj1.getString("TruckLoadID");
						String DrivingImg =jsonObj1.getString("DrivingImg");
						String Isdriving =jsonObj1.getString("Isdriving");
						String TruckImg =jsonObj1.getString("TruckImg");
						String IsTruck =jsonObj1.getString("IsTruck");
						
						String TruckState =jsonObj1.getString("TruckState");
						String Score =jsonObj1.getString("Score");
						String  State =jsonObj1.getString("State");
						String TruckImgName =jsonObj1.getString("TruckImgName");
						String updatetime =jsonObj1.getString("UpdateTime");
						String IDImg =jsonObj1.getString("IDImg");
						// The value is discarded, but the call still throws if "Remark" is absent,
						// so it is required like the rest.
						jsonObj1.getString("Remark");
						
						User user =new User();
						user.setUserId(Id);
						user.setIDImg(IDImg );
						
						user.setPassword(et_pswd.getText().toString().trim());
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
						
						// The local database is written before the app-wide user is set, and both
						// happen before the asynchronous collect fetch starts.
						updateLogin(user);
						myApp.setUser(user);//设置user 在app
						getCollect(Id);		//获取收藏的数据 并且存储本地数据库
						//获取推送
						Intent intent_tuisong = new Intent(LoginActivity.this, MessageService.class);
						startService(intent_tuisong);
						
						OrderAdapter.user =user;
						HomeFragment.user =user;
						Home_Fragment.user =user;
						Goods_Fragment.user =user;
						// Runs before getCollect's reply arrives, and that handler still uses mgr
						// and this activity as its context.
						finish();
						
					}else{
						String mess = jsonObj1.getString("info");
						Toast.makeText(LoginActivity.this, mess, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(LoginActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});

	}
	//登录 更新本地数据库
	private void updateLogin(User user) {
		try {
			// finally closes the database whether the update succeeds or fails.
			mgr.openDatabase();
			mgr.updateUser(user);
		} catch (Exception e) {
			Toast.makeText(LoginActivity.this, "登录信息保存失败", Toast.LENGTH_SHORT).show();
			mgr.closeDB();
		} finally{
			if(null!=mgr){
				mgr.closeDB();
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LoginActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}
	//获取收藏货源
	private void getCollect(String id){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The user id is appended straight onto URL_CollectID.
		client.get(Consts.URL_CollectID+id, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String result = response.toString();
				JSONObject jsonObj1;
				try {
					jsonObj1= new JSONObject(result);
					String info =jsonObj1.getString("result");
					if("success".equals(info)){
						JSONArray jsonArr=jsonObj1.getJSONArray("info");
						for(int i=0;i<jsonArr.length();i++){
							JSONObject jsonObjStr = jsonArr.optJSONObject(i);
							// optString does not throw on a missing key, unlike the getString
							// calls in getData, so an element without CollectID does not abort the
							// loop.
							String Id =jsonObjStr.optString("CollectID");
							//本地存储收藏的信息
							InsertCollect(Id);
						}
					}else{
						// A non-success reply here shows a login-failure toast, although the login
						// itself has already completed.
						Toast.makeText(LoginActivity.this, "登录失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(LoginActivity.this,"链接失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

		});
	}
	// 封装本地信息
	private void InsertCollect(String orderid) {
		try {
			// Each id opens and closes the database on its own, so n collected ids make n
			// open/close cycles.
			mgr.openDatabase();
			mgr.insertCollect(orderid);
		} catch (Exception e) {
			mgr.closeDB();
		} finally{
			if(null!=mgr){
				mgr.closeDB();
			}
		}
		
	}
}
