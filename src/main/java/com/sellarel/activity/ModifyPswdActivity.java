/*
 * Lets the user change their password. onCreate reads the phone number passed in the "tel" extra,
 * and initview wires the title-bar back and done buttons. onClick checks the three fields, then
 * modify posts the old and new passwords to the server. On a "success" reply the activity returns
 * RESULT_OK with the new password in a "newpswd" extra and finishes; any other reply only shows a
 * toast. Umeng analytics calls in onCreate, onResume and onPause track the page.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.tools.Consts;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPswdActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private String tel;
	private EditText et_oldpswd, et_newpswd, et_newpswd2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypswd);
		MobclickAgent.onEvent(this, "ModifyPswdActivity");
		
		// Null if the starting intent carried no "tel" extra; modify sends this field as the "Tel"
		// parameter.
		tel = getIntent().getStringExtra("tel");
		initview();
	}

	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("修改密码");
		iv_title_right.setVisibility(View.VISIBLE);
		iv_title_right.setBackgroundResource(R.drawable.wancheng3);
		et_oldpswd = (EditText) findViewById(R.id.et_oldpswd);
		et_newpswd = (EditText) findViewById(R.id.et_newpswd);
		et_newpswd2 = (EditText) findViewById(R.id.et_newpswd2);
		
		iv_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_title_right:
			// The checks run in order: an empty field stops first, then a mismatch between the two
			// new-password fields ("new passwords don't match"). A request is sent only when both
			// checks pass.
			if ("".equals(et_oldpswd.getText().toString()) || "".equals(et_newpswd.getText().toString()) || "".equals(et_newpswd2.getText().toString())) {
				Toast.makeText(this, "输入为空!", 2000).show();
			} else if (!(et_newpswd.getText().toString().equals(et_newpswd2.getText().toString()))) {
				Toast.makeText(this, "新密码输入不一致", 2000).show();
			} else {
				modify(tel, et_oldpswd.getText().toString(), et_newpswd.getText().toString());
			}
			break;
		}
		
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ModifyPswdActivity");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ModifyPswdActivity");
		MobclickAgent.onPause(this);
	}
	
	private void modify(String id, String oldpswd, String newpswd) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("Tel", tel);
		params.put("Password", oldpswd);
		params.put("NewPassword", newpswd);
		client.post(Consts.URL_ModifyPSWD, params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String result = response.toString();
				try {
					// The reply is turned back into a string and parsed again. A missing "result"
					// or "info" key makes getString throw, which lands in the catch and shows the
					// connection-failed toast.
					JSONObject jsonObj1 = new JSONObject(result);
					String success = jsonObj1.getString("result");
					String info = jsonObj1.getString("info");
					if ("success".equals(success)) {
						// Only a "success" result hands back RESULT_OK, and the caller receives
						// the new password under "newpswd".
						Intent intent = new Intent();  
						intent.putExtra("newpswd", newpswd);
		                setResult(RESULT_OK, intent);  
						finish();
					}
					// This also runs after finish(), so the server's info message is shown whether
					// or not the change succeeded.
					Toast.makeText(ModifyPswdActivity.this, info, 2000).show();
				} catch (JSONException e) {
					Toast.makeText(ModifyPswdActivity.this, "链接失败", 2000).show();
				}
			}

			// A failed request leaves the activity open with the fields as typed, so the user can
			// press done again.
			public void onFailure(Throwable error) {
				Toast.makeText(ModifyPswdActivity.this, "链接失败", 2000).show();
			}
		});
		
	}

}
