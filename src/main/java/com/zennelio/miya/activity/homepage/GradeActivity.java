/*
 * Shows the signed-in user's grade. On create it fetches the user's titles from the server, takes
 * the first entry, and fills in the title text, the level number and the badge image, then tints
 * the background by level. The share button opens a share dialog. Its text includes the level
 * shown on screen and a download link carrying the user's id, and it uses the picurl that setData
 * stores as its image. Share callbacks show toasts through a Handler created in onCreate, and a
 * completed share reports success and closes the screen.
 */
package com.zennelio.miya.activity.homepage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Grade;
import com.zennelio.miya.onekeyshare.ShareCallback;
import com.zennelio.miya.onekeyshare.ShareContent;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GradeActivity extends CommonActivity implements PlatformActionListener {

	@ViewInject(value = R.id.grade_title)
	private TextView grade_title;

	@ViewInject(value = R.id.img_pic)
	private ImageView img_pic;

	@ViewInject(value = R.id.img_text)
	private TextView img_text;
	
	String picurl ;

	@ViewInject(value = R.id.view)
	private RelativeLayout layout;

	@ViewInject(value = R.id.share)
	private TextView share;

	private BitmapUtils imageUtils;
	private String miyaid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grade_layout);
		ViewUtils.inject(this);
		// The handler must exist before any share callback runs, because toast posts to it rather
		// than showing the Toast directly.
		handler = new Handler();

		// The username becomes miyaid for the share link, and the same value is sent to the titles
		// request.
		Config p = ((ApplicationUtil) getApplication()).getConfig();
		miyaid = p.getUsername();
		
		// imageUtils must be set before the request result reaches setData, which displays the
		// badge through it.
		imageUtils = ((ApplicationUtil) getApplicationContext())
				.getCacheHelper().getBitmapUtils(this);
		getdata(p.getUsername());
	}

	@ViewInject(value = R.id.i_know)
	private TextView i_know;

	@OnClick(value = R.id.i_know)
	public void i_knowButtonClick(View view) {
		finish();
		// Called right after finish so the closing screen uses these slide animations instead of
		// the default ones.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	@OnClick(value = R.id.share)
	public void shareButtonClick(View view) {
		initOnekeyShare();
	}
	 String downLoadUrl = "";
	 private void getQrCodeUrl(final String miyaId){
		 HttpUtil.doRequest("http://web.app.example/front/qrcode/find.htm",
					new HttpUtil.CachedRequest(this,false) {
						@Override
						protected boolean processResult(String ret) throws Exception {
							try {
								JSONObject json = new JSONObject(ret);
								downLoadUrl = json.getString("apkUrl");
							}catch (Exception e){
								e.printStackTrace();
							}

							return true;
						}

						@Override
						protected void initParams(Map<String, Object> params) {
							params.put("miyaid", miyaId);
						}

						@Override
						protected void processFailed(boolean online) {
						}
					}, true);
	 }
	// 一键分享的初始化
		private void initOnekeyShare() {
			String url = "http://web.app.example/front/download.html?miyaid="+miyaid;
			final Context context = getApplicationContext();
			final ShareContent sc = new ShareContent();
			
			sc.setTitle("米呀分享");
			sc.setTitleUrl(url);
		
			// The level is read back from img_text rather than from a Grade, so a share started
			// before setData has run uses whatever that view holds at that point.
			String s = "我在米呀获得热心达人"+img_text.getText().toString()+"级称号了";
			
			// The link is appended to the headline, and the download sentence repeats it, so the
			// shared text contains the url twice.
			s = s+url;
			String downloadText = "快来下载米呀跟我交流孕育知识吧！米呀，专注孕育内容和孕育交流，下载地址："+url;
			sc.setText(s+"\n"+downloadText);
			// picurl stays null until setData has run, and in that case the share is sent without
			// an image.
			if(picurl!=null&&picurl.length()>0)
			sc.setImageUrl(picurl);//图片路径
			sc.disableSsoWhenAuthorize();
			sc.setUrl(url);
			sc.setSite(getString(R.string.app_name));
			sc.setComment(getString(R.string.share));
			sc.setDialogMode();
			sc.enableNotification();
			sc.setCallback(this);
			sc.addHiddenPlatform(WechatFavorite.NAME);
			sc.show(context);
		}
		/**
		 * 获取成绩
		 */
		private void getdata(final String miyaid) {
			HttpUtil.doRequest("http://web.app.example/front/user/titles.htm", new HttpUtil.CachedRequest(
					this, true) {
				@Override
				protected boolean processResult(String ret) throws Exception {
					// Only the first Grade is used. An empty list makes get(0) throw
					// IndexOutOfBoundsException, which leaves processResult through its throws
					// clause.
					ArrayList<Grade> ages = JsonUtil.parseList(ret,
							Grade.class);
					Grade grade = ages.get(0);
					setData(grade);
					return true;
				}

				@Override
				protected void processFailed(boolean online) {
					// Only the online case shows the no-network toast; any other failure is
					// dropped silently.
					if (online) {
						super.toastNoNet();
					}
				}

				@Override
				protected void initParams(Map<String, Object> params) {
					params.put("miyaid", miyaid);
				}
			}, false);
		}

		/**
		 * 设置界面数据
		 * 
		 * @param grade
		 */
		public void setData(Grade grade) {
			 // The badge file name is the grade type followed by "_b.png", so a type of T gives
			 // images/title/T_b.png. The same url is reused later as the share image.
			 picurl = "http://web.app.example/images/title/" + grade.type
					+ "_b.png";
			grade_title.setText("\"米呀\"" + "热心达人" + grade.level + "级");
			img_text.setText(String.valueOf(grade.level));
			imageUtils.display(img_pic, picurl);
			// Levels 1 to 10 each map to a fixed opaque ARGB colour. Any other level keeps -1,
			// which as an ARGB int is opaque white.
			int color = -1;
			switch (grade.level) {
			case 1:
				color = 0xffeadde2;
				break;
			case 2:
				color = 0xff9cc1d9;
				break;
			case 3:
				color = 0xffc1d1ff;
				break;
			case 4:
				color = 0xfff2a28a;
				break;
			case 5:
				color = 0xff4edae5;
				break;
			case 6:
				color = 0xffb195ff;
				break;
			case 7:
				color = 0xfff9c912;
				break;
			case 8:
				color = 0xffc15402;
				break;
			case 9:
				color = 0xffeb4e99;
				break;
			case 10:
				color = 0xffa21e46;
				break;
			}
			layout.setBackgroundColor(color);
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
			toast("分享取消");
			
		}

		@Override
		public void onComplete(Platform arg0, int arg1,
				HashMap<String, Object> arg2) {
			 // Success is reported under the configured username, and then the screen closes.
			 ShareCallback.reportShareSuccess(this, getMyApplication().getConfig().getUsername());
			 finish();
		}

		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			toast("分享出错");
			
		}
		private Handler handler;
		/**
		 * Posting keeps the Toast on the thread that created the handler in onCreate, whichever
		 * thread the share callback arrives on.
		 */
		private void toast(final String msg) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(GradeActivity.this,
							msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
}
