/*
 * Prepares a picture message off the main thread. It compresses the image at imgPath, builds a
 * type-3 message from the compressed file and copies that file into the app cache under a name
 * hashed from paths[0]. onPostExecute, on the main thread, stores the message, appends it to the
 * chat list, scrolls to the bottom and calls sendPic.
 */
package com.zennelio.miya.activity;

import android.os.AsyncTask;

import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.uitls.ApplicationUtil;
import com.zennelio.miya.uitls.FileUtil;
import com.zennelio.miya.uitls.ImageUtils;
import com.zennelio.miya.uitls.dialog.HashUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

class ChatDetailActivity$12 extends AsyncTask<String, Void, SendMsg> {
    final ChatDetailActivity this$0;
    final String imgPath;

    ChatDetailActivity$12(ChatDetailActivity chatdetailactivity, String s1) {
        this.this$0 = chatdetailactivity;
        imgPath = s1;
    }

    protected SendMsg doInBackground(String paths[]) {
        HashMap hashmap = new HashMap();

        hashmap.put("miyaid", this$0.myid);
        String s = paths[0];
        // The extension keeps its dot, so "a/b.jpg" gives ".jpg". A path with no dot gets ".jpg",
        // the format compressImage writes.
        int dot = s.lastIndexOf(".");
        String s1 = dot < 0 ? ".jpg" : s.substring(dot);
        ApplicationUtil util = this$0.getMyApplication();
        // filepath becomes <cacheDir>/<hash of the path's bytes><suffix>, with the suffix chosen
        // by ImageUtils from the extension without its dot, e.g. "jpg" from ".jpg".
        this$0.filepath = (new StringBuilder(util.getCacheHelper().getCacheDir().getAbsolutePath())).append("/").append(HashUtil.hash(s.getBytes())).append(ImageUtils.getSuffix(s1.substring(1))).toString();
        // If compression throws FileNotFoundException, imagePath stays null. new File(null) then
        // throws a NullPointerException in the next block, which is caught, so the task returns
        // null and nothing is posted.
        String imagePath = null;
        try {
            imagePath = this$0.compressImage(this$0.getApplicationContext(), imgPath, (new File(s)).getName(), 100);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        SendMsg msg = null;
        try {
            msg = this$0.getSendmsg(imagePath, 3, this$0.action);

            FileUtil.copyFile(new File(imagePath), new File(this$0.filepath));
        } catch (Exception e) {
            e.printStackTrace();
            msg = null;
        }


        return msg;
    }

    protected void onPostExecute(SendMsg result) {
        // Only a fresh message (id still null) that the database accepts is listed and sent; a
        // null result or a failed insert is dropped without notice.
        if (result != null && result.id == null)
            if (this$0.msgDBManager.insertmsg(result) != null) {
                this$0.sendMsgList.add(result);
                this$0.adapter.notifyDataSetChanged();
                this$0.listView.setSelection(this$0.sendMsgList.size());
                this$0.sendPic(result.text, result.id);
            }
    }
}
