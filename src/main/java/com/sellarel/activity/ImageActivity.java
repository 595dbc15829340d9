/*
 * Shows the current user's truck images in a grid. onCreate takes the user from MyApp, and
 * initview builds the adapter over two empty lists. getData then fills those lists from the user's
 * &-separated image and name strings. The order matters: initview must run first so that adapter
 * exists when getData calls notifyDataSetChanged, and user must be non-null for both.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellarel.adapter.GridViewSimpleAdapter;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.myapp.MyApp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ImageActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private ImageView iv_back,iv_title_right;
	private TextView tv_title_middle;
	
	private GridView gv_image;
	/**
	 * Filled only by getData; the same list objects are handed to the adapter in initview.
	 */
	ArrayList<String> imagelist = new ArrayList<String>();
	ArrayList<String> imagenamelist = new ArrayList<String>();
	private GridViewSimpleAdapter adapter;
	
	private User user = null;
	private MyApp myApp;// 获取全局变量
	private DBManager mgr;// 数据库操作
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		MobclickAgent.onEvent(ImageActivity.this,"ImageActivity");
		mgr = new DBManager(ImageActivity.this);
		myApp = (MyApp) this.getApplication();
		user=myApp.getCurrentUser();
		
		initview();
		getData();
	}
	private void initview() {
		iv_back=(ImageView) findViewById(R.id.iv_back);
		tv_title_middle=(TextView) findViewById(R.id.tv_title_middle);
		iv_title_right=(ImageView) findViewById(R.id.iv_title_right);
		
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		// The title comes from the launching intent's "title" extra.
		tv_title_middle.setText(getIntent().getStringExtra("title"));
		iv_title_right.setVisibility(View.INVISIBLE);
		
		gv_image=(GridView) findViewById(R.id.gv_image);
		adapter = new GridViewSimpleAdapter(ImageActivity.this, imagelist, imagenamelist, user.getUserId());
		gv_image.setAdapter(adapter);
		gv_image.setOnItemClickListener(this);
		
		iv_back.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
		MobclickAgent.onPageStart("ImageActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ImageActivity");
		MobclickAgent.onPause(this);
	}
	
	private void getData() {
		// For example, "a.jpg&&b.jpg" yields a.jpg and b.jpg, and the empty middle piece is
		// skipped below. Java's split also drops trailing empty pieces.
		String[] pic=user.getTruckImg().split("&");
		String[] picname=user.getTruckimgname().split("&");
		
		// Names and images are filtered separately. An empty piece in one string but not in the
		// other leaves the two lists with different lengths or shifts their pairing.
		for (int i=0;i<picname.length;i++) {
			if (!"".equals(picname[i])) {
				imagenamelist.add(picname[i]);
			}
		}
		for (int j=0;j<pic.length;j++) {
			if (!"".equals(pic[j])) {
				imagelist.add(pic[j]);
				// Called once for each image added, not once after the loop.
				adapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}
