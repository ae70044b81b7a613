/*
 * Sends one chat message on its own thread, then records the result in the per-recipient in-memory
 * list kept by ApplicationUtil. After a successful send the message store marks the message sent
 * and its sendflag becomes "2". On failure sendflag becomes "3". Either way the recipient's list
 * is created, or capped and updated, and then put back.
 */
package com.zennelio.miya.service;

import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.dialog.MsgSerializer;
import com.zennelio.miya.uitls.dialog.SendMsgComparator;

import java.util.Collections;
import java.util.LinkedList;

final class SendMsgThread extends Thread {
	final SystemService.ServiceBinder binder;
	final SendMsg msg;

	SendMsgThread(SystemService.ServiceBinder binder, SendMsg message) {
		this.binder = binder;
		this.msg = message;
	}

	@Override
	public final void run() {

		// Runs off the caller's thread; ret is the socket client's result for the serialized
		// message.
		boolean ret =binder.service.chatConnection.sendWhenAuthorized(MsgSerializer
						.serialize(msg));
		if (ret) {
			binder.service.messageStore.markMsgSent(msg.id.toString());

			// 保存到内存中
			if (!ApplicationUtil.containsSendMsgList(msg.toid)) {
				LinkedList<SendMsg> sendMsgs = new LinkedList<SendMsg>();
				msg.sendflag = "2";
				sendMsgs.add(msg);
				ApplicationUtil.putSendMsgList(msg.toid, sendMsgs);
			} else {
				LinkedList<SendMsg> list = ApplicationUtil
						.getSendMsgList(msg.toid);
				// Caps the list at ten: with ten held, it is sorted with SendMsgComparator and the
				// first entry is dropped, so ten becomes nine and then ten again after the add.
				if (list.size() >= 10) {
					Collections.sort(list, new SendMsgComparator());
					list.remove(0);
				}
				// A message already present by SendMsg.equals is updated rather than added twice.
				if (!list.contains(msg)) {
					msg.sendflag = "2";
					list.add(msg);
				} else {
					msg.sendflag = "2";
					ApplicationUtil.updateSendMsg(msg.toid, msg);
				}
				ApplicationUtil.putSendMsgList(msg.toid, list);
			}

		} else {

			msg.sendflag = "3";
			// 保存到内存中
			if (!ApplicationUtil.containsSendMsgList(msg.toid)) {
				LinkedList<SendMsg> sendMsgs = new LinkedList<SendMsg>();
				sendMsgs.add(msg);
				ApplicationUtil.putSendMsgList(msg.toid, sendMsgs);
			} else {
				LinkedList<SendMsg> list = ApplicationUtil
						.getSendMsgList(msg.toid);
				if (list.size() >= 10) {
					Collections.sort(list, new SendMsgComparator());
					list.remove(0);
				}
				if (!list.contains(msg)) {
					list.add(msg);
				} else {
					ApplicationUtil.updateSendMsg(msg.toid, msg);
				}
				ApplicationUtil.putSendMsgList(msg.toid, list);
			}
		}
	}
}
