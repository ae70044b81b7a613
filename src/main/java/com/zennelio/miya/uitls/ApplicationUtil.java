/*
 * Application subclass that serves as the app-wide hub. onCreate builds the shared Config,
 * AppConfig, ImageUtils helper and a Universal Image Loader instance, and stores itself in a
 * static field that other classes reach through getInstance. Database managers are created lazily
 * by reflection, cached per class and closed in onTerminate. getChatService starts and binds
 * SystemService on demand and returns NullChatService while chatService is still null. A static,
 * synchronized cache keyed by a string id holds lists of outgoing SendMsg objects that screens
 * add, replace and drop.
 */
package com.zennelio.miya.uitls;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.zennelio.miya.activity.Config;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.AppConfig;
import com.zennelio.miya.bean.Remind;
import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.bean.Users;
import com.zennelio.miya.service.SystemService;
import com.zennelio.miya.service2.ActionListener;
import com.zennelio.miya.sqlite.dbmanger.DBManager;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.tsz.afinal.FinalBitmap;

public class ApplicationUtil extends Application {
	/**
	 * Taken from the package of the generated R class; onCreate passes it to getPackageInfo.
	 */
	public static final String packageName = R.class.getPackage().getName();
	/**
	 * Assigned in onCreate, so getInstance returns null to any caller that runs before the
	 * application is created.
	 */
	private static Application instance = null;
	public String cachePath; // 缓存路径

	public boolean isRunning; // 是否连接了服务器
	public static long startTime = 0; // 应用启动的时间

	/**
	 * Filled through addActivity and emptied through removeActivity; finishOtherActivities walks
	 * this list.
	 */
	private List<Activity> activities = new ArrayList<Activity>(); // 打开的activity列表

	public FinalBitmap bitmapCache = null;
	public FinalBitmap thumbnailCache = null;

	public boolean isLoggedIn = false; // 是否登录
	public boolean isFirstRun = false; // 第一次打开应用
	public boolean isUpdating = false; // 是否正在更新应用
	public boolean running = false; // 加入或改名了群，群列表有变化

	private Remind remind; // 推送、提醒信息

	private Config config;
	private AppConfig appConfig;

	private ImageUtils cacheHelper;
	public Bitmap deleteIcon;

	private PackageInfo packageInfo;
	/**
	 * Holds one manager per manager class, filled by getDBManager and closed in onTerminate.
	 */
	private Map<Class<?>, DBManager> dbManagers = new HashMap<Class<?>, DBManager>(); // 打开的db
	private ImageLoader imageLoader = null;
	private String versionName;
	
	// 发送消息缓存
	private static LinkedHashMap<String, LinkedList<SendMsg>> sendMsgCache = new LinkedHashMap<String, LinkedList<SendMsg>>(
			100);

	/**
	 * 服务全局缓存
	 */
	public final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	/**
	 * 当前页面
	 */
	public String currentUrl = null;

	/**
	 * onCreate uses the float form so that the division for sampleSize is not integer division;
	 * baseSize is the same value truncated to 23.
	 */
	private final float baseSizeFloat = 23f;

	public final int baseSize = (int) baseSizeFloat;

	public int sampleSize = 0;

	ActionListener chatService;
	/**
	 * Handed out by getChatService whenever chatService is null, so callers never receive null.
	 */
	NullChatService fallbackService = new NullChatService();
	/**
	 * Passed to bindService by bindSystemService and constructed with this application.
	 */
	private ServiceConnection serviceConnection = new SystemServiceConnection(
			this);

	public String emojiPattern = "s[0-9]{3}|s10[0-7]";
	public String token;

	/**
	 * 获取sendMsg信息
	 */
	public static LinkedHashMap<String, LinkedList<SendMsg>> getSendMsgCache() {
		return sendMsgCache;
	}

	public static Application getInstance() {
		return instance;
	}

	public final AppConfig getAppConfig() {
		return appConfig;
	}

	public final ImageUtils getCacheHelper() {
		return cacheHelper;
	}

	public final ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Fills an empty username from the stored user's miyaid. It fills an empty password from that
	 * user, or else from the "isfirst" preferences key "PASSWORD" with "" as the default, so the
	 * password can still be empty afterwards. The user query runs on every call, and config must
	 * already exist, which means onCreate has run.
	 */
	public final Config getConfig() {
		Users users = getDBManager(UserDBManager.class).getUser();
		if (TextUtils.isEmpty(config.getUsername())) {
			if (users != null) {
				config.setUsername(users.getMiyaid());
			}
		}
		if (TextUtils.isEmpty(config.getPassword())) {
			if (users != null && !TextUtils.isEmpty(users.getPassword())) {
				config.setPassword(users.getPassword());
			} else {
				// Reached when there is no stored user or that user has an empty password.
				SharedPreferences sharePreferences = getSharedPreferences(
						"isfirst", MODE_PRIVATE);
				String password = sharePreferences.getString("PASSWORD", "");
				config.setPassword(password);
			}
		}
		return config;
	}
	
	/**
	 * config and instance are assigned first because the rest of the setup reads instance and
	 * getConfig relies on config.
	 */
	public void onCreate() {
		super.onCreate();
		config = new Config(this);
		instance = this;
		// packageInfo starts null, so the whole setup block runs on the first creation.
		if (packageInfo == null) {
			PackageManager pm = instance.getPackageManager();
			try {
				// A NameNotFoundException leaves packageInfo null, and versionName then stays null
				// as well.
				packageInfo = pm.getPackageInfo(packageName, 0);
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			}
			deleteIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.fdelete);
			final int mtu = 86;
			// With mtu 86 and base 23 the ratio is about 3.74, and Math.ceil turns it into a
			// sampleSize of 4.
			float scalingRatio = mtu / baseSizeFloat;
	         sampleSize = (int)Math.ceil(scalingRatio);

			// 创建语音存放路径
			File recordfile = new File(getStorageDir("miya/chat/voice"), "");
			if (!recordfile.exists()) {
				recordfile.mkdirs();// 创建文件夹
			}
			cacheHelper = new ImageUtils(instance);

			// 当前版本
			if (packageInfo != null) {
				versionName = packageInfo.versionName;
			}
			remind = new Remind();
			appConfig = new AppConfig(this);
			startTime = System.currentTimeMillis();

			// 图片异步加载
			File cacheDir = StorageUtils.getOwnCacheDirectory(this, "miya/chat/img");
			ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
			// This local config shadows the Config field, which stays untouched. The memory cache
			// gets a quarter of the max heap, so a 256 MB heap gives 64 MB. LIFO processing loads
			// the newest requests first, and only one size of each image is kept in memory.
			ImageLoaderConfiguration config = builder.denyCacheImageMultipleSizesInMemory()
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCache(new UnlimitedDiskCache(cacheDir))
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.writeDebugLogs()
					.imageDownloader(new BaseImageDownloader(this))
					.memoryCache(
							new UsingFreqLimitedMemoryCache((int) (Runtime
									.getRuntime().maxMemory() / 4))).build();

			imageLoader = ImageLoader.getInstance();
			// init must happen before any displayImage call; PhotoPicker gets this loader through
			// getImageLoader.
			imageLoader.init(config);

		}
	};

	public void onTerminate() {
		// Closes every manager that getDBManager has cached before the platform shuts the
		// application down.
		for (DBManager dbManager : dbManagers.values()) {
			dbManager.close();
		}
		super.onTerminate();
	}

	@SuppressWarnings("unchecked")
	public final <T extends DBManager> T getDBManager(Class<T> dbManagerClass) {
		T dbManager = (T) dbManagers.get(dbManagerClass);
		if (dbManager == null) {
			try {
				Constructor<T> con = dbManagerClass
						.getDeclaredConstructor(Context.class);
				con.setAccessible(true);
				dbManager = con.newInstance(this);
				dbManagers.put(dbManagerClass, dbManager);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return dbManager;
	}

	public final PackageInfo getPackageInfo() {
		return packageInfo;
	}

	/**
	 * Uses external storage when it exists and is writable, and the internal cache dir otherwise.
	 * A null dirName returns the base directory itself.
	 */
	public final File getStorageDir(String dirName) {
		File dir = Environment.getExternalStorageDirectory();
		if (dir == null || !dir.exists() || !dir.canWrite()) {
			dir = getCacheDir();
		}
		return dirName == null ? dir : new File(dir, dirName);
	}

	/**
	 * Does nothing once chatService is set. Otherwise it searches the running services for
	 * SystemService by class name, and only when it is absent does it start the service and bind
	 * to it.
	 */
	private synchronized void ensureServiceRunning(Context context) {
		if (chatService == null) {

			ActivityManager manager = (ActivityManager) this
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = manager
					.getRunningServices(Integer.MAX_VALUE);
			boolean isServiceRuning = false;
			for (ActivityManager.RunningServiceInfo service : services) {
				if (service.service.getClassName().equals(
						SystemService.class.getName())) {
					isServiceRuning = true;
					break;
				}
			}
			if (isServiceRuning == false) {
				Intent intent = new Intent(context, SystemService.class);
				context.startService(intent);
				bindSystemService();
			}
		}
	}

	/**
	 * Binding is asynchronous and chatService is read straight after it, so the call that triggers
	 * the binding still gets fallbackService. Exceptions from starting or binding are swallowed.
	 */
	public final ActionListener getChatService() {
		if (chatService == null) {
			try {
				ensureServiceRunning(this);
				bindSystemService();
			} catch (Exception e) {
			}
		}
		return chatService == null ? fallbackService : chatService;
	}

	/**
	 * 异步以请求核心服务
	 */
	final synchronized void bindSystemService() {
		// BIND_AUTO_CREATE creates the service if it is not already running.
		Intent intent = new Intent(this, SystemService.class);
		bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	public final void addActivity(Activity activity) {
		activities.add(activity);
	};

	public final void removeActivity(Activity activity) {
		activities.remove(activity);
	};

	/**
	 * Compares exact runtime classes, so every registered activity whose class is not exactly cls
	 * is finished, including subclasses of cls.
	 */
	public final void finishOtherActivities(Class<?> cls) {
		for (int i = 0; i < activities.size(); i++) {
			if (cls != activities.get(i).getClass()) {
				activities.get(i).finish();
			}
		}
	}

	public final String getVersionName() {
		return versionName;
	}

	public final Remind getRemind() {
		return remind;
	}

	public final void setRemind(Remind remind) {
		this.remind = remind;
	}

	/**
	 * Copies the user's fields into config and persists them with update. AppConfig is then
	 * rebuilt so that it picks up the new values.
	 */
	public final void saveUser(Users users) {
		config.setUsername(users.getMiyaid());
		config.setPassword(users.getPassword());
		config.setName(users.getNickname());
		config.setPic(users.getPic());
		config.setSessionToken(users.sessionToken);
		config.update();
		appConfig = new AppConfig(this); // 重新初始化个人信息
	}

	/**
	 * 把发送的消息临时存起来
	 */
	public static synchronized void putSendMsgList(String draw_id,
			LinkedList<SendMsg> msgList) {
		sendMsgCache.put(draw_id, msgList);
	}

	/**
	 * 是否存在相关的发送消息列表
	 */
	public static synchronized boolean containsSendMsgList(String draw_id) {
		return sendMsgCache.containsKey(draw_id);
	}

	/**
	 * 删除信息
	 */
	public static synchronized void removeSendMsg(String draw_id, SendMsg msg) {
		// Removes the first element equal to msg. It does nothing if the list is missing or empty.
		LinkedList<SendMsg> msgs = sendMsgCache.get(draw_id);
		if (msgs != null && msgs.size() > 0) {
			if (msgs.contains(msg)) {
				msgs.remove(msg);
			}
		}
	}

	/**
	 * 用msg替换列表中id相同的消息
	 */
	public static synchronized void updateSendMsg(String draw_id, SendMsg msg) {
		// Replaces the first message with an equal id at the same index, so order is kept: [a, b,
		// c] with a new b becomes [a, b', c]. Later messages with the same id are left alone.
		LinkedList<SendMsg> msgs = sendMsgCache.get(draw_id);
		if (msgs != null && msgs.size() > 0) {
			int tempIndex;
			for (int i = 0, size = msgs.size(); i < size; i++) {
				if (msgs.get(i).id.equals(msg.id)) {
					tempIndex = i;
					msgs.remove(i);

					msgs.add(tempIndex, msg);

					break;
				}
			}
		}
	}

	/**
	 * 取出相关的发送消息列表
	 */
	public static synchronized LinkedList<SendMsg> getSendMsgList(String draw_id) {
		return sendMsgCache.get(draw_id);
	}

	/**
	 * 是否存在相关的发送消息列表
	 */
	public static synchronized boolean hasSendMsgs(String draw_id) {
		LinkedList<SendMsg> linkedList = getSendMsgList(draw_id);
		return linkedList != null && linkedList.size() > 0;
	}

	/**
	 * 删除相关的发送消息列表
	 */
	public static synchronized void removeSendMsgList(String draw_id) {
		// Only a non-empty list is removed. An empty entry stays, so containsSendMsgList still
		// returns true while hasSendMsgs returns false.
		LinkedList<SendMsg> msgList = sendMsgCache.get(draw_id);
		if (msgList != null && msgList.size() > 0) {
			sendMsgCache.remove(draw_id);
		}
	}

}
