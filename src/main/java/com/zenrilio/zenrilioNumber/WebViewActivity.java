/*
 * Shows a quiz web page in a WebView, loaded from the starting intent's "url" extra, with an ad
 * banner below it and a JavaScript bridge named "HybridApp". Through the bridge the page plays
 * sounds, moves through history, reads the last failed URL and starts speech recognition.
 * KWebViewClient keeps quiz-site and social-login popup links in the WebView and hands other links
 * to external apps. It also records the last quiz URL in prev_url and swaps in a bundled error
 * page when a load fails. Recognition results return through onActivityResult, are scored against
 * the word the page supplied, and are shown in a dialog. onStop saves prev_url to the "pref"
 * preferences and finishes unless the double-back exit set bSkipStop, onDestroy resets those keys,
 * and every sound call replaces the single shared mediaPlayer.
 */
package com.zenrilio.zenrilioNumber;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

public class WebViewActivity extends Activity {
    /**
     * Banner that onCreate loads once with a default ad request.
     */
    private AdView adView;
    private WebView webView = null;
    String init_url; // 초기 화면 url
    /**
     * Assigned only from URLs that begin with the http quiz-site prefix, so login pages and error
     * assets never overwrite it.
     */
    String prev_url = ""; // instance 복원 위한 url
    /**
     * Created while the activity is being constructed, so posted runnables run on the main thread;
     * bridge methods use it because WebView and MediaPlayer calls must not run on the JavaScript
     * bridge thread.
     */
    private final Handler handler = new Handler();
    /**
     * Written by onReceivedError and read back by the bundled error page through getfailingUrl.
     */
    String g_failingUrl = "";
    private long lastPressedTime; // 버튼을 마지막으로 누른 시간
    private static final int PERIOD = 2000; // 다른 종료를 위한 2초 기준
    /**
     * Set only by the double-back exit, so the onStop that follows that finish() skips saving the
     * URL, showing the toast and finishing a second time.
     */
    private boolean bSkipStop = false;
    /**
     * Latest bundle from onCreate or onSaveInstanceState; onRestart passes it back into onCreate.
     */
    private Bundle msavedInstanceState = null;

    // 음성인식 요청 코드
    private final int GOOGLE_STT = 2000;

    /**
     * Builds a recognize-speech intent with the language fixed to the Korean tag and a prompt
     * quoting the target word; the candidates come back in onActivityResult under request code
     * GOOGLE_STT.
     */
    private void startSpeechtoText(String Correct_str) {
        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                "Practice the pronunciation of the word " + "\"" + Correct_str + ".\"");

        startActivityForResult(intent, GOOGLE_STT);
    }

    /**
     * Index of the best-scoring recognition candidate, written by checkCorrectStr and read by
     * showSelectDialog to choose the word it displays.
     */
    private int mCorrectStr_pos;
    /**
     * Target word, stored by the bridge's speechtoText before the recognizer starts so it is ready
     * when the result arrives.
     */
    private String mCorrectString;

    /**
     * Only an OK result for GOOGLE_STT reaches scoring. Every other result has its resultCode
     * matched against the recognizer constants below and, on a match, shown as a short Korean
     * toast. Codes that match no case leave msg null, and nothing is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == GOOGLE_STT) {
            showSelectDialog(requestCode, data);

        } else {
            String msg = null;
            switch (resultCode) {
                case RecognizerIntent.RESULT_AUDIO_ERROR:
                    msg = "오디오 입력 중 오류가 발생했습니다.";
                    break;
                case RecognizerIntent.RESULT_CLIENT_ERROR:
                    msg = "단말에서 오류가 발생했습니다.";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    msg = "권한이 없습니다.";
                    break;
                case RecognizerIntent.RESULT_NETWORK_ERROR:
                    msg = "네트워크 오류가 발생했습니다.";
                    break;
                case RecognizerIntent.RESULT_NO_MATCH:
                    msg = "일치하는 항목이 없습니다.";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    msg = "음성인식 서비스가 과부하 되었습니다.";
                    break;
                case RecognizerIntent.RESULT_SERVER_ERROR:
                    msg = "서버에서 오류가 발생했습니다.";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    msg = "입력이 없습니다.";
                    break;
            }

            if (msg != null)
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Candidate transcriptions from the recognizer, in the order the recognizer returned them.
     */
    private ArrayList<String> mResult;
    private String mSelectedString;

    /**
     * Scores at most the first five candidates by counting positions where a candidate and the
     * target hold the same character, as a percentage of the target length. For the target
     * "seven": "seven" scores 100, "sever" scores 80 and "even" scores 0 because each of its
     * letters is shifted. "sevens" also scores 100, since characters past the target length are
     * not compared. The best percentage is returned truncated to an int.
     */
    private int checkCorrectStr(String[] ret_str) {
        float top_point = 0;
        // Reset first, so the index stays 0, which is valid for any non-empty result, when every
        // candidate scores 0.
        mCorrectStr_pos = 0;
        if (mCorrectString == "")
            return 0;

        for (int resultIndex = 0; resultIndex < ret_str.length; resultIndex++) {
            if (resultIndex == 5) break;
            String str = ret_str[resultIndex];
            int correct_point = 0;

            // The loop stops at the shorter of the two strings, so a short candidate can never
            // reach 100 unless it is as long as the target.
            for (int i = 0; i < str.length() && i < mCorrectString.length(); i++)
                if (str.charAt(i) == mCorrectString.charAt(i))
                    correct_point++;
            // Float division keeps fractions until the final cast; 2 matches out of 3 gives 66.67,
            // which the method returns as 66.
            float point = (float) (correct_point * 100) / mCorrectString.length();

            // Strictly greater, so on a tie the earlier, higher-ranked candidate keeps the
            // position.
            if (top_point < point) {
                top_point = point;
                mCorrectStr_pos = resultIndex;
            }
        }
        return (int) top_point;
    }

    /**
     * Copies the candidate list into an array, scores it, then shows the score, the target word
     * and the best candidate in a dialog; it relies on checkCorrectStr having just set
     * mCorrectStr_pos.
     */
    private void showSelectDialog(int requestCode, Intent data) {
        String key = "";
        if (requestCode == GOOGLE_STT)
            key = RecognizerIntent.EXTRA_RESULTS;

        mResult = data.getStringArrayListExtra(key);
        String[] result = new String[mResult.size()];
        mResult.toArray(result);

        int point = checkCorrectStr(result);

        String message = "You score " + point + " point(s)!\nThe word : " + "\"" + mCorrectString + "\"" + "\n" + "Recognized word : " + "\"" + result[mCorrectStr_pos] + "\"";
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setTitle("Speech Point");
        alert.setMessage(message);
        alert.show();
    }

    /**
     * Setup order: the network check runs first, but its dialog does not block, so the page still
     * loads behind it. The WebView client, chrome client and bridge are installed, JavaScript is
     * enabled, the ad is requested, and the URL loads last. onRestart calls this method again, so
     * all of this is rebuilt each time.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that onRestart can replay onCreate with the same bundle.
        this.msavedInstanceState = savedInstanceState;

        if (savedInstanceState != null)
            Log.d("uploadVideo", "create start : " + savedInstanceState.toString());
        else
            Log.d("uploadVideo", "create start : " + "null");

        setContentView(R.layout.activity_webview);
        checkInternet();
        // Locate the WebView in activity_webview.xml
        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new KWebViewClient());
        // Turns JavaScript alert() calls into a native dialog. Returning true tells the WebView
        // the app handles the alert, and result.confirm() on OK lets the page's script continue.
        // The dialog cannot be cancelled, so OK is the only way out.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });

        // The page reaches the bridge as the global object HybridApp; it is registered before
        // loadUrl so the first page already sees it.
        webView.addJavascriptInterface(new AndroidBridge(), "HybridApp");

        // intent로 받아온 url 변수저장
        init_url = getIntent().getStringExtra("url");
        Log.d("uploadVideo", "url :" + init_url);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Seeds prev_url so onStop has a URL to save even before any quiz page finishes loading.
        prev_url = init_url;

        // Open the given URL in WebView
        webView.loadUrl(init_url);
    }

    /**
     * Unless the double-back exit set bSkipStop, stores "on_live" as "on" and the current quiz URL
     * with a synchronous commit. It then toasts, reports RESULT_OK and finishes, so leaving the
     * app always closes this screen.
     */
    @Override
    protected void onStop() {// 단말을 잠시 내려놓는 상황에서 하는 처리를 작성
        super.onStop();
        Log.d("uploadVideo", "onstop");
        if (!bSkipStop) {
            SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // 다시 시작할 때 이어서 보도록 현재 url 저장
            editor.putString("on_live", "on");
            editor.putString("on_url", prev_url);
            Log.d("uploadVideo", "onpasue check on");
            editor.commit();

            Toast.makeText(getApplicationContext(), "Stopped for your convenience.", Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Copies the saved URL into this activity's own intent under "url", which onCreate reads, and
     * reruns onCreate with the last saved bundle so the page reopens at that address.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("uploadVideo", "onrestart");

        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);

        String on_url = pref.getString("on_url", "");
        Log.d("uploadVideo", "on_url : " + on_url);
        if (on_url != "") {
            getIntent().putExtra("url", on_url);
        }
        Log.d("uploadVideo", "restart-oncreate call");
        onCreate(msavedInstanceState);
    }

    @Override
    protected void onResume() {// 단말을 사용자가 사용중인 상황에서 하는 처리를 작성
        super.onResume();
        Log.d("uploadVideo", "resume");
    }

    @Override
    protected void onPause() {// 단말이 잠금 상황등으로 넘어갔을 때 하는 처리를 작성
        super.onPause();
        Log.d("uploadVideo", "onpause");
    }

    /**
     * Clears the saved session so the next start begins at the initial URL, and frees the last
     * sound player; the field itself is not reset to null here.
     */
    @Override
    protected void onDestroy() {// 액티비티가 시스템에서 제거될 때 하는 처리를 작성
        super.onDestroy();
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // 액티비티 완전 종료시에는 받아온 webview url 날려버리고 사용자가 처음부터 시작
        editor.putString("on_live", "off");
        editor.putString("on_url", "");
        Log.d("uploadVideo", "onpasue check off");
        editor.commit();
        Log.d("uploadVideo", "ondestory close ok");
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {// 가로세로 설정이 변경될 경우 처리할 일을 작성
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The WebView's back/forward list is written into the bundle before super saves the rest;
        // the reference is kept for onRestart.
        webView.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
        this.msavedInstanceState = savedInstanceState;
        Log.d("uploadVideo", "saveinstance");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the history into the WebView that onCreate has already created and configured.
        webView.restoreState(savedInstanceState);
        Log.d("uploadVideo", "restoreinstance");
    }

    private boolean validateUrl(String url) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Back first steps back in the WebView when it has focus and history. Otherwise two presses
     * within PERIOD exit: a first press at down time 10000, with lastPressedTime 0, shows the
     * toast and records 10000. A press at 11500 (1500 < 2000) exits, while one at 12500 would
     * toast again. Back presses that were handled return true; all other keys return false,
     * meaning unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Log.d("uploadVideo", "url :" + webView.getUrl());

            if (webView.isFocused() && webView.canGoBack()) {
                webView.goBack();
            } else {
                // 2초내에 두번 클릭해야지 넘어 가게끔.
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:

                        if (event.getDownTime() - lastPressedTime < PERIOD) {
                            // Marks the exit as deliberate so the onStop that follows finish()
                            // does not save the URL.
                            bSkipStop = true;
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Press again to exit Number Quiz!", Toast.LENGTH_SHORT).show();
                            lastPressedTime = event.getEventTime();
                        }
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats the device as offline only when neither the Wi-Fi nor the mobile network type reports
     * connected; other transports count as offline. The dialog's Close button finishes the
     * activity, but the rest of onCreate still runs while it is showing.
     */
    private void checkInternet() {
        boolean isWifiConn;
        boolean isMobileConn;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // NetworkInfo 값이 null 인거 처리 해주어야 terminate 안됨.

        android.net.NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null when the device lacks that network type, so the null check
        // keeps the method from crashing on such devices.
        isWifiConn = ni != null && ni.isConnected();

        ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        isMobileConn = ni != null && ni.isConnected();


        if (!isWifiConn && !isMobileConn) {
            AlertDialog.Builder alert_internet_status = new AlertDialog.Builder(this);
            alert_internet_status.setTitle("Network Error");
            alert_internet_status.setMessage("The connection type cannot be determined.");
            // alert 버튼 이벤트 처리방법
            alert_internet_status.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
            });
            alert_internet_status.show();
        }
    }

    /**
     * One player shared by the bridge sound methods and onDestroy; each new sound releases the
     * previous one first, so at most one exists. It is touched only from handler-posted code and
     * lifecycle callbacks.
     */
    MediaPlayer mediaPlayer = null;

    public class KWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http://www.quizsite.example"))
                prev_url = url;

            Log.d("uploadVideo", "loading url: " + url + "prev_url:" + prev_url);
            String host = Uri.parse(url).getHost();
            // 퀴즈 사이트와 페이스북 팝업 밖의 링크는 HybridApp 브릿지가 없는 외부 앱에서 연다
            if (url.startsWith("market://") || !("www.quizsite.example".equals(host) || ("." + host).endsWith(".facebook.com"))) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                startActivity(viewIntent);
            } else {
                webView.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.startsWith("http://www.quizsite.example"))
                prev_url = url;

            Log.d("uploadVideo", "onPageFinished url: " + url + "prev_url:" + prev_url);

            if (url.startsWith("http://www.facebook.com/plugins/close_popup.php") || url.startsWith("https://m.facebook.com/plugins/login_success.php")) {
                webView.goBackOrForward(-1);
            } else {
                super.onPageFinished(view,url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            g_failingUrl = failingUrl;
            webView.loadUrl("file:///android_asset/www/failingUrl.html");
        }
    }

    /**
     * Methods exposed to page JavaScript; they run on a WebView thread rather than the UI thread.
     * Calls that touch the WebView or MediaPlayer are posted to handler, while speechtoText and
     * getfailingUrl act directly.
     */
    private class AndroidBridge {
        @JavascriptInterface
        public void callAndroid(final String arg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("uploadVideo", "callAndroid(" + arg + ")");
                    if (arg.equals("soundtrue")) {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.right);
                        mediaPlayer.start();
                    } else if (arg.equals("soundfalse")) {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.wrong);
                        mediaPlayer.start();
                    } else {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.tock);
                        mediaPlayer.start();
                    }
                }
            });
        }

        @JavascriptInterface
        public String getfailingUrl() {
            return g_failingUrl;
        }

        @JavascriptInterface
        public void speechtoText(String CorrectStr) {
            mCorrectString = CorrectStr;
            startSpeechtoText(CorrectStr);
        }

        @JavascriptInterface
        public void goBack(final int arg) {
            Log.d("uploadVideo", "goBack : " + arg);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.goBackOrForward(arg);
                }
            });
        }

        @JavascriptInterface
        public void clearHistory() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            });
        }

        @JavascriptInterface
        public void soundCall(final String arg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("uploadVideo", "soundCall(" + arg + ")");
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    String url = "";
                    // URLs containing ".mp3" are used unchanged; any other URL gets the suffix
                    // appended verbatim, so "play.php?id=3" becomes "play.php?id=3&fromapp=hyy".
                    if (arg.contains(".mp3")) {
                        url = arg;
                    } else {
                        url = arg + "&fromapp=hyy";
                    }

                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.setDataSource(url);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            return;
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            return;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            return;
                        }
                    }

                    // The listener is set before prepareAsync, so playback starts from the
                    // prepared callback once buffering completes.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    try {
                        mediaPlayer.prepareAsync();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            return;
                        }
                    }
                }
            });
        }
    }


}
