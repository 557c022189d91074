/*
 * Robolectric tests that drive WebViewActivity the way the app does: start() runs MainActivity,
 * takes the intent it started and builds the activity from it, so every test begins on the
 * launcher's URL. Page-side calls go to the object registered as "HybridApp" on the shadow WebView
 * and run on a separate thread, as a page's would, and the main looper is then drained so the UI
 * work they posted has run. Navigation, load errors and JS alerts are simulated by calling the
 * shadow's WebViewClient and WebChromeClient directly. Dialogs and toasts are read back from
 * Robolectric's latest-dialog and latest-toast records. Every test calls start() first, because
 * controller, activity and webView are only set there.
 */
package com.zenrilio.zenrilioNumber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Must equal the address MainActivity passes, as launcherOpensQuizPage checks.
     */
    private static final String HOME = "http://www.quizsite.example/";
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;

    /**
     * Runs before each test and gives every data source a default MediaInfo, so ShadowMediaPlayer
     * accepts the raw sounds and URLs the activity plays.
     */
    @Before
    public void mediaIsPlayable() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo());
    }

    // 앱이 하듯 런처로 WebViewActivity를 시작한다
    private void start() {
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        // The launcher has to finish itself, otherwise it would stay under the quiz page.
        assertTrue(launcher.isFinishing());
        // setup() runs create, start, resume and visible, so onCreate has already loaded the page
        // and registered the bridge when this returns.
        controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    // 퀴즈 페이지가 하듯 WebView의 브릿지 스레드에서 HybridApp 메서드를 부른다
    private Object onBridgeThread(String name, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("HybridApp");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // The interface object's class need not be public, and a reflective call on it
                // would then fail with IllegalAccessException.
                method.setAccessible(true);
                FutureTask<Object> call = new FutureTask<>(() -> method.invoke(bridge, args));
                new Thread(call, "JavaBridge").start();
                return call.get();
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Drains the main looper after the call so dialogs, players and navigation posted by the
     * bridge are in place before assertions.
     */
    private Object bridge(String name, Object... args) throws Exception {
        Object result = onBridgeThread(name, args);
        shadowOf(getMainLooper()).idle();
        return result;
    }

    // 페이지 기록을 채운다 (ShadowWebView의 loadUrl은 기록을 남기지 않는다)
    private void visited(String... urls) {
        // Each push becomes the current entry, so the last URL given is what getUrl returns and
        // earlier ones lie behind it for goBack.
        for (String url : urls) web().pushEntryToHistory(url);
    }

    /**
     * Reads the most recent AlertDialog shown anywhere in the test, not only ones from the last
     * call.
     */
    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launcherOpensQuizPage() {
        start();
        assertEquals(HOME, web().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Every bridge test relies on the interface being registered under exactly this name.
        assertNotNull(web().getJavascriptInterface("HybridApp"));
    }

    @Test
    public void noNetworkShowsErrorAndCloseFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected before start(), since the test expects the
        // error dialog to be showing once setup has run.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Error", shadowOf(dialog).getTitle().toString());
        // Showing the dialog alone must not close the activity; only its positive button does.
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksLoadQuizPagesOpenMarketAndPopupsGoBack() {
        start();
        WebViewClient client = web().getWebViewClient();
        // A same-site link returns true, yet the WebView still ends up on it and the activity
        // records it in prev_url.
        assertTrue(client.shouldOverrideUrlLoading(webView, HOME + "quiz2"));
        assertEquals(HOME + "quiz2", webView.getUrl());
        assertEquals(HOME + "quiz2", activity.prev_url);
        // A Facebook login link also loads in the WebView, but prev_url stays on quiz2, as checked
        // below.
        client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/login.php");
        assertEquals("https://m.facebook.com/login.php", webView.getUrl());

        // 바깥 사이트는 브릿지가 있는 WebView에 싣지 않고 마켓 링크처럼 밖에서 연다
        for (String url : new String[] {"market://details?id=x", "http://outside.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // Neither outside link changed the WebView's page or prev_url.
        assertEquals("https://m.facebook.com/login.php", webView.getUrl());
        assertEquals(HOME + "quiz2", activity.prev_url);

        // HOME then close_popup are the last two entries, so when close_popup finishes loading the
        // WebView steps back one entry to HOME.
        visited(HOME, "http://www.facebook.com/plugins/close_popup.php");
        client.onPageFinished(webView, "http://www.facebook.com/plugins/close_popup.php");
        assertEquals(HOME, webView.getUrl());
    }

    @Test
    public void loadErrorShowsFailingPageThatReadsTheUrlBack() throws Exception {
        start();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and the failing URL is what the bridge must later
        // hand back.
        web().getWebViewClient().onReceivedError(webView, -2, "host lookup", HOME + "quiz3");
        assertEquals("file:///android_asset/www/failingUrl.html", webView.getUrl());
        assertEquals(HOME + "quiz3", bridge("getfailingUrl"));
        // Reads the bundled asset itself to confirm that the page calls the same bridge method
        // name the test just used.
        String page = new String(activity.getAssets().open("www/failingUrl.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("HybridApp.getfailingUrl()"));
    }

    @Test
    public void jsAlertShowsDialogAndOkConfirms() {
        start();
        boolean[] confirmed = {false};
        // JsResult passes itself to this callback when confirm() or cancel() is called, and the
        // array lets the lambda record getResult().
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Returning true tells the WebView that the app shows its own dialog instead of the
        // default alert.
        assertTrue(web().getWebChromeClient().onJsAlert(webView, HOME, "Correct!", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert", shadowOf(dialog).getTitle().toString());
        assertEquals("Correct!", dialogMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void callAndroidPlaysRightWrongOrTockReleasingThePlayerBefore() throws Exception {
        start();
        // Index-matched pairs: "soundtrue" plays right, "soundfalse" plays wrong and "next" plays
        // tock.
        int[] sounds = {R.raw.right, R.raw.wrong, R.raw.tock};
        String[] args = {"soundtrue", "soundfalse", "next"};
        for (int i = 0; i < args.length; i++) {
            MediaPlayer before = activity.mediaPlayer;
            bridge("callAndroid", args[i]);
            assertEquals(sounds[i], shadowOf(activity.mediaPlayer).getSourceResId());
            assertEquals(State.STARTED, shadowOf(activity.mediaPlayer).getState());
            // The previous player must already be released (END) when the new one starts; the
            // first round has none.
            if (before != null) assertEquals(State.END, shadowOf(before).getState());
        }
    }

    @Test
    public void soundCallPlaysMp3AsGivenOtherwiseMarkedFromAppAndDropsFailedSource() throws Exception {
        start();
        // 느린 네트워크에서도 준비를 기다리며 UI 스레드를 막지 않고, 준비되면 재생한다
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOME + "one.mp3"), new MediaInfo(1000, 3000));
        long now = SystemClock.uptimeMillis();
        bridge("soundCall", HOME + "one.mp3");
        // The paused clock has not moved, so the bridge call returned without waiting for
        // preparation.
        assertEquals(now, SystemClock.uptimeMillis());
        assertEquals(DataSource.toDataSource(HOME + "one.mp3"), shadowOf(activity.mediaPlayer).getDataSource());
        assertEquals(State.PREPARING, shadowOf(activity.mediaPlayer).getState());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(State.STARTED, shadowOf(activity.mediaPlayer).getState());
        // A URL ending in .mp3 was used as given; this one gets "&fromapp=hyy" added after its
        // existing word=1 query.
        bridge("soundCall", HOME + "tts?word=1");
        assertEquals(DataSource.toDataSource(HOME + "tts?word=1&fromapp=hyy"),
                shadowOf(activity.mediaPlayer).getDataSource());

        // A source registered with an IOException makes setDataSource fail, and the activity then
        // keeps no player at all rather than a broken one.
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOME + "gone.mp3"), new IOException("gone"));
        bridge("soundCall", HOME + "gone.mp3");
        assertNull(activity.mediaPlayer);
    }

    // 페이지가 단어 발음 연습을 요청하고, 시작된 음성인식 요청을 돌려준다
    private Intent ask(String word) throws Exception {
        bridge("speechtoText", word);
        // The started-for-result record also holds the request code, which receiveResult uses to
        // route the answer to onActivityResult.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        assertEquals("ko-KR", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The prompt holds the word in quotes with a trailing period, e.g. "셋.".
        assertTrue(request.getStringExtra(RecognizerIntent.EXTRA_PROMPT).contains("\"" + word + ".\""));
        return request;
    }

    /**
     * Answers the pending recognition request as if the recognizer heard these candidates, in this
     * order.
     */
    private void speak(String word, String... heard) throws Exception {
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(heard)));
        shadowOf(activity).receiveResult(ask(word), Activity.RESULT_OK, data);
    }

    @Test
    public void speechIsScoredAgainstTheBestOfTheFirstFiveResultsEachTry() throws Exception {
        start();
        // 하나셋 outscores 하늘, so it is the candidate reported.
        speak("하나둘", "하늘", "하나셋");
        assertEquals("Speech Point", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("You score 66 point(s)!\nThe word : \"하나둘\"\nRecognized word : \"하나셋\"", dialogMessage());
        speak("셋", "넷");
        assertEquals("You score 0 point(s)!\nThe word : \"셋\"\nRecognized word : \"넷\"", dialogMessage());
        // 셋 is only the sixth candidate and is ignored; the first five all score 0, and on a tie
        // the earliest one, 하, is reported.
        speak("셋", "하", "나", "둘", "넷", "다", "셋");
        assertEquals("You score 0 point(s)!\nThe word : \"셋\"\nRecognized word : \"하\"", dialogMessage());
    }

    @Test
    public void recognizerErrorShowsItsToast() throws Exception {
        start();
        shadowOf(activity).receiveResult(ask("하나"), RecognizerIntent.RESULT_NETWORK_ERROR, null);
        // The expected toast is the Korean message for a network error.
        assertEquals("네트워크 오류가 발생했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goBackAndClearHistoryActOnTheWebView() throws Exception {
        start();
        visited(HOME, HOME + "quiz2");
        // 브릿지 스레드가 아니라 UI 스레드에서 WebView를 움직인다
        onBridgeThread("goBack", -1);
        // Right after the call the page has not moved, because the bridge only posted the
        // navigation to the main looper.
        assertEquals(HOME + "quiz2", webView.getUrl());
        shadowOf(getMainLooper()).idle();
        assertEquals(HOME, webView.getUrl());
        // Going back left quiz2 as a forward entry, which clearHistory must remove.
        assertTrue(webView.canGoForward());
        bridge("clearHistory");
        assertFalse(webView.canGoForward());
    }

    /**
     * Down time and event time are both the given uptime in ms; the clock never advances in this
     * test, so the exit timing can only come from these values.
     */
    private boolean back(long time) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
    }

    @Test
    public void backGoesBackInPageElseTwoPressesWithinTwoSecondsExit() {
        start();
        visited(HOME, HOME + "quiz2");
        // Robolectric의 WebView는 requestFocus를 무시하므로 View가 포커스를 얻는 경로를 직접 부른다
        ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        // With the WebView focused and HOME behind quiz2, the first press navigates the page
        // instead of counting toward exit.
        assertTrue(webView.isFocused());
        back(100000);
        assertEquals(HOME, webView.getUrl());

        // With no page left to go back to, the press is consumed and starts the two-second exit
        // window at 100000.
        assertTrue(back(100000));
        assertEquals("Press again to exit Number Quiz!", ShadowToast.getTextOfLatestToast());
        // 102500 − 100000 = 2500 ms is over two seconds, so this press only restarts the window at
        // 102500.
        back(102500);
        assertFalse(activity.isFinishing());
        // 104000 − 102500 = 1500 ms is within two seconds, so this press exits.
        back(104000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopSavesPageToResumeAndDestroyForgetsIt() throws Exception {
        start();
        // Loading quiz5 through the client makes it the page that stop must save.
        web().getWebViewClient().shouldOverrideUrlLoading(webView, HOME + "quiz5");
        bridge("callAndroid", "soundtrue");
        MediaPlayer player = activity.mediaPlayer;
        // Pause then stop, as Android calls them; stopping saves the page, shows a toast and
        // finishes the activity.
        controller.pause().stop();
        SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        assertEquals("on", pref.getString("on_live", null));
        assertEquals(HOME + "quiz5", pref.getString("on_url", null));
        assertEquals("Stopped for your convenience.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Destroy resets the same "pref" keys to "off" and an empty URL, and releases the player
        // that was still held after stop.
        controller.destroy();
        assertEquals("off", pref.getString("on_live", null));
        assertEquals("", pref.getString("on_url", null));
        assertEquals(State.END, shadowOf(player).getState());
    }
}
