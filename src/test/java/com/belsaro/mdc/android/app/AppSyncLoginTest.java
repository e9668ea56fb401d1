/*
 * Drives a remote login through a helper that sets the user's credentials, starts asyncLogin,
 * asserts it started, and waits until the listener reports the end. The listener copies the result
 * flag, user and extra data into fields that the two tests then check: accepted credentials bring
 * back the user and an info message, and a wrong password gives failure and no user.
 */
package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.sync.SyncProcessLoginListener;
import com.belsaro.mdc.android.sync.model.server.LoginExtraData;
import com.belsaro.mdc.android.sync.model.server.SyncUser;
import com.belsaro.mdc.host.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;

/** Remote login as FrmLogin does it (AppLogin.setUserParams, AppSync.asyncLogin), on loopback. */
@RunWith(FreshAppRunner.class)
public class AppSyncLoginTest {

    private Driver d;
    /**
     * Volatile because the listener writes it on another thread while await polls it.
     */
    private volatile boolean ended;
    private boolean ok;
    private SyncUser user;
    private LoginExtraData extra;

    @Before
    public void startBehindActivation() throws Exception {
        d = Loopback.servers();
        d.behindActivation(d.serverUrl(), "demo", "demo123", "NORTH");
    }

    @After
    public void stop() {
        Loopback.close(d);
    }

    private void login(String name, String pwd) {
        AppLogin.getInstance().setUserParams(name, pwd);
        // asyncLogin returning true only means the login started; the outcome arrives through the
        // listener.
        assertTrue(AppSync.getInstance().asyncLogin(d.foreground(), new SyncProcessLoginListener() {
            @Override public void onSyncProcessShowMessage(String message) { }
            @Override public void onSyncProcessStartSync() { }
            @Override
            public void onSyncProcessEndLogin(boolean loginOK, SyncUser u, LoginExtraData x) {
                ok = loginOK;
                user = u;
                extra = x;
                // Set last, so ok, user and extra are visible once ended reads true.
                ended = true;
            }
        }));
        Loopback.await(() -> ended, "end of login");
    }

    @Test
    public void loginAcceptedCarriesUserAndInfoMessage() {
        login("tech", "tech123");
        assertTrue(ok);
        assertEquals("tech", user.getUserName());
        // The description comes back as raw JSON text, unparsed.
        assertEquals("{\"name\":\"Field\",\"surname\":\"Technician\"}", user.getDescrizione());
        assertEquals("Welcome back! Two new customers were added to the list.", extra.getInfoMessage());
    }

    @Test
    public void loginRefusedForWrongPassword() {
        login("demo", "wrong");
        assertFalse(ok);
        // A refused login passes a null user to the listener.
        assertNull(user);
    }
}
