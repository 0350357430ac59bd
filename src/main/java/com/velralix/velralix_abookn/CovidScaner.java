/*
 * Scans QR codes with a continuously decoding camera view and reports each accepted scan to a
 * server. readBarcode filters the frames, keeps the code in sbcode and pauses the camera. send
 * then builds a JSON record from the stored profile row, today's answers in the local covid table
 * and the caret-separated QR fields, encrypts it with kisa and posts it. The reply handler shares
 * chkhk and the camera with readBarcode: a refused reply clears the flag and resumes scanning, an
 * accepted one opens CovidSuc and finishes, and a network failure finishes.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CovidScaner extends Activity {
    /**
     * Assigned a new instance in each send call; the reply callback reads this field to decrypt,
     * so it uses whichever instance the latest send created.
     */
    kisa shinc;
    public String inout = "IN";
    /**
     * Last scanned text: readBarcode sets it, send splits it into fields, and an accepted reply
     * passes it to CovidSuc as the kun extra.
     */
    public String sbcode ="";
    /**
     * Set to 1 by the first well-formed code, so later frames from continuous decoding are
     * ignored. A refused or unreadable reply sets it back to 0 so the next scan is sent.
     */
    public int chkhk=0;
    private DecoratedBarcodeView barcodeScannerView;
    /**
     * Ties the scanner view to this activity; the lifecycle overrides below forward to it so the
     * camera follows the activity's pause and resume.
     */
    private CaptureManager capture;
    public Button inbtn, outbtn;
    public LinearLayout linebottom;
    /**
     * One Toast is reused, so a new message replaces the text on screen instead of stacking
     * another toast.
     */
    Toast t = null;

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

        setContentView(R.layout.covidscaner);
        inbtn = (Button) findViewById(R.id.inbtn);
        outbtn = (Button) findViewById(R.id.outbtn);
        linebottom = (LinearLayout) findViewById(R.id.linebottom);

        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.dbvBarcode);
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        // Every decoded frame, including repeats of the same code, arrives here as text, so all
        // filtering happens in readBarcode.
        barcodeScannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                readBarcode(result.toString());
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        // Both buttons send the stored sbcode without scanning again; before any scan it is the
        // empty string, which send treats as a code with no caret.
        inbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        outbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        // The bar holding these buttons starts hidden, and nothing in this class makes it visible
        // again.
        linebottom.setVisibility(View.GONE);
    }

    /**
     * Destroying the manager with the activity releases the camera it opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    /**
     * Accepts only text that splits into exactly four caret fields after any U+FEFF byte-order
     * mark is removed. For example "B01^Hall^Room 2^IN" gives four fields and is sent, while
     * "B01^Hall" gives two and only shows the format toast, with the camera still decoding.
     */
    public void readBarcode(String sbc) {
        sbcode = sbc.replace("\ufeff","");
        String array[] = sbcode.split("\\^");
        Log.e("asdlfka",Integer.toString(array.length));
        if(array.length==4){
            if(chkhk==1)
                return;
            else
                chkhk = 1;
        }
        else{
            toastshow("형식에 맞지 않는 QR입니다.");
            return;
        }
        // sbcode gets the raw text back, byte-order mark included; send strips it again before
        // splitting, and this raw form is what goes to CovidSuc.
        sbcode = sbc;
        // Stops further frames while the request is out; the reply handler resumes the camera only
        // after a refusal.
        capture.onPause();
        send();
    }

    /**
     * Reads all local data first and closes the database before posting, so the asynchronous part
     * works only on the strings gathered here. It needs sbcode set beforehand, though an empty one
     * still produces a request.
     */
    public void send() {
        // Same table definition as CovidSuc, so either screen can create it; when the table
        // already exists the statement does nothing.
        SQLiteDatabase covid_db = openOrCreateDatabase("xid_menu",MODE_PRIVATE,null);
        covid_db.execSQL("create table if not exists covid(sun INTEGER PRIMARY KEY AUTOINCREMENT,cdate TEXT,ctime TEXT,ex_num1 TEXT,ex_num2 TEXT,ex_num3 TEXT,ex_num4 TEXT,ex_num5 TEXT,ex_num6 TEXT,ex_num7 TEXT,ex_num8 TEXT,ex_num9 TEXT,ex_num10 TEXT,temp_01 TEXT,temp_02 TEXT);");
        long ss = System.currentTimeMillis();
        Date longtime = new Date(ss);
        SimpleDateFormat s1 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        SimpleDateFormat s2 = new SimpleDateFormat("HHmmss", Locale.KOREA);
        // The yyyyMMdd string is the cdate key that picks today's answers further down.
        String todaystring = s1.format(longtime);
        String timestring = s2.format(longtime);

        // Only the first covid_log row is read, and columns 1 to 6 are taken by position as the
        // profile fields; with no rows every profile field is sent as an empty string.
        Cursor com = covid_db.rawQuery("select * from covid_log", null);
        com.moveToFirst();
        String sugang_student_id= "";
        String sugang_student_name= "";
        String department_code= "";
        String department_name= "";
        String org_gubun= "";
        String phone= "";

        if(com.getCount()!=0){
            sugang_student_id = com.getString(1);
            sugang_student_name = com.getString(2);
            department_code = com.getString(3);
            department_name = com.getString(4);
            org_gubun = com.getString(5);
            phone = com.getString(6);

        }
        com.close();
        shinc = new kisa();

        Cursor cc2;
        // Today's row is matched on cdate; if several rows share the date, moveToFirst means only
        // the first is used.
        cc2 = covid_db.rawQuery("select * from covid where cdate='" + todaystring + "'", null);
        cc2.moveToFirst();

        JSONObject json = new JSONObject();
        String b_cd ="";String b_nm ="";String c_nm ="";
        sbcode = sbcode.replace("\ufeff","");
        String array[] = sbcode.split("\\^");
        String inoutkind = "IN";
        // More than two fields are read as building code, building name, place name and direction,
        // so "B01^Hall^Room 2^OUT" posts in_out OUT. A code without a caret fills b_cd, b_nm and
        // c_nm with the whole text and keeps in_out IN.
        if(array.length>2){
            b_cd = array[0];
            b_nm = array[1];
            c_nm = array[2];
            inoutkind = array[3];
        }
        else{
            b_cd = sbcode;
            b_nm = sbcode;
            c_nm = sbcode;
        }
        try {
            json.put("sugang_student_id",sugang_student_id);
            json.put("sugang_student_name",sugang_student_name);
            json.put("department_code",department_code);
            json.put("department_name",department_name);
            json.put("org_gubun",org_gubun);
            json.put("phone",phone);
            json.put("b_cd",b_cd);
            json.put("b_nm",b_nm);
            json.put("c_nm",c_nm);
            json.put("in_out",inoutkind);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Columns 3 to 12 map in order to qstn_01 to qstn_10, and column 13 maps to temp_01. A
        // stored "-1" leaves that key out of the JSON, and an empty temp_01 is left out as well.
        // Without a row for today, no answer keys are sent at all.
        if (cc2.getCount() != 0) {
            try {
                if (!cc2.getString(3).equals("-1"))
                    json.put("qstn_01",cc2.getString(3));
                if (!cc2.getString(4).equals("-1"))
                    json.put("qstn_02",cc2.getString(4));
                if (!cc2.getString(5).equals("-1"))
                    json.put("qstn_03",cc2.getString(5));
                if (!cc2.getString(6).equals("-1"))
                    json.put("qstn_04",cc2.getString(6));
                if (!cc2.getString(7).equals("-1"))
                    json.put("qstn_05",cc2.getString(7));
                if (!cc2.getString(8).equals("-1"))
                    json.put("qstn_06",cc2.getString(8));
                if (!cc2.getString(9).equals("-1"))
                    json.put("qstn_07",cc2.getString(9));
                if (!cc2.getString(10).equals("-1"))
                    json.put("qstn_08",cc2.getString(10));
                if (!cc2.getString(11).equals("-1"))
                    json.put("qstn_09",cc2.getString(11));
                if (!cc2.getString(12).equals("-1"))
                    json.put("qstn_10",cc2.getString(12));
                if (!cc2.getString(13).equals("-1")&&!cc2.getString(13).equals(""))
                    json.put("temp_01",cc2.getString(13));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cc2.close();
        covid_db.close();

        String toServer = getResources().getString(R.string.rollserverurl)+ "e_p_new/en_m_building_in_out_ex";

        RequestParams params = new RequestParams();
        // If encryption throws, the key parameter is posted as an empty string.
        String encryptdata = "";
        Log.e("보낸값", sbcode);
        try {
            encryptdata = shinc.sencrypt(json.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The whole JSON travels as one encrypted form field named key, and the client waits up to
        // 25000 ms before failing.
        params.put("key", encryptdata);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(25000);

        client.post(toServer, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body, or one that fails to decrypt, leaves response empty. The error
                // toast then shows, and the JSON parse below fails too, so the scanner is rearmed;
                // because the Toast is shared, the second toast call only replaces the same text.
                String response = "";
                if (responseBody != null) {
                    try {
                        response = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        response = "";
                    }
                }
                if (response.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                Log.e("aa", response);
                String xmsg = "";
                try {
                    // Only xidedu.xmsg equal to "Ok" opens CovidSuc with the scanned text. Any
                    // other reply or malformed JSON shows the error toast and scans again.
                    JSONObject jObject = new JSONObject(response);
                    JSONObject wosuk = jObject.getJSONObject("xidedu");
                    xmsg = wosuk.getString("xmsg").toString();
                    if (xmsg.equals("Ok")) {
                        Intent asdfasd = new Intent(getApplicationContext(), CovidSuc.class);
                        asdfasd.putExtra("kun",sbcode);
                        startActivity(asdfasd);
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                }
                toastshow(getText(R.string.all_message1).toString());
                chkhk = 0;
                capture.onResume();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport error or a non-success status lands here and closes the scanner
                // screen instead of resuming the camera as a refusal does.
                toastshow(getText(R.string.all_message1).toString());
                finish();
            }
        });

    }
}
