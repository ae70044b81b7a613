package com.zennelio.miya.uitls;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zennelio.miya.service2.ActionListener;

/**
 * Hands the bound SystemService (its binder is the ActionListener) to the application, and takes
 * it back when the service goes away.
 */
final class SystemServiceConnection implements ServiceConnection {

	private final ApplicationUtil app;

	SystemServiceConnection(ApplicationUtil app) {
		this.app = app;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (service instanceof ActionListener) {
			app.chatService = (ActionListener) service;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		app.chatService = null;
	}
}
