package com.belsaro.mdc.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.android.activation.ActivationProcessActivateListener;
import com.belsaro.mdc.android.activation.ActivationUserModel;
import com.belsaro.mdc.host.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence check stays in force: an activation as ActivationDialog starts it
 * (AppActivation.activate with "email|password") reaches the refusing stand-in through the JVM
 * proxy, and the listener gets the refusal; the app stays not activated.
 */
@RunWith(FreshAppRunner.class)
public class AppActivationTest {

    private Driver d;

    @Before
    public void startNotActivated() throws Exception {
        // Unlike the sync tests, no behindActivation call follows, so the app starts not
        // activated.
        d = Loopback.servers();
        d.start();
    }

    @After
    public void stop() {
        Loopback.close(d);
    }

    @Test
    public void refusedActivationReachesTheListenerAndStoresNothing() {
        assertEquals(AppLogin.ActivationOrLoginRequired.ACTIVATION, AppLogin.getInstance().checkActivationOrLoginRequired());
        // A CopyOnWriteArrayList, since callbacks can be added from another thread while the test
        // thread reads the list in await.
        List<String> calls = new CopyOnWriteArrayList<>();
        AppActivation.getInstance().activate("demo|demo123", new ActivationProcessActivateListener() {
            @Override public void onAPAStart() { calls.add("start"); }
            @Override public boolean onAPAActivationUser(ActivationUserModel u) { return true; }
            @Override public void onAPAError(int code) { calls.add("error " + code); }
            @Override public void onAPAActivationDone(String url, String user, String pwd, String area) { calls.add("done"); }
            @Override public void onAPAEnd(boolean activated) { calls.add("end " + activated); }
        });
        Loopback.await(() -> calls.stream().anyMatch(c -> c.startsWith("end")), "end of activation");

        // Comparing the whole list also rules out a "done" callback or a repeated error.
        assertEquals(List.of("start", "error " + ActivationProcessActivateListener.RET_CODE_ACTIVATION_REFUSED, "end false"), calls);
        AppLogin login = AppLogin.getInstance();
        assertEquals(AppLogin.ActivationType.NONE, login.getActivationType());
        assertFalse(AppParams.getInstance().getBooleanValue("activationstatus"));
        // An empty server URL shows the refusal wrote no user settings.
        assertTrue(login.getUserParams().getServerUrl().isEmpty());
        assertEquals(AppLogin.ActivationOrLoginRequired.ACTIVATION, login.checkActivationOrLoginRequired());
    }
}
