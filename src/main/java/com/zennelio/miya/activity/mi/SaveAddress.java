/*
 * Form for adding or editing a shipping address for the user whose miyaid comes in the intent. If
 * the intent carries an Address, its fields prefill the form and its id is kept so the save
 * request includes it; with no id the request adds a new address. Saving checks the fields in a
 * fixed order and stops at the first failure with a toast. Otherwise it posts the values and keeps
 * the save button disabled until a reply or failure arrives; on status "1" it broadcasts
 * "updateaddresslist" and closes.
 */
package com.zennelio.miya.activity.mi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Address;
import com.zennelio.miya.bean.ResponseStatus;
import com.zennelio.miya.dialog.LocationDialog;
import com.zennelio.miya.uitls.httputil.HttpUtil;
import com.zennelio.miya.uitls.pojo.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SaveAddress extends CommonActivity {
    private String miyaid;
    @ViewInject(R.id.name)
    private EditText name;
    @ViewInject(R.id.phone)
    private EditText phone;
    @ViewInject(R.id.address_detail)
    private EditText address;
    @ViewInject(R.id.item_checkox)
    private CheckBox item_checkox;
    @ViewInject(R.id.city_id)
    private TextView city;
    private Address address2;
    /**
     * Id of the address being edited; it stays null for a new address, and only a non-null value
     * is sent.
     */
    public Integer id;
    private LocationDialog showLocationdialog;
    @ViewInject(R.id.save)
    TextView save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saveaddress);
        ViewUtils.inject(this);
        miyaid = getIntent().getStringExtra("miyaid");
        // Optional extra; when it is absent the form starts empty.
        address2 = (Address) getIntent().getSerializableExtra("address");
        if (address2 != null) {
            setdata();
        }
        showLocationdialog = new LocationDialog(SaveAddress.this);
        // Created once per screen and reused for every region choice; its selection is checked
        // again when saving.
        showLocationdialog.init((Integer) null);
    }

    private void setdata() {
        name.setText(address2.name);
        phone.setText(address2.phone);
        city.setText(address2.address);
        address.setText(address2.address);
        // Keeping the id turns the later save request into an edit of this address.
        this.id = address2.id;
    }

    // 返回
    @OnClick(R.id.save_back)
    private void goDuihuan(View view) {
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    /***
     * 选择地区
     */
    @OnClick(R.id.city_linearlayout)
    public void location(TextView view) {
        showLocationdialog.show(city);
    }

    // 保存
    @OnClick(R.id.save)
    private void upsave(View view) {
        // Reads all four fields up front; the checks run in this order: name, city text, region
        // selection, detail address, phone.
        String namestring = name.getText().toString();
        String phonestring = phone.getText().toString();
        String citystring = city.getText().toString();
        String addressstring = address.getText().toString();

        if (TextUtils.isEmpty(namestring)) {
            Toast.makeText(getApplicationContext(), "收货人不能为空", Toast.LENGTH_LONG).show();
            return;
        } else if (namestring.length() < 2) {
            Toast.makeText(getApplicationContext(), "收货人不能少于2个字符", Toast.LENGTH_LONG).show();
            return;
        } else if (namestring.length() > 10) {
            Toast.makeText(getApplicationContext(), "收货人不能多于10个字符", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(citystring)) {
            Toast.makeText(getApplicationContext(), "城市不能为空", Toast.LENGTH_LONG).show();
            return;
        } else if (!showLocationdialog.isSelectionValid()) {
            Toast.makeText(getApplicationContext(), "城市至少选择两项", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(addressstring)) {
            Toast.makeText(getApplicationContext(), "详细地址不能为空", Toast.LENGTH_LONG).show();
            return;
        } else if (addressstring.length() < 5) {
            Toast.makeText(getApplicationContext(), "详细地址不能少于5个字符", Toast.LENGTH_LONG).show();
            return;
        } else if (addressstring.length() > 30) {
            Toast.makeText(getApplicationContext(), "详细地址不能多于30个字符", Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(phonestring)) {
            Toast.makeText(getApplicationContext(), "联系电话不能为空", Toast.LENGTH_LONG).show();
            return;
        } else if (!Pattern.matches("^0{0,1}(13[0-9]|14[567]|15[0-3]|15[5-9]|18[0-9]|17[0678])[0-9]{8}$",
                phonestring)) {
            Toast.makeText(getApplicationContext(), "联系电话格式不正确", Toast.LENGTH_LONG).show();
            return;
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            // id为空为添加新地址
            map.put("miyaid", miyaid);
            map.put("name", namestring);
            map.put("phone", phonestring);
            // City and detail are joined with no separator into a single address value.
            map.put("address", citystring + addressstring);
            // A checked box sends flag 1 and an unchecked box sends 0.
            if (item_checkox.isChecked()) {
                map.put("flag", 1);
            } else {
                map.put("flag", 0);
            }
            if (id != null) {
                map.put("id", id);
            }

            // Disabled before sending so repeated taps send no duplicate saves; both result
            // callbacks enable it again.
            save.setClickable(false);
            save(map);

        }

    }

    private void save(final Map<String, Object> map) {
        HttpUtil.doRequest("http://web.mall.example/front/mall/saveaddress.htm",
                new HttpUtil.CachedRequest(this, false) {

            @Override
            protected boolean processResult(String content) throws Exception {
                // Re-enabled first, so the button works again even if parsing the reply throws.
                save.setClickable(true);
                ResponseStatus status = JsonUtil.fromJson(content, ResponseStatus.class);
                // Only status "1" counts as success: "updateaddresslist" is broadcast and this
                // form closes.
                if ("1".equals(status.getStatus())) {
                    SaveAddress.this.sendBroadcast(new Intent("updateaddresslist"));
                    SaveAddress.this.finish();
                    SaveAddress.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                }
                // Shows the reason from the reply for both success and failure, using the
                // application context because the activity may already be finishing.
                Toast.makeText(SaveAddress.this.getApplicationContext(), status.getReason(), Toast.LENGTH_SHORT)
                        .show();
                return true;
            }

            @Override
            protected void processFailed(boolean isNoNet) {
                save.setClickable(true);
                // A failure that is not a network outage re-enables the button without showing any
                // message.
                if (isNoNet) {
                    toastNoNet();
                }
            }

            @Override
            protected void initParams(Map<String, Object> params) {
                // Sends exactly the map built in upsave.
                params.putAll(map);
                Log.i("保存地址", "http://web.mall.example/front/mall/saveaddress.htm" + params.toString());
            }
        }, false);
    }
}
