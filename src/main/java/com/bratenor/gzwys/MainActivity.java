/*
 * Main screen of the app: it hosts an X5 WebView that loads the saved server URL or the built-in
 * one and exposes a JavaScript bridge named "android" for the login token, logout, live pages and
 * conference calls. At start it also asks the server for a newer version, then downloads that APK
 * and installs it only if its signatures match the running app. A button reads a bundled text
 * asset, has TextToSpeech write it piece by piece into files under filePath, then plays those
 * files in time order in a dialog and deletes them. The transcoding and playing steps share the
 * counters list, count, transcodedCount and nowPlayCount, and the one mediaPlayer field. Web-side
 * state is the token and its save time in SharedPreferencesUtils, which onCreate expires and the
 * bridge reads and writes.
 */
package com.bratenor.gzwys;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.bratenor.gzwys.bean.ApkBean;
import com.bratenor.gzwys.status_utils.StatusBarUtil;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.activities.VCVideoTVActivity;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.Call;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code used when the file chooser is opened; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    public static final String TOKEN_TIME = "tokenTime";
    public static final String TOKEN = "token";
    /** Settings naming the web app server (base URL) and the conference server; defaults are the built-in ones. */
    public static final String SERVER_URL = "server_url";
    public static final String CONFERENCE_HOST = "conference_host";
    public static final String CONFERENCE_PORT = "conference_port";
    private X5WebView mWebView;
    private LoadingDialog loadingDialog;
    private LinearLayout parentLayout;
    private SELBEMEXPreferences vcPrefs;
    Call call;
    private String serverUrl;
    private long currentTime;
    private VersionDialog versionDialog;
    private String apkUrl;
    private TextToSpeech textToSpeech;
    private List<String> list;
    /**
     * Folder for the synthesized audio pieces: transcoding writes into it, audioPlayer lists and
     * sorts it, and both playback end and the dialog's cancel button delete its files.
     */
    private String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "TTStoMP3";
    /**
     * Number of pieces to synthesize; audioPlayer starts playback once transcodedCount reaches it.
     */
    private int count = 0;
    private AudioPlayerDialog audioPlayerDialog;
    private MediaPlayer mediaPlayer;
    /**
     * Index into the sorted file array of the piece now playing; onCompletion advances it.
     */
    private int nowPlayCount = 0;
    /**
     * How many pieces have finished synthesizing; it is also the index of the next piece
     * transcoding reads from list.
     */
    private int transcodedCount = 0;
    /**
     * Loop flag for the position-polling thread started in startPlayer; setting it false lets that
     * thread end.
     */
    private boolean isPlaying = true;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    private boolean isUpDate = false;
    /**
     * True while playback is paused by the user or by onStop, so the next tap on the dialog image
     * resumes.
     */
    private boolean paused = false;
    /** The page the WebView shows, as its client last saw it start; the bridge runs off the UI thread. */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made translucent with light content and the root view does not fit
        // system windows, so the page draws under the status bar.
        super.onCreate(savedInstanceState);
        //设置状态栏颜色(白，全屏显示)
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkTheme(this, false);
        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        setContentView(R.layout.activity_main);
        loadingDialog = new LoadingDialog(this);
        // Each tap resets every counter and the piece list, so a new run starts from the first
        // piece and the first file.
        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    transcodedCount = 0;
                    list = new ArrayList<>();
                    count = 0;
                    nowPlayCount = 0;
                    String stringJson = getJson("长生界.txt");
                    loadingDialog.setMsg("正在转码");
                    loadingDialog.show();
                    // Text longer than 50 characters is cut by Utils.subString into pieces, and
                    // count becomes the number of pieces it returns; shorter text is one piece
                    // with count 1.
                    if (stringJson.length() > 50) {
                        list = Utils.subString(stringJson, 50);
                        if (list != null && list.size() > 0) {
                            count = list.size();
                            transcoding(list);
                        }
                    } else {
                        count = 1;
                        list.add(stringJson);
                        transcoding(list);
                    }
                } catch (Exception e) {
                    loadingDialog.dismissLoading();
                    Toast.makeText(MainActivity.this, "存储错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
        vcPrefs = new SELBEMEXPreferences(getApplicationContext());
        call = new Call();
        parentLayout = findViewById(R.id.parent_layout);

        // A stored token expires after ten days: the elapsed milliseconds are compared with
        // 24*60*60*1000*10 = 864,000,000, which still fits in an int. A save time of 0, as written
        // by outLogin, skips the check.
        long tokenTime = SharedPreferencesUtils.getTokenTime();
        if (tokenTime > 0) {
            long days = (System.currentTimeMillis() - tokenTime);
            if (days > 24 * 60 * 60 * 1000 * 10) {
                //大于10天后清除token
                SharedPreferencesUtils.setToken("");
            }
        }

        initWebView();
        initTTS();
        checkVersion();
    }

    /**
     * Synthesizes only the piece at index transcodedCount; the listener's onDone calls
     * audioPlayer, which either calls back here for the next piece or starts playback. Each file
     * is named by the current milliseconds plus ".mp3", so later pieces get later names.
     */
    private void transcoding(List<String> list) {
        UtteranceProgressListener listener = new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                audioPlayer();
            }

            @Override
            public void onError(String utteranceId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismissLoading();
                        Toast.makeText(MainActivity.this, "存储错误", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // The listener is replaced on every call, so one listener is active for each piece.
        textToSpeech.setOnUtteranceProgressListener(listener);
        //合成当前段落
        String utteranceId = UUID.randomUUID().toString();
        if (textToSpeech.synthesizeToFile(list.get(transcodedCount), null, new File(new File(filePath).getPath(), System.currentTimeMillis() + ".mp3"), utteranceId) != TextToSpeech.SUCCESS) {
            // a piece that can't even start (e.g. its folder is missing) reaches no listener
            listener.onError(utteranceId);
        }
    }

    /**
     * Builds the WebView in code and adds it to parent_layout. It wires the bridge, page client
     * and chrome client, sets up the audio dialog's buttons, wipes cached web data, then loads the
     * server page only when a network is present.
     */
    private void initWebView() {
        AndroidBug5497Workaround.assistActivity(this);
        mWebView = new X5WebView(this, null);
        // Video parameters go through the X5 extension, so they are set only when that extension
        // is present.
        if (mWebView.getX5WebViewExtension() != null) {
            Bundle data = new Bundle();
            //true is 选择允许
            data.putBoolean("standardFullScreen", true);
            //false is 不允许
            data.putBoolean("supportLiteWnd", false);
            data.putInt("DefaultVideoScreen", 1);
            mWebView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
        parentLayout.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        //初始化webview
        WebViewUtils.initX5VebView(this, mWebView);
        mWebView.addJavascriptInterface(new JsInteration(), "android");
        //webview拦截处理
        mWebView.setWebViewClient(new MyWebViewClient());
        //文件上传相关
        mWebView.setWebChromeClient(webChromeClient);
        //cookie跨域问题
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // Runs on API 21 and up, where third-party cookies must be allowed for each WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        audioPlayerDialog = new AudioPlayerDialog(this);
        // Toggles playback. setImage is given the paused value from before the toggle, then the
        // flag flips and the player starts or pauses.
        audioPlayerDialog.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paused) {
                    audioPlayerDialog.setImage(paused);
                    paused = false;
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                } else {
                    audioPlayerDialog.setImage(paused);
                    paused = true;
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                    }
                }
            }
        });
        // Cancel stops the polling thread through isPlaying. Only when a player exists is it
        // released and nulled, the dialog dismissed and every file in filePath deleted.
        audioPlayerDialog.setImageCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPlaying = false;
                if (null != mediaPlayer) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    audioPlayerDialog.dismiss();
                    File[] files = new File(filePath).listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
            }
        });

        /**
         * 清除缓存以及历史记录
         */
        clearWebView();

        // serverUrl is set only here, so without a network it stays null; onKeyDown builds its
        // home URL from it.
        if (NetWorkUtils.isNetworkConnected(this)) {
            serverUrl = SharedPreferencesUtils.getData(this, SERVER_URL, BuildConfig.SERVER_URL);
            mWebView.loadUrl(serverUrl);
        } else {
            Toast.makeText(this, "暂无网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        startActivity(intent);
    }

    /**
     * 检查版本更新
     */
    public void checkVersion() {
        String type;
        // The lgb flavor asks for type "1" with the server URL as is. Other flavors ask for type
        // "2" and drop the URL's last six characters, so a 30-character URL keeps its first 24
        // before "api/admin/lgb/version/queryPage" is added.
        String url = SharedPreferencesUtils.getData(this, SERVER_URL, BuildConfig.SERVER_URL);
        if ("lgb".equals(BuildConfig.FLAVOR)) {
            type = "1";
        } else {
            type = "2";
            url = url.substring(0, (url.length() - 6));
        }

        OkGo.<String>post(url + "api/admin/lgb/version/queryPage").tag(this)
                .params("type", type)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            ApkBean apkBean = new Gson().fromJson(response.body(), ApkBean.class);
                            // Only a response with code "1" and a non-empty data list counts; the
                            // first entry is taken as the latest version. Parse errors are caught
                            // and ignored, so a bad reply shows nothing.
                            if (apkBean != null && "1".equals(apkBean.getCode())) {
                                List<ApkBean.DataBean> data = apkBean.getData();
                                if (data != null && data.size() > 0) {
                                    ApkBean.DataBean dataBean = data.get(0);
                                    String number = dataBean.getNumber();
                                    String versionName = Utils.getVersionName(MainActivity.this);
                                    // A negative compareVersion result means the installed version
                                    // is older. The download link is then kept in apkUrl for
                                    // upApk, and the dialog shows the entry's description.
                                    if (Utils.compareVersion(versionName, number) < 0) {
                                        apkUrl = dataBean.getInterlink();
                                        showVersionDialog(dataBean.getDescribe());
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * 版本更新dialog
     */
    private void showVersionDialog(String dataBean) {
        // The download button calls setUpEnabled first. When Utils.startRequestPermission returns
        // true, isUpDate marks the download as pending and onRequestPermissionsResult starts it;
        // otherwise it starts at once.
        versionDialog = new VersionDialog(MainActivity.this);
        versionDialog.setContent(dataBean);
        versionDialog.show();
        versionDialog.setUpData(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                versionDialog.setUpEnabled();
                if (Utils.startRequestPermission(MainActivity.this)) {
                    isUpDate = true;
                    Utils.showDialogPermission(MainActivity.this);
                } else {
                    upApk();
                }
            }
        });
    }

    /**
     * 下载更新最新版本
     */
    private void upApk() {
        // Nothing happens when apkUrl is empty or null. Callbacks tagged with this activity
        // deliver the file, its errors and its progress.
        if (!TextUtils.isEmpty(apkUrl)) {
            OkGo.<File>get(apkUrl).tag(this).execute(new FileCallback() {
                @Override
                public void onSuccess(Response<File> response) {
                    try {
                        versionDialog.dismiss();
                        // A downloaded file whose package or signatures differ from this app is
                        // deleted and never handed to the installer.
                        if (!hasSameSigner(response.body())) {
                            response.body().delete();
                            Toast.makeText(MainActivity.this, "安装失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri apkUri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if ("lgb".equals(BuildConfig.FLAVOR)) {
                                apkUri = FileProvider.getUriForFile(MainActivity.this, "com.bratenor.gzwys.lgb.fileprovider", response.body());
                            } else {
                                apkUri = FileProvider.getUriForFile(MainActivity.this, "com.bratenor.gzwys.gzry.fileprovider", response.body());
                            }
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            boolean b = getPackageManager().canRequestPackageInstalls();
                            if (!b) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                return;
                            }
                        } else {
                            install.setDataAndType(Uri.fromFile(response.body()),
                                    "application/vnd.android.package-archive");
                        }
                        startActivity(install);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "安装失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(Response<File> response) {
                    super.onError(response);
                    versionDialog.dismiss();
                    Toast.makeText(MainActivity.this, "服务异常，状态码：" + response.code() + "\n地址：" + apkUrl, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void downloadProgress(Progress progress) {
                    super.downloadProgress(progress);
                    // Sizes are cast from long to int for the dialog's progress bar.
                    versionDialog.setMax((int) progress.totalSize);
                    versionDialog.setProgress((int) progress.currentSize);
                }
            });
        }
    }

    /**
     * True only when the archive parses, has at least one signature and this app's package name,
     * and its signature set equals the installed app's. Comparing HashSets ignores order and
     * duplicates, so two certificates listed in either order match.
     */
    private boolean hasSameSigner(File apk) {
        if (apk == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 选择文件
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        // Held across calls: the full-screen video view now shown and the callback that must be
        // told when it is hidden.
        View myNormalView;
        View myVideoView;
        IX5WebChromeClient.CustomViewCallback callback;

        @Override
        public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
            AlertDialog.Builder b = new AlertDialog.Builder(webView.getContext());
            b.setMessage(s1).setPositiveButton("确定", null);
            b.setCancelable(false);
            b.create().show();
            // The result is confirmed at once, so the page's script goes on without waiting for
            // the dialog's button.
            jsResult.confirm();
            return true;
        }

        // Older WebView versions call these openFileChooser overloads with a single-Uri callback.
        // onShowFileChooser uses the array callback; either is kept until onActivityResult answers
        // it.
        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            uploadMessage = valueCallback;
            openImageChooserActivity();
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            uploadMessage = valueCallback;
            openImageChooserActivity();
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            uploadMessage = valueCallback;
            openImageChooserActivity();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            uploadMessageAboveL = valueCallback;
            openImageChooserActivity();
            return true;
        }

        //全屏监听
        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
            // A second request while a custom view is already shown only hides the first one and
            // returns without showing the new view.
            if (this.callback != null) {
                this.callback.onCustomViewHidden();
                this.callback = null;
                return;
            }
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The WebView's grandparent is hidden and the video view is added to the next
            // container up, filling it; onHideCustomView removes the video view and shows that
            // grandparent again.
            ViewGroup parent = (ViewGroup) mWebView.getParent()
                    .getParent();
            parent.setVisibility(View.GONE);
            ViewGroup parent1 = (ViewGroup) parent.getParent();
            parent1.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            this.myVideoView = view;
            this.callback = customViewCallback;
        }

        @Override
        public void onHideCustomView() {
            // The window's full-screen flag is cleared and the callback told, so the video view's
            // owner knows it has been hidden.
            if (myVideoView != null) {
                if (callback != null) {
                    callback.onCustomViewHidden();
                    callback = null;
                }
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (myVideoView != null
                        && myVideoView.getParent() != null) {
                    ((ViewGroup) myVideoView.getParent())
                            .removeView(myVideoView);
                    if (mWebView.getParent().getParent() != null) {
                        ((ViewGroup) mWebView.getParent()
                                .getParent()).setVisibility(View.VISIBLE);
                    }
                }
                myVideoView = null;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // The array callback takes priority. The single-Uri callback gets the intent's data only
        // on RESULT_OK with an intent, else null, and is cleared afterward so a later pick does
        // not reach an old callback.
        if (requestCode != FILE_CHOOSER_RESULT_CODE)
            return;
        if (null == uploadMessage && null == uploadMessageAboveL)
            return;
        Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
        if (uploadMessageAboveL != null) {
            onActivityResultAboveL(requestCode, resultCode, intent);
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    /**
     * Builds the Uri array for onShowFileChooser. With several picks each ClipData item becomes
     * one entry; a non-null data string replaces them with a single Uri. Cancel or no intent sends
     * null, and the callback is cleared either way.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Opens a system chooser for openable images; its result comes back to onActivityResult with
     * FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // When the WebView has history it goes back, unless it is on the home page or no token
            // is stored; then the key follows the double-press exit rule. The home page is
            // serverUrl + "index" in the gzry flavor and serverUrl + "my/index" otherwise.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
                // 开始返回webview上一个url
                String homeUrl = "gzry".equals(BuildConfig.FLAVOR) ? serverUrl + "index" : serverUrl + "my/index";
                String url = mWebView.getUrl();
                if (url.equals(homeUrl)) {
                    // A second press within 2000 ms of the first finishes the activity. Otherwise
                    // the time is saved, a hint shown, and false returned.
                    if ((System.currentTimeMillis() - currentTime) < 2 * 1000) {
                        finish();
                        return true;
                    } else {
                        currentTime = System.currentTimeMillis();
                        Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                } else if (TextUtils.isEmpty(SharedPreferencesUtils.getToken())) {
                    if ((System.currentTimeMillis() - currentTime) < 2 * 1000) {
                        finish();
                        return true;
                    } else {
                        currentTime = System.currentTimeMillis();
                        Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                mWebView.goBack();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if ((System.currentTimeMillis() - currentTime) < 2 * 1000) {
                    finish();
                    return true;
                } else {
                    currentTime = System.currentTimeMillis();
                    Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 权限同意错认后操作
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When write permission is granted, the TTS folder is made with mkdir, which creates only
        // the last level. The APK download runs only if showVersionDialog left it pending.
        if (requestCode == 321) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, "没有获取权限无法更新APP", Toast.LENGTH_SHORT).show();
            } else {
                File file = new File(filePath);
                if (!file.exists()) {
                    file.mkdir();
                }
                if (isUpDate) {
                    upApk();
                }
            }
        }
    }


    /**
     * Shows the loading dialog from page start to page finish, decides which links leave the app,
     * and records pageUrl for the bridge's token check.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageUrl = url;
            loadingDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            //处理加载的URL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = webResourceRequest.getUrl().toString();
                // A "tel:" link goes to an ACTION_VIEW intent. Links that exactly equal one of the
                // listed string resources open in an external browser.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (getResources().getString(R.string.url_411).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_ckxx).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_xhw).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_sf).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_bdwm).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_dzdp).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_azyy).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_bjdlyy).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_zryhyy).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_bjsjtyy).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_bjxhyy).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_zggcdxww).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_gcdyw).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_djw).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_gcddsjdjs).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_xsdzgtszysx).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_bwcx).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_yxly).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_dnfg).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_qglh).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_qs).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_hqwg).equals(url)) {
                    openInBrowser(url);
                } else if (getResources().getString(R.string.url_zgzzrsbxww).equals(url)) {
                    openInBrowser(url);
                } else {
                    // Any other link loads in this same WebView. Returning true means the
                    // WebView's own loading of the request is always skipped.
                    webView.loadUrl(url);
                }
            } else {
                webView.loadUrl(webResourceRequest.toString());
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            loadingDialog.dismissLoading();
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            Toast.makeText(MainActivity.this, "网页加载出错！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // 证书校验失败时取消加载
            sslErrorHandler.cancel();
        }
    }


    /**
     * Methods registered under the name "android" in initWebView, so page scripts call them as
     * android.<method>. They run off the UI thread, which is why the meeting launch is posted to
     * handler.
     */
    class JsInteration {

        @JavascriptInterface
        public void getToken(String token) {
            // The save time is stored with the token so onCreate can expire it after ten days.
            SharedPreferencesUtils.setToken(token);
            SharedPreferencesUtils.setTokenTime(System.currentTimeMillis());
        }

        @JavascriptInterface
        public String setToken() {
            // only the server's own pages read the login token: other links load in this same WebView
            String server = SharedPreferencesUtils.getData(MainActivity.this, SERVER_URL, BuildConfig.SERVER_URL);
            return pageUrl != null && pageUrl.startsWith(server) ? SharedPreferencesUtils.getToken() : "";
        }

        @JavascriptInterface
        public void outLogin() {
            // Clearing the token and setting its time to 0 also makes onCreate skip the expiry
            // check.
            SharedPreferencesUtils.setToken("");
            SharedPreferencesUtils.setTokenTime(0);
        }

        @JavascriptInterface
        public void newsDetail(String url) {
            Intent intent = new Intent(MainActivity.this, LiveActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openCloudMeetingRoom(String nickname, String channel, String password) {
            // The shared call object takes the meeting details before the server address is set.
            // On success it is sent to VCVideoTVActivity, so a second call before success replaces
            // the details.
            call.setNickname(nickname);
            call.setChannel(channel);
            call.setPassword(password);
            // Host and port come from settings, with "conference.example" and "8143" as defaults.
            vcPrefs.setServerAddress(SharedPreferencesUtils.getData(MainActivity.this, CONFERENCE_HOST, "conference.example"),
                    SharedPreferencesUtils.getData(MainActivity.this, CONFERENCE_PORT, "8143"), new CallBack() {
                @Override
                public void success(String message) {
                    handler.post(() -> {
                        Intent intent = new Intent(MainActivity.this, VCVideoTVActivity.class);
                        intent.putExtra("call", call);
                        startActivity(intent);
                    });
                }

                @Override
                public void failure(String error) {
                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void openLive(String url) {
            Intent intent = new Intent(MainActivity.this, LiveActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Built during activity construction, so it is bound to the main thread. It updates the
     * dialog's time text for messages with what == 1, where obj is the current position in
     * milliseconds, and runs posted Runnables there too.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mediaPlayer != null) {
                    audioPlayerDialog.setText(formatime((Long) msg.obj), formatime(mediaPlayer.getDuration()));
                }
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy so its native resources are freed while
        // the activity still exists.
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            if (null != mediaPlayer) {
                mediaPlayer.start();
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the screen pauses audio and sets paused, so the next tap on the dialog image
        // resumes playback.
        if (null != mediaPlayer) {
            mediaPlayer.pause();
            audioPlayerDialog.setImage(false);
            paused = true;
        }
        super.onStop();
    }

    /**
     * TextToSpeech starts up asynchronously. Its pitch, rate and language are set only in onInit
     * with SUCCESS; Chinese is set after English, so Chinese stays active, and the two checks are
     * only logged.
     */
    private void initTTS() {
        textToSpeech = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    //合成音调
                    textToSpeech.setPitch(1.0f);
                    //合成语速
                    textToSpeech.setSpeechRate(1.0f);

                    int resultEn = textToSpeech.setLanguage(Locale.US);
                    int resultZh = textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);

                    boolean is_us_missing = resultEn == TextToSpeech.LANG_MISSING_DATA
                            || resultEn == TextToSpeech.LANG_NOT_SUPPORTED;
                    boolean is_zh_missing = resultZh == TextToSpeech.LANG_MISSING_DATA
                            || resultZh == TextToSpeech.LANG_NOT_SUPPORTED;

                    Log.i("zhh_tts", "US支持否？--》" + is_us_missing
                            + "\nzh-CN支持否》" + "--》" + is_zh_missing);
                } else {
                    Toast.makeText(MainActivity.this, "数据丢失或不支持", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Called from the TTS onDone for each finished piece, on a background thread. Until
     * transcodedCount reaches count it asks for the next piece; with count 3, the first two calls
     * each start one more piece and the third lists filePath and starts playback.
     */
    private void audioPlayer() {
        transcodedCount++;
        if (transcodedCount == count) {
            try {
                loadingDialog.dismissLoading();
                File[] files = new File(filePath).listFiles();
                if (files != null && files.length > 0) {
                    // The sort puts the pieces in the order they were written, oldest first, so
                    // playback follows the order of the text.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File file, File t1) {
                            // a file that is gone has lastModified 0, so every pair compares alike; pieces
                            // written within the file system's time resolution keep the order of their names
                            int c = Long.compare(file.lastModified(), t1.lastModified());
                            return c != 0 ? c : file.getName().compareTo(t1.getName());
                        }
                    });
                    startPlayer(files);
                }
            } catch (Exception e) {
                Log.e("ccc", e.getLocalizedMessage());
            }
        } else {
            transcoding(list);
        }
    }

    /**
     * Plays files[nowPlayCount] on the UI thread and starts a thread that sends the position every
     * 500 ms while isPlaying holds. Each completion releases the player and recurses for the next
     * file. After the last file the dialog is closed and every file deleted.
     */
    private void startPlayer(File[] files) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!audioPlayerDialog.isShowing()) {
                        audioPlayerDialog.show();
                    }
                    // A new MediaPlayer is made for each piece; prepare() is synchronous, so
                    // start() follows with the file ready.
                    mediaPlayer = new MediaPlayer();
                    String string = files[nowPlayCount].getAbsolutePath();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(string);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    isPlaying = true;
                    audioPlayerDialog.setText("00:00",formatime(mediaPlayer.getDuration()));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The loop checks only isPlaying; it sends nothing and does not
                                // sleep while mediaPlayer is null.
                                while (isPlaying) {
                                    if (mediaPlayer != null) {
                                        long currentPosition = mediaPlayer.getCurrentPosition();
                                        int duration = mediaPlayer.getDuration();
                                        // A position equal to the duration marks the end of this
                                        // piece and ends the loop after one last update.
                                        if (currentPosition == duration) {
                                            isPlaying = false;
                                        }
                                        //发消息
                                        Message msg = Message.obtain();
                                        msg.what = 1;
                                        msg.obj = currentPosition;
                                        handler.sendMessage(msg);
                                        Thread.sleep(500);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("ccc", e.getLocalizedMessage());
                            }
                        }
                    }).start();

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // nowPlayCount counts played files. With 4 files, completions 1 to 3
                            // start the next file and the fourth ends playback.
                            nowPlayCount++;
                            if (nowPlayCount < files.length) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                                //执行下一首
                                isPlaying = true;
                                startPlayer(files);
                            } else {
                                audioPlayerDialog.dismiss();
                                isPlaying = false;
                                for (File file : files) {
                                    file.delete();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("ccc", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Formats milliseconds as minutes and seconds through a Date in the default time zone. 75,000
     * ms gives "01:15" where that zone's offset is whole hours; from one hour up the minutes wrap,
     * so 3,900,000 ms gives "05:00".
     */
    private String formatime(long duration) {
        Date date = new Date(duration);
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        return sdf.format(date);
    }

    /**
     * Reads an asset as UTF-8 and joins its lines without separators. On an IOException it returns
     * what was read so far, which may be the empty string.
     */
    public String getJson(String fileName) {
        //将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();
        try {
            //获取assets资源管理器
            AssetManager assetManager = getAssets();
            //通过管理器打开文件并读取
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName), "UTF-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Clears the WebView's cache, history and find-in-page matches, then deletes its two cache
     * databases. Failures are only printed.
     */
    private void clearWebView() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearMatches();
        try {
            //删除WebView缓存数据库
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
