/*
 * Lets the user filter a friend list handed in by the caller by nickname, then either open a
 * tapped friend's profile or, when a message was handed in too, forward that message to the tapped
 * friend after a confirmation dialog. Each text change rebuilds the result list from
 * allListFriends and switches between the list and an empty-result view. Forwarding takes one of
 * two paths. For message type 9, the shared content is posted to a server, and the reply becomes
 * the message text before the message is stored, sent through the message service and broadcast.
 * Any other type is handed back to the caller through setResult.
 */
package com.zennelio.miya.activity.commbook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.ServiceActivity;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.adapter.FriendsAdapter;
import com.zennelio.miya.bean.DataStructure;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.MsgDBManager;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.BaseDialog;
import com.zennelio.miya.uitls.dialog.DialogUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 搜索好友
 */

public class SearchFriendsActivity extends ServiceActivity {

  @ViewInject(R.id.search_keyword)
  private EditText search_keyword;
  /**
   * Full list from the "friendsList" extra; filtering only reads it, so every search starts from
   * the same source.
   */
  ArrayList<Friends> allListFriends = null;

  FriendsAdapter myadapter = null;

  /**
   * Replaced by a new list on each non-empty text change; click positions index into whichever
   * list is current.
   */
  ArrayList<Friends> mSearchListFriends = null;

  @ViewInject(R.id.fl_lv_listfriend)
  ListView fl_lv_listfriend = null;

  @ViewInject(R.id.parent_layout)
  LinearLayout mParentlayout;

  @ViewInject(R.id.no_result)
  TextView noResult;

  @ViewInject(R.id.content_layout1)
  LinearLayout contentLayout;

  /**
   * Message from the "msg" extra; when it is null a tap opens a profile instead of forwarding.
   */
  SendMsg msg;

  private FriendsDBManager friendsDBManager;

  public MsgDBManager msgDBManager;

  /**
   * Refreshed by getNet just before each outgoing message is built.
   */
  public boolean hasNet = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to run before setContentView, otherwise Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.search_friends_layout);
    // Injection runs after setContentView so the annotated views and OnClick handlers bind to the
    // inflated layout.
    ViewUtils.inject(this);
    msgDBManager =
      getMyApplication().getDBManager(MsgDBManager.class);
    friendsDBManager =
      getMyApplication().getDBManager(FriendsDBManager.class);
    this.initService();
    initView();
    initData();

  }

  private void initView() {
    search_keyword.requestFocus();
    // The backdrop starts faint (alpha 50 of 255); the first text change makes it opaque white.
    mParentlayout.getBackground().setAlpha(50);
    // Created once here and reused by toTransmit and the request callbacks.
    dialog = DialogUtil.createLoadingDialog(getApplicationContext(), this);

  }

  private void initData() {
    allListFriends =
      (ArrayList<Friends>) getIntent().getSerializableExtra("friendsList");
    msg = (SendMsg) getIntent().getSerializableExtra("msg");
    search_keyword.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Clearing the field shows the empty state rather than listing everyone.
        if (s.length() > 0) {
          int allSize = allListFriends.size();
          mSearchListFriends = new ArrayList<Friends>();
          for (int j = 0; j < allSize; j++) {
            Friends friends = allListFriends.get(j);
            // Case-insensitive substring match on nickname, so "ann" matches "JOANNA".
            if (friends.nickname.toLowerCase().contains(s.toString().toLowerCase())) {
              // drop an earlier entry with the same miyaid before adding this one
              if (mSearchListFriends.size() > 0) {
                // Example: entries Anna (id 7) then Ann (id 7) with query "an". Anna is added,
                // then Ann removes it and is appended, so id 7 appears once, as the last matching
                // entry, at the end of the list.
                int size = mSearchListFriends.size();
                for (int x = 0; x < size; x++) {
                  if (mSearchListFriends.get(x).miyaid.equals(friends.miyaid)) {
                    mSearchListFriends.remove(x);
                    break;
                  }
                }
              }
              mSearchListFriends.add(friends);
              // the user's own entry is not shown
              if (!TextUtils.isEmpty(friends.miyaid)
                && friends.miyaid.equals("my")) {
                // The own entry is appended and removed at once, after the loop above has already
                // dropped any earlier entry with the same id.
                mSearchListFriends.remove(mSearchListFriends.size() - 1);
              }
            }
          }
          if ((mSearchListFriends != null) && (mSearchListFriends.size() > 0)) {
            contentLayout.setVisibility(View.GONE);
            fl_lv_listfriend.setVisibility(View.VISIBLE);
            noResult.setVisibility(View.GONE);
            mParentlayout.getBackground().setAlpha(255);
            mParentlayout.setBackgroundColor(Color.WHITE);
            // A fresh listener and adapter are attached on every keystroke that has results, so
            // the list and click positions follow the latest mSearchListFriends.
            fl_lv_listfriend.setOnItemClickListener(new myItemClickListener());
            myadapter =
              new FriendsAdapter(SearchFriendsActivity.this,
                mSearchListFriends, fl_lv_listfriend);
            fl_lv_listfriend.setAdapter(myadapter);
          } else {
            contentLayout.setVisibility(View.VISIBLE);
            fl_lv_listfriend.setVisibility(View.GONE);
            noResult.setVisibility(View.VISIBLE);
            // Both the no-match branch and the empty-text branch below turn the backdrop opaque
            // white like the match branch.
            mParentlayout.getBackground().setAlpha(255);
            mParentlayout.setBackgroundColor(Color.WHITE);
          }

        } else {
          contentLayout.setVisibility(View.VISIBLE);
          fl_lv_listfriend.setVisibility(View.GONE);
          noResult.setVisibility(View.VISIBLE);
          mParentlayout.getBackground().setAlpha(255);
          mParentlayout.setBackgroundColor(Color.WHITE);
        }
      }
    });

  }

  class myItemClickListener implements AdapterView.OnItemClickListener {
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

      // A handed-in message means forward mode; without one, a tap opens the friend's profile.
      if (msg != null) {
        // Only positions inside the current result list are handled.
        if (arg2 < mSearchListFriends.size()) {
          Friends friends = mSearchListFriends.get(arg2);
          showrefDialog(friends);
        }
      }
      else {
        if (arg2 < mSearchListFriends.size()) {
          Intent intent =
            new Intent(SearchFriendsActivity.this, Discover_MyHome.class);
          ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
          // The profile screen gets the friend's miyaid and the "other" flag.
          intent.putExtra("miyaId", mSearchListFriends.get(arg2).miyaid);
          intent.putExtra("flag", "other");
          startActivity(intent);
        }
      }

    }
  }

  @OnClick(R.id.search_text)
  private void search(View v) {
    // The search text control simply closes the screen.
    finish();
  }

  @OnClick(R.id.content_layout1)
  private void onContentClick(View view) {
    // Tapping the empty-state area closes the screen as well.
    finish();
  }

  final void toTransmit(Friends item) {

    // Type 9 goes through the upload in sendshare; the loading dialog covers the wait and is
    // cancelled in both request callbacks.
    if (9 == msg.type) {
      // A failure to show the dialog is only logged, and the send still goes ahead.
      try {
        if (!(dialog.isShowing())) {
          dialog.show();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      sendshare(item, msg.text);
    }
    else {
      // For other types this screen sends nothing itself; it hands friend and message back with
      // RESULT_OK and closes.
      Intent intent = new Intent(this, ChatDetailActivity.class);
      intent.putExtra("friend", item);
      intent.putExtra("msg", msg);
      setResult(RESULT_OK, intent);
      finish();
      // Called right after finish so the exit uses these animations.
      overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
      Toast.makeText(getApplicationContext(), "转发成功", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Uploads the shared content and forwards it to the given friend.
   *
   * @param friends
   * @param text
   */
  public void sendshare(final Friends friends, final String text) {

    // initParams fills the request before it is sent; processResult or processFailed runs when it
    // completes.
    HttpUtil.doRequest("http://web.app.example/front/imagetext/newjosnstr.htm",
      new HttpUtil.CachedRequest(getApplicationContext(), false) {

        @Override
        protected void initParams(Map<String, Object> param) {
          // msg.text is read as JSON; when that yields null no parameters are added.
          DataStructure data = JsonUtil.fromJson(text, DataStructure.class);
          if (data != null) {
            param.put("miyaid", msg.fromid);
            param.put("url", data.url);
            param.put("content", data.content);
            param.put("pic", data.pic);
            param.put("title", data.title);
            param.put("type", data.type);
          }
        }

        @Override
        protected boolean processResult(String response) throws Exception {
          try {
            if (dialog.isShowing()) {
              dialog.cancel();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // A non-empty reply counts as success, and it replaces msg.text, so the forwarded
          // message carries the server's reply instead of the original JSON.
          if (!TextUtils.isEmpty(response)) {
            msg.text = response;
            if (TextUtils.isEmpty(friends.action)) {
              // Defaulting to "msg" gives getSendmsg a non-null action and makes it address the
              // friend one-to-one.
              friends.action = "msg";
            }
            else {
              friends.action = friends.action;
            }
            // The message fields are copied onto the friend, which insertfriend then stores and
            // which goes into the result and the broadcast.
            friends.msgtext = msg.text;
            friends.msgtype = String.valueOf(msg.type);
            friends.msgtime = String.valueOf(msg.time);
            friends.usermiyaid =
              ((ApplicationUtil) getApplication()).getConfig().getUsername();
            if (!TextUtils.isEmpty(friends.action)
              && "gmsg".equals(friends.action)) {
              friends.groupid = friends.groupid;
              friends.nickname = friends.nickname;
              friends.pic = friends.pic;
            }
            if (9 == (msg.type)) {
              sendMsg(friends, msg);
            }
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            Toast.makeText(getApplicationContext(), "转发成功", Toast.LENGTH_SHORT)
              .show();
          }
          else {
            // An empty reply closes the screen with a failure toast; nothing is stored or sent.
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            Toast.makeText(getApplicationContext(), "转发失败", Toast.LENGTH_SHORT)
              .show();
          }
          // true is returned in both branches.
          return true;
        }

        @Override
        protected void processFailed(boolean inCache) {
          try {
            if (dialog.isShowing()) {
              dialog.cancel();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // toastNoNet runs only when inCache is true; otherwise the failure just closes the
          // dialog.
          if (inCache) {
            toastNoNet();
          }
        }
      }, false);
  }

  /**
   * Builds a fresh SendMsg from the given message's text and type and sends it; a null friend does
   * nothing.
   */
  final void sendMsg(Friends item, SendMsg msg) {
    if (item != null) {

      String action = item.action;

      SendMsg sendEntity = getSendmsg(item, msg.text, msg.type, action);

      sendtextmsg(sendEntity, item);
    }
  }

  private SendMsg getSendmsg(Friends friends, String sendText, final int type,
    String action) {
    SendMsg sendEntity;
    getNet();
    sendEntity = new SendMsg();
    // sendflag is "1" when getNet, called just above, found a connection, and "3" otherwise.
    sendEntity.sendflag = hasNet ? "1" : "3";
    sendEntity.action = action;
    sendEntity.fromid =
      ((ApplicationUtil) getApplication()).getConfig().getUsername();
    sendEntity.text = sendText;
    sendEntity.type = type;
    sendEntity.userid =
      ((ApplicationUtil) getApplication()).getConfig().getUsername();
    // The timestamp is when this entity is built, not the original message time.
    sendEntity.time = System.currentTimeMillis();
    // action must be non-null. "msg" addresses the friend by miyaid in toid and sid; any other
    // action, such as "gmsg", addresses the group by groupid in toid and gid.
    if (action.equals("msg")) {
      sendEntity.toid = friends.miyaid;
      sendEntity.sid = friends.miyaid;
    }
    else {
      sendEntity.toid = friends.groupid;
      sendEntity.gid = friends.groupid;
    }
    return sendEntity;
  }

  public void sendtextmsg(SendMsg msg, Friends friends) {
    // Because || short-circuits, a message that already has an id skips the insert; otherwise
    // sending goes ahead only when insertmsg returns a positive value.
    if ((msg.id != null) || (msgDBManager.insertmsg(msg) > 0)) {
      this.getMessageService().send(msg);
      this.insertfriend(friends);
      Intent it = new Intent();
      it.putExtra("friend", friends);
      it.putExtra("msg", msg);
      // The caller gets friend and message as the result, and a "share_msg" broadcast carries the
      // action and friend to any receiver.
      setResult(RESULT_OK, it);
      Intent sendmsg = new Intent("share_msg");
      sendmsg.putExtra("action", msg.action);
      sendmsg.putExtra("friend", friends);
      sendBroadcast(sendmsg);
    }
  }

  private void showrefDialog(final Friends item) {
    // This local dialog shadows the field of the same name. Confirm calls toTransmit, cancel
    // closes the dialog, and dismissal does nothing.
    BaseDialog dialog = new BaseDialog(this) {

      @Override
      public void setconfirm() {
        toTransmit(item);
      }

      @Override
      public void setdismiss() {

      }

      @Override
      public void setcancle() {
        dismissDialog();
      }
    };
    dialog.setTitle("消息提示");
    dialog.setContent("确定发送给：" + item.nickname + "？");
    dialog.showDialog();
  }

  private void insertfriend(Friends friends) {
    // The third argument is false for action "msg" and true for any other action, including an
    // empty one.
    if (!TextUtils.isEmpty(friends.action)
      && "msg".equals(friends.action)) {
      friendsDBManager.checkUserOrGroup(friends,
        ((ApplicationUtil) getApplication()).getConfig().getUsername(), false);
    }
    else {
      friendsDBManager.checkUserOrGroup(friends,
        ((ApplicationUtil) getApplication()).getConfig().getUsername(), true);
    }
  }

  // hasNet is true when either wifi or mobile data is connected
  private void getNet() {
    ConnectivityManager conn =
      (ConnectivityManager) (getSystemService(Context.CONNECTIVITY_SERVICE));
    NetworkInfo wifi =
      conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    boolean net = wifi != null && wifi.isConnected();
    NetworkInfo gprs =
      conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    hasNet = gprs != null && gprs.isConnected() ? true : net;
  }

  /**
   * Shared loading dialog, assigned in initView and used by toTransmit and the request callbacks.
   */
  public Dialog dialog;

  @Override
  protected void onDestroy() {

    super.onDestroy();

  }
}
