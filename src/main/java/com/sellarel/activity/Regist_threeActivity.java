/*
 * Final registration screen, whose single button takes the user to LoginActivity.
 */
package com.sellarel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

/**
 * 完成
 */
public class Regist_threeActivity extends BaseActivity {
    private Button   backto;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_regist_three );
        MobclickAgent.onEvent( this, "Regist_threeActivity" );
        initview();
    }

    /**
     * 初始化控件
     */
    private void initview() {
        backto = (Button)findViewById( R.id.backto );
        backto.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View arg0 ) {
                // This screen does not finish itself when the button is pressed, so it stays on
                // the back stack behind the login screen.
                Intent intent = new Intent( Regist_threeActivity.this, LoginActivity.class );
                startActivity( intent );
            }
        } );
    }
}
