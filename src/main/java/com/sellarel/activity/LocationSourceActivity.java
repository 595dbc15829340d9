/*
 * Shows an AMap map with the device location and the goods sources near the map centre, and routes
 * taps on a source's info window by the signed-in user's state. setUpMap registers this activity
 * as the map's LocationSource, so the map drives activate and deactivate, and AMap fixes then flow
 * through onLocationChanged to the map and to an animated marker. Each time the camera stops
 * moving, getdata fetches sources around the new centre and addmarker draws them. Each marker
 * packs its order as "id&addtime&endCity" in its snippet, which render and onInfoWindowClick split
 * again.
 */
package com.sellarel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.sellarel.entity.Order;
import com.sellarel.entity.User;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.myapp.MyApp;
import com.sellarel.tools.Consts;
import com.sellarel.view.CircularImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many of these listener methods are empty. The ones that act are the location pair,
 * camera-change-finish, marker click, info-window click and the InfoWindowAdapter pair.
 */
public class LocationSourceActivity extends BaseActivity implements LocationSource, AMapLocationListener ,
	AMap.OnMarkerClickListener ,AMap.OnMarkerDragListener , AMap.OnMapLoadedListener ,View.OnClickListener ,
	AMap.OnCameraChangeListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter ,AMap.OnMapClickListener{
	private ImageView iv_back;//返回键
	private ImageView iv_title_right;
	
	private MapView mapView;//地图View
	private AMap aMap;// 地图实例
	/**
	 * Set by activate and cleared by deactivate, so it is non-null only while the map wants fixes,
	 * and onLocationChanged checks it before forwarding.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Null whenever locating is stopped; activate creates it and deactivate destroys and clears
	 * it.
	 */
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Animated marker that follows each location fix; it gets no title or snippet.
	 */
	private Marker marker ;//动态移动
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationsource_activity);
		MobclickAgent.onEvent(LocationSourceActivity.this, "LocationSourceActivity");
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must get savedInstanceState before getMap is called in init, and every
		// lifecycle callback below forwards to it.
		mapView.onCreate(savedInstanceState);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LocationSourceActivity.this.finish();
			}
		});
		iv_title_right.setVisibility(View.INVISIBLE);
		init();
	}
	private void init() {
		// Guards so that listeners and the animated marker are set up only once per activity
		// instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
		
	}
	private void setUpMap() {
		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point1));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point2));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point3));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point4));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point5));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point6));
		// Six frames cycled with period 50, with the icon centred on its position by the 0.5/0.5
		// anchor.
		marker =aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.icons(giflist)
					.period(50));
		
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(0.1f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setMyLocationRotateAngle(180.0f);//旋转
		// From here on the map calls activate and deactivate as the my-location layer turns on and
		// off.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		aMap.setOnMarkerDragListener(this);// 设置marker拖拽事件监听器
		aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		aMap.setOnMarkerClickListener(this);// 添加点击marker监听事件
		aMap.setOnCameraChangeListener(this);
		aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		MobclickAgent.onPageStart("LocationSourceActivity"); 
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates while the activity is not in front.
		deactivate();
		MobclickAgent.onPageEnd("LocationSourceActivity"); 
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	@Override
	public void onLocationChanged(Location location) {}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status,Bundle extras) {}
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Fixes that arrive after deactivate, or null fixes, are ignored.
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);
			//动态箭头
			marker.setPosition(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()));
			// The dot's rotation follows the map's bearing: if the map is rotated to 90°, the dot
			// is set to 90°.
			float bearing =aMap.getCameraPosition().bearing;
			aMap.setMyLocationRotateAngle(bearing);// 设置小蓝点旋转角度
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// Only the first activate registers for updates, so a repeat call just swaps the listener.
		// Because deactivate resets this field, the next activate registers afresh.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 参数依次为：定位provider，时间间隔2000毫秒，距离间隔10米，定位监听者
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
			
		}
	}
	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View view) {
	}
	
	//地图加载完成监听时间
	@Override
	public void onMapLoaded() {
		
	}
	//marker拖拽
	@Override
	public void onMarkerDrag(Marker arg0) {}
	@Override
	public void onMarkerDragEnd(Marker arg0) {}
	@Override
	public void onMarkerDragStart(Marker arg0) {}
	
	//marker点击事件
	@Override
	public boolean onMarkerClick(Marker m) {
		// The location arrow is no source: its tap opens no source window (it has no snippet).
		return m.equals(marker);
	}
	//InfoWindow 点击事件
	@Override
	public void onInfoWindowClick(Marker m) {
		// Without a user or user id, the tap opens login. Otherwise the state chooses: "1" opens
		// the order detail, "0" and "3" send the user to fill in their info, "2" and "4" only
		// toast, and any other value does nothing.
		User user =((MyApp)getApplication()).getCurrentUser();
		
		if(user==null||"".equals(user.getUserId())){//没有登录 
			Intent intent =new Intent(LocationSourceActivity.this, LoginActivity.class);
			startActivity(intent);
		}else{
			String state = user.getState(); //审核状态
			if("0".equals(state)){
				Intent intent =new Intent(LocationSourceActivity.this, UserInfoActivity.class);
				intent.putExtra("flag", "1");
				startActivity(intent);
				ToastUtil.show(LocationSourceActivity.this, "完善个人信息后才能继续操作");
			}else if("1".equals(state)){
				if (isNetWork(LocationSourceActivity.this)) {
					Intent intent =new Intent(LocationSourceActivity.this, OrderDetailActivity.class);
					// Index 0 of the "id&addtime&endCity" snippet is the order id passed to
					// OrderDetailActivity.
					String [] spStr =m.getSnippet().split("&");
					intent.putExtra("sign", "liebiao");
					intent.putExtra("orderid", spStr[0]);
					startActivity(intent);
				} else {
					Toast.makeText(LocationSourceActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			}else if("2".equals(state)){
				ToastUtil.show(LocationSourceActivity.this, "您的信息正在审核中，审核通过后才能继续操作！"); //请等待
			}else if("3".equals(state)){
				Intent intent =new Intent(LocationSourceActivity.this, UserInfoActivity.class);
				intent.putExtra("flag", "1");
				startActivity(intent);
				ToastUtil.show(LocationSourceActivity.this, "您的信息未通过审核 " +" "+"请重新填写，谢谢！");
			}else if("4".equals(state)){
				ToastUtil.show(LocationSourceActivity.this, "您的帐号已被禁用，可致电客服！");
			}
		}
	}
	//CameraPosition 相机视图
	@Override
	public void onCameraChange(CameraPosition arg0) {
	}
	//地图位置改变完成状态
	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		// Every finished pan or zoom fetches sources around the new centre.
		getdata();
	}
	// InfoWindow
	@Override
	public View getInfoContents(Marker marker) {
		Log.e("marker", marker.getObject()+"getInfoContents: "+marker.getId());
		// Unused when getInfoWindow returns a view, because that view replaces the whole window.
		return null;
	}
	@Override
	public View getInfoWindow(Marker marker) {
		Log.e("marker", marker.getObject()+"getInfoWindow: "+marker.getId());
		// A new view is inflated for every call, filled from the marker's title and snippet.
		View infoWindow = getLayoutInflater().inflate(R.layout.adapter_marker, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	public void render(Marker marker, View infoWindow) {
		CircularImage image =(CircularImage) infoWindow.findViewById(R.id.cover_user_photo);
		TextView tv_city =(TextView) infoWindow.findViewById(R.id.tv_order_city);
		TextView tv_order_content =(TextView) infoWindow.findViewById(R.id.tv_order_content);
		TextView tv_order_time =(TextView) infoWindow.findViewById(R.id.tv_order_time);
		// For the snippet "17&10:30&Shanghai", spStr is ["17","10:30","Shanghai"], giving the time
		// "10:30" and the destination "Shanghai".
		String [] spStr =marker.getSnippet().split("&");
		tv_order_content.setText(marker.getTitle());
		tv_city.setText("发往:"+spStr[2]);//发往
		tv_order_time.setText(spStr[1]);
		
	}
	//获取地图中心附近的货源
	private void getdata() {
		Double latitude = aMap.getCameraPosition().target.latitude;
		Double longitude = aMap.getCameraPosition().target.longitude;
		AsyncHttpClient client =new AsyncHttpClient();
		RequestParams params =new RequestParams();
		// The coordinates are appended with "&", so URL_SourceMap must already carry a query
		// string.
		client.get(Consts.URL_SourceMap+ "&lat=" + latitude + "&lng=" + longitude, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String result = response.toString();
				JSONObject jsonObj1;
				try {
					jsonObj1= new JSONObject(result);
					String  success =jsonObj1.getString("result");
					// Any other result value is dropped silently, and no markers are added.
					if("success".equals(success)){
						JSONArray jsonArr=jsonObj1.getJSONArray("info");
						ArrayList<Order> maplist = new  ArrayList<Order>() ;
						for(int i=0;i<jsonArr.length();i++){
							JSONObject jsonObjStr = jsonArr.optJSONObject(i);
							// getString throws if any one of these six keys is missing from any
							// element, which drops the whole batch and shows the failure toast.
							String Id =jsonObjStr.getString("Id");
							String Title =jsonObjStr.getString("Title");
							String EndCity =jsonObjStr.getString("EndCity");
							String Addtime =jsonObjStr.getString("Addtime");
							String lat =jsonObjStr.getString("lat");
							String lng =jsonObjStr.getString("lng");
							Order o =new Order();
							o.setId(Id);
							o.setOrderTitle(Title);
							o.setOrderEndCity(EndCity);
							o.setOrderAddtime(Addtime);
							o.setLatitude(lat);
							o.setLongitude(lng);
							maplist.add(o);
						}
						addmarker(maplist);
					}
				} catch (JSONException e) {
					ToastUtil.show(LocationSourceActivity.this, "链接失败");
				}
				
			}
		});
	}
	//添加地图上的marker
	private void addmarker(ArrayList<Order> maplist) {
		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		// One single-frame icon list is shared by every source marker.
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.huowuzuobiao));
		ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
		for(int i=0;i<maplist.size();i++){
			MarkerOptions markerOption = new MarkerOptions()
			.anchor(0.5f, 0.5f)
			.position(new LatLng(Double.parseDouble(maplist.get(i).getLatitude()),Double.parseDouble(maplist.get(i).getLongitude())))
			.title(maplist.get(i).getOrderTitle())
			.snippet(maplist.get(i).getId()+"&"+maplist.get(i).getOrderAddtime()+"&"+maplist.get(i).getOrderEndCity())
			.icons(giflist)
			.perspective(true)
			.draggable(true)
			.period(50);
			markerOptionlst.add(markerOption);
			
		}
		// false leaves the camera where it is rather than moving it to the new markers.
		aMap.addMarkers(markerOptionlst , false);
	}
	@Override
	public void onMapClick(LatLng arg0) {
	}
}
