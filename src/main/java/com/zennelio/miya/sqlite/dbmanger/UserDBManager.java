/*
 * Keeps the current user record: writes go through dbutils under the shared LOCK and also refresh
 * an in-memory copy, which getUser returns directly. When that copy is null getUser loads the
 * first stored Users row, and if loading throws it builds a Users holding only the configured
 * username as miyaid.
 */
package com.zennelio.miya.sqlite.dbmanger;

import android.content.Context;

import com.zennelio.miya.bean.Users;
import com.zennelio.miya.uitls.ApplicationUtil;

public class UserDBManager extends DBManager {
    private Users user;

    /**
     * True while the fallback Users is being built; a getUser call nested inside that work gets an
     * empty Users instead of trying the fallback again.
     */
    private boolean resolvingFallback;

    private Context context;

    UserDBManager(Context context) {
        super(context);
        this.context = context;
    }


    public long insertUser(Users user) {
        LOCK.lock();
        try {
            dbutils.saveBindingId(user);
            this.user = user;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            LOCK.unlock();
        }
        return 1;
    }

    public Users getUser() {
        // The cached copy is returned without taking the lock.
        if (user != null) {
            return this.user;
        }
        LOCK.lock();
        try {
            synchronized (this) {
                this.user = dbutils.findFirst(Users.class);
            }
            return this.user;
        } catch (Exception e) {
            e.printStackTrace();
            if (resolvingFallback) {
                return new Users();
            }
            resolvingFallback = true;
            try {
                // The cast requires the context passed to the constructor to be the
                // ApplicationUtil instance.
                ApplicationUtil app = (ApplicationUtil) context;
                Users users = new Users();
                users.setMiyaid(app.getConfig().getUsername());
                return users;
            } finally {
                resolvingFallback = false;
            }
        } finally {
            LOCK.unlock();
        }
    }

    public long updateUsers(Users users) {
        LOCK.lock();
        try {
            dbutils.update(users);
            this.user = users;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            LOCK.unlock();
        }
        return 1;
    }

    public void delUsers() {
        LOCK.lock();
        try {
            dbutils.deleteAll(Users.class);
            this.user = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LOCK.unlock();
        }
    }

}
