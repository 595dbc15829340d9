/*
 * Lets the user choose one of two recommendation targets and invite a friend by text message to a
 * phone number they type in. onCreate wires the header and controls through initview, and from
 * then on every tap arrives in onClick. The two tabs set selectedType and swap their background
 * colours. The send button checks the number with isMobileNO and hands it to sendmsg, with the
 * message text chosen by selectedType. sendmsg sends nothing itself; it opens the system messaging
 * screen with the number and body already filled in. onResume and onPause report page visits and
 * time to the Umeng analytics agent.
 */
package com.sellarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 推荐朋友
 */
public class RecommendActivity extends Activity implements View.OnClickListener {

    //控件
    private TextView            tv_title_middle, tv_recommend_goods, tv_recommend_car;
    private Button              bt_regist;
    private ImageView           iv_back, iv_title_right;
    private EditText            et_phonenum;
    /**
     * Holds either "goods" or "car" and picks which invite text is sent; it starts as "goods", so
     * pressing send without touching a tab uses the first message.
     */
    private String              selectedType = "goods";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_recommend );
        MobclickAgent.onEvent( this, "RecommendActivity" );
        initview();
    }

    /**
     * 初始化控件
     */
    private void initview() {
        iv_back = (ImageView)findViewById( R.id.iv_back );
        tv_title_middle = (TextView)findViewById( R.id.tv_title_middle );
        iv_title_right = (ImageView)findViewById( R.id.iv_title_right );

        // The shared title bar is reused here: the back arrow is shown and wired to finish, and
        // the right-hand icon is hidden.
        iv_back.setBackgroundResource( R.drawable.fanhui );
        iv_back.setVisibility( View.VISIBLE );
        tv_title_middle.setText( "推荐朋友" );
        iv_title_right.setVisibility( View.INVISIBLE );
        iv_back.setOnClickListener( this );
        //关联控件
        tv_recommend_goods = (TextView)this.findViewById( R.id.tv_recommend_goods );
        tv_recommend_car = (TextView)this.findViewById( R.id.tv_recommend_car );
        // Both tabs and the send button use this activity as their listener, so all their taps are
        // routed through the switch in onClick.
        tv_recommend_goods.setOnClickListener( this );
        tv_recommend_car.setOnClickListener( this );
        et_phonenum = (EditText)this.findViewById( R.id.et_phonenum );
        bt_regist = (Button)this.findViewById( R.id.bt_regist );
        bt_regist.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            // Selecting a tab paints it bee_yellow and the other bee_grey, so the highlight always
            // matches selectedType.
            case R.id.tv_recommend_goods:
                selectedType = "goods";
                tv_recommend_goods.setBackgroundResource( R.color.bee_yellow );
                tv_recommend_car.setBackgroundResource( R.color.bee_grey );
                break;
            case R.id.tv_recommend_car:
                selectedType = "car";
                tv_recommend_goods.setBackgroundResource( R.color.bee_grey );
                tv_recommend_car.setBackgroundResource( R.color.bee_yellow );
                break;
            case R.id.bt_regist:
                // The trimmed number must pass isMobileNO before anything opens; otherwise only
                // the 手机号码有误 toast appears.
                if ( isMobileNO( et_phonenum.getText().toString().trim() ) ) {
                    if ( "goods".equals( selectedType ) ) {
                        sendmsg( et_phonenum.getText().toString().trim(),
                                "欢迎使用小蜜蜂物流app货主端,下载地址：http://downloads.example/Download/shipperDownload.html  更多信息请点击 http://www.site.example" );
                    } else
                        sendmsg( et_phonenum.getText().toString().trim(),
                                "欢迎使用小蜜蜂物流app司机端,下载地址：http://downloads.example/Download/driverDownload.html  更多信息请点击 http://www.site.example" );
                } else {
                    Toast.makeText( RecommendActivity.this, "手机号码有误", Toast.LENGTH_SHORT ).show();
                }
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
        // onPageStart here and onPageEnd in onPause must use the same name so the analytics agent
        // can pair them into one page visit.
        MobclickAgent.onPageStart( "RecommendActivity" ); //统计页面
        MobclickAgent.onResume( this ); //统计时长
    }

    //友盟统计页面
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd( "RecommendActivity" );
        MobclickAgent.onPause( this );
    }

    /**
     * 调用系统方法发送短信
     * @param number
     * @param message
     */
    private void sendmsg( String number, String message ) {
        // The smsto: scheme with ACTION_VIEW and the sms_body extra opens a messaging app with the
        // recipient and text filled in, and the user still has to press send there; if no app can
        // handle the intent, startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse( "smsto:" + number );
        Intent sendIntent = new Intent( Intent.ACTION_VIEW, uri );
        sendIntent.putExtra( "sms_body", message );
        startActivity( sendIntent );
    }

    /**
     * 验证手机号
     * @param mobiles
     * @return
     */
    public static boolean isMobileNO( String mobiles ) {
        // Requires 11 digits: a prefix of 13, 15, 17 or 18, one more digit, then eight digits. For
        // example 13812345678 matches, but 15412345678 fails because the digit after 15 may not be
        // 4.
        Pattern p = Pattern.compile( "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$" );
        Matcher m = p.matcher( mobiles );
        return m.matches();
    }
}
