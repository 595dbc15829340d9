/*
 * Lists the current user's reviews in a pull-to-refresh list, paged from the server. A refresh
 * task reloads page 1 and replaces the list; a load-more task fetches the next page and appends
 * it. Both call getData, which parses the JSON reply into Pingjia objects in the list_new staging
 * list, and their update() copies those into the adapter's list. onStart builds both tasks and
 * runs the refresh once, and the rows have no click handler.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.task.AbTaskQueue;
import com.ab.view.listener.AbOnListViewListener;
import com.ab.view.pullview.AbPullListView;
import com.sellarel.adapter.PingjiaAdapter;
import com.sellarel.entity.Pingjia;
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

public class MyPingjiaActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right, empty_view;
	private TextView tv_title_middle;
	private AbPullListView lv_mypingjia;
	private ProgressDialog dialog;
	private PingjiaAdapter adapter_mypingjia;
	/**
	 * Backing list of PingjiaAdapter. It is only cleared or appended to in place before
	 * notifyDataSetChanged.
	 */
	private ArrayList<Pingjia> list = null;
	/**
	 * Rows parsed from the latest fetch. It is recreated before each fetch and cleared once copied
	 * into list.
	 */
	private ArrayList<Pingjia> list_new = null;
	private AbTaskQueue mAbTaskQueue = null;
	/**
	 * Refresh resets it to 1, load-more increments it, and it is decremented back if that fetch
	 * throws.
	 */
	private int page = 1;
	private MyApp myApp;
	private User user = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypingjia);
		MobclickAgent.onEvent(this, "PingjiaActivity");
		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();
		initview();
	}

	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("我的评价");
		iv_title_right.setVisibility(View.INVISIBLE);
		iv_back.setOnClickListener(this);
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		// Dismissed by whichever task updates first.
		dialog.show();

		lv_mypingjia = (AbPullListView) findViewById(R.id.lv_mypingjia);
		empty_view = (ImageView) findViewById(R.id.empty_view);
		list = new ArrayList<Pingjia>();
		adapter_mypingjia = new PingjiaAdapter(this, list);
		lv_mypingjia.setAdapter(adapter_mypingjia);
		mAbTaskQueue = AbTaskQueue.getInstance();

	}

	@Override
	public void onStart() {
		super.onStart();
		final AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {

			public void update() {
				// Refresh replaces the rows. An empty reply leaves the list empty and shows
				// empty_view.
				list.clear();
				if (list_new != null
						&& list_new.size() > 0) {
					list.addAll(list_new);
					adapter_mypingjia.notifyDataSetChanged();
					list_new.clear();
				} else {
					adapter_mypingjia.notifyDataSetChanged();
					lv_mypingjia.setEmptyView(empty_view);
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				lv_mypingjia.stopRefresh();
			}

			public void get() {
				try {
					page = 1;
					list_new = new ArrayList<Pingjia>();
					getData();

				} catch (Exception e) {
					// A thrown exception leaves the staging list empty, so update() treats it as
					// no rows.
					list_new.clear();
				}

			}
		};
		final AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener() {

			public void update() {
				if (list_new != null
						&& list_new.size() > 0) {
					list.addAll(list_new);
					adapter_mypingjia.notifyDataSetChanged();
					list_new.clear();
					dialog.dismiss();
				} else {
					// Shown both at the true end of the list and after a failed fetch, since
					// either leaves list_new empty.
					Toast.makeText(MyPingjiaActivity.this, "没有了", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				lv_mypingjia.stopLoadMore();
			}

			public void get() {
				try {
					// One-second pause before each load-more fetch.
					Thread.sleep(1000);
					page++;
					list_new = new ArrayList<Pingjia>();
					getData();
				} catch (Exception e) {
					list_new.clear();
					// Keeps page pointing at the last page actually loaded, so the next load-more
					// retries it.
					page--;

				}

			}
		};

		lv_mypingjia.setAbOnListViewListener(new AbOnListViewListener() {
			public void onRefresh() {
				mAbTaskQueue.execute(item1);

			}

			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});
		// Every onStart reloads from page 1.
		mAbTaskQueue.execute(item1);
	}
	
	private void getData() {
		// Here the user id comes first and the page is appended: user id 7 on page 3 gives
		// Consts.URL_EvaluateList + "7&Page=3".
		String result = WebUtitle.doGet(Consts.URL_EvaluateList + user.getUserId() + "&Page="+page);
		// A "-5" reply skips parsing and shows the connection-failed toast.
		if (result.equals("-5")) {
			ToastUtil.show(this, "链接失败");
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result");
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						// Missing fields come back as empty strings from optString, so rows are
						// still built.
						String Id = jsonObjStr.optString("Id");
						String Star = jsonObjStr.optString("Star");
						String Tel = jsonObjStr.optString("Tel");
						String Source = jsonObjStr.optString("Source");
						String Content = jsonObjStr.optString("Content");
						String Addtime = jsonObjStr.optString("Addtime");
						Pingjia pingjia = new Pingjia();
						pingjia.setId(Id);
						pingjia.setStar(Star);
						pingjia.setTel(Tel);
						pingjia.setSource(Source);
						pingjia.setContent(Content);
						pingjia.setAddtime(Addtime);
						list_new.add(pingjia);
					}
				} else {
					// Any result other than "success" adds no rows and shows the connection-failed
					// toast.
					ToastUtil.show(this, "链接失败");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				ToastUtil.show(this, "链接失败");
			}
		}
	}
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PingjiaActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PingjiaActivity");
		MobclickAgent.onPause(this);
	}

}
