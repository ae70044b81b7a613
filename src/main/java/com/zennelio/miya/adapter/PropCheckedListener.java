/*
 * Handles a pick in one OPTIONS row of GoodsPropsAdapter. It finds the checked label among that
 * row's labels, records its index, points and photo, and stores the index and points in the row's
 * selectedProps slot. It then adds up the points of every row and shows basePrice plus that sum.
 * For example, with basePrice 100, this pick worth "20" and another row holding "5", the shown
 * price and totalPrice both become 125.
 */
package com.zennelio.miya.adapter;

import android.widget.RadioButton;
import android.widget.RadioGroup;

final class PropCheckedListener implements RadioGroup.OnCheckedChangeListener {
	final int index;
	final GoodsPropsAdapter owner;
	PropCheckedListener(GoodsPropsAdapter goodsPropsAdapter, int i) {
		this.owner = goodsPropsAdapter;
		index = i;
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton rb = (RadioButton) group.findViewById(checkedId);
		owner.selectedValues[index] = rb.getText().toString();
		owner.selectedPoints = "";
		for (int j = 0; j < owner.optionValues.get(index).length; j++) {
			// Labels are matched by text, so if two labels are the same, the later index wins.
			if (owner.optionValues.get(index)[j].equals(rb.getText().toString())) {
				// If there is no points entry for this option, selectedPoints stays empty.
				if (owner.optionPoints.size() > 0
						&& owner.optionPoints.get(index).length > 0
						&& owner.optionPoints.get(index).length > j) {
					owner.selectedPoints = owner.optionPoints.get(index)[j];
				}
				owner.selectedOption = j;
				// selectedPhoto changes only when this option has a photo; otherwise the photo
				// from an earlier pick stays and is shown again.
				if (owner.optionPhotos.size() > 0
						&& owner.optionPhotos.get(index).length > 0
						&& owner.optionPhotos.get(index).length > j) {
					owner.selectedPhoto = owner.optionPhotos.get(index)[j];
				}
			}
		}
		owner.selectedProps[index].values = String.valueOf(owner.selectedOption);
		owner.selectedProps[index].mibis = owner.selectedPoints;
		int i = 0;
		for (int j = 0; j < owner.selectedProps.length; j++) {
			if (owner.selectedProps[j] != null && owner.selectedProps[j].mibis != null
					&& owner.selectedProps[j].mibis.length() > 0) {
				// Integer.valueOf throws NumberFormatException for points text that is not a whole
				// number.
				i += Integer.valueOf(owner.selectedProps[j].mibis);
			}
		}
		if (owner.selectedPhoto != null) {
			owner.imageLoader.getBitmapUtils(owner.activity).display(owner.imageView, owner.selectedPhoto);
		}
		owner.priceView.setText(owner.basePrice + i + "");
		owner.totalPrice = owner.basePrice + i;
	}
}
