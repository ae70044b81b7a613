/*
 * Shows a list of areas in a styled dialog and passes taps back through an abstract callback, so
 * each caller subclasses it to decide what choosing a city does. The constructor builds the dialog
 * and binds the adapter once, showDialog sizes and opens it, and dismissDialog closes it.
 */
package com.zennelio.miya.activity.group;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Areaschild;

import java.util.ArrayList;

//城市选择弹窗
public abstract class CityDialog {

	ArrayList<Areaschild> city;
	Context context;
	Dialog dialog;
	private android.widget.ListView listView;

	public CityDialog(Context context, ArrayList<Areaschild> city) {
		this.context = context;
		this.city = city;
		dialog = new Dialog(context, R.style.myDialog);
		dialog.setContentView(R.layout.locationcityselect);
		listView = (android.widget.ListView) dialog.findViewById(R.id.city_list);
		// The field initializer for adapter runs before this constructor body, so adapter is
		// already set here.
		listView.setAdapter(adapter);
	}

	public void showDialog() {
		android.view.Window window = dialog.getWindow();
		// 弹窗宽度为屏幕宽度的5/6
		WindowManager m = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		android.view.WindowManager.LayoutParams p = window.getAttributes();
		Display d = m.getDefaultDisplay();
		// Integer math, so a 1080-pixel-wide display gives 1080 * 5 / 6 = 900.
		p.width = d.getWidth() * 5 / 6;
		window.setAttributes(p);
		dialog.show();
	}

	public void dismissDialog() {
		dialog.dismiss();
	}
	
	
	/**
	 * Receives the row position, which is the index into city.
	 */
	public abstract void setitemclick(int i);
	

	// ------------for listview----
	public listadapter adapter = new listadapter();

	class listadapter extends BaseAdapter {

		@Override
		public int getCount() {
			return city.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			if (view == null) {

				view = LayoutInflater.from(listView.getContext()).inflate(
						R.layout.menu_popup_item, null);
			}

			final TextView t = (TextView) view.findViewById(R.id.name);
			t.setText(city.get(i).name);
			t.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is on the name text view rather than the whole row. It is
					// replaced on every bind, so a recycled view reports its current position.
					setitemclick(i);
				}
			});
			return view;
		}

	}
}
