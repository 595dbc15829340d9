/*
 * Collects a phone number, an SMS verification code and a password, then passes them to
 * Regist_twoActivity, which finishes the registration. The 完成 button stays disabled until the
 * agreement checkbox cb_ok is ticked. Tapping the 获取验证码 link checks the number, starts the shared
 * TimeCount that locks the link for a minute, and runs getYzm on a new thread, which requests a
 * code and shows the server's info text. The code is never checked on this screen; it is passed on
 * as the yzm extra, and the server decides whether it is valid.
 */
package com.sellarel.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellarel.adapter.OrderAdapter;
import com.sellarel.db.DBManager;
import com.sellarel.entity.User;
import com.sellarel.fragmenttabhost.Home_Fragment;
import com.sellarel.maputil.ToastUtil;
import com.sellarel.myapp.MyApp;
import com.sellarel.service.MessageService;
import com.sellarel.tools.Consts;
import com.sellarel.tools.WebUtitle;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {

    //全局变量
    private MyApp                myApp;
    //数据库
    private DBManager            mgr;
    //控件
    private TextView             tv_title_middle, tv_get, tv_xieyi;
    private Button               bt_regist;
    private ImageView            iv_back, iv_title_right;
    private EditText             et_phonenum, et_get, et_setpswd;
    private RelativeLayout       activity_regist;
    private CheckBox             cb_ok;
    //计时器
    private TimeCount            time;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_regist );
        MobclickAgent.onEvent( this, "RegistActivity" );
        // One timer instance serves every code request: 60000 ms in total with a tick every 1000
        // ms, so the link label counts down from about 60 seconds before onFinish makes it
        // clickable again.
        time = new TimeCount( 60000, 1000 );
        // mgr is created once here and is opened and closed around each individual database write.
        mgr = new DBManager( this );
        myApp = (MyApp)getApplication();
        initview();
    }

    /**
     * 初始化控件
     */
    private void initview() {
        activity_regist = (RelativeLayout)findViewById( R.id.activity_regist );
        iv_back = (ImageView)findViewById( R.id.iv_back );
        tv_title_middle = (TextView)findViewById( R.id.tv_title_middle );
        iv_title_right = (ImageView)findViewById( R.id.iv_title_right );
        iv_back.setBackgroundResource( R.drawable.fanhui );
        iv_back.setVisibility( View.VISIBLE );
        tv_title_middle.setText( "注册" );
        iv_title_right.setVisibility( View.INVISIBLE );
        //关联控件
        et_phonenum = (EditText)this.findViewById( R.id.et_phonenum );
        et_get = (EditText)this.findViewById( R.id.et_get );
        et_setpswd = (EditText)this.findViewById( R.id.et_setpswd );
        tv_get = (TextView)this.findViewById( R.id.tv_get );
        tv_xieyi = (TextView)this.findViewById( R.id.tv_xieyi );
        bt_regist = (Button)this.findViewById( R.id.bt_regist );
        cb_ok = (CheckBox)this.findViewById( R.id.cb_ok );
        //设置“完成”初值
        bt_regist.setBackgroundResource( R.drawable.wancheng_0 );
        bt_regist.setEnabled( false );
        //为控件添加监听器
        iv_back.setOnClickListener( this );
        tv_get.setOnClickListener( this );
        tv_xieyi.setOnClickListener( this );
        bt_regist.setOnClickListener( this );
        // Touching the blank root layout hides the soft keyboard of the focused field; the
        // listener returns hideSoftInputFromWindow's result, which decides whether the touch
        // counts as consumed.
        activity_regist.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                InputMethodManager imm = (InputMethodManager)RegistActivity.this
                        .getSystemService( Context.INPUT_METHOD_SERVICE );
                return imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 );
            }
        } );
        cb_ok.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                // The button follows the checkbox in both directions, so unticking the agreement
                // blocks registration again.
                if ( isChecked ) {
                    bt_regist.setBackgroundResource( R.drawable.wancheng );
                    bt_regist.setEnabled( true );
                } else {
                    bt_regist.setBackgroundResource( R.drawable.wancheng_0 );
                    bt_regist.setEnabled( false );
                }
            }
        } );

    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.bt_regist:
                String phonenum = et_phonenum.getText().toString().trim();
                String get = et_get.getText().toString().trim();
                String pswd = et_setpswd.getText().toString().trim();
                // All three trimmed fields must be non-empty before anything else is checked; for
                // example, a password of only spaces trims to "" and is rejected here.
                if ( "".equals( phonenum ) || "".equals( get ) || "".equals( pswd ) ) {
                    Toast.makeText( RegistActivity.this, "输入不能为空！", Toast.LENGTH_SHORT ).show();
                } else {
                    // isNetWork only decides whether to move on; no request is made on this
                    // screen, because registration completes on the next page.
                    if ( isNetWork( RegistActivity.this ) ) {
                        //车辆信息页完成注册（验证码随注册请求交服务器判断）
                        Intent intent_two = new Intent( RegistActivity.this, Regist_twoActivity.class );
                        // The next screen must read these exact keys, phonenum, pswd and yzm, to
                        // get the values entered here.
                        intent_two.putExtra( "phonenum", phonenum );
                        intent_two.putExtra( "pswd", pswd );
                        intent_two.putExtra( "yzm", get );
                        startActivity( intent_two );
                    } else {
                        Toast.makeText( RegistActivity.this, "网络异常！", Toast.LENGTH_SHORT ).show();
                    }
                }
                break;
            case R.id.tv_get:
                if ( isMobileNO( et_phonenum.getText().toString().trim() ) ) {
                    // The request runs on a new thread so it does not block the UI. time.start()
                    // is called before getYzm, so the link is locked for the full countdown even
                    // if the request then fails.
                    new Thread() {

                        public void run() {
                            super.run();
                            time.start();
                            getYzm();
                        };
                    }.start();
                } else {
                    Toast.makeText( RegistActivity.this, "手机号码有误！", Toast.LENGTH_SHORT ).show();
                }
                break;
            case R.id.tv_xieyi:
                Intent intent = new Intent( RegistActivity.this, MyWebView.class );
                // The agreement is shown in MyWebView, which receives the page address through the
                // "url" extra.
                intent.putExtra( "url", "http://downloads.example/AppUser/Index.aspx" );
                startActivity( intent );
                break;
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    //友盟统计页面
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart( "RegistActivity" ); //统计页面
        MobclickAgent.onResume( this ); //统计时长
    }

    //友盟统计页面
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd( "RegistActivity" );
        MobclickAgent.onPause( this );
    }

    /**
     * 验证手机号
     * @param mobiles
     * @return
     */
    public static boolean isMobileNO( String mobiles ) {
        Pattern p = Pattern.compile( "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$" );
        Matcher m = p.matcher( mobiles );
        return m.matches();
    }

    /**
     * 计时器
     */
    class TimeCount extends CountDownTimer {

        public TimeCount( long millisInFuture, long countDownInterval ) {
            // The first argument is the total run time and the second is the gap between onTick
            // calls, both in milliseconds.
            super( millisInFuture, countDownInterval );// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Once the countdown ends, the label text is restored and clicks are allowed again, so
            // a new code can be requested.
            tv_get.setText( "获取验证码" );
            tv_get.setClickable( true );
        }

        @Override
        public void onTick( long millisUntilFinished ) {// 计时过程显示
            // Each tick keeps the link unclickable and shows whole seconds by integer division;
            // for example, 42800 ms left shows 42秒重新获取.
            tv_get.setClickable( false );//防止重复点击
            tv_get.setText( millisUntilFinished / 1000 + "秒重新获取" );
        }
    }

    /**
     * 获取注册信息
     */
    private void getData() {

        Looper.prepare();
        String result = WebUtitle.doPost( Consts.URL_REGIST, "Tel=" + Uri.encode( et_phonenum.getText().toString().trim() )
                + "&Password=" + Uri.encode( et_setpswd.getText().toString().trim() )
                + "&TelCode=" + Uri.encode( et_get.getText().toString().trim() ) );
        if ( result.equals( "-5" ) ) {
            Toast.makeText( RegistActivity.this, "链接失败", Toast.LENGTH_SHORT ).show();
        } else {
            try {
                JSONObject jsonObj1 = new JSONObject( result );
                String recvstr = jsonObj1.getString( "info" );
                Toast.makeText( RegistActivity.this, recvstr, Toast.LENGTH_SHORT ).show();
                finish();
            } catch ( JSONException e ) {
                System.out.println( "JSON异常：" + e.getMessage() );
                Toast.makeText( RegistActivity.this, "链接失败", Toast.LENGTH_SHORT ).show();
            }
        }
        ToastUtil.loopForToasts();

    }

    /**
     * 获取验证码
     */
    private void getYzm() {

        // getYzm runs on the worker thread started in onClick, and Toast needs a Looper on its
        // thread. Each click starts a fresh thread, so prepare is called once per thread.
        Looper.prepare();
        // The trimmed phone number is appended directly to Consts.URL_GetMSN and sent as a GET
        // request.
        String result = WebUtitle.doGet( Consts.URL_GetMSN + et_phonenum.getText().toString().trim() );
        // A result of "-5" from WebUtitle is treated as a failed connection and shows 链接失败 without
        // trying to parse JSON.
        if ( result.equals( "-5" ) ) {
            Toast.makeText( RegistActivity.this, "链接失败", Toast.LENGTH_SHORT ).show();
        } else {
            try {
                // Any reply that is not a JSON object with a string "info" falls into the catch
                // below and is reported as 链接失败; otherwise the server's own info text is shown to
                // the user.
                JSONObject jsonObj1 = new JSONObject( result );
                //验证码由服务器保存和判断
                Toast.makeText( RegistActivity.this, jsonObj1.getString( "info" ), Toast.LENGTH_SHORT ).show();

            } catch ( JSONException e ) {
                System.out.println( "JSON异常：" + e.getMessage() );
                Toast.makeText( RegistActivity.this, "链接失败", Toast.LENGTH_SHORT ).show();
            }
        }
        ToastUtil.loopForToasts();
    }

    /**
     * 登录
     * @param tel
     * @param pswd
     */
    private void Login( final String tel, final String pswd ) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put( "Tel", tel );
        params.put( "Password", pswd );
        client.post( Consts.URL_LOGIN, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess( JSONObject response ) {
                super.onSuccess( response );
                User user;
                String result = response.toString();
                try {
                    JSONObject jsonObj1 = new JSONObject( result );
                    String info = jsonObj1.getString( "result" );
                    if ( "success".equals( info ) ) {
                        Toast.makeText( RegistActivity.this, "登录成功！", Toast.LENGTH_SHORT ).show();
                        String Id = jsonObj1.getString( "Id" );
                        String Usertype = jsonObj1.getString( "Usertype" );
                        String UserName = jsonObj1.getString( "UserName" );
                        String Tel = jsonObj1.getString( "Tel" );
                        String HeadImg = jsonObj1.getString( "HeadImg" );
                        String DriverImg = jsonObj1.getString( "DriverImg" );
                        String IsDriver = jsonObj1.getString( "IsDriver" );
                        String Company = jsonObj1.getString( "Company" );
                        String TruckNumber = jsonObj1.getString( "TruckNumber" );
                        String TruckTypeID = jsonObj1.getString( "TruckTypeID" );
                        String TruckLengthID = jsonObj1.getString( "TruckLengthID" );
                        String TruckLoadID = jsonObj1.getString( "TruckLoadID" );
                        String DrivingImg = jsonObj1.getString( "DrivingImg" );
                        String Isdriving = jsonObj1.getString( "Isdriving" );
                        String TruckImg = jsonObj1.getString( "TruckImg" );
                        String IsTruck = jsonObj1.getString( "IsTruck" );
                        String TruckState = jsonObj1.getString( "TruckState" );
                        String Score = jsonObj1.getString( "Score" );
                        String State = jsonObj1.getString( "State" );
                        String TruckImgName = jsonObj1.getString( "TruckImgName" );
                        String updatetime = jsonObj1.getString( "UpdateTime" );
                        String IDImg = jsonObj1.getString( "IDImg" );
                        jsonObj1.getString( "Remark" );
                        user = new User();
                        user.setUserId( Id );
                        user.setIDImg( IDImg );
                        user.setPassword( pswd );
                        user.setUserType( Usertype );
                        user.setUsername( UserName );
                        user.setTel( Tel );
                        user.setHeadImg( HeadImg );
                        user.setDriverImg( DriverImg );
                        user.setIsDriver( IsDriver );
                        user.setCompany( Company );
                        user.setTruckNumber( TruckNumber );
                        user.setTruckTypeId( TruckTypeID );
                        user.setTruckLengthId( TruckLengthID );
                        user.setTruckLoadId( TruckLoadID );
                        user.setDrivingImg( DrivingImg );
                        user.setIsDriving( Isdriving );
                        user.setTruckImg( TruckImg );
                        user.setIsTruck( IsTruck );
                        user.setTruckState( TruckState );
                        user.setScore( Score );
                        user.setState( State );
                        user.setTruckimgname( TruckImgName );
                        user.setUpdateTime( updatetime );
                        updateLogin( user );
                        myApp.setUser( user );
                        getCollect( Id );
                        //开启推送服务
                        Intent intent_tuisong = new Intent( RegistActivity.this, MessageService.class );
                        startService( intent_tuisong );

                        OrderAdapter.user = user;
                        HomeFragment.user = user;
                        Home_Fragment.user = user;
                    } else {
                        Toast.makeText( RegistActivity.this, "登录失败！", Toast.LENGTH_SHORT ).show();
                    }
                } catch ( JSONException e ) {
                    Toast.makeText( RegistActivity.this, "链接失败", Toast.LENGTH_SHORT ).show();
                    e.printStackTrace();

                }
            }
        } );

    }

    /**
     * 更新登录信息到数据库
     * @param user
     */
    private void updateLogin( User user ) {
        try {
            mgr.openDatabase();
            mgr.updateUser( user );
        } catch ( Exception e ) {
            mgr.closeDB();
        }
        if ( mgr != null ) {
            mgr.closeDB();
        }
    }

    /**
     * 收藏
     */
    private void getCollect( String id ) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Fetches the collected order ids for the user id appended to the URL. Only a "success"
        // result stores anything, passing each element's CollectID to InsertCollect; any other
        // result returns without a message. Malformed top-level JSON shows 链接失败.
        client.get( Consts.URL_CollectID + id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess( JSONObject response ) {
                super.onSuccess( response );
                String result = response.toString();
                try {
                    JSONObject jsonObj1 = new JSONObject( result );
                    String info = jsonObj1.getString( "result" );
                    if ( "success".equals( info ) ) {
                        JSONArray jsonArr = jsonObj1.getJSONArray( "info" );
                        for ( int i = 0; i < jsonArr.length(); i++ ) {
                            // optJSONObject and optString do not throw on a missing key, so one
                            // incomplete element does not stop the loop from storing the rest.
                            String Id = jsonArr.optJSONObject( i ).optString( "CollectID" );
                            InsertCollect( Id );
                        }
                    } else {
                        return;
                    }
                } catch ( JSONException e ) {
                    Toast.makeText( RegistActivity.this, "链接失败", Toast.LENGTH_SHORT ).show();
                    e.printStackTrace();

                }
            }
        } );
    }

    /**
     * 收藏到数据库
     * @param orderid
     */
    private void InsertCollect( String orderid ) {
        try {
            mgr.openDatabase();
            mgr.insertCollect( orderid );
        } catch ( Exception e ) {
            mgr.closeDB();
        }
        if ( mgr != null ) {
            mgr.closeDB();
        }
    }

}
