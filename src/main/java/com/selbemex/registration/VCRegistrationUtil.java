/*
 * Static helpers that turn login, logout and hang-up requests into Intents for VCService and start
 * that service. Each Intent carries a cmd extra and data_* extras.
 */
package com.selbemex.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

public class VCRegistrationUtil {

    /**
     * @param platType 平台类型，为空时使用webrtcand
     * @param params   账号、密码，可选access_token和certmode
     */
    public static void login(Context context, String platType, String... params) {
        // params must hold at least the account and the password, or the array access throws
        // before the service starts. The third and fourth values are optional.
        Intent intent = new Intent(context, VCService.class);
        intent.putExtra("cmd", "login");
        intent.putExtra("data_plat_type", TextUtils.isEmpty(platType) ? "webrtcand" : platType);
        intent.putExtra("data_account", params[0]);
        intent.putExtra("data_password", params[1]);
        if (params.length > 2) {
            intent.putExtra("data_access_token", params[2]);
        }
        if (params.length > 3) {
            intent.putExtra("data_certmode", params[3]);
        }
        startService(context, intent);
    }

    public static void logout(Context context) {
        Intent intent = new Intent(context, VCService.class);
        intent.putExtra("cmd", "logout");
        startService(context, intent);
    }

    public static void hangup(Context context, int reason) {
        Intent intent = new Intent(context, VCService.class);
        intent.putExtra("cmd", "hangup");
        // The reason is passed through as an int. hangUp in VCRegistration maps 1 to busy on one
        // path.
        intent.putExtra("data_hangup_reason", reason);
        startService(context, intent);
    }

    private static void startService(Context context, Intent intent) {
        // From API 26 (O) a foreground start is used. The service must then call startForeground
        // soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
