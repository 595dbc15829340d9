/*
 * A plain text entry screen using the activity_num layout, with a title taken from the caller's
 * "title" extra. OK returns the trimmed text as the "text" extra with RESULT_OK unless it is
 * empty; unlike TextActivity, the content itself is not checked.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class TextNumActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private EditText et_text;
	private Button bt_ok;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// 设置当前view
		setContentView(R.layout.activity_num);
		
		/**
		 * 统计方法
		 */
		MobclickAgent.onEvent(this, "TextActivity");
		
		initview();
		
		
	}



	private void initview() {
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText(getIntent().getStringExtra("title"));

		iv_title_right.setVisibility(View.INVISIBLE);

		
		et_text = (EditText) findViewById(R.id.et_text);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		
		iv_back.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
		
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.bt_ok:

			// The trimmed text is checked for empty, so spaces-only input counts as empty.
			if (!"".equals(et_text.getText().toString().trim())) {

					Intent intent = new Intent();

					intent.putExtra("text", et_text.getText().toString()
							.trim());
					// The caller gets the trimmed text in onActivityResult under the "text" key.
					setResult(RESULT_OK, intent);

					finish();

			} else {
				Toast.makeText(TextNumActivity.this, "输入为空!",
						2000).show();

			}
			break;
			
		case R.id.iv_back:
			
			// Back closes without a result, so the caller sees RESULT_CANCELED.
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
		MobclickAgent.onPageStart("TextActivity");
		
		// 友盟统计接口
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Track page view
		MobclickAgent.onPageEnd("TextActivity");
		
		// 友盟统计接口
		MobclickAgent.onPause(this);
	}
	
	

	
}
