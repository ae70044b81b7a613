/*
 * Runs the client side of the chat socket protocol: it opens and authenticates a session, pulls
 * incoming messages in sync rounds, and tracks outgoing messages until the server confirms them.
 * setConnection sends the conn packet and starts a heartbeat timer. dispatchMessages takes a JSON
 * array of server packets, maps each action to a public handler method and queues it on a shared
 * executor under lock, so handlers run one at a time. A sync round is msg-syn, then msg and gmsg
 * items collected into msgQueue with their highest levels, then msg-ack, which stores the queue
 * and answers msg-fin with those levels. Outgoing messages wait in pendingSends until a report
 * confirms them, and the heartbeat resends stale ones.
 */
package com.zennelio.miya.uitls.dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.bean.Auth;
import com.zennelio.miya.bean.ChatUserInfo;
import com.zennelio.miya.bean.Conn;
import com.zennelio.miya.bean.Friends;
import com.zennelio.miya.bean.GroupUsers;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.common.AppInfo;
import com.zennelio.miya.service.SystemService;
import com.zennelio.miya.sqlite.dbmanger.ChatUserInfoDBManager;
import com.zennelio.miya.sqlite.dbmanger.FriendsDBManager;
import com.zennelio.miya.sqlite.dbmanger.MsgDBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpRequestUtil;
import com.zennelio.miya.uitls.httputil.RequestExecutor;
import com.zennelio.miya.uitls.pojo.JsonUtil;
import com.zennelio.miya.voice.SocketClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatConnection
{
  /**
   * Handler methods keyed by their name, e.g. msg_ack; the map is filled once in the constructor
   * and only read after that.
   */
  private Map<String, Method> handlers = new HashMap();
  public MsgSerializer jsonCodec = new MsgSerializer();
  public MsgDBManager msgDb;
  public FriendsDBManager friendDb;
  private SocketClient connection;
  private boolean autoLogin;
  /**
   * Outgoing messages still waiting for confirmation, keyed by id string. cacheSendMsg adds them,
   * report_msg and set_gmsg remove them, report_auth and the heartbeat resend them, and
   * setConnection(…, true) clears them.
   */
  private Map<String, SendMsg> pendingSends = new ConcurrentHashMap();
  /**
   * Shared by MethodInvokeTask and setSynced; because it is reentrant, a handler that already
   * holds it can still call setSynced.
   */
  Lock lock = new ReentrantLock();
  private Timer heartbeatTimer;
  Context context;
  private UserDBManager userDb = null;
  private ChatUserInfoDBManager chatUserDb = null;
  /**
   * Counts consecutive failed heartbeat resends; a successful resend resets it, and so does
   * passing 10.
   */
  private int failCount = 0;

  /**
   * Messages received during the current sync round, held until msg_ack writes them out.
   */
  private ArrayList<SendMsg> msgQueue = new ArrayList();
  /**
   * Highest private-message level seen in this round; 0 means none, and then no msg entry goes
   * into the msg-fin levels.
   */
  private int maxLv = 0;
  /**
   * Highest level seen per group key, taken from the packet's lt field, in this round.
   */
  private Map<String, Integer> gmsgLv = new HashMap();
  /**
   * msg_ack sets this false when the server reports nothing remaining; a later msg_psh then starts
   * a new msg-syn.
   */
  private boolean synced = true;
  ApplicationUtil app;
  Config config;
  private Set<String> friendNames;

  public ChatConnection(Context contex)
  {
    this.context = contex;
    this.app = ((ApplicationUtil)contex.getApplicationContext());
    this.friendDb = this.app.getDBManager(FriendsDBManager.class);
    this.msgDb = this.app.getDBManager(MsgDBManager.class);
    this.chatUserDb = this.app.getDBManager(ChatUserInfoDBManager.class);
    // Server actions are dispatched by name to the public methods taking a single JSONObject.
    Method[] arrayOfMethod = getClass().getMethods();
    int i = arrayOfMethod.length;
    for (int j = 0; ; j++)
    {
      if (j >= i)
      {
        // Reached once every public method has been checked; friendNames and userDb are set only
        // on this exit path.
        this.friendNames = this.friendDb.listHasNames();
        this.userDb = this.app.getDBManager(UserDBManager.class);
        return;
      }
      Method localMethod = arrayOfMethod[j];
      Class[] arrayOfClass = localMethod.getParameterTypes();
      // Only methods with exactly one JSONObject parameter qualify; two such methods with the same
      // name would overwrite each other in the map.
      if ((arrayOfClass.length != 1) || (arrayOfClass[0] != JSONObject.class))
        continue;
      this.handlers.put(localMethod.getName(), localMethod);
    }
  }

  public final void disableAutoLogin()
  {
    this.autoLogin = false;
  }

  public final synchronized void setConnection(SocketClient socketClient, boolean paramBoolean)
  {
    // With true, every message still pending is marked with flag 3 in the database and dropped
    // from pendingSends before the new client is stored.
    if (paramBoolean)
    {
      this.msgDb.updateMsgSendFlat(new ArrayList(this.pendingSends.values()), "3");
      this.pendingSends.clear();
      Intent localIntent = new Intent("updatemsgok");
      this.context.sendBroadcast(localIntent);
    }
    this.connection = socketClient;
    if (socketClient != null)
    {
      int i = AppInfo.getVersionCode(this.context);
      // config is assigned only here, so conn, parseMsg and the other handlers that read it depend
      // on this call having run with a non-null client.
      this.config = this.app.getConfig();
      Conn localConn = new Conn();
      localConn.setAction("conn");
      // The session announces the configured username with an @android suffix, a fixed id of 1 and
      // the app's version code.
      localConn.setUser(this.config.getUsername() + "@android");
      localConn.setId("1");
      localConn.setVersion(String.valueOf(i));
      socketClient.sendWhenConnected(MsgSerializer.toJson(localConn));
      // Any earlier timer is cancelled so that only one heartbeat runs; the new one first fires
      // after 10 s and then every second.
      if (this.heartbeatTimer != null)
        this.heartbeatTimer.cancel();
      this.heartbeatTimer = new Timer();
      this.heartbeatTimer.schedule(new HeartbeatTask(), 10000L, 1000L);
      return;
    }
    if (this.heartbeatTimer != null)
      this.heartbeatTimer.cancel();
  }

  /**
   * Only a newly cached message gets its sendTime, so the heartbeat's six-second clock starts
   * here; the method returns false when the id is already pending.
   */
  public final boolean cacheSendMsg(SendMsg sendMsg)
  {
    boolean added = false;
    if (!pendingSends.containsKey(sendMsg.id))
    {
      sendMsg.sendTime = System.currentTimeMillis();
      this.pendingSends.put(sendMsg.id.toString(), sendMsg);
      added = true;
    }
    return added;
  }

  private SendMsg parseMsg(JSONObject jsonObject) throws JSONException
  {
    Integer id = jsonObject.getInt("id");
    String fr = jsonObject.getString("fr");
    SendMsg msg = new SendMsg();
    msg.fromid = fr;
    msg.msgid = id.toString();
    msg.action = jsonObject.getString("#");
    msg.text = jsonObject.getString("text");
    msg.toid = jsonObject.getString("to");
    msg.type = Integer.parseInt(jsonObject.getString("type"));
    // Type 2 messages get send flag 4; all other types get flag 2.
    if (msg.type == 2)
      msg.sendflag = "4";
    else
      msg.sendflag = "2";
    // For a private message sid is the other party: toid when the current user sent it, fromid
    // otherwise. Any other action is treated as a group message addressed to toid.
    if ("msg".equals(jsonObject.getString("#")))
    {
      if (config.getUsername().equals(msg.fromid))
        msg.sid = msg.toid;
      else
        msg.sid = msg.fromid;
    }
    else
      msg.gid = msg.toid;
    msg.userid = config.getUsername();
    try
    {
      // A missing or non-numeric t field falls back to the local clock.
      long l = Long.parseLong(jsonObject.getString("t"));
      msg.time = l;
    }
    catch (Exception e)
    {
      msg.time = System.currentTimeMillis();
    }
    return msg;
  }

  public final void msg(JSONObject jsonObject) throws JSONException
  {
    SendMsg msg = parseMsg(jsonObject);
    int lv = jsonObject.getInt("lv");
    // Only the highest level is kept, e.g. items with lv 5, 9 and 7 leave maxLv at 9 for the
    // msg-fin reply.
    if (lv > this.maxLv)
      this.maxLv = lv;
    msgQueue.add(msg);
  }

  public final void gmsg(JSONObject jsonObject) throws JSONException
  {
    SendMsg msg = parseMsg(jsonObject);
    int i = jsonObject.getInt("lv");
    String id = jsonObject.getString("lt");
    Integer num = gmsgLv.get(id);
    // Each group key keeps its own highest level, so two groups in one round report separately.
    if ((num == null) || (i > num))
      this.gmsgLv.put(id, Integer.valueOf(i));
    msgQueue.add(msg);
  }

  public final void msg_psh(JSONObject jsonObject)
  {
    // A push starts a new msg-syn only when the last ack reported nothing remaining. Setting
    // synced first stops further pushes from sending duplicate requests until the next ack.
    if (!this.synced)
    {
      setSynced(true);
      if (this.connection != null)
      {
        SocketClient localSocketClient = this.connection;
        String str = "{\"#\":\"msg-syn\"}";
        localSocketClient.sendWhenConnected(str);
      }
    }
  }

  public final void msg_ack(JSONObject jsonObject)
  {
    // Cleared first and set back only when remain is positive, so afterwards synced records
    // whether the server has more messages waiting.
    setSynced(false);
    new StringBuilder().append("ack: ").append(this.msgQueue.size());
    SystemService.noop();
    try
    {
      int i = jsonObject.getInt("remain");
      // Levels are merged into the server's own lv object when it has one, e.g. maxLv 37 and group
      // key g5 at 12 give msg:37 and g5:12 alongside any other keys the server sent.
      JSONObject localJSONObject = jsonObject.optJSONObject("lv");
      if (localJSONObject == null)
        localJSONObject = new JSONObject();
      int j = 0;
      if (this.maxLv > 0)
      {
        localJSONObject.put("msg", this.maxLv);
        j = 1;
      }
      for (String str : this.gmsgLv.keySet())
      {
        localJSONObject.put(str, this.gmsgLv.get(str));
        j = 1;
      }
      if (i > 0)
        setSynced(true);
      // Counters reset before the flush so the next round starts from zero.
      this.maxLv = 0;
      this.gmsgLv.clear();
      // With levels collected, the queue is flushed and msg-fin is sent. With none but more
      // remaining, another msg-syn is requested. Otherwise the round ends without a reply.
      if (j != 0)
      {
        new StringBuilder().append("synfin: ").append(this.msgQueue.size());
        SystemService.noop();
        flushMsgQueue(localJSONObject);
      }
      else if ((this.synced) && (this.connection != null))
      {
        SocketClient localSocketClient = this.connection;
        localSocketClient.sendWhenConnected("{\"#\":\"msg-syn\"}");
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    // Repeated after the try so that an exception inside it still leaves maxLv cleared.
    this.maxLv = 0;
  }

  private void flushMsgQueue(JSONObject paramJSONObject)
  {
    try
    {
      if (this.msgQueue.size() > 0)
      {
        // The cache and the broadcast are updated only when the batch insert reports success.
        if (this.msgDb.insertmsgs(this.msgQueue))
        {
          Iterator<SendMsg> localIterator = this.msgQueue.iterator();
          while (true)
          {
            if (!localIterator.hasNext())
            {
              // The broadcast gets a copy because the queue itself is cleared below.
              ArrayList<SendMsg> localArrayList = new ArrayList<SendMsg>(this.msgQueue);
              syncFriendNicknames(localArrayList);
              Intent localIntent = new Intent("insertmsgok");
              localIntent.putExtra("msglist", localArrayList);
              this.context.sendBroadcast(localIntent);
              break;
            }
            SendMsg localSendMsg = localIterator.next();
            String str = this.config.getUsername();
            // Messages sent by the current user are stored, but they are not added to the
            // recent-message cache.
            if (TextUtils.equals(str, localSendMsg.fromid))
              continue;
            LinkedList localLinkedList;
            // Private messages are cached per sender and group messages per group id (toid); other
            // actions are skipped.
            if (localSendMsg.action.equals("msg"))
            {
              if (!ApplicationUtil.containsSendMsgList(localSendMsg.fromid))
              {
                localLinkedList = new LinkedList();
                localLinkedList.add(localSendMsg);
              }
              else
              {
                localLinkedList = ApplicationUtil.getSendMsgList(localSendMsg.fromid);
                // A list already holding 10 is sorted with SendMsgComparator and its first element
                // dropped before the new one is added, so it stays at ten or fewer; a message
                // already present is not added twice.
                if (localLinkedList.size() >= 10)
                {
                  Collections.sort(localLinkedList, new SendMsgComparator());
                  localLinkedList.remove(0);
                }
                if (!localLinkedList.contains(localSendMsg))
                  localLinkedList.add(localSendMsg);
              }
              str = localSendMsg.fromid;
            }
            else
            {
              if (!localSendMsg.action.equals("gmsg"))
                continue;
              if (!ApplicationUtil.containsSendMsgList(localSendMsg.toid))
              {
                localLinkedList = new LinkedList();
                localLinkedList.add(localSendMsg);
              }
              else
              {
                localLinkedList = ApplicationUtil.getSendMsgList(localSendMsg.toid);
                if (localLinkedList.size() >= 10)
                {
                  Collections.sort(localLinkedList, new SendMsgComparator());
                  localLinkedList.remove(0);
                }
                if (!localLinkedList.contains(localSendMsg))
                  localLinkedList.add(localSendMsg);
              }
              str = localSendMsg.toid;
            }
            ApplicationUtil.putSendMsgList(str, localLinkedList);
          }
        }
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    // Cleared in every case, so each round starts with an empty queue.
    this.msgQueue.clear();
    try
    {
      // This one-second pause runs inside a handler, so the shared lock stays held and other
      // queued handlers wait for it.
      Thread.sleep(1000L);
    }
    catch (InterruptedException localInterruptedException)
    {
      localInterruptedException.printStackTrace();
    }
    if (this.connection != null)
    {
      String str = paramJSONObject.toString();
      if (str.length() == 0)
        str = "{}";
      if (str.length() > 0)
      {
        SocketClient localSocketClient = this.connection;
        localSocketClient.sendWhenConnected("{\"id\":\"\",\"#\":\"msg-fin\",\"lv\":" + str + "}");
      }
    }
  }

  public final void conn(JSONObject jsonObject)
  {
    // Answers the server's conn reply with the auth packet: stored password, device id and the
    // autoLogin flag, which report_auth sets and disableAutoLogin clears.
    Auth auth = new Auth();
    auth.setId("");
    auth.setAction("auth");
    auth.setPass(this.config.getPassword());
    auth.setSsl("");
    auth.setD(this.config.getDeviceId());
    auth.setAutoLogin(this.autoLogin);
    this.connection.sendWhenConnected(MsgSerializer.toJson(auth));
  }

  public final void auth(JSONObject jsonObject)
  {
    // Authentication failed: the session is marked unauthorized and dropped, and listeners get
    // loginautherror with an empty extra.
    this.connection.setAuthorized(false);
    this.connection = null;
    Intent localIntent = new Intent("loginautherror");
    String str = "";
    localIntent.putExtra("autherrorjson", str);
    this.context.sendBroadcast(localIntent);
  }

  public final void set_auth(JSONObject jsonObject)
  {
    // Re-runs setConnection on the current client with true: pending messages are marked with flag
    // 3, and a fresh conn packet and heartbeat timer follow.
    setConnection(this.connection, true);
  }

  public final void set_gmsg(JSONObject jsonObject) throws JSONException
  {
    // Removes the pending send with this id; OutOfGroup is broadcast with its group id only when
    // one was pending.
    SendMsg localSendMsg = this.pendingSends.remove(jsonObject.get("id"));
    if (localSendMsg != null)
    {
      Intent localIntent = new Intent("OutOfGroup");
      String str = localSendMsg.gid;
      localIntent.putExtra("groupids", str);
      this.context.sendBroadcast(localIntent);
    }
  }

  public final void report_auth(JSONObject jsonObject)
  {
    // Successful auth: autoLogin is enabled for later sessions, a sync round begins, and then
    // every pending message is resent.
    this.connection.setAuthorized(true);
    this.autoLogin = true;
    setSynced(true);
    this.connection.sendWhenConnected("{\"#\":\"msg-syn\"}");
    synchronized (this.pendingSends)
    {
      Object[] msgs = this.pendingSends.values().toArray();
      int length = msgs.length;
      for (int i = 0; i < length; i++)
      {
        SendMsg msg = (SendMsg)msgs[i];
        if (this.connection == null)
          break;
        // Resent messages stay in pendingSends until report_msg confirms them; only their flag and
        // the cached copy under toid change here.
        if (this.connection.sendWhenAuthorized(MsgSerializer.toJson(msg)))
        {
          msg.sendflag = "2";
          ApplicationUtil.updateSendMsg(msg.toid, msg);
        }
      }
      return;
    }
  }

  public final void report_msg(JSONObject jsonObject) throws JSONException
  {
    String id = jsonObject.getString("id");
    Long.valueOf(jsonObject.getLong("t"));
    // The confirmed id leaves pendingSends, so the heartbeat stops resending it; then its database
    // row gets send flag 2.
    this.pendingSends.remove(id);
    markMsgSent(id);
  }

  public final void markMsgSent(String paramString)
  {
    // chatsendok is broadcast only when the database update reports success.
    if (this.msgDb.updatemsg(paramString, "2", null))
    {
      Intent localIntent = new Intent("chatsendok");
      this.context.sendBroadcast(localIntent);
    }
  }

  public final void disconn(JSONObject jsonObject)
  {
    Log.i("=======", jsonObject.toString());
    // The socket is stopped and forgotten before ec is read. Only code 409 is broadcast as
    // disconn, and a missing ec is just logged.
    this.connection.stop();
    this.connection = null;
    try
    {
      int i = jsonObject.getInt("ec");
      if (409 == i)
      {
        Intent localIntent = new Intent("disconn");
        this.context.sendBroadcast(localIntent);
      }
      return;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }

  public final void ad(JSONObject paramJSONObject)
    throws JSONException
  {
    String title = paramJSONObject.getString("title");
    String str = paramJSONObject.getString("url");
    NotificationManager localNotificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification localNotification = new Notification();
    localNotification.icon = R.drawable.broadcast;
    localNotification.tickerText = title;
    localNotification.defaults = Notification.DEFAULT_SOUND;
    Intent localIntent = new Intent(this.context, WebActivity.class);
    Bundle localBundle = new Bundle();
    localBundle.putString("title", title);
    localBundle.putString("url", str);
    localBundle.putString("broadcase", Integer.toString(1341238328));
    localIntent.putExtras(localBundle);
    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent localPendingIntent = PendingIntent.getActivity(this.context, 0, localIntent, 0);
    localNotification.setLatestEventInfo(this.context, title, "", localPendingIntent);
    // The notification id is fixed, so each new ad replaces the previous one; tapping it opens
    // WebActivity with the ad's title and url.
    localNotificationManager.notify(1341238328, localNotification);
  }

  private void setSynced(boolean paramBoolean)
  {
    this.lock.lock();
    this.synced = paramBoolean;
    this.lock.unlock();
  }

  public final void report_gmsg(JSONObject jsonObject) throws JSONException
  {
    // Group confirmations take the same path as private ones.
    report_msg(jsonObject);
  }

  public final void notify_remind(JSONObject jsonObject) throws JSONException
  {
    this.context.sendBroadcast(new Intent("nofity_remind"));
  }

  public final void notify_gold(JSONObject jsonObject) throws JSONException
  {
    Log.i("加金币----->", jsonObject.toString());
    this.context.sendBroadcast(new Intent("nofity_gold"));
  }

  public final void notify_miya(JSONObject jsonObject) throws JSONException
  {
    this.context.sendBroadcast(new Intent("nofity_miya"));
  }

  public final void dispatchMessages(String msg)
  {
    try
    {
      JSONArray jsonArray = new JSONArray(msg);
      for (int i = 0; i < jsonArray.length(); i++)
      {
        JSONObject jsonObject = (JSONObject)jsonArray.get(i);
        String action = jsonObject.getString("#");
        Method method;
        // Action names map to methods with '-' turned into '_'. report, set and notify also append
        // the packet's type, e.g. # report with type msg calls report_msg, and # msg-ack calls
        // msg_ack.
        if ((!"report".equals(action)) && (!"set".equals(action)) && (!"notify".equals(action)))
          method = this.handlers.get(action.replace('-', '_'));
        else
          method = this.handlers.get(action + "_" + jsonObject.getString("type").replace('-', '_'));
        invokeHandler(method, jsonObject);
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      SystemService.noop();
    }
  }

  private void invokeHandler(Method paramMethod, JSONObject paramJSONObject)
  {
    if (paramMethod == null)
    {
      // Actions with no matching handler are only logged.
      String str = paramJSONObject.toString();
      Log.i("msg-error", str);
    }
    else
    {
      // Each handler runs on the shared RequestExecutor inside MethodInvokeTask, which holds lock
      // for the whole call.
      Runnable localRunnable = new MethodInvokeTask(this, paramMethod, paramJSONObject);
      RequestExecutor.getExecutor().execute(localRunnable);
    }
  }

  private void syncFriendNicknames(ArrayList<SendMsg> paramArrayList)
  {
    String str = this.config.getUsername();
    // Falls back to the stored user's miyaid when the configured username is empty.
    if (TextUtils.isEmpty(str))
      str = this.userDb.getUser().getMiyaid();
    long l = this.friendDb.insertfriendlistMsg(paramArrayList, str);
    // Nothing more happens unless the insert returns a positive count.
    if (l > 0L)
    {
      List<Friends> localList = this.friendDb.getFriends(str, true);
      Iterator<Friends> localIterator = localList.iterator();
      while (localIterator.hasNext())
      {
        Friends localFriends = localIterator.next();
        ChatUserInfo localChatUserInfo;
        // A private chat with no nickname is filled from the local cache (type 0) first; only on a
        // miss is the server asked, and its answer is then cached.
        if (("msg".equals(localFriends.action)) && (localFriends.nickname == null))
        {
          try
          {
            localChatUserInfo = this.chatUserDb.getChatUserInfo(localFriends.miyaid, 0);
            if (localChatUserInfo != null)
            {
              localFriends.nickname = localChatUserInfo.nickName;
              localFriends.pic = localChatUserInfo.userPic;
              this.friendDb.update(localFriends);
              continue;
            }
            Users localUsers = fetchUserInfo(localFriends.miyaid);
            if (localUsers != null)
            {
              localFriends.nickname = localUsers.getNickname();
              localFriends.pic = localUsers.getPic();
              this.friendDb.update(localFriends);
              ChatUserInfo info = new ChatUserInfo();
              info.miyaid = localFriends.miyaid;
              info.nickName = localFriends.nickname;
              info.userPic = localFriends.pic;
              info.type = 0;
              this.chatUserDb.saveChatUserInfo(info, 0);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          continue;
        }
        // Group chats do the same with the group id and cache type 1.
        if ((!"gmsg".equals(localFriends.action)) || (localFriends.nickname != null))
          continue;
        try
        {
          localChatUserInfo = this.chatUserDb.getChatUserInfo(localFriends.groupid, 1);
          if (localChatUserInfo != null)
          {
            localFriends.nickname = localChatUserInfo.nickName;
            localFriends.pic = localChatUserInfo.userPic;
            this.friendDb.update(localFriends);
            continue;
          }
          GroupUsers localGroupUsers = fetchGroupInfo(localFriends.groupid);
          if (localGroupUsers == null)
            continue;
          localFriends.nickname = localGroupUsers.getGroupname();
          localFriends.pic = localGroupUsers.getPic();
          this.friendDb.update(localFriends);
          ChatUserInfo info = new ChatUserInfo();
          info.miyaid = localGroupUsers.getGroupids();
          info.nickName = localGroupUsers.getGroupname();
          info.userPic = localGroupUsers.getPic();
          info.type = 1;
          this.chatUserDb.saveChatUserInfo(info, 1);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (localList.size() > 0)
      {
        // First chat entry (private or group) in the list, if any.
        Friends localFriends = null;
        localIterator = localList.iterator();
        while (localIterator.hasNext())
        {
          Friends candidate = localIterator.next();
          if (("msg".equals(candidate.action)) || ("gmsg".equals(candidate.action)))
          {
            localFriends = candidate;
            break;
          }
        }
        // Only the first private or group entry is broadcast, and only when its count is above
        // zero.
        if ((localFriends != null) && (Integer.parseInt(localFriends.count) > 0))
        {
          Intent localIntent = new Intent("updateuserinfook");
          localIntent.putExtra("Friends", localFriends);
          this.context.sendBroadcast(localIntent);
        }
      }
    }
  }

  private Users fetchUserInfo(String id)
  {
    String str1 = "http://web.example/front/user/baseinfo.htm";
    // Blocking network call on the handler thread; it returns null when there is no response or
    // the response doesn't parse.
    String responseString = HttpRequestUtil.post(str1, new UserInfoRequest(this, this.context, id, id));
    if (responseString != null)
      try
      {
        Class<Users> classOfT = Users.class;
        Users users = JsonUtil.fromJson(responseString, classOfT);
        return users;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    return null;
  }

  private GroupUsers fetchGroupInfo(String id)
  {
    String str1 = "http://web.example/front/group/baseinfo.htm";
    String responseString = HttpRequestUtil.post(str1, new GroupInfoRequest(this, this.context, id, id));
    // Stays null when there is no response or the JSON is bad.
    GroupUsers localGroupUsers = null;
    if (responseString != null)
      try
      {
        JSONObject localJSONObject = new JSONObject(responseString);
        Class<GroupUsers> classOfT = GroupUsers.class;
        localGroupUsers = JsonUtil.fromJson(localJSONObject, classOfT);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    return localGroupUsers;
  }

  // Resends pending messages that have waited more than six seconds.
  private final class HeartbeatTask extends TimerTask
  {
    private HeartbeatTask()
    {
    }

    public final void run()
    {
      try
      {
        if (ChatConnection.this.connection != null)
        {
          long l = System.currentTimeMillis();
          // Resends happen only while the client reports itself online.
          if (ChatConnection.this.connection.isOnline())
          {
            Object[] arrayOfObject = ChatConnection.this.pendingSends.values().toArray();
            int j = arrayOfObject.length;
            for (int i = 0; i < j; i++)
            {
              SendMsg localSendMsg = (SendMsg)arrayOfObject[i];
              if (ChatConnection.this.connection == null)
                return;
              // E.g. a message cached at 0 ms is resent on a tick at 6500 ms, which restamps it,
              // so the next resend waits until after 12500 ms.
              if (l - localSendMsg.sendTime <= 6000L)
                continue;
              // The first failed send ends this tick and increments failCount; the remaining
              // messages wait for the next tick.
              if (!ChatConnection.this.connection.sendWhenAuthorized(MsgSerializer.toJson(localSendMsg)))
              {
                ChatConnection.this.failCount = (1 + ChatConnection.this.failCount);
                return;
              }
              ChatConnection.this.failCount = 0;
              localSendMsg.sendTime = l;
            }
            if (ChatConnection.this.failCount > 10)
              ChatConnection.this.failCount = 0;
          }
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
}
