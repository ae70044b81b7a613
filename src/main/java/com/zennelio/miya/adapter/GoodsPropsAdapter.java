/*
 * List adapter that builds one input row per goods property and collects the buyer's choices.
 * OPTIONS rows become a radio group. Its PropCheckedListener records the picked option and
 * recomputes totalPrice from basePrice. GROUP rows show a group name; a tap, through
 * GroupSelectClickListener, sets clickedIndex and starts a picker for a result. PHONE rows pass
 * EditText input to PhoneTextWatcher. Choices land in selectedProps and selectedValues, one slot
 * per property position, which callers read as public fields.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.GoodsDetail;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.ImageUtils;

import java.util.ArrayList;

public final class GoodsPropsAdapter extends BaseAdapter {
	ImageUtils imageLoader;
	/**
	 * Position of the GROUP row tapped last, set by GroupSelectClickListener just before it starts
	 * the picker activity.
	 */
	public int clickedIndex;
	Activity activity;
	Context context;
	/**
	 * One Props per property position, created lazily in getView. For OPTIONS rows, values holds
	 * the chosen option index as text ("-1" until a pick); for PHONE rows it holds the typed
	 * phone; GROUP rows get only an id.
	 */
	public GoodsDetail.Props[] selectedProps;
	/**
	 * Text shown per row: the picked option label, the group name or its default label, or the
	 * phone text.
	 */
	public String[] selectedValues;

	ArrayList<GoodsDetail.Props> props;

	/**
	 * These lists hold one slot per row and are read by row position. Each OPTIONS getView call
	 * sets its own row's slot. optionPoints and optionPhotos slots stay empty arrays when the
	 * property string is empty.
	 */
	ArrayList<String[]> optionValues;
	ArrayList<String[]> optionPoints;
	ArrayList<String[]> optionPhotos;
	ArrayList<RadioButton[]> optionButtons;

	TextView priceView;
	ImageView imageView;

	/**
	 * selectedPoints, selectedOption and selectedPhoto hold the last pick made in any OPTIONS row,
	 * not one per row; PropCheckedListener overwrites them and copies points and index into that
	 * row's slot.
	 */
	String selectedPoints = "";
	int selectedOption = -1;
	int basePrice;
	String selectedPhoto;
	/**
	 * basePrice plus the points of every chosen option. It only changes when an option is checked,
	 * so it stays 0 until the first pick.
	 */
	public int totalPrice;
	/**
	 * Last text typed in any PHONE row; redrawing a PHONE row resets its slots to this text.
	 */
	String phone;

	public GoodsPropsAdapter(Context c, Activity activity,ArrayList<GoodsDetail.Props> props, ImageView imageView,TextView priceView,int basePrice) {
		this.activity = activity;
		this.context = c;
		this.props = props;
		this.imageView = imageView;
		this.priceView = priceView;
		this.basePrice = basePrice;
		// Both arrays are sized once from props, so props must keep its length while getCount
		// reads props.size().
		selectedProps = new GoodsDetail.Props[props.size()];
		selectedValues = new String[props.size()];

		optionValues = new ArrayList<String[]>();
		optionPoints = new ArrayList<String[]>();
		optionPhotos = new ArrayList<String[]>();
		optionButtons = new ArrayList<RadioButton[]>();
		// Prefilling one slot per row lets getView call set(position, ...) for any row; set on an
		// index not yet added would throw.
		for (int i = 0; i < props.size(); i++) {
			optionValues.add(null);
			optionPoints.add(new String[0]);
			optionPhotos.add(new String[0]);
			optionButtons.add(null);
		}
		this.imageLoader = ((ApplicationUtil)activity.getApplication()).getCacheHelper();

	}

	@Override
	public int getCount() {
		return props.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// type must be non-null. A type other than the three handled ones returns convertView as
		// passed, which is null on a first draw.
		String proType = props.get(position).type;
		// The first call creates this row's Props; redrawing a row keeps what it held before.
		if (selectedProps[position] == null) {
			selectedProps[position] = new GoodsDetail.Props();
		}
		if (proType.equals("OPTIONS")) {
			// Labels are split on commas, so "S,M,L" gives three buttons; points and photos are
			// split the same way and matched to labels by index.
			optionValues.set(position, props.get(position).values.split(","));
			if (props.get(position).mibis != null	&& props.get(position).mibis.length() > 0) {
				optionPoints.set(position, props.get(position).mibis.split(","));
			}
			if (props.get(position).photos != null	&& props.get(position).photos.length() > 0) {
				optionPhotos.set(position, props.get(position).photos.split(","));
			}
			// A fresh row is inflated on every draw instead of reusing convertView, so the buttons
			// always match this row's options.
			convertView = View.inflate(context, R.layout.property_lin,null);
			TextView priceTv = (TextView) convertView.findViewById(R.id.pro1_name);
			priceTv.setText(props.get(position).name);
			RadioGroup gp = (RadioGroup) convertView.findViewById(R.id.radio_p);
			// Each draw replaces the row's old button array with a new one sized to the label
			// count.
			optionButtons.set(position, new RadioButton[optionValues.get(position).length]);
			gp.removeAllViews();
			selectedProps[position].id = props.get(position).id;
			// A row with no choice of its own yet starts with "-1" and "".
			if (selectedProps[position].values == null) {
				selectedProps[position].values = String.valueOf(-1);
				selectedProps[position].mibis = "";
			}
			for (int i = 0; i < optionValues.get(position).length; i++) {
				RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
						RadioGroup.LayoutParams.MATCH_PARENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(20, 20, 20, 20);
				optionButtons.get(position)[i] = new RadioButton(context);
				optionButtons.get(position)[i]
						.setButtonDrawable(activity.getResources().getDrawable(android.R.color.transparent));
				optionButtons.get(position)[i].setTextColor(Color.BLACK);
				optionButtons.get(position)[i].setText(optionValues.get(position)[i]);
				optionButtons.get(position)[i].setGravity(Gravity.CENTER);
				optionButtons.get(position)[i].setPadding(5, 5, 5, 5);
				optionButtons.get(position)[i]
						.setBackgroundResource(R.drawable.pro_select_pressed);
				gp.addView(optionButtons.get(position)[i], lp);
				// Setting the listener inside the loop replaces it each pass, so the group ends
				// with one listener bound to this position; a row with no labels gets none.
				gp.setOnCheckedChangeListener(new PropCheckedListener(this,position));
			}
		} else if (proType.equals("GROUP")) {
			selectedProps[position].id = props.get(position).id;
			GroupPropHolder holder = new GroupPropHolder();
			convertView = LinearLayout.inflate(context, R.layout.property_expandgroup, null);
			holder.valueView = (TextView) convertView.findViewById(R.id.pro2_name);
			holder.nameView = (TextView) convertView.findViewById(R.id.pro1_name);
			convertView.setTag(holder);
			// A null groupname falls back to a fixed prompt label, and selectedValues records that
			// label too.
			String groupname = props.get(position).groupname;
			if (groupname == null)
				groupname = "去扩充阵营";
			selectedValues[position] = groupname;
			holder.nameView.setText(props.get(position).name);
			holder.valueView.setText(groupname);
			holder.valueView
					.setOnClickListener(new GroupSelectClickListener(this, position));
		} else if (proType.equals("PHONE")) {
			convertView = LinearLayout.inflate(context,	R.layout.property_phone, null);
			EditText ed = (EditText) convertView.findViewById(R.id.pro2_name);
			selectedProps[position].id = props.get(position).id;
			selectedProps[position].type = props.get(position).type;
			selectedProps[position].values = phone;
			selectedValues[position] = phone;
			ed.addTextChangedListener(new PhoneTextWatcher(position));
		}
		return convertView;
	}

	final class GroupPropHolder {
		TextView valueView;
		TextView nameView;
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}

	/**
	 * Copies each edit of a PHONE row into phone and that row's two slots, so the latest text can
	 * be read without the view.
	 */
	final class PhoneTextWatcher implements TextWatcher {
		int index;
		public PhoneTextWatcher(int index) {
			this.index = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			phone = s.toString();
			selectedProps[index].values = s.toString();
			selectedValues[index] = s.toString();

		}
	}
}
