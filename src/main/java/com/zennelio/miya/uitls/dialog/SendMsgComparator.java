package com.zennelio.miya.uitls.dialog;

import com.zennelio.miya.bean.SendMsg;

import java.util.Comparator;

/**
 * Oldest first: by row id; messages with no id yet follow, by time.
 */
public class SendMsgComparator implements Comparator<SendMsg> {

	@Override
	public int compare(SendMsg lhs, SendMsg rhs) {
		if (lhs.id != null && rhs.id != null) {
			return lhs.id.compareTo(rhs.id);
		}
		if (lhs.id != null || rhs.id != null) {
			return lhs.id != null ? -1 : 1;
		}
		return lhs.time < rhs.time ? -1 : (lhs.time == rhs.time ? 0 : 1);
	}
}
