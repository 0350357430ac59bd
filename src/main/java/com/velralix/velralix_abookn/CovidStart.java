/*
 * Consent screen: the send button proceeds only when the checkbox is ticked. It then records an ok
 * row in the local privacycovid table, closes itself and opens CovidView, while the back button
 * just closes.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

public class CovidStart extends Activity {
    static Button backbutton, sendbtn;
    static CheckBox sortchk1;
    kisa shinc;


    Toast t = null;

    /**
     * Unlike the other screens' toasts, this one is centred and shifted 100 pixels down from the
     * middle.
     */
    public void toastshow(String msg) {
        if (t == null) {
            t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            t.setText(msg);
        }
        t.setGravity(Gravity.CENTER, 0, 100);
        t.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.covidstart);
        backbutton = (Button) findViewById(R.id.backbutton);
        sendbtn = (Button) findViewById(R.id.sendbtn);

        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sortchk1 = (CheckBox) findViewById(R.id.checkm1);
        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the tick nothing is written and the screen stays open with a request to
                // agree.
                if (sortchk1.isChecked()) {
                    SQLiteDatabase sd_temp = openOrCreateDatabase("xid_menu",MODE_PRIVATE,null);
                    // Each confirmed press inserts another row with privacy set to ok, leaving
                    // gita null.
                    sd_temp.execSQL("CREATE TABLE if not exists privacycovid(privacy TEXT,gita TEXT)");
                    sd_temp.execSQL("insert into privacycovid(privacy) values(\"ok\")");
                    sd_temp.close();
                    // Because this screen finishes before CovidView starts, going back from
                    // CovidView does not return here.
                    finish();
                    Intent intent = new Intent(getApplicationContext(), CovidView.class);
                    startActivity(intent);
                } else {
                    toastshow("개인정보 수집이용에 동의 해주세요");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

 }
