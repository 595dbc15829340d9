/*
 * Shows and edits the current user's profile: name, company, password and three images (head,
 * driver's licence and ID card). Each edit leaves through startActivityForResult and comes back in
 * onActivityResult, keyed by request code. Images are cropped to 128x128, saved as JPEG under
 * imgUrl and uploaded on a worker thread. The upload reply goes to a main-thread Handler, which
 * starts another thread to attach the new image to the account. Each server success is copied into
 * the shared user object, into myApp and into the local database through updateLogin, while a
 * fetch started in onCreate fills list_dangqian_new, whose contents block some edits.
 */
package com.sellarel.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick switch on the view id handles every tappable
 * row, image and button.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_title_right, iv_renzheng_jsz;
	private TextView tv_title_middle;
	private LinearLayout ll_user_name, ll_user_gongsi, ll_user_pswd,
			ll_user_userpic, ll_user_jszpic, ll_user_sfzpic, next;
	private TextView tv_username, tv_user_phonenum, tv_user_gongsiname;
	private ImageView iv_tianjia_userpic, iv_tianjia_jszpic, iv_tianjia_sfzpic;
	private User user;
	/**
	 * Name/URL pairs returned by the upload server, one pair per image: no suffix for the head
	 * image, "s" for the ID image and "d" for the driver image. Each pair is written by its
	 * Handler on the main thread and read by the worker thread that Handler starts.
	 */
	private String serverImageName = "";
	private String serverImageUrl = "";
	/**
	 * Intent extra read in onCreate; "1" shows the next button and hides the password row, while
	 * anything else, including null when the extra is absent, does the reverse.
	 */
	private String flag = "";
	private String serverImageNames = "";
	private String serverImageUrls = "";
	private String serverImageNamed = "";
	private String serverImageUrld = "";
	private MyApp myApp;
	private DBManager mgr;
	/**
	 * Static so the static saveBitmap2file can build paths; set in onCreate and always ending in
	 * "/", so file names are appended directly.
	 */
	static String imgUrl = "";
	/**
	 * Filled by getDataDq on a background thread; it holds at most one order, and any entry blocks
	 * edits of the name, driver image and ID image.
	 */
	private ArrayList<Order> list_dangqian_new = null;
	private ImageWorker mImageFetcher;
	private ProgressDialog dialog = null;

	/**
	 * Two fixed threads for image loads. Because the queue is unbounded, no task is rejected while
	 * the pool runs; the discard policy matters only after shutdown in onDestroy, when new tasks
	 * are dropped silently.
	 */
	Executor executor = new ThreadPoolExecutor(2, 2, 0,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue(),
			new ThreadPoolExecutor.DiscardOldestPolicy());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		MobclickAgent.onEvent(this, "UserInfoActivity");
		// Images go to external storage when it is mounted, otherwise to the app's private files
		// directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			imgUrl = Consts.ROOT_SDCARD + "/exz/img/";
		} else {
			imgUrl = this.getFilesDir().toString() + "/exz/img/";
		}
		myApp = (MyApp) getApplication();
		flag = getIntent().getStringExtra("flag");
		initview();
		// The order lookup does network I/O, so it runs off the main thread.
		new Thread() {
			public void run() {
				super.run();
				getDataDq();
			}
		}.start();
	}

	private void initview() {
		// Loader for the three stored image URLs; each load is queued on executor.
		mImageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
		mImageFetcher.setLoadingImage(null);
		mImageFetcher.addImageCache(Utils.getImageCache(this));

		mgr = new DBManager(this);
		// The application's user object is shared; later updates mutate it in place and hand it
		// back through myApp.setUser.
		user = myApp.getCurrentUser();
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_renzheng_jsz = (ImageView) findViewById(R.id.iv_renzheng_jsz);

		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("个人信息");
		iv_title_right.setVisibility(View.INVISIBLE);

		ll_user_name = (LinearLayout) findViewById(R.id.ll_user_name);
		ll_user_gongsi = (LinearLayout) findViewById(R.id.ll_user_gongsi);
		ll_user_pswd = (LinearLayout) findViewById(R.id.ll_user_pswd);
		ll_user_userpic = (LinearLayout) findViewById(R.id.ll_user_userpic);
		next = (LinearLayout) findViewById(R.id.next);
		// Flag "1" offers the next step instead of the password row.
		if ("1".equals(flag)) {
			next.setVisibility(View.VISIBLE);
			ll_user_pswd.setVisibility(View.GONE);
		} else {
			next.setVisibility(View.GONE);
			ll_user_pswd.setVisibility(View.VISIBLE);
		}
		
		
		
		
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_user_phonenum = (TextView) findViewById(R.id.tv_user_phonenum);
		tv_user_gongsiname = (TextView) findViewById(R.id.tv_user_gongsiname);

		iv_tianjia_userpic = (ImageView) findViewById(R.id.iv_tianjia_userpic);
		iv_tianjia_jszpic = (ImageView) findViewById(R.id.iv_tianjia_jszpic);
		iv_tianjia_sfzpic = (ImageView) findViewById(R.id.iv_tianjia_sfzpic);
		
		iv_back.setOnClickListener(this);
		ll_user_name.setOnClickListener(this);
		iv_tianjia_userpic.setOnClickListener(this);
		iv_tianjia_jszpic.setOnClickListener(this);
		iv_tianjia_sfzpic.setOnClickListener(this);
		ll_user_gongsi.setOnClickListener(this);
		ll_user_pswd.setOnClickListener(this);
		ll_user_userpic.setOnClickListener(this);
		next.setOnClickListener(this);

		// Text fields are filled once here from the user object; later edits update the labels
		// directly in onActivityResult.
		tv_user_phonenum.setText(user.getTel());
		tv_username.setText(user.getUsername());
		// 判斷是否添加头像,若添加了头像，加载图片
		if (!"".equals(user.getHeadImg())) {
			mImageFetcher.loadImage(executor, user.getHeadImg(),
					iv_tianjia_userpic);
		}
		// 判断是否添加了驾驶证，如果添加了，则加载图片
		if (!"".equals(user.getDriverImg())) {
			mImageFetcher.loadImage(executor, user.getDriverImg(),
					iv_tianjia_jszpic);
		}
		
		
		// 判断是否添加了身份证图片
		if (!"".equals(user.getIDImg())) {
			mImageFetcher.loadImage(executor, user.getIDImg(), iv_tianjia_sfzpic);
		}
		
		// IsDriver "1" selects one badge drawable; any other value, including null, selects the
		// other.
		if("1".equals(user.getIsDriver())){
			iv_renzheng_jsz.setBackgroundResource(R.drawable.hongrenzheng);
		}else{
			iv_renzheng_jsz.setBackgroundResource(R.drawable.huirenzheng);
		}

		tv_user_gongsiname.setText(user.getCompany());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_user_name:
			// The name, driver-image and ID-image entries all pass the same two gates in this
			// order: an outstanding order, then state "1". Each gate shows a dialog instead of
			// opening the editor.
			if (list_dangqian_new.size() > 0) {
				new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("您还有未完成的订单，无法修改信息！")
				.setPositiveButton("确定", null).show();
			}else{
				if("1".equals(user.getState())){
					new AlertDialog.Builder(this).setTitle("确认").setMessage("您的信息已审核成功，不能进行修改")
					.setPositiveButton("确定", null).show();
				}else{
					Intent intent_user_name = new Intent(this, TextActivity.class);
					intent_user_name.putExtra("title", "姓名");
					startActivityForResult(intent_user_name, 102);
				}
			}
			
			break;
		case R.id.iv_tianjia_userpic:

			// The head image has no gate and can always be changed.
			ShowPickDialog();
			break;
		case R.id.iv_tianjia_jszpic:
			if (list_dangqian_new.size() > 0) {
				new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("您还有未完成的订单，无法修改信息！")
				.setPositiveButton("确定", null).show();
			}else{
				if("1".equals(user.getState())){
					new AlertDialog.Builder(this).setTitle("确认").setMessage("您的信息已审核成功，不能进行修改")
					.setPositiveButton("确定", null).show();
				}else{
					ShowDriverDialog();
				}
			}
			
			break;
			
		case R.id.iv_tianjia_sfzpic:
			if (list_dangqian_new.size() > 0) {
				new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("您还有未完成的订单，无法修改信息！")
				.setPositiveButton("确定", null).show();
			}else{
				if("1".equals(user.getState())){
					new AlertDialog.Builder(this).setTitle("确认").setMessage("您的信息已审核成功，不能进行修改")
					.setPositiveButton("确定", null).show();
				}else{
					ShowSfzDialog();}
			}
			
			
			break;

		// The company is also ungated; its result returns under request code 100.
		case R.id.ll_user_gongsi:
			Intent intent_user_gongsi = new Intent(this, TextActivity.class);
			intent_user_gongsi.putExtra("title", "公司名称");
			startActivityForResult(intent_user_gongsi, 100);
			break;

		case R.id.ll_user_pswd:
			Intent intent_user_pswd = new Intent(this,
					ModifyPswdActivity.class);
			// The phone number goes to the password screen, whose result returns under 97 with a
			// "newpswd" extra.
			intent_user_pswd.putExtra("tel", user.getTel());
			startActivityForResult(intent_user_pswd, 97);
			break;

		case R.id.next:
			// The name is read from the label, but the images are read from the user object, which
			// only changes after the server confirms an upload.
			if (!"".equals(tv_username.getText().toString())
					&& !"".equals(user.getHeadImg())
					&& !"".equals(user.getIDImg())
					&& !"".equals(user.getDriverImg())) {
				Intent intent = new Intent(this, MyCarActivity.class);
				intent.putExtra("flag", "1");
				startActivity(intent);
				// Finishing removes this screen, so going back from MyCarActivity does not return
				// here.
				finish();
			} else {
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

	// 查询数据库，获取user对象信息
	private User checkUser() {
		// Replaces the user field with the stored row. If opening or reading throws, the field
		// keeps its old value, and closeDB runs after the try either way.
		try {
			mgr.openDatabase();
			user = mgr.checkUser();
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
		return user;
	}

	// 修改数据库里user属性值
	private void updateLogin(String key, String value) {
		// Writes one column of the stored user. An exception closes the database and is otherwise
		// ignored, so callers get no signal that the write failed.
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

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking starts here and ends in onPause, so each visible period counts once.
		MobclickAgent.onPageStart("UserInfoActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserInfoActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// After shutdown, image loads already queued still run, but new ones are not accepted.
		super.onDestroy();
		((ThreadPoolExecutor) executor).shutdown();
	}

	/**
	 * Runs on the worker thread started for request code 100.
	 */
	private void getDataCompany(String id, String company) {
		// Toast.makeText needs a Looper on the calling thread, so this worker thread prepares one;
		// ToastUtil.loopForToasts is called last, after every toast is queued.
		Looper.prepare();

		String url = Consts.URL_UpdateCompanyName + "UserID=" + id
				+ "&Company=" + Uri.encode(company);
		String result = WebUtitle.doGet(url);
		// A result of "-5" takes the failure toast; any other text is parsed as a JSON object
		// carrying "info" and "result".
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
		} else
			try {
				JSONObject jsonObj1 = new JSONObject(result);

				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, 2000).show();
				// Only "success" updates local state, in this order: database, shared user,
				// application.
				if ("success".equals(success)) {
					updateLogin("company", company);
					user.setCompany(company);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		ToastUtil.loopForToasts();
	}

	/**
	 * Overload for the name; runs on the worker thread started for request code 102.
	 */
	private void getData(String id, String username) {
		Looper.prepare();

		String url = Consts.URL_UpdateName + "UserID=" + id + "&UserName="
				+ Uri.encode(username);

		String result = WebUtitle.doGet(url);

		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
		} else
			try {
				JSONObject jsonObj1 = new JSONObject(result);

				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, 2000).show();
				if ("success".equals(success)) {
					updateLogin("username", username);
					user.setUsername(username);
					myApp.setUser(user);
					// When the account is in state "1", the change is followed by gate(), which
					// submits the account with state 2.
					if("1".equals(user.getState())){
						gate();
					}
					
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		ToastUtil.loopForToasts();
	}

	/**
	 * Overload for the head image: the server gets the returned image name, while the database and
	 * user object keep the returned URL.
	 */
	private void getData(String id, String imgname, String imgurl) {
		Looper.prepare();

		String url = Consts.URL_UpdateHeadImg + "Id=" + id + "&HeadImg="
				+ imgname;

		String result = WebUtitle.doGet(url);

		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
		} else
			try {
				JSONObject jsonObj1 = new JSONObject(result);

				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, 2000).show();
				if ("success".equals(success)) {
					updateLogin("headimg", imgurl);
					user.setHeadImg(imgurl);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		ToastUtil.loopForToasts();
	}
	
	/**
	 * Driver-image counterpart of the head-image update; it also calls gate() for state "1" on
	 * success.
	 */
	private void getDataJSZ(String id, String imgname, String imgurl) {
		Looper.prepare();

		String url = Consts.URL_UpdateDriverImg + "Id=" + id + "&DriverImg="
				+ imgname;

		String result = WebUtitle.doGet(url);

		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
		} else
			try {
				JSONObject jsonObj1 = new JSONObject(result);

				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, 2000).show();
				if ("success".equals(success)) {
					updateLogin("driverimg", imgurl);
					user.setDriverImg(imgurl);
					myApp.setUser(user);
					if("1".equals(user.getState())){
						gate();
					}
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		ToastUtil.loopForToasts();
	}
	
	private void getDataSFZ(String id, String imgname, String imgurl) {
		Looper.prepare();

		// This URL adds the "?" itself, while the other update URLs append parameters straight to
		// their constant.
		String url = Consts.URL_shengfenzheng + "?Id=" + id + "&Img="
				+ imgname;

		String result = WebUtitle.doGet(url);

		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
		} else
			try {
				JSONObject jsonObj1 = new JSONObject(result);

				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				Toast.makeText(this, recvstr, 2000).show();
				if ("success".equals(success)) {
					updateLogin("idimg", imgurl);
					user.setIDImg(imgurl);
					myApp.setUser(user);
					if("1".equals(user.getState())){
						gate();
					}
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		ToastUtil.loopForToasts();
	}

	// 选择头像方式弹出框
	private void ShowPickDialog() {
		// Gallery (negative button) asks the picker to crop to a 1:1, 128x128 bitmap returned
		// inline, which lands in 99. Camera (positive) writes the photo to sellarel_headimg.jpg
		// and returns to 98, which starts a crop that also lands in 99.
		new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						// 在选择图片的基础上进行裁剪
						intent.putExtra("crop", "true");
						// aspectX aspectY 是宽高的比例
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
						// outputX outputY 是裁剪图片宽高
						intent.putExtra("outputX", 128);
						intent.putExtra("outputY", 128);
						intent.putExtra("return-data", true);
						startActivityForResult(intent, 99);
					}

				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// The camera writes to a path under imgUrl, so the folder must exist
						// before it is launched.
						new File(imgUrl).mkdirs();
						// 下面这句指定调用相机拍照后的照片存储的路径
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(imgUrl
										+ "sellarel_headimg.jpg")));
						startActivityForResult(intent, 98);
					}
				}).show();
	}

	// 选择驾驶证图片方式弹出框
		private void ShowDriverDialog() {
			// Same flow as the head image, but for the driver image: gallery crops land in 96, and
			// the camera writes jlittlebee_headimg.jpg and returns to 95, which then crops into
			// 96.
			new AlertDialog.Builder(this)
					.setTitle("设置驾驶证")
					.setNegativeButton("相册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							// 在选择图片的基础上进行裁剪
							intent.putExtra("crop", "true");
							// aspectX aspectY 是宽高的比例
							intent.putExtra("aspectX", 1);
							intent.putExtra("aspectY", 1);
							// outputX outputY 是裁剪图片宽高
							intent.putExtra("outputX", 128);
							intent.putExtra("outputY", 128);
							intent.putExtra("return-data", true);
							startActivityForResult(intent, 96);
						}

					})
					.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							new File(imgUrl).mkdirs();
							// 下面这句指定调用相机拍照后的照片存储的路径
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(imgUrl
									+ "jlittlebee_headimg.jpg")));
							startActivityForResult(intent, 95);
						}
					}).show();
		}
		// 选择身份证图片方式弹出框
		private void ShowSfzDialog() {
			// Same flow for the ID image: gallery crops land in 94, and the camera writes
			// slittlebee_headimg.jpg and returns to 93, which then crops into 94.
			new AlertDialog.Builder(this)
					.setTitle("设置身份证")
					.setNegativeButton("相册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							// 在选择图片的基础上进行裁剪
							intent.putExtra("crop", "true");
							// aspectX aspectY 是宽高的比例
							intent.putExtra("aspectX", 1);
							intent.putExtra("aspectY", 1);
							// outputX outputY 是裁剪图片宽高
							intent.putExtra("outputX", 128);
							intent.putExtra("outputY", 128);
							intent.putExtra("return-data", true);
							startActivityForResult(intent, 94);
						}

					})
					.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							new File(imgUrl).mkdirs();
							// 下面这句指定调用相机拍照后的照片存储的路径
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(imgUrl
									+ "slittlebee_headimg.jpg")));
							startActivityForResult(intent, 93);
						}
					}).show();
		}
	

	@SuppressWarnings("static-access")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes pair up as camera then crop: 98→99, 95→96 and 93→94. Codes 100, 102 and 97
		// carry text results.
		switch (requestCode) {
		case 99:
			// 裁剪后返回的图片
			try {
				// With return-data set, the cropped bitmap comes back in the "data" extra and not
				// as a file.
				Bitmap photo = (Bitmap) data.getParcelableExtra("data");
				if (photo != null) {
					iv_tianjia_userpic.setImageBitmap(photo);
					// The crop is saved under the same file name the camera uses, overwriting any
					// earlier one, and is uploaded only if compression succeeded.
					if (saveBitmap2file(photo, "sellarel_headimg.jpg")) {
						final File file = new File(imgUrl
								+ "sellarel_headimg.jpg");
						Upload(file);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 98:
			// 从相机返回的数据
			if (resultCode != RESULT_OK) {
				break;
			}
			// Crops the photo the camera just saved and sends the result to 99, so both sources
			// share one save-and-upload path.
			Intent intent1 = new Intent("com.android.camera.action.CROP");
			File file = new File(imgUrl + "sellarel_headimg.jpg");
			intent1.setDataAndType(Uri.fromFile(file), "image/*");
			// 在拍照的基础上进行裁剪
			intent1.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent1.putExtra("aspectX", 1);
			intent1.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent1.putExtra("outputX", 128);
			intent1.putExtra("outputY", 128);
			intent1.putExtra("return-data", true);
			startActivityForResult(intent1, 99);
			break;
		case 100:
			if (resultCode == RESULT_OK) {
				final String company = data.getStringExtra("text");
				tv_user_gongsiname.setText(company);
				// The server update blocks on the network, so it runs on a new thread; the label
				// is updated before the server answers.
				new Thread() {
					public void run() {
						super.run();
						getDataCompany(user.getUserId(), company);
					}
				}.start();
			}
			break;
		case 102:
			if (resultCode == RESULT_OK) {
				final String username = data.getStringExtra("text");
				tv_username.setText(username);
				new Thread() {
					public void run() {
						super.run();
						getData(user.getUserId(), username);
					}
				}.start();

			}
			break;
		case 97:
			if (resultCode == RESULT_OK) {
				// The new password is stored only in memory, in the application and in the
				// database here; this screen makes no server call for it.
				String newpswd = data.getStringExtra("newpswd");
				user.setPassword(newpswd);
				myApp.setUser(user);
				updateLogin("password", newpswd);
			}
			break;
			
		case 96:
			// 裁剪后返回的图片
			try {
				Bitmap photos = (Bitmap) data.getParcelableExtra("data");
				if (photos != null) {
					iv_tianjia_jszpic.setImageBitmap(photos);
					if (saveBitmap2file(photos, "jlittlebee_headimg.jpg")) {
						final File files = new File(imgUrl
								+ "jlittlebee_headimg.jpg");
						UploadDriver(files);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 95:
			// 从相机返回的数据
			if (resultCode != RESULT_OK) {
				break;
			}
			Intent intent2 = new Intent("com.android.camera.action.CROP");
			File file2 = new File(imgUrl + "jlittlebee_headimg.jpg");
			intent2.setDataAndType(Uri.fromFile(file2), "image/*");

			// 在拍照的基础上进行裁剪
			intent2.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent2.putExtra("aspectX", 1);
			intent2.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent2.putExtra("outputX", 128);
			intent2.putExtra("outputY", 128);
			intent2.putExtra("return-data", true);
			startActivityForResult(intent2, 96);
			break;
		case 94:
			// 裁剪后返回的图片
			try {
				Bitmap photoss = (Bitmap) data.getParcelableExtra("data");
				if (photoss != null) {
					iv_tianjia_sfzpic.setImageBitmap(photoss);
					if (saveBitmap2file(photoss, "slittlebee_headimg.jpg")) {
						final File filess = new File(imgUrl
								+ "slittlebee_headimg.jpg");
						UploadSfz(filess);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 93:
			// 从相机返回的数据
			if (resultCode != RESULT_OK) {
				break;
			}
			Intent intent3 = new Intent("com.android.camera.action.CROP");
			File file3 = new File(imgUrl + "slittlebee_headimg.jpg");
			intent3.setDataAndType(Uri.fromFile(file3), "image/*");

			// 在拍照的基础上进行裁剪
			intent3.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent3.putExtra("aspectX", 1);
			intent3.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent3.putExtra("outputX", 128);
			intent3.putExtra("outputY", 128);
			intent3.putExtra("return-data", true);
			startActivityForResult(intent3, 94);
			break;
		default:
			break;
		}
	}

	// 上传头像
	public void Upload(final File file) {
		// The upload runs on its own thread, and its reply is posted to mHandler so parsing
		// happens on the main thread.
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
	 * Posts to the same endpoint as Upload; only the receiving Handler differs, and that decides
	 * which account field is updated.
	 */
	public void UploadDriver(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);

				Message message = new Message();
				message.obj = result;
				mHandler_driver.sendMessage(message);
			}

		}).start();
	}
	/**
	 * Same endpoint again; the reply goes to mHandler_sfz, which updates the ID image.
	 */
	public void UploadSfz(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);

				Message message = new Message();
				message.obj = result;
				mHandler_sfz.sendMessage(message);
			}

		}).start();
	}

	// 从服务器返回来的头像名称和url
	private Handler mHandler = new Handler() {
		// Created by a field initializer on the main thread, so messages are handled there. It
		// parses imgname and imgurl into the head-image pair, then starts a thread for getData
		// because that call blocks. A reply without both keys is printed and dropped.
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				serverImageName = jsonObject.getString("imgname");
				serverImageUrl = jsonObject.getString("imgurl");

				new Thread() {
					public void run() {
						super.run();
						getData(user.getUserId(), serverImageName,
								serverImageUrl);
					}
				}.start();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Driver-image counterpart; it fills the "d" pair and calls getDataJSZ.
	 */
	private Handler mHandler_driver = new Handler() {
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				serverImageNamed = jsonObject.getString("imgname");
				serverImageUrld = jsonObject.getString("imgurl");

				new Thread() {
					public void run() {
						super.run();
						getDataJSZ(user.getUserId(), serverImageNamed,
								serverImageUrld);
					}
				}.start();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * ID-image counterpart; it fills the "s" pair and calls getDataSFZ.
	 */
	private Handler mHandler_sfz = new Handler() {
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				serverImageNames = jsonObject.getString("imgname");
				serverImageUrls = jsonObject.getString("imgurl");

				new Thread() {
					public void run() {
						super.run();
						getDataSFZ(user.getUserId(), serverImageNames,
								serverImageUrls);
					}
				}.start();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Writes the bitmap as JPEG at quality 100 to imgUrl + filename and returns what compress
	 * reports, or false on IOException.
	 */
	static boolean saveBitmap2file(Bitmap bmp, String filename) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		try {
			File file = new File(imgUrl);
			// Creating the folder guards the first save before any camera use has made it.
			if (!file.exists()) {
				try {
					file.mkdirs();
				} catch (Exception e) {
				}
			}

			File f = new File(imgUrl + filename);
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (Exception e) {
				}
			}
			stream = new FileOutputStream(imgUrl + filename);
			// compress returns false when the bitmap could not be encoded; callers then skip the
			// upload.
			boolean saved = bmp.compress(format, quality, stream);
			stream.close();
			return saved;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Submits the account with state 2 from a worker thread. It prepares no Looper itself; its
	 * callers getData, getDataJSZ and getDataSFZ have already done so for its toasts. This reply
	 * carries its text under "message", not "info".
	 */
	private void gate() {
		String url = Consts.ChangeState + "UserID=" + user.getUserId()
				+ "&State=" + 2;

		String result = WebUtitle.doGet(url);
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();

		} else
			try {
				JSONObject jsonObj = new JSONObject(result);
				String recvstr = jsonObj.getString("message");
				String success = jsonObj.getString("result");
				Toast.makeText(this, recvstr, Toast.LENGTH_SHORT).show();
				if ("success".equals(success)) {
					// 对话框在主线程显示：本线程的Looper在提示显示完后退出
					runOnUiThread(new Runnable() {
						public void run() {
							new AlertDialog.Builder(UserInfoActivity.this).setTitle("提示")
									.setMessage("我们将会在24小时内对您提交的信息进行人工审核，会以短信方式通知您，请注意查收，谢谢！")
									.setPositiveButton("确定", null).show();
						}
					});
					// The local state becomes "2" only after the server confirms; on failure it
					// stays as it was.
					user.setState("2");
					myApp.setUser(user);
					updateLogin("state", "2");

				}else{
					ToastUtil.show(this, "提交失败，请再次提交");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
	}
	
	
	private void getDataDq() {
		// Prepared for the failure toast, as in the update methods.
		Looper.prepare();

		// The list is created before the request, so it is an empty non-null list even when the
		// request or parsing fails.
		list_dangqian_new = new ArrayList<Order>();
		String url = Consts.URL_DANGQIAN + user.getUserId();

		String result = WebUtitle.doGet(url);
		System.err.println(result + "--------------");

		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
		} else
			try {
				JSONObject jsonObjStr = new JSONObject(result);

				// The value is unused; the call only makes a reply without "result" throw, which
				// skips building the order.
				jsonObjStr.getString("result");
				String Id = jsonObjStr.optString("Id");
				String Title = jsonObjStr.optString("Title");
				String Tel = jsonObjStr.optString("Tel");
				String StartCity = jsonObjStr.optString("StartCity");
				String EndCity = jsonObjStr.optString("EndCity");
				String State = jsonObjStr.optString("State");
				String Remark = jsonObjStr.optString("Remark");
				String Addtime = jsonObjStr.optString("Addtime");

				Order order = new Order();
				order.setId(Id);
				order.setOrderTitle(Title);
				order.setOrderTel(Tel);
				order.setOrderStartCity(StartCity);
				order.setOrderEndCity(EndCity);
				order.setOrderState(State);
				order.setOrderRemark(Remark);
				order.setOrderAddtime(Addtime);
				// An empty Id means no current order, so the list stays empty and edits remain
				// allowed.
				if (!"".equals(Id)) {
					list_dangqian_new.add(order);
				}
				

			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		ToastUtil.loopForToasts();
	}
}
