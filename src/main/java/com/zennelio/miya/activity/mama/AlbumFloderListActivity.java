/*
 * Shows a list of image folders passed in by the caller and reports the user's pick back through a
 * broadcast. The list comes from the "imageFloderList" extra. An extra "所有图片" entry is added and
 * the list is reversed, so that entry becomes row 0. Tapping a row marks only that row as selected
 * and broadcasts "updateDir" with the folder's dir, name and index. The activity then finishes
 * with a slide-out animation.
 */
package com.zennelio.miya.activity.mama;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zennelio.miya.adapter.AlbumFloderAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.ImageFloder;
import com.zennelio.miya.uitls.DensityUtil;
import com.zennelio.miya.uitls.ImageOptions;
import com.zennelio.miya.uitls.pojo.AnnotationInjector;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 打开相册，选择对应的文件夹列表
 */
public class AlbumFloderListActivity extends CommonActivity {

	@ViewInject(R.id.floder_listview)
	private ListView mFloderListView = null;
	
	@ViewInject(R.id.back_textview_id)
	private TextView mBackTitle = null;

	AlbumFloderAdapter mAlbumFloderAdapter = null;
	ArrayList<ImageFloder> mImageFloders = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_floder_list_layout);
		// Views must be injected before initView and initData run, because both use the injected
		// fields.
		AnnotationInjector.injectViews(this);
		initView();
		initData();

	}

	private void initView() {
		mBackTitle.setText(R.string.image);
	}
	
	private void initData() {
		// The int cast applies before the division by 3. For example, if the product plus 0.5 is
		// 1080.7, the cast gives 1080 and the division gives 360, which dip2px then converts to
		// the thumbnail size.
		float tempdensity = this.getApplicationContext().getResources().getDisplayMetrics().widthPixels* DensityUtil.getScale(getApplicationContext()) + 0.5f;
		int tempw=(int) tempdensity/3;
		int tempsize = DensityUtil.dip2px(getApplicationContext(), tempw);
		
		// The caller must supply this extra, because the next lines add to the list without a null
		// check.
		mImageFloders = (ArrayList<ImageFloder>) getIntent().getSerializableExtra("imageFloderList");
		int dirposition = getIntent().getIntExtra("position", 0);
		String firstImagePath=getIntent().getStringExtra("firstImagePath");
		ImageFloder imageFloder=new ImageFloder();
		imageFloder.name="所有图片";
		imageFloder.firstImagePath=firstImagePath;
		// The new entry is appended and the whole list is then reversed, so it lands at index 0
		// and the caller's folders appear in reverse order after it.
		mImageFloders.add(imageFloder);
		Collections.reverse(mImageFloders);
		DisplayImageOptions options = ImageOptions.getOptions(this.getApplicationContext(), tempsize);
		mAlbumFloderAdapter = new AlbumFloderAdapter(options,this, mImageFloders,dirposition);
		mFloderListView.setAdapter(mAlbumFloderAdapter);
		mFloderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long position) {
				int count = mImageFloders.size();
				// Clearing every other flag keeps exactly one row selected when the adapter
				// redraws.
				for (int i = 0; i < count; i++) {
					if (i == index) {
						mImageFloders.get(i).isSelected = true;
					} else {
						mImageFloders.get(i).isSelected = false;
					}
				}
				mAlbumFloderAdapter.notifyDataSetChanged();

				Intent intent = new Intent("updateDir");

				// Row 0 is the added entry, so it sends refresh false and every real folder sends
				// true.
				if (index >0) {
					intent.putExtra("refresh", true);
				} else {
					intent.putExtra("refresh", false);
				}

				intent.putExtra("dir", mImageFloders.get(index).dir);
				intent.putExtra("position", index);
				intent.putExtra("dirName", mImageFloders.get(index).name);
				sendBroadcast(intent);
				AlbumFloderListActivity.this.finish();
				AlbumFloderListActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}

		});
	}

	@OnClick(R.id.image_back)
	public void backMain(View v)
	{
		back(null);
	}
	
	@Override
	protected void onDestroy() {
		// Receivers are unregistered before the superclass teardown runs.
		AnnotationInjector.unregisterReceivers(this);
		super.onDestroy();
	}
}
