/*
 * Opens the diary search screen once the search bar's animation finishes. It forwards groupids,
 * miyaid and isDeleteDiary from the activity and starts the search screen for a result, so
 * returning runs the activity's request-code-100 branch.
 */
package com.zennelio.miya.activity.mama;

import android.content.Intent;
import android.view.animation.Animation;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ActivityAnimUtil;

class SearchAnimationListener implements Animation.AnimationListener {

    final MamaQuanActivity activity;

    SearchAnimationListener(MamaQuanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation1) {
        Intent intent = new Intent(activity,
                SearchMumCircleActivity.class);
        // 将数据传递到下一个页面
        intent.putExtra("groupids", activity.groupids);
        intent.putExtra("miyaid", activity.miyaid);
        intent.putExtra("isDeleteDiary", activity.isDeleteDiary);
        // Request code 100 must match the case in MamaQuanActivity.onActivityResult, which
        // restores the top bar.
        activity.startActivityForResult(intent, 100);
        ActivityAnimUtil.setTransition(R.anim.search_animation_in,
                R.anim.search_animation_out);
    }
}
