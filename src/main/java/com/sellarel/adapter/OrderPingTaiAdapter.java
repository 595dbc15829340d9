/*
 * Binds Order rows into a platform list row showing add time, route, title and remark, with one
 * button per row for calling the order's phone number. The button background shows whether the
 * number passes isMobileNO. A click opens the dialer only for a valid number and a logged-in user;
 * otherwise it shows a toast or a login prompt dialog. The user is an instance field here, and
 * this adapter never changes the list.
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
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 平台页面adapter
 */
public class OrderPingTaiAdapter extends BaseAdapter {
	/**
	 * Set once by the constructor; a null user, or one with an empty id, makes every dial click
	 * with a valid number show the login prompt.
	 */
	private User user;
    public List<Order> list;
	int count;
	private Context context;
	static class Holder {
		TextView tv_order_goods;
		TextView tv_order_addtime;
		TextView tv_order_qidian;
		TextView tv_order_zhongdian;
		TextView tv_order_remark;
		ImageView iv_order_right;
	}
	public OrderPingTaiAdapter(Context context,List<Order> list,User user){
		this.context = context;
		this.list = list;
		this.user=user;
    }
	@Override
	public int getCount() {
		// A null list counts as zero rows; the result is also stored in count.
		if (list == null) {
			count = 0;
		} else {
			count = list.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are identified only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		// Inflates adapter_pingtai2 only when no recycled row is offered, and caches the child
		// views in a Holder stored as the row tag.
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_pingtai2, null);
			holder = new Holder();
			holder.tv_order_goods=(TextView)convertView.findViewById(R.id.tv_order_goods);
			holder.tv_order_addtime=(TextView)convertView.findViewById(R.id.tv_order_addtime);
			holder.tv_order_qidian=(TextView)convertView.findViewById(R.id.tv_order_qidian);
			holder.tv_order_zhongdian=(TextView)convertView.findViewById(R.id.tv_order_zhongdian);
			holder.tv_order_remark=(TextView)convertView.findViewById(R.id.tv_order_remark);
			holder.iv_order_right=(ImageView)convertView.findViewById(R.id.iv_order_right);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		// This row shows the order's add time, while OrderAdapter_one shows the pickup time; this
		// row has no weight or status.
		String addtime = list.get(position).getOrderAddtime();
		String qidian = list.get(position).getOrderStartCity();
		String zhongdian = list.get(position).getOrderEndCity();
		String goods = list.get(position).getOrderTitle();
		String remark ="备注："+ list.get(position).getOrderRemark();
		final String tel=list.get(position).getOrderTel();
		holder.tv_order_addtime.setText(addtime);
		holder.tv_order_qidian.setText(qidian);
		holder.tv_order_zhongdian.setText(zhongdian);
		holder.tv_order_goods.setText(goods);
		holder.tv_order_remark.setText(remark);
		if (isMobileNO(tel)) {
			holder.iv_order_right.setBackgroundResource(R.drawable.caller_xiao);
		} else {
			holder.iv_order_right.setBackgroundResource(R.drawable.caller_xiao_off);
		}
		
		// The listener is replaced on every bind so that a recycled row dials its current order's
		// tel. The phone check comes first: an invalid number gets a toast even when the user is
		// logged out. Only a valid number with a logged-in user opens the dialer, prefilled rather
		// than calling.
		holder.iv_order_right.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if (isMobileNO(tel)) {
				if(user!=null&&!"".equals(user.getUserId())){
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + tel));
				context.startActivity(intent);
				MobclickAgent.onEvent(context, "PingTai", "call");
				}else{
					loginlog();
				}
			} else {
				Toast.makeText(context, "手机号码有误！", Toast.LENGTH_SHORT).show();
			}
		  }
		 }); 
		return convertView;
 }
	
	 /**
	   *判断是否为手机号 
	   */ 
	  public static boolean isMobileNO(String mobiles){  
	  // Same rule as OrderAdapter_one.isMobileNO: a prefix of 13x, 15x with x not 4, 17x or 18x,
	  // then eight digits; e.g. "15012345678" matches and "15412345678" does not.
	  Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$");  
	  Matcher m = p.matcher(mobiles);  
	  return m.matches();
	  }
	  /**
	   * 未登录时的提示
	   */
	  private void loginlog() {
			// Confirming starts LoginActivity and logs login_1 under Order_Fragment; cancelling
			// just closes the dialog and logs login_0.
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(context);
			alertbBuilder.setTitle("提示").setMessage("是否登录？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent_login = new Intent(context,LoginActivity.class);
							context.startActivity(intent_login);
							dialog.cancel();
							MobclickAgent.onEvent(context, "Order_Fragment", "login_1");
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							MobclickAgent.onEvent(context, "Order_Fragment", "login_0");
						}
					}).create();
			alertbBuilder.show();
		}
   }
