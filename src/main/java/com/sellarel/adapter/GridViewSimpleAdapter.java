package com.sellarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.sellarel.activity.BigImageActivity;
import com.sellarel.myapp.MyApp;
import com.sellarel.activity.R;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.image.ImageFetcher;
import com.sellarel.image.ImageWorker;
import com.sellarel.image.Utils;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one deletable image per cell. list holds image URLs and listname holds the matching file
 * names; both are read by the same index, so they must stay the same length and order.
 */
public class GridViewSimpleAdapter extends BaseAdapter{

	private Context context;
	private List<String> list;
	private List<String> listname;
	private User user=null;
	//本地数据库操作对象
	private DBManager mgr;
	private MyApp myApp;
	private ImageWorker mImageFetcher;

	/**
	 * 初始化
	 * @param context
	 * @param list
	 */
	public GridViewSimpleAdapter(Context context,List<String> list,List<String> listname,String userid) {
		this.context = context;
		this.list = list;
		this.listname=listname;
		// The image size limit passed here is Integer.MAX_VALUE.
		mImageFetcher = new ImageFetcher(context, Integer.MAX_VALUE);
		mImageFetcher.setLoadingImage(null);
		mImageFetcher.addImageCache(Utils.getImageCache(context));
		mgr=new DBManager(this.context);
		myApp= (MyApp) context.getApplicationContext();
		user=myApp.getCurrentUser();
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gv_item,null);
			holder=new Holder();
			holder.iv_x=(ImageView) convertView.findViewById(R.id.iv_x);
			holder.iv_pic=(ImageView) convertView.findViewById(R.id.iv_pic);
			convertView.setTag(holder);
		}else{
			holder=(Holder) convertView.getTag();
		}
		
		// An empty URL leaves the cell without starting a load.
		final String url=list.get(position);
		final String name=listname.get(position);
		try {
			if(!"".equals(url)){
				mImageFetcher.loadImage(executor, url, holder.iv_pic);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
			holder.iv_pic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,BigImageActivity.class);
					intent.putExtra("picurl", url);
					context.startActivity(intent);
				}
			});
		holder.iv_x.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// delete does a network call and database writes, so it runs on its own
					// thread. It is given the cell's image, not its index, which a redraw changes.
					new Thread(){
						@Override
						public void run() {
							super.run();
							delete(url, name);
						}
					}.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			
			}
		});
		return convertView;
	}
		//删除图片
		private void delete(final String url, final String name) {
			// Looper.prepare lets Toast.makeText run on this background thread, which has no
			// Looper of its own. ToastUtil.loopForToasts at the end runs it until the toast is
			// done, then the thread ends.
			Looper.prepare();
			String path=Consts.URL_DeleteTruckImg+"Id="+user.getUserId()+"&TruckImg="+name;
			String result= WebUtitle.doGet(path);
			JSONObject jsonObj1;
			// A result of "-5" is shown as a connection failure and the rows are kept.
			if(result.equals("-5")){
				Toast.makeText(context, "链接失败", Toast.LENGTH_SHORT).show();
			}else{
				try {
					jsonObj1 = new JSONObject(result);  
					String recvstr= jsonObj1.getString("info");
					String success=jsonObj1.getString("result");
					Toast.makeText(context,recvstr,Toast.LENGTH_SHORT).show();
					if("success".equals(success)){
						// The user's image URLs and names are single strings joined by "&". Only
						// the entry equal to this image is taken out: "a&b&c" without b is "a&c".
						// One delete at a time, so a second delete starts from this one's result.
						synchronized (this) {
							ArrayList<String> urls=new ArrayList<String>(Arrays.asList(user.getTruckImg().split("&")));
							ArrayList<String> names=new ArrayList<String>(Arrays.asList(user.getTruckimgname().split("&")));
							urls.remove(url);
							names.remove(name);
							String imgurl=TextUtils.join("&", urls);
							String imgname=TextUtils.join("&", names);
							updateLogin("truckimg",imgurl);
							updateLogin("truckimgname",imgname);
							user.setTruckImg(imgurl);
							user.setTruckimgname(imgname);
							myApp.setUser(user);
						}
						// The row is removed on the UI thread through mHandler, with the image
						// carried in obj; a refused delete keeps its row.
						Message message=new Message();
						message.obj=new String[] { url, name };
						mHandler.sendMessage(message);
					}
				} catch (JSONException e) {
					System.out.println("JSON异常："+e.getMessage());
			}
		}
			 ToastUtil.loopForToasts();
	}
		/**
		 * Writes the key to the local user record, then closes the database.
		 */
		private void updateLogin(String key,String value) {
			try {
				mgr.openDatabase();
				mgr.updateUserKey(key, value);
			} catch (Exception e) {
				mgr.closeDB();
			}
			if(mgr!=null){
				mgr.closeDB();
			}
		}
		//新开开启的线程池
		Executor executor = new ThreadPoolExecutor(2, 2, 0L,TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new ThreadPoolExecutor.DiscardOldestPolicy());
		//创建Handler用于在UI线程中更新UI
		private Handler mHandler = new Handler(){  
			// Removes the deleted image from both lists so URLs and names stay paired, then
			// redraws the grid.
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				String[] item=(String[]) msg.obj;
				list.remove(item[0]);
				listname.remove(item[1]);
				notifyDataSetChanged();
			};
		};
	static class Holder{
		ImageView iv_pic,iv_x;
	}
}
