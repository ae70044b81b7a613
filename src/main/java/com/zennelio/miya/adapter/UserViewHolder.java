/*
 * Holds references to the views of one user row; it has no behaviour of its own.
 */
package com.zennelio.miya.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class UserViewHolder {
	View container;
	ImageView avatar;
	TextView nicknameView, fansView;
	TextView signatureView, followView;
	View divider;
}
