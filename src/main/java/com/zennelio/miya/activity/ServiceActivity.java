/*
 * Base activity that gives subclasses an ActionListener backed by SystemService. getMessageService
 * returns the bound binder once it is connected. Before that, it returns a local implementation
 * that only queues send calls. When onServiceConnected fires, the queued messages are replayed in
 * order through the real service and the queue is dropped. Subclasses start the binding with
 * initService, and onDestroy unbinds it.
 */
package com.zennelio.miya.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.service.SystemService;
import com.zennelio.miya.service2.ActionListener;

import java.util.ArrayList;
import java.util.List;

public class ServiceActivity extends CommonActivity {

    ActionListener messageService;
    MessageServiceImpl mock;
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires SystemService's binder to implement ActionListener.
            messageService = (ActionListener) service;
            if (mock != null) {
                for (SendMsg sm : mock.msgs) {
                    messageService.send(sm);
                }
                // Dropping the queue after the replay means no message is sent twice; from now on
                // getMessageService returns the real service.
                mock = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // messageService is not cleared here, so getMessageService keeps returning the old
            // binder while this rebind, with BIND_AUTO_CREATE, brings the service back.
            if (messageService != null) {
                Intent i = new Intent(ServiceActivity.this, SystemService.class);
                bindService(i, conn, Context.BIND_AUTO_CREATE);
            }
        }
    };

    /**
     * Only send is recorded for later replay; changePwd and sendAction calls made before the
     * connection do nothing and are lost.
     */
    private class MessageServiceImpl implements ActionListener {
        List<SendMsg> msgs = new ArrayList<SendMsg>();

        @Override
        public boolean send(SendMsg sm) {
            msgs.add(sm);
            return true;
        }

        @Override
        public void changePwd() {
        }

        public void sendAction(int action, String optMsg) {
        }
    }

    public ActionListener getMessageService() {
        if (messageService == null) {
            if (mock == null) {
                mock = new MessageServiceImpl();
            }
            return mock;
        } else {
            return messageService;
        }
    }

    protected void initService() {
        Intent i = new Intent(this, SystemService.class);
        // Without BIND_AUTO_CREATE this bind does not create SystemService; it connects only once
        // the service exists by some other means.
        bindService(i, conn, Context.BIND_NOT_FOREGROUND);
    }

    @Override
    protected void onDestroy() {
        if (conn != null) {
            try {
                // unbindService throws if conn was never registered, for example when initService
                // was not called; the catch ignores that case.
                unbindService(conn);
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }
}
