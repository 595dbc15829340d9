/*
 * Sends the feedback text typed by the logged-in user to the opinion endpoint and shows the
 * server's reply as a toast. Tapping submit checks the text on the main thread, then starts a new
 * thread that runs getData. getData prepares a Looper so that toasts can be made from that thread.
 * The back icon closes the screen.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.entity.User;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.myapp.MyApp;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends Activity implements View.OnClickListener{

	private ImageView iv_back;
	private TextView tv_title_middle;
	private ImageView iv_title_right;
	private EditText et_feedback;
	private Button bt_feedback;

	private MyApp myApp;
	private User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		MobclickAgent.onEvent(this, "FeedbackActivity");
		initview();
	}

	private void initview() {
		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();

		// 标题
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("意见反馈");
		iv_title_right.setVisibility(View.INVISIBLE);

		et_feedback = (EditText) findViewById(R.id.et_feedback);
		bt_feedback = (Button) findViewById(R.id.bt_feedback);

		iv_back.setOnClickListener(this);
		bt_feedback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_feedback:// 提交反馈意见
			Opinion(et_feedback.getText().toString());
			break;
		default:
			break;
		}
	}

	/**
	 * 发送意见
	 * 
	 * @param Opinions 输入的反馈内容
	 */
	private void Opinion(String Opinions) {
		// Input that is empty after trimming shows a toast and sends nothing.
		if (!"".equals(Opinions.trim())) {
			// With no user or an empty user id no request is sent, yet the analytics event below
			// is still recorded.
			if (user != null && !"".equals(user.getUserId())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The thread reads the text field again and trims it instead of using the
						// parameter; each valid tap starts its own thread.
						getData(user.getUserId(),et_feedback.getText().toString().trim());
					}
				}).start();
			}
			MobclickAgent.onEvent(this, "FeedbackActivity", "addOpinion");
		} else {
			Toast.makeText(FeedbackActivity.this, "反馈内容不能为空！", 2000).show();
		}

	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FeedbackActivity"); //统计页面
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FeedbackActivity");
		MobclickAgent.onPause(this);
	}

	private void getData(String userid,String content) {
		// Toast needs a Looper on the calling thread. This runs once per fresh thread, since
		// Looper.prepare throws if it is called twice on the same thread.
		Looper.prepare();
		// Content is encoded before it is appended after "&Content=".
		String result = WebUtitle.doGet(Consts.URL_Opinion
				+ "UserId=" 
				+ userid 
				+ "&Content="
				+ Uri.encode(content));
		// A reply of "-5" is treated as a failed connection.
		if (result.equals("-5")) {
			Toast.makeText(FeedbackActivity.this, "链接失败", 2000).show();
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result"); // 请求结果
				// info is read before result is checked, so a reply lacking it falls into the
				// catch and shows no toast at all.
				String info = jsonObj1.getString("info"); // 返回的提示信息
				if (recvstr.equals("success")) {
					Toast.makeText(FeedbackActivity.this, info, 2000).show();
				}
				else
					Toast.makeText(FeedbackActivity.this, "链接失败", 2000).show();
			} catch (JSONException ex) {
				System.out.println("JSON异常：" + ex.getMessage());
			}
		}
		// Runs this thread's message queue so the toast is processed, then quits it so the thread ends.
		ToastUtil.loopForToasts();
	}
}
