/*
 * Activity screen that collects a new group's category, name, introduction, up to four pictures,
 * an area and, for the gestation category, a birth or due date, checks them, and posts them to the
 * group-create endpoint. onCreate injects views, reads the intent extras that can prefill and lock
 * the name or category, starts locating and fetches a banned-keyword list. Every asynchronous
 * result arrives as a Message on the shared handler, which updates fields and views: location
 * (201581), category list (10081), picture upload (5001), create success (2010) and create failure
 * (2100). A picture goes from gallery or camera to the crop screen (203), is uploaded, and its
 * returned URL is appended to picpath, after which setnewpic redraws the slots. Submitting runs
 * onClick, then getDate's checks, then create; on success the handler opens the success screen,
 * broadcasts and finishes.
 */
package com.zennelio.miya.activity.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.ListenerHolder;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.RegistLoginActivity;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.bean.GroupInfo;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.NamedBean;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.dialog.LocationDialog;
import com.zennelio.miya.input.EditTextUtil;
import com.zennelio.miya.myview.SpinnerPopWindow;
import com.zennelio.miya.service2.BitmapUploader;
import com.zennelio.miya.service2.GroupTypeLoader;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.LocationUtil;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.ArrayViewInject;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.time.DateFormatChecker;
import com.zennelio.miya.uitls.time.DateParseUtil;
import com.zennelio.miya.uitls.time.DateWheelAdapter;
import com.zennelio.miya.uitls.time.WheelMain;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 创建圈子
 */

public class CreateGroupActivity extends CommonActivity implements
        View.OnClickListener, ListenerHolder.OnGroupSelectListener {

    /**
     * Intent extra key for a NamedBean category; when present, initView locks the category picker
     * to it and takes grouptypeid from its id.
     */
    public static final String TYPE = "gtype";

    /**
     * Rebuilt on every showDateView call; the dialog's confirm button always reads the wheel built
     * for that dialog.
     */
    WheelMain mWheelMain;// 日期选择控件
    /**
     * Intent extra key for a boolean that defaults to false and is sent unchanged as the "ignore"
     * request parameter.
     */
    public static final String IGNORE = "ignore";
    /**
     * Intent extra key for a group name to prefill; when it is set, initView disables the name
     * field and greys it out.
     */
    public static final String NAME = "name";
    ApplicationUtil app;
    String groupName, signature;
    private PhotoPicker photoUtil;
    boolean ignore;
    @ViewInject(R.id.location_t)
    TextView location_t; // 地理位置
    private EditText groupname, jieshao;
    /**
     * Snapshot of the category text taken in getDate; create compares it with mGestationName to
     * choose the gestation parameters.
     */
    String leiName;
    private NamedBean gtype;
    Dialog dialog;
    /**
     * Category id sent as "gtype". It is set from the TYPE extra, from a 10081 list entry matching
     * the groupType extra, or from a popup selection.
     */
    String grouptypeid;
    private ImageUtils imageUtils;
    private GroupTypeLoader mAddQunActivityService;
    /**
     * Category list from the loader, index-aligned with groupNames; setGroupText uses one position
     * to read both lists.
     */
    ArrayList<GroupInfo> allgroup;
    private CheckBox checkBox;
    private ImageView back, iv_showpopwin;
    private Button ok;
    /**
     * Banned words split from the keyword response; stays null until that request succeeds, and
     * getDate then skips both keyword checks.
     */
    String[] keywords;
    private TextView tiaokuan;
    private UserDBManager userDBManager;
    Users users;
    TextView fenlei;///群分类
    /**
     * Starts empty, so a picture uploaded before creation sends this object's group id; it is
     * replaced by the created group in create and in the 2010 message.
     */
    GroupUsers groupUsers = new GroupUsers();
    private SpinnerPopWindow mSpinerPopWindow;
    @ViewInject(R.id.top_layout)
    private RelativeLayout mTopLayout;
    @ViewInject(R.id.write_mum)
    CheckBox mWriteMum;
    /**
     * Null until the first 10081 message; both category buttons treat null or empty as "load
     * first" rather than opening the popup.
     */
    ArrayList<String> groupNames;
    /**
     * Holds the "yy年M月" label; getDate copies its text into mBirthdayGroup, which create puts in
     * front of the group name.
     */
    @ViewInject(R.id.baby_birth_group)///选中宝宝生日，显示的字段
            TextView mBaybBirthdayGroup;
    LocationDialog showLocationdialog;//选择地址的dialog
    LocationUtil locationUitl;
    private String name;
    @ViewInject(R.id.baby_brithday_layout)
    //宝宝出生日期显示
            RelativeLayout mBaybBirthdayLayout;
    @ViewInject(R.id.baby_birthday_text)
    //宝宝出生日期
            TextView mBaybBirthdayText;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    //选择的时间
    String mSelectDate = null, mGestationName = "孕育群";
    //宝宝出生年月，孕育群创建时拼在群名称前
    String mBirthdayGroup = null;
    /**
     * Status bar height in pixels, used to size the category popup and to place it just below the
     * status bar.
     */
    private int mStatusBarHeight = 0;
    String mGroupType; ///外部传过来的群分类名字
    /**
     * True when no groupType extra was given: the category popup then opens automatically as soon
     * as the 10081 list arrives. False means the list loads silently to preselect the passed
     * category.
     */
    boolean mFlag = false;

    /**
     * Order matters: injectViews must run before initDate, which uses injected views; initDate
     * must run before initView, which reads name, gtype and users; and locationUitl is created in
     * initDate, so startLocation comes after it. imageUtils is assigned last, but the setnewpic
     * call inside initView only uses it when picpath is non-empty, which it is not yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.addqun);
        AnnotationInjector.injectViews(this);
        initDate();
        initView();
        initPopupWindow();
        showLocationdialog=new LocationDialog(this);
        showLocationdialog.init((Integer) null);
        locationUitl.startLocation();//开始定位

        app = (ApplicationUtil) this.getApplication();
        imageUtils = app.getCacheHelper();
    }

    /**
     * Hands the popup fields and this activity, as click listener, to PhotoPicker, then stores the
     * window that createPicPopup builds in popupWindow; onClick handles the gallery, camera and
     * cancel button ids.
     */
    public void initPopupWindow() {

        photoUtil = new PhotoPicker(getApplicationContext(), CreateGroupActivity.this, popupWindow,
                popupWindow_PicButton, popupWindow_CameraButton, popupWindow_CancleButton,
                poprel, this);
        popupWindow = photoUtil.createPicPopup();


    }

    public void initView() {

        // Grey colour used to mark any field this screen locks.
        int persearch = getResources().getColor(R.color.light_gray3);
        // Looks up the platform's status_bar_height dimension by name in the system resources and
        // reads it in pixels.
        int scheight = getResources().getSystem().getDimensionPixelSize(
                Resources.getSystem().getIdentifier("status_bar_height",
                        "dimen", "android"));
        mStatusBarHeight = scheight;//状态栏高度
        back = (ImageView) findViewById(R.id.image_id);
        ok = (Button) findViewById(R.id.cread_ok_id);
        groupname = (EditText) findViewById(R.id.groupname_id);
        jieshao = (EditText) findViewById(R.id.qunjieshao_id);
        dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);
        checkBox = (CheckBox) findViewById(R.id.tongyi_id);
        iv_showpopwin = (ImageView) findViewById(R.id.iv_showpopwin);
        tiaokuan = (TextView) findViewById(R.id.tiaokuan);
        EditTextUtil.setupInput(groupname, jieshao);
        ok.setOnClickListener(this);
        back.setOnClickListener(this);
        tiaokuan.setOnClickListener(this);
        iv_showpopwin.setOnClickListener(this);

        if (name != null) {
            groupname.setText(name);
            groupname.setEnabled(false);
            groupname.setTextColor(persearch);
        }
        // A category passed in as TYPE is fixed: the picker is disabled and the pregnancy section
        // is hidden unless the category is the gestation group.
        if (gtype != null) {
            iv_showpopwin.setEnabled(false);
            fenlei.setEnabled(false);
            fenlei.setTextColor(persearch);
            fenlei.setText(gtype.name);
            grouptypeid = gtype.id.toString();
            mPregnantLayout.setVisibility(View.GONE);
            // For the gestation group, the user's stored expected date fills the date and locks
            // it, with the prep box unchecked; with no stored date the prep box is checked and the
            // date rows are hidden. The prep box is disabled either way.
            if (gtype.name.equals(mGestationName)) {
                mPregnantLayout.setVisibility(View.VISIBLE);
                mBaybBirthdayLayout.setVisibility(View.VISIBLE);
                mIsPregnant.setEnabled(false);
                if (!StringUtil.isEmpty(users.getExpected())) {
                    Date date = DateParseUtil.parse(users.getExpected(), false);
                    mSelectDate = dateFormat.format(date);
                    mBaybBirthdayText.setText(dateFormat.format(date));
                    mBaybBirthdayGroup.setVisibility(View.VISIBLE);
                    mBaybBirthdayText.setEnabled(false);
                    mBaybBirthdayText.setTextColor(persearch);
                    mIsPregnant.setChecked(false);
                } else {
                    mIsPregnant.setChecked(true);
                    mBaybBirthdayLayout.setVisibility(View.GONE);
                    mBaybBirthdayGroup.setVisibility(View.GONE);
                }

            }
        }
        // Draws the single add-picture slot, since picpath is still empty here.
        setnewpic();
        // A checked box means the group is for the prep stage (the "备孕" option named in the date
        // toast), so the date rows are hidden; unchecking shows them again.
        mIsPregnant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mBaybBirthdayLayout.setVisibility(View.GONE);
                    mBaybBirthdayGroup.setVisibility(View.GONE);
                } else {
                    mBaybBirthdayLayout.setVisibility(View.VISIBLE);
                    mBaybBirthdayGroup.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Creates the helpers that post to handler, which already exists because field initializers
     * run before onCreate, and then reads the intent extras.
     */
    public void initDate() {
        userPicfileService = new BitmapUploader(handler, getApplicationContext());
        // Looked up by id here rather than injected, because the code just below uses it.
        fenlei = (TextView) findViewById(R.id.fenlei);
        userDBManager = getMyApplication().getDBManager(UserDBManager.class);
        users = userDBManager.getUser();
        // Posts the category list to handler as message 10081.
        mAddQunActivityService = new GroupTypeLoader(handler, this);
        mSpinerPopWindow = new SpinnerPopWindow(this, "群分类", mStatusBarHeight);
        // Posts the location result to handler as message 201581.
        locationUitl = new LocationUtil(this, handler);

        name = getIntent().getStringExtra(NAME);
        ignore = getIntent().getBooleanExtra(IGNORE, false);
        gtype = (NamedBean) getIntent().getSerializableExtra(TYPE);
        mGroupType = getIntent().getStringExtra("groupType");
        // A groupType name locks the picker and starts loading categories at once, so the 10081
        // handler can find the entry with that name and take its id. mFlag stays false so the
        // popup does not open.
        if (!TextUtils.isEmpty(mGroupType)) {
            int persearch = getResources().getColor(R.color.light_gray3);
            mFlag = false;
            // For the gestation group, the date section is shown now from the user's expected
            // date.
            if(mGroupType.equals(mGestationName)){
                mIsPregnant.setEnabled(false);
                showExpect();
            }
            mAddQunActivityService.loadGroupTypes();
            fenlei.setEnabled(false);
            mBaybBirthdayText.setTextColor(persearch);
            fenlei.setTextColor(persearch);
        } else {
            fenlei.setEnabled(true);
            mFlag = true;
        }
        getKeywords();

    }

    /**
     * Fetches the comma-separated banned-word list, keyed by the user's miyaid or "0" with no
     * user. For example "a,,b" splits into ["a", "", "b"]; getDate skips the empty entry. Failures
     * are ignored, which leaves keywords null.
     */
    private void getKeywords() {
        HttpUtil.doRequest("http://web.example/front/user/keywords.htm",
                new HttpUtil.CachedRequest(this, users == null ? "0" : users.getMiyaid()) {

                    @Override
                    protected void initParams(Map<String, Object> params) {
                    }

                    @Override
                    protected boolean processResult(String json) throws Exception {
                        JSONObject obj = new JSONObject(json);
                        String k = obj.getString("keywords");
                        keywords = k.split(",");
                        return true;
                    }

                    @Override
                    protected void processFailed(boolean isNetError) {

                    }
                }, false);
    }

    /**
     * Shows the message, opens the login screen with a slide animation, closes every other
     * activity except login, and finishes this one.
     */
    private void exit(String message) {
        Toast.makeText(getApplicationContext(), message,
                Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();// 跳转至登录界面

        intent.setClass(getApplicationContext(),
                RegistLoginActivity.class);

        // The transition is passed both to ActivityAnimUtil and to overridePendingTransition.
        ActivityAnimUtil.setTransition(R.anim.push_right_in,
                R.anim.push_left_out);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_left_out);
        getMyApplication().finishOtherActivities(
                RegistLoginActivity.class);
        finish();
    }

    /**
     * Click handler bound by annotation; the location dialog is given the tapped TextView to fill
     * in.
     */
    @OnClick(R.id.orin_group)
    public void selectlocation(TextView t) {
        showLocationdialog.show(t);
    }

    /**
     * Opens the date picker, starting from the date text currently shown.
     */
    @OnClick(R.id.baby_birth_group)
    public void setBirthDay(TextView v) {
        showDateView(mBaybBirthdayText.getText().toString());
    }

    /**
     * The first tap only starts the load; the popup then opens from the 10081 message, and only
     * when mFlag is true.
     */
    @OnClick(R.id.fenlei)
    private void onGroupType(View view) {

        if (groupNames == null || groupNames.size() == 0)
            mAddQunActivityService.loadGroupTypes();
        else {
            showPopWindow();
        }

    }

    /**
     * Builds a date wheel inside an AlertDialog. The wheel starts at the given yyyy-MM-dd date
     * when that text is valid, otherwise at today. Calendar.MONTH is zero-based and is passed to
     * setDate unchanged.
     */
    private void showDateView(String date) {
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.timepicker, null);
        DateWheelAdapter init = new DateWheelAdapter(this);
        mWheelMain = new WheelMain(contentView);
        mWheelMain.adapter = init.getItems();
        Calendar calendar = Calendar.getInstance();
        boolean b = DateFormatChecker.isValidDate(date, "yyyy-MM-dd");
        if (b) {
            try {
                calendar.setTime(dateFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        mWheelMain.setDate(year, month, day);
        // On confirm, the wheel's date is parsed into the date field before DateUtil.isPregnant
        // checks it. A rejected date only shows a toast and keeps the previous mSelectDate and
        // label; an accepted one updates both.
        new AlertDialog.Builder(this).setTitle("选择时间").setView(contentView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    String selectedDate = mWheelMain.getSelectedDate();
                    CreateGroupActivity.this.date = dateFormat.parse(selectedDate);
                    boolean res = DateUtil.isPregnant(CreateGroupActivity.this.date);
                    if (!res) {
                        Toast.makeText(getApplicationContext(), "你选择的预产期不合理，如何还在备孕阶段，请勾选“这是一个备孕群”选项", Toast.LENGTH_SHORT).show();
                    } else {
                        mSelectDate = dateFormat.format(CreateGroupActivity.this.date.getTime());
                        mBaybBirthdayText.setText(mSelectDate);
                        // Builds a "yy年MM月" string and drops a leading zero from the month, so a
                        // month written "03月" becomes "3月" in the label.
                        String format = new SimpleDateFormat("yy年MM月", Locale.CHINA).format(CreateGroupActivity.this.date);
                        int year = format.indexOf("年");
                        String substring = format.substring(0, year + 1);
                        String substring1 = format.substring(format.indexOf("年") + 1, format.length());
                        String month = substring1.startsWith("0") ? substring1.substring(1, substring1.length()) : substring1;
                        mBaybBirthdayGroup.setVisibility(View.VISIBLE);
                        mBaybBirthdayGroup.setText(substring + month);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }

        }).show();
    }

    /**
     * Single click handler for the back, category, terms and submit buttons and for the three
     * picture-source popup buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_id://返回
                back(null);
                break;
            // Same load-or-show rule as onGroupType.
            case R.id.iv_showpopwin: {
                if (groupNames == null || groupNames.size() == 0)
                    mAddQunActivityService.loadGroupTypes();
                else  showPopWindow();

            }
            break;
            // Opens the terms page in WebActivity, passing this class name as targetClassName.
            case R.id.tiaokuan: {//条款
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                intent.putExtra("title", "使用条款和隐私政策");
                intent.putExtra("url", "/front/license.html");
                String cls = CreateGroupActivity.class.getName();
                intent.putExtra("targetClassName", cls);
                startActivity(intent);
                overridePendingTransition(
                        R.anim.push_right_in,
                        R.anim.push_left_out);

            }
            break;
            // Nothing is checked or sent until the terms box is ticked.
            case R.id.cread_ok_id:
                if (checkBox.isChecked()) {
                    getDate();//校验输入信息
                } else {
                    Toast.makeText(getApplicationContext(), "对不起您未同意相关条款", Toast.LENGTH_LONG).show();
                }

                break;
            // Each popup button closes the popup first; gallery and camera results come back
            // through onActivityResult with codes 201 and 202.
            case R.id.hostpersonpopupwindow_picce:
                popupWindow.dismiss();
                photoUtil.pickFromGallery();
                break;
            case R.id.hostpersonpopupwindow_piccamera:
                popupWindow.dismiss();
                photoUtil.takePhoto();
                break;
            case R.id.hostpersonpopupwindow_cancle:
                popupWindow.dismiss();
                break;

        }
    }

    /**
     * Routes picture results: gallery (201) and camera (202) both go to the cropper, and the crop
     * result (203) is saved and uploaded.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 201:
                if (data != null)// 图库回调
                    startPhotoZoom(data.getData());
                break;
            case 202: {// 相机回调
                // The camera result is taken from temp.jpeg in the cache directory and is used
                // only when the result is RESULT_OK and the file is not empty.
                File tempFile = new File(app.getCacheHelper().getCacheDir(), "temp.jpeg");
                if (resultCode == RESULT_OK && tempFile.length() > 0)
                    startPhotoZoom(Uri.fromFile(tempFile));
            }
            break;
            case 203: {// 图片裁剪回调
                if (data != null) {
                    this.data = data;
                    // The cropped bitmap comes back in the "data" extra because startPhotoZoom
                    // asks for return-data.
                    Bundle extras = data.getExtras();
                    if (extras != null) {// 读取裁剪后的图片
                        Bitmap photo = (Bitmap) extras.getParcelable("data");
                        String filePath = saveToLocal(photo);// 保存压缩后的图片
                        // A null path means the local save failed, and the upload is skipped.
                        // Otherwise the upload's URL arrives later through message 5001.
                        if (filePath != null) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("groupid",
                                    groupUsers.getGroupids());
                            map.put("miyaid", users.getMiyaid());
                            // 发送请求上传图片
                            userPicfileService.uploadBitmapStream(map, photo,
                                    "pic.jpg");

                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Keeps the last crop result Intent.
     */
    private Intent data = null;

    /**
     * 对图片进行质量压缩
     */
    public String saveToLocal(Bitmap bitmap) {
        String filePath = "";
        String fileName = System.currentTimeMillis() + ".jpg";
        // 保存路径
        filePath = app.getCacheHelper().getCacheDir() + File.separator
                + fileName;

        try {
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // 质量压缩
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            filePath = null;
        }

        return filePath;// 返回保存图片的路径
    }

    /**
     * Starts the system crop screen for a square 200 by 200 crop whose bitmap is returned in the
     * result (code 203). If no activity can take the intent, it shows a toast instead of throwing.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);
        try {
            startActivityForResult(intent, 203);
        } catch (Exception e) {
            Toast.makeText(this, "无相机程序或相机被其它程序占用", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Fills the popup with the category names and receives the selection in onItemClick. The
     * height is the screen height minus the status bar, for example 1920 − 60 = 1860 pixels. The
     * popup is placed just below the status bar, and any failure to show it is ignored.
     */
    final void showPopWindow() {
        mSpinerPopWindow.setItems(groupNames);
        mSpinerPopWindow.setOnGroupSelectListener(this);
        int popupHeight = this.getApplicationContext().getResources().getDisplayMetrics().heightPixels - mStatusBarHeight;
        mSpinerPopWindow.setHeight(popupHeight);
        try {
            mSpinerPopWindow.showAtLocation(mTopLayout, Gravity.TOP, 0, mStatusBarHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Reads all inputs, then checks them in order, stopping with a toast at the first failure:
     * category chosen; gestation date set unless the prep box is ticked; name 2 to 20 chars; name
     * free of banned words; introduction 15 to 200 chars; introduction free of banned words; name
     * free of "米呀"; at least one picture. Only then does it call create.
     */
    void getDate() {
        leiName = fenlei.getText().toString();
        groupName = groupname.getText().toString();
        signature = jieshao.getText().toString();
        mBirthdayGroup = mBaybBirthdayGroup.getText().toString();

        // toString never returns null, so only the empty case matters here.
        if (leiName == null || "".equals(leiName)) {
            Toast.makeText(CreateGroupActivity.this, "请选择群分类",
                    Toast.LENGTH_SHORT).show();
        } else if (mGestationName.equals(leiName) && TextUtils.isEmpty(mSelectDate) && !mIsPregnant.isChecked()) {
            Toast.makeText(CreateGroupActivity.this,
                    "请设置宝宝出生日期",
                    Toast.LENGTH_SHORT).show();
        } else if (groupName.length() < 2) {
            Toast.makeText(getApplicationContext(), "群名称不能小于2个字符",
                    Toast.LENGTH_SHORT).show();

        } else if (groupName.length() > 20) {
            Toast.makeText(getApplicationContext(), "群名称不能大于20个字符",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (keywords != null && keywords.length > 0) {
                for (int i = 0; i < keywords.length; i++) {
                    // Plain substring match, so a banned word anywhere inside the name rejects it.
                    if (keywords[i].length() > 0 && groupName.contains(keywords[i])) {
                        Toast.makeText(getApplicationContext(),
                                "对不起，群名称不能包含" + keywords[i],
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }
            }

            if (signature.length() < 15) {
                Toast.makeText(getApplicationContext(), "群介绍不能小于15个字",
                        Toast.LENGTH_SHORT).show();

            } else if (signature.length() > 200) {
                Toast.makeText(getApplicationContext(), "群介绍不能大于200个字符",
                        Toast.LENGTH_SHORT).show();
            } else {
                if (keywords != null && keywords.length > 0) {
                    for (int i = 0; i < keywords.length; i++) {
                        if (keywords[i].length() > 0 && signature.contains(keywords[i])) {
                            Toast.makeText(getApplicationContext(),
                                    "对不起，群介绍不能包含" + keywords[i],
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }

                if (groupName.indexOf("米呀") != -1) {
                    Toast.makeText(getApplicationContext(),
                            "对不起，输入文字不能包含“米呀”",
                            Toast.LENGTH_LONG).show();
                } else if (picpath.size() <= 0) {
                    Toast.makeText(getApplicationContext(),
                            "请上传图片",
                            Toast.LENGTH_LONG).show();

                } else {
                    create();
                }
            }
        }

    }

    /**
     * Checked means a prep-stage gestation group: create then sends useridentity true and no
     * birthday.
     */
    @ViewInject(R.id.is_pregnant)
    CheckBox mIsPregnant = null;
    @ViewInject(R.id.pregnant_layout)
    private RelativeLayout mPregnantLayout = null;

    /**
     * Shows the date section. With a stored expected date it fills the date, builds the same
     * "yy年M月" label as the picker, and unchecks the prep box. Without one it checks the box and
     * hides the date rows.
     */
    final void showExpect() {

        mPregnantLayout.setVisibility(View.VISIBLE);
        mBaybBirthdayLayout.setVisibility(View.VISIBLE);
        if (!StringUtil.isEmpty(users.getExpected())) {
            Date date = DateParseUtil.parse(users.getExpected(), false);
            mSelectDate = dateFormat.format(date);
            mBaybBirthdayText.setText(mSelectDate);
            mBaybBirthdayGroup.setVisibility(View.VISIBLE);
            String format = new SimpleDateFormat("yy年MM月", Locale.CHINA).format(date);
            int year = format.indexOf("年");
            String substring = format.substring(0, year + 1);
            String substring1 = format.substring(format.indexOf("年") + 1, format.length());
            String month = substring1.startsWith("0") ? substring1.substring(1, substring1.length()) : substring1;
            mBaybBirthdayGroup.setText(substring + month);
            mIsPregnant.setChecked(false);
        } else {
            mIsPregnant.setChecked(true);
            mBaybBirthdayLayout.setVisibility(View.GONE);
            mBaybBirthdayGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Popup selection callback, handled by setGroupText.
     */
    @Override
    public void onItemClick(int pos) {
        setGroupText(pos);

    }

    /**
     * Last date parsed by the picker; it is set before the isPregnant check, so it can hold a
     * rejected date.
     */
    Date date = null;

    /**
     * Uses pos for both groupNames and allgroup, so it relies on the two lists keeping the same
     * order. Choosing the gestation group shows the date section; any other category hides all
     * three related views.
     */
    private void setGroupText(int pos) {
        if (pos >= 0 && pos <= groupNames.size()) {
            String value = groupNames.get(pos);
            grouptypeid = allgroup.get(pos).getGtypeid();
            fenlei.setText(value);
            //选中是孕育群的时候
            if (mGestationName.equals(value)) {
                showExpect();
            } else {//隐藏生孩子的时间和预产期
                mBaybBirthdayLayout.setVisibility(View.GONE);
                mBaybBirthdayGroup.setVisibility(View.GONE);
                mPregnantLayout.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Shows the loading dialog, then posts every field to the create endpoint. The response is
     * handled through processResult, or processFailed and message 2100.
     */
    private void create() {
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpUtil.doRequest("http://web.example/front/group/create.htm",
                new HttpUtil.CachedRequest(this, false) {

                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("ignore", ignore);
                        params.put("gtype", grouptypeid);
                        params.put("signature", signature);
                        params.put("miyaid", users.getMiyaid());
                        params.put("area", location_t.getText().toString());//圈子地址
                        // Gestation group: a ticked prep box sends useridentity true and the plain
                        // name. Otherwise it sends useridentity false, a birthday made from
                        // mSelectDate's first seven chars "yyyy-MM" with the hyphen removed (six
                        // yyyyMM digits), and the name with the "yy年M月" label in front.
                        if (mGestationName.equals(leiName)) {
                            if (mIsPregnant.isChecked()) {
                                params.put("useridentity", true);
                                params.put("groupname", groupName);
                            } else if (!mIsPregnant.isChecked()) {
                                params.put("useridentity", false);
                                params.put("birthday", mSelectDate.substring(0, 7).replace("-", ""));
                                params.put("groupname", mBirthdayGroup + groupName);
                            }
                        } else {
                            params.put("groupname", groupName);//圈子名称
                        }
                        // Location values are sent only when the dialog holds them; lat and lon
                        // are filled by message 201581 or by the dialog itself.
                        if (showLocationdialog.location != null) {
                            params.put("location", showLocationdialog.location);
                        }
                        if (showLocationdialog.longitude != null) {
                            params.put("lon", showLocationdialog.longitude);
                        }
                        if (showLocationdialog.latitude != null) {
                            params.put("lat", showLocationdialog.latitude);
                        }
                        // Joins every non-empty picture URL with a trailing comma, so URLs u1 and
                        // u2 become "u1,u2,". The parameter is sent only when the first entry is
                        // non-empty.
                        StringBuilder sb = new StringBuilder();

                        if (CreateGroupActivity.this.picpath.size() > 0 && CreateGroupActivity.this.picpath.get(0).length() > 0) {
                            for (int i = 0; i < CreateGroupActivity.this.picpath.size(); i++) {
                                if (CreateGroupActivity.this.picpath.get(i).length() > 0) {
                                    sb.append(CreateGroupActivity.this.picpath.get(i) + ",");
                                }
                            }
                            params.put("pic", sb.toString());
                        }
                        // The share-mum box is sent as 1 when ticked and 0 otherwise.
                        if (mWriteMum.isChecked()) {
                            params.put("sharemomflag", 1);
                        } else {
                            params.put("sharemomflag", 0);
                        }
                        Log.i("创建群----URL", "http://web.example/front/group/create.htm" + params.toString());

                    }

                    // Network or request failure is passed to handler as 2100, which closes the
                    // dialog and shows a retry toast.
                    @Override
                    protected void processFailed(boolean isNetError) {
                        handler.sendEmptyMessage(2100);

                    }

                    @Override
                    protected boolean processResult(String json)
                            throws Exception {
                        JSONObject obj = new JSONObject(json);
                        // A status of 0 means the server refused: the dialog is closed here and
                        // the reason is shown. Any other status parses "group" into GroupUsers and
                        // passes it to handler as 2010. Both paths return true.
                        if (obj.getInt("status") == 0) {
                            try {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String rr = obj.getString("reason");
                            Toast.makeText(getApplicationContext(),
                                    rr, Toast.LENGTH_SHORT)
                                    .show();

                        } else {
                            groupUsers = JsonUtil.fromJson(obj.getString("group"),
                                    GroupUsers.class);
                            Message msg = handler.obtainMessage();
                            msg.obj = groupUsers;
                            msg.what = 2010;
                            handler.sendMessage(msg);
                        }
                        return true;

                    }
                }, false);
    }

    /**
     * Runs on the UI thread, so every result from the helpers can touch views here. Each case
     * closes the loading dialog it may have opened.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Fills the area text and stores latitude and longitude in the location dialog for
                // create; on null it shows a failure toast. The client is stopped either way, so
                // only the first result is used.
                case 201581: {// 地理位置回调
                    BDLocation loc = (BDLocation) msg.obj;
                    if (loc != null) {
                        location_t.setText(loc.getAddrStr());
                        showLocationdialog.latitude = loc.getLatitude();
                        showLocationdialog.longitude = loc.getLongitude();
                    } else
                        Toast.makeText(CreateGroupActivity.this.getApplicationContext(), "定位失败", Toast.LENGTH_LONG).show();
                    if (locationUitl.locationClient != null)
                        locationUitl.locationClient.stop();
                    break;
                }
                // Rebuilds groupNames from the list. The passed groupType is matched only while no
                // category is shown, so an earlier choice is kept. A null list leaves groupNames
                // empty, so the next tap loads again.
                case 10081:// 获取群分类回调
                    allgroup = (ArrayList<GroupInfo>) msg.obj;
                    groupNames = new ArrayList<String>();
                    if (allgroup != null) {
                        for (GroupInfo info : allgroup) {
                            groupNames.add(info.getGtypename());
                            //还没有选择群分类，且外部传入的群分类存在时，显示该群分类
                            if (!TextUtils.isEmpty(mGroupType) && TextUtils.isEmpty(fenlei.getText().toString())
                                    && mGroupType.equals(info.getGtypename())) {
                                grouptypeid = info.getGtypeid();
                                fenlei.setText(mGroupType);
                                if (mGestationName.equals(fenlei.getText().toString()))
                                    showExpect();
                            }
                        }
                        if (mFlag) {
                            showPopWindow();
                        }
                    }
                    break;
                // Success: records the group through OpenQun.afterAdd, stores the displayed
                // category name on it, opens CreateSuccess, finishes, and broadcasts
                // "creatgroupok" and "groupuserchange".
                case 2010:// 创建群回调
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    groupUsers = (GroupUsers) msg.obj;
                if (groupUsers != null) {
                    OpenQun.afterAdd(getMyApplication(),groupUsers,users.getMiyaid());
                    groupUsers.setGtypename(fenlei.getText().toString());
                    Intent intent=new Intent(getApplicationContext(),CreateSuccess.class);
                    intent.putExtra("groupUsers",groupUsers);
                    intent.putExtra("targetClassName",CreateGroupActivity.class.getName());
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_right_in,
                            R.anim.push_left_out);
                        finish();
                    sendBroadcast(new Intent("creatgroupok"));// 广播发送"创建了群"
                    sendBroadcast(new Intent("groupuserchange"));// 广播发送"群成员变动"
                    Toast.makeText(getApplicationContext(), "创建成功", Toast.LENGTH_SHORT).show();
                }

                    break;
                case 2100:// 创建群失败回调
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(getApplicationContext(),
                            "网络较差，待会创建吧~", Toast.LENGTH_LONG).show();
                    break;
                // The uploader leaves the uploaded URL in result; a non-null URL is appended and
                // the slots are redrawn. Exceptions are only logged.
                case 5001: // 上传图片
                    try {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }


                        String picurl = userPicfileService.result;
                        if (picurl != null) {
                            picpath.add(picurl);
                        }
                        setnewpic();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    };
    /**
     * Created in initDate; it posts 5001 to handler and exposes the uploaded URL in result.
     */
    BitmapUploader userPicfileService;
    /**
     * Lays out the four picture slots. All are hidden first, then each uploaded picture gets a
     * slot with long-press delete, and when fewer than four exist the slot at index size shows the
     * add icon. For example, with two pictures slots 0 and 1 show images and slot 2 is the add
     * button; with four pictures there is no add slot. picIndex ends on the add slot, or on the last slot
     * when all four are filled.
     */
    final void setnewpic() {
        // Every slot is hidden first, so a slot freed by a deletion is not left showing.
        int length = pics.length;
        for (int i = 0; i < length; i++) {
            pics[i].clearFocus();
            pics[i].setVisibility(View.GONE);
        }
        int size = picpath.size();
        if (size == 0) {
            pics[0].setImageResource(R.drawable.add_img);
            pics[0].setVisibility(View.VISIBLE);
            pics[0].setOnLongClickListener(null);
            pics[0].setOnClickListener(new AddImagsOnClickListener());
            picIndex = 0;
        }
        for (int i = 0; i < 4; i++) {
            if (i < size) {
                pics[i].setVisibility(View.VISIBLE);
                int imgcount = picpath.size();
                // Runs for each filled slot, but each pass places the add icon at the same index,
                // size.
                if (imgcount < 4) {
                    pics[imgcount].setImageResource(R.drawable.add_img);
                    pics[imgcount].setVisibility(View.VISIBLE);
                    pics[imgcount].setOnClickListener(new AddImagsOnClickListener());
                    pics[imgcount].setOnLongClickListener(null);
                    picIndex = imgcount;
                    pics[i].setOnLongClickListener(new ImagsOnLongClickListener());
                }
                if (size == 4) {
                    pics[i].setOnLongClickListener(new ImagsOnLongClickListener());
                    picIndex = i;
                }
                // Loads the picture from its uploaded URL into the slot through the cache helper's
                // BitmapUtils.
                imageUtils.getBitmapUtils(this).display(pics[i], picpath.get(i));
            }
        }


    }

    /**
     * Four slots injected from the layout ids; picpath holds uploaded URLs in slot order.
     */
    @ArrayViewInject({R.id.argue_pic0, R.id.argue_pic1, R.id.argue_pic2, R.id.argue_pic3})
    private ImageView[] pics = new ImageView[4];
    ArrayList<String> picpath = new ArrayList<String>();
    /**
     * These popup fields are passed to PhotoPicker in initPopupWindow; popupWindow is then
     * replaced by the window it builds.
     */
    public PopupWindow popupWindow;
    public RelativeLayout poprel;
    public Button popupWindow_PicButton;
    public Button popupWindow_CameraButton;
    public Button popupWindow_CancleButton;
    /**
     * Index of the slot last pressed; a long press sets it to the picture to delete.
     */
    public int picIndex = 0;

    /**
     * Records which slot was pressed in picIndex, and removes that picture and redraws the slots only
     * after the dialog is confirmed.
     */
    class ImagsOnLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Matches the pressed view by identity against the slots to find its index.
            for (int i = 0; i < pics.length; i++) {
                if (v == pics[i]) {
                    picIndex = i;
                }
            }
            // Hides the keyboard before the confirm dialog opens.
            setInputMethod(false);
            BaseDialog dialog = new BaseDialog(CreateGroupActivity.this) {

                @Override
                public void setdismiss() {
                }

                @Override
                public void setconfirm() {
                    // picIndex is an int, so this removes by position, not by value.
                    picpath.remove(picIndex);
                    setnewpic();
                }

                @Override
                public void setcancle() {

                }
            };
            dialog.setTitle("删除图片");
            dialog.setContent("确认删除这张图片吗？");
            dialog.showDialog();


            return false;
        }

    }

    /**
     * Stores the pressed slot in picIndex before opening the photo source popup, and hides the keyboard
     * so it does not cover the popup.
     */
    class AddImagsOnClickListener implements View.OnClickListener {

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

    /**
     * Shows the keyboard for the name field only when the input method is not active, and hides it
     * through the name field's window token only when it is.
     */
    private void setInputMethod(boolean isshow) {
        InputMethodManager m = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isshow) {
            if (!m.isActive())
                // 如果开启,请求键盘界面
                m.showSoftInput(groupname, InputMethodManager.SHOW_FORCED);
        } else {
            if (m.isActive())
                m.hideSoftInputFromWindow(groupname.getWindowToken(), 0);
        }

    }

    /**
     * Unregisters receivers set up through AnnotationInjector before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        AnnotationInjector.unregisterReceivers(this);
        super.onDestroy();
    }
}
