/*
 * Shows all group types in a grid and opens QunZuFenlei for the one tapped. onCreate binds the
 * views and creates an empty list and adapter. gettype then shows the loading dialog and, while
 * the list is empty, asks GroupTypeLoader to load the types. The loader answers through handler,
 * which dismisses the dialog and clears the list before reading the message.
 */
package com.zennelio.miya.activity.homepage;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;

import com.zennelio.miya.adapter.GroupTypeAdapter;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.activity.group.QunZuFenlei;
import com.zennelio.miya.bean.GroupInfo;
import com.zennelio.miya.service2.GroupTypeLoader;
import com.zennelio.miya.uitls.dialog.DialogUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupTypeActivity extends CommonActivity implements OnClickListener{
	private GridView gridView;
	GroupTypeAdapter gridViewAdapter;
	ArrayList<GroupInfo> groupInfolist;
	private GroupTypeLoader qunService;
	private ImageView yijianback;
	public Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grouptypelayout);
		initView();
		initDate();
		gettype();
	}
	
	private void initView() {
		gridView = (GridView) findViewById(R.id.grouptype_gridview);
		yijianback = (ImageView) findViewById(R.id.image_id);
		yijianback.setOnClickListener(this);
	}

	public void initDate() {
	    // The dialog is built here and is shown or dismissed by gettype and handler.
	    dialog = DialogUtil.createLoadingDialog(this.getApplicationContext(),this);
		groupInfolist = new ArrayList<GroupInfo>();
		gridViewAdapter = new GroupTypeAdapter(groupInfolist,this);
		gridView.setAdapter(gridViewAdapter);
		gridView.setOnItemClickListener(new gridViewClickListener());
	}
	
	private void gettype(){
		try {
			if(!dialog.isShowing()){
	    		dialog.show();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// A non-empty list only refreshes the grid. An empty one, as at start or after handler has
		// cleared it, starts a new load.
		if (null != groupInfolist&&groupInfolist.size()!=0) {
			gridViewAdapter.notifyDataSetChanged();
		} else {
			try {
    			if(!dialog.isShowing()){
		    		dialog.show();
    			}
    		} catch (Exception e1) {
	    		e1.printStackTrace();
		    }
			qunService = new GroupTypeLoader(handler,this);
			qunService.loadGroupTypes();
		}
	}
	 
	/**
	 * Dialog calls sit in try blocks, so a failure to show or dismiss is printed and does not stop
	 * the handling.
	 */
	public Handler handler = new  Handler(){
	   	@Override
	   	public void handleMessage(Message msg) {
	   		try {
   				if(dialog.isShowing()){
		    		dialog.dismiss();
				}
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
	   		groupInfolist.clear();
	   		switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				String error  = bundle.getString("error","");
				boolean succeed = bundle.getBoolean("succeed");
				// A failed result, or any error text, shows an alert whose positive button calls
				// gettype to load again.
				if(!succeed || !TextUtils.isEmpty(error)){
					showAlertDialog(error, "确定", "取消",false,new AlertListener(){
						@Override
						public void onClick(Alert alert, DialogType dialogType) {
							 if(dialogType == DialogType.DialogType_Posite){
								 gettype();
							 }
						}
					});
					return;
				}
				
			case 10081: // the types from GroupTypeLoader
				// The grid gets a new adapter over the delivered list, since the old adapter still
				// holds the cleared list.
				groupInfolist = (ArrayList<GroupInfo>) msg.obj;
				gridViewAdapter = new GroupTypeAdapter(groupInfolist,GroupTypeActivity.this);
				gridView.setAdapter(gridViewAdapter);
			  break;
	           }
	   	}
    };
    
    /**
     * Taps on cells past the loaded types do nothing. The Serializable cast requires GroupInfo to
     * implement Serializable.
     */
    class gridViewClickListener implements OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(position < groupInfolist.size()){
				Intent intent = new Intent(GroupTypeActivity.this.getApplicationContext(),QunZuFenlei.class);
				 intent.putExtra("groupInfo", (Serializable) groupInfolist.get(position));
				 intent.putExtra("targetClassName", GroupTypeActivity.class.getName());
				 startActivity(intent);
				 overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_id:
			// The back image leaves through CommonActivity's back.
			back(null);
			break;
		default:
			break;
		}
	}
	
}
