package com.selbemex;

import com.selbemex.entities.ErrorCode;
import com.selbemex.utils.VCUtil;

class SELBEMEX$15 implements VCUtil.AuthorizeCallBack {
    final SELBEMEX this$0;

	SELBEMEX$15(SELBEMEX this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void unauthorized() {
    	this.this$0.listener.onAuthorizationStatus(false);
    	// 1800000 ms is 30 minutes. After that delay the error is reported and the session
    	// disconnects.
    	this.this$0.mHandler.postDelayed(() -> {
        	this.this$0.listener.onError(ErrorCode.unauthorized, "sdk is unauthorized, the 30-minute experience is over.");
            this.this$0.disconnect();
        }, 1800000);
    }

    @Override
    public void authorized() {
    	this.this$0.listener.onAuthorizationStatus(true);
    }
}
