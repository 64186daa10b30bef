package com.selbemex;

import static com.selbemex.SELBEMEXTest.until;

import android.content.Context;

import com.google.gson.JsonParser;
import com.selbemex.SELBEMEXTest.Events;
import com.selbemex.callbacks.CallBack;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ConferenceServer;

/**
 * The stand-in conference server on a free port, with 1001 (host pin 123456, no guest pin) and 1002 (guest pin 1111,
 * guests can't present), and the meetings joined to it without a media call. stop() ends both.
 */
class Meetings {
    final ConferenceServer server = new ConferenceServer(0, JsonParser.parseString("{conferences:["
            + "{number:'1001',alias:'1001',hostPin:'123456',guestPin:''},"
            + "{number:'1002',alias:'1002',hostPin:'2222',guestPin:'1111',guestsCanPresent:false}]}").getAsJsonObject());
    final List<SELBEMEX> joined = new ArrayList<>();

    Meetings() throws Exception {
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(SELBEMEXPreferences.NAME, Context.MODE_PRIVATE).edit()
                .putString("apiServer", "127.0.0.1:" + server.port()).commit();
    }

    /** Joins on that context; returns once the event socket is open. */
    Events join(Context context, String conference, String pin, String name) {
        Events events = new Events();
        SELBEMEX sx = new SELBEMEX(context);
        joined.add(sx);
        sx.setSELBEMEXListener(events.listener);
        sx.setCallType(SELBEMEX.CallType.none);
        sx.connect(conference, pin, name, new CallBack() {
            @Override
            public void success(String message) {
            }

            @Override
            public void failure(String error) {
                events.add("failure", error);
            }
        });
        events.awaitSocket();
        return events;
    }

    SELBEMEX get(int i) {
        return joined.get(i);
    }

    void stop() {
        joined.forEach(SELBEMEX::disconnect);
        until(() -> server.participants("1001").size() + server.participants("1002").size() == 0, "everyone leaving");
        server.stop();
    }
}
