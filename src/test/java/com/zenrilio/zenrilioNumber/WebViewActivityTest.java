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
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    private static final String HOME = "http://www.quizsite.example/";
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void mediaIsPlayable() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo());
    }

    // 앱이 하듯 런처로 WebViewActivity를 시작한다
    private void start() {
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        assertTrue(launcher.isFinishing());
        controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    // 퀴즈 페이지가 하듯 HybridApp 메서드를 부른다
    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("HybridApp");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                shadowOf(getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    // 페이지 기록을 채운다 (ShadowWebView의 loadUrl은 기록을 남기지 않는다)
    private void visited(String... urls) {
        for (String url : urls) web().pushEntryToHistory(url);
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launcherOpensQuizPage() {
        start();
        assertEquals(HOME, web().getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(web().getJavascriptInterface("HybridApp"));
    }

    @Test
    public void loadErrorShowsFailingPageThatReadsTheUrlBack() throws Exception {
        start();
        web().getWebViewClient().onReceivedError(webView, -2, "host lookup", HOME + "quiz3");
        assertEquals("file:///android_asset/www/failingUrl.html", webView.getUrl());
        assertEquals(HOME + "quiz3", bridge("getfailingUrl"));
        String page = new String(activity.getAssets().open("www/failingUrl.html").readAllBytes(), "UTF-8");
        assertTrue(page.contains("HybridApp.getfailingUrl()"));
    }

    private void speak(String word, String... heard) throws Exception {
        bridge("speechtoText", word);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        assertEquals("ko-KR", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(request.getStringExtra(RecognizerIntent.EXTRA_PROMPT).contains("\"" + word + ".\""));
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(heard)));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void speechIsScoredAgainstTheBestOfTheFirstFiveResultsEachTry() throws Exception {
        start();
        speak("하나둘", "하늘", "하나셋");
        assertEquals("Speech Point", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("You score 66 point(s)!\nThe word : \"하나둘\"\nRecognized word : \"하나셋\"", dialogMessage());
        speak("셋", "넷");
        assertEquals("You score 0 point(s)!\nThe word : \"셋\"\nRecognized word : \"넷\"", dialogMessage());
        speak("셋", "하", "나", "둘", "넷", "다", "셋");
        assertEquals("You score 0 point(s)!\nThe word : \"셋\"\nRecognized word : \"하\"", dialogMessage());
    }
}
