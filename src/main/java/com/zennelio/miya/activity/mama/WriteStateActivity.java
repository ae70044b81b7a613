package com.zennelio.miya.activity.mama;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennelio.miya.adapter.EmojiGridAdapter;
import com.zennelio.miya.adapter.EmojiLoader;
import com.zennelio.miya.adapter.ViewListPagerAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.mi.ShowTaskRuleActivity;
import com.zennelio.miya.bean.AlbumPhoto;
import com.zennelio.miya.bean.RemindInfo;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.listener.EmojiItemClickListener;
import com.zennelio.miya.common.AppInfo;
import com.zennelio.miya.uitls.ConfirmDialog;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.ArrayViewInject;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.Broadcast;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 发布动态
public class WriteStateActivity extends CommonActivity implements OnClickListener {
	
	/**
	 * Nine fixed slots filled by AnnotationInjector. Slot j shows picpath entry j, and the slot
	 * just after the last photo holds the add tile.
	 */
	@ArrayViewInject({ R.id.argue_pic0, R.id.argue_pic1, R.id.argue_pic2, R.id.argue_pic3, R.id.argue_pic4, R.id.argue_pic5, R.id.argue_pic6, R.id.argue_pic7, R.id.argue_pic8 }) private ImageView[] pics = new ImageView[9];
	
	/**
	 * Static, so every instance of this activity shares it; initDate overwrites its miyaId on each
	 * creation before any upload uses it.
	 */
	private static final ApkDownloader.Options upParam = new ApkDownloader.Options();
	@ViewInject(R.id.back_title)
	private TextView mBackTitle;
	@ViewInject(R.id.add_photo_layout)
	private LinearLayout mAddPhoto;// 隐藏添加照片图标在发布分享到群组时
	private ApplicationUtil app;
	private PhotoPicker photoUtil;
	@ViewInject(R.id.write_agrue_subject)
	private EditText arguesubject;// 主题标题
	@ViewInject(R.id.write_agrue_pictext)
	private EditText content;// 内容
	
	@ViewInject(R.id.lin_2)
	private LinearLayout lin2;
	@ViewInject(R.id.privacy)
	private RadioButton rangeprivate;// 私密
	@ViewInject(R.id.public_)
	RadioButton rangepublic;// 公开
	
	@ViewInject(R.id.biaoqing)
	private ImageView biaoqing;// 表情按钮
	
	private ViewPager emojiviewpager;
	private ViewListPagerAdapter pageradapter;
	private ArrayList<View> viewlist;
	public EmojiLoader loader;
	@ViewInject(R.id.emoji_laout)
	LinearLayout emojilayout;// 表情View布局
	private PopupWindow popupWindow;

	private Button popupWindow_CancleButton;// 照片编辑Window_Cancle
	private Button popupWindow_CameraButton;// 照片编辑Window_Camera
	private Button popupWindow_PicButton;// 照片编辑Window_Pic

	private RelativeLayout poprel;
	
	@ViewInject(R.id.write_argue_ok)
	TextView writeok;// 发布按钮
	@ViewInject(R.id.image_id)
	private ImageView yijianback;
	/**
	 * Slot that the next upload previews into. It is set by setnewpic and by the click and
	 * long-click listeners.
	 */
	int picIndex = 0;
	
	/**
	 * 存放多张图片的地址
	 */
	ArrayList<String> picpath = new ArrayList<String>();

	private ImageLoader mImageLoader = null;
	private DisplayImageOptions defaultOptions = null;
	
	String miyaid;
	private String groupid;
	
	 
	/**
	 * Preferences file holding the version code for which the posting reminder was last dismissed.
	 */
	SharedPreferences setting = null;

	Dialog dialog;

	int versionCode = 0;
	/**
	 * Number of photos handed to the uploader, counted when requested rather than when finished,
	 * and decreased on delete. postdata compares it with picpath.size() to detect uploads still
	 * running.
	 */
	int allSize=0;

	/**
	 * The default constructor ties this handler to the thread that creates the activity, so
	 * setnewpic runs where it may touch views. Messages whose obj is not a String are ignored.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 图片上传完成后记录地址并刷新
			if (msg.obj instanceof String) {
				picpath.add((String) msg.obj);
				setnewpic();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: views must be injected before initView and initDate touch them. initDate
		// creates loader, which addTextChanged needs. initPopupWindow creates photoUtil, which the
		// add-tile listener set up by setnewpic uses on click.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writestatelayout);
		AnnotationInjector.injectViews(this);
		initView();
		initDate();
		setOnClickListener();
		initPopupWindow();
		addTextChanged();
	}
	
	@Broadcast("selectedFinish")
	private void onSelectedFinish(Intent data) {
		if (data != null) {
			// This runs when the album picker's "selectedFinish" broadcast arrives. allSize grows
			// by the whole batch at once, so with two uploads done and three more picked, allSize
			// is 5 while picpath is 2 until three more handler messages arrive.
			List<AlbumPhoto> photoList = (List<AlbumPhoto>) data.getSerializableExtra("selectedImageList");
			int size = photoList.size();
			allSize += size;
			for (int i = 0; i<size; i++){
				AlbumPhoto photo = photoList.get(i);
				// Every photo in this batch is passed the same slot, pics[picIndex], which shows a local
				// preview until setnewpic rebuilds the grid from picpath.
				photoUtil.compressAndUpload(photo.imagePath, pics[picIndex], handler, app, upParam);
			}
		}
	}
	
	public void initDate() {
		int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		// Multiplies the pixel width by DensityUtil.getScale, rounds by adding 0.5 and truncating,
		// then takes a third for the grid cell width. For example, 1080 px at a scale of 0.5 gives
		// 540, and a cell of 180.
		int screenWidthDp = (int) (screenWidth*DensityUtil.getScale(getApplicationContext())+0.5f);
		int wid = screenWidthDp/3;
		DensityUtil.setGridWidth(getApplicationContext(), wid);
		
		mImageLoader = ((ApplicationUtil) ApplicationUtil.getInstance()).getImageLoader();
		miyaid = getIntent().getStringExtra("miyaid");
		groupid = getIntent().getStringExtra("groupid");
		upParam.miyaId = miyaid;
		app = (ApplicationUtil) getApplication();
		loader = new EmojiLoader(this);
		// A non-empty groupid switches the title and hides photo adding, so group shares carry
		// text only.
		if (!TextUtils.isEmpty(groupid)) {
			mBackTitle.setText("分享群组");
			mAddPhoto.setVisibility(View.GONE);
		}
		
		versionCode = AppInfo.getVersionCode(this.getApplicationContext());
		setting = this.getSharedPreferences("isfirst", 0);
		// The reminder is fetched only when the stored code differs from the running version. The
		// default of 0 means a first run always fetches it.
		int localVersion = setting.getInt("remind_topic", 0);
		if (localVersion != versionCode) {
			getRemindInfo();// 发帖时的提醒
		}
	}
	
	//**********发帖提醒
		private void getRemindInfo(){
			// Network failure is silently ignored here, so the reminder is simply skipped until
			// the next creation of this screen.
			final boolean cache = false;
			HttpUtil.doRequest("http://web.example/front/user/operationtip.htm", new HttpUtil.CachedRequest(this, cache) {
				
				@Override
				protected boolean processResult(String json) throws Exception {
					showRemindInfo(json);
					return true;
				}
				
				@Override
				protected void processFailed(boolean isNetworkError) {
				}
				
				@Override
				protected void initParams(Map<String, Object> params) {
						// The type 1 parameter selects which reminder the server returns for this
						// screen.
						params.put("type", 1);
				}
			}, false);
		}
		final void showRemindInfo(String json){
			final RemindInfo info = JsonUtil.fromJson(json, RemindInfo.class);
			final ConfirmDialog confirmDialog = new ConfirmDialog(WriteStateActivity.this) {
				
				@Override
				public void setconfirm() {
					// Both buttons store the current version code, so the reminder stays hidden
					// until the app's version code changes.
					setting.edit().putInt("remind_topic", versionCode).commit();
					// Only a non-empty button0Url opens the rule page, passing the URL as "key"
					// together with this class as the target.
					if (!TextUtils.isEmpty(info.button0Url)) {
						Intent intent = new Intent(WriteStateActivity.this, ShowTaskRuleActivity.class);
						intent.putExtra("targetName", WriteStateActivity.class);
						intent.putExtra("startflag", "taskView");
						intent.putExtra("miyaid", miyaid);
						intent.putExtra("key", info.button0Url);
						startActivity(intent);
						WriteStateActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
					}
				}
				
				@Override
				public void setcancle() {
					setting.edit().putInt("remind_topic", versionCode).commit();
				}
			};
			confirmDialog.setContent(info.content);
			confirmDialog.setTitle(info.title);
			confirmDialog.settv_cancle(info.button1);
			confirmDialog.settv_confirm(info.button0);
			confirmDialog.showDialog();
		}

	private void initView() {
		// Loading dialog shown while a post is in flight; postData shows it and both reply paths
		// cancel it.
		dialog = DialogUtil.createLoadingDialog(this.getApplicationContext(), this);
		// Options for the grid thumbnails: cached in memory and on disk, scaled exactly to the
		// view, and decoded as RGB_565 to halve per-pixel memory compared with ARGB_8888.
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void setOnClickListener() {
		writeok.setOnClickListener(this);
		yijianback.setOnClickListener(this);
		biaoqing.setOnClickListener(this);
		// Called here so the empty grid shows the add tile at slot 0 as soon as the screen opens.
		setnewpic();
	}
	
	class ImageOnClickListener implements OnClickListener {

		int position;

		public ImageOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Compares view identity against each slot to recover the slot index.
			for (int i = 0; i < pics.length; i++) {
				if (v == pics[i]) {
					picIndex = i;
				}
			}
		}
	}

	private void addTextChanged() {
		// Tapping the subject field hides the emoji panel so that it and the keyboard do not both
		// take the screen.
		arguesubject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (emojilayout.getVisibility() == View.VISIBLE) {
					emojilayout.setVisibility(View.GONE);
				}
			}
		});

		// Binds emoji handling to the subject field; the watcher's callback does nothing.
		loader.bindEditText(arguesubject, new FaceWatcherImpl(), true);
	}

	private class FaceWatcherImpl implements EmojiLoader.EmojiTextWatcher {

		@Override
		public void afterTextChanged(String text) {}
	}

	/**
	 * This runs on every emoji-button click and rebuilds all pages. It creates app.sampleSize grid
	 * pages of 8 columns, and each page's item clicks insert into arguesubject.
	 */
	public void initEmojiView() {
		emojilayout = (LinearLayout) findViewById(R.id.emoji_laout);
		emojiviewpager = (ViewPager) findViewById(R.id.emojiviewpager);
		viewlist = new ArrayList<View>();
		for (int i = 0; i < app.sampleSize; i++) {
			GridView view = new GridView(this);
			EmojiGridAdapter adapter = new EmojiGridAdapter(getApplicationContext(), loader, i, app);
			view.setAdapter(adapter);
			view.setPadding(25, 25, 25, 0);
			view.setTag(i);
			view.setNumColumns(8);
			view.setVerticalSpacing(25);
			view.setOnItemClickListener(new EmojiItemClickListener(loader, i, app, arguesubject));
			viewlist.add(view);
		}
		pageradapter = new ViewListPagerAdapter(viewlist);
		emojiviewpager.setAdapter(pageradapter);
	}

	private void setInputMethod(boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// isActive guards both directions, so show is skipped when the input method is already
		// active and hide is skipped when it is not.
		if (show && !imm.isActive()) {
			imm.showSoftInput(arguesubject, InputMethodManager.SHOW_FORCED);
		} else
			if (!show && imm.isActive()) {
				imm.hideSoftInputFromWindow(arguesubject.getWindowToken(), 0);
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_id:
			finish();
			WriteStateActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			break;
		case R.id.biaoqing:
			// The keyboard is hidden first so the emoji panel replaces it instead of stacking
			// beneath it.
			setInputMethod(false);
			initEmojiView();
			if (emojilayout.getVisibility() == View.GONE) {
				emojilayout.setVisibility(View.VISIBLE);
			} else {
				emojilayout.setVisibility(View.GONE);
			}
			break;
			
		case R.id.hostpersonpopupwindow_picce:// 从图库
			popupWindow.dismiss();
			String status = Environment.getExternalStorageState();
			// The album is opened only when external storage is mounted; otherwise a toast reports
			// it missing.
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent(this, AlbumPhotoListActivity.class);
				// 传递已选择的照片数量
				intent.putExtra("selectedCount", picpath.size());
				// 传递 添加照片后 的目标 activityClassName
				intent.putExtra("targetClassName", WriteStateActivity.class.getName());
				ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
				startActivity(intent);
				this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			} else {
				Toast.makeText(getApplicationContext(), "SD卡不存在", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.hostpersonpopupwindow_piccamera:// 照片
			popupWindow.dismiss();
			photoUtil.takePhoto();
			break;
		case R.id.hostpersonpopupwindow_cancle:
			popupWindow.dismiss();
			break;
			
		// Send button; postData makes it unclickable until a reply or failure arrives.
		case R.id.write_argue_ok:
			postdata();
			break;
		default:
			break;
		}
	}
	
	final void setnewpic() {
		int len = pics.length;
		// Every slot is hidden first, so slots beyond the current photo count do not keep stale
		// images after a delete.
		for (int i = 0; i < len; i++) {//先全部隐藏
			pics[i].clearFocus();
			pics[i].setVisibility(View.GONE);
		}
		int n = picpath.size();
		// With no photos, slot 0 becomes the add tile with no long-press delete.
		if (n == 0) {
			pics[0].setImageResource(R.drawable.add_img);
			pics[0].setVisibility(View.VISIBLE);
			pics[0].setOnLongClickListener(null);
			pics[0].setOnClickListener(new AddImagsOnClickListener());
			picIndex = 0;
		}
		for (int j = 0; j < 9; j++) {//9个板块
			if (j < n) { //刚好保持和图片一样多
				pics[j].setVisibility(View.VISIBLE);
				int temp = picpath.size();
				// The add tile goes right after the last photo. For example, with 3 paths, slots 0
				// to 2 show images with long-press delete, slot 3 shows the add tile, and picIndex
				// becomes 3.
				if (temp < 9) { //保持在9张内添加新的
					pics[temp].setImageResource(R.drawable.add_img);
					pics[temp].setVisibility(View.VISIBLE);
					pics[temp].setOnClickListener(new AddImagsOnClickListener());
					picIndex = temp;
					pics[j].setOnLongClickListener(new ImagsOnLongClickListener());
				}
				// With all nine slots filled there is no add tile, and picIndex ends at 8 after
				// the loop.
				if (n == 9) {
					pics[j].setOnLongClickListener(new ImagsOnLongClickListener());
					picIndex = j;
				}
				mImageLoader.displayImage(picpath.get(j), pics[j], defaultOptions);
			}
		}
	}

	// 设置长按选择删除
	class ImagsOnLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			for (int i = 0; i < pics.length; i++) {
				if (v == pics[i]) {
					picIndex = i;
				}
			}
			setInputMethod(false);
			// Copied into a final local because the dialog callback runs later, after other
			// listeners may have changed picIndex.
			final int index = picIndex;
			BaseDialog dialog = new BaseDialog(WriteStateActivity.this) {
				@Override
				public void setdismiss() {

				}

				@Override
				public void setconfirm() {
					// index holds the long-pressed slot, which matches its index in
					// picpath. allSize is decreased with it so the upload check in postdata stays
					// balanced.
					picpath.remove(index);
					allSize--;
					setnewpic();
				}

				@Override
				public void setcancle() {
				}
			};
			dialog.setTitle("删除图片");
			dialog.setContent("确认删除这张图片吗？");
			dialog.showDialog();
			return true;
		}
	}

	/**
	 * 点击添加图片
	 */
	class AddImagsOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			for (int i = 0; i < pics.length; i++) {
				if (v == pics[i]) {
					picIndex = i;
				}
			}
			photoUtil.showPopup(popupWindow);
			setInputMethod(false);
		}
	}

	// 解析返回的json数据 处理
	final void tododisposed(String n1) {
		// A parse failure leaves response null, and then nothing is shown and the screen stays
		// open.
		ResponseStatus response = null;
		try {
			response = JsonUtil.fromJson(n1, ResponseStatus.class);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (response != null) {
			switch (Integer.valueOf(response.getStatus())) {
			// Statuses 0 and 2 only show the server's reason and keep the draft. Any other status
			// broadcasts "updatestateok", closes the screen and shows the reason.
			case 0:
			case 2:
				Toast.makeText(getApplicationContext(), response.getReason(), Toast.LENGTH_LONG).show();
				break;
			default:
				sendBroadcast(new Intent("updatestateok"));
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
				Toast.makeText(getApplicationContext(), response.getReason(), Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	// 提交数据
	private void postdata() {
		// Blocks sending while uploads are pending. For example, with allSize 3 and 2 paths
		// returned it toasts and returns; with no photos at all, allSize is 0 and the check
		// passes.
		if (allSize > 0 && picpath.size() != allSize) {
			Toast.makeText(getApplicationContext(), "图片未上传完毕，请稍候", Toast.LENGTH_LONG).show();
			return;
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("miyaid", miyaid);
		StringBuilder sbu = new StringBuilder();
		// Non-empty paths are joined with a trailing comma. For example, "a" and "b" become
		// "a,b,". The key is left out when the first path is empty.
		if (picpath.size() > 0 && picpath.get(0).length() > 0) {// 判断首个图片的url中是否存在
			for (int i = 0; i < picpath.size(); i++) {
				if (picpath.get(i).length() > 0) {
					sbu.append(picpath.get(i) + ",");
				}
			}
			map.put("photos", sbu.toString());
		}

		String zhuti = arguesubject.getText().toString();// 主题
		// A post needs at least one photo or some text, and the text is limited to 500 characters.
		if (sbu.toString().length() > 0 || zhuti.length() > 0) {
			if (zhuti.length() <= 500) {

				map.put("content", zhuti);
				if (!TextUtils.isEmpty(groupid)) {// groupid不为空时为分享到群组
					map.put("diarytype", 1);
					map.put("groupid", groupid);
				}
				
				try {
					// Disabled before the request so repeated taps cannot send the same post
					// twice. processResult and processFailed re-enable it.
					writeok.setClickable(false);
					postData(map);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), "发布的内容不能超过500字", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "没有要发布的内容", Toast.LENGTH_LONG).show();
			map.clear();
		}
	}

	// http请求
	private void postData(final HashMap<String, Object> map) {
		final boolean cache = false;
		final String Url;
		Url = "http://web.example/front/diary/save.htm";
		// The trailing "?" makes the logged line read as a full query URL.
		final String URL = Url + "?";
		HttpUtil.doRequest(URL, new HttpUtil.CachedRequest(this, cache) {
			
			@Override
			protected boolean processResult(String json) throws Exception {
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				tododisposed(json);
				writeok.setClickable(true);
				return true;
			}
			
			@Override
			protected void processFailed(boolean isNetworkError) {
				writeok.setClickable(true);
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				} catch (Exception e) {
				}
				if (isNetworkError)
					Toast.makeText(getApplicationContext(), "发布失败,请检查网络", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getApplicationContext(), "发布失败", Toast.LENGTH_LONG).show();
			}
			
			@Override
			protected void initParams(Map<String, Object> params) {
				// 公开或是私密
				if (rangepublic.isChecked()){
					map.put("range", 0);//公开
				}else{
					map.put("range", 1);// 私密
				}
				params.putAll(map);
				Log.i("===发动态====》", URL + params.toString());
			}
		}, false);

		try {
			// The loading dialog is shown after the request is issued. The isShowing check avoids
			// showing it twice.
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * pop照片选取的
	 */
	public void initPopupWindow() {
		// The popup window and its buttons are not yet created at this point. createPicPopup
		// builds the window that showPopup later displays and that onClick dismisses.
		photoUtil = new PhotoPicker(getApplicationContext(), this, popupWindow, popupWindow_PicButton, popupWindow_CameraButton, popupWindow_CancleButton, poprel, this);
		popupWindow = photoUtil.createPicPopup();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 202://相机返回
			// The camera result is read from temp.jpeg in the app cache directory. A cancelled
			// capture or an empty file leaves allSize unchanged, so postdata does not wait for it.
			File f = new File(app.getCacheHelper().getCacheDir(), "temp.jpeg");
			if (resultCode == RESULT_OK && f.length() > 0){
				allSize++;
				photoUtil.compressAndUpload(f.getPath(), pics[picIndex], handler, app, upParam);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		AnnotationInjector.unregisterReceivers(this);
		// Resets the pending-upload counter when the screen closes.
		allSize = 0;
		super.onDestroy();
	}
	
}
