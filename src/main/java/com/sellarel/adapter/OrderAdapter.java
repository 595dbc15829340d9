/*
 * Binds a list of Order objects to rows that show route, goods, pickup time, remark and state,
 * each with one action button. The collection string given to the constructor decides what that
 * button does: for "goods" it tries to grab the order through qiang after checking the shared
 * user's login and review state, otherwise it dials the order's phone number. qiang sends the
 * request with AsyncHttpClient and, on a confirmed grab, removes the order from list and redraws.
 * user is static, so each new adapter replaces the user that every instance reads.
 */
package com.sellarel.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.activity.LoginActivity;
import com.sellarel.activity.R;
import com.sellarel.activity.UserInfoActivity;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.tools.Consts;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {

	private String collection;
	private Context context;
	int count;
	/**
	 * Shared by all instances and overwritten by each constructor; the click handlers read it when
	 * clicked, not when the row was bound, so they see whichever user was set last.
	 */
	public static User user;
	public List<Order> list;
	/**
	 * list is kept by reference, so the rows qiang removes also disappear from the caller's list.
	 */
	public OrderAdapter(Context context,List<Order> list,String collection,User user1){
		this.context=context;
		this.collection=collection;
		this.list=list;
		user=user1;
	}
	@Override
	public int getCount() {
		// A null list counts as an empty adapter; count only keeps the last size returned.
		if(list==null){
			count=0;
		}else{
			count=list.size();
		}
		return count;
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		// Rows are recycled: the Holder is stored with setTag on first inflate and read back on
		// reuse, so every branch below must set each view it touches.
		if(convertView==null){
			convertView= LayoutInflater.from(context).inflate(R.layout.adapter_order, null);
			holder= new Holder();
			holder.tv_order_goods=(TextView) convertView.findViewById(R.id.tv_order_goods);
			holder.tv_order_addtime=(TextView) convertView.findViewById(R.id.tv_order_addtime);
			holder.tv_order_qidian=(TextView) convertView.findViewById(R.id.tv_order_qidian);
			holder.tv_order_zhongdian=(TextView) convertView.findViewById(R.id.tv_order_zhongdian);
			holder.tv_order_remark=(TextView) convertView.findViewById(R.id.tv_order_remark);
			holder.tv_order_state=(TextView) convertView.findViewById(R.id.tv_order_state);
            holder.iv_order_right=(ImageView) convertView.findViewById(R.id.iv_order_right);
            holder.tv_order_call=(TextView) convertView.findViewById(R.id.tv_order_call);
			convertView.setTag(holder);
		}else{
			holder=(Holder) convertView.getTag();
		}
		
		final String id=list.get(position).getId();
		// The row's order is kept here so the grab handler can remove this row after the server
		// confirms, wherever the row then stands.
		final Order order=list.get(position);
		String state=list.get(position).getOrderState();
		String addtime=list.get(position).getPickuptime();
		String qidian=list.get(position).getOrderStartCity();
		String zhongdian=list.get(position).getOrderEndCity();
		String goods=list.get(position).getOrderTitle();
		String remark=list.get(position).getOrderRemark();
		String Weight=list.get(position).getOrderWeight();
		final String tel =list.get(position).getOrderTel();

		holder.tv_order_addtime.setText(addtime);;
		holder.tv_order_qidian.setText(qidian);
		holder.tv_order_zhongdian.setText(zhongdian);
		// The empty check is written "".equals(Weight), so a null Weight is safe here. Example:
		// Weight "5吨" and goods "钢材" show "5吨 钢材"; an empty or null Weight shows only "钢材".
		if("".equals(Weight)||Weight==null){
			holder.tv_order_goods.setText(goods);
		}else{
			holder.tv_order_goods.setText(Weight+" "+goods+"");
		}
		holder.tv_order_remark.setText("备注："+remark);
		
		// State codes: "0" not taken, "1" to "3" taken, "4" done, "5" cancelled, and any other
		// value is shown as not taken with the grab button enabled. In the "order_dangqian" view
		// states "0" to "4" show the call icon with the button enabled; in other views only "0"
		// and unknown states keep it enabled.
		if("0".equals(state)){
			holder.tv_order_state.setText("未接单");
			if("order_dangqian".equals(collection)){
				holder.iv_order_right.setImageResource(R.drawable.caller);
				holder.tv_order_call.setVisibility(View.VISIBLE);
				holder.iv_order_right.setEnabled(true);
				}else{
					holder.iv_order_right.setImageResource(R.drawable.qiang);
					holder.iv_order_right.setEnabled(true);
					}
		}else if("1".equals(state)){
			holder.tv_order_state.setText("已接单");
			if("order_dangqian".equals(collection)){
				holder.iv_order_right.setImageResource(R.drawable.caller);
				holder.tv_order_call.setVisibility(View.VISIBLE);
				holder.iv_order_right.setEnabled(true);
				}else{
					holder.iv_order_right.setEnabled(false);
					holder.iv_order_right.setImageResource(R.drawable.qiang_off);
					}
		}else if("2".equals(state)){
			holder.tv_order_state.setText("已接单");
			if("order_dangqian".equals(collection)){
				holder.iv_order_right.setImageResource(R.drawable.caller);
				holder.tv_order_call.setVisibility(View.VISIBLE);
				holder.iv_order_right.setEnabled(true);
				}else{
					holder.iv_order_right.setEnabled(false);
					holder.iv_order_right.setImageResource(R.drawable.qiang_off);
					}
		}else if("3".equals(state)){
			holder.tv_order_state.setText("已接单");
			if("order_dangqian".equals(collection)){
				holder.iv_order_right.setImageResource(R.drawable.caller);
				holder.tv_order_call.setVisibility(View.VISIBLE);
				holder.iv_order_right.setEnabled(true);
				}else{
					holder.iv_order_right.setEnabled(false);
					holder.iv_order_right.setImageResource(R.drawable.qiang_off);
					}
		}else if("4".equals(state)){
			holder.tv_order_state.setText("已完成");
			if("order_dangqian".equals(collection)){
				holder.iv_order_right.setImageResource(R.drawable.caller);
				holder.tv_order_call.setVisibility(View.VISIBLE);
				holder.iv_order_right.setEnabled(true);
				}else{
					holder.iv_order_right.setEnabled(false);
					holder.iv_order_right.setImageResource(R.drawable.qiang_off);
					}
		}else if("5".equals(state)){
			holder.tv_order_state.setText("已取消");
			holder.tv_order_call.setVisibility(View.GONE);
			holder.iv_order_right.setEnabled(false);
			holder.iv_order_right.setImageResource(R.drawable.qiang_off);
		}else{
			holder.tv_order_state.setText("未接单");
			holder.tv_order_call.setVisibility(View.GONE);
			holder.iv_order_right.setEnabled(true);
			holder.iv_order_right.setImageResource(R.drawable.qiang);
		}
		// The background tells whether the number is dialable: "13812345678" passes isMobileNO and
		// gets caller_xiao, a landline like "01012345678" gets caller_xiao_off.
		if(isMobileNO(tel)){
			holder.iv_order_right.setBackgroundResource(R.drawable.caller_xiao);
		}else{
			holder.iv_order_right.setBackgroundResource(R.drawable.caller_xiao_off);
		}
		// A new listener is set on every bind, so a recycled view always acts on the id and order
		// of the row it now shows.
		if("goods".equals(collection)){
			holder.tv_order_call.setVisibility(View.GONE);
			holder.iv_order_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Logged in means a non-null user with a non-empty user id. Only state "1"
					// reaches qiang; "0" and "3" send the user to UserInfoActivity with flag "1",
					// "2" and "4" only show a message, and any other state does nothing.
					if(user!=null&&!"".equals(user.getUserId())){//判断用户是否登录
						if("0".equals(user.getState())){//判断用户是否未完善信息
							Intent intent0=new Intent(context,UserInfoActivity.class);
							intent0.putExtra("flag", "1");
							context.startActivity(intent0);
							ToastUtil.show(context, "完善个人信息后才能继续操作");
						}else if("1".equals(user.getState())){//判断用户是否已完善信息
							qiang(id,order);
						}else if("2".equals(user.getState())){//判断用户是提交审核中
							ToastUtil.show(context, "您的信息正在审核中，审核通过后才能继续操作！");
						}else if("3".equals(user.getState())){//判断用户是否审核未通过
							Intent intent0=new Intent(context,UserInfoActivity.class);
							intent0.putExtra("flag", "1");
							context.startActivity(intent0);
							ToastUtil.show(context, "您的信息未通过审核  请重新填写，谢谢！");
						}else if("4".equals(user.getState())){//判断用户是否已禁用
							ToastUtil.show(context, "您的帐号已被禁用，可致电客服！");
						}
					}else{//用户未登录，则提示登录
						loginlog();
					}
				}
			});
		}else{
			holder.iv_order_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call, then an analytics event named after collection is logged.
					if(isMobileNO(tel)){
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+tel)); 
						context.startActivity(intent);
						MobclickAgent.onEvent(context, collection,"call");
					}else{
						Toast.makeText(context, "手机号码有误！", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		return convertView;
	}
	
	
	/**
	 * Sends the grab request for order id as the current shared user. The row of order is removed
	 * only when info equals "抢单成功". A response without "info" is reported as a failed grab.
	 */
	private void qiang(String id, final Order order) {
		// params stays empty; both ids travel in the query string, so id "12" and user id "34"
		// give Consts.URL_OrdersSource followed by "SourceID=12&UserID=34".
		AsyncHttpClient client =new AsyncHttpClient();
		RequestParams params=new RequestParams();
		System.err.println(Consts.URL_OrdersSource+"SourceID="+id+"&UserID="+user.getUserId()+"------枪弹--------------");
		client.get(Consts.URL_OrdersSource+"SourceID="+id+"&UserID="+user.getUserId(),params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String result=response.toString();
				
				try {
					JSONObject obj =new JSONObject(result);
					String info=obj.getString("info");
				
					// The toast text comes from the server's info field, so refusals are reported
					// in the server's own words.
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
					if("抢单成功".equals(info)){
						list.remove(order);
						notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "抢单失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	static class Holder{
		TextView tv_order_goods,tv_order_addtime,tv_order_qidian,tv_order_zhongdian,tv_order_remark,tv_order_state,tv_order_call;
		ImageView iv_order_right;
    }
	
	/**
	 * Accepts exactly 11 digits: 13 or 17 followed by any digit, 15 followed by a digit other than
	 * 4, or 18 followed by a digit (that class also holds a comma), then 8 more digits.
	 * "15912345678" passes, "15412345678" fails.
	 */
	public static boolean isMobileNO(String mobiles) {
	
	String telRegex = "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$";

	// The pattern is compiled again on every call, and getView calls this twice per click handler
	// plus once per bind.
	Pattern p = Pattern.compile(telRegex);

	Matcher m = p.matcher(mobiles);

	return m.matches();

	}

	/**
	 * 登录提醒
	 */
	private void loginlog() {
		// Asks whether to log in; both buttons close the dialog and log an analytics event,
		// login_1 after starting LoginActivity on confirm and login_0 on cancel.
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(context);
		alertbBuilder.setTitle("提示").setMessage("是否登录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {// 设置确定按钮

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent_login = new Intent(context, LoginActivity.class);
								context.startActivity(intent_login);
								dialog.cancel(); 
								MobclickAgent.onEvent(context,"OrderAdapter","login_1");
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						MobclickAgent.onEvent(context,"OrderAdapter","login_0");
					}
				}).create();
		alertbBuilder.show();
	}
	}
