/*
 * Confirmation screen opened after the server accepts a scan. onCreate wires the views and builds
 * a main-thread handler that cycles through 42 animation frames. onResume starts that loop, turns
 * the kun extra into a place label and an entry or exit message with the current time, and shades
 * a second label by whether today's covid row holds a temp_01 value. onPause and onDestroy drop
 * the pending frame so the loop stops, and the back key is ignored, leaving the OK button as the
 * way out.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CovidSuc extends Activity {
    Toast t;
    public Button okbtn;
    public TextView talktext,talktext2,ktext;
    static ImageView proimage;
    /**
     * Static, so the frame index survives between instances and a reopened screen continues the
     * cycle where the previous one stopped rather than at the first frame.
     */
    static int anicount = 0;
    /**
     * Holds the animation loop: each message with what 0 draws one frame and posts the next.
     */
    Handler anihandlera;


    public void toastshow(String msg) {
        if (t == null) {
            t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            t.setText(msg);
        }
        t.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.covidsuc);
        okbtn = (Button) findViewById(R.id.okbtn);
        talktext = (TextView) findViewById(R.id.talktext);
        talktext2 = (TextView) findViewById(R.id.talktext2);
        ktext = (TextView) findViewById(R.id.ktext);
        proimage = (ImageView) findViewById(R.id.proimage);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Bound to the main looper so setImageBitmap below runs on the UI thread.
        anihandlera = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bitmap imageBitmap = null;
                // anicount 0 to 41 picks covid_1 to covid_42; the wrap below keeps the index in
                // that range, so the default branch is not reached.
                switch (anicount) {
                    case 0 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_1); break;
                    case 1 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_2); break;
                    case 2 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_3); break;
                    case 3 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_4); break;
                    case 4 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_5); break;
                    case 5 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_6); break;
                    case 6 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_7); break;
                    case 7 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_8); break;
                    case 8 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_9); break;
                    case 9 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_10); break;
                    case 10 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_11); break;
                    case 11 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_12); break;
                    case 12 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_13); break;
                    case 13 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_14); break;
                    case 14 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_15); break;
                    case 15 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_16); break;
                    case 16 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_17); break;
                    case 17 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_18); break;
                    case 18 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_19); break;
                    case 19 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_20); break;
                    case 20 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_21); break;
                    case 21 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_22); break;
                    case 22 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_23); break;
                    case 23 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_24); break;
                    case 24 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_25); break;
                    case 25 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_26); break;
                    case 26 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_27); break;
                    case 27 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_28); break;
                    case 28 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_29); break;
                    case 29 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_30); break;
                    case 30 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_31); break;
                    case 31 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_32); break;
                    case 32 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_33); break;
                    case 33 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_34); break;
                    case 34 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_35); break;
                    case 35 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_36); break;
                    case 36 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_37); break;
                    case 37 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_38); break;
                    case 38 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_39); break;
                    case 39 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_40); break;
                    case 40 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_41); break;
                    case 41 : imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.covid_42); break;
                    default: break;
                }
                // After the last frame the counter goes from 41 to 42, which is over the limit and
                // resets to 0, so the 42 frames repeat.
                anicount += 1;
                if (anicount > 41) {
                    anicount = 0;
                }
                proimage.setImageBitmap(imageBitmap);
                // Each frame schedules the next one 90 ms later, so one pass through all 42 frames
                // takes about 3780 ms.
                anihandlera.sendEmptyMessageDelayed(0, 90);
            }
        };
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        anihandlera.removeMessages(0);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending message ends the loop, since each frame is posted only by the one
        // before it; onResume starts a single new chain.
        anihandlera.removeMessages(0);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Time text for the message, with Korean year, month and day markers and 24-hour hours.
        SimpleDateFormat s = new SimpleDateFormat("yyyy년 MM월 dd일 HH:mm:ss", Locale.KOREA);
        long ss = System.currentTimeMillis();
        String s2 = s.format(new Date(ss));
        // The first frame is drawn 50 ms after each resume.
        anihandlera.sendEmptyMessageDelayed(0, 50);
        Bundle extras = getIntent().getExtras();
        // Without extras only the animation runs and the labels keep their layout text.
        if (extras != null) {
            String kun = extras.getString("kun");
            String inoutvalue = "IN";
            String b_cd = "";String b_nm = "";String c_nm = "";
            // Needs more than three caret fields, which any code accepted by
            // CovidScaner.readBarcode has. For "B01^Hall^Room 2^OUT" the label reads "Hall Room 2"
            // and the exit message shows; any other text fills all three fields with itself, so
            // the label shows it twice and the entry message is used.
            String array[] = kun.split("\\^");
            if(array.length>3){
                b_cd = array[0];
                b_nm = array[1];
                c_nm = array[2];
                inoutvalue = array[3];
            }
            else{
                b_cd = kun;
                b_nm = kun;
                c_nm = kun;
            }
            ktext.setText(b_nm+" "+c_nm);
            // Only the exact direction text OUT selects the exit message; any other fourth field
            // gets the entry message.
            if (inoutvalue.equals("OUT"))
                talktext.setText(s2 + "\n퇴실이 완료되었습니다.");
            else
                talktext.setText(s2 + "\n출입이 완료되었습니다.");

            SQLiteDatabase covid_db = openOrCreateDatabase("xid_menu",MODE_PRIVATE,null);
            covid_db.execSQL("create table if not exists covid(sun INTEGER PRIMARY KEY AUTOINCREMENT,cdate TEXT,ctime TEXT,ex_num1 TEXT,ex_num2 TEXT,ex_num3 TEXT,ex_num4 TEXT,ex_num5 TEXT,ex_num6 TEXT,ex_num7 TEXT,ex_num8 TEXT,ex_num9 TEXT,ex_num10 TEXT,temp_01 TEXT,temp_02 TEXT);");
            long bb = System.currentTimeMillis();
            Date longtime = new Date(bb);
            SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            SimpleDateFormat s3 = new SimpleDateFormat("HHmmss", Locale.KOREA);
            SimpleDateFormat s4 = new SimpleDateFormat("HH", Locale.KOREA);
            String todaystring = s1.format(longtime);
            String timestring = s3.format(longtime);
            int tt=Integer.parseInt(s4.format(longtime));
            Cursor cc2;

            // Only the first row for today is read. A temp_01 that is neither "-1" nor empty turns
            // talktext2 dark grey, while no row or an unset value leaves it light grey.
            cc2 = covid_db.rawQuery("select temp_01 from covid where cdate='" + todaystring + "'", null);
            cc2.moveToFirst();
            if (cc2.getCount() != 0) {
                if(!cc2.getString(0).equals("-1")&&!cc2.getString(0).equals(""))
                    talktext2.setTextColor(Color.parseColor("#353534"));
                else
                    talktext2.setTextColor(Color.parseColor("#d0d0d0"));
            }else
                talktext2.setTextColor(Color.parseColor("#d0d0d0"));
            cc2.close();
            covid_db.close();

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    /**
     * An empty override swallows the back key, so only okbtn closes this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
