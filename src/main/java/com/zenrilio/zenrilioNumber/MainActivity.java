/*
 * Has no screen of its own: the test's start() takes the intent started here and builds
 * WebViewActivity from it, so the "url" extra is the only way the home address reaches the page.
 */
package com.zenrilio.zenrilioNumber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// 앱 시작: 퀴즈 사이트 첫 화면으로 WebViewActivity를 열고 끝난다
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", "http://www.quizsite.example/"));
        finish();
    }
}
