/*
 * Shows up to two group lists handed over in the starting Intent, each inside its own
 * SameDategroupFragment. onCreate copies the extras into fields, and on a fresh start
 * setDefaultFragment adds one fragment per non-null list to the group1 and group2 containers in a
 * single transaction. Pressing back, or the imagego button, finishes the screen. When the "tomain"
 * extra is true, it first opens MainTabActivity.
 */
package com.zennelio.miya.activity.mrecommend;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zennelio.miya.activity.CommonActivity;
import com.zennelio.miya.activity.MainTabActivity;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Grouphome;
import com.zennelio.miya.bean.NamedBean;

import java.util.ArrayList;

public class recgroupActivity extends CommonActivity{
      @Override
      protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.recgroup_layout);

        // ViewUtils.inject binds the @ViewInject field and the @OnClick handler below, so it must
        // run after setContentView has created the views.
        ViewUtils.inject(this);
         // Every extra is stored before setDefaultFragment reads the fields. A missing extra gives
         // false or null, and a null list simply skips its fragment.
         tomain = getIntent().getBooleanExtra("tomain",false);
         samecity = (ArrayList<Grouphome>) getIntent().getSerializableExtra("samecity");
         sameexpected = (ArrayList<Grouphome>) getIntent().getSerializableExtra("sameexpected");
         babyx = (ArrayList<Grouphome>)getIntent().getSerializableExtra("babyx");
         gtype1 = (NamedBean) getIntent().getSerializableExtra("gtype1");
         gtype2 = (NamedBean) getIntent().getSerializableExtra("gtype2");
         // After recreation the FragmentManager restores the fragments itself, so adding them
         // again would put duplicates in the containers; fragment1 and fragment2 remain null in
         // that case.
         if (savedInstanceState == null) {
             setDefaultFragment();
         }

      }
       boolean tomain;
       SameDategroupFragment fragment1;
       SameDategroupFragment fragment2;
       @SuppressLint("NewApi")
      private void setDefaultFragment()
       {	
   	    FragmentManager fm = getFragmentManager();
   	    FragmentTransaction transaction = fm.beginTransaction();
           // The first fragment gets the samecity list, gtype2 and safalg 1, and is tagged
           // "group1" in the group1 container.
           if(samecity!=null){
      	 fragment1 = new SameDategroupFragment();
      	 Bundle bundle2 = new Bundle();
      	 bundle2.putSerializable("grouplist",samecity);
      	 bundle2.putSerializable("gtype",gtype2);
      	 bundle2.putInt("safalg",1);
      	 fragment1.setArguments(bundle2);
      	  transaction.add(R.id.group1, fragment1,"group1"); 
           }
        // The second fragment gets sameexpected, gtype1, safalg 2 and also the babyx list, which
        // may be null; babyx is passed only here.
        if(sameexpected!=null){    
   	  fragment2 = new SameDategroupFragment();
   	 Bundle bundle1 = new Bundle();			  
	 bundle1.putSerializable("grouplist",sameexpected);
	 bundle1.putSerializable("gtype",gtype1);
	 bundle1.putInt("safalg",2);
	 bundle1.putSerializable("babyx",babyx);
	 fragment2.setArguments(bundle1);
	  transaction.add(R.id.group2, fragment2,"group2"); 
        }
	  //这里调用commit不会立即执行，而是在ui的线程准备好时执行，因为是异步的
	  transaction.commit();
	 
       }
     NamedBean gtype1,gtype2;ArrayList<Grouphome> samecity,sameexpected,babyx;
      @Override
      public void back(View v) {
		// With tomain set, MainTabActivity is started before finishing, so the user lands on the
		// main tabs rather than whatever was below this screen.
		if(tomain)
		startActivity(new Intent(recgroupActivity.this, MainTabActivity.class));
  	    this.finish();
  	    overridePendingTransition(R.anim.push_left_in,
    			R.anim.push_right_out);
  	}
	
      @ViewInject(R.id.imagego)
      Button imagego;
      @OnClick(R.id.imagego)
     	public void imagego(View view) {
     		
     		back(view);
     	}
     @Override
     protected void onDestroy() {
 		
 		super.onDestroy();
         
        
 		
 	}
}
