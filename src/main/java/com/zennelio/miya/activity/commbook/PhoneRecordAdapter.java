/*
 * Builds a list adapter over mobile numbers gathered from the SIM card and from the phone's
 * contacts. Each row shows a name and number with a button whose label, colour and click action
 * follow the contact's type. The constructor fills the number-keyed map, copies it into a list
 * sorted by type, and rows are indexed by that list. Clicks run background tasks: following or
 * unfollowing posts the user's id and the contact's id, while inviting fetches the SMS text once,
 * keeps it in a shared field and opens the messaging app.
 */
package com.zennelio.miya.activity.commbook;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.sqlite.dbmanger.UserDBManager;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.httputil.HttpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRecordAdapter extends BaseAdapter {
	/**
	 * Keyed by the normalised number, so a number seen twice keeps one entry, the last one read.
	 */
	private Map<String, Contact> contacts = new HashMap<String, Contact>();
	private List<Contact> list = new ArrayList<Contact>();
	private String id;
	/**
	 * Invitation text fetched on the first invite and reused by later invites; it stays null until
	 * a fetch succeeds.
	 */
	private String sms;
	private static final String[] PHONES_PROJECTION = new String[] { Phone.NUMBER, Phone.DISPLAY_NAME };
	private Context context;

	public PhoneRecordAdapter(Context context) {
		this.context = context;
		// Needs the application to be an ApplicationUtil with a logged-in user, because it reads
		// that user's miyaid.
		id = ((ApplicationUtil) context.getApplicationContext()).getDBManager(UserDBManager.class).getUser().getMiyaid();
		ContentResolver r = context.getContentResolver();
		// SIM entries are read first, so a phone contact with the same number replaces the SIM
		// entry in the map.
		readSIM(r);
		readMobile(r);
		list.addAll(contacts.values());
		// Sorts by type in ascending order, so type 0 rows come before types 1 and 2.
		Collections.sort(list, new Comparator<Contact>() {
			@Override
			public int compare(Contact lhs, Contact rhs) {
				return lhs.getType() - rhs.getType();
			}
		});
	}

	String getId() {
		return id;
	}

	Map<String, Contact> getContacts() {
		return contacts;
	}

	private void readMobile(ContentResolver r) {
		readContact(r.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null), true);
	}

	private void readSIM(ContentResolver r) {
		readContact(r.query(Uri.parse("content://icc/adn"), PHONES_PROJECTION, null, null, null), false);
	}

	/**
	 * Strips a leading +86 and keeps the number only if isMobile accepts it. For example,
	 * "+8613812345678" becomes "13812345678" and is stored, while a 7-digit "8812345" is dropped.
	 * A null cursor is skipped, and the cursor is closed after it is read to the end.
	 */
	private void readContact(Cursor c, boolean mobile) {
		if (c != null) {
			while (c.moveToNext()) {
				String phoneNumber = c.getString(0);
				if (phoneNumber != null) {
					if (phoneNumber.startsWith("+86")) {
						phoneNumber = phoneNumber.substring(3);
					}
					if (isMobile(phoneNumber)) {
						Contact contact = new Contact();
						contact.setPhoneNumber(phoneNumber);
						String contactName = c.getString(1);
						contact.setName(contactName);
						contacts.put(phoneNumber, contact);
					}
				}
			}
			c.close();
		}
	}

	private boolean isMobile(String number) {
		// Accepts exactly eleven characters that begin with '1'; the remaining characters are not
		// checked.
		return number != null && number.length() == 11 && number.charAt(0) == '1';
	}

	@Override
	public int getCount() {
		// Equals list.size(), because the list is filled once from the map's values in the
		// constructor.
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		Contact item = list.get(position);
		// The number itself serves as the id; for example, "13812345678" gives 13812345678, which
		// fits in a long.
		long result = Long.parseLong(item.getPhoneNumber());
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled row views skip inflation and only have their text and listener replaced.
			convertView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.add_phone_book_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.name);
		Contact item = list.get(position);
		name.setText(item.getName() + "(" + item.getPhoneNumber() + ")");
		TextView add = (TextView) convertView.findViewById(R.id.add);
		// A new listener is attached on each bind, tying the button to this row's contact. Its
		// constructor repaints the label and colour, so a recycled view does not keep an earlier
		// row's state.
		add.setOnClickListener(new ContactListener(item, add));
		return convertView;
	}

	/**
	 * Maps types 0, 1 and 2 to the invite, remove and add colours; any other type yields 0.
	 */
	private int getTypeColor(Contact item) {
		int r;
		switch (item.getType()) {
		case 0:
			r = R.color.commbook_frient_yaoqing;
			break;
		case 1:
			r = R.color.commbook_frient_remove;
			break;
		case 2:
			r = R.color.commbook_frient_add;
			break;
		default:
			r = 0;
			break;
		}
		return r;
	}

	/**
	 * Uses the same type mapping as the colour: invite, already followed, +follow, or empty text
	 * for any other type.
	 */
	private CharSequence getTypeText(Contact item) {
		CharSequence text;
		switch (item.getType()) {
		case 0:
			text = "邀请";
			break;
		case 1:
			text = "已关注";
			break;
		case 2:
			text = "+关注";
			break;
		default:
			text = "";
			break;
		}
		return text;
	}

	/**
	 * Holds one contact and its button; the nested tasks read and update that same contact and
	 * repaint that button.
	 */
	private class ContactListener implements View.OnClickListener {
		private Contact c;
		private TextView view;

		public ContactListener(Contact c, TextView view) {
			this.c = c;
			this.view = view;
			resetView();
		}

		/**
		 * Repaints from the contact's current type, and sets the application's isFirstRun flag
		 * each time it runs.
		 */
		private void resetView() {
			view.setTextColor(context.getResources().getColor(getTypeColor(c)));
			view.setText(getTypeText(c));
			((ApplicationUtil) context.getApplicationContext()).isFirstRun = true;
		}

		@Override
		public void onClick(View v) {
			// Types other than 0, 1 and 2 do nothing on click.
			switch (c.getType()) {
			case 0:
				yaoqing(c.getPhoneNumber());
				break;
			case 1:
				new FriendsTask("front/relation/delrelation.htm", R.string.friend_remove_failed).execute();
				break;
			case 2:
				new FriendsTask("front/relation/follow.htm", R.string.friend_add_failed).execute();
				break;
			}
		}

		public void yaoqing(String phoneNumber) {
			new YaoqingTask().execute(phoneNumber);
		}

		private class FriendsTask extends AsyncTask<Void, String, String> {
			private String url;
			private int failedId;

			public FriendsTask(String url, int failedId) {
				this.url = url;
				this.failedId = failedId;
			}

			@Override
			protected String doInBackground(Void... params) {
				HashMap<String, String> map = new HashMap<String, String>();
				// Sends the signed-in user's id and the contact's id; the endpoint path is chosen
				// in onClick.
				map.put("miyaid", id);
				map.put("miyaidr", c.getMiyaid());
				String urlWhole = "http://web.app.example/" + url;
				String result = null;
				try {
					result = new HttpUtil().postWithParams(urlWhole, map);
				} catch (Exception e) {
					// A failed request leaves result null, which onPostExecute reports with the
					// failure toast.
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Only this exact body counts as success. It turns type 1 into 2 after an unfollow
				// and type 2 into 1 after a follow, then repaints.
				if ("{\"status\":\"1\"}".equals(result)) {
					c.setType(c.getType() == 1 ? 2 : 1);
					resetView();
				} else {
					Toast.makeText(context, failedId, Toast.LENGTH_SHORT).show();
				}
			}
		}

		private class YaoqingTask extends AsyncTask<String, String, String> {
			@Override
			protected String doInBackground(String... params) {
				// Fetches the text only while sms is null. A reply of two characters or fewer, or
				// one without a "msg" field, leaves sms null, so the next invite tries again.
				if (sms == null) {
					String url = "http://web.app.example/front/sms/yaoqing.htm";
					String s = new HttpUtil().postUrl(url);
					if (s != null && s.length() > 2) {
						try {
							JSONObject json = new JSONObject(s);
							s = json.getString("msg");
						} catch (JSONException e) {
							s = null;
						}
					} else {
						s = null;
					}
					synchronized (PhoneRecordAdapter.this) {
						sms = s;
					}
				}
				// The phone number passes through unchanged as the result for onPostExecute.
				return params[0];
			}

			@Override
			protected void onPostExecute(String result) {
				if (sms == null) {
					Toast.makeText(context, R.string.friend_yaoqing_failed, Toast.LENGTH_SHORT).show();
				} else {
					// Opens the messaging app addressed to the number, with the invite text
					// prefilled. The cast below needs the adapter to have been built with an
					// Activity context.
					Uri uri = Uri.parse("smsto:" + result);
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body", sms);
					context.startActivity(it);
					((Activity) context).overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			}
		}
	}
}
