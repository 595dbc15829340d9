/*
 * Binds a list of Order rows into a list-view row layout, showing route, time, goods and a status
 * label for each row. The collection value picks what the row button does: with "goods" it grabs
 * the order through an HTTP request, and with any other value it opens the dialer for the order's
 * phone number. Grabbing needs a logged-in, approved user held in a static field; without a user,
 * a login prompt dialog is shown instead. A successful grab removes that order from the list and
 * redraws the rows.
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

/**
 *货源页面适配器
 */
public class OrderAdapter_one extends BaseAdapter {
    /**
     * The constructor keeps the passed list itself rather than a copy, so removals made by qiang
     * also change the caller's list.
     */
    public List<Order> list;
	int count;
	/**
	 * Mode switch read in getView: only the exact value "goods" makes the row button a grab
	 * button, and any other value, including null, makes it a dial button.
	 */
	private String collection;
	private Context context;
	/**
	 * Static, so every instance shares it; each constructor call replaces it, and the click
	 * handlers and qiang read whatever was stored last.
	 */
	public static User user;
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class Holder {
		TextView tv_order_goods;
		TextView tv_order_addtime;
		TextView tv_order_qidian;
		TextView tv_order_zhongdian;
		TextView tv_order_remark;
		TextView tv_order_call;
		TextView tv_order_state;
		ImageView iv_order_right;
	}
	public OrderAdapter_one(Context context,List<Order> list,String collection,User user){
		this.context = context;
		this.collection = collection;
		this.list = list;
		OrderAdapter_one.user=user;
    }
	@Override
	public int getCount() {
		// A null list counts as zero rows; the result is also kept in count.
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
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		// A new row is inflated only when the list offers no recycled view; otherwise the holder
		// stored in its tag is reused.
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_order, null);
			holder = new Holder();
			holder.tv_order_goods=(TextView)convertView.findViewById(R.id.tv_order_goods);
			holder.tv_order_addtime=(TextView)convertView.findViewById(R.id.tv_order_addtime);
			holder.tv_order_qidian=(TextView)convertView.findViewById(R.id.tv_order_qidian);
			holder.tv_order_zhongdian=(TextView)convertView.findViewById(R.id.tv_order_zhongdian);
			holder.tv_order_remark=(TextView)convertView.findViewById(R.id.tv_order_remark);
			holder.tv_order_state=(TextView)convertView.findViewById(R.id.tv_order_state);
			holder.iv_order_right=(ImageView)convertView.findViewById(R.id.iv_order_right);
			holder.tv_order_call=(TextView)convertView.findViewById(R.id.tv_order_call);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		final String id = list.get(position).getId();
		// The row's order is captured at bind time, and qiang removes this order, wherever it stands.
		final Order order = list.get(position);
		String state = list.get(position).getOrderState();
		String addtime = list.get(position).getPickuptime();
		String qidian = list.get(position).getOrderStartCity();
		String zhongdian = list.get(position).getOrderEndCity();
		String goods = list.get(position).getOrderTitle();
		String remark ="备注："+ list.get(position).getOrderRemark();
		String Weight= list.get(position).getOrderWeight();
		final String tel=list.get(position).getOrderTel();
		holder.tv_order_addtime.setText(addtime);
		holder.tv_order_qidian.setText(qidian);
		holder.tv_order_zhongdian.setText(zhongdian);
		// A non-empty weight is put before the title with a space, e.g. weight "20" and title
		// "coal" show as "20 coal"; an empty weight shows the title alone.
		if(!"".equals(Weight)){
			holder.tv_order_goods.setText(Weight+" "+goods);
		}else{
			holder.tv_order_goods.setText(goods);
		}
		holder.tv_order_remark.setText(remark);
		// Codes "0" and any unknown code leave the button enabled as open. Codes "1" to "3" show
		// taken, "4" shows finished and "5" shows cancelled, and all of these disable the button.
		if("0".equals(state)){
			holder.tv_order_state.setText("未接单");
			holder.iv_order_right.setImageResource(R.drawable.qiang);
			holder.iv_order_right.setEnabled(true);
		}else if("1".equals(state)){
			holder.tv_order_state.setText("已接单");
			holder.iv_order_right.setEnabled(false);
			holder.iv_order_right.setImageResource(R.drawable.qiang_off);
		}else if("2".equals(state)){
			holder.tv_order_state.setText("已接单");
			holder.iv_order_right.setEnabled(false);
			holder.iv_order_right.setImageResource(R.drawable.qiang_off);
		}else if("3".equals(state)){
			holder.tv_order_state.setText("已接单");
			holder.iv_order_right.setEnabled(false);
			holder.iv_order_right.setImageResource(R.drawable.qiang_off);
		}else if("4".equals(state)){
			holder.tv_order_state.setText("已完成");
			holder.iv_order_right.setEnabled(false);
			holder.iv_order_right.setImageResource(R.drawable.qiang_off);
		}else if("5".equals(state)){
			holder.tv_order_state.setText("已取消");
			holder.iv_order_right.setEnabled(false);
			holder.iv_order_right.setImageResource(R.drawable.qiang_off);
		}else {
			holder.tv_order_state.setText("未接单");
			holder.iv_order_right.setEnabled(true);
			holder.iv_order_right.setImageResource(R.drawable.qiang);
		}
		// The button background depends only on whether tel passes isMobileNO, not on the order
		// state.
		if (isMobileNO(tel)) {
			holder.iv_order_right.setBackgroundResource(R.drawable.caller_xiao);
		} else {
			holder.iv_order_right.setBackgroundResource(R.drawable.caller_xiao_off);
		}
		// Listeners are set again on every bind because the view may be recycled from another row;
		// a stale listener would act on that row's id and phone.
		if("goods".equals(collection)){
			holder.tv_order_call.setVisibility(View.GONE);
			holder.iv_order_right.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			//点击抢单
			if(user!=null&&!"".equals(user.getUserId())){
			if("1".equals(user.getState())){
				qiang(id,order);
			}else if("2".equals(user.getState())){
				ToastUtil.show(context,"您的信息正在审核中，审核通过后才能继续操作！");
			}else if("3".equals(user.getState())){
				ToastUtil.show(context,"您的信息未通过审核  请重新填写，谢谢！");
			}else if("4".equals(user.getState())){
				ToastUtil.show(context,"您的帐号已被禁用，可致电客服！");
			}}else{
				loginlog();
			}
			
		}
	});
		}else{
		
		 holder.iv_order_right.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// The number is checked again at click time, so an invalid number only shows a toast.
			// A valid one opens the dialer prefilled with it, without placing the call, and logs
			// an event under the collection value.
			if (isMobileNO(tel)) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + tel));
				context.startActivity(intent);
				MobclickAgent.onEvent(context,collection,"call");
			} else {
				Toast.makeText(context, "手机号码有误！", Toast.LENGTH_SHORT).show();
			}
		  }
		 }); 
			
		}
		return convertView;
 }

	/**
	 * 抢单接口
	 */
	private void qiang(String id, final Order order) {
		// Callers reach this only after checking that user is non-null with a non-empty id,
		// because that id goes into the URL. The query is written straight onto
		// Consts.URL_OrdersSource, e.g. SourceID=12&UserID=7, and params stays empty.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		StringBuilder sb = new StringBuilder();
		sb.append(Consts.URL_OrdersSource).append("SourceID=").append(
				id).append("&UserID=").append(user.getUserId());
		client.get(sb.toString(), params,new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					String result = response.toString();
					try {
						// Whatever info text comes back is shown, and only an exact match with the
						// success text removes the order and redraws the list. A response without
						// an info string lands in the catch and shows the failure toast.
						String info=new JSONObject(result).getString("info");
						Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
						if("抢单成功".equals(info)){
						list.remove(order);
						notifyDataSetChanged();
						}
					} catch (JSONException e1) {
							e1.printStackTrace();
							Toast.makeText(context, "抢单失败", Toast.LENGTH_SHORT).show();
						}
				  }
				});
		}
	 /**
	   *判断是否为手机号 
	   */ 
	  public static boolean isMobileNO(String mobiles){  
	  // Matches a prefix of 13x, 15x with x not 4, 17x or 18x, followed by eight digits; e.g.
	  // "13812345678" matches, while "15412345678" and any 10-digit number do not. The pattern is
	  // compiled again on each call.
	  Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$");  
	  Matcher m = p.matcher(mobiles);  
	  return m.matches();
	  }
	  /**
	   * 未登录时的提示
	   */
	  private void loginlog() {
			// Confirming opens LoginActivity and logs login_1; cancelling only closes the dialog
			// and logs login_0.
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(context);
			alertbBuilder.setTitle("提示").setMessage("是否登录？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent_login = new Intent(context,LoginActivity.class);
							context.startActivity(intent_login);
							dialog.cancel();
							MobclickAgent.onEvent(context, "OrderAdapter", "login_1");
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							MobclickAgent.onEvent(context, "OrderAdapter", "login_0");
						}
					}).create();
			alertbBuilder.show();
		}
}
