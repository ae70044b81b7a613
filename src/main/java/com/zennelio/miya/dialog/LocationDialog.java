package com.zennelio.miya.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Picks an address as province, city and district on the form of
 * {@link com.zennelio.miya.activity.group.LocationDialog}: a tap on a part asks for its name,
 * confirming writes the joined address into the text view the dialog was shown for and keeps it
 * in {@link #location}. {@link #longitude} / {@link #latitude} hold a position fix the screen
 * stores here, if any.
 */
public class LocationDialog extends com.zennelio.miya.activity.group.LocationDialog {
    private final Context context;
    private TextView target;
    /** The chosen address, null until confirmed. */
    public String location;
    public Double longitude;
    public Double latitude;

    public LocationDialog(Context context) {
        super(context);
        this.context = context;
    }

    /** Clears the form (callers pass null: nothing is preselected). */
    public void init(Integer province) {
        setprovincet("");
        setcityt("");
        setdistrictt("");
        location = null;
    }

    /** Opens the form; the confirmed address goes into target. */
    public void show(TextView target) {
        this.target = target;
        showDialog();
    }

    /** True when at least province and city are filled in. */
    public boolean isSelectionValid() {
        return !TextUtils.isEmpty(tv_province.getText()) && !TextUtils.isEmpty(tv_city.getText());
    }

    @Override
    public void setconfirm() {
        location = getaddr();
        if (target != null) {
            target.setText(location);
        }
    }

    @Override
    public void setcancle() {
    }

    @Override
    public void setprovince() {
        ask("省份", tv_province);
    }

    @Override
    public void setcity() {
        ask("城市", tv_city);
    }

    @Override
    public void setdistrict() {
        ask("区县", tv_district);
    }

    /** Asks for the name of one part, then shows the form again. */
    private void ask(String title, final TextView part) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(part.getText());
        new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        part.setText(input.getText().toString().trim());
                    }
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showDialog();
                    }
                })
                .show();
    }
}
