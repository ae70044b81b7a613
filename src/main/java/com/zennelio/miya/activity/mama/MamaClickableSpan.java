/*
 * Makes a span of text, such as a user's nickname, open that user's profile screen when tapped.
 * The intent carries the user's id and nickname, a "self" flag computed by comparing miyaid with
 * mymiyaid, and className as "targetClassName". The span draws in light_gray4 with no underline.
 */
package com.zennelio.miya.activity.mama;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ActivityAnimUtil;

public class MamaClickableSpan extends ClickableSpan {

    Activity mActivity;
    String miyaid;
    String nickname;
    String mymiyaid;
    String className;
    Context mContext;

    public MamaClickableSpan(Activity activity, String miyaid, String nickname, String mymiyaid, String className) {
        this.mActivity = activity;
        this.miyaid = miyaid;
        this.nickname = nickname;
        this.mymiyaid = mymiyaid;
        this.className = className;
        // The application context is used only to resolve the span color in updateDrawState.
        this.mContext = activity.getApplicationContext();
    }

    @Override
    public void onClick(View widget) {
        Log.i("*****************", nickname);
        Intent intent = new Intent(mActivity, PersonageStateActivity.class);
        intent.putExtra("miyaid", miyaid);
        intent.putExtra("nickname", nickname);
        // miyaid must be non-null here, or the click throws; a null mymiyaid just gives self =
        // false.
        if (miyaid.equals(mymiyaid)) {
            intent.putExtra("self", true);
        } else  {
            intent.putExtra("self", false);
        }
       
        intent.putExtra("targetClassName", className);
        if (className.equals(MamaQuanActivity.class.getName())) {
            ActivityAnimUtil.setTransition(R.anim.push_right_in, R.anim.push_left_out);
            mActivity.startActivity(intent);
        } else {
            mActivity.startActivity(intent);
        }
        mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The default link styling is applied first, then overridden with the gray color and no
        // underline.
        super.updateDrawState(ds);
        ds.setColor(mContext.getResources().getColor(R.color.light_gray4));
        ds.setUnderlineText(false);
    }

}
