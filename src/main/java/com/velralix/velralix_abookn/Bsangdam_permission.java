/*
 * Shown while camera or microphone permission is denied. It tries to keep itself open until both
 * are granted. On API 23 and above, finish is overridden to ask for both permissions instead of
 * closing while either is still denied. onResume closes the screen once both are granted. Below
 * API 23 permissionchk always returns false, so onResume closes the screen as soon as it appears.
 */
package com.velralix.velralix_abookn;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Bsangdam_permission extends Activity {
    TextView backbtn2;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the platform rejects a fixed orientation with IllegalStateException, the screen opens
        // in its current orientation instead of failing.
        try{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }catch(IllegalStateException e){
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_permission);

        backbtn2 = (TextView) findViewById(R.id.backbutton2);
        backbtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This call goes through the overridden finish, so while a permission is missing
                // it asks for permissions instead of closing.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after the system permission dialog closes, so granting both
        // permissions there closes this screen. super.finish is used to bypass the overridden
        // finish.
        if(!permissionchk()){//접근권한이 모두 허용되면 자동으로 창끄기
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {//접근허용 창 종료시
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(permissionchk()) {
                // 권한이 없으면 요청하고 창은 유지 (허용되면 onResume에서 닫힘)
                int REQUEST_CODE_CONTACT = 99;
                String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                requestPermissions(permissions, REQUEST_CODE_CONTACT);
            }else{
                super.finish();
            }
        }
    }

    /**
     * The meaning is inverted: true means at least one permission is missing. Below API 23 the
     * result is always false, because those permissions are granted at install.
     */
    public boolean permissionchk(){//카메라 또는 마이크 권한이 없으면 true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cchk = checkSelfPermission(Manifest.permission.CAMERA);
            int chk = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if(cchk==PackageManager.PERMISSION_DENIED || chk==PackageManager.PERMISSION_DENIED)
                return true;
            else
                return false;
        }else{
            return false;
        }
    }
}
