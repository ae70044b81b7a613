/*
 * Declares two callbacks: send, which takes a SendMsg and returns a boolean, and changePwd, which
 * takes no arguments.
 */
package com.zennelio.miya.service2;

import com.zennelio.miya.bean.SendMsg;

public interface ActionListener {
    boolean send(SendMsg msg);

	void changePwd();
}
