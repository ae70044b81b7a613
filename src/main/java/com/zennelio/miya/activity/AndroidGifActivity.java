/*
 * Shows a GIF decoded from a raw resource while a matching sound plays. The frames are decoded in
 * onCreate, handed to GifAnimTask, which is prepared and then run on its own thread. onDestroy
 * stops the task and releases the player.
 */
package com.zennelio.miya.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageView;

import com.zennelio.miya.gif.GifAnimTask;
import com.zennelio.miya.gif.GifDecoder;

import java.io.FileInputStream;
import java.io.InputStream;

 public class AndroidGifActivity extends Activity {
     GifDecoder.GifFrame[] frames;
     ImageView imageView;
     MediaPlayer player;
     FileInputStream fileInputStream = null;
     private GifAnimTask mGifTask;
  
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.androidgifactivity);
         imageView = (ImageView) findViewById(R.id.gif);
         InputStream is = this.getResources().openRawResource(R.raw.gold1);
         GifDecoder decoder = new GifDecoder();
         int status = decoder.read(is);
         // A decoder status of 0 is treated as success; any other status passes null frames to the
         // task.
         frames = status == 0 ? decoder.getFrames() : null;
         this.mGifTask = new GifAnimTask(this.imageView, this.frames, this);
         
         // prepare is called before the thread starts, so the task is set up before run.
         mGifTask.prepare();
         
         player = MediaPlayer.create(getApplicationContext(), R.raw.gold);
         player.start();
         
         Thread t = new Thread(mGifTask);
         t.start();
     }
     @Override
     protected void onDestroy() {
    	 super.onDestroy();
    	 if (mGifTask != null) {
    		 mGifTask.stop();
    	 }
    	 // The player is nulled after release so it is not stopped twice.
    	 if(player!=null)
    	 {
    		 player.stop();
    		 player.release();
    		 player = null;
    	 }
    }
}
