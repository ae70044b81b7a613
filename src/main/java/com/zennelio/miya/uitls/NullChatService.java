package com.zennelio.miya.uitls;

import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.service2.ActionListener;

/**
 * Stands in for the chat service until it is bound: nothing is sent, so callers mark the message
 * as failed and it can be sent again.
 */
final class NullChatService implements ActionListener {

	@Override
	public boolean send(SendMsg msg) {
		return false;
	}

	@Override
	public void changePwd() {
	}
}
