package com.zennelio.miya.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What follows a finished APK download from a web page: the APK is handed to the system
 * installer, which asks the user to confirm.
 */
public class DownFinished {
    private static final String ACTION = "com.zennelio.miya.INSTALL_STATUS";

    private final Activity activity;

    public DownFinished(Activity activity) {
        this.activity = activity;
    }

    /**
     * Installs apk. query, url and type tell where it came from (the page's query, the download
     * link, the kind of page); the installer needs only the file.
     */
    public void setdownurl(File apk, String query, String url, int type) {
        final Context app = activity.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        try {
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(apk);
            OutputStream out = session.openWrite(apk.getName(), 0, apk.length());
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            session.fsync(out);
            out.close();
            in.close();
            // The installer answers with the confirmation screen to show, then with the outcome.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                            PackageInstaller.STATUS_FAILURE);
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        Intent confirm = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(confirm);
                        return;
                    }
                    context.unregisterReceiver(this);
                    if (status != PackageInstaller.STATUS_SUCCESS) {
                        Toast.makeText(context, "安装失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
            Intent status = new Intent(ACTION).setPackage(app.getPackageName());
            session.commit(PendingIntent.getBroadcast(app, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            session.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "安装失败", Toast.LENGTH_SHORT).show();
        }
    }
}
