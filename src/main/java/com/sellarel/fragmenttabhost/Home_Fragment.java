/*
 * Drives the home screen's entry tiles. onCreateView inflates the layout, caches the application's
 * current user in a static field and calls initView, which binds the title-bar and tile views and
 * routes all their clicks to onClick. For each tile, onClick checks the network and then either
 * switches the tab on the host HomeFragment's shared radioGroup, opens another activity, or starts
 * a phone call. The order and collection tiles also require a logged-in user and otherwise show
 * the loginlog prompt. Analytics page tracking is opened in onResume and closed in onPause under
 * the same page name.
 */
package com.sellarel.fragmenttabhost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.activity.HomeFragment;
import com.sellarel.activity.LoginActivity;
import com.sellarel.myapp.MyApp;
import com.sellarel.activity.MyCollectionActivity;
import com.sellarel.activity.R;
import com.sellarel.entity.User;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 *         首页主界面
 */
public class Home_Fragment extends BaseFragment implements View.OnClickListener{

	private View root;

	private MyApp myApp;
	/**
	 * Static and assigned only in onCreateView, so a login that happens after this view is created
	 * is not seen here until the view is created again.
	 */
	public static User user = null;

	private LinearLayout ll_goods;
	private LinearLayout ll_order;
	private LinearLayout ll_collection;
	private LinearLayout ll_call;
	private LinearLayout ll_title_back;

	private ImageView iv_title_right;
	private TextView tv_title_middle;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because initView finds every child view through root, so initView must
		// run after this assignment.
		root = inflater.inflate(R.layout.activity_home, null);
		myApp = (MyApp) getActivity().getApplication();
		// Read before initView so the user is set before any click can be handled.
		user = myApp.getCurrentUser();	
		initView();
		return root;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Closes the page that onResume opened; both calls must use the same name for the visit to
		// be paired.
		MobclickAgent.onPageEnd("Home_Fragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Home_Fragment");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	private void initView() {
		LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
		View view = mLayoutInflater.inflate(R.layout.view_popupwindow, null);
		mWindowManager = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics dm = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(dm);	// 获取手机屏幕宽高尺寸（像素）
        				
        // These lookups assume the activity_home layout contains each id; a missing id would
        // return null and fail when its listener is set below.
        ll_title_back = (LinearLayout) root.findViewById(R.id.ll_title_back);
		iv_title_right = (ImageView) root.findViewById(R.id.iv_title_right);
		tv_title_middle = (TextView) root.findViewById(R.id.tv_title_middle);
		
		// main
		ll_goods = (LinearLayout) root.findViewById(R.id.ll_goods);
		ll_order = (LinearLayout) root.findViewById(R.id.ll_order);
		ll_collection = (LinearLayout) root.findViewById(R.id.ll_collection);
		ll_call = (LinearLayout) root.findViewById(R.id.ll_call);
		
		// titlebar
        ll_title_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);

        // main
        ll_goods.setOnClickListener(this);
        ll_order.setOnClickListener(this);
        ll_collection.setOnClickListener(this);
        ll_call.setOnClickListener(this);
        
        
	}
	
	@Override
	public void onClick(View v) {
		 // Each case is keyed by view id, so a new tile needs both a listener in initView and a
		 // case here.
		 switch (v.getId()) {
	        
	        // main                 
	         case R.id.ll_goods:
				 if(isNetWork(getActivity())){
					// Selecting the radio button on the host's static radioGroup switches the
					// visible tab.
					HomeFragment.radioGroup.check(R.id.radio_goods);
					MobclickAgent.onEvent(getActivity(), "Home_Fragment", "goods");
				 }else{
					Toast.makeText(getActivity(), "网络异常！", 2000).show();
				 }
				 break;
	         case R.id.ll_order:
				 if(isNetWork(getActivity())){
		 			// A user counts as logged in when non-null with an id other than the empty
		 			// string; a null id also passes this test, because "".equals(null) is false.
		 			if(user == null || "".equals(user.getUserId())){
		 				loginlog();
		 			}else{
		 				HomeFragment.radioGroup.check(R.id.radio_order);
		 				MobclickAgent.onEvent(getActivity(), "Home_Fragment", "order");
		 			}				
				 }else{
					Toast.makeText(getActivity(), "网络异常！", 2000).show();
				 }
				 break;
	         case R.id.ll_collection:
				 if(isNetWork(getActivity())){
					if(user == null || "".equals(user.getUserId())){
						loginlog();
					}else{
						Intent intent_mycollection = new Intent(
								getActivity(), MyCollectionActivity.class);
						startActivity(intent_mycollection);
					}
				 }else{
					Toast.makeText(getActivity(), "网络异常！", 2000).show();
				 }		 
				 break;
	         case R.id.ll_call:
	     		// Unlike the other tiles, this one is not gated on network. ACTION_CALL places the
	     		// call directly and needs the platform's call permission.
	     		Intent intent = new Intent(Intent.ACTION_CALL, Uri
	    				.parse("tel:4000000000"));
	    		startActivity(intent);
				MobclickAgent.onEvent(getActivity(), "Home_Fragment", "call");
	    		 break; 
	    		 
	    	 // titlebar
	         case R.id.iv_title_right:
	        	 if(isNetWork(getActivity())){
	        		 // The only difference from the ll_goods case is that the shared tab value is
	        		 // set to 2 before the goods tab is selected.
	        		 HomeFragment.tab = 2;
	        		 HomeFragment.radioGroup.check(R.id.radio_goods);
	        		 MobclickAgent.onEvent(getActivity(), "Home_Fragment", "search_title");
	        	 }else{
	        		Toast.makeText(getActivity(), "网络异常！", 2000).show();
	        	 }		 
	        	 break;
	        	
	         default:
	        	 break;       	 
       }
	}
	
	/**
	 * Each button closes the dialog and logs a separate event, login_1 for confirm and login_0 for
	 * cancel. Only confirm opens LoginActivity.
	 */
	private void loginlog(){
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(getActivity());
		alertbBuilder.setTitle("提示").setMessage("是否登录？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent_login = new Intent(getActivity(),LoginActivity.class);
						startActivity(intent_login);
						dialog.cancel();
						MobclickAgent.onEvent(getActivity(), "Home_Fragment", "login_1");
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						MobclickAgent.onEvent(getActivity(), "Home_Fragment", "login_0");
					}
				}).create();
		alertbBuilder.show();
	}
}
