package com.selbemex;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

class SELBEMEX$3 extends TimerTask {
    final SELBEMEX this$0;

    SELBEMEX$3(SELBEMEX this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void run() {
		Map params = new HashMap();
		params.put("display_name", this.this$0.displayName);
		// Refreshes the token. A success also re-syncs the role and resets the failure count.
		this.this$0.sendRequest("refresh_session", "POST", params, null, args -> {
			int responseCode = (Integer) args[0];
			if(responseCode == 200) {
				try {
					Log.i(SELBEMEX.TAG, "refresh_session success: " + args[1].toString());
					JSONObject json = new JSONObject(args[1].toString());
					String status = json.optString("status");
					String res = json.optString("result");
					
					// A non-success status disconnects at once and does not count as a failure.
					if("success".equals(status)) {
						JSONObject response = new JSONObject(res);
						this.this$0.token = response.optString("token");
						if(!this.this$0.role.equals(response.optString("role"))) {
							this.this$0.role = response.optString("role");
							this.this$0.listener.onRoleUpdate(this.this$0.role);
						}
						
						this.this$0.failedTimes = 0;
					} else {
						Log.i(SELBEMEX.TAG, "refresh_session failed " + res);
						this.this$0.listener.onDisconnect(res);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse errors count as failures, the same as non-200 responses.
					this.this$0.failedTimes += 1;
				}
			} else {
				Log.i(SELBEMEX.TAG, "refresh_session failed");
				this.this$0.failedTimes += 1;
			}
			
			// Uses == rather than >=, so onDisconnect fires only on the third consecutive failure
			// and not again on later ones.
			if(this.this$0.failedTimes == 3) {
				this.this$0.listener.onDisconnect("Timer expired awaiting token refresh");
			}
		});
	}
}
