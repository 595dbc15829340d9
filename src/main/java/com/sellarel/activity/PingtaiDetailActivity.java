/*
 * Shows a platform information page whose visible behaviour is only its title bar: the title is
 * set, the right icon hidden, and back finishes the activity. getdata performs a blocking detail
 * request and parses the reply into an Order, and Umeng page statistics start and end in onResume
 * and onPause.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.entity.Order;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台信息界面
 * 
 */
public class PingtaiDetailActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private String orderid;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pingtai_detail);
		MobclickAgent.onEvent(PingtaiDetailActivity.this, "PingtaiDetailActivity");
		initview();
	}

	/**
	 * 控件初始化
	 */
	private void initview() {
		orderid = getIntent().getStringExtra("orderid");

		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		iv_back.setBackgroundResource(R.drawable.fanhui);// 背景
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("平台信息");
		// INVISIBLE, unlike GONE, keeps the icon's layout space while hiding it.
		iv_title_right.setVisibility(View.INVISIBLE);
		iv_back.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
	
	/**
	 *  获取订单详情
	 * @param orderid
	 */
	private void getdata(String orderid){
		// Blocking GET for the order detail, so it must run off the main thread; a "-5" reply is
		// treated as a failed connection.
		String url = Consts.URL_ORDERDETAIL+orderid;
		String result = WebUtitle.doGet(url);
		
		if(result.equals("-5")){
			Toast.makeText(this, "链接失败", 2000).show();
		}else{
			try {
				// optString yields "" for absent keys; text that is not a JSON object only prints
				// the exception message.
				JSONObject jsonObj = new JSONObject(result);
				
				String Id = jsonObj.optString("Id");
				String OrdersID = jsonObj.optString("OrdersID");
				String Title=jsonObj.optString("Title");
				String Tel=jsonObj.optString("Tel");
				String StartCity=jsonObj.optString("StartCity");
				String EndCity=jsonObj.optString("EndCity");
				String State=jsonObj.optString("State");
				String Remark=jsonObj.optString("Remark");
				String Addtime=jsonObj.optString("Addtime");
				
				// The Order is a local variable, so the parsed values last only until the method
				// returns.
				Order order = new Order();
				order.setId(Id);
				order.setOrdersID(OrdersID);
				order.setOrderTitle(Title);
				order.setOrderTel(Tel);
				order.setOrderStartCity(StartCity);
				order.setOrderEndCity(EndCity);
				order.setOrderState(State);
				order.setOrderRemark(Remark);
				order.setOrderAddtime(Addtime);
				
			} catch (JSONException ex) {
				System.out.println("JSON异常：" + ex.getMessage());
			}
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("PingtaiDetailActivity");
		MobclickAgent.onResume(PingtaiDetailActivity.this);
	}

	public void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("PingtaiDetailActivity");
		MobclickAgent.onPause(PingtaiDetailActivity.this);
	}

}
