/*
 * Tests of Lic.recheck through the real Net and the licence-server stand-in (stubs/server), which
 * runs in this JVM on a free port of 127.0.0.1 and refuses every key.
 */
package ru.jaltario.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class RecheckTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before public void start() throws Exception {
        server = LicenseServer.start(0);
        // The base URL ends in "/" because Net appends the path, such as "check", right after it.
        System.setProperty("lic.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Clearing the property leaves other test classes with no server set.
     */
    @After public void stop() { server.stop(0); System.clearProperty("lic.server"); }

    private void saveWebKey() {
        // A saved WEB key with last_ok set, which recheck has to remove on a fatal refusal.
        LicTest.prefs(c).edit().putString("code", LicTest.webKey()).putLong("last_ok", 1000L).commit();
    }

    @Test public void unknownInstallIsActivatedAgainAndTheFatalRefusalDropsTheKey() {
        saveWebKey();
        // The stub answers /check with "unknown", so recheck goes on to /activate, whose "bad_key"
        // error text is what it returns.
        assertEquals("Ключ не принят сервером лицензий.", Lic.recheck(c));
        assertFalse(LicTest.prefs(c).contains("code"));
        assertFalse(LicTest.prefs(c).contains("last_ok"));
        assertEquals(Lic.NOT_ACTIVATED, Lic.evaluate(c).state);
    }

    @Test public void noConnectionKeepsTheKey() {
        saveWebKey();
        // With the server stopped the request fails; recheck returns null, so LicActivity would
        // show nothing, and the key stays.
        server.stop(0);
        assertNull(Lic.recheck(c));
        assertEquals(LicTest.webKey(), Lic.storedKey(c));
    }

    @Test public void nothingSavedNothingToSay() {
        // An empty store also yields null.
        assertNull(Lic.recheck(c));
    }
}
