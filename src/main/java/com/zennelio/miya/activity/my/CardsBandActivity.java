/*
 * Lets the user bind an ID card. It loads any stored real name, ID number and two ID photos from
 * the server, lets the user add photos from the gallery or camera and upload them, then submits
 * the name, number and photo addresses. Control runs from onCreate through getData and setData
 * into setnewpic, which rebuilds the two image slots from picpath. picpath is the state shared by
 * the handler, the delete broadcast receiver, the slot click listener and commitData. A gallery or
 * camera result arrives in onActivityResult, which starts an upload; its outcome comes back as a
 * handler message that may append an address and redraw the slots.
 */
package com.zennelio.miya.activity.my;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.bean.ApplayServiceBean;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.FileUtil;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.ImageOptions;
import com.zennelio.miya.uitls.dialog.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public class CardsBandActivity extends CommonActivity implements OnClickListener{

	ImageView back;
	EditText username,cardid;
	Button user_login_but_id;
	/**
	 * Static, so every instance shares this object; miyaId is set to the user id in onCreate before
	 * any upload can start.
	 */
	private static final ApkDownloader.Options upParam = new ApkDownloader.Options();
	/**
	 * Photo addresses in slot order: entry i is drawn into pics[i] by setnewpic, and all entries
	 * are sent together by commitData.
	 */
	ArrayList<String> picpath = new ArrayList<String>();
	/**
	 * Two image slots: pics[0] is argue_pic0 and pics[1] is image_2.
	 */
	private ImageView[] pics = new ImageView[2];
	// 存储名称+后缀
	private String fileName;
	private ApplicationUtil app;
	private PhotoPicker photoUtil;
	// 弹出窗口
	public PopupWindow popupWindow;
	// popupwindow中的view
	public RelativeLayout poprel;
	// 从相册
	public Button popupWindow_PicButton;
	// 照相机
	public Button popupWindow_CameraButton;
	// 取消
	public Button popupWindow_CancleButton;
	private ImageLoader imageLoader = null;
	MyRecerver broadcastReceiver;
	String miyaid;
	/**
	 * Created with no looper argument while the activity is being built, so it handles messages on
	 * the main thread; ApkDownloader.uploadFile receives it for every upload started here.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 上传成功，obj 为图片地址
			case ApkDownloader.UPLOADED:
				try {
					if(dialog.isShowing()){
						dialog.cancel();
					}
					// A null or empty obj leaves picpath unchanged, but the slots are still
					// redrawn.
					String name2 = (String) msg.obj;
					if(!TextUtils.isEmpty(name2)){
						picpath.add(name2);
					}
					setnewpic();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 98381389:
				Object object = msg.obj;
				break;
			// 上传失败
			case ApkDownloader.UPLOAD_FAILED:
				if(dialog!=null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
				Toast.makeText(getApplication(), "上传失败", Toast.LENGTH_SHORT).show();
				break;
			// 返回图片路径
			case 134389131:
				if(dialog!=null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
				String photoPath = (String) msg.obj;
				if (!TextUtils.isEmpty(photoPath)) {
					// Stops picpath growing past two entries, the number of slots setnewpic can
					// show.
					if (picpath.size() < 2) {
						picpath.add(photoPath);
					}
				}
				setnewpic();
				break;
			default:
				break;
			}
		}
	};
	ApplayServiceBean applayServiceBean;
	Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cards_band);
		DialogUtil.createLoadingDialog(getApplicationContext(), this);
		broadcastReceiver = new MyRecerver();
		app = (ApplicationUtil) getApplicationContext();
		// The configured username is both the miyaid sent with each request and the miyaId on the
		// shared upload options.
		miyaid = getMyApplication().getConfig().getUsername();
		upParam.miyaId=miyaid;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// This loading dialog is shown around getData, each upload and commitData, and is
		// dismissed or cancelled by their callbacks.
		dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
		initView();
		setLinsener();
		getData();
		// Registered after initView, because onReceive calls setnewpic and needs the slots in
		// place.
		registerBoradcastReceiver();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.image_back);
		TextView back_textview_id = (TextView) findViewById(R.id.back_textview_id);
		back_textview_id.setText("证件绑定");
		pics[0] = (ImageView) findViewById(R.id.argue_pic0);
		pics[1] = (ImageView) findViewById(R.id.image_2);
		username = (EditText) findViewById(R.id.username);
		cardid = (EditText) findViewById(R.id.cardid);
		user_login_but_id = (Button)  findViewById(R.id.user_login_but_id);
		imageLoader = ((ApplicationUtil) ApplicationUtil.getInstance()).getImageLoader();
		initPopupWindow();
		// picpath is still empty here, so only the add button in slot 0 shows until getData's
		// result fills in stored photos.
		setnewpic();
	}

	private void getData() {
		if (dialog!=null&&!dialog.isShowing()) {
			dialog.show();
		}
		// Both processFailed and processResult close the loading dialog; processResult returns
		// false on every path.
		HttpUtil.doRequest("http://web.example/front/user/findauth.htm", new HttpUtil.CachedRequest(this,false) {
			
			@Override
			protected void processFailed(boolean beforeConnect) {
				toastNoNet();
				if(dialog!=null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
			}
			
			@Override
			protected boolean processResult(String result) throws Exception {
				if(dialog!=null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
				// An empty body, or one Gson cannot parse, leaves the form as it is; the parse
				// exception is printed and swallowed.
				if (!TextUtils.isEmpty(result)) {
					Gson gson = new Gson();
					try {
						applayServiceBean = gson.fromJson(result, ApplayServiceBean.class);
						setData();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
			
			@Override
			protected void initParams(Map<String, Object> map) {
				map.put("miyaid", miyaid);
				new StringBuilder().append("http://web.example/")
						.append("front/group/findauth.htm  map=====");
				map.toString();
			}
		},
				true);
	}

	final void setData() {
		if(applayServiceBean!=null){
			username.setText(applayServiceBean.realname);
			// Puts the cursor at the trimmed name's length, e.g. a name of 6 characters plus a
			// trailing space leaves it at 6, before the space.
			username.setSelection(username.getText().toString().trim().length());
			cardid.setText(applayServiceBean.idcard);
			// A check state of 1 or 3 locks the form: the submit button is shown selected and
			// disabled and both text fields stop taking input.
			if(applayServiceBean.checkstateVal==3||applayServiceBean.checkstateVal==1){
				user_login_but_id.setSelected(true);
				user_login_but_id.setEnabled(false);
				username.setEnabled(false);
				cardid.setEnabled(false);
			}
			// Stored photos arrive as one comma-separated string, and only exactly two parts are
			// used: "a.jpg,b.jpg" appends both to picpath, while "a.jpg" adds nothing.
			String[] split = applayServiceBean.idcardpic.split(",");
			if(split.length==2){
				picpath.add(split[0]);
				picpath.add(split[1]);
				setnewpic();
			}
		}
	}
	
	private void setLinsener() {
		back.setOnClickListener(this);
		user_login_but_id.setOnClickListener(this);
	}
	/**
	 * Slot index last chosen; AddImagsOnClickListener compares it with picpath.size() to choose
	 * between adding a photo and viewing existing ones.
	 */
	int j = 0;
	final void setnewpic() {

		// Hides every slot first so a slot emptied by a delete stops showing its old image.
		for (int i = 0; i < pics.length; i++) {
			pics[i].clearFocus();
			pics[i].setVisibility(View.GONE);
		}

		int size = picpath.size();
		if (size == 0) {
			pics[0].setImageResource(R.drawable.add_img);
			pics[0].setVisibility(View.VISIBLE);
			pics[0].setOnLongClickListener(null);
			pics[0].setOnClickListener(new AddImagsOnClickListener());
			j = 0;
		}
		// Trace: with one path, slot 0 shows it, slot 1 becomes the add button and j becomes 1;
		// with two paths both slots show photos and j ends at 1; with none the loop is skipped.
		for (int i = 0; i < pics.length && i < size; i++) {
			pics[i].setVisibility(View.VISIBLE);

			// The current count doubles as the index of the slot just after the last photo, where
			// the add button goes.
			int index_j = picpath.size();

			// 未满两张，在下一个位置显示加图片按钮
			if (index_j < 2) {
				pics[index_j].setImageResource(R.drawable.add_img);
				pics[index_j].setVisibility(View.VISIBLE);
				pics[index_j].setOnClickListener(new AddImagsOnClickListener());
				j = index_j;
			}
			
			if (size == 2) {
				j = i;
			}

			String item = picpath.get(i);
			// The address is handed to the image loader, with img_default as the default image in
			// the options.
			imageLoader.displayImage(item, pics[i], ImageOptions.withDefaultImage(
					R.drawable.img_default));
		}
	}
	
	/**
	 * 键盘设置
	 * 
	 * @param b
	 *            enabled
	 */
	private void setInputMethod(boolean b) {
		// 获取输入法管理工具对象
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 是否显示状态
		if (b && !imm.isActive()) {
			imm.showSoftInput(username, InputMethodManager.SHOW_FORCED);
		} else {
			if (!b && imm.isActive()) {
				// 隐藏软键盘 输入法
				imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 201 carries a gallery pick and 202 a camera shot; each uploads one file with the
		// shared upParam and shows the loading dialog.
		switch (requestCode) {
		// 相册
		case 201:
			// A cancelled gallery pick returns no Intent, so nothing is uploaded.
			if(data==null){
				return;
			}
			try {
				Uri uri = data.getData();
				Log.i("---uri-->",uri.toString());
				// The decoded path of the file URI is passed on.
				if (uri.toString().startsWith("file")) {
					Log.i("---uri-->",uri.toString().substring(6));
					String pathFromUri = uri.getPath();
					ApkDownloader.uploadFile(handler, "http://upload.example/front/upload1.htm",
							new File(pathFromUri), upParam);
					if (dialog!=null&&!dialog.isShowing()) {
						dialog.show();
					}
				} else {
					ContentResolver contentResolver = this.getContentResolver();
					String pathFromUri = null;
					{
						// The picked content is copied to a cache file, which is uploaded; the
						// cursor is closed in finally even if reading or upload setup throws.
						Cursor cursor = contentResolver.query(uri, null, null,
								null, null);
						try {
							cursor.moveToFirst();
							// Other schemes give no file path, so the content is first copied to a
							// cache file and that copy is uploaded.
							pathFromUri = copyToCache(contentResolver, uri).getPath();
							ApkDownloader.uploadFile(handler, "http://upload.example/front/upload1.htm",
									new File(pathFromUri), upParam);
							if (dialog!=null&&!dialog.isShowing()) {
								dialog.show();
							}
							
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}

				}
			} catch (Exception e) {
				// Any failure here, such as a null URI or a failed copy, ends in this toast and no
				// upload.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "打开相册失败", Toast.LENGTH_SHORT).show();
			}
			break;
		// 拍照
		case 202:
			// Rebuilds the photo file from fileName, the file PhotoPicker.takePhoto writes to in the
			// cache directory.
			File file = new File(app.getCacheHelper().getCacheDir(),
					fileName != null ? fileName : "temp.jpeg");
			// Uploads only when the camera reported RESULT_OK and the file is non-empty; a
			// cancelled shot does nothing.
			if (resultCode == RESULT_OK && file.length() > 0) {
				ApkDownloader.uploadFile(handler, "http://upload.example/front/upload1.htm",
						file, upParam);
			if (dialog!=null&&!dialog.isShowing()) {
				dialog.show();
			}
			}
			break;

		default:
			break;
		}

	}

	private File copyToCache(ContentResolver resolver, Uri uri) throws IOException {
		// Fixed name, so each gallery pick overwrites the previous copy.
		File out = new File(app.getCacheHelper().getCacheDir(), "gallery.jpeg");
		InputStream in = resolver.openInputStream(uri);
		try {
			OutputStream os = new FileOutputStream(out);
			try {
				FileUtil.copy(in, os);
			} finally {
				os.close();
			}
		} finally {
			// The input stream is closed even when the output file cannot be opened or the copy
			// throws.
			in.close();
		}
		return out;
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerBoradcastReceiver.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	// 广播
		public void registerBoradcastReceiver() {
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("deleteImg");
			// 注册广播
			registerReceiver(broadcastReceiver, myIntentFilter);
		}

		// 当点击删除图片的时候，移除对应图片
		class MyRecerver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 means the Intent had no position; any position outside picpath removes
				// nothing, but the slots are still redrawn.
				int position = intent.getIntExtra("pagerPosition", -1);
				if (position != -1) {

					if (picpath != null && position >= 0 && position < picpath.size()) {
						picpath.remove(position);
					}
					setnewpic();
				}
			}

		}
	public void initPopupWindow() {
		// The activity is passed last as a listener; onClick below handles the ids of the popup's
		// gallery, camera and cancel buttons.
		photoUtil = new PhotoPicker(getApplicationContext(), CardsBandActivity.this,
				popupWindow, popupWindow_PicButton, popupWindow_CameraButton,
				popupWindow_CancleButton, poprel, this);
		popupWindow = photoUtil.createPicPopup();
	}
	class AddImagsOnClickListener implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Finds which slot was tapped and records it in j.
			for (int i = 0; i < pics.length; i++) {
				if(v==pics[i]){
					j = i;
				}
				
			}
			// A slot index equal to the photo count is the add button and opens the picker popup;
			// otherwise the viewer opens at that index. With one photo, tapping slot 1 opens the
			// popup and tapping slot 0 opens the viewer at 0.
			if(j==picpath.size()){
				photoUtil.showPopup(popupWindow);
			}else{
				ImagePagerActivity.show(CardsBandActivity.this, null, 0, picpath, j);
			}
			
			setInputMethod(false);
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the back button, the submit button and the popup buttons; image slots mostly use
		// AddImagsOnClickListener instead.
		switch (v.getId()) {
		case R.id.image_back:
			back(null);
			break;
		case R.id.argue_pic0:
			photoUtil.showPopup(popupWindow);
			break;
		// 执行PopupWindow中，图库按钮绑定的事件
		case R.id.hostpersonpopupwindow_picce:
			popupWindow.dismiss();
			photoUtil.pickFromGallery();
			break;
		// 执行PopupWindow中，拍照按钮绑定的事件
		case R.id.hostpersonpopupwindow_piccamera:
			// takePhoto always writes temp.jpeg; onActivityResult relies on this field still
			// holding that name.
			fileName = "temp.jpeg";
			popupWindow.dismiss();
			photoUtil.takePhoto();
			break;
		// 执行PopupWindow中，取消按钮绑定的事件
		case R.id.hostpersonpopupwindow_cancle:
			popupWindow.dismiss();
			break;
		case R.id.user_login_but_id:
			commitData();
			break;
		default:
			break;
		}
	}

	private boolean checkData() {
		// Checks run in order and stop at the first failure, so only one message is shown per tap.
		String usernameStr = username.getText().toString().trim();
		if (TextUtils.isEmpty(usernameStr)) {
			super.toastText("用户名不能为空");
		}
		else if(TextUtils.isEmpty(cardid.getText().toString().trim())){
			super.toastText("身份证号码不能为空");
		}
		// 15 位或 18 位身份证号码
		else if(!Pattern.compile("(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])")
				.matcher(cardid.getText().toString().trim()).matches()){
			Toast.makeText(getApplicationContext(), "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
		}else if(picpath.size()<2){
			super.toastText("请上传证件照正反面");
		}
		else {
			return true;
		}
		return false;
	}
	/**
	 * Submits only after checkData passes; the form stays open unless the server reports success.
	 */
	private void commitData() {
		if(checkData()){
			if (dialog!=null&&!dialog.isShowing()) {
				dialog.show();
			}
			HttpUtil.doRequest("http://web.example/front/user/submitauth.htm", new HttpUtil.CachedRequest(this,false) {
				
				@Override
				protected void processFailed(boolean beforeConnect) {
					super.toastNoNet();
					if (dialog!=null&&dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				
				@Override
				protected boolean processResult(String result) throws Exception {
					// Closing the dialog is wrapped separately so a failure there cannot stop the
					// response from being handled.
					try {
						if(dialog!=null){
							if(dialog.isShowing()){
								dialog.cancel();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Gson gson = new Gson();
						StatusBean fromJson = gson.fromJson(result, StatusBean.class);
						if(fromJson!=null){
							// Status "1" toasts the reason and closes the activity with a slide
							// animation; any other status only toasts the reason and leaves the
							// form editable.
							if("1".equals(fromJson.getStatus())){
								toastText(fromJson.getReason());
								finish();
								overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
							}else{
								toastText(fromJson.getReason());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return false;
				}
				
				@Override
				protected void initParams(Map<String, Object> map) {
					map.put("realname", username.getText().toString().trim());
					map.put("idcard", cardid.getText().toString().trim());
					// Sent as idcardpic, the same field setData later splits on commas into the
					// two slots.
					String idpic_str =  StringUtil.join(picpath, ",");
					map.put("idcardpic", idpic_str);
					map.put("miyaid", miyaid);
				}
			}, false);
		}

	}
	



}
