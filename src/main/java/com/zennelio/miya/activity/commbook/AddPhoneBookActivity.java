/*
 * Matches the phone's contacts against registered users. PhoneRecordAdapter supplies the contacts
 * keyed by phone number. If there are any, CheckFriendsTask sends the user's id and the
 * comma-joined numbers to the server. Each returned entry marks its contact with a miyaid and a
 * type, 1 for friend and 2 otherwise, and the adapter is then attached. An error attaches the
 * adapter unchanged, and an empty contact list only shows the no-record view.
 */
package com.zennelio.miya.activity.commbook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.AsyncJsonTask;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPhoneBookActivity extends CommonActivity {
	private ListView view;
	private PhoneRecordAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_phone_book_activity);
		view = (ListView) findViewById(R.id.contact_listView_id);
		adapter = new PhoneRecordAdapter(this);
		if (adapter.getContacts().size() > 0) {
			new CheckFriendsTask().execute(new AsyncJsonTask.Param("miyaid", adapter.getId()),
					new AsyncJsonTask.Param("phones", join(adapter.getContacts().keySet())));
		} else {
			findViewById(R.id.no_record).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes a comma before each number and then drops the first character: {a, b} gives ",a,b"
	 * and then "a,b". The set must not be empty, and onCreate only calls this when contacts exist.
	 */
	private String join(Set<String> keySet) {
		StringBuilder s = new StringBuilder();
		for (String phone : keySet) {
			s.append(',').append(phone);
		}
		return s.substring(1);
	}

	class CheckFriendsTask extends AsyncJsonTask {

		public CheckFriendsTask() {
			super(AddPhoneBookActivity.this, "http://app.example/front/commbook/friends.htm", 2,
					R.id.refreshable_view);
		}
		@Override
		protected void onError(boolean noNet) {
			super.onError(noNet);
			view.setAdapter(adapter);
		}
		@Override
		protected void processResult(String json) {
			// A malformed reply goes to onError(false), so the list is still shown, without match
			// data.
			try {
				processResult(new JSONArray(json));
			} catch (JSONException e) {
				onError(false);
			}
		}

		private void processResult(JSONArray jsonArray) throws JSONException {
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObj = (JSONObject) jsonArray.get(i);
				String phone = jObj.getString("phone");
				// Phones in the reply that are missing from the contact map are skipped.
				Contact contact = (Contact) adapter.getContacts().get(phone);
				if (contact != null) {
					contact.setMiyaid(jObj.getString("miyaid"));
					contact.setType(jObj.getBoolean("friend") ? 1 : 2);
				}
			}
			view.setAdapter(adapter);
		}

		@Override
		protected AsyncJsonTask newInstance(Activity activity, String url, int type, int flag) {
			return new CheckFriendsTask();
		}
	}

}
