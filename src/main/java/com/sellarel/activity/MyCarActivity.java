/*
 * Lets a driver view and edit their truck profile: vehicle type, length, load, plate number,
 * driving licence image and truck photo, plus an on/off truck status switch. On creation it fills
 * the views from the cached user and starts a background fetch of the driver's current order.
 * Plate, licence and photo edits are refused while that order list is non-empty. Every edit runs a
 * blocking GET on a fresh thread, then mirrors a successful change into the shared user object and
 * the local database. Images go through camera or gallery, then cropping, saving, uploading and
 * finally a GET that records the uploaded name.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.db.DBManager;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.image.ImageFetcher;
import com.sellarel.image.ImageWorker;
import com.sellarel.image.Utils;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.myapp.MyApp;
import com.sellarel.tools.Consts;
import com.sellarel.tools.HttpURLConnectionUtils;
import com.sellarel.tools.WebUtitle;
import com.sellarel.view.PriorityDlg;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All network calls run on a new Thread per request. The methods that call Looper.prepare()
 * therefore must never be called twice on one thread, because prepare throws if that thread
 * already has a Looper.
 */
public class MyCarActivity extends Activity implements View.OnClickListener {

	private ImageView iv_title_right;
	private TextView tv_title_middle;
	// 车辆信息
	private Switch switch_zhuangtai;
	/**
	 * Tapping each of these rows opens the editor for the matching truck field; the row's TextView
	 * shows the current value.
	 */
	private LinearLayout ll_mycar_model;
	private LinearLayout ll_mycar_length;
	private LinearLayout ll_mycar_load;
	private LinearLayout ll_mycar_num;
	private LinearLayout ll_mycar_xsz;

	private LinearLayout ll_mycar_pic;

	/**
	 * Submit-for-review button, shown only when the launching intent's "flag" extra is "1".
	 */
	private LinearLayout tijiao;

	private TextView tv_modeldetail;
	private TextView tv_lengthdetail;
	private TextView tv_loaddetail;
	private TextView tv_numdetail;
	private ImageView iv_renzheng_xsz;
	private ImageView iv_tianjia_xsz;

	private ImageView iv_renzheng_pic;
	private ImageView iv_tianjia_pic;

	private ImageView iv_back;

	private MyApp myApp;
	private User user;

	/**
	 * Name and URL returned by the upload endpoint for the driving licence image, written by
	 * mHandler before getData reads them on another thread.
	 */
	private String serverImageName = "";
	private String serverImageUrl = "";
	/**
	 * Name and URL from the upload endpoint for the truck photo, written by mHandler_pic and read
	 * by getDataPic.
	 */
	private String serverImageUrlm = "";
	private String serverImageNamem = "";

	/**
	 * Opened and closed around every single write in updateLogin rather than held open for the
	 * activity's lifetime.
	 */
	private DBManager mgr;

	// 当前订单
	private ArrayList<Order> list_dangqian_new = null;

	private ImageWorker mImageFetcher;// 异步加载图片
	/**
	 * Two fixed threads over an unbounded queue, so the pool never grows past two.
	 * DiscardOldestPolicy only matters once onDestroy has shut the pool down: later image loads
	 * are then dropped silently instead of throwing.
	 */
	Executor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());

	/**
	 * Static so that the static saveBitmap2file can build paths from it. It is set on each
	 * onCreate and always ends with a slash, so file names are appended directly.
	 */
	private static String imgUrl = "";

	/**
	 * Vehicle type choices passed to PriorityDlg in cartype; the chosen string itself is sent to
	 * the server as the type.
	 */
	private String list_type[] = { "箱式车", "平板车", "高低板车", "高栏车", "中栏车",
			"低栏车", "罐式车", "冷藏车", "保温车", "危险品车", "铁笼车", "集装箱车", "自卸货车", "其他车型" };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycar);
		MobclickAgent.onEvent(this, "MyCarActivity");
		mImageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
		mImageFetcher.addImageCache(Utils.getImageCache(this));
		// Images go under Consts.ROOT_SDCARD when external storage is mounted, otherwise under the
		// app's private files directory. Both the camera output and saveBitmap2file use this path.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			imgUrl = Consts.ROOT_SDCARD+"/exz/img/";
		}else{
			imgUrl = getFilesDir().toString()+"/exz/img/";
		}
		mgr = new DBManager(this);
		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();
		// Must be read before initview, which uses it to decide whether the submit button is
		// visible.
		flag = getIntent().getStringExtra("flag");
		initview();
		// The order fetch blocks on the network, so it runs off the main thread. Until it
		// finishes, list_dangqian_new has not been assigned by getDataDq.
		new Thread() {

			@Override
			public void run() {
				super.run();
				getDataDq();
			}
		}.start();
	}

	/**
	 * Requires a non-null current user from MyApp, since every field is read from it without
	 * checks.
	 */
	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("车辆信息");
		iv_title_right.setVisibility(View.INVISIBLE);

		switch_zhuangtai = (Switch) findViewById(R.id.switch_zhuangtai);
		ll_mycar_model = (LinearLayout) findViewById(R.id.ll_mycar_model);
		ll_mycar_length = (LinearLayout) findViewById(R.id.ll_mycar_length);
		ll_mycar_load = (LinearLayout) findViewById(R.id.ll_mycar_load);
		ll_mycar_num = (LinearLayout) findViewById(R.id.ll_mycar_num);
		ll_mycar_xsz = (LinearLayout) findViewById(R.id.ll_mycar_xsz);
		ll_mycar_pic = (LinearLayout) findViewById(R.id.ll_mycar_pic);
		tijiao = (LinearLayout) findViewById(R.id.tijiao);
		tv_modeldetail = (TextView) findViewById(R.id.tv_modeldetail);
		tv_lengthdetail = (TextView) findViewById(R.id.tv_lengthdetail);
		tv_loaddetail = (TextView) findViewById(R.id.tv_loaddetail);
		tv_numdetail = (TextView) findViewById(R.id.tv_numdetail);
		iv_renzheng_xsz = (ImageView) findViewById(R.id.iv_renzheng_xsz);
		iv_tianjia_xsz = (ImageView) findViewById(R.id.iv_tianjia_xsz);
		iv_renzheng_pic = (ImageView) findViewById(R.id.iv_renzheng_pic);
		iv_tianjia_pic = (ImageView) findViewById(R.id.iv_tianjia_pic);

		if ("1".equals(flag)) {
			tijiao.setVisibility(View.VISIBLE);
		} else {
			tijiao.setVisibility(View.GONE);
		}
		// The switch label is styled but its checked state carries the meaning, mapped from the
		// user's truck state below.
		switch_zhuangtai.setSwitchTextAppearance(this, R.style.x);
		switch_zhuangtai.setTextColor(Color.BLACK);

		// Truck state "1" shows as unchecked and anything else as checked. This is set before the
		// listener is attached, so restoring the state never triggers a server update.
		if ("1".equals(user.getTruckState())) {
			switch_zhuangtai.setChecked(false);
		} else {
			switch_zhuangtai.setChecked(true);
		}

		tv_modeldetail.setText(user.getTruckTypeId());
		tv_lengthdetail.setText(user.getTruckLengthId());
		tv_loaddetail.setText(user.getTruckLoadId());
		tv_numdetail.setText(user.getTruckNumber());
		
		// Images are loaded only when a URL is present; an empty string would otherwise be handed
		// to the fetcher.
		if(user.getDrivingImg()!=null&&!"".equals(user.getDrivingImg())){
			mImageFetcher.loadImage(executor, user.getDrivingImg(),
					iv_tianjia_xsz);
		}
		if(user.getTruckImg()!=null&&!"".equals(user.getTruckImg())){
		// Truck photos accumulate as an "&"-joined list, and only the last one is shown. For
		// example "u1&u2&u3" splits into three parts and loads "u3", the most recently added
		// photo.
		mImageFetcher.loadImage(executor, user.getTruckImg().split("&")[user.getTruckImg().split("&").length-1],
				iv_tianjia_pic);
		}
		// A "1" flag shows the highlighted badge and any other value shows the grey one, for the
		// licence and the photo separately.
		if ("1".equals(user.getIsDriving())) {
			iv_renzheng_xsz.setBackgroundResource(R.drawable.hongrenzheng);
		} else {
			iv_renzheng_xsz.setBackgroundResource(R.drawable.huirenzheng);
		}
		if ("1".equals(user.getIsTruck())) {
			iv_renzheng_pic.setBackgroundResource(R.drawable.hongrenzheng);
		} else {
			iv_renzheng_pic.setBackgroundResource(R.drawable.huirenzheng);
		}
		iv_back.setOnClickListener(this);
		ll_mycar_model.setOnClickListener(this);
		ll_mycar_length.setOnClickListener(this);
		ll_mycar_load.setOnClickListener(this);
		ll_mycar_num.setOnClickListener(this);
		ll_mycar_xsz.setOnClickListener(this);
		ll_mycar_pic.setOnClickListener(this);
		iv_tianjia_xsz.setOnClickListener(this);
		iv_tianjia_pic.setOnClickListener(this);
		tijiao.setOnClickListener(this);

		switch_zhuangtai
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking the switch sends truck state "0" and unchecking sends "1", the
						// inverse of how initview reads the stored state.
						if (isChecked) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									setState(user.getUserId(), "0");
								}
							}).start();
						} else {
							new Thread(new Runnable() {

								@Override
								public void run() {
									setState(user.getUserId(), "1");
								}
							}).start();
						}

					}
				});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Type is chosen from an in-page dialog rather than a result activity, so request code 101
		// is not started from here.
		case R.id.ll_mycar_model:
			cartype();
			break;
		// Length (102) and load (103) use the numeric text screen; onActivityResult appends the
		// unit before displaying and sending the value.
		case R.id.ll_mycar_length:
			Intent intent_mycar_length = new Intent(this, TextNumActivity.class);
			intent_mycar_length.putExtra("title", "车长");
			startActivityForResult(intent_mycar_length, 102);
			break;
		case R.id.ll_mycar_load:
			Intent intent_mycar_load = new Intent(this, TextNumActivity.class);
			intent_mycar_load.putExtra("title", "载重");
			startActivityForResult(intent_mycar_load, 103);
			break;
		// Plate changes are blocked while an order is open. For a user already in state "1" they
		// need confirmation, because a successful change sends the profile back for review through
		// gate1.
		case R.id.ll_mycar_num:
			if (list_dangqian_new.size() > 0) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("您还有未完成的订单，无法修改信息！")
						.setPositiveButton("确定", null).show();
			} else {
				if ("1".equals(user.getState())) {
					new AlertDialog.Builder(this)
							.setTitle("确认")
							.setMessage("您的信息已审核成功，如果修改要再次审核，审核期间您无法进行相关操作，确认修改？？")
							.setPositiveButton("确定",
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent_mycar_num = new Intent(
													MyCarActivity.this,
													TextActivity.class);
											intent_mycar_num.putExtra("title",
													"车牌号");
											startActivityForResult(
													intent_mycar_num, 104);
										}
									}).setNegativeButton("取消", null).show();

				} else {
					Intent intent_mycar_num = new Intent(this,
							TextActivity.class);
					intent_mycar_num.putExtra("title", "车牌号");
					startActivityForResult(intent_mycar_num, 104);
				}
			}
			break;
		// The licence image follows the same order and review checks as the plate number before
		// opening the camera/gallery choice.
		case R.id.iv_tianjia_xsz:
			if (list_dangqian_new.size() > 0) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("您还有未完成的订单，无法修改信息！")
						.setPositiveButton("确定", null).show();
			} else {
				if ("1".equals(user.getState())) {
					new AlertDialog.Builder(this)
							.setTitle("确认")
							.setMessage("您的信息已审核成功，如果修改要再次审核，审核期间您无法进行相关操作，确认修改？？")
							.setPositiveButton("确定",
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ShowPickDialog();
										}
									}).setNegativeButton("取消", null).show();
				} else {
					ShowPickDialog();
				}
			}
			break;
		// Opens the photo list screen without waiting for a result; the add icon below is the path
		// that uploads a new truck photo.
		case R.id.ll_mycar_pic:
			Intent intent_mycar_xsz = new Intent(this, ImageActivity.class);
			intent_mycar_xsz.putExtra("title", "车辆照片");
			startActivity(intent_mycar_xsz);
			break;
		// Same checks as the licence image, but ShowPickDialog2 routes results to request codes
		// 96/97 so they land on the truck photo.
		case R.id.iv_tianjia_pic:
			if (list_dangqian_new.size() > 0) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("您还有未完成的订单，无法修改信息！")
						.setPositiveButton("确定", null).show();
			} else {
				if ("1".equals(user.getState())) {
					new AlertDialog.Builder(this)
							.setTitle("确认")
							.setMessage("您的信息已审核成功，如果修改要再次审核，审核期间您无法进行相关操作，确认修改？？")
							.setPositiveButton("确定",
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ShowPickDialog2();
										}
									}).setNegativeButton("取消", null).show();
				} else {
					ShowPickDialog2();
				}
			}
			break;
		case R.id.tijiao:
			// Submission needs all four text fields filled and both image URLs set on the user.
			// The images are checked on the user object, because the ImageViews may show a local
			// crop whose upload has not completed.
			if (!"".equals(tv_modeldetail.getText().toString())
					&& !"".equals(tv_lengthdetail.getText().toString())
					&& !"".equals(tv_loaddetail.getText().toString())
					&& !"".equals(tv_numdetail.getText().toString())
					&& user.getDrivingImg() != null && !"".equals(user.getDrivingImg())
					&& user.getTruckImg() != null && !"".equals(user.getTruckImg())) {
				// gate calls Looper.prepare, so it needs its own new thread.
				new Thread() {

					@Override
					public void run() {
						super.run();
						gate();
					}
				}.start();
			}else{
				ToastUtil.show(this, "输入项不能为空");
			}
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Asks the server to move the user to state 2 (under review). On success it updates memory and
	 * the database to "2" and shows a dialog whose button closes this screen.
	 */
	private void gate(){
		// A Looper is prepared here because Toast needs one on the calling thread, and this runs
		// on a background thread.
		Looper.prepare();
		// The int 2 is concatenated, so the query ends in "&State=2".
		String url = Consts.ChangeState + "UserID=" + user.getUserId()
				+ "&State=" + 2;
		String result = WebUtitle.doGet(url);
		// WebUtitle.doGet's "-5" is handled as a failed connection; every other result is parsed
		// as JSON carrying "message" and "result".
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("message");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				// Only the string "success" counts as success; any other result value shows the
				// retry toast.
				if ("success".equals(success)) {
					// 对话框在主线程显示：本线程的Looper在提示显示完后退出
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(MyCarActivity.this)
									.setTitle("提示")
									.setMessage(
											"我们将会在24小时内对您提交的信息进行人工审核，会以短信方式通知您，请注意查收，谢谢！")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
						}
					});
					// Memory, the shared app user and the database are all updated so that other
					// screens see the new state.
					user.setState("2");
					myApp.setUser(user);
					updateLogin("state", "2");
				} else {
					ToastUtil.show(this, "提交失败，请再次提交");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}

	/**
	 * The page-start and page-end analytics calls must stay paired between onResume and onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyCarActivity");
		MobclickAgent.onResume(this);
	}

	/**
	 * Launch mode taken from the intent extra; it stays "" unless set, which hides the submit
	 * button.
	 */
	private String flag = "";

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MyCarActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Stops the image-loading pool with the activity. shutdown still lets already-queued loads
	 * run, but no new ones are accepted.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((ThreadPoolExecutor) executor).shutdown();
	}

	/**
	 * Request codes pair up: 96 camera then 97 crop for the truck photo, 98 camera then 99 crop
	 * for the licence, and 101–104 for the text fields. Gallery picks jump straight to 97 or 99
	 * because they already ask for a crop.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 96) {
			// Crops the full camera shot written to imgUrl into a 1:1, 128×128 bitmap returned in
			// the "data" extra, handled as request 97.
			Intent intent_pic = new Intent("com.android.camera.action.CROP");
			File file_pic = new File(imgUrl
					+ "clittlebee_headimg.jpg");
			intent_pic.setDataAndType(Uri.fromFile(file_pic), "image/*");
			intent_pic.putExtra("crop", "true");
			intent_pic.putExtra("aspectX", 1);
			intent_pic.putExtra("aspectY", 1);
			intent_pic.putExtra("outputX", 128);
			intent_pic.putExtra("outputY", 128);
			intent_pic.putExtra("return-data", true);
			startActivityForResult(intent_pic, 97);
		} else if (resultCode == RESULT_OK && requestCode == 97) {
			try {
				// Both the camera-crop and gallery paths return the bitmap in "data". A null
				// bitmap is skipped, and any failure is only printed.
				Bitmap photo = (Bitmap) data.getParcelableExtra("data");

				if (photo != null) {
					iv_tianjia_pic.setImageBitmap(photo);
					boolean success = saveBitmap2file(photo,
							"clittlebee_headimg.jpg");
					// Uploading starts only after the JPEG has been written, because Upload_pic
					// reads the file from disk.
					if (success) {
						File f = new File(imgUrl
								+ "clittlebee_headimg.jpg");
						Upload_pic(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (resultCode == RESULT_OK && requestCode == 98) {
			// Same crop step as 96, but for the licence file, and the result is routed to 99.
			Intent intent1 = new Intent("com.android.camera.action.CROP");
			File file = new File(imgUrl
					+ "xlittlebee_headimg.jpg");
			intent1.setDataAndType(Uri.fromFile(file), "image/*");
			intent1.putExtra("crop", "true");
			intent1.putExtra("aspectX", 1);
			intent1.putExtra("aspectY", 1);
			intent1.putExtra("outputX", 128);
			intent1.putExtra("outputY", 128);
			intent1.putExtra("return-data", true);
			startActivityForResult(intent1, 99);
		} else if (resultCode == RESULT_OK && requestCode == 99) {
			try {
				Bitmap photo = (Bitmap) data.getParcelableExtra("data");

				if (photo != null) {
					iv_tianjia_xsz.setImageBitmap(photo);
					boolean success = saveBitmap2file(photo,
							"xlittlebee_headimg.jpg");
					if (success) {
						File f = new File(imgUrl
								+ "xlittlebee_headimg.jpg");
						// The licence image goes through Upload and mHandler, so the server reply
						// updates the driving image rather than the truck photo.
						Upload(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (resultCode == RESULT_OK && requestCode == 101) {
			// The UI is updated immediately, before the server confirms; the user object changes
			// only on success inside setType.
			final String type = data.getStringExtra("text");
			tv_modeldetail.setText(type);

			new Thread(new Runnable() {

				@Override
				public void run() {
					setType(user.getUserId(), type);
				}
			}).start();
		} else if (resultCode == RESULT_OK && requestCode == 102) {
			// The unit is added here, so both screen and server get, for example, "9.6" as "9.6米".
			// The load branch does the same with "吨".
			final String length = data.getStringExtra("text");
			tv_lengthdetail.setText(length + "米");
			new Thread(new Runnable() {

				@Override
				public void run() {
					setLength(user.getUserId(), length + "米");
				}
			}).start();
		} else if (resultCode == RESULT_OK && requestCode == 103) {
			final String load = data.getStringExtra("text");
			tv_loaddetail.setText(load + "吨");
			new Thread(new Runnable() {

				@Override
				public void run() {
					setLoad(user.getUserId(), load + "吨");
				}
			}).start();
		} else if (resultCode == RESULT_OK && requestCode == 104) {
			// Plate numbers are stored exactly as typed, with no unit.
			final String num = data.getStringExtra("text");
			tv_numdetail.setText(num);
			new Thread(new Runnable() {

				@Override
				public void run() {
					setNum(user.getUserId(), num);
				}
			}).start();
		}

	}

	/**
	 * Licence picker: the gallery asks for a cropped 1:1, 128×128 bitmap returned directly (code
	 * 99). The camera writes the full image to a fixed file and is cropped later (code 98).
	 */
	private void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("上传行驶证")
				.setNegativeButton("相册",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										Intent.ACTION_PICK, null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 128);
								intent.putExtra("outputY", 128);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 99);

							}

						})
				.setPositiveButton("拍照",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// The camera app writes to EXTRA_OUTPUT, so the image directory
								// must exist before it starts.
								new File(imgUrl).mkdirs();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(
												imgUrl
														+ "xlittlebee_headimg.jpg")));
								startActivityForResult(intent, 98);
							}
						}).show();
	}

	/**
	 * Truck photo picker, matching ShowPickDialog but using request codes 97 (gallery) and 96
	 * (camera) and its own file name.
	 */
	private void ShowPickDialog2() {
		new AlertDialog.Builder(this)
				.setTitle("上传照片")
				.setNegativeButton("相册",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										Intent.ACTION_PICK, null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 128);
								intent.putExtra("outputY", 128);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 97);

							}

						})
				.setPositiveButton("拍照",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								new File(imgUrl).mkdirs();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(
												imgUrl
														+ "clittlebee_headimg.jpg")));
								startActivityForResult(intent, 96);
							}
						}).show();
	}

	/**
	 * Uploads the licence file on a new thread and passes the raw response string to mHandler on
	 * the main thread.
	 */
	public void Upload(final File file) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);
				Message message = new Message();
				message.obj = result;
				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. It
	 * therefore hands the follow-up GET to another thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The reply must be JSON with "imgname" and "imgurl"; if either is missing, a
			// JSONException is printed and nothing is recorded.
			String json = msg.obj.toString();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(json);

				serverImageName = jsonObject.getString("imgname");
				serverImageUrl = jsonObject.getString("imgurl");
				// getData calls Looper.prepare, so each message gets its own fresh thread.
				new Thread() {

					@Override
					public void run() {
						super.run();
						getData(user.getUserId(), serverImageName,
								serverImageUrl);
					};
				}.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same upload endpoint as Upload, but the reply goes to mHandler_pic so it updates the truck
	 * photo fields.
	 */
	public void Upload_pic(final File file) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String result_pic = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);
				Message message = new Message();
				message.obj = result_pic;
				mHandler_pic.sendMessage(message);
			}
		}).start();
	}

	private Handler mHandler_pic = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String json = msg.obj.toString();
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(json);

				// These fields are overwritten on each reply, so two uploads finishing close
				// together can hand the second one's values to both threads.
				serverImageNamem = jsonObject.getString("imgname");
				serverImageUrlm = jsonObject.getString("imgurl");
				new Thread() {

					@Override
					public void run() {
						super.run();
						getDataPic(user.getUserId(), serverImageNamem,
								serverImageUrlm);
					};
				}.start();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Writes the bitmap as a JPEG under imgUrl with the given name, creating the directory and
	 * file if needed. It returns compress's result, or false on IOException.
	 */
	static boolean saveBitmap2file(Bitmap bmp, String filename) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		// 100 is the highest JPEG quality that Bitmap.compress accepts.
		int quality = 100;
		OutputStream stream = null;
		try {
			File file = new File(imgUrl);
			if (!file.exists()) {
				try {
					file.mkdirs();
				} catch (Exception e) {

				}
			}

			File dir = new File(imgUrl + filename);
			if (!dir.exists()) {
				try {
					dir.createNewFile();
				} catch (Exception e) {

				}
			}

			stream = new FileOutputStream(imgUrl
					+ filename);
			boolean saved = bmp.compress(format, quality, stream);
			stream.close();
			return saved;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 行驶证
	 */
	private void getData(String id, String imgname, final String imgurl) {
		// Records an uploaded licence image: it sends the server-side name, then stores the full
		// URL locally and on the user. A user already approved (state "1") is sent back for review
		// through gate1.
		Looper.prepare();
		// Only imgname is sent to the server; imgurl is kept for display.
		String url = Consts.URL_UpdateDrivingImg + "Id=" + id
				+ "&DrivingImg=" + imgname;
		String result = WebUtitle.doGet(url);
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					updateLogin("drivingimg", imgurl);
					user.setDrivingImg(imgurl);
					myApp.setUser(user);
					// gate1 does not prepare a Looper itself; it relies on the one prepared at the
					// top of this method.
					if("1".equals(user.getState())){
						gate1();
					}
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}

	/**
	 * 照片
	 */
	private void getDataPic(String id, String imgname, String imgurl) {
		// Records an uploaded truck photo; unlike the licence, a new photo is appended to the
		// existing list instead of replacing it.
		Looper.prepare();
		String url = Consts.URL_UpdateTruckImg + "Id=" + id
				+ "&TruckImg=" + imgname;
		String result = WebUtitle.doGet(url);
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					// The single & evaluates both sides, and neither side can throw. A null or
					// empty existing value takes the else branch and starts a fresh list.
					if ((null != user.getTruckImg() & !"".equals(user.getTruckImg()))) {
						updateLogin("truckimg", user.getTruckImg() + "&"
								+ imgurl);
						updateLogin("truckimgname", user.getTruckimgname()
								+ "&" + imgname);
						// URLs and names grow in step. For example "u1" plus "u2" gives "u1&u2"
						// and "n1" plus "n2" gives "n1&n2", so initview later shows u2.
						user.setTruckImg(user.getTruckImg() + "&" + imgurl);
						user.setTruckimgname(user.getTruckimgname() + "&"
								+ imgname);
						
						if("1".equals(user.getState())){
							gate1();
						}
					} else {
						updateLogin("truckimg", imgurl);
						updateLogin("truckimgname", imgname);
						user.setTruckImg(imgurl);
						user.setTruckimgname(imgname);
					}
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}

	/**
	 * Writes one key of the locally stored user through DBManager. Errors are swallowed, so a
	 * failed local write leaves only the in-memory user updated.
	 */
	private void updateLogin(String key, String value) {
		try {
			mgr.openDatabase();
			mgr.updateUserKey(key, value);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	/**
	 * 改变状态
	 */
	private void setState(String id, final String state) {
		// Sends the truck on/off state. Only a "success" reply updates the user and the database,
		// so a failure leaves the switch showing a state the server rejected.
		Looper.prepare();
		System.err.println(state + "----------------");
		// The state is sent as given, "0" or "1", using the UserID query parameter.
		String url = Consts.URL_UpdateTruckState + "UserID=" + id
				+ "&TruckState=" + state;
		String result = WebUtitle.doGet(url);
		System.err.println(result + "-=-=-=-=-");
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					updateLogin("truckstate", state);
					user.setTruckState(state);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}

	/**
	 * 更改载重
	 * 
	 * @param load
	 */
	private void setLoad(String id, final String load) {
		// Sends the load string with its unit and, on success, stores it as truckloadid. Unlike
		// the plate, this never triggers re-review.
		Looper.prepare();
		String url = Consts.URL_UpdateTruckLoad + "UserID=" + id
				+ "&TruckLoad=" + load;
		String result = WebUtitle.doGet(url);
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					updateLogin("truckloadid", load);
					user.setTruckLoadId(load);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}

	/**
	 * 更改车牌号
	 * 
	 * @param num
	 */
	private void setNum(String id, final String num) {
		// Sends the new plate number and, on success, stores it. An approved user (state "1") is
		// then moved to review through gate1, using this thread's Looper.
		Looper.prepare();
		String url = Consts.URL_UpdateTruckNumber + "UserID=" + id
				+ "&TruckNumber=" + num;
		String result = WebUtitle.doGet(url);
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					updateLogin("trucknumber", num);
					user.setTruckNumber(num);
					myApp.setUser(user);
					if("1".equals(user.getState())){
						gate1();
					}
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}

	/**
	 * 更改车长
	 * 
	 * @param length
	 */
	private void setLength(String id, final String length) {
		// Sends the length with its unit and stores it as trucklengthid on success, without
		// triggering re-review.
		Looper.prepare();
		String url = Consts.URL_UpdateTruckLength + "UserID=" + id
				+ "&TruckLength=" + length;
		String result = WebUtitle.doGet(url);
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					updateLogin("trucklengthid", length);
					user.setTruckLengthId(length);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}

	/**
	 * 设置车型
	 * 
	 * @param state
	 */
	private void setType(String id, final String state) {
		// Sends the chosen vehicle type string and stores it as trucktypeid on success. It is
		// called from the request-101 result and from the type dialog.
		Looper.prepare();
		String url = Consts.URL_UpdateTruckType + "UserID=" + id
				+ "&TruckType=" + state;
		String result = WebUtitle.doGet(url);
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					updateLogin("trucktypeid", state);
					user.setTruckTypeId(state);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();
	}
	
	/**
	 * Shows the vehicle type list in PriorityDlg with a transparent window background; the result
	 * is read when the dialog is dismissed.
	 */
	private void cartype(){
    	final PriorityDlg dlg = new PriorityDlg(this,
				R.style.dlg_priority, Arrays.asList(list_type));
		dlg.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissal without a choice leaves getType null or empty, so nothing changes and
				// no request is sent.
				if (dlg.getType() != null && !"".equals(dlg.getType())) {
					tv_modeldetail.setText(dlg.getType());
					new Thread(new Runnable() {

						@Override
						public void run() {
							setType(user.getUserId(), dlg.getType());
						}
					}).start();
				}
			}
		});
    }
	
	/**
	 * Same review request as gate, but without preparing a Looper and without finishing the
	 * activity. It is only called from methods that have already prepared one.
	 */
	private void gate1() {
		String url = Consts.ChangeState + "UserID=" + user.getUserId()
				+ "&State=" + 2;
		String result = WebUtitle.doGet(url);
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("message");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					// 对话框在主线程显示：本线程的Looper在提示显示完后退出
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(MyCarActivity.this)
									.setTitle("提示")
									.setMessage(
											"我们将会在24小时内对您提交的信息进行人工审核，会以短信方式通知您，请注意查收，谢谢！")
									.setPositiveButton("确定", null).show();
						}
					});
					user.setState("2");
					myApp.setUser(user);
					updateLogin("state", "2");
				} else {
					ToastUtil.show(this, "提交失败，请再次提交");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
	}
	
	
	/**
	 * Fetches the driver's current order, a single flat JSON object, and stores it in
	 * list_dangqian_new when it has an Id. Its result drives the edit locks in onClick.
	 */
	private void getDataDq() {
		Looper.prepare();
		String Id = "";
		String Title = "";
		String Tel = "";
		String StartCity = "";
		String EndCity = "";
		String State = "";
		String Remark = "";
		String Addtime = "";
		// The list is assigned before the request, so a failed connection or bad JSON leaves it
		// empty, and edits stay allowed.
		list_dangqian_new = new ArrayList<Order>();
		String result = WebUtitle.doGet(Consts.URL_DANGQIAN
				+ user.getUserId());
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
		} else {
			JSONObject jsonObjStr = null;
			try {
				jsonObjStr = new JSONObject(result);
				// The value is discarded, but getString throws when "result" is absent, which
				// skips building the order.
				jsonObjStr.getString("result");
				Id = jsonObjStr.optString("Id");
				Title = jsonObjStr.optString("Title");
				Tel = jsonObjStr.optString("Tel");
				StartCity = jsonObjStr.optString("StartCity");
				EndCity = jsonObjStr.optString("EndCity");
				State = jsonObjStr.optString("State");
				Remark = jsonObjStr.optString("Remark");
				Addtime = jsonObjStr.optString("Addtime");

				Order order = new Order();

				order.setId(Id);
				order.setOrderTitle(Title);
				order.setOrderTel(Tel);
				order.setOrderStartCity(StartCity);
				order.setOrderEndCity(EndCity);
				order.setOrderState(State);
				order.setOrderRemark(Remark);
				order.setOrderAddtime(Addtime);

				// optString returns "" for a missing Id, so a reply without a current order leaves
				// the list at size 0.
				if (!"".equals(Id)) {
					list_dangqian_new.add(order);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		ToastUtil.loopForToasts();

	}
}
