/*
 * Turns a list of SendMsg records into chat list rows for ChatDetailActivity. getItemViewType maps
 * each message's numeric type and sender to a row kind, and getView inflates or recycles the
 * matching layout. It binds text, voice, pictures or JSON cards, then fills the time header,
 * avatar, name and send-state icon. Each row's ChatViewHolder sits on the row's root view as its
 * tag, where the listeners and the download handler read it back to find the sender or the
 * picture's state. Long presses go through ItemMenu, which asks getMenuItems for labels and
 * reports the chosen index to onItemClick. The list passed to the constructor is held by
 * reference, so deletions here change the caller's list directly.
 */
package com.zennelio.miya.adapter;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennelio.miya.activity.ChatDetailActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.WebActivity;
import com.zennelio.miya.activity.chat.HtmlText;
import com.zennelio.miya.activity.chat.ShowTextActivity;
import com.zennelio.miya.activity.commbook.PhoneBookActivity;
import com.zennelio.miya.activity.group.OpenQun;
import com.zennelio.miya.activity.help.HelpDetailsActivity;
import com.zennelio.miya.activity.image.ImagePagerActivity;
import com.zennelio.miya.activity.mama.MumDetailsActivity;
import com.zennelio.miya.activity.mi.GoodsDetailActivity;
import com.zennelio.miya.activity.mi.ShowTaskRuleActivity;
import com.zennelio.miya.activity.my.Discover_MyHome;
import com.zennelio.miya.activity.my.MySettingActivity;
import com.zennelio.miya.activity.report.Report;
import com.zennelio.miya.activity.todayview.JinJieView;
import com.zennelio.miya.activity.todayview.KnowledgeView;
import com.zennelio.miya.bean.ChatUserInfo;
import com.zennelio.miya.bean.DataMsgClick;
import com.zennelio.miya.bean.DataStructure;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.helper.StatusResourceGetter;
import com.zennelio.miya.helper.VoicePlayListener;
import com.zennelio.miya.myview.ItemMenu;
import com.zennelio.miya.uitls.ActivityAnimUtil;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.FeatureFlags;
import com.zennelio.miya.uitls.FileUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.download.VoiceDownloader;
import com.zennelio.miya.uitls.emoji.EmojiUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 聊天消息适配器
 */
public final class ChatMessageAdapter extends BaseAdapter implements
		ItemMenu.ItemMenuCallback {
	/** 数据 */
	private ArrayList<SendMsg> messages;
	/** 上下文Activity对象 */
	private ChatDetailActivity activity;
	/** Layout解析用对象 */
	private LayoutInflater inflater;
	/** 自己身份信息 */
	private Users user;
	/** 文本信息感叹号重发按钮监听器 */
	private ChatResendClickListener resendListener = new ChatResendClickListener();
	/** 头像点击监听器 */
	private ChatProfileClickListener profileListener = new ChatProfileClickListener();
	/** 文本内容双击监听器 */
	private ChatTextDoubleTapListener doubleTapListener = new ChatTextDoubleTapListener();
	/** 图像缓存器 */
	private ImageUtils fileCache;
	/** 菜单辅助工具类 */
	private ItemMenu menuHelper;
	/** 语音播放监听器 */
	private VoicePlayListener fileHelper;
	/** 消息下载用Handler */
	private ChatDownloadHandler downloadHandler;

	/**
	 * Display options for avatars: user_pic is the placeholder for loading, empty and failed URIs,
	 * and RoundedBitmapDisplayer(200) rounds the corners.
	 */
	private DisplayImageOptions options;

	/**
	 * Display options for chat pictures and card images, with img_default as the placeholder and
	 * no rounding.
	 */
	private DisplayImageOptions bg;

	/**
	 * Emoji loader handed to DensityUtil.setRichText whenever text or card content is bound.
	 */
	private EmojiLoader textParser;

	/**
	 * Shared loader taken from the application singleton in the constructor; every image in a row
	 * is displayed through it.
	 */
	private ImageLoader imageLoader = null;

	/**
	 * 构造器
	 * 
	 * @param activity
	 *            上下文Activity对象
	 * @param msgs
	 *            数据
	 */
	public ChatMessageAdapter(ChatDetailActivity activity, EmojiLoader parser, Users users,
			ArrayList<SendMsg> msgs) {
		super();
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		fileCache = activity.getMyApplication().getCacheHelper();
		this.user = users;
		messages = msgs;
		// ItemMenu is built on the activity's list view with this adapter as its callback, so long
		// presses lead back to getMenuItems and onItemClick.
		menuHelper = new ItemMenu(activity.listView, this, activity);
		fileHelper = new VoicePlayListener(activity);
		textParser = parser;
		downloadHandler = new ChatDownloadHandler();
		imageLoader = ((ApplicationUtil) ApplicationUtil.getInstance()).getImageLoader();
		// RGB_565 stores two bytes per pixel instead of four, which halves bitmap memory; EXACTLY
		// scales the decoded image to the target view size.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_pic).showImageForEmptyUri(R.drawable.user_pic).showImageOnFail(R.drawable.user_pic)
		.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(200)).build();
		
		bg = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_default).showImageForEmptyUri(R.drawable.img_default)
		.showImageOnFail(R.drawable.img_default).cacheInMemory(true).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the list view shows no rows instead of failing.
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int arg0) {
		return messages.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids are not stable across insertions or deletions.
		return arg0;
	}

	@Override
	public int getViewTypeCount() {
		// Nineteen kinds cover the values 0 to 18 that getItemViewType can produce: message types
		// 1 to 9 for others and the same types plus 10 for the user's own messages.
		return 19;
	}

	@Override
	public int getItemViewType(int position) {
		SendMsg msg = messages.get(position);
		// Message types start at 1, so type 1 (text) becomes 0. Messages whose fromid equals the
		// user's miyaid are shifted by 10, so an own picture (type 3) becomes 12.
		int type = msg.type - 1; // 0,1,2,3,4...
		if (user.getMiyaid() != null && user.getMiyaid().equals(msg.fromid)) {
			type += 10; // 右
		}

		// Any type outside 0 to 18 becomes -1, which getView sends to the default branch and the
		// chat_error layout. For example, an own type 10 message gives 19.
		if (type < 0 || type > 18) {
			type = -1;
		}
		// A received text whose body starts with that fixed web address and ends in ".zip" is
		// drawn with the received-picture layout (kind 2) instead of as text.
		if (type == 0 && msg.text.startsWith("http://web.chatapp.example/")
				&& msg.text.endsWith(".zip")) {
			return 2;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// In every case below, a null convertView means a new layout is inflated and a holder is
		// created and tagged onto it. Otherwise the holder is read back from the recycled view's
		// tag, which works only because the list view recycles views by kind.
		int type = getItemViewType(position);
		View view = null;
		ChatViewHolder vh = null;
		switch (type) {
		case 0: // 对方文本
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_other_text, parent,
						false);
				vh = createHolder(view, false);
				vh.contentText = (TextView) view.findViewById(R.id.chattext);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg msg = messages.get(position);
			// Emoji codes in the text are converted by EmojiUtil before the rich-text binding
			// applies the emoji loader and status resources.
			String msgtxt = EmojiUtil.parse(msg.text);
		 
			DensityUtil.setRichText((ApplicationUtil) activity.getApplication(),
					textParser, vh.contentText, msgtxt,
					new StatusResourceGetter(activity));
			// The position is stored on the text view so the double-tap listener and ItemMenu can
			// find the message again.
			vh.contentText.setTag(position);
			vh.contentText.setOnClickListener(doubleTapListener);
			vh.contentText.setOnLongClickListener(menuHelper);
			break;
		case 1: // 语音
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_other_voice, parent,
						false);
				vh = createHolder(view, false);
				vh.voiceLayout = (RelativeLayout) view.findViewById(R.id.voice_layout);
				vh.view= view.findViewById(R.id.voice_read);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg msgx = messages.get(position);
			String isread = msgx.sendflag;
			// The voice_read marker is shown only when sendflag is "4" and is hidden otherwise, so
			// a recycled row does not keep the previous message's marker.
			if("4".equals(isread)){
				vh.view.setVisibility(View.VISIBLE);
			}else{
				vh.view.setVisibility(View.GONE);
			}
			// playVoice either starts a download of the voice file or makes the layout clickable
			// for playback, then registers it for the long-press menu.
			playVoice(vh.voiceLayout, msgx, position);
			break;
		case 2: // 图片
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_other_pic, parent,
						false);
				vh = createHolder(view, false);
				vh.picture = (ImageView) view.findViewById(R.id.imgphoto);
				vh.progressText = (TextView) view.findViewById(R.id.progress);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg data = messages.get(position);
			String imgPath = data.text;
			loadPicture(vh, imgPath);
			// A new listener is made on each bind because it stores the position, and a recycled
			// view must not keep an old one.
			ChatPhotoClickListener listener = new ChatPhotoClickListener();
			listener.position = position;
			vh.picture.setOnClickListener(listener);
			menuHelper.attach(vh.picture, position);
			break;
		case 3: // 富文本信息
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_other_text, parent,
						false);
				vh = createHolder(view, false);
				vh.contentText = (TextView) view.findViewById(R.id.chattext);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg msg3 = messages.get(position);
			new HtmlText(vh.contentText, msg3.text);
			vh.contentText.setTag(position);
			vh.contentText.setOnClickListener(doubleTapListener);
			vh.contentText.setOnLongClickListener(menuHelper);
			break;

		case 8: // 自定义格式
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_other_url_layout,
						parent, false);
				// Passing true makes createHolder look up sendflag and mymessagetime rather than
				// username, so the name view is found separately below.
				vh = createHolder(view, true);
				vh.contentText = (TextView) view.findViewById(R.id.content);
				vh.avatar = (ImageView) view.findViewById(R.id.mypic);
				vh.picture = (ImageView) view.findViewById(R.id.image_view);
				vh.infoLayout = (LinearLayout) view
						.findViewById(R.id.chat_info);
				vh.titleText = (TextView) view.findViewById(R.id.title);
				vh.userName = (TextView) view.findViewById(R.id.username);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg msg9 = messages.get(position);
			// The message body is a JSON card. If parsing gives null, none of the card views are
			// bound on this pass.
			DataStructure ds = JsonUtil.fromJson(
					msg9.text, DataStructure.class);
			if (ds != null) {
				// A type 7 card with a non-empty title shows the title and limits the content to
				// two lines.
				if (7 == ds.type && !TextUtils.isEmpty(ds.title)) {
					vh.titleText.setVisibility(View.VISIBLE);
					String title = EmojiUtil.parse(ds.title.replace(
							"\\n", "\n").replaceAll("[\n]{2,}", "\n"));
					vh.titleText.setText(title);
					vh.contentText.setLines(2);
				} else {
					// The else branch undoes the two-line limit and the visible title, which a
					// recycled card view may still carry from a type 7 card.
					vh.titleText.setVisibility(View.GONE);
					vh.contentText.setMinLines(0);
					vh.contentText.setMaxLines(Integer.MAX_VALUE);
				}
				imageLoader.displayImage(ds.pic, vh.picture, 
						bg);
				// Literal backslash-n sequences become real newlines and runs of blank lines
				// collapse. For example, "a\\n\\nb" becomes "a\n\nb" and then "a\nb".
				String content = EmojiUtil.parse(ds.content.replace(
						"\\n", "\n").replaceAll("[\n]{2,}", "\n"));
				
				DensityUtil.setRichText((ApplicationUtil) activity
						.getApplication(), textParser, vh.contentText, content,
						new StatusResourceGetter(activity));
				// Both the info block and the content text open the card's target, and both carry
				// the position for the long-press menu.
				vh.infoLayout
						.setOnClickListener(new ChatContentClickListener(
								ds));
				vh.contentText
						.setOnClickListener(new ChatContentClickListener(
								ds));
				vh.contentText.setTag(position);
				vh.infoLayout.setTag(position);
				vh.contentText.setOnLongClickListener(menuHelper);
				vh.infoLayout.setOnLongClickListener(menuHelper);
			}
			break;
		case 9:
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_system, parent, false);
				vh = new ChatViewHolder();
				vh = createHolder(view, true);
				vh.contentText = (TextView) view.findViewById(R.id.chattext);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg msg4 = messages.get(position);
			// System rows parse their body as DataMsgClick; msgContent is shown on a background
			// faded to alpha 100 of 255.
			DataMsgClick dmc = JsonUtil.fromJson(
					msg4.text, DataMsgClick.class);
			if (dmc != null) {
				vh.contentText.setText(dmc.msgContent);
				vh.contentText.getBackground().setAlpha(100);
				// A type 1 system message hides the chat input through the activity, sets the
				// friend's phone field to "1" and saves it. This runs on every bind of the row,
				// not once.
				if (1 == dmc.type) {
					activity.setChatGone();
					activity.friend.phone = "1";
					activity.friendsDBManager.update1(activity.friend);
				}
			}

			break;
		case 10: // 自己文本
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_self_text, parent,
						false);
				vh = new ChatViewHolder();
				vh = createHolder(view, true);
				vh.contentText = (TextView) view
						.findViewById(R.id.mychattext);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg msg6 = messages.get(position);
			DensityUtil.setRichText((ApplicationUtil) activity
					.getApplication(), textParser, vh.contentText,
					EmojiUtil.parse(msg6.text),
					new StatusResourceGetter(activity));
			vh.contentText.setTag(position);
			vh.contentText.setOnClickListener(doubleTapListener);
			vh.contentText.setOnLongClickListener(menuHelper);

			break;
		case 11: // 自己语音
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_self_voice, parent,
						false);
				vh = createHolder(view, true);
				vh.voiceLayout = (RelativeLayout) view
						.findViewById(R.id.voice_layout);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}

			SendMsg msg7 = messages.get(position);
			playVoice(vh.voiceLayout, msg7, position);
			vh.myMessageTime.setTag(msg7);
			break;
		case 12: // 自己图片
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_self_pic, parent,
						false);
				vh = createHolder(view, true);
				vh.picture = (ImageView) view.findViewById(R.id.myimgphoto);
				vh.progressText = (TextView) view.findViewById(R.id.progress);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg data2 = messages.get(position);
			String imgPath2 = data2.text;
			// Marks the picture as loaded, so a click opens the image pager; loadPicture sets the
			// same value.
			vh.sendState = 1;
			loadPicture(vh, imgPath2);
			ChatPhotoClickListener listener2 = new ChatPhotoClickListener();
			listener2.position = position;
			vh.picture.setOnClickListener(listener2);
			menuHelper.attach(vh.picture, position);
			// 无break，继续执行case 13
		case 13: // 自己富文本
			// Case 12 has no break, so an own picture continues here. Because view is already set,
			// the inflate branch is skipped and the holder is taken from the view's tag.
			if (view == null) {
				view = convertView;
			}
			if (view == null) {
				view = inflater.inflate(R.layout.chat_self_text, parent,
						false);
				vh = new ChatViewHolder();
				vh = createHolder(view, true);
				vh.contentText = (TextView) view.findViewById(R.id.mychattext);
			} else {
				vh = (ChatViewHolder) view.getTag();
			}
			SendMsg msg5 = messages.get(position);
			new HtmlText(vh.contentText, msg5.text);
			break;
		case 18: // 自己自定义消息
			// Own cards are bound like received cards (kind 8), except that the content's line
			// count is left unchanged and there is no separate user name.
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_self_url_layout,
						parent, false);
				vh = createHolder(view, true);
				vh.contentText = (TextView) view.findViewById(R.id.content);
				vh.avatar = (ImageView) view.findViewById(R.id.mypic);
				vh.picture = (ImageView) view.findViewById(R.id.image_view);
				vh.infoLayout = (LinearLayout) view
						.findViewById(R.id.chat_info);
				vh.titleText = (TextView) view.findViewById(R.id.title);
			} else {
				view = convertView;
				vh = (ChatViewHolder) view.getTag();
			}
			
			SendMsg msg2 = messages.get(position);
			DataStructure ds2 = JsonUtil.fromJson(
					msg2.text, DataStructure.class);
			if (ds2 != null) {
				if (7 == ds2.type && !TextUtils.isEmpty(ds2.title)) {
					vh.titleText.setVisibility(View.VISIBLE);
					String title = EmojiUtil.parse(ds2.title.replace(
							"\\n", "\n").replaceAll("[\n]{2,}", "\n"));
					vh.titleText.setText(title);
				} else {
					vh.titleText.setVisibility(View.GONE);
				}
				imageLoader.displayImage(ds2.pic, vh.picture, 
						bg);
				String content = EmojiUtil.parse(ds2.content.replace(
						"\\n", "\n").replaceAll("[\n]{2,}", "\n"));
				
				DensityUtil.setRichText((ApplicationUtil) activity
						.getApplication(), textParser, vh.contentText, content,
						new StatusResourceGetter(activity));
				vh.infoLayout
						.setOnClickListener(new ChatContentClickListener(
								ds2));
				vh.contentText
						.setOnClickListener(new ChatContentClickListener(
								ds2));
				vh.contentText.setTag(position);
				vh.infoLayout.setTag(position);
				vh.contentText.setOnLongClickListener(menuHelper);
				vh.infoLayout.setOnLongClickListener(menuHelper);
			}
			break;
		default:
			if (convertView == null) {
				view = inflater.inflate(R.layout.chat_error, parent, false);
			} else {
				view = convertView;
			}
			return view;// 未知类型显示错误布局
		}

		// Shared binding for every known kind: the sender id goes into the holder so the avatar
		// click can tell the user's own profile from someone else's.
		SendMsg data = messages.get(position);
		ChatViewHolder holder = (ChatViewHolder) view.getTag();
		holder.fromId = data.fromid;
		TextView timeText = holder.timeText;
		long time = data.time;
		// A time header is shown on the first row and whenever more than 60000 ms (one minute)
		// passed since the previous message. For example, 10:00:00 followed by 10:01:30 is 90000
		// ms apart, so the header is shown.
		if (position == 0) {
			timeText.setText(formatTime(time));
			timeText.setVisibility(View.VISIBLE);
		} else {
			SendMsg lastData = messages.get(position - 1);
			long lastTime = lastData.time;
			if (time - lastTime > 60000) {
				timeText.setText(formatTime(time));
				timeText.setVisibility(View.VISIBLE);
			} else {
				timeText.setVisibility(View.GONE);
			}
		}
		// Type 10 messages, the system rows, skip the avatar, name and send-state binding.
		if (10 != data.type) {
			TextView nameView = holder.userName == null ? null : holder.userName;
			ImageView imgView = holder.avatar;
			try {
				ChatUserInfo cui = null;
				// The activity is asked for sender details only when the message lacks a nickname
				// or picture. If it returns null, the message's own fields are used even when
				// empty.
				if(TextUtils.isEmpty(data.nickName)||TextUtils.isEmpty(data.userPic)){
					cui = activity.getUserInfo(data.fromid,data,nameView,imgView);
				}
				String userNameText = null;
				String imgUrl = null;
				if(cui != null){
					userNameText = cui.nickName;
					imgUrl = cui.userPic;
				}else{
					userNameText = data.nickName;
					imgUrl = data.userPic;
				}
				// The avatar is tagged with its URL, so the profile listener must climb to a
				// parent to find the holder.
				imgView.setTag(imgUrl);
				if(nameView!=null && !TextUtils.isEmpty(userNameText)){
					nameView.setText(userNameText);
					nameView.setTag(data.fromid);
				}
				imageLoader.displayImage(imgUrl, imgView,
						options);
				imgView.setOnClickListener(profileListener);
				// In group chats, a long press on another member's avatar passes a Users with the
				// nickname prefixed by "@" to the activity's setNickName.
				if("gmsg".equals(data.getAction())&&!user.getMiyaid().equals(data.getFromid())){
					Users users = new Users();
					users.setMiyaid(data.getFromid());
					users.setNickname("@"+userNameText);
					imgView.setOnLongClickListener(new ChatNickNameLongClickListener(users));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only holders built with isRight set have a sendFlag view, and the icon is updated
			// only for messages the user sent.
			if (null != holder.sendFlag) {
				if (user.getMiyaid().equals(data.fromid)) {
					ImageView flagView = holder.sendFlag;
					// sendflag is parsed as an integer: 1 shows an animated spinner, 2 hides the
					// icon, 3 shows a resend button, and other values leave the icon unchanged.
					int flag = Integer.parseInt(data.sendflag);
					switch (flag) {
					case 1: // 发送中
						flagView.setImageResource(R.drawable.progress_round);
						AnimationDrawable loading = (AnimationDrawable) flagView
								.getDrawable();
						loading.start();
						flagView.setVisibility(View.VISIBLE);
						// A pending text message is handed to the chat service from here only
						// while its sendTime is still 0.
						if (data.type == 1 && data.sendTime == 0) {
							// 消息发送操作
							((ApplicationUtil) activity.getApplication())
									.getChatService().send(data);
						}

						break;
					case 2: // 已发送
						flagView.setVisibility(View.GONE);
						break;
					// The resend icon is tagged with the position so ChatResendClickListener can
					// find the message.
					case 3: // 重发
						flagView.setVisibility(View.VISIBLE);
						flagView.setImageResource(R.drawable.re_send);
						flagView.setTag(position);
						flagView.setOnClickListener(resendListener);
						break;
					default:
						break;
					}
				}
			}
		}
		return view;
	}

	/** 将毫秒转换成时间 */
	private static String formatTime(long time) {
		// Today's date and yesterday's date are captured before the calendar is moved to the
		// message time. Yesterday is computed with Calendar.add, so month and year boundaries roll
		// correctly.
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH) + 1;
		int currendDay = calendar.get(Calendar.DAY_OF_MONTH);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		calendar.setTimeInMillis(time);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		StringBuilder buf = new StringBuilder();
		// Today gives only the clock, yesterday gives "昨天" plus the clock, and any other day gives
		// month, day and clock with no year. For example, March 5 at 09:07 gives "3月5日 上午09:07".
		if (year == currentYear && month == currentMonth
				&& day == currendDay) { // 同年、月、日
			buf.append(formatClock(hour, minute));
		} else if (year == yesterday.get(Calendar.YEAR)
				&& month == yesterday.get(Calendar.MONTH) + 1
				&& day == yesterday.get(Calendar.DAY_OF_MONTH)) { // 昨天
			buf.append("昨天");
			buf.append(formatClock(hour, minute));
		} else { // 其他日期
			buf.append(month).append("月").append(day).append("日 ")
					.append(formatClock(hour, minute));
		}
		return buf.toString();
	}

	/** 格式化时分 */
	private static String formatClock(int hour, int minute) {
		StringBuilder builder = new StringBuilder();
		// The hour stays in 24-hour form and gets a morning or afternoon prefix. For example,
		// 14:05 gives "下午14:05" and 9:07 gives "上午09:07".
		builder.append(hour < 12 ? "上午" : "下午");
		builder.append(padTwoDigits(hour)).append(":")
				.append(padTwoDigits(minute));
		return builder.toString();
	}

	/** 不足两位的补0 */
	private static String padTwoDigits(int number) {
		// Pads single digits only: 7 becomes "07" and 12 stays "12".
		return number < 10 ? "0" + number : "" + number;
	}

	/** 创建Holder */
	private static ChatViewHolder createHolder(View view, boolean isRight) {
		// Left-side (received) layouts get the username and othermessagetime views, and right-side
		// layouts get sendflag and mymessagetime. Views missing from a layout stay null.
		ChatViewHolder holder = new ChatViewHolder();
		holder.timeText = (TextView) view.findViewById(R.id.time);
		holder.avatar = (ImageView) view.findViewById(R.id.mypic);
		if (isRight) {
			holder.sendFlag = (ImageView) view.findViewById(R.id.sendflag);
			holder.myMessageTime = (TextView) view
					.findViewById(R.id.mymessagetime);
		} else {
			holder.userName = (TextView) view.findViewById(R.id.username);
			holder.otherMessageTime = (TextView) view
					.findViewById(R.id.othermessagetime);
		}
		// Storing the holder as the root's tag is what getView, the profile listener and the photo
		// listener rely on to read it back.
		view.setTag(holder);
		return holder;
	}

	private void playVoice(RelativeLayout voice, SendMsg msgx, final int position) {
		// The local copy lives in the chat voice storage folder under the last path segment of the
		// message text. For example, text ending in "/v1.amr" maps to "<voice dir>/v1.amr".
		StringBuffer path = new StringBuffer();
		File file2 = activity.getMyApplication().getStorageDir(
				"miya/chat/voice");
		path.append(file2.getAbsolutePath()).append("/");
		path.append(msgx.text.substring(msgx.text.lastIndexOf("/") + 1,
				msgx.text.length()));
		File file = new File(path.toString());
		// createNewFile leaves an empty file when none existed, so the zero-length check below
		// still sends that case to the download. If creation fails, a storage-full toast is shown
		// and the row gets no click or menu binding.
		file.getParentFile().mkdirs();
		try {
			file.createNewFile();
		} catch (IOException e) {
			Toast.makeText(activity, "存储空间不足", Toast.LENGTH_SHORT).show();
			return;
		}
		voice.setTag(msgx);
		// A missing or empty file starts a VoiceDownloader, which is given the activity's handler,
		// the remote address, the local path, the layout and the playback listener. An existing
		// file makes the layout play directly on click.
		if (!file.exists() || file.length() == 0) {
			new VoiceDownloader(activity.mhandler, msgx.text, path.toString(),
					voice, fileHelper);
		} else {
			voice.setOnClickListener(fileHelper);
		}
		menuHelper.attach(voice, position);

	}

	/** 加载图片 */
	private void loadPicture(final ChatViewHolder holder,
			final String imgPathUrl) {
		// The URL is kept as the picture's tag and the state is set to loaded before the image
		// loader fills the view with img_default as the placeholder.
		holder.picture.setTag(imgPathUrl);
		holder.sendState = 1;
		holder.progressText.setVisibility(View.GONE);
		imageLoader.displayImage(imgPathUrl, holder.picture, 
				bg);
	}

	/** 菜单项点击处理 */
	@Override
	public void onItemClick(int menuName, int selectMsgIndex) {
		// selectMsgIndex is a list position and menuName is the index of the chosen label in the
		// array from getMenuItems. Indices are read against those arrays, so both methods must
		// change together.
		if (selectMsgIndex < messages.size()) {
			SendMsg sendMsg = messages.get(selectMsgIndex);
			switch (menuName) {
			case 0: // 删除
				activity.getMyApplication();
				// Deletion removes the message from the application's pending-send store, the
				// database (by id) and this list, then refreshes the view and hides the menu.
				if (ApplicationUtil.hasSendMsgs(sendMsg.toid)) {
					activity.getMyApplication();
					ApplicationUtil.removeSendMsg(sendMsg.toid, sendMsg);
				}
				activity.msgDBManager.delmsg(sendMsg.id.toString());
				messages.remove(sendMsg);
				notifyDataSetChanged();
				menuHelper.hidden();
				// The local file is deleted too: an image the user sent keeps its local path in
				// text. A voice message the user sent uses text as the path, while a received
				// voice maps to the cached file, the same way as in playVoice.
				if (3 == sendMsg.type
						&& activity.users.getMiyaid().equals(sendMsg.fromid)) {
					try {
						File file = new File(sendMsg.text);
						if (file.exists()) {
							FileUtil.deleteFile(file);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (2 == sendMsg.type) {
					String path = sendMsg.text;
					if (!activity.users.getMiyaid().equals(sendMsg.fromid)) { // 对方发过来的语音
						int index = sendMsg.text.lastIndexOf('/');
						StringBuilder sb = new StringBuilder(activity
								.getMyApplication().getStorageDir(
										"miya/chat/voice")
								.getAbsolutePath());
						sb.append("/").append(
								sendMsg.text.substring(index + 1,
										sendMsg.text.length()));
						path = sb.toString();
					}
					try {
						File file = new File(path);
						if (file.exists()) {
							FileUtil.deleteFile(file);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The conversation list entry is updated with the new last message, for friends
				// when the action is "msg" and for groups otherwise. Nothing is updated once the
				// list is empty.
				if ("msg".equals(activity.action)) {
					if (messages.size() > 0)
						activity.friendsDBManager.updateFriendslist(
								activity.users.getMiyaid(),
								messages.get(messages.size() - 1), activity.friend);
				} else {
					if (messages.size() > 0)
						activity.friendsDBManager.updategrouplist(
								activity.users.getMiyaid(),
								messages.get(messages.size() - 1), activity.friend);
				}
				break;
			case 1:

				// Index 1 is "转发" (forward) for text, picture and type 4 messages, which opens
				// PhoneBookActivity with request code 6001. For voice (type 2) and type 9
				// messages, the second label is "举报" (report), so the user is reported instead.
				if (9 != sendMsg.type
						&& 2 != sendMsg.type) {
					Intent intent = new Intent(activity,
							PhoneBookActivity.class);
					intent.putExtra("msg", sendMsg); // 将消息对象 转发给指定的用户
					intent.putExtra("targetClassName", ChatDetailActivity.class
							.getName());
					menuHelper.hidden();
					activity.startActivityForResult(intent, 6001);
					activity.overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					break;
				} else {
					Report report = new Report(activity
							.getApplicationContext(), activity);
					report.reportUser(user.getMiyaid(), 1, sendMsg.fromid,
							sendMsg.type, sendMsg.text, null, -1);
					menuHelper.hidden();
				}

				break;
			case 2:
				// Index 2 is "复制" (copy) only for text when copying is enabled. In that case the
				// raw text goes to the clipboard. For the other menus, index 2 is "举报" (report),
				// handled after this block.
				if (sendMsg.type == 1 && FeatureFlags.copyEnabled)// 文本 复制
				{
					switch (menuName) {
					case 2:
						if (sendMsg.type == 1 && FeatureFlags.copyEnabled) {
							String copyMessage = sendMsg.text;
							ClipboardManager cmb = (ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setText(copyMessage);
							menuHelper.hidden();
						}
						break;
					default:
						break;
					}
					break;
				}

				Report report = new Report(activity
						.getApplicationContext(), activity);
				report.reportUser(user.getMiyaid(), 1, sendMsg.fromid,
						sendMsg.type, sendMsg.text, null, -1);
				menuHelper.hidden();
				break;
			// Only the received-text menu with copying enabled has a fourth label, "举报" (report).
			case 3: // 举报
				Report report3 = new Report(activity
						.getApplicationContext(), activity);
				report3.reportUser(user.getMiyaid(), 1, sendMsg.fromid,
						sendMsg.type, sendMsg.text, null, -1);
				menuHelper.hidden();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public String[] getMenuItems(int position) {
		// Labels depend on the message type and on whether the user sent it. Types other than 1,
		// 2, 3, 4 and 9 return null.
		SendMsg sendMsg = messages.get(position);
		String[] menuItems = null;
		switch (sendMsg.type) {
		case 1: // 文本 复制 删除
			if (FeatureFlags.copyEnabled) {
				if (sendMsg.fromid.equals(activity.users.getMiyaid())) {
					menuItems = new String[] { "删除", "转发", "复制" };
				} else {
					menuItems = new String[] { "删除", "转发", "复制", "举报" };
				}
			} else {
				if (sendMsg.fromid.equals(activity.users.getMiyaid())) {
					menuItems = new String[] { "删除", "转发", "举报" };
				} else {
					menuItems = new String[] { "删除", "转发", "举报" };
				}
			}
			break;
		case 2:
			if (sendMsg.fromid.equals(activity.users.getMiyaid())) {
				menuItems = new String[] { "删除" };
			} else {
				menuItems = new String[] { "删除", "举报" };
			}
			break;
		case 3:
			if (sendMsg.fromid.equals(activity.users.getMiyaid())) {
				menuItems = new String[] { "删除", "转发" };
			} else {

				menuItems = new String[] { "删除", "转发", "举报" };
			}
			break;
		case 4:
			if (sendMsg.fromid.equals(activity.users.getMiyaid())) {
				menuItems = new String[] { "删除", "转发" };
			} else {
				menuItems = new String[] { "删除", "转发", "举报" };
			}
			break;
		case 9:
			if (sendMsg.fromid.equals(activity.users.getMiyaid())) {
				menuItems = new String[] { "删除"};
			} else {
				menuItems = new String[] { "删除", "举报"};
			}
			break;
		default:
			menuItems = null;
			break;
		}
		return menuItems;
	}

	/** 聊天条目控件封装 */
	public static class ChatViewHolder {

		TextView timeText;
		/**
		 * Set on every bind from the message's fromid; the avatar click compares it with the
		 * user's id.
		 */
		public String fromId;
		ImageView avatar;
		ImageView picture;
		/** 自己 的发送状态 */
		ImageView sendFlag;
		TextView contentText;
		public TextView progressText;
		/**
		 * Picture state read by ChatPhotoClickListener: -1 after a failed download (a tap
		 * retries), 1 when loaded (a tap opens the pager), and any other value shows a
		 * download-in-progress toast.
		 */
		int sendState;
		public View view;
		RelativeLayout voiceLayout;
		/** 收到消息 的时间 */
		TextView otherMessageTime;
		/** 发送消息 的时间 */
		TextView myMessageTime;
		TextView userName;
		LinearLayout infoLayout;
		TextView titleText;
	}

	/** 头像长按@昵称监听器 */
	private final class ChatNickNameLongClickListener implements OnLongClickListener {
		private Users users;

		public ChatNickNameLongClickListener(Users users) {
			super();
			this.users = users;
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no click follows it.
			activity.setNickName(users);
			return true;
		}
	}

	private final class ChatProfileClickListener implements OnClickListener {

		/**
		 * Climbs from the clicked view through its parents until a tag holds a ChatViewHolder,
		 * which is the row root tagged by createHolder.
		 */
		private ChatViewHolder findHolder(View view) {
			View v = view;
			while (true) {
				if (v.getTag() != null
						&& ChatViewHolder.class.isInstance(v.getTag())) {
					return (ChatViewHolder) v.getTag();
				}
				v = (View) v.getParent();
			}
		}

		@Override
		public final void onClick(View view) {
			Intent intent = new Intent(activity, Discover_MyHome.class);
			String fromId = findHolder(view).fromId;
			if (user.getMiyaid().equals(fromId)) {
				intent.putExtra("flag", "my");
			} else {
				intent.putExtra("flag", "other");
			}
			intent.putExtra("miyaId", fromId);
			intent.putExtra("targetClassName", MySettingActivity.class.getName()); // 告诉程序启动哪个Activity
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	}

	/** 文本双击监听器 */
	final class ChatTextDoubleTapListener implements OnClickListener {

		/**
		 * A single instance is shared by all text rows, so two taps within the window on any text
		 * views count as a double tap.
		 */
		private long lastClickTime = 0;

		@Override
		public final void onClick(View v) {
			long currentTime = System.currentTimeMillis();
			long timeInterval = currentTime - lastClickTime;
			// Taps less than 300 ms apart open ShowTextActivity with the raw message text. For
			// example, taps at 1000 and 1250 ms are 250 ms apart. The first tap after creation
			// never qualifies, because lastClickTime starts at 0.
			if (timeInterval < 300) {
				int pos = (Integer) v.getTag();
				SendMsg data = messages.get(pos);
				String text = data.text;
				Intent intent = new Intent(activity, ShowTextActivity.class);
				intent.putExtra("text",text);
				activity.startActivity(intent);
			}
			lastClickTime = currentTime;
		}
	}
	
	final class ChatContentClickListener implements OnClickListener {

		long lastClickTime = 0;

		DataStructure ds;

		public ChatContentClickListener(DataStructure ds) {
			super();
			this.ds = ds;
		}

		@Override
		public void onClick(View v) {
			// Clicks within 1000 ms of the last accepted click are ignored. Each bind creates a
			// new listener, so the timer starts fresh for every bound row.
			long timeInterval = System.currentTimeMillis() - lastClickTime;
			if (timeInterval > 1000) {
				lastClickTime = System.currentTimeMillis();
				Intent intent = null;
				// The card type chooses the screen, and ds.url carries that screen's key: a user
				// id, item id, group id, web address, or an "id,step" pair.
				switch (ds.type) {
				case 6:
					intent = new Intent(activity, Discover_MyHome.class);
					intent.putExtra("miyaId", ds.url);
					if (ds.url.equals(user.getMiyaid())) {
						intent.putExtra("flag", "my");
					} else {
						intent.putExtra("flag", "other");
					}
					break;
				case 5:
					intent = new Intent(activity, MumDetailsActivity.class);
					intent.putExtra("id", ds.url);
					break;
				case 7: // 群组
					intent = new Intent(activity, OpenQun.class);
					intent.putExtra("flag", "qunzu");
					intent.putExtra("Groupsid", ds.url);
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					intent = new Intent(activity, WebActivity.class);
					// The user's miyaid is appended with "&" if the address already has a query
					// and with "?" otherwise. For example, "p?a=1" becomes "p?a=1&miyaid=<id>".
					if (!TextUtils.isEmpty(ds.url)) {
						String url = ds.url;
						if(url.indexOf("?")!=-1){
							url = url + "&miyaid="+user.getMiyaid();
						}else{
							url = url + "?miyaid="+user.getMiyaid();
						}
						intent.putExtra("url", url);
						intent.putExtra("title", "举报");
						intent.putExtra("image", "http://web.chatapp.example/images/icon.png");
					}
					break;
				case 13:
					intent = new Intent(activity,KnowledgeView.class);
					if (!TextUtils.isEmpty(ds.url)) {
						String url = ds.url;
						// The url is split at the first comma into an id and an integer step. For
						// example, "abc,3" gives id "abc" and step 3.
						String id=url.substring(0,url.indexOf(","));
						int step=Integer.parseInt(url.substring(url.indexOf(",")+1, url.length()));
						intent.putExtra("miyaid", id);
						intent.putExtra("step", step);
					}
					break;
				case 14:
					intent = new Intent(activity, JinJieView.class);
					if (!TextUtils.isEmpty(ds.url)) {
						String url = ds.url;
						String id=url.substring(0,url.indexOf(","));
						int step=Integer.parseInt(url.substring(url.indexOf(",")+1, url.length()));
						intent.putExtra("miyaid", id);
						intent.putExtra("step", step);
					}
					break;
				case 15:
					intent = new Intent(activity, WebActivity.class);
					intent.putExtra("url", ds.url);
					intent.putExtra("title", "详情");
					intent.putExtra("image",
							"http://web.chatapp.example/images/icon.png");
					break;
				case 17:
					// 任务规则
					intent = new Intent(activity, ShowTaskRuleActivity.class);
					intent.putExtra("imageUrl", ds.url);
					break;
				case 18:
					intent = new Intent(activity, GoodsDetailActivity.class);
					intent.putExtra("id", ds.url);
					break;
				case 20: // 帮助详情
					intent = new Intent(activity,HelpDetailsActivity.class);
					intent.putExtra("id", ds.url);
					break;
				default:
					break;
				}

				// Unknown card types leave intent null, so nothing opens, though the click still
				// restarts the one-second wait.
				if (intent != null) {
					intent.putExtra("targetClassName",
							ChatDetailActivity.class.getName());
					ActivityAnimUtil.setTransition(R.anim.push_right_in,
							R.anim.push_left_out);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}

			}
		}
	}

	/** 文本信息感叹号重发按钮监听器 */
	final class ChatResendClickListener implements OnClickListener {
		@Override
		public final void onClick(View v) {
			// Without a network, only a toast is shown and the message is left unchanged.
			if (activity.hasNet) {
				// The tag is the Integer position set in getView, converted through its string
				// form.
				int pos = Integer.parseInt(String.valueOf(v.getTag()));
				SendMsg sendMsg = messages.get(pos);
				sendMsg.sendflag = "1"; // 处于发送状态
				int msgType = sendMsg.type;

				int msgID = sendMsg.id;
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("miyaid", user.getMiyaid());
				// The message is marked as sending ("1") both in memory and in the database, and a
				// "updatemsgok" broadcast is sent only if the database update succeeds.
				boolean canresend = activity.msgDBManager.updatemsg(
						String.valueOf(msgID), "1", null);
				if (canresend) {
					activity.sendBroadcast(new Intent("updatemsgok"));
				}

				// The activity's send method is chosen by type: text and type 9 go through
				// sendtextmsg, pictures through sendPic with the local path and id, and voice
				// through sendVoice with the user's miyaid. Other types are only marked.
				switch (msgType) {
				case 1: // 文本 ,普通文本
					activity.sendtextmsg(sendMsg);
					break;
				case 3: // 图片
					String imgPath = sendMsg.text;
					activity.sendPic(imgPath,sendMsg.id);
					break;
				case 2: // 语音
					activity.sendVoice(params, sendMsg);
					break;
				case 9:
					activity.sendtextmsg(sendMsg);
					break;
				default:
					break;
				}

				// Redrawing shows the spinner, since sendflag is now "1".
				notifyDataSetChanged();
			} else {
				Toast.makeText(activity, "网络连接不可用", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 图片点击监听器 */
	final class ChatPhotoClickListener implements OnClickListener {

		/**
		 * Set by getView right after construction, so each listener is tied to one row's message.
		 */
		private int position;

		@Override
		public final void onClick(View v) {
			View view = (ImageView) v;
			SendMsg data = messages.get(position);
			while (true) {
				// Climbs from the picture until it reaches the ancestor whose id is pic, whose tag
				// must hold the row's ChatViewHolder.
				view = (View) view.getParent();
				if (view.getId() == R.id.pic) {
					break;
				}
			}
			ChatViewHolder holder = (ChatViewHolder) view.getTag();

			switch (holder.sendState) {
			case -1: { // 失败(重新下载)
				// A retry deletes the cached file for the image address before loading again, so
				// the loader cannot reuse a broken copy.
				holder.sendState = 0;
				String imgPath = data.text;
				File file = fileCache.getCacheFile(imgPath);
				if (file.exists()) {
					file.delete();
				}
				loadPicture(holder, imgPath);
				break;
			}
			case 1: { // 完成
				activity.photoList.clear();
				int position2 = 0;
				int position1 = 0;
				// Builds the pager list from type 3 messages that are either remote (non-empty
				// text not starting with '/') or existing local files. position1 counts how many
				// of them come before the clicked one.
				for (SendMsg data2 : messages) {
					if (data2.type == 3) {
						if ((!TextUtils.isEmpty(data2.text)
								&& data2.text.charAt(0) != '/')
								|| new File(data2.text).exists()) {
							activity.photoList.add(data2.text);
							if (position2 < position)
								position1++;
						}
					}
					position2++;
				}

				activity.setInputMethod(false);
				// For example, with a remote image at 0, text at 1, a missing local image at 2 and
				// the clicked image at 3, the list holds two images and the pager opens at index
				// 1.
				ImagePagerActivity.show(activity, null, 2,
						activity.photoList, position1);
				break;
			}
			// Any other state shows a downloading hint when the activity reports a network, and a
			// no-network failure hint otherwise.
			default: { // 正在下载
				String downloadHint = "无网络,下载失败";
				if (activity.hasNet) {
					downloadHint = "图片下载中...";
				}
				Toast.makeText(activity, downloadHint, Toast.LENGTH_SHORT).show();
				break;
			}
			}
		}
	}

	/** 消息下载用Handler */
	@SuppressLint("HandlerLeak")
	private final class ChatDownloadHandler extends Handler {

		@Override
		public final void handleMessage(Message msg2) {
			try {
				// Every message carries an Object[] in obj. For loading and failure, the first
				// element is the row holder and the second is the local path.
				Object[] values = (Object[]) msg2.obj;
				switch (msg2.what) {
				case 1:
				// Both codes display the downloaded local file through a file URI and mark the
				// picture as loaded.
				case 1343891319: { // 加载图片
					ChatViewHolder holder = (ChatViewHolder) values[0];
					holder.sendState = 1;
					holder.progressText.setVisibility(View.GONE);
					imageLoader.displayImage("file:///"+(String) values[1], holder.picture,
							bg);
					break;
				}
				case 983813891: { // 更新下载进度
					// For progress, the first element is itself an array whose first entry is the
					// holder, and the second element is the percentage shown next to the picture.
					ChatViewHolder holder = (ChatViewHolder) ((Object[]) values[0])[0];
					holder.progressText.setText(values[1] + "%");
					break;
				}
				// A failure marks the state -1 and shows download_error, so the next tap on the
				// picture retries the download.
				case 32432891: { // 下载失败
					ChatViewHolder holder = (ChatViewHolder) values[0];
					holder.sendState = -1;
					holder.progressText.setVisibility(View.GONE);
					holder.picture.setImageResource(R.drawable.download_error);
					break;
				}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
