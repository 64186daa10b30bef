/*
 * Runs a started service that takes login, logout and hang-up commands from start intents, stores
 * the login values in SELBEMEXPreferences and hands them to VCRegistration. Results from
 * VCRegistration come back through the listener field, which turns each event into a VC_ACTION
 * broadcast delivered only to this app's package. In each broadcast, MSG names the kind of event
 * and DATA_BROADCAST carries its payload. Pushed messages are parsed as JSON in one of two
 * formats, chosen by the stored platform flag. Incoming-call events are kept in incomingCall so a
 * later hang-up command can target that call. On Android 8.0 and above the service also runs in
 * the foreground with its own notification channel.
 */
package com.selbemex.registration;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.entities.IncomingCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onBind returns null, so clients can't bind to this service. They drive it through start intents
 * whose CMD extra selects the action.
 */
public class VCService extends Service {
    /**
     * Extra key holding the event kind, one of the MSG_ values, in every broadcast this service
     * sends.
     */
    public static final String MSG = "msg";

    /**
     * Extra key for an event's payload. The type depends on the event: a String for login failure,
     * user info, session id and MSG_CMD; a boolean for online status; an IncomingCall for incoming
     * calls.
     */
    public static final String DATA_BROADCAST = "data_broadcast";
    /**
     * Extra keys read from a CMD_LOGIN intent. Each value is also written to preferences, so a
     * later start without a command can log in again with the same values.
     */
    public static final String DATA_ACCOUNT = "data_account";
    public static final String DATA_PASSWORD = "data_password";
    public static final String DATA_ACCESS_TOKEN = "data_access_token";
    public static final String DATA_CERTMODE = "data_certmode";
    public static final String DATA_PLAT_TYPE = "data_plat_type";
    public static final String PACKAGE_NAME = "package_name";
    /**
     * Int extra of a CMD_HANGUP intent. When it is absent, 2 is used.
     */
    public static final String DATA_HANGUP_REASON = "data_hangup_reason";


    /**
     * MSG value for a pushed command whose cmdid is not handled here. Its payload is the command's
     * JSON text.
     */
    public static final String MSG_CMD = "msg_cmd";
    public static final String MSG_SESSION_ID = "session_id";
    public static final String MSG_USER_INFO = "user_info";
    public static final String MSG_LOGIN_SUCCESS = "login_success"; //登录成功
    public static final String MSG_LOGIN_FAILED = "login_failed"; //登录失败
    public static final String MSG_LOGOUT = "logout"; //登出
    public static final String MSG_ONLINE_STATUS = "online_status"; //在线状态
    public static final String MSG_INCOMING = "incoming"; //收到来电
    public static final String MSG_INCOMING_CANCELLED = "incoming_cancelled"; //来电取消
    private static final String TAG = "VCService";
    /**
     * Action of every broadcast. Receivers filter on it, and sendMyBroadcast limits delivery to
     * this package.
     */
    public static final String VC_ACTION = "VCService.intent.action";
    /**
     * Values of the CMD extra that onStartCommand acts on. Any other non-null value falls through
     * the switch and does nothing.
     */
    public static final String CMD_LOGIN = "login";
    public static final String CMD_LOGOUT = "logout";
    public static final String CMD_HANGUP = "hangup";
    public static final String CMD = "cmd";

    private VCRegistration vcRegistration;
    private SELBEMEXPreferences selbemexPreferences;
    /**
     * The most recent incoming call parsed from a push. It is replaced on each new incoming event
     * and never cleared here, so a hang-up always targets the latest call. It is null before any
     * call arrives or when parsing failed.
     */
    private IncomingCall incomingCall;
    @Override
    public void onCreate() {
        super.onCreate();
        // On 8.0 and above the channel is created and the service is promoted to the foreground.
        // Below that it stays a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        selbemexPreferences = new SELBEMEXPreferences(this);
        // listener is already set here, because field initializers run before onCreate.
        vcRegistration = new VCRegistration(selbemexPreferences, listener);
    }

    /**
     * Creates a high-importance channel with lights and vibration, then calls startForeground with
     * notification id 1 on that channel. The notification text is fixed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        String channelId = "my_channel_01";
        String channelName = "channel_name";
        String description = "channel_description";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(mChannel);
        // setChannelId ties the notification to the channel created just above. Notifications on
        // 8.0 and later need a channel to be shown.
        Notification notification = new Notification.Builder(this)
                .setContentTitle("New Message")
                .setContentText("You've received new messages.")
                .setChannelId(channelId)
                .build();
        startForeground(1, notification);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand:" + intent);
        if (intent != null) {
            String cmd = intent.getStringExtra(CMD);
            Log.i(TAG, "onStartCommand cmd:" + cmd);
            if (cmd != null) {
                switch (cmd) {
                    case CMD_LOGIN:
                        String account = intent.getStringExtra(DATA_ACCOUNT);
                        String password = intent.getStringExtra(DATA_PASSWORD);
                        String platType = intent.getStringExtra(DATA_PLAT_TYPE);
                        String accessToken = intent.getStringExtra(DATA_ACCESS_TOKEN);
                        String certMode = intent.getStringExtra(DATA_CERTMODE);
                        // These values are stored before login so that the no-command paths below
                        // replay the same credentials later.
                        selbemexPreferences.setAccount(account);
                        selbemexPreferences.setPassword(password);
                        selbemexPreferences.setAccessToken(accessToken);
                        selbemexPreferences.setCertMode(certMode);
                        selbemexPreferences.setPlatType(platType);
                        vcRegistration.login(platType, account, password, accessToken, certMode);
                        break;
                    case CMD_LOGOUT:
                        vcRegistration.logout();
                        break;
                    case CMD_HANGUP:
                        // Example: an intent with CMD set to hangup and no reason extra hangs up
                        // with reason 2.
                        int hangupReason = intent.getIntExtra(DATA_HANGUP_REASON, 2);
                        // no incoming call to hang up yet
                        if (incomingCall != null) {
                            vcRegistration.hangUp(incomingCall.getConferenceAlias(),incomingCall.getToken(),hangupReason);
                        }
                        break;
                }
            }else {
                // Replays the login with whatever values the last CMD_LOGIN stored.
                vcRegistration.login(selbemexPreferences.getPlatType(), selbemexPreferences.getAccount(), selbemexPreferences.getPassword(), selbemexPreferences.getAccessToken(), selbemexPreferences.getCertMode());
            }
        }else {
            vcRegistration.login(selbemexPreferences.getPlatType(), selbemexPreferences.getAccount(), selbemexPreferences.getPassword(), selbemexPreferences.getAccessToken(), selbemexPreferences.getCertMode());
        }
        // The base Service implementation returns START_STICKY. If the process is killed, the
        // system may restart the service with a null intent, which reaches the stored-login branch
        // above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives VCRegistration callbacks. Each one builds a VC_ACTION intent and sends it through
     * sendMyBroadcast, except onMessage, which hands the raw text to a parser.
     */
    VCRegistraionListener listener = new VCRegistraionListener() {


        @Override
        public void onLoginSuccess() {
            Log.i(TAG, "onLoginSuccess");
            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG,MSG_LOGIN_SUCCESS);
            sendMyBroadcast(intent);
        }

        @Override
        public void onLoginFaild(String msg) {
            Log.i(TAG, "onLoginFaild");
            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG,MSG_LOGIN_FAILED);
            intent.putExtra(DATA_BROADCAST,msg);
            sendMyBroadcast(intent);
        }

        @Override
        public void onUserInfo(String data) {
            Log.i(TAG, "onUserInfo:" + data);
            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG, MSG_USER_INFO);
            intent.putExtra(DATA_BROADCAST,data);
            sendMyBroadcast(intent);
        }

        @Override
        public void onSessionID(String data) {
            Log.i(TAG, "onSessionID:" + data);
            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG, MSG_SESSION_ID);
            intent.putExtra(DATA_BROADCAST, data);
            sendMyBroadcast(intent);
        }

        @Override
        public void onMessage(String data) {
            Log.i(TAG, "onMessage:" + data);
            // The stored platform flag picks the format. parseCMDJson handles the cmdid format (a
            // single object or an array); parseMSGJson handles the event format.
            if (selbemexPreferences.isShiTongPlatform()) {
                parseCMDJson(data);
            } else {
                parseMSGJson(data);
            }
        }

        @Override
        public void onlineStatus(boolean status) {
            Log.i(TAG, "onlineStatus:" + status);
            Intent intent = new Intent(VC_ACTION);
            intent.putExtra(MSG, MSG_ONLINE_STATUS);
            // The payload here is a boolean extra, unlike the string payloads of the other
            // callbacks.
            intent.putExtra(DATA_BROADCAST, status);
            sendMyBroadcast(intent);
        }
    };

    /**
     * Every broadcast from this service goes through here. It adds the sender's package name as an
     * extra and restricts delivery to this app's own package.
     */
    private void sendMyBroadcast(Intent intent) {
        intent.putExtra(PACKAGE_NAME, getPackageName());
        intent.setPackage(getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8.0 以上, 0x01000000 = FLAG_RECEIVER_INCLUDE_BACKGROUND
            intent.addFlags(16777216);

        }
        sendBroadcast(intent);
    }



    /**
     * Handles two JSON shapes. In one, _command is "event", the event name is in _eventName, and
     * the call data is nested as a string under data. In the other, the name is in event and the
     * call fields sit at the top level. Unknown events and invalid JSON produce no broadcast.
     */
    private void parseMSGJson(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("_command") && jsonObject.optString("_command").equals("event")) {
                String eventName = jsonObject.optString("_eventName");
                switch (eventName) {
                    case MSG_INCOMING_CANCELLED:
                        Intent intent = new Intent(VC_ACTION);
                        intent.putExtra(MSG, MSG_INCOMING_CANCELLED);
                        sendMyBroadcast(intent);
                        break;
                    case MSG_INCOMING:
                        // The nested data string is parsed a second time. If it isn't valid JSON,
                        // incomingCall becomes null and a null payload is still broadcast.
                        incomingCall = parseIncomingMsg(jsonObject.optString("data"));
                        Intent intentIncoming = new Intent(VC_ACTION);
                        intentIncoming.putExtra(MSG, MSG_INCOMING);
                        intentIncoming.putExtra(DATA_BROADCAST, incomingCall);
                        sendMyBroadcast(intentIncoming);
                        break;
                }
            } else {
                String event = jsonObject.optString("event");
                switch (event) {
                    case "create_pushcall":
                        // The whole message is parsed here, because in this shape the call fields
                        // sit beside the event key.
                        incomingCall = parseIncomingMsg(data);
                        Intent intentMSGIncoming = new Intent(VC_ACTION);
                        intentMSGIncoming.putExtra(MSG, MSG_INCOMING);
                        intentMSGIncoming.putExtra(DATA_BROADCAST, incomingCall);
                        sendMyBroadcast(intentMSGIncoming);
                        break;
                    case "cancel_pushcall":
                        Intent intentMSGCancel = new Intent(VC_ACTION);
                        intentMSGCancel.putExtra(MSG, MSG_INCOMING_CANCELLED);
                        sendMyBroadcast(intentMSGCancel);
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Tries the text as one JSON object first, and if that fails, as an array handled element by
     * element in order. If an array element is not an object, the loop stops, but elements already
     * handled keep their effects.
     */
    private void parseCMDJson(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            handleJsonObj(jsonObject);
        } catch (JSONException e1) {
            e1.printStackTrace();
            try {
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    handleJsonObj(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Dispatches on cmdid. A missing cmdid becomes an empty string through optString and falls to
     * the default case, which forwards the whole object as MSG_CMD.
     */
    private void handleJsonObj(JSONObject jsonObject) {
        String cmdId = jsonObject.optString("cmdid");
        switch (cmdId) {
            // Logs out through VCRegistration first, then tells receivers that a logout happened.
            case "logout_now":
                vcRegistration.logout();
                Intent intent = new Intent(VC_ACTION);
                intent.putExtra(MSG, MSG_LOGOUT);
                sendMyBroadcast(intent);
                break;
            case "webrtc_terminal_incoming":
                incomingCall = parseIncomingMsg(jsonObject.optString("results"));
                Intent intentIncoming = new Intent(VC_ACTION);
                intentIncoming.putExtra(MSG, MSG_INCOMING);
                intentIncoming.putExtra(DATA_BROADCAST, incomingCall);
                sendMyBroadcast(intentIncoming);
                break;
            default:
                Intent intentCmd = new Intent(VC_ACTION);
                intentCmd.putExtra(MSG, MSG_CMD);
                intentCmd.putExtra(DATA_BROADCAST, jsonObject.toString());
                sendMyBroadcast(intentCmd);
                break;
        }
    }

    /**
     * Builds an IncomingCall from the call's JSON fields and passes the raw text as the last
     * argument. optString turns any missing field into an empty string. Returns null when the text
     * isn't a JSON object.
     */
    private IncomingCall parseIncomingMsg(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String callID = jsonObject.optString("conference_alias");
            String conferenceName = jsonObject.optString("remote_alias");
            String callerName = jsonObject.optString("remote_display_name");
            String conferenceAlias = jsonObject.optString("conference_alias");
            String serviceType = jsonObject.optString("service_type");
            String owner = jsonObject.optString("owner");
            String token = jsonObject.optString("token");
            String time = jsonObject.optString("time");
            String bsskey = jsonObject.optString("bsskey");
            String platform = jsonObject.optString("platform");
            IncomingCall inComingCall = new IncomingCall(callID, conferenceName, callerName, conferenceAlias, serviceType, owner, token, time, bsskey, platform,data);
            Log.d("rrrr", "inComingCall:" + inComingCall.toString());
            return  inComingCall;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


}
