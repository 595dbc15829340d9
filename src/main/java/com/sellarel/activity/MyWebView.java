/*
 * Shows a web page in a full-screen WebView under a title bar whose back button closes the screen
 * and whose right icon is hidden. The address comes from the launching Intent, and the title is
 * fixed to the user agreement text.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 网页显示（用户协议）
 */
public class MyWebView extends Activity {

	private ImageView iv_back;
	private TextView tv_title_middle;
	private ImageView iv_title_right;
	private WebView myweb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mywebview);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		tv_title_middle.setText("用户协议");
		iv_title_right.setVisibility(View.INVISIBLE);

		myweb = (WebView) findViewById(R.id.myweb);
		// 链接在本页面中打开
		myweb.setWebViewClient(new WebViewClient());
		// The launching Intent must carry a "url" string extra; nothing here supplies a default.
		myweb.loadUrl(getIntent().getStringExtra("url"));
	}

}
