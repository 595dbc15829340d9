/*
 * Collects a new user's name, vehicle details and five photos (avatar, ID card, driver licence,
 * driving licence and vehicle), then registers the account and sends each value to the server in a
 * fixed chain. Each photo is picked from the gallery or taken with the camera and cropped to
 * 128x128. It is then written to one shared file under imgUrl and uploaded on its own thread. The
 * matching Handler stores the returned image name and url in fields on the main thread. The submit
 * button starts the chain only when every text view and every image name is non-empty. The chain
 * runs on one background thread: registration yields userID, then name, avatar, ID card, driver
 * licence, plate, type, length, load, driving licence and vehicle photo are sent in that order,
 * each step calling the next after its reply parses, and the last one opens Regist_threeActivity.
 */
package com.sellarel.activity;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.db.DBManager;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.tools.Consts;
import com.sellarel.tools.HttpURLConnectionUtils;
import com.sellarel.tools.WebUtitle;
import com.sellarel.view.PriorityDlg;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so initview registers this for every clickable row and
 * onClick dispatches on the view id.
 */
public class Regist_twoActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_title_middle;
	private ImageView iv_title_right;
	private LinearLayout ll_mycar_length;
	private LinearLayout ll_mycar_model;
	private LinearLayout ll_mycar_load;
	private LinearLayout ll_mycar_num;
	private LinearLayout ll_name;
	private RelativeLayout ll_touxiang;
	private RelativeLayout ll_shenfenzheng;
	private RelativeLayout ll_jiashizheng;
	private RelativeLayout ll_mycar_xsz;
	private RelativeLayout ll_mycar_pic;
	private Button commit;
	private ImageView iv_tianjia_touxiang;
	private ImageView iv_tianjia_shenfenzheng;
	private ImageView iv_tianjia_jiashizheng;
	private ImageView iv_tianjia_pic;
	private ImageView iv_renzheng_xsz;
	private ImageView iv_tianjia_xsz;
	private TextView tv_name;
	private TextView tv_numdetail;
	private TextView tv_loaddetail;
	private TextView tv_modeldetail;
	private TextView tv_lengthdetail;
	/**
	 * Directory of the shared photo file, chosen in onCreate. It is static so the static
	 * saveBitmap2file can use it, which means it must be set before any photo is saved.
	 */
	private static String imgUrl = "";
	Executor executor = new ThreadPoolExecutor(2, 2, 0,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());
	private DBManager mgr;
	private String serverImageName;
	private String serverImageUrl;

	/**
	 * Body types offered by the dialog in cartype; the chosen string is shown in tv_modeldetail
	 * and later sent unchanged as TruckType by setType.
	 */
	private String[] list_type = new String[] { "箱式车", "平板车", "高低板车", "高栏车",
			"中栏车", "低栏车", "罐式车", "冷藏车", "保温车", "危险品车", "铁笼车", "集装箱车", "自卸货车",
			"其他车型" };

	// 头像
	private Handler mHandler = new Handler() {
		// Created with the no-argument constructor during field initialisation on the main thread,
		// so it is bound to the main looper and upload replies are handled on the UI thread, where
		// views and toasts may be used.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj is the reply string posted by Upload. getString throws if a key is missing;
			// if imgname is absent neither field changes, so the submit check on
			// touserverImageName keeps failing until a later upload succeeds.
			final String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				// 返回图片名字
				touserverImageName = jsonObject.getString("imgname");// 名字
				// 返回图片路径
				touserverImageUrl = jsonObject.getString("imgurl");// URL
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.show(Regist_twoActivity.this, "图片上传失败");
			}
		}
	};
	// 身份证
	private Handler smHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Same parsing as mHandler, fed by sUpload; sfzserverImageName is later sent as Img by
			// getDatasfz.
			final String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				// 返回图片名字
				sfzserverImageName = jsonObject.getString("imgname");// 名字
				// 返回图片路径
				sfzserverImageUrl = jsonObject.getString("imgurl");// URL
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.show(Regist_twoActivity.this, "图片上传失败");
			}
		}
	};

	// 驾驶证
	private Handler mHandler_driver = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Same parsing, fed by UploadDriver; jszserverImageName is later sent as DriverImg by
			// getDataJSZ.
			final String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				// 返回图片名字
				jszserverImageName = jsonObject.getString("imgname");// 名字
				// 返回图片路径
				jszserverImageUrl = jsonObject.getString("imgurl");// URL
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.show(Regist_twoActivity.this, "图片上传失败");
			}
		}
	};

	// 行驶证
	private Handler cmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Same parsing, fed by cUpload; xszserverImageName is later sent as DrivingImg by
			// cgetData.
			final String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				// 返回图片名字
				xszserverImageName = jsonObject.getString("imgname");// 名字
				// 返回图片路径
				xszserverImageUrl = jsonObject.getString("imgurl");// URL
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.show(Regist_twoActivity.this, "图片上传失败");
			}
		}
	};
	// 车辆照片
	private Handler cmHandler_pic = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Same parsing, fed by cUpload_pic; carserverImageName is later sent as TruckImg by
			// cgetDataPic, the last step of the chain.
			final String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				// 返回图片名字
				carserverImageName = jsonObject.getString("imgname");// 名字
				// 返回图片路径
				carserverImageUrl = jsonObject.getString("imgurl");// URL
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtil.show(Regist_twoActivity.this, "图片上传失败");
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_two);
		

		// Records an analytics event named after this screen each time it is created.
		MobclickAgent.onEvent(this, "Regist_twoActivity");
		// Photos go to external storage when it is mounted and to the app's private files
		// directory otherwise. Both paths end in a slash because file names are appended directly
		// to imgUrl.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			imgUrl = Consts.ROOT_SDCARD + "/exz/img/";
		} else {
			imgUrl = getFilesDir().toString() + "/exz/img/";
		}
		// Phone number, password and code come from the previous registration screen and are used
		// only when submit runs getData(), which sends them to Consts.URL_REGIST.
		Intent intent = getIntent();
		phonenum = intent.getStringExtra("phonenum");// 手机号码
		pswd = intent.getStringExtra("pswd");
		yzm = intent.getStringExtra("yzm");// 验证码

		// Views must be bound before any click or result callback arrives, since onActivityResult
		// writes into them.
		initview();

	}

	private void initview() {
		// Binds the title bar, every input row and every preview image. Each clickable row and the
		// commit button are routed to onClick.
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("车辆信息");
		iv_title_right.setVisibility(View.INVISIBLE);

		ll_name = (LinearLayout) findViewById(R.id.ll_name);
		ll_mycar_num = (LinearLayout) findViewById(R.id.ll_mycar_num);
		ll_mycar_model = (LinearLayout) findViewById(R.id.ll_mycar_model);
		ll_mycar_length = (LinearLayout) findViewById(R.id.ll_mycar_length);
		ll_mycar_load = (LinearLayout) findViewById(R.id.ll_mycar_load);
		ll_touxiang = (RelativeLayout) findViewById(R.id.ll_touxiang);
		ll_shenfenzheng = (RelativeLayout) findViewById(R.id.ll_shenfenzheng);
		ll_jiashizheng = (RelativeLayout) findViewById(R.id.ll_jiashizheng);
		ll_mycar_xsz = (RelativeLayout) findViewById(R.id.ll_mycar_xsz);
		ll_mycar_pic = (RelativeLayout) findViewById(R.id.ll_mycar_pic);
		commit = (Button) findViewById(R.id.commit);

		iv_tianjia_touxiang = (ImageView) findViewById(R.id.iv_tianjia_touxiang);
		iv_tianjia_shenfenzheng = (ImageView) findViewById(R.id.iv_tianjia_shenfenzheng);
		iv_tianjia_jiashizheng = (ImageView) findViewById(R.id.iv_tianjia_jiashizheng);
		iv_tianjia_pic = (ImageView) findViewById(R.id.iv_tianjia_pic);
		iv_renzheng_xsz = (ImageView) findViewById(R.id.iv_renzheng_xsz);
		iv_tianjia_xsz = (ImageView) findViewById(R.id.iv_tianjia_xsz);

		iv_tianjia_pic.setOnClickListener(this);
		ll_name.setOnClickListener(this);
		ll_mycar_num.setOnClickListener(this);
		ll_mycar_model.setOnClickListener(this);
		ll_mycar_length.setOnClickListener(this);
		ll_mycar_load.setOnClickListener(this);
		ll_touxiang.setOnClickListener(this);
		ll_shenfenzheng.setOnClickListener(this);
		ll_jiashizheng.setOnClickListener(this);
		ll_mycar_xsz.setOnClickListener(this);
		ll_mycar_pic.setOnClickListener(this);
		commit.setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_numdetail = (TextView) findViewById(R.id.tv_numdetail);
		tv_loaddetail = (TextView) findViewById(R.id.tv_loaddetail);
		tv_modeldetail = (TextView) findViewById(R.id.tv_modeldetail);
		tv_lengthdetail = (TextView) findViewById(R.id.tv_lengthdetail);
	}

	@Override
	public void onClick(View v) {
		// Text rows open an editor with a title and a request code (101 name, 102 length, 103
		// load, 104 plate) that onActivityResult uses to choose the target view. Photo rows open a
		// gallery-or-camera dialog.
		switch (v.getId()) {
		// 车型
		case R.id.ll_mycar_model:
			cartype();
			break;
		// 车长
		case R.id.ll_mycar_length:
			// TextNumActivity is used for the two numeric fields; their results get a unit suffix
			// in onActivityResult.
			Intent intent_mycar_length = new Intent(this, TextNumActivity.class);
			intent_mycar_length.putExtra("title", "车长");
			startActivityForResult(intent_mycar_length, 102);
			break;
		// 载重
		case R.id.ll_mycar_load:
			Intent intent_mycar_load = new Intent(this, TextNumActivity.class);
			intent_mycar_load.putExtra("title", "载重");
			startActivityForResult(intent_mycar_load, 103);
			break;
		// 车牌号
		case R.id.ll_mycar_num:
			Intent intent_mycar_num = new Intent(this, TextActivity.class);
			intent_mycar_num.putExtra("title", "车牌号");
			startActivityForResult(intent_mycar_num, 104);
			break;
		// 修改行驶证
		case R.id.ll_mycar_xsz:
			ShowPickDialogxsz();
			break;
		// 添加车辆照片
		case R.id.ll_mycar_pic:
		// Both the row and its add icon open the same vehicle photo dialog.
		case R.id.iv_tianjia_pic:
			ShowPickDialogc();
			break;
		// 姓名
		case R.id.ll_name:
			Intent intent_user_name = new Intent(this, TextActivity.class);
			intent_user_name.putExtra("title", "姓名");
			startActivityForResult(intent_user_name, 101);
			break;
		// 头像
		case R.id.ll_touxiang:
			ShowPickDialog();
			break;
		// 身份证
		case R.id.ll_shenfenzheng:
			ShowDriverDialogsfz();
			break;
		// 驾驶证
		case R.id.ll_jiashizheng:
			ShowDriverDialog();
			break;
		// 提交
		case R.id.commit:

			// 全部选项都不为空的时候提交，否则显示提示框
			if (!"".equals(tv_name.getText().toString()) && !"".equals(tv_numdetail.getText().toString())
					&& !"".equals(tv_loaddetail.getText().toString())
					&& !"".equals(tv_modeldetail.getText().toString())
					&& !"".equals(tv_lengthdetail.getText().toString()) && !"".equals(carserverImageName) && !"".equals(xszserverImageName)
							&& !"".equals(jszserverImageName) && !"".equals(sfzserverImageName)&& !"".equals(touserverImageName)) {
				
				// The registration chain makes blocking network calls, so it runs on a fresh
				// thread, and getData() prepares a Looper there so toasts can be shown from it.
				new Thread() {
					public void run() {
						super.run();
						getData();
					}

				}.start();

			} else {
				ToastUtil.show(this, "输入项不能为空！");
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
	 * 提示框,选择头像
	 */
	private void ShowPickDialog() {
		// Gallery uses request 99 and asks the picker to crop to 1:1 and return a 128x128 bitmap
		// in the data extra. Camera uses 98 and writes the full photo to the shared file, and
		// onActivityResult then crops that file under code 99, so both paths end in the same case.
		new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);// 输出是X方向的比例
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 128);// 输出X方向的像素
								intent.putExtra("outputY", 128);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 99);

							}
						})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// EXTRA_OUTPUT makes the camera write its photo to this file
								// instead of returning a thumbnail; the camera case in
								// onActivityResult reads the same path back.
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(imgUrl
												+ "sellarel_headimg.jpg")));
								startActivityForResult(intent, 98);
							}
						}).show();
	}

	/**
	 * 选择身份证
	 */
	private void ShowDriverDialogsfz() {
		// Same two paths as ShowPickDialog, with 90 for gallery and crop and 89 for camera, ending
		// in sUpload.
		new AlertDialog.Builder(this)
				.setTitle("上传身份证")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);// 输出是X方向的比例
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 128);// 输出X方向的像素
								intent.putExtra("outputY", 128);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 90);
							}
						})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(imgUrl
												+ "sellarel_headimg.jpg")));
								startActivityForResult(intent, 89);
							}
						}).show();

	}

	/**
	 * 选择驾驶证
	 */
	private void ShowDriverDialog() {
		// Same two paths, with 96 for gallery and crop and 95 for camera, ending in UploadDriver.
		new AlertDialog.Builder(this)
				.setTitle("设置驾驶证")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);// 输出是X方向的比例
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 128);// 输出X方向的像素
								intent.putExtra("outputY", 128);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 96);
							}
						})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(imgUrl
												+ "sellarel_headimg.jpg")));
								startActivityForResult(intent, 95);
							}
						}).show();

	}

	/**
	 * 选择行驶证
	 */
	private void ShowPickDialogxsz() {
		// Same two paths, with 92 for gallery and crop and 91 for camera, ending in cUpload.
		new AlertDialog.Builder(this)
				.setTitle("上传行驶证")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);// 输出是X方向的比例
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 128);// 输出X方向的像素
								intent.putExtra("outputY", 128);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 92);
							}
						})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(imgUrl
												+ "sellarel_headimg.jpg")));
								startActivityForResult(intent, 91);
							}
						}).show();

	}

	/**
	 * 选择车辆照片
	 */
	private void ShowPickDialogc() {
		// Same two paths, with 94 for gallery and crop and 93 for camera, ending in cUpload_pic.
		new AlertDialog.Builder(this)
				.setTitle("上传 车辆照片")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);// 输出是X方向的比例
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 128);// 输出X方向的像素
								intent.putExtra("outputY", 128);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 94);
							}
						})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(imgUrl
												+ "sellarel_headimg.jpg")));
								startActivityForResult(intent, 93);
							}
						}).show();

	}

	// 设置头像后的回调
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Photo request codes come in pairs: 89/90, 91/92, 93/94, 95/96 and 98/99. The first code
		// of a pair is the camera result; on RESULT_OK it launches the system crop on the shared
		// file under the second code. The second code handles gallery and crop output the same
		// way. Codes 101 to 104 carry text from the editors.
		switch (requestCode) {
		// 拍照身份证
		case 89:
			if (resultCode == RESULT_OK) {
				// A cancelled capture skips the crop, so nothing is shown or uploaded.
				Intent intent = new Intent("com.android.camera.action.CROP");
				// All five photo types reuse this one path, so each save overwrites the previous
				// image; each upload is started right after its own save.
				File file = new File(imgUrl + "sellarel_headimg.jpg");
				intent.setDataAndType(Uri.fromFile(file), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);// 输出是X方向的比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 128);// 输出X方向的像素
				intent.putExtra("outputY", 128);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 90);
			}
			break;
		// 裁剪身份照回调
		case 90:
			try {
				// When the picker is cancelled, data may be null. The exception that follows is
				// caught below, and the row keeps its previous image and server name.
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) {
					iv_tianjia_shenfenzheng.setImageBitmap(photo);
					// The bitmap is written to the file first because the upload helpers take a
					// File. If saving fails, the preview still shows the photo but no upload
					// starts, so sfzserverImageName keeps its earlier value.
					if (saveBitmap2file(photo, "sellarel_headimg.jpg")) {
						File f = new File(imgUrl + "sellarel_headimg.jpg");
						sUpload(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// 行驶证
		case 91:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				File file = new File(imgUrl + "sellarel_headimg.jpg");
				intent.setDataAndType(Uri.fromFile(file), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);// 输出是X方向的比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 128);// 输出X方向的像素
				intent.putExtra("outputY", 128);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 92);
			}
			break;
		// 裁剪行驶证
		case 92:
			try {
				// Same flow as case 90, uploading through cUpload so cmHandler fills the xsz
				// fields.
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) {
					iv_tianjia_xsz.setImageBitmap(photo);
					if (saveBitmap2file(photo, "sellarel_headimg.jpg")) {
						File f = new File(imgUrl + "sellarel_headimg.jpg");
						cUpload(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// 车辆照片
		case 93:
			if (resultCode == RESULT_OK) {
				Intent intent_pic = new Intent(
						"com.android.camera.action.CROP");
				File file_pic = new File(imgUrl + "sellarel_headimg.jpg");
				intent_pic.setDataAndType(Uri.fromFile(file_pic), "image/*");
				intent_pic.putExtra("crop", "true");
				intent_pic.putExtra("aspectX", 1);// 输出是X方向的比例
				intent_pic.putExtra("aspectY", 1);
				intent_pic.putExtra("outputX", 128);// 输出X方向的像素
				intent_pic.putExtra("outputY", 128);
				intent_pic.putExtra("return-data", true);
				startActivityForResult(intent_pic, 94);
			}
			break;
		// 裁剪车辆照片
		case 94:
			try {
				// Same flow, uploading through cUpload_pic so cmHandler_pic fills the car fields.
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) {
					iv_tianjia_pic.setImageBitmap(photo);
					if (saveBitmap2file(photo, "sellarel_headimg.jpg")) {
						File f = new File(imgUrl + "sellarel_headimg.jpg");
						cUpload_pic(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// 拍照驾驶证
		case 95:
			if (resultCode == RESULT_OK) {
				Intent intent_jsz = new Intent("com.android.camera.action.CROP");
				File file_jsz = new File(imgUrl + "sellarel_headimg.jpg");
				intent_jsz.setDataAndType(Uri.fromFile(file_jsz), "image/*");
				intent_jsz.putExtra("crop", "true");
				intent_jsz.putExtra("aspectX", 1);// 输出是X方向的比例
				intent_jsz.putExtra("aspectY", 1);
				intent_jsz.putExtra("outputX", 128);// 输出X方向的像素
				intent_jsz.putExtra("outputY", 128);
				intent_jsz.putExtra("return-data", true);
				startActivityForResult(intent_jsz, 96);
			}
			break;
		// 裁剪驾驶证
		case 96:
			try {
				// Same flow, uploading through UploadDriver so mHandler_driver fills the jsz
				// fields.
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) {
					iv_tianjia_jiashizheng.setImageBitmap(photo);
					if (saveBitmap2file(photo, "sellarel_headimg.jpg")) {
						File f = new File(imgUrl + "sellarel_headimg.jpg");
						UploadDriver(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// 拍照头像
		case 98:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				File file = new File(imgUrl + "sellarel_headimg.jpg");
				intent.setDataAndType(Uri.fromFile(file), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);// 输出是X方向的比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 128);// 输出X方向的像素
				intent.putExtra("outputY", 128);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, 99);
			}
			break;
		case 99:
			try {
				// Same flow for the avatar, uploading through Upload so mHandler fills the tou
				// fields.
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) {
					iv_tianjia_touxiang.setImageBitmap(photo);
					if (saveBitmap2file(photo, "sellarel_headimg.jpg")) {
						File f = new File(imgUrl + "sellarel_headimg.jpg");
						Upload(f);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 101:
			if (resultCode == RESULT_OK) {
				// A cancelled editor leaves the old text. An empty returned string would blank the
				// field and make the submit check fail.
				String username = data.getStringExtra("text");
				tv_name.setText(username);
			}
			break;
		case 102:
			if (resultCode == RESULT_OK) {
				String length = data.getStringExtra("text");
				// The unit is appended to the shown text, and setLength later sends the whole
				// trimmed text; e.g. input 9.6 is shown as 9.6米 and sent as TruckLength=9.6米.
				tv_lengthdetail.setText(length + "米");
			}
			break;
		case 103:
			if (resultCode == RESULT_OK) {
				String load = data.getStringExtra("text");
				// Same for load: input 20 is shown, and later sent by setLoad, as 20吨.
				tv_loaddetail.setText(load + "吨");
			}
			break;
		case 104:
			if (resultCode == RESULT_OK) {
				String num = data.getStringExtra("text");
				tv_numdetail.setText(num);
			}
			break;
		default:
			break;
		}
	}

	// 身份证
	public void sUpload(final File file) {
		// Each upload runs on its own new thread and posts the raw reply to the Handler for this
		// photo type. All five helpers use the same endpoint, so only the chosen Handler decides
		// which fields receive the result.
		new Thread(new Runnable() {
			@Override
			public void run() {

				String result = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);
				Message message = new Message();
				message.obj = result;
				smHandler.sendMessage(message);
			}
		}).start();
	}

	// 头像
	public void Upload(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The reply goes to mHandler, which fills the avatar fields.
				String result = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);
				Message message = new Message();
				message.obj = result;
				mHandler.sendMessage(message);
			}
		}).start();
	}

	// 驾驶证
	public void UploadDriver(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The reply goes to mHandler_driver, which fills the jsz fields.
				String result = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);
				Message message = new Message();
				message.obj = result;
				mHandler_driver.sendMessage(message);
			}
		}).start();
	}

	// 行驶证
	public void cUpload(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The reply goes to cmHandler, which fills the xsz fields.
				String result = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);
				Message message = new Message();
				message.obj = result;
				cmHandler.sendMessage(message);
			}
		}).start();
	}

	// 车辆照片
	public void cUpload_pic(final File file) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The reply goes to cmHandler_pic, which fills the car fields.
				String result = HttpURLConnectionUtils.upload(
						"http://upload.example/AppUser/HeadImg.aspx", file);
				Message message = new Message();
				message.obj = result;
				cmHandler_pic.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Writes bmp as a JPEG at quality 100 to imgUrl + filename and returns what compress reports.
	 * It returns false when the stream cannot be opened or compression fails. Errors from creating
	 * the directory or file are ignored; a missing directory still surfaces as
	 * FileNotFoundException when the stream is opened.
	 */
	static boolean saveBitmap2file(Bitmap bmp, String filename) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		try {
			File imgePath = new File(imgUrl);
			if (!imgePath.exists()) {
				try {
					imgePath.mkdirs();
				} catch (Exception ex) {
				}
			}
			File imgeFile = new File(imgUrl + filename);
			if (!imgeFile.exists()) {
				try {
					imgeFile.createNewFile();
				} catch (Exception ex) {
				}

			}
			stream = new FileOutputStream(imgUrl + filename);
		} catch (FileNotFoundException e) {
		
			e.printStackTrace();
			return false;
		}

		boolean saved = bmp.compress(format, quality, stream);
		try {
			// The stream is closed before returning, and a failure to close does not change the
			// result.
			stream.close();
		} catch (Exception e) {
		}
		return saved;
	}

	/**
	 * Set from the registration reply in getData() and passed to every later update call; it stays
	 * empty until registration succeeds.
	 */
	private String userID = "";
	private String pswd = "";
	private String phonenum = "";
	private String yzm = "";
	/**
	 * Name and url pairs filled by the upload handlers. Only the names go into the update queries.
	 */
	private String carserverImageUrl = "";
	private String carserverImageName = "";
	private String xszserverImageUrl = "";
	private String xszserverImageName = "";
	private String jszserverImageName = "";
	private String jszserverImageUrl = "";
	private String sfzserverImageName = "";
	private String sfzserverImageUrl = "";
	private String touserverImageName = "";
	private String touserverImageUrl = "";

	// 修改用户信息
	private void getData(String id, String username) {
		// Second step, run on the registration thread. It sends the name and moves on to the
		// avatar only when result is success. In every step, a reply of -5 shows the connection
		// failure toast and ends the chain.
		System.err.println("姓名-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateName + "UserID=" + id
				+ "&UserName=" + username);
		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", 2000).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String success = jsonObj1.getString("result");
				if ("success".equals(success)) {
					String recvstr = jsonObj1.getString("info");
					Toast.makeText(Regist_twoActivity.this, recvstr, 2000)
							.show();
					// Passes the stored userID and avatar fields, so the next step uses whatever
					// the handler last saved.
					getData(userID, touserverImageName, touserverImageUrl);
				} else {
					ToastUtil.show(this, "请先填写姓名");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
	}

	// 修改用户图像
	private void getData(String id, String imgname, String imgurl) {
		// Third step. It sends the avatar name as HeadImg and continues with the ID card on
		// success; otherwise it asks for the avatar to be uploaded again and stops.
		System.err.println("头像-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateHeadImg + "Id=" + id
				+ "&HeadImg=" + imgname);
		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", 2000).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String success = jsonObj1.getString("result");

				if ("success".equals(success)) {
					// 返回信息
					String recvstr = jsonObj1.getString("info");
					Toast.makeText(Regist_twoActivity.this, recvstr, 2000)
							.show();
					getDatasfz(userID, sfzserverImageName, sfzserverImageUrl);
				} else {
					ToastUtil.show(this, "请重新上传头像");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
	}

	/**
	 * Fourth step, sending the ID card name. This call adds the ? before its parameters itself,
	 * while the other update calls append straight to their constant. Any result other than
	 * success stops the chain without a toast.
	 */
	private void getDatasfz(String id, String imgname, String imgurl) {
		System.err.println("身份证-----------");
		String result = WebUtitle.doGet(Consts.URL_shengfenzheng + "?Id=" + id
				+ "&Img=" + imgname);
		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", 2000).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String success = jsonObj1.getString("result");

				if ("success".equals(success)) {
					// 返回信息
					String recvstr = jsonObj1.getString("info");
					Toast.makeText(Regist_twoActivity.this, recvstr, 2000)
							.show();
					getDataJSZ(userID, jszserverImageName, jszserverImageUrl);
				}

			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
	}

	// 修改用户车主驾驶证
	private void getDataJSZ(String id, String imgname, String imgurl) {
		// Fifth step, sending the driver licence name. It reads result only to require that the
		// key is present, and continues to setNum whatever its value, so only a missing key or a
		// non-JSON reply stops the chain here.
		System.err.println("驾驶证-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateDriverImg + "Id=" + id
				+ "&DriverImg=" + imgname);

		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", 2000).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				jsonObj1.getString("result");
				Toast.makeText(Regist_twoActivity.this, recvstr, 2000).show();

				// The plate is read from its view at this point on the background thread; trim
				// drops surrounding spaces.
				setNum(userID, tv_numdetail.getText().toString().trim());

			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
	}

	/**
	 * Shows the body type list. The view changes only on dismiss and only when a non-empty type
	 * was chosen, so closing without a choice keeps the previous type.
	 */
	private void cartype() {
		System.err.println("车型-----------");
		final PriorityDlg dlg = new PriorityDlg(Regist_twoActivity.this,
				R.style.dlg_priority, Arrays.asList(list_type));
		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				if (dlg.getType() != null && !"".equals(dlg.getType())) {
					tv_modeldetail.setText(dlg.getType());
				}
			}
		});
	}

	// 载重
	private void setLoad(String id, String load) {
		// Ninth step. It sends the load text with its unit suffix and continues to the driving
		// licence update whatever result says.
		System.err.println("载重-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateTruckLoad + "UserID="
				+ id + "&TruckLoad=" + load);
		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);

				String recvstr = jsonObj1.getString("info");
				jsonObj1.getString("result");
				Toast.makeText(Regist_twoActivity.this, recvstr, Toast.LENGTH_SHORT).show();
				cgetData(userID, xszserverImageName, xszserverImageUrl);

			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}

	}

	// 车牌号
	private void setNum(String id, String num) {
		// Sixth step. It sends the plate and continues to setType whatever result says, as long as
		// the info and result keys are present.
		System.err.println("车牌号-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateTruckNumber
				+ "UserID=" + id + "&TruckNumber=" + num);
		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				jsonObj1.getString("result");
				Toast.makeText(Regist_twoActivity.this, recvstr, Toast.LENGTH_SHORT).show();
				setType(userID, tv_modeldetail.getText().toString().trim());
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}

		}

	}

	// 车长
	private void setLength(String id, String length) {
		// Eighth step. It sends the length text with its suffix and continues to setLoad
		// regardless of result.
		System.err.println("车长-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateTruckLength
				+ "UserID=" + id + "&TruckLength=" + length);
		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);

				String recvstr = jsonObj1.getString("info");
				jsonObj1.getString("result");
				Toast.makeText(Regist_twoActivity.this, recvstr, Toast.LENGTH_SHORT).show();
				setLoad(userID, tv_loaddetail.getText().toString().trim());
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
	}

	// 修改车型
	private void setType(String id, String type) {
		// Seventh step. It continues to setLength only on success; otherwise it shows the server's
		// info text and stops.
		System.err.println("车型-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateTruckType + "UserID="
				+ id + "&TruckType=" + type);
		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");
				if ("success".equals(success)) {
					Toast.makeText(Regist_twoActivity.this, recvstr, Toast.LENGTH_SHORT).show();
					setLength(userID, tv_lengthdetail.getText().toString().trim());
				} else {
					ToastUtil.show(this, recvstr);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
	}

	// 修改用户车主行驶证
	private void cgetData(String id, String imgname, String imgurl) {
		// Tenth step. It sends the driving licence name and moves on to the vehicle photo on
		// success; otherwise it shows the server's info text and stops.
		System.err.println("修改行驶证-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateDrivingImg + "Id="
				+ id + "&DrivingImg=" + imgname);

		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");

				String success = jsonObj1.getString("result");
				if ("success".equals(success)) {
					Toast.makeText(Regist_twoActivity.this, recvstr, Toast.LENGTH_SHORT).show();
					cgetDataPic(userID, carserverImageName, carserverImageUrl);
				} else {
					ToastUtil.show(this, recvstr);

				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}

		}
	}

	// 修改用户车主车辆图片
	private void cgetDataPic(String id, String imgname, String imgurl) {
		// Last step. On success it opens Regist_threeActivity without finishing this one, so going
		// back returns here.
		System.err.println("添加车辆-----------");
		String result = WebUtitle.doGet(Consts.URL_UpdateTruckImg + "Id=" + id
				+ "&TruckImg=" + imgname);

		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String success = jsonObj1.getString("result");
				if ("success".equals(success)) {
					String recvstr = jsonObj1.getString("info");
					Toast.makeText(Regist_twoActivity.this, recvstr, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Regist_twoActivity.this,
							Regist_threeActivity.class);
					startActivity(intent);
				} else {
					ToastUtil.show(this, "车辆图片上传失败");
				}

			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}

		}
	}

	private void getData() {
		// First step, entered from the submit thread. Looper.prepare gives this new thread a
		// Looper, which Toast.makeText needs off the main thread; it may be called only once per
		// thread, and each submit creates a new thread.
		System.err.println("注册-----------");
		Looper.prepare();
		// The registration body encodes its values with Uri.encode; e.g. a password a&b is sent as
		// a%26b, so it cannot split the form fields.
		String result = WebUtitle.doPost(Consts.URL_REGIST, "Tel=" + Uri.encode(phonenum)
				+ "&Password=" + Uri.encode(pswd) + "&TelCode=" + Uri.encode(yzm));
		System.err.println(Consts.URL_REGIST + "Tel=" + phonenum
				+ "-----------");
		if (result.equals("-5")) {
			Toast.makeText(Regist_twoActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj1 = null;
			try {
				jsonObj1 = new JSONObject(result);
				String success = jsonObj1.getString("result");
				String recvstr = jsonObj1.getString("info");
				if ("success".equals(success)) {
					Toast.makeText(Regist_twoActivity.this, recvstr, Toast.LENGTH_SHORT).show();
					// userID must be stored before the next call, because every later step reads
					// this field.
					userID = jsonObj1.getString("userID");
					// The name is read from its view here, off the UI thread, and trimmed before
					// it is sent.
					getData(userID, tv_name.getText().toString().trim());
				} else {
					ToastUtil.show(this, recvstr);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}

		}
		// Reached only after the whole nested chain has returned or stopped, since each step calls
		// the next one synchronously on this thread.
		ToastUtil.loopForToasts();
	}

}
