/*
 * Holds build-time flags and the server endpoint strings used by the app's network calls. Every
 * endpoint except URL_HeadImg is built by appending a page path and any fixed query parameters to
 * url. Most end in "?", "&" or "=" so callers append their own values, e.g. URL_DeleteUserMessage
 * plus a user id, as MessageService does.
 */
package com.sellarel.tools;

import android.os.Environment;

/**
 * All members are static, and the URL constants are concatenated once when the class initialises,
 * so assigning a new value to url afterwards leaves them unchanged; ROOT_SDCARD likewise records
 * the external storage path at that moment.
 */
public class Consts {
	
	/** 手机端配置 */
	public static class Config {
		/** 程序员模式 */
		public static final boolean DEVELOPER_MODE = false;

	}
	
	// DEBUG标志
	public static final boolean DEBUG = false;
		
		//正式服务器地址
		public static String url = "http://logistics-server.example/";
		
		// SD卡根路径
		public static final String ROOT_SDCARD = "" + Environment.getExternalStorageDirectory();
		/**
		 * Written as a full address rather than url plus a path, so it does not follow the url
		 * field.
		 */
		public static final String URL_HeadImg = "http://logistics-server.example/AppUser/HeadImg.aspx";
		
		//登陆
		public static final String URL_LOGIN = url + "AppUser/UserLogin.aspx?Type=1&";
		
		//新注册
		public static final String URL_REGIST = url + "AppUser/UserReg.aspx?Usertype=1&";
		
		//当前货源
		public static final String URL_DANGQIAN = url + "AppSource/CurrentSource.aspx?UserId=";
			
		//历史货源
		public static final String URL_LISHI = url + "AppSource/MySourceList.aspx?Type=1&";
		
		//司机收藏的列表
		public static final String URL_Collect = url + "AppCollect/MyCollect.aspx?Type=1&";
		
		//货主收藏司机
		public static final String URL_CollectID = url + "AppCollect/CollectList.aspx?Type=1&UserID=";
		
		//评价列表
		public static final String URL_EvaluateList = url + "AppEvaluate/EvaluateList.aspx?Type=1&UserID=";
		
		//显示详情
		public static final String URL_ORDERDETAIL = url + "AppSource/SourceInfo.aspx?Id=";
		
		//删除货源
		public static final String URL_ORDERDELETE = url + "AppSource/CancelSource.aspx?type=2&SourceID=";
		
		//我收藏
		public static final String URL_AddCollect = url + "AppCollect/AddCollect.aspx?Type=1";
		
		//意见反馈回复
		public static final String URL_Opinion = url + "AppOpinion/AddOpinion.aspx?";
		
		//u用户昵称
		public static final String URL_UpdateName = url + "AppUser/UpdateName.aspx?";
		
		//u公司名称
		public static final String URL_UpdateCompanyName = url + "AppUser/UpdateCompany.aspx?";
		
		//头像修改
		public static final String URL_UpdateHeadImg = url + "AppUser/UpdateHeadImg.aspx?";
		
		//u用户密码
		public static final String URL_ModifyPSWD = url + "AppUser/UpdatePassWord.aspx?Type=1&";
		
		//u用户密码
		public static final String URL_UpdatePwd = url + "AppUser/UpdatePwd.aspx?Type=1&";
		
		//用户令牌
		public static final String URL_UserToken = url + "AppUser/UserToken.aspx?";
		
		//u修改城市
		public static final String URL_UpdateCity = url + "AppUser/UpdateCity.aspx?Id=";
		
		//货源订单
		public static final String URL_OrdersSource = url +"AppSource/OrdersSource.aspx?";
		
		//货源列表
		public static final String URL_SourceList = url +"AppSource/SourceList.aspx?Distance=300";
		
		//地图
		public static final String URL_SourceMap = url +"AppSource/SourceMap.aspx?Distance=200";
		
		//u状态
		public static final String URL_UpdateTruckState = url + "AppUser/UpdateTruckState.aspx?";
		
		//u我的车辆载重
		public static final String URL_UpdateTruckLoad = url + "AppUser/UpdateTruckLoad.aspx?";
		
		//u我的车辆长度
		public static final String URL_UpdateTruckLength = url + "AppUser/UpdateTruckLength.aspx?";
		
		//u车辆类型
		public static final String URL_UpdateTruckType = url + "AppUser/UpdateTruckType.aspx?";
		
		//u车牌号
		public static final String URL_UpdateTruckNumber = url + "AppUser/UpdateTruckNumber.aspx?";
		
		//司机上传---驾驶证
		public static final String URL_UpdateDriverImg = url + "AppUser/UpdateDriverImg.aspx?";
		
		//司机上传---行驶证
		public static final String URL_UpdateDrivingImg = url + "AppUser/UpdateDrivingImg.aspx?";
		
		//司机上传车辆图片
		public static final String URL_UpdateTruckImg = url + "AppUser/UpdateTruckImg.aspx?";
		
		//删除车辆图片
		public static final String URL_DeleteTruckImg = url + "AppUser/DeleteTruckImg.aspx?";
		
		//搜索功能
		public static final String URL_SourceSearch = url + "AppSource/SourceSearch.aspx";
		
		//推送消息
		public static final String URL_DeleteUserMessage= url + "AppUserMessage/DeleteUserMessage.aspx?UserID=";
		
		//平台列表
		public static final String URL_PingtaiList= url + "AppSource/PingtaiList.aspx?Page=";
		
		//获取验证码
		public static final String URL_GetMSN= url + "AppUser/GetMSN.aspx?Tel=";
		
		//上传身份证
		public static final String URL_shengfenzheng=url+"AppUser/UpdateUserIDImg.aspx";
		
		//验证手机号是否存在
		public static final String Chenckmobil=url+"AppUser/CheckMobile.aspx";
		
		/**
		 * The ending of each string decides how callers join parameters. After "?" the first
		 * name=value pair goes on directly, and after "&" or "=" the next pair or value does.
		 * URL_AddCollect, URL_SourceSearch, URL_shengfenzheng and Chenckmobil end without a
		 * separator, so anything appended needs its own "&" or "?". Distance=300 in the source
		 * list and Distance=200 in the map query are fixed and cannot be changed by callers
		 * without editing these strings.
		 */
		public static final String ChangeState=url+"AppUser/UserStateSet.aspx?";
}
