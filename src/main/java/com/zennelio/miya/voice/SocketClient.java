/*
 * Non-blocking TCP client that connects to a host on port 8000, splits incoming UTF-8 text into
 * bracketed frames for a ChatConnection listener, and keeps the link alive. start creates a Timer
 * and an executor. ConnectTask opens the channel and hands off to ReadLoop, which finishes the
 * connect, reads and parses. TimeoutChecker watches timestamps and rebuilds everything through
 * reconnect. Two separate fields track progress: connectState gates the read loop, while state
 * climbs from socket setup to connected, authorized, writing or reading. setAuthorized must follow
 * state 3 to start the heartbeat.
 */
package com.zennelio.miya.voice;

import android.util.Log;

import com.zennelio.miya.uitls.dialog.ChatConnection;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Socket连接线程,完成连接到服务器端、发送数据等功能
 */
public final class SocketClient {
	private int port;
	private String host;
	private Timer timer;
	private Runnable task;
	/**
	 * Progress of the connection, 1 to 6; assigned only in setState, so lastActivityTime records
	 * when it last moved.
	 */
	private int state;
	private Lock lock;

	/**
	 * Time of the last state change, or -1 after a timeout forces a reconnect; TimeoutChecker
	 * compares it between runs to spot a stalled connect.
	 */
	private long lastActivityTime;
	private HeartbeatTask heartbeatTask;
	private ExecutorService executor;
	private ChatConnection listener;

	/**
	 * Read-loop gate: ReadLoop keeps going only while this equals CONNECT_STATE_ONLINE (1); stop
	 * sets 0 and reconnect sets 2 to end it.
	 */
	private int connectState;
	/**
	 * Zero marks a dead link (end of stream, read error or failed heartbeat) and makes the next
	 * timeout check reconnect once state is above 3.
	 */
	private long lastReceiveTime;
	private long lastSendTime;
	private long lastHeartbeatTime;
	private boolean authorized = false;
	private SocketChannel channel;
	private Selector selector;
	static final int CONNECT_STATE_SOCKET_INCOMPLETE = 1;

	class ConnectTask implements Runnable {
		ConnectTask()
		{
		}
		/**
		 * Opens a non-blocking channel registered for connect, then starts ReadLoop, which
		 * completes the connect. A failure anywhere leaves state at 1, so no ReadLoop starts and a
		 * later TimeoutChecker run finds the state unchanged and reconnects.
		 */
		public final void run() {
			authorized = false;
			SocketClient.this.setState(SocketClient.CONNECT_STATE_SOCKET_INCOMPLETE);
			InetSocketAddress address = null;
			try {
				address = new InetSocketAddress(host, port);
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				selector = Selector.open();
				channel.register(selector, SelectionKey.OP_CONNECT);
				channel.connect(address);
				channel.socket().setSoTimeout(10);
				SocketClient.this.setState(SocketClient.CONNECT_STATE_SOCKET_COMPLETE);
			}
			catch (Throwable e) {

				e.printStackTrace();
			}

			// Runs under the same lock as start and stop. connectState returns to 1 here, which
			// lets a ReadLoop created after reconnect (which set it to 2) run.
			SocketClient.this.lock.lock();
			try {
				if (SocketClient.this.state == SocketClient.CONNECT_STATE_SOCKET_COMPLETE) {
					connectState = SocketClient.CONNECT_STATE_ONLINE;
					task = new ReadLoop();
					if (SocketClient.this.executor == null) {
						SocketClient.this.executor = Executors.newFixedThreadPool(2);
					}
					SocketClient.this.executor.execute(task);
				}
			}
			finally {
				SocketClient.this.lock.unlock();
			}
		}
	}

	public SocketClient(ChatConnection listener, String host) {
		this.lock = new ReentrantLock();
		this.listener = listener;
		this.host = host;
		// The port is fixed at 8000; only the host comes from the caller.
		this.port = 8000;
	}

	/**
	 * Sets connectState to 1 before scheduling so the first ReadLoop may run; each call builds a
	 * new Timer.
	 */
	public final void start() {
		this.lock.lock();
		try {
			this.connectState = SocketClient.CONNECT_STATE_ONLINE;
			timer = new Timer();
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}
			scheduleTasks();
		}
		finally {
			this.lock.unlock();
		}
	}

	/**
	 * Shuts the executor down first, without interrupting running tasks. Then, only if a Timer
	 * exists, it tells the listener the connection is gone, cancels the timer with its checker and
	 * heartbeat, and closes the selector and channel.
	 */
	public final void stop() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
		if (timer != null) {
			lock.lock();
			listener.setConnection(null, true);
			try {
				connectState = SocketClient.CONNECT_STATE_OFFLINE;
				timer.cancel();
				timer = null;
				stopTasks();
				closeChannels();
			}
			finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Interrupts running tasks only when a task exists and the executor is non-null; after stop
	 * has nulled the executor this does nothing.
	 */
	private void stopTasks() {
		if (task != null && executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Schedules a fresh TimeoutChecker (first run after 10 s, then every 15 s) and starts a new
	 * ConnectTask; with no Timer, as after stop, it does nothing.
	 */
	private void scheduleTasks() {
		if (timer != null) {
			timer.schedule(new TimeoutChecker(), SocketClient.KEEPALIVE_CHECK_DELAY,
					SocketClient.KEEPALIVE_CHECK_INTERVAL);
			if (executor == null) {
				executor = Executors.newFixedThreadPool(2);
			}
			task = new ConnectTask();
			executor.execute(task);
		}
	}

	// 连接状态变化时更新状态值并记录最后一次状态变化时间
	private void setState(int state) {
		// Unchanged values are skipped so lastActivityTime moves only on real transitions.
		if (this.state != state) {
			lock.lock();
			try {
				this.state = state;
				lastActivityTime = System.currentTimeMillis();
			}
			finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Runs on the executor and selects on the channel until connectState leaves 1; it finishes the
	 * pending connect, drains readable data and passes whole frames to the listener.
	 */
	private class ReadLoop implements Runnable {
		/**
		 * Decoded text not yet consumed by a complete frame, kept across reads.
		 */
		private StringBuilder buffer = new StringBuilder();
		/**
		 * Matches a frame: an opening bracket through the first closing bracket after it.
		 */
		private final Pattern frameStartPattern =
			Pattern.compile("\\x5B[^\\x5D]*\\x5D");
		private final Pattern escapePattern =
			Pattern.compile("\\x5c\\x22");
		private final Pattern quotePattern =
			Pattern.compile("\\x22[^\\x22]*\\x22");
		private ByteBuffer readBuffer = ByteBuffer.allocate(1024);
		/**
		 * Tail bytes of a UTF-8 character split across reads, prepended to the next read.
		 */
		private byte[] pendingBytes = new byte[0];

		// 返回末尾不含未完整UTF-8字符的字节长度
		private int completeLength(byte[] b, int len) {
			// Walks back over at most three continuation bytes to the lead byte, then compares the
			// bytes present with the length that lead byte announces. Example: data ending E4 B8
			// steps back once to E4, which needs 3 bytes, but only 2 are there. The length up to
			// E4 is returned, and E4 B8 wait for the next read.
			int i = len - 1;
			int back = 0;
			while (i >= 0 && back < 3 && (b[i] & 0xC0) == 0x80) {
				i--;
				back++;
			}
			// Only continuation bytes were found, so there is no lead byte to judge and everything
			// is treated as complete.
			if (i < 0) {
				return len;
			}
			int lead = b[i] & 0xFF;
			int need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
			return (len - i < need) ? i : len;
		}

		/**
		 * {@inheritDoc}
		 */
		public final void run() {
			// 无限循环读取数据
			while (connectState == SocketClient.CONNECT_STATE_ONLINE) {
				try {
					// select blocks until a key is ready. The channel is also registered for
					// writing, so keys that are only writable fall through both branches and are
					// just removed; the 300 ms sleep below paces each pass.
					if (selector.select() > 0) {
						for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it
							.hasNext();) {
							SelectionKey key = it.next();
							if (key.isConnectable()) {
								SocketChannel channel = (SocketChannel) key.channel();

								// If finishConnect fails, the error is swallowed after a 1 s
								// pause; state stays at 2, so TimeoutChecker later finds no change
								// and reconnects.
								if (channel.isConnectionPending()) {
									try {
										channel.finishConnect();
										channel.register(selector, SelectionKey.OP_READ
												| SelectionKey.OP_WRITE);
										// Reaching state 3 is what lets setAuthorized and
										// sendWhenConnected act.
										SocketClient.this.setState(SocketClient.CONNECT_STATE_SOCKET_ONLINE);
										listener.setConnection(SocketClient.this, false);
									}
									catch (Exception e) {
										try
										{
											Thread.sleep(1000);
										}
										catch (InterruptedException localInterruptedException)
										{
										}
									}
								}
							}
							else if (key.isReadable()) {
								SocketChannel channel = (SocketChannel) key.channel();
								setState(CONNECT_STATE_READING);

								ByteArrayOutputStream baos = null;

								try {
									readBuffer.clear();
									baos = new ByteArrayOutputStream();
									// The partial character left from the previous read goes
									// first, so it rejoins its remaining bytes.
									baos.write(pendingBytes, 0, pendingBytes.length);
									int size = -1;
									// Reads until nothing is left. End of stream (-1) also ends the
									// loop and is handled below.
									while ((size = channel.read(readBuffer)) > 0) {
										baos.write(readBuffer.array(), 0, size);
										readBuffer.clear();
									}

									byte[] data = baos.toByteArray();
									int complete = completeLength(data, data.length);
									// Only the complete prefix is decoded; the split tail is held
									// back.
									pendingBytes = Arrays.copyOfRange(data, complete, data.length);
									buffer.append(new String(data, 0, complete, "UTF-8"));
									// End of stream closes the channel and zeroes lastReceiveTime
									// so the next timeout check reconnects.
									if (size < 0) {
										key.cancel();
										channel.close();
										lastReceiveTime = 0;
									} else {
										lastReceiveTime = System.currentTimeMillis();
									}

									parseMessages();

								}
								catch (Exception e) {
									e.printStackTrace();
								} finally {
									baos.close();
								}
							}

							// The selector never clears its selected set itself, so a key left in
							// it would be iterated again on the next pass.
							it.remove();
						}
					}
					Thread.sleep(300);
				} catch (Exception e) {
					// Any error from select or sleep ends the loop and marks the link dead for
					// TimeoutChecker.
					lastReceiveTime = 0;
					e.printStackTrace();
					break;
				}
			}
		}


		// 屏蔽转义引号和引号内的内容后，按[...]切分出完整的消息
		private void parseMessages() {
			// Works on a copy in which escaped quotes become two backslashes and each quoted run
			// becomes same-length filler. Brackets inside strings therefore cannot end a frame,
			// while positions still match buffer. Example: from buffer ["a]b"][x, the frame
			// ["a]b"] is dispatched and [x stays.
			StringBuilder sb = new StringBuilder(buffer.toString());
			Matcher m2 = escapePattern.matcher(sb);
			while (m2.find()) {
				sb.replace(m2.start(), m2.end(), "\\\\");
			}
			m2 = quotePattern.matcher(sb);
			while (m2.find()) {
				byte[] blank = new byte[m2.end() - m2.start()];
				sb.replace(m2.start(), m2.end(), new String(blank));
			}
			Matcher m = frameStartPattern.matcher(sb);

			int end = 0;
			while (m.find()) {
				end = m.end();
				// The substring is taken from the original buffer, so the listener gets the real
				// text, not the masked copy.
				listener.dispatchMessages(buffer.substring(m.start(), end));
			}
			// Only dispatched text is removed; an unfinished frame waits for more data.
			if (end > 0) {
				buffer.delete(0, end);
			}
		}
	}

	/**
	 * The two closes are guarded separately, so the channel is still closed if closing the
	 * selector throws.
	 */
	private void closeChannels() {
		try {
			if (selector != null) {
				selector.close();
				selector = null;
			}
		}
		catch (Throwable e) {}
		try {
			if (channel != null) {
				channel.close();
				channel = null;
			}
		}
		catch (Throwable e) {}
	}

	/**
	 * TCP 是否连接
	 * @return result
	 */
	public final boolean isOnline() {
		// True only while connectState is non-zero and state is 4 or more, which covers
		// authorized, writing and reading.
		return this.connectState > 0 && this.state >= SocketClient.CONNECT_STATE_AUTHORIZED;
	}



	/**
	 * state values: 1 connecting, 2 socket opened, 3 connected, 4 authorized, 5 last action a
	 * write, 6 last action a read; connectState separately uses 0, 1 and 2.
	 */
	static final int CONNECT_STATE_READING = 6;
	static final int CONNECT_STATE_OFFLINE = 0;
	static final int CONNECT_STATE_ONLINE = 1;
	static final int CONNECT_STATE_SOCKET_COMPLETE = 2;
	static final int CONNECT_STATE_SOCKET_ONLINE = 3;
	static final int CONNECT_STATE_AUTHORIZED = 4;

	/**
	 * 登陆成功后设置此SocketConnect验证通过
	 *
	 * @param authorized
	 */
	public final void setAuthorized(boolean authorized) {
		Log.i("reasend", "set auth");
		this.authorized = authorized;
		// The heartbeat starts only once the socket has reached state 3; an earlier true just sets
		// the field, and false stops the whole client.
		if (authorized && state >= CONNECT_STATE_SOCKET_ONLINE) {
			setState(CONNECT_STATE_AUTHORIZED);
			heartbeatTask = new HeartbeatTask();
			lastHeartbeatTime = System.currentTimeMillis();
			Log.i("reasend", "schedule heartbeat");
			// First heartbeat after 10 s, then one every 10 s, on the same Timer as
			// TimeoutChecker.
			timer.schedule(heartbeatTask, KEEPALIVE_HEARTBEAT_DELAY, KEEPALIVE_HEARTBEAT_DELAY);
		}
		else if (!authorized) {
			stop();
		}
	}

	private void writeData(String data) throws Exception {
		// getBytes uses the platform default charset, and the bytes go out in a single write call
		// on the non-blocking channel.
		ByteBuffer bb = ByteBuffer.wrap(data.getBytes());
		channel.write(bb);
	}

	/**
	 * 只有在登陆成功后才向服务器发送消息,登陆认证包不能经过此方法发送
	 *
	 * @param message 待发送的字符串
	 * @return 是否登陆成功发送数据
	 */
	public final boolean sendWhenAuthorized(String message) {
		// Gated on the flag alone, so it works from any state once setAuthorized(true) has run;
		// any write error returns false.
		if (authorized) {
			try {
				writeData(message);
				setState(CONNECT_STATE_WRITE);
				lastSendTime = System.currentTimeMillis();
				return true;
			}
			catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * 连接建立后可发送数据到服务器端
	 *
	 * @param message 待发送的字符串
	 * @return 是否成功发送数据
	 */
	public final boolean sendWhenConnected(String message) {
		// Gated on state 3 or higher, so login data can go out before authorization.
		if (state >= CONNECT_STATE_SOCKET_ONLINE) {
			try {
				writeData(message);
				setState(CONNECT_STATE_WRITE);
				lastSendTime = System.currentTimeMillis();
				return true;
			}
			catch (Exception e) {
			}
		}
		return false;
	}

	public static final int CONNECT_STATE_WRITE = 5;

	private final class HeartbeatTask extends TimerTask {
		/**
		 * Time of the last sync message, starting at creation.
		 */
		private long lastSyncTime;

		private HeartbeatTask() {
			lastSyncTime = System.currentTimeMillis();
		}

		/**
		 * {@inheritDoc}
		 */
		public final void run() {
			try {
				long timeInMillis = System.currentTimeMillis();
				// Example: for a heartbeat created at 0, the ticks at 10 to 50 s send {}. The tick
				// at 60 s is no longer under 60000 ms, so it sends the sync message and restarts
				// the count.
				if (timeInMillis - lastSyncTime < KEEPALIVE_SYNC_INTERVAL) {
					writeData("{}");
				}
				else {
					lastSyncTime = timeInMillis;
					writeData("{\"#\":\"msg-syn\"}");
					setState(CONNECT_STATE_WRITE);
				}
				lastHeartbeatTime = System.currentTimeMillis();
			}
			catch (Exception e) {
				// A failed write ends the heartbeat and marks the link dead, which TimeoutChecker
				// acts on at its next run.
				this.cancel();
				lastReceiveTime = 0;
			}
		}
	}

	private final class TimeoutChecker extends TimerTask {
		/**
		 * lastActivityTime seen on the previous run; -1 at start.
		 */
		private long lastSeenState = -1;

		/**
		 * {@inheritDoc}
		 */
		public final void run() {
			// Past state 3 the link is judged by traffic: reconnect if it is marked dead, if the
			// last send came more than 10 s after the last receive, or if no heartbeat went out
			// for 20 s. Before that, reconnect when state has not changed since the previous run
			// 15 s earlier.
			if (state > CONNECT_STATE_SOCKET_ONLINE) {
				if (lastReceiveTime == 0 || lastSendTime - lastReceiveTime > KEEPALIVE_MESSAGE_TIMEOUT) {
					SocketClient.this.lastActivityTime = -1;
					//网络质量
					reconnect();
				}
				else if (System.currentTimeMillis() - lastHeartbeatTime > KEEPALIVE_HEARTBEAT_TIMEOUT) {
					// 心跳发送超时
					SocketClient.this.lastActivityTime = -1;
					reconnect();
				}
			}
			else if (SocketClient.this.lastActivityTime == this.lastSeenState) {
				// socket连接状态长时间未变化
				SocketClient.this.lastActivityTime = -1;
				reconnect();
			}
			else {
				this.lastSeenState = SocketClient.this.lastActivityTime;
			}
		}

		/**
		 * 重连
		 */
		private void reconnect() {
			// Cancels this checker because scheduleTasks makes a new one; connectState 2 ends the
			// current ReadLoop before a new ConnectTask sets it back to 1.
			this.cancel();
			if (heartbeatTask != null) {
				heartbeatTask.cancel();
			}
			connectState = CONNECT_STATE_ON;
			stopTasks();
			closeChannels();
			scheduleTasks();
		}
	}

	// 重连中
	static final int CONNECT_STATE_ON = 2;

	//每隔15s检查一次
	private static final long KEEPALIVE_CHECK_INTERVAL = 15000L;
	//检查任务在第10s的时候执行
	private static final long KEEPALIVE_CHECK_DELAY = 10000L;
	// 同步消息每60s发送一次
	private static final long KEEPALIVE_SYNC_INTERVAL = 60000L;
	// 心跳包每10s发送一次
	private static final long KEEPALIVE_HEARTBEAT_DELAY = 10000L;
	// 超过20s没有发出心跳则重连
	private static final long KEEPALIVE_HEARTBEAT_TIMEOUT = 20000L;
	// 发送后超过10s没有收到数据则重连
	private static final long KEEPALIVE_MESSAGE_TIMEOUT = 10000L;
}
