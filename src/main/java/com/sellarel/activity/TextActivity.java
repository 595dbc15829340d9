/*
 * A single-field text entry screen whose title comes from the caller's "title" extra. OK returns
 * the trimmed text to the caller as the "text" extra with RESULT_OK and closes the screen. When
 * the title is "车牌号", the text must first pass isCarNO, a licence-plate pattern check, or the
 * screen stays open with an error toast.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private EditText et_text;
	private Button bt_ok;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// 设置当前view
		setContentView(R.layout.activity_text);
		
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
		// The same "title" extra also decides, in onClick, whether the plate check applies.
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

			// The trimmed text is tested, so spaces-only input counts as empty.
			if (!"".equals(et_text.getText().toString().trim())) {

				// Only the exact title "车牌号" turns on the plate check; any other title accepts any
				// non-empty text.
				if ("车牌号".equals(getIntent().getStringExtra("title"))) {
					//判断车牌号格式是否正确
					if (isCarNO(et_text.getText().toString().trim())) {
						Intent intent = new Intent();

						intent.putExtra("text", et_text.getText().toString()
								.trim());
						// The caller reads the result from the "text" extra in onActivityResult;
						// the value is trimmed, as when it was tested.
						setResult(RESULT_OK, intent);

						finish();
					} else {
						
						
						Toast.makeText(TextActivity.this,
								"车牌号格式有误", Toast.LENGTH_SHORT).show();
					
					}
				} else {

					Intent intent = new Intent();

					intent.putExtra("text", et_text.getText().toString()
							.trim());
					setResult(RESULT_OK, intent);

					finish();
				}

			} else {
				Toast.makeText(TextActivity.this, "输入为空!",
						2000).show();

			}
			break;
			
		case R.id.iv_back:
			
			// Closing without setResult leaves the caller with RESULT_CANCELED and no data.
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
	
	
	/**
	 * 验证车牌号
	 */
	public static boolean isCarNO(String num) {

		// Requires exactly seven characters: one character in the range U+4E00 to U+9FA5, one
		// uppercase letter A to Z, then five characters from A to Z, 0 to 9 or underscore. For
		// example, a Chinese character followed by "A12345" matches, while "a12345" after that
		// character fails on the lowercase letter.
		Pattern p = Pattern.compile("^[\u4E00-\u9FA5]{1}[A-Z]{1}[A-Z_0-9]{5}$");
		Matcher m = p.matcher(num);
		return m.matches();
	}
	

	
}
