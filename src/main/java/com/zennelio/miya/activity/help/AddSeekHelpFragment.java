/*
 * A form for posting a help request: the user enters a question, picks a help type from a list
 * fetched from the server, may give a baby birthday, attaches up to nine pictures and chooses
 * whether the request is public. Each picture is compressed and uploaded as soon as it is picked.
 * The handler then adds the returned path to picpath, and setnewpic redraws the grid from that
 * list, with picIndex marking the slot that the next pick or delete acts on. Sending checks the
 * fields and posts them; on success the question and each picture path are stored as outgoing
 * local messages for every recipient id the server returns, and the host activity finishes. The
 * host's title button triggers sending, and an "updateuser" broadcast refreshes the user-dependent
 * labels.
 */
package com.zennelio.miya.activity.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.adapter.ListenerHolder;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.my.XiuGaiActivity;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.StatusBean;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.myview.SpinnerPopWindow;
import com.zennelio.miya.sqlite.dbmanger.MsgDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.ConfirmDialog;
import com.zennelio.miya.uitls.DateUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.PhotoPicker;
import com.zennelio.miya.uitls.StringUtil;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.ApkDownloader;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;
import com.zennelio.miya.uitls.pojo.ArrayViewInject;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.uitls.time.DateParseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as the click listener for the host's send button and for the picture popup's buttons, and
 * as the select listener for the help-type popup, whose choice arrives in onItemClick.
 */
public class AddSeekHelpFragment extends Fragment implements View.OnClickListener, ListenerHolder.OnGroupSelectListener {
    private View helpview;
    private ImageUtils imageUtils;

    @ViewInject(R.id.help_question_edit)
    private EditText mHelpQuestionEdit;

    @ViewInject(R.id.baby_birthday_text)
    private TextView mBabyBirthdayText;

    @ViewInject(R.id.baby_birthday_layout)
    private RelativeLayout mBabyBirthdayLayout;

    @ViewInject(R.id.baby_birth_layout)
    private RelativeLayout mBabyBirthLayout;

    @ViewInject(R.id.public_flag)
    CheckBox mPublicFlag;

    @ViewInject(R.id.question_type_text)
    private TextView mQuestionTypeText;

    private SpinnerPopWindow mSpinerPopWindow;

    private MyBroadcastReceiver broadcastReceiver;

    /**
     * Nine picture slots filled from the listed ids by injectArrayViews in onCreateView; slot i
     * shows picpath entry i, so a slot index can also serve as a list index.
     */
    @ArrayViewInject({R.id.argue_pic0, R.id.argue_pic1, R.id.argue_pic2,
            R.id.argue_pic3, R.id.argue_pic4, R.id.argue_pic5, R.id.argue_pic6,
            R.id.argue_pic7, R.id.argue_pic8, })
    private ImageView[] pics = new ImageView[9];

    Activity mActivity;
    Context mContext;
    /**
     * Server paths of uploaded pictures, in the order the uploads finish; they are joined with
     * commas for the request and stored one message each per recipient.
     */
    ArrayList<String> picpath = new ArrayList<>();

    Users users;

    UserDBManager mUserDB;
    public MsgDBManager msgDBManager;

    public PopupWindow popupWindow;
    public Button popupWindow_CameraButton;
    public Button popupWindow_PicButton;
    public Button popupWindow_CancleButton;

    Dialog dialog;
    public RelativeLayout poprel;
    /**
     * Static, so it is shared by every instance of this fragment; initData sets its miyaId from
     * the stored user and each compressAndUpload call receives it.
     */
    private static final ApkDownloader.Options upParam = new ApkDownloader.Options();
    private ApplicationUtil app;
    /**
     * Slot that the next picked image goes into, or whose picture a confirmed long-click delete
     * removes from picpath.
     */
    public int picIndex = 0;

    /**
     * Formats the user's expected date for the birthday row as a four-digit year, two-digit month
     * and two-digit day joined by dashes.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private PhotoPicker photoUtil;
    private RelativeLayout mTopLayout;
    private int mStatusBarHeight = 0;

    /**
     * Server key of the chosen help type; while it is empty, vertifyData refuses to send.
     */
    String mQuestionKey;
    /**
     * Maps each displayed type name back to its server key; it is rebuilt together with
     * mHelpTypesList in getHelpTypes.
     */
    HashMap<String, String> mHelpTypesKeyList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The button is looked up in the activity's layout, not the fragment's, so it can be wired
        // here before onCreateView has inflated anything.
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();

        mSendBtn = (TextView) mActivity.findViewById(R.id.create_group);

        mSendBtn.setOnClickListener(this);
    }

    /** The host's title button is shared by the tabs: it sends again whenever this tab shows. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            mSendBtn.setOnClickListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpview = inflater.inflate(R.layout.add_seek_help_layout, container, false);
        // Fills pics before initData attaches listeners to pics[0].
        AnnotationInjector.injectArrayViews(this, helpview);

        initView();

        initData();

        initPopupWindow();

        // Must stay after initData, which is where app is assigned.
        imageUtils = app.getCacheHelper();

        return helpview;
    }

    /**
     * Passes this fragment to PhotoPicker as the listener, so the popup's gallery, camera and
     * cancel buttons reach onClick; the popup it builds is kept in popupWindow for showPopup and
     * dismiss.
     */
    public void initPopupWindow() {
        photoUtil = new PhotoPicker(mContext, mActivity, popupWindow, popupWindow_PicButton, popupWindow_CameraButton,
                popupWindow_CancleButton, poprel, this);
        popupWindow = photoUtil.createPicPopup();
    }

    private void initView() {
        // Reads the system status bar height, which is used as the vertical offset for the type
        // popup and is also given to SpinnerPopWindow.
        mStatusBarHeight = Resources.getSystem().getDimensionPixelSize(
                Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));

        // Loading dialog shown while the request is sent; both callbacks of postData cancel it.
        dialog = DialogUtil.createLoadingDialog(mContext, mActivity);

        // Top bar of the host activity, used as the anchor for the type popup.
        mTopLayout = (RelativeLayout) mActivity.findViewById(R.id.top_layout);
    }

    /**
     * Loads the stored user, then fills in the upload id, the button label, the birthday and the
     * state. It resets the grid to one add slot, registers the receiver and builds the type popup.
     */
    private void initData() {
        app = (ApplicationUtil) mActivity.getApplication();
        mUserDB = app.getDBManager(UserDBManager.class);
        msgDBManager = app.getDBManager(MsgDBManager.class);
        users = mUserDB.getUser();
        if (users != null) {
            upParam.miyaId = users.getMiyaid();
            mSendBtn.setText(R.string.send);
            if (!StringUtil.isEmpty(users.getExpected())) {
                // The parsed expected date feeds both the birthday text and setUserState.
                Date date = DateParseUtil.parse(users.getExpected(), false);
                mBabyBirthdayText.setText(dateFormat.format(date));
                setUserState(date);
            } else {
                setUserState(null);
            }
        }

        // Slot 0 starts as the add button: it has no delete on long click, a click opens the
        // picker, and new images go into index 0.
        pics[0].setOnLongClickListener(null);
        pics[0].setOnClickListener(new AddImagsOnClickListener());
        picIndex = 0;

        // 初始化注册广播
        broadcastReceiver = new MyBroadcastReceiver();
        // Registered with the activity here and unregistered in onDestroy.
        registerBoradcastReceiver();

        mSpinerPopWindow = new SpinnerPopWindow(mActivity, "求助类型", mStatusBarHeight);
    }

    /**
     * A date selects either the pregnant or the born label and shows the birthday row; a date that
     * passes neither check keeps the previous label. Without a date, the prepare label is set and
     * the row is hidden, and vertifyData reads this label to decide whether a birthday is
     * required.
     */
    private void setUserState(Date date) {
        try {
            if (date != null) {
                try {
                    if (DateUtil.isPregnant(date)) {
                        mStateText.setText(R.string.pregnant);
                    } else if (DateUtil.isBorn(date)) {
                        mStateText.setText(R.string.baby_borns);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mBabyBirthLayout.setVisibility(View.VISIBLE);
            } else {
                mStateText.setText(R.string.prepare_preg);
                mBabyBirthLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both rows open XiuGaiActivity with the current user; the "flag" extra chooses whether the
     * state or the expected date is edited, and "targetClassName" names HelpMainActivity.
     */
    @OnClick({R.id.user_state_layout, R.id.baby_birthday_layout})
    public void gotoUserInfo(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.user_state_layout:
                intent = new Intent(mActivity, XiuGaiActivity.class);
                intent.putExtra("users", users);
                intent.putExtra("flag", "setState");
                intent.putExtra("targetClassName", HelpMainActivity.class.getName());
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                break;

            case R.id.baby_birthday_layout:
                intent = new Intent(mActivity, XiuGaiActivity.class);

                intent.putExtra("users", users);
                intent.putExtra("flag", "setExcepted");
                intent.putExtra("targetClassName", HelpMainActivity.class.getName());
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                break;

            default:
                break;
        }
    }

    @OnClick(R.id.question_type_layout)
    public void showHelpTypes(View v) {
        // The first tap fetches the types, and getHelpTypes then shows the popup itself; later
        // taps reuse the list already loaded.
        if (mHelpTypesList == null || mHelpTypesList.size() == 0) {
            getHelpTypes();
        } else {
            showPopWindow();
        }
    }

    /**
     * Shown to guest users instead of sending: confirming opens the expected-date editor exactly
     * as the birthday row does, and cancelling does nothing.
     */
    private void goToUserInfo() {
        ConfirmDialog confirmDialog = new ConfirmDialog(mActivity) {
            @Override
            public void setconfirm() {
                Intent intent = new Intent(mActivity, XiuGaiActivity.class);
                intent.putExtra("users", users);
                intent.putExtra("flag", "setExcepted");
                intent.putExtra("targetClassName", HelpMainActivity.class.getName());
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }

            @Override
            public void setcancle() {

            }
        };
        confirmDialog.tv_confirm.setText("马上去完善资料");
        confirmDialog.setContent("完善资料后可发送");
        confirmDialog.showDialog();
    }

    /**
     * 校验数据合法性
     */
    private void vertifyData() {
        // Checks run in this order, and only the first failure is shown: birthday, question
        // length, help type. Length is counted in chars, so 19 is rejected while 20 and 200 pass.
        String question = mHelpQuestionEdit.getText().toString();
        String birthday = mBabyBirthdayText.getText().toString();

        String string = getResources().getString(R.string.prepare_preg);
        // In the prepare state the birthday is cleared to an empty string, so initParams leaves
        // out "birth"; in any other state an empty birthday stops the send here.
        if (mStateText.getText().equals(string)) {
            birthday = "";
        } else {
            if (TextUtils.isEmpty(birthday)) {
                Toast.makeText(mContext, "宝宝生日不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (TextUtils.isEmpty(question)) {
            Toast.makeText(mContext, "问题描述不能为空", Toast.LENGTH_SHORT).show();
        } else if (question.length() < 20) {
            Toast.makeText(mContext, "问题描述不能少于20个字符", Toast.LENGTH_SHORT).show();
        } else if (question.length() > 200) {
            Toast.makeText(mContext, "问题描述不能大于200个字符", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mQuestionKey)) {
            Toast.makeText(mContext, "问题类型不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // Joins the picture paths with commas, for example two paths a and b become "a,b";
            // with no pictures the "pic" parameter is an empty string.
            StringBuffer buffer = new StringBuffer();
            if (picpath != null && picpath.size() > 0) {
                int len = picpath.size();
                for (int i = 0; i < len; i++) {
                    buffer.append(picpath.get(i));
                    if (i < (len - 1)) {
                        buffer.append(",");
                    }
                }
            }

            try {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Disabled so a second tap cannot post twice; processResult and processFailed both
            // enable it again.
            mSendBtn.setClickable(false);

            postData(question, birthday, buffer.toString());
        }

    }

    /**
     * 提交数据
     */
    private void postData(final String question, final String birthday, final String picString) {
        // Posts the form: initParams fills the fields, and the two callbacks each close the
        // loading dialog and re-enable the send button before handling the outcome.
        String url = "http://api.helpdesk.example/front/user/findhelp1.htm";

        HttpUtil.doRequest(
                url,
                new HttpUtil.CachedRequest(mActivity, false) {

                    @Override
                    protected boolean processResult(String result) throws Exception {
                        try {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mSendBtn.setClickable(true);

                        StatusBean b = JsonUtil.fromJson(result, StatusBean.class);
                        // Status "1" means success, and b.users holds recipient ids. Each
                        // recipient gets one text message of type 1 and then one type 3 message
                        // per picture path, so two recipients and three pictures make 2 × (1 + 3)
                        // = 8 stored rows.
                        if ("1".equals(b.getStatus())) {
                            String[] toUsers = b.users;
                            if (toUsers != null && toUsers.length > 0) {
                                for (int i = 0, len = toUsers.length; i < len; i++) {
                                    SendMsg msg = new SendMsg();
                                    // The current user is both fromid and userid, and the
                                    // recipient id is used as both sid and toid.
                                    msg.sendflag = "2";
                                    msg.action = "msg";
                                    msg.fromid = users.getMiyaid();
                                    msg.text = question;
                                    msg.type = 1;
                                    msg.userid = users.getMiyaid();
                                    msg.sid = toUsers[i];
                                    msg.toid = toUsers[i];
                                    msg.time = System.currentTimeMillis();
                                    msgDBManager.insertmsg(msg);

                                    if (picpath != null && picpath.size() > 0) {
                                        for (int j = 0, size = picpath.size(); j < size; j++) {
                                            SendMsg msg2 = new SendMsg();
                                            msg2.sendflag = "2";
                                            msg2.action = "msg";
                                            msg2.fromid = users.getMiyaid();
                                            msg2.text = picpath.get(j);
                                            msg2.type = 3;
                                            msg2.userid = users.getMiyaid();
                                            msg2.sid = toUsers[i];
                                            msg2.toid = toUsers[i];
                                            msg2.time = System.currentTimeMillis();
                                            msgDBManager.insertmsg(msg2);
                                        }
                                    }
                                }
                            }

                            // After success the host activity closes with the reverse slide
                            // animation; after a failure status the server's reason is shown and
                            // the form stays open.
                            Toast.makeText(mContext, "发送成功", Toast.LENGTH_LONG).show();
                            mActivity.finish();
                            mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                        } else {
                            Toast.makeText(mContext, b.getReason(), Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }

                    @Override
                    protected void initParams(Map<String, Object> params) {
                        params.put("miyaid", users.getMiyaid());
                        params.put("type", mQuestionKey);
                        params.put("question", question);
                        params.put("pic", picString);

                        // The birthday goes out only when vertifyData kept it, which is outside
                        // the prepare state.
                        if (!TextUtils.isEmpty(birthday)) {
                            params.put("birth", birthday);
                        }

                        // A checked box sends publicflag 0 and an unchecked one sends 1.
                        if (mPublicFlag.isChecked()) {
                            params.put("publicflag", 0);
                        } else {
                            params.put("publicflag", 1);
                        }
                    }

                    @Override
                    protected void processFailed(boolean isNoNetwork) {
                        try {
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mSendBtn.setClickable(true);

                        // A failure caused by having no network goes to toastNoNet; any other
                        // failure gets a generic send-failed toast.
                        if (isNoNetwork) {
                            toastNoNet();
                        } else {
                            Toast.makeText(mContext, "发送失败", Toast.LENGTH_LONG).show();
                        }
                    }
                }, false);

    }

    /**
     * Sets the items and the listener each time before showing the popup at the top bar, placed
     * below the status bar.
     */
    final void showPopWindow() {
        mSpinerPopWindow.setItems(mHelpTypesList);
        mSpinerPopWindow.setOnGroupSelectListener(this);
        try {
            mSpinerPopWindow.showAtLocation(mTopLayout, Gravity.TOP, 0, mStatusBarHeight);
        } catch (Exception e) {
        }
    }

    /**
     * pos indexes mHelpTypesList; the chosen name is shown and mapped back to its key through
     * mHelpTypesKeyList.
     */
    @Override
    public void onItemClick(int pos) {
        String key = mHelpTypesList.get(pos);
        mQuestionTypeText.setText(key);

        mQuestionKey = mHelpTypesKeyList.get(key);
    }

    ArrayList<String> mHelpTypesList;

    /**
     * The response is a JSON object mapping key to display name. A TreeMap orders the types by key
     * in string order, so keys "2", "10" and "1" are listed as "1", "10", "2".
     */
    private void getHelpTypes() {
        String url = "http://api.helpdesk.example/front/user/helptypes.htm";
        HttpUtil.doRequest(url, new HttpUtil.CachedRequest(mContext, "helpTypes") {
            @Override
            protected void initParams(Map<String, Object> params) {
            }

            @Override
            protected boolean processResult(String result) throws Exception {
                JSONObject obj = new JSONObject(result);
                JSONArray names = obj.names();
                TreeMap<String, String> treeMap = new TreeMap<>();
                for (int i = 0, len = names.length(); i < len; i++) {
                    String keyName = names.get(i).toString();
                    String valueName = obj.get(keyName).toString();
                    treeMap.put(keyName, valueName);
                }

                mHelpTypesList = new ArrayList<String>();
                mHelpTypesKeyList = new HashMap<>();
                if (treeMap.size() > 0) {
                    Set<String> keySet = treeMap.keySet();
                    for (String eachKey : keySet) {
                        mHelpTypesList.add(treeMap.get(eachKey));
                        // The reverse map is keyed by name, so if two keys share a name the later
                        // key in sort order wins.
                        mHelpTypesKeyList.put(treeMap.get(eachKey), eachKey);
                    }
                }
                showPopWindow();
                return true;
            }

            @Override
            protected void processFailed(boolean isNoNetwork) {
                // Only a missing network is reported; other failures leave the list empty, so the
                // next tap tries again.
                if (isNoNetwork) {
                    toastNoNet();
                }
            }
        }, false);
    }

    /**
     * Finds the pressed slot by identity, hides the keyboard and asks for confirmation; on confirm
     * the matching picpath entry is removed and the grid is redrawn, which shifts later pictures
     * down one slot.
     */
    class ImagsOnLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            for (int i = 0; i < pics.length; i++) {
                if (v == pics[i]) {
                    picIndex = i;
                }
            }

            setInputMethod(false);
            BaseDialog baseDialog = new BaseDialog(mActivity) {

                @Override
                public void setdismiss() {
                }

                @Override
                public void setconfirm() {
                    picpath.remove(picIndex);
                    setnewpic();
                }

                @Override
                public void setcancle() {
                }
            };
            baseDialog.setTitle("删除图片");
            baseDialog.setContent("确认删除这张图片吗？");
            baseDialog.showDialog();
            return true;
        }

    }

    /**
     * Records the tapped slot so onActivityResult uploads into it, then opens the picker popup and
     * hides the keyboard.
     */
    class AddImagsOnClickListener implements android.view.View.OnClickListener {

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
     * Redraws the grid from picpath: every slot is hidden first, and then slots 0 to size-1 are
     * shown with their pictures. With fewer than nine, slot size becomes the add button and
     * picIndex; for example three pictures leave slots 0–2 deletable by long click and slot 3 as
     * the add button with picIndex 3. With nine there is no add slot.
     */
    final void setnewpic() {
        for (int i = 0, len = pics.length; i < len; i++) {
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

        for (int i = 0; i < 9 && i < size; i++) {
            pics[i].setVisibility(View.VISIBLE);
            int size2 = picpath.size();
            if (size2 < 9) {
                pics[size2].setImageResource(R.drawable.add_img);
                pics[size2].setVisibility(View.VISIBLE);
                pics[size2].setOnClickListener(new AddImagsOnClickListener());
                pics[size2].setOnLongClickListener(null);
                picIndex = size2;
                pics[i].setOnLongClickListener(new ImagsOnLongClickListener());
            }
            if (size == 9) {
                pics[i].setOnLongClickListener(new ImagsOnLongClickListener());
                picIndex = i;
            }

            // Loads each stored path into its slot through the cache helper's BitmapUtils.
            imageUtils.getBitmapUtils(mActivity).display(pics[i], picpath.get(i));
        }
    }

    /**
     * Handles the two picker results: 201 comes from the gallery and 202 from the camera. Both
     * compress and upload into pics[picIndex], and the finished upload reaches the handler.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Cursor cursor = null;
        switch (requestCode) {
            case 201:// 相册
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        cursor = mActivity.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // This local picpath is the picked file's path on the device, read
                            // from the MediaStore DATA column; the field of the same name holds
                            // uploaded paths.
                            String picpath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            photoUtil.compressAndUpload(picpath, pics[picIndex], handler, app, upParam);
                            cursor.close();
                            // Set to null after closing so the finally block does not close it a
                            // second time.
                            cursor = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(app, "打开相册失败", Toast.LENGTH_SHORT).show();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                break;
            case 202:// 拍照
                if (resultCode == Activity.RESULT_OK) {
                    // The camera was told to write to this same temp.jpeg in onClick; a length of
                    // 0 also covers a file that was never written, in which case nothing is
                    // uploaded.
                    File file = new File(app.getCacheHelper().getCacheDir(), "temp.jpeg");
                    if (file.length() > 0) {
                        photoUtil.compressAndUpload(file.getPath(), pics[picIndex], handler, app, upParam);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * true shows the keyboard for the question field when the input manager is not active; false
     * hides it when it is active.
     */
    private void setInputMethod(boolean flag) {
        InputMethodManager inputManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (flag) {
            if (!inputManager.isActive()) {
                inputManager.showSoftInput(mHelpQuestionEdit, InputMethodManager.SHOW_FORCED);
            }
        } else {
            if (inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(mHelpQuestionEdit.getWindowToken(), 0);
            }
        }
    }

    /**
     * An UPLOADED message carries the uploaded picture's path in obj; it is appended to picpath
     * and the grid is redrawn, which moves the add slot forward.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case ApkDownloader.UPLOADED:
                        picpath.add((String) msg.obj);
                        setnewpic();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * The send button belongs to the host activity; onCreate assigns it and initData and the
     * receiver change its label.
     */
    TextView mSendBtn = null;
    @ViewInject(R.id.state_text)
    private TextView mStateText = null;


    /**
     * Handles the send button and the three picture popup buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_group:
                // A nickname that contains the guest marker gets the complete-your-profile prompt
                // instead of validation.
                if (!TextUtils.isEmpty(users.getNickname())) {//游客拦截
                    if (users.getNickname().indexOf("游客") >= 0) {
                        goToUserInfo();
                        return;
                    }
                }
                vertifyData();
                break;

            case R.id.hostpersonpopupwindow_picce:
                popupWindow.dismiss();
                // Opens an image picker on external media with request code 201, which
                // onActivityResult expects.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                try {
                    startActivityForResult(intent, 201);
                } catch (Exception e) {
                    Toast.makeText(mContext, "无相机程序或相机被其它程序占用", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.hostpersonpopupwindow_piccamera:
                popupWindow.dismiss();
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                // The camera path requires external storage that exists and is writable; the photo
                // goes to temp.jpeg in the cache directory with request code 202.
                if (externalStorageDirectory != null && externalStorageDirectory.exists()
                        && externalStorageDirectory.canWrite()) {
                    Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File outfile = new File(app.getCacheHelper().getCacheDir(), "temp.jpeg");
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outfile));
                    try {
                        startActivityForResult(intent2, 202);
                    } catch (Exception e) {
                        Toast.makeText(mContext, "无相机程序或相机被其它程序占用", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "SD卡不存在", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.hostpersonpopupwindow_cancle:
                popupWindow.dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * 广播接收
     */
    class MyBroadcastReceiver extends BroadcastReceiver {

        /**
         * On an "updateuser" broadcast, reloads the stored user and repeats initData's birthday
         * and state update. It also sets the button label: complete-info for a guest nickname,
         * send otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            users = mUserDB.getUser();
            if (users != null) {
                if (!StringUtil.isEmpty(users.getExpected())) {
                    Date date = DateParseUtil.parse(users.getExpected(), false);
                    mBabyBirthdayText.setText(dateFormat.format(date));

                    setUserState(date);
                } else {
                    setUserState(null);
                }

                if (!TextUtils.isEmpty(users.getNickname())
                        && users.getNickname().indexOf("游客") >= 0) {// 游客拦截
                    mSendBtn.setText(R.string.perfect_info);
                } else {
                    mSendBtn.setText(R.string.send);
                }
            }
        }
    }

    /**
     * 注册广播
     */
    public void registerBoradcastReceiver() {
        // Only the "updateuser" action reaches the receiver, which is registered on the host
        // activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("updateuser");
        mActivity.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * 界面销毁时解注册广播
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made in initData.
        mActivity.unregisterReceiver(broadcastReceiver);
    }

}
