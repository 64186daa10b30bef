/*
 * Sets up process-wide services once when the application starts: multidex first, then in onCreate
 * the static context, the OkGo HTTP client, the X5 web core and the meeting-room RTC library.
 * onCreate stores the application in mContext before anything else, because initHttp already reads
 * the saved token through getAppContext. The meeting-room setup copies a bundled image into
 * internal storage and records its path in SELBEMEXPreferences before RTCManager is initialised.
 */
package com.bratenor.gzwys;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.cookie.store.MemoryCookieStore;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;
import com.tencent.smtt.sdk.QbSdk;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.utils.LogUtil;
import com.selbemex.webrtc.RTCManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public class APP extends Application {

    /**
     * Set once in onCreate and read by static helpers such as SharedPreferencesUtils; any read
     * made before onCreate runs gets null.
     */
    private static Context mContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex has to be installed here, before onCreate, so classes in secondary dex files
        // can load once application code starts running.
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        return mContext;
    }
    @Override
    public void onCreate() {

        super.onCreate();
        mContext = this;
        initHttp();
        initShare();
        initCloudMeetingRoom();

    }

    private void initCloudMeetingRoom() {
        SELBEMEXPreferences pref = new SELBEMEXPreferences(this);

        // The image is copied first so its path is already stored in pref when the RTC library is
        // initialised below.
        copyCloseVideoImageFromRaw(pref);

        pref.setPrintLogs(true);
        LogUtil.startWriteLog(this,false);

        /**
         * RTCManager is to manage RTCMedia and other webrtc manager
         * should init in the Applications
         */
        RTCManager.init(this);
        RTCManager.DEVICE_TYPE = "Android";
        RTCManager.OEM = "TTSX";
    }

    private void initShare() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                // Only logs whether the X5 view core finished initialising.
                Log.d("app", " onViewInitFinished is " + arg0);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        // 初始化 X5 内核
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    private void initHttp() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // OkGo
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
        // 只打印请求行和响应状态，不输出请求头中的 token
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BASIC);
        loggingInterceptor.setColorLevel(Level.INFO);
        builder.addInterceptor(loggingInterceptor);

        // 读、写、连接超时
        builder.readTimeout(5000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(5000,TimeUnit.MILLISECONDS);
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS);

        // cookie 只保存在内存中
        builder.cookieJar(new CookieJarImpl(new MemoryCookieStore()));

        HttpHeaders headers = new HttpHeaders();
        // The token is read once, at startup; SharedPreferencesUtils.getData gives an empty string
        // when none is saved, so on a first launch the header is registered with an empty value.
        headers.put("ttsx_auth_token",SharedPreferencesUtils.getData(APP.getAppContext(),"token"));
        // Requests made through OkGo use a retry count of three, go through the client built above
        // with its 5-second read, write and connect timeouts, and carry the common token header.
        OkGo.getInstance().init(this)
                .setRetryCount(3)
                .addCommonHeaders(headers)
                .setOkHttpClient(builder.build());
    }


    /*
    *
    * 拷贝关闭视频时显示的图片到应用文件目录下
    *
    * */
    private void copyCloseVideoImageFromRaw(SELBEMEXPreferences pref){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // 获取资源图片
        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open("novideo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        String imgFileName = "close_video.png";
        String imageFilePath = getFilesDir().getAbsolutePath()+ File.separator+imgFileName;

        File imageFile = new File(imageFilePath);

        FileOutputStream out = null;
        try {
            // Copying happens only when the file is missing, so later launches keep the existing
            // file, while the path is still stored in pref on every launch.
            if (!imageFile.exists()){
                out = new FileOutputStream(imageFile);
                // The buffer is sized to the byte count the asset stream reports as available, and
                // the loop writes each chunk it reads until read returns -1.
                int lenght = inputStream.available();
                byte[] bytes = new byte[lenght];
                int byteCount;
                while ((byteCount = inputStream.read(bytes)) != -1){
                    out.write(bytes, 0, byteCount );
                }

                out.flush();
                out.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pref.setImageFilePath(imageFilePath);
    }



}
