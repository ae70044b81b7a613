package com.zennelio.miya.activity;

import static org.junit.Assert.assertEquals;

import com.zennelio.miya.AppTestRunner;
import com.zennelio.miya.Session;
import com.zennelio.miya.uitls.ApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Store;

@RunWith(AppTestRunner.class)
public class LoginTest {
    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        Store.User u = Session.register("Lily", "secret1");
        Session.logIn(u, "secret1");
        assertEquals(u.miyaid, ((ApplicationUtil) org.robolectric.RuntimeEnvironment.getApplication()).getConfig().getUsername());
    }
}
