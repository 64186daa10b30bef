/*
 * Client-side proxy that binds to UVCService and forwards camera and PTZ calls to it over AIDL,
 * while passing the service's frame callbacks on to a UVCConsumer. The constructor starts the
 * bind. Once the system reports the connection, the AIDL proxy is stored in uvcService and the
 * callback stub is registered, so frames flow from the service to the callback and then to the
 * consumer. Each forwarding method catches RemoteException, logs it and returns a default; Start,
 * request_keyframe and Reset also start a new bind when the call fails.
 */
package com.selbemex.uvc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.selbemex.IUVCAidlCallback;
import com.selbemex.IUVCAidlInterface;

import org.webrtc.IUVCInterface;
import org.webrtc.UVCConsumer;

public class UVCInterface implements IUVCInterface {
    private Context context;
    private IUVCAidlInterface uvcService;
    private UVCConsumer consumer;
    /**
     * uvcService is the state shared with the forwarding methods: it is set on connect and cleared
     * when the binding dies.
     */
    private ServiceConnection uvcClientConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uvcService = IUVCAidlInterface.Stub.asInterface(service);
            try {
                // Registration happens here rather than in the constructor because the proxy only
                // exists once the bind has completed.
                uvcService.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                if (uvcService != null) {
                    uvcService.unregisterCallback(callback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // From here the forwarding methods have no proxy until a new bind connects.
            uvcService = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
        }
    };
    /**
     * Runs on a binder thread of this process when the service broadcasts; frames that arrive
     * before setUVCConsumer has been called are dropped.
     */
    private IUVCAidlCallback callback = new IUVCAidlCallback.Stub() {
        @Override
        public void OnH264Nal(byte[] nal) throws RemoteException {
            if (consumer != null) {
                consumer.OnH264Nal(nal);
            }
        }

        @Override
        public void OnCameraCapturedData(byte[] nal, int width, int height) throws RemoteException {
            if (consumer != null) {
                consumer.OnCameraCapturedData(nal, width, height);
            }
        }
    };

    public UVCInterface(Context context) {
        this.context = context;
        bindService();
    }

    public void bindService() {
        Intent intent = new Intent(this.context, UVCService.class);
        intent.setAction("com.selbemex.service.uvc.action");
        // BIND_AUTO_CREATE creates the service if it is not running; the call returns at once and
        // onServiceConnected arrives later.
        this.context.bindService(intent, this.uvcClientConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * The connection was registered on the constructor's context, so the caller should pass that
     * same context.
     */
    public void unbindService(Context context) {
        context.unbindService(uvcClientConn);
    }

    @Override
    public boolean Start(int width, int height, int fps, int bandwidth, int profile_idc) {
        try {
            return uvcService.Start(width, height, fps, bandwidth, profile_idc);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A failed call starts a fresh bind but still answers false; the caller has to retry
            // after onServiceConnected has replaced uvcService.
            bindService();
        }
        return false;
    }

    @Override
    public int getPTZPosition(int id) {
        try {
            return uvcService.getPTZPosition(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Answers 0 on a transport failure, whereas the service itself answers -1 when it has no
        // camera.
        return 0;
    }

    @Override
    public void setPTZPosition(int p, int t, int z) {
        try {
            uvcService.setPTZPosition(p, t, z);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean PTZControl(int command, int step) {
        try {
            return uvcService.PTZControl(command, step);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean PTZPreset(int command, int preset) {
        try {
            return uvcService.PTZPreset(command, preset);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void change_resolution(int width, int height) {
        try {
            uvcService.change_resolution(width, height);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void change_bitrate(int bandwidth) {
        try {
            uvcService.change_bitrate(bandwidth);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void request_keyframe(boolean immediately) {
        try {
            uvcService.request_keyframe(immediately);
        } catch (RemoteException e) {
            e.printStackTrace();
            bindService();
        }
    }

    @Override
    public void Stop() {
        try {
            uvcService.Stop();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean Reset() {
        try {
            return uvcService.Reset();
        } catch (RemoteException e) {
            e.printStackTrace();
            bindService();
        }
        return false;
    }

    @Override
    public void Release() {
        try {
            uvcService.Release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUVCConsumer(UVCConsumer consumer) {
        // Takes effect from the next callback; passing null stops the forwarding.
        this.consumer = consumer;
    }
}
