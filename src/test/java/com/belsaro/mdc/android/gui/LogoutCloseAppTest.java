/*
 * Goes through the drawer's log-out and close-app entries. It activates, syncs so the server's
 * settings turn the login on, and rotates so the main form is made again and asks for the login.
 * It then logs in, logs out, logs back in as a second user and closes the app, confirming each
 * step in its dialog.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.host.Driver;

import org.junit.Test;

/** Drawer: Log out (back to FrmLogin) and Close app. */
public class LogoutCloseAppTest extends AppTest {

    @Test
    public void logoutThenCloseApp() throws Exception {
        try (Driver d = new Driver()) {
            d.behindActivation(d.startServers(), "demo", "demo123", "NORTH");
            d.click("Skip");
            d.drawer("Synchronize"); // the server's settings turn the login on (logintype 0)
            d.rotate();              // the main form, made again, asks for it
            login(d, "demo", "demo123");

            d.drawer("Log out");
            assertEquals("Do you want to log out?", Driver.dialogContent(d.lastDialog()));
            d.click("Yes");
            assertEquals(FrmLogin.class, d.foreground().getClass());
            // After logout the password field is empty, so nothing from the first session is left
            // in it.
            assertEquals("", text(d, "txtPwd"));
            login(d, "tech", "tech123");

            d.drawer("Close app");
            assertEquals("Do you want to exit the app?", Driver.dialogContent(d.lastDialog()));
            d.click("Yes");
            // A null foreground means no activity is left after the app is closed.
            assertNull(d.foreground());
        }
    }

    /**
     * Checks the form on both sides of the sign-in, so a refused login fails here and not in a
     * later step.
     */
    private static void login(Driver d, String user, String pwd) {
        assertEquals(FrmLogin.class, d.foreground().getClass());
        d.type("txtUser", user);
        d.type("txtPwd", pwd);
        d.click("custom_signin_button");
        assertEquals(FrmMdcApp.class, d.foreground().getClass());
    }
}
