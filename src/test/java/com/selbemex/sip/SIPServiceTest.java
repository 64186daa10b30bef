/*
 * Tests SIPService's registration through SipHost: each static helper (setProtocol,
 * setSIPRegisterEnable, init, hangup) only sends a start-service intent, which deliver() then runs
 * through onStartCommand, and the service's broadcasts come back through next() as "status N" or
 * "incoming ..." lines. In these tests status 1 follows a successful registration, 2 a rejected
 * one and 3 an unregistration. The cases cover a retry after a wrong password, switching
 * transport, disabling and re-enabling, a second init, a call on a transport that is not active,
 * and requests made before init.
 */
package com.selbemex.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

/** SIPService's registration, driven by its start-service intents, reported by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SIPServiceTest extends SipHost {

    @Test
    public void wrongPasswordFailsAndIsTriedAgain() throws Exception {
        // The registrar holds 1001/secret, so registering with "wrong" is rejected first.
        start("UDP", "wrong");
        assertEquals("status 2", next());
        // the registrar now takes that password: the retry 5 s later gets through
        users.put("1001", "wrong");
        // The first argument is the failure message, shown when a second rejection arrives instead
        // of the registration.
        assertEquals("status 2", "status 1", next());
    }

    @Test
    public void switchesProtocolAndRegistration() throws Exception {
        start("UDP", "secret");
        assertEquals("status 1", next());

        SIPService.setProtocol(app, "TCP");
        // Robolectric does not run a started service by itself, so every helper call is followed
        // by deliver().
        deliver();
        // UDP unregisters while TCP registers, each on its own thread
        String[] both = {next(), next()};
        // Sorting makes the check independent of which of the two threads reports first.
        Arrays.sort(both);
        assertEquals("[status 1, status 3]", Arrays.toString(both));
        // the peer reaches the registered user over TCP
        peer.call("1001");
        assertTrue(next().startsWith("incoming TCP "));

        SIPService.setSIPRegisterEnable(app, false);
        deliver();
        assertEquals("status 3", next());
        SIPService.setSIPRegisterEnable(app, true);
        deliver();
        String s;
        // Skips any further unregistration reports until some other status arrives, which must be
        // the new registration.
        do {
            s = next();
        } while (s.equals("status 3"));
        assertEquals("status 1", s);
    }

    @Test
    public void incomingCallOnAnotherTransportLeavesTheActiveProtocol() throws Exception {
        start("UDP", "secret");
        assertEquals("status 1", next());
        // the unregistered TCP register starts on its own thread: call once it listens
        for (int i = 0; i < 100; i++) {
            // Connecting succeeds only once something listens on TCP 5060; up to 100 tries 100 ms
            // apart, and after the last try the test goes on regardless.
            try (Socket listening = new Socket("127.0.0.1", 5060)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // The request URI names TCP explicitly while UDP is the registered protocol.
        peer.call("sip:user@127.0.0.1:5060;transport=tcp");
        assertTrue(next().startsWith("incoming TCP "));
        // disabling still unregisters over UDP
        peer.events.clear();
        SIPService.setSIPRegisterEnable(app, false);
        deliver();
        peerTook("REGISTER");
    }

    @Test
    public void initAgainRestartsItsRegistersAndListener() throws Exception {
        start("UDP", "secret");
        assertEquals("status 1", next());
        // A second init must unregister (3) and register again (1), and leave exactly one
        // connectivity receiver registered rather than adding another.
        SIPService.init(app, "Tester");
        deliver();
        assertEquals("status 3", next());
        assertEquals("status 1", next());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count());
    }

    @Test
    public void requestsBeforeInitAndAStopWithoutIt() {
        // Created but neither initialised nor bound; the test passes if hangup, setProtocol and a
        // null intent with start id 3 raise nothing. Setting service to null keeps SipHost.stop
        // from destroying it twice.
        service = Robolectric.buildService(SIPService.class).create();
        SIPService.hangup(app);
        deliver();
        SIPService.setProtocol(app, "TCP");
        deliver();
        service.get().onStartCommand(null, 0, 3);
        service.destroy();
        service = null;
    }
}
