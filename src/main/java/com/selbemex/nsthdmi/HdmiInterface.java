/*
 * Implements IHdmiInterface on the client side by binding to HdmiService and forwarding each call
 * over AIDL. The constructor starts the bind. onServiceConnected stores the proxy and registers
 * mCallback, so messages broadcast by the service arrive in onResponMessage. The forwarding
 * methods dereference hdmiService, which is set only once the connection callback has run, so they
 * need the service to be connected first.
 */
package com.selbemex.nsthdmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.potevio.decodercapatest.IHdmiAidlCallback;
import com.potevio.decodercapatest.IHdmiAidlInterface;

import org.webrtc.IHdmiInterface;

public class HdmiInterface implements IHdmiInterface {
    public static final String HDMI_URL = "rtsp://10.10.10.10/live.sdppcm";

    private final String TAG = HdmiInterface.class.getSimpleName();

    /**
     * Set in onServiceConnected and cleared only in onBindingDied.
     */
    private IHdmiAidlInterface hdmiService;

    private ServiceConnection hdmiClientConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // 服务链接成功回调；获取远程服务的代理对象
            Log.e(TAG, "onServiceConnected");
            // asInterface returns the local binder object when the service is in-process, or a
            // proxy otherwise.
            hdmiService = IHdmiAidlInterface.Stub.asInterface(iBinder);
            try {
                hdmiService.registerCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // 服务异常断开的回调；不经过解绑服务的情况下，导致服务销毁回调的方法
             try {
                 if (hdmiService != null) {
                     hdmiService.destoryHdmiContext();
                     hdmiService.unregisterCallback(mCallback);
                 }
             } catch (RemoteException e) {
                 e.printStackTrace();
             }

        }

        @Override
        public void onBindingDied(ComponentName name) {
            // 绑定失效时回调

            hdmiService = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {

        }
    };

    /**
     * Passed to the service in registerCallback; the service calls onResponMessage for every
     * message its HDMI listener receives.
     */
    private IHdmiAidlCallback mCallback = new IHdmiAidlCallback.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }

        @Override
        public void onResponMessage(String msg) {
            Log.e(TAG, "mCallback  msg is:" + msg);
            // For example, "update succ" or "update failed" destroys the context, while "update"
            // alone or "succ" alone does nothing beyond the log.
            if (!TextUtils.isEmpty(msg) && msg.contains("update") && (msg.contains("succ") || msg.contains("failed"))) {
                try {
                    if (hdmiService != null) {
                        hdmiService.destoryHdmiContext();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "HDMI device is upgraded successful");
            }
        }
    };

    public HdmiInterface(Context context) {
        bindService(context);
    }

    @Override
    public void createHdmiContext(String url) {
        try {
            hdmiService.createHdmiContext(url);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void destoryHdmiContext() {
        try {
            hdmiService.destoryHdmiContext();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void changeCodecParam(String strCfg) {
        try {
            hdmiService.changeCodecParam(strCfg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void changeCodec(String codeInfo) {
        try {
            hdmiService.changeCodec(codeInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }


    }

    /**
     * Explicit intent to HdmiService with an action. BIND_AUTO_CREATE creates the service if it is
     * not running, and the connection object here is the one unbindService later passes.
     */
    public void bindService(Context context) {
        Intent intent = new Intent(context, HdmiService.class);
        intent.setAction("com.selbemex.service.nsthdmi.action");
        context.bindService(intent, hdmiClientConn, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        context.unbindService(hdmiClientConn);
    }
}
