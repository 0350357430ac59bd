/*
 * Hosts a consultation room web page inside this activity, and starts the room only when the
 * launching intent carries a non-empty room id. The page URL is built from that room id and from
 * static user and site values in Bsangdam_main and Xidstory_main. Camera and microphone permission
 * is checked on create and again on every resume, and while either is denied the
 * Bsangdam_permission screen is started on top. Camera or microphone requests from the page are
 * granted only when the page's origin matches the loaded URL. The end button opens
 * Bsangdam_act_finish, which closes this activity through the static actactivity reference.
 */
package com.velralix.velralix_abookn;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import org.json.JSONObject;

public class Bsangdam_act extends Activity {
    WebView mWebView;
    TextView maintext;

    Button homebutton2, backbutton;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    Toast t;
    public void toastshow(String msg){
        if(t == null){
            t = Toast.makeText(Bsangdam_act.this,msg,Toast.LENGTH_SHORT);
        }else{
            t.setText(msg);
        }
        t.show();
    }

    /**
     * cnum becomes null when the intent has no "cnum" extra. roomid falls back to "" when the key
     * is missing or mapped to null, so the equals check below never sees null.
     */
    String cnum = "", roomid = "";//예약번호

    /**
     * Holds the most recently created instance so that Bsangdam_act_finish can close this screen
     * without holding an intent or result link to it.
     */
    public static Activity actactivity;

    kisa shinc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_act);
        actactivity = this;
        shinc = new kisa();
        // Starting the permission screen here does not stop setup. The rest of onCreate still
        // runs, and this activity stays underneath.
        checkPermission();

        //예약번호 받기
        String mtext = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cnum = extras.getString("cnum");
            roomid = extras.getString("roomid", "");
            mtext = extras.getString("title");
        }
        // With no room id no page is loaded and mWebView stays null, which is why the lifecycle
        // methods check it for null.
        if(!roomid.equals("")){
            showWebView(roomid);
        }
        maintext = (TextView) findViewById(R.id.maintext);
        maintext.setText(mtext);
        backbutton = (Button) findViewById(R.id.backbutton);
        homebutton2 = (Button) findViewById(R.id.homebutton2);
        backbutton.setOnClickListener(new View.OnClickListener() {//상담종료버튼
            @Override
            public void onClick(View v) {
                sdfinish();
            }
        });
        homebutton2.setOnClickListener(new View.OnClickListener() {//내담자 입장 요청버튼
            @Override
            public void onClick(View v) {
                hoculpush();
            }
        });
        // The entry-request button is hidden from the start, and nothing in this class shows it
        // again, so hoculpush has no visible trigger here.
        homebutton2.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPermission();
        // WebView is told about pause and resume so page timers and media follow the activity.
        // Without a room id no page was loaded and there is no web view to tell.
        if (mWebView != null) mWebView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) mWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) mWebView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen. It only shows a message, so the end button is the way
        // out.
        toastshow(getText(R.string.all_message34).toString());
    }

    public void showWebView(String roomid){
        mWebView = new WebView(this);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // The values are appended without URL encoding, for example roomId "R1" gives
        // consultroomurl + "?roomId=R1&userId=" + sdid + "&sitename=" + sitename. The same string
        // is later the base for the origin check.
        final String url = getString(R.string.consultroomurl) + "?roomId=" +roomid +"&userId=" +Bsangdam_main.sdid +"&sitename=" +Xidstory_main.sitename;
        mWebView.loadUrl(url);
        Log.e("jj", "url="+url);

        // The page can call android.setMessage("close") under the name "android" to close this
        // activity.
        mWebView.addJavascriptInterface(new AndroidBridge(), "android");//브릿지 설정

        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to an external browser.
        mWebView.setWebViewClient(new WebViewClient(){
        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            //상담 페이지가 요청한 카메라·마이크 권한 허용
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The origin is compared with the consultation URL itself, so a page from another
                // host that is loaded in this view gets a denial instead of camera or microphone
                // access.
                if (isConsultOrigin(request.getOrigin(), Uri.parse(url))) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });//webviewclient, webChromeclient end
    }//showwebview end

    private static boolean isConsultOrigin(Uri origin, Uri base) {
        if (origin == null || base == null) {
            return false;
        }
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getPort() == origin.getPort();
    }

    //인터페이스 클래스
    public class AndroidBridge extends WebViewClient {
        private WebView webview;
        private String sendJSON;
        public AndroidBridge() {
        }
        public AndroidBridge(String data)
        {
            sendJSON = data;
            Log.e("yjj", "web call");
        }

        public AndroidBridge(WebView webview, String data)
        {
            this.webview = webview;
            this.sendJSON = data;
        }
        /**
         * Only the exact text "close" has an effect, and any other message is ignored.
         */
        @JavascriptInterface
        public void setMessage(final String msg) {
            if(msg.equals("close")){
                finish();
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // D-pad left moves back and right moves forward in the history when that is possible,
            // and returning true consumes the key. In every other case false is returned, so the
            // key takes its normal path.
            int keyCode = event.getKeyCode();
            Log.d("HelloWebViewClient", "#### shouldOverrideKeyEvent()  " + keyCode);
            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (webview.canGoBack() == true) {
                    webview.goBack();
                    return true;
                }
            } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if(webview.canGoForward() == true) {
                    webview.goForward();
                    return true;
                }
            }
            return false;
        }
    };//AndroidBridge end


    /**
     * This activity is not finished here. The started screen closes it through actactivity.
     */
    public void sdfinish(){//상담종료시
        Intent ii = new Intent(getApplicationContext(),Bsangdam_act_finish.class);
        ii.putExtra("cnum", cnum);
        startActivity(ii);
    }

    public void hoculpush(){//입장요청(호출푸시) 발송시
        toastshow("입장요청 푸시를 발송하였습니다.");
        // JSONObject.quote wraps each value in double quotes and escapes it, so that every
        // argument reaches send_push as a valid JavaScript string literal.
        mWebView.loadUrl("javascript:send_push(" +JSONObject.quote(cnum) +"," +JSONObject.quote(Xidstory_main.sitename) +"," +JSONObject.quote(Bsangdam_main.sdid) +","+JSONObject.quote(Bsangdam_main.sdnm)+")");
    }


    public void permissionchk(){//접근허용이 설정되지 않았다면 접근허용창 보여주는 메소드
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            int REQUEST_CODE_CONTACT = 99;
            String[] permissions = {Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
            requestPermissions(permissions, REQUEST_CODE_CONTACT);
        }
    }

    /**
     * Because this also runs in onResume, each return to this screen with either permission still
     * denied starts the permission screen again.
     */
    private void checkPermission(){
        // 마시멜로(안드로이드 6.0) 이상 권한 체크
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int cchk = checkSelfPermission(Manifest.permission.CAMERA);
            int chk = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if( cchk == PackageManager.PERMISSION_DENIED || chk == PackageManager.PERMISSION_DENIED ){
                // 권한 없음
                Intent ii = new Intent(getApplicationContext(),Bsangdam_permission.class);
                startActivity(ii);
            }
        }
    }
}
