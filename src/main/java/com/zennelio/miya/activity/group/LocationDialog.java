/*
 * Wraps a styled Dialog that holds province, city and district fields plus OK and cancel buttons.
 * Subclasses decide what each of the five taps does through the abstract callbacks. Each tap first
 * dismisses the dialog and then calls its callback. The fields can be prefilled with the setters
 * and read back joined by getaddr.
 */
package com.zennelio.miya.activity.group;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

public abstract class LocationDialog {
	private TextView tv_cancle;
	private TextView tv_confirm;
	public TextView tv_province;
	public TextView tv_city;
	public TextView tv_district;

	Context context;
	Dialog dialog;

	public abstract void setcancle();

	public abstract void setconfirm();
	public abstract void setprovince();
	public abstract void setcity();
	public abstract void setdistrict();
	/**
	 * The constructor only builds the dialog and finds its views. Click listeners are attached,
	 * and the dialog shown, only by showDialog.
	 */
	public LocationDialog(Context context) {
		this.context = context;
		dialog = new Dialog(context, R.style.myDialog);
		dialog.setContentView(R.layout.locationselect);
		tv_cancle = (TextView) dialog.findViewById(R.id.cancle);
		tv_confirm = (TextView) dialog.findViewById(R.id.ok);
		tv_province = (TextView) dialog.findViewById(R.id.province_t);
		tv_city = (TextView) dialog.findViewById(R.id.city_edit);
		tv_district = (TextView) dialog.findViewById(R.id.area_edit);
	}
	/**
	 * 添加完之后必须调用showdialog()方法才可以显示Dialog
	 */
	public void showDialog() {
		Window win = dialog.getWindow();
		LayoutParams lp = win.getAttributes();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// The width is five sixths of the display width, so a 1080-pixel display gives 900.
		lp.width = display.getWidth() * 5 / 6;
		win.setAttributes(lp);
		tv_confirm.setOnClickListener(new OnClickListener() {
@Override
public void onClick(View arg0) {
				dialog.dismiss();
				setconfirm();
			}
		});
		tv_cancle.setOnClickListener(new OnClickListener() {
@Override
public void onClick(View arg0) {
				dialog.dismiss();
				setcancle();
			}
		});
		tv_province.setOnClickListener(new OnClickListener() {
@Override
public void onClick(View arg0) {
				dialog.dismiss();
				setprovince();
			}
		});
		tv_city.setOnClickListener(new OnClickListener() {
@Override
public void onClick(View arg0) {
				dialog.dismiss();
				setcity();
			}
		});
		tv_district.setOnClickListener(new OnClickListener() {
@Override
public void onClick(View arg0) {
				dialog.dismiss();
				setdistrict();
			}
		});
		dialog.show();
	}
public void setprovincet(String province){
	tv_province.setText(province);
}
public void setcityt(String city){
	tv_city.setText(city);
}
public void setdistrictt(String district){
	tv_district.setText(district);
}
public String getaddr(){
	// Joins the three field texts with no separator; for example, "A", "B" and "C" give "ABC".
	return tv_province.getText().toString()+tv_city.getText().toString()+tv_district.getText().toString();
	
}
	public void dismissDialog() {
		dialog.dismiss();
	}
}
