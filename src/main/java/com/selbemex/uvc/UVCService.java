/*
 * Bound service that owns one UVC H.264 camera, opens it on a background thread and broadcasts its
 * encoded NAL units and captured frames to every registered AIDL callback. onBind loads size, rate
 * and bitrate from preferences, picks a /dev/video node and schedules startCamera a second later
 * on mHandler's thread. The binder then lets clients change settings, drive PTZ and register
 * callbacks. As the camera's UVCConsumer, the service receives each NAL, re-arms a 10 second
 * watchdog and fans the data out; if NALs stop for that long, resetRunnable closes, resets and
 * reopens the camera.
 */
package com.selbemex.uvc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.selbemex.IUVCAidlCallback;
import com.selbemex.IUVCAidlInterface;
import com.selbemex.SELBEMEXPreferences;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.webrtc.UVCConsumer;
import org.webrtc.UVCH264Camera;

public class UVCService extends Service implements UVCConsumer {
    private final String TAG = UVCService.class.getSimpleName();
    private UVCH264Camera mCamera;
    /**
     * True only between a successful Start in startCamera and the next closeCamera; it ends the
     * open loop and guards the Stop call in closeCamera.
     */
    private boolean camera_opened;
    private String camera_name;
    private byte bunit_id = 0;
    /**
     * These defaults are replaced by preferences in onBind and by a client's Start, and every open
     * passes them to UVCH264Camera.Start.
     */
    private int width = 1920;
    private int height = 1080;
    private int framerate = 30;
    private int bitrate = 2048;
    private int profile = 8;
    /**
     * Failure counter for the current startCamera call, set back to 0 each time it starts.
     */
    private int tried;
    /**
     * RemoteCallbackList tracks the client callbacks and drops any whose process dies.
     */
    private RemoteCallbackList<IUVCAidlCallback> remoteCallbackList = new RemoteCallbackList<>();
    /**
     * Opening the camera sleeps between its retries, so the delayed open and the stall watchdog
     * run on this thread rather than the main thread.
     */
    private HandlerThread mThread = new HandlerThread("UVCService");
    private Handler mHandler;
    /**
     * Watchdog body posted by OnH264Nal. It runs on mHandler's thread and does nothing once the
     * camera is closed. If the device reset fails, the camera stays closed and nothing re-arms the
     * watchdog, since only NALs post it.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera_opened) {
                closeCamera();
                if (resetCamera()) {
                    startCamera();
                } else {
                    Log.d(TAG, "reset camera failed");
                }
            }
        }
    };

    IUVCAidlInterface.Stub binder = new IUVCAidlInterface.Stub() {
        @Override
        public boolean Start(int width, int height, int framerate, int bandwidth, int profile_idc) {
            UVCService.this.width = width;
            UVCService.this.height = height;
            UVCService.this.framerate = framerate;
            UVCService.this.bitrate = bandwidth;
            UVCService.this.profile = profile_idc;
            Log.d(TAG, "Start width:" + width + " height:" + height + " framerate:" + framerate + " bitrate:" + bandwidth + " profile:" + profile);
            // The values are stored first so any later reopen uses them. An open camera only gets
            // the new resolution and bitrate; framerate and profile wait for the next open. It
            // answers whether the camera is open.
            if (camera_opened) {
                change_resolution(width, height);
                change_bitrate(bandwidth);
            } else {
                startCamera();
            }
            return camera_opened;
        }

        @Override
        public int getPTZPosition(int id) {
            // Reports -1 when no camera object exists, for example before the delayed open from
            // onBind has run.
            if (mCamera == null) {
                Log.d(TAG, "camera not opened, error to getPTZPosition");
                return -1;
            }
            Log.d(TAG, "getPTZPosition");
            return mCamera.getPTZPosition(id);
        }

        @Override
        public void setPTZPosition(int p, int t, int z) {
            if (mCamera == null) {
                Log.d(TAG, "camera not opened, error to setPTZPosition p:"+p+" t:"+t+" z:"+z);
                return;
            }
            Log.d(TAG, "setPTZPosition");
            mCamera.setPTZPosition(p, t, z);
        }

        @Override
        public boolean PTZControl(int command, int step) {
            Log.d(TAG, "PTZControl command:"+command+" step:"+step);
            if (mCamera == null) {
                return false;
            }
            return mCamera.PTZControl(command, step);
        }

        @Override
        public boolean PTZPreset(int command, int preset) {
            Log.d(TAG, "PTZPreset command:"+command+" number:"+preset);
            if (mCamera == null) {
                return false;
            }
            return mCamera.PTZPreset(command, preset);
        }

        @Override
        public void change_resolution(int width, int height) {
            Log.d(TAG, "change_resolution width:" + width + " height:" + height);
            if (mCamera == null) {
                return;
            }
            mCamera.change_resolution(width, height);
        }

        @Override
        public void change_bitrate(int bandwidth) {
            if (mCamera == null) {
                Log.d(TAG, "camera not opened, error to change bitrate:" + bandwidth);
                return;
            }
            Log.d(TAG, "change_bitrate:" + bandwidth);
            mCamera.change_bitrate(bandwidth);
        }

        @Override
        public void request_keyframe(boolean immediately) {
            if (mCamera == null) {
                Log.d(TAG, "camera not opened, error to request keyframe");
                return;
            }
            Log.d(TAG, "request_keyframe force:" + immediately);
            mCamera.request_keyframe(immediately);
        }

        @Override
        public void Stop() {
            Log.d(TAG, "Stop");
            if (mCamera == null) {
                return;
            }
            mCamera.Stop();
        }

        @Override
        public boolean Reset() {
            Log.d(TAG, "Reset");
            // With no camera object, the device is reset through a temporary one and true is
            // reported regardless of that reset's result.
            if (mCamera == null) {
                resetCamera();
                return true;
            }
            return mCamera.Reset();
        }

        @Override
        public void Release() {
            Log.d(TAG, "Release");
            if (mCamera == null) {
                return;
            }
            mCamera.Release();
        }

        @Override
        public void registerCallback(IUVCAidlCallback callback) {
            Log.d(TAG, "registerCallback");
            remoteCallbackList.register(callback);
        }

        @Override
        public void unregisterCallback(IUVCAidlCallback callback) {
            Log.d(TAG, "unregisterCallback");
            remoteCallbackList.unregister(callback);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before its looper is read; onBind, which the system calls
        // after onCreate, relies on mHandler being ready.
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // A pending open or watchdog goes with the thread.
        mThread.quit();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        SELBEMEXPreferences preferences = new SELBEMEXPreferences(this);
        width = preferences.getVideoWidthCamera();
        height = preferences.getVideoHeightCamera();
        framerate = preferences.getFpsCamera();
        bitrate = preferences.getBandwidthCamera();
        camera_name = getDefaultH264Camera();
        // Posting with a delay lets onBind return the binder at once while the open, with its
        // sleeps, runs off the main thread.
        mHandler.postDelayed(()->startCamera(), 1000);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The system calls this once all clients have unbound, so the camera is closed when no
        // client is left.
        closeCamera();
        return super.onUnbind(intent);
    }

    private String getDefaultH264Camera() {
        // Returns the first of /dev/video0 to /dev/video9 that exists and is not a directory, for
        // example /dev/video2 when only video2 and video3 exist; when none exists it falls back to
        // /dev/video0.
        for (int i = 0; i < 10; i++) {
            String name = "/dev/video" + i;
            File file = new File(name);
            if (file.exists() && !file.isDirectory()) {
                return name;
            }
        }
        return "/dev/video0";
    }

    // Keeps trying to open the camera, resetting the device after early failures. One caller at a
    // time: Start, and the delayed open or the watchdog on mHandler's thread.
    private synchronized void startCamera() {
        tried = 0;
        // Limit that tried is compared against; it is raised to 18 after a successful reset.
        int replug_count = 4;
        while (!camera_opened) {
            if (mCamera == null) {
                // A new object is built whenever the previous failed one was released, so each
                // attempt uses the latest camera_name.
                mCamera = new UVCH264Camera(camera_name, bunit_id, this);
            }

            if (mCamera != null) {
                if (!camera_opened) {
                    try {
                        if (mCamera.Start(width, height, framerate, bitrate, profile)) {
                            camera_opened = true;
                        } else {
                            Log.e(TAG, "native start error");
                            mCamera.Release();
                            mCamera = null;
                            // tried advances on every failed Start, because tried++ in the
                            // condition runs even when the test is false. With no successful reset
                            // it gives up on the 6th failure. A successful reset during the first
                            // two failures adds 3 to tried and raises the limit to 18, so it gives
                            // up on the 17th. An exception from Start is logged and counted too.
                            if (tried > replug_count) {
                                return;
                            }
                            if (tried++ < 2) {
                                if (resetCamera()) {
                                    tried += 3;
                                    replug_count = 3 + 15;
                                } else if (tried >= 3) {
                                    Log.e(TAG, "uvc camera can not be reset, disable it!");
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "UVC Camera H264 encoder open failed!", e);
                        if (tried++ > replug_count) {
                            return;
                        }
                    }

                    if (camera_opened) {
                        Log.e(TAG, "UVC Camera H264 encoder open succeeded!");
                        return;
                    }
                }
            }

            try {
                // Between failed attempts the loop waits about 3.1 s and rescans the device nodes,
                // so a camera that reappears under another number is picked up.
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
            }
            if (!camera_opened) {
                try {
                    TimeUnit.MILLISECONDS.sleep(3000);
                } catch (InterruptedException e) {
                }
                camera_name = getDefaultH264Camera();
            }

        }
    }

    /**
     * Stop goes only to an opened camera, but any existing object is released and dropped, leaving
     * mCamera null so the next startCamera builds a new one.
     */
    private void closeCamera() {
        Log.d(TAG, "close camera");
        if (camera_opened) {
            mCamera.Stop();
        }
        camera_opened = false;
        if (mCamera != null) {
            mCamera.Release();
            mCamera = null;
        }
    }

    private boolean resetCamera() {
        // A separate temporary object, built with 0 as its byte argument, performs the reset and
        // is released at once, so mCamera is left untouched.
        UVCH264Camera camera = new UVCH264Camera(camera_name, (byte) 0, this);
        boolean ret = camera.Reset();
        camera.Release();
        return ret;
    }

    @Override
    public void OnH264Nal(byte[] nal) {
        // Each NAL moves the watchdog 10 s ahead. A NAL at 0 ms schedules a reset at 10000 ms, and
        // the next at 33 ms moves it to 10033 ms, so the reset fires only after 10 s without NALs.
        // The first NAL is what arms it.
        mHandler.removeCallbacks(resetRunnable);
        mHandler.postDelayed(resetRunnable, 10000);
        // beginBroadcast takes a snapshot of the live callbacks and must be paired with
        // finishBroadcast. A RemoteException from one client is logged, and the rest still receive
        // the NAL.
        int N = remoteCallbackList.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                remoteCallbackList.getBroadcastItem(i).OnH264Nal(nal);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        remoteCallbackList.finishBroadcast();
    }

    @Override
    public void OnCameraCapturedData(byte[] nal, int width, int height) {
        // Captured frames are fanned out the same way but leave the watchdog alone.
        int N = remoteCallbackList.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                remoteCallbackList.getBroadcastItem(i).OnCameraCapturedData(nal, width, height);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        remoteCallbackList.finishBroadcast();
    }
}
