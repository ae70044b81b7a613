/*
 * Shows the user's center screen with name, avatar and mi balance, plus rows that open the order
 * list, address management and contact screens. onCreate binds the annotated views and click
 * handlers, reads the name, picture and miyaid from the app config, and takes the balance from the
 * "mymi" intent extra. initView then fills the views from those fields.
 */
package com.zennelio.miya.activity.mi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;

public class MyCenterActivity extends CommonActivity{
	
	@ViewInject(R.id.user_image)
	private ImageView mImage;
	@ViewInject(R.id.username)
	private TextView mname;
	@ViewInject(R.id.my_mi)
	private TextView mmi;
	
	private String myname;//用户名
	private String mypic;//头像
	private String miyaid;
	private String mymi;
	@ViewInject(R.id.rl_duihuan_)
	private RelativeLayout rl_duihuan_;
	@ViewInject(R.id.rl_myorderform)
	private RelativeLayout rl_myorderform;
	@ViewInject(R.id.rl_address_manger)
	private RelativeLayout rl_address_manger;
	@ViewInject(R.id.rl_call_us)
	private RelativeLayout rl_call_us;
	
	private Intent intent;
	private ImageUtils imageUtils;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_mycenter);

		// Must run after setContentView so the annotated views can be found, and before initView
		// uses them.
		ViewUtils.inject(this);
		ApplicationUtil   app = (ApplicationUtil)getApplication();
		Config config = app.getConfig();
		myname=config.getName();
		mypic=config.getPic();
		// The config username serves as miyaid, which is passed on to the order and address
		// screens.
		miyaid=config.getUsername();
		Intent intent=getIntent();
		// The balance is shown exactly as the caller passed it; it is not loaded here.
		mymi=intent.getStringExtra("mymi");
		initView();
	}

	private void initView() {
		imageUtils = ((ApplicationUtil)getApplication()).getCacheHelper();
		mname.setText(myname);
		// The avatar loads through the app-wide image cache helper with its shared display config.
		imageUtils.getBitmapUtils().display(mImage, mypic, imageUtils.getDisplayConfig());
		mmi.setText(mymi);
	}
	//兑换记录
	@OnClick(R.id.rl_duihuan_)
	private void duihuan(View view){

	}
	//我的订单
	@OnClick(R.id.rl_myorderform)
	private void myorderform(View view){
		// The intent field is rebuilt on each click; targetClassName names this screen for the
		// opened one.
		intent=new Intent(this,MyorderFormActivity.class);
		intent.putExtra("targetClassName",MyCenterActivity.class.getName());
		intent.putExtra("miyaid", miyaid);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//地址管理
	@OnClick(R.id.rl_address_manger)
	private void address_manger(View view){
		intent=new Intent(this,AddressMangerList.class);
		intent.putExtra("targetClassName",MyCenterActivity.class.getName());
		intent.putExtra("miyaid", miyaid);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	//联系我们
	@OnClick(R.id.rl_call_us)
	private void call_us(View view){
		intent=new Intent(this,ContactUsActivity.class);
		intent.putExtra("targetClassName",MyCenterActivity.class.getName());
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}	

	@OnClick(R.id.title_c_back)
	private void banck1(View view){
		finish();
		// Reverse slide animation, mirroring the push-in transition used when screens are opened.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
}
