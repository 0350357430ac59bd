/*
 * Shows a five-question yes/no form, saves the answers and a typed temperature as one row per day
 * in the local covid SQLite table, and posts that row to a server when any answer is yes. onCreate
 * resets the static chk1..chk5 answers to -1, wires every button, then calls getqstn, which fills
 * the question and answer labels from a server reply in the device language. The send button
 * writes today's row before sendmessage reads it back, so the save must stay ahead of the send.
 * When all five answers are no, nothing is posted: CovidScaner is opened and this screen closes.
 * Both network callbacks can also close the screen.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CovidView extends Activity {
    /**
     * Answer state per question: -1 means unanswered, 1 means the yes button was pressed, 2 the no
     * button. These fields are static, so they are shared across instances and outlive a closed
     * screen, which is why onCreate resets them.
     */
    static int chk1 = -1, chk2 = -1, chk3 = -1, chk4 = -1, chk5 = -1;
    Button backbutton, sendbtn;
    TextView q1, q2, q3, q4, q5, q9;
    Button yes1btn, no1btn, yes2btn, no2btn, yes3btn, no3btn, yes4btn, no4btn, yes5btn, no5btn;
    EditText tempedit;
    /**
     * Assigned in sendmessage before the request goes out, and then used in that request's
     * response callback to turn the reply body into JSON text.
     */
    kisa shinc;
    /**
     * One Toast is reused so that a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    Toast t = null;

    /**
     * The first call creates the toast and later calls only change its text. It is then centred on
     * screen, shifted 100 pixels down, and shown.
     */
    public void toastshow(String s) {
        if (t == null) {
            t = Toast.makeText(this, s, Toast.LENGTH_SHORT);
        } else {
            t.setText(s);
        }
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 100);
        t.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.covidview);

        backbutton = (Button) findViewById(R.id.backbutton);
        sendbtn = (Button) findViewById(R.id.sendbtn);
        yes1btn = (Button) findViewById(R.id.yes1btn);
        no1btn = (Button) findViewById(R.id.no1btn);

        yes2btn = (Button) findViewById(R.id.yes2btn);
        no2btn = (Button) findViewById(R.id.no2btn);
        yes3btn = (Button) findViewById(R.id.yes3btn);
        no3btn = (Button) findViewById(R.id.no3btn);
        yes4btn = (Button) findViewById(R.id.yes4btn);
        no4btn = (Button) findViewById(R.id.no4btn);
        yes5btn = (Button) findViewById(R.id.yes5btn);
        no5btn = (Button) findViewById(R.id.no5btn);
        tempedit = (EditText) findViewById(R.id.temp);

        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        q1 = (TextView) findViewById(R.id.q1);
        q2 = (TextView) findViewById(R.id.q2);
        q3 = (TextView) findViewById(R.id.q3);
        q4 = (TextView) findViewById(R.id.q4);
        q5 = (TextView) findViewById(R.id.q5);
        q9 = (TextView) findViewById(R.id.q9);

        // Reset on every create because the static answers would otherwise keep the previous
        // screen's choices and let the send check pass without input.
        chk1 = -1;
        chk2 = -1;
        chk3 = -1;
        chk4 = -1;
        chk5 = -1;
        //1문항
        yes1btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records yes (1), puts the yes button in its on state and the no button in its
                // off state, and gives each its own text colour. The nine listeners below repeat
                // this pattern for their own question, with no storing 2.
                chk1 = 1;
                yes1btn.setBackgroundResource(R.drawable.covid_yes_on);
                no1btn.setBackgroundResource(R.drawable.covid_no_off);
                yes1btn.setTextColor(Color.parseColor("#1caad8"));
                no1btn.setTextColor(Color.parseColor("#d0d0d0"));

            }
        });
        no1btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk1 = 2;
                yes1btn.setBackgroundResource(R.drawable.covid_yes_off);
                no1btn.setBackgroundResource(R.drawable.covid_no_on);
                no1btn.setTextColor(Color.parseColor("#1caad8"));
                yes1btn.setTextColor(Color.parseColor("#d0d0d0"));
            }
        });
        //2문항
        yes2btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk2 = 1;
                yes2btn.setBackgroundResource(R.drawable.covid_yes_on);
                no2btn.setBackgroundResource(R.drawable.covid_no_off);
                yes2btn.setTextColor(Color.parseColor("#1caad8"));
                no2btn.setTextColor(Color.parseColor("#d0d0d0"));
            }
        });
        no2btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk2 = 2;
                yes2btn.setBackgroundResource(R.drawable.covid_yes_off);
                no2btn.setBackgroundResource(R.drawable.covid_no_on);
                no2btn.setTextColor(Color.parseColor("#1caad8"));
                yes2btn.setTextColor(Color.parseColor("#d0d0d0"));
            }
        });
        //3
        yes3btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk3 = 1;
                yes3btn.setBackgroundResource(R.drawable.covid_yes_on);
                no3btn.setBackgroundResource(R.drawable.covid_no_off);
                yes3btn.setTextColor(Color.parseColor("#1caad8"));
                no3btn.setTextColor(Color.parseColor("#d0d0d0"));
            }
        });
        no3btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk3 = 2;
                yes3btn.setBackgroundResource(R.drawable.covid_yes_off);
                no3btn.setBackgroundResource(R.drawable.covid_no_on);
                no3btn.setTextColor(Color.parseColor("#1caad8"));
                yes3btn.setTextColor(Color.parseColor("#d0d0d0"));
            }
        });
        //4
        yes4btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk4 = 1;
                yes4btn.setBackgroundResource(R.drawable.covid_yes_on);
                no4btn.setBackgroundResource(R.drawable.covid_no_off);
                yes4btn.setTextColor(Color.parseColor("#1caad8"));
                no4btn.setTextColor(Color.parseColor("#d0d0d0"));
            }
        });
        no4btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk4 = 2;
                yes4btn.setBackgroundResource(R.drawable.covid_yes_off);
                no4btn.setBackgroundResource(R.drawable.covid_no_on);
                no4btn.setTextColor(Color.parseColor("#1caad8"));
                yes4btn.setTextColor(Color.parseColor("#d0d0d0"));

            }
        });
        //5
        yes5btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk5 = 1;
                yes5btn.setBackgroundResource(R.drawable.covid_yes_on);
                no5btn.setBackgroundResource(R.drawable.covid_no_off);
                yes5btn.setTextColor(Color.parseColor("#1caad8"));
                no5btn.setTextColor(Color.parseColor("#d0d0d0"));
            }
        });
        no5btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chk5 = 2;
                yes5btn.setBackgroundResource(R.drawable.covid_yes_off);
                no5btn.setBackgroundResource(R.drawable.covid_no_on);
                no5btn.setTextColor(Color.parseColor("#1caad8"));
                yes5btn.setTextColor(Color.parseColor("#d0d0d0"));
            }
        });
        //실행하는부분 부분
        sendbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any -1 means a question was never answered, so nothing is saved or sent until
                // all five are set.
                if (chk1 == -1 || chk2 == -1 || chk3 == -1 || chk4 == -1 || chk5 == -1) {
                    toastshow("모든 항목에 답해 주세요");
                } else {
                    String ctime = "0";

                    SimpleDateFormat hh1 = new SimpleDateFormat("HH", Locale.KOREA);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss", Locale.KOREA);

                    long mNow = System.currentTimeMillis();
                    java.util.Date mReDate = new Date(mNow);
                    // ctime is "0" for hours 0 to 11 and "1" from 12 on. For example, a send at
                    // 09:30 gives "0" and one at 14:05 gives "1".
                    if (Integer.parseInt(hh1.format(mReDate)) < 12) ctime = "0";
                    else ctime = "1";

                    // cdate is the eight-digit yyyyMMdd form of the current date, and it is the
                    // key that both the update check and sendmessage look up.
                    String cdate = sdf1.format(mReDate);
                    String rollout = sdf2.format(mReDate);

                    //db저장
                    SQLiteDatabase sampleDB = null;
                    sampleDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                    // Creates the table on first use with ten answer slots and two temperature
                    // columns. sendmessage issues the same statement, so either one can run first.
                    sampleDB.execSQL("create table if not exists covid(sun INTEGER PRIMARY KEY AUTOINCREMENT,cdate TEXT,ctime TEXT,ex_num1 TEXT,ex_num2 TEXT,ex_num3 TEXT,ex_num4 TEXT,ex_num5 TEXT" +
                            ",ex_num6 TEXT,ex_num7 TEXT,ex_num8 TEXT,ex_num9 TEXT,ex_num10 TEXT,temp_01 TEXT,temp_02 TEXT" +
                            ");");
                    String temp = tempedit.getText().toString();
                    // If a row for today exists it is overwritten with the latest answers;
                    // otherwise a new row is inserted. The temperature goes in as a bound ?
                    // argument, while the other values are joined into the SQL text.
                    String dd1 = "select * from covid where cdate='" + cdate + "'";
                    Cursor r1 = sampleDB.rawQuery(dd1, null);
                    r1.moveToFirst();

                    if (r1.getCount() > 0) {
                        // The update leaves ctime as it was first stored and changes every row
                        // that has today's cdate. Slots 6 to 10 are always set to '-1'.
                        String sql = "update covid set ex_num1='" + Integer.toString(chk1) + "',ex_num2='" + Integer.toString(chk2) + "',ex_num3='" + Integer.toString(chk3) + "',ex_num4='" + Integer.toString(chk4) + "',ex_num5='" + Integer.toString(chk5)
                                + "',ex_num6='-1',ex_num7='-1',ex_num8='-1',ex_num9='-1',ex_num10='-1',temp_01=? where cdate='" + cdate + "'";
                        Log.e("updatesql", sql);
                        sampleDB.execSQL(sql, new Object[]{temp});
                    } else {
                        // The insert fills the five answers, '-1' for the unused slots, and the
                        // temperature. temp_02 is left empty.
                        String sql = "insert into covid(cdate,ctime,ex_num1,ex_num2,ex_num3,ex_num4,ex_num5" +
                                ",ex_num6,ex_num7,ex_num8,ex_num9,ex_num10,temp_01) values(" +
                                "'" + cdate + "','" + ctime + "','" + Integer.toString(chk1) + "','" + Integer.toString(chk2) + "'" +
                                ",'" + Integer.toString(chk3) + "','" + Integer.toString(chk4) + "','" + Integer.toString(chk5) + "'" +
                                ",'-1','-1','-1','-1','-1',?);";
                        Log.e("insertsql", sql);
                        sampleDB.execSQL(sql, new Object[]{temp});
                    }
                    // Both handles are closed before sendmessage or the next activity runs, and
                    // sendmessage then reopens the database for itself.
                    r1.close();
                    sampleDB.close();

                    // A yes on any question leads to the server post; all no answers open
                    // CovidScaner instead and close this screen without posting.
                    if (chk1 == 1 || chk2 == 1 || chk3 == 1 || chk4 == 1 || chk5 == 1) {
                        sendmessage();
                    } else {
                        Intent i = new Intent(getApplicationContext(), CovidScaner.class);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });

        // Runs after the listeners are set. Its reply arrives asynchronously, so until then the
        // labels show whatever the layout defines.
        getqstn();
    } // onCreate함수 닫기


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts with no parameters to the gatedataurl resource with a 25-second timeout. On failure it
     * shows a message and closes the screen; on success it relabels the five questions and ten
     * answer buttons.
     */
    public void getqstn() {
        AsyncHttpClient client = new AsyncHttpClient();

        client.setTimeout(25000);
        client.post(getString(R.string.gatedataurl), null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                toastshow(getText(R.string.all_message1).toString());
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String msg = "";
                if (responseBody != null) {
                    msg = new String(responseBody);
                }
                // An empty body shows the message but still reaches the parse, which then throws a
                // JSONException that is silently caught, so the labels stay unchanged.
                if (msg.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                Log.e("aa", msg);
                String sslan = getResources().getConfiguration().locale.getLanguage();
                Log.e("sslan", sslan);
                try {
                    JSONObject json = new JSONObject(msg);
                    JSONObject data = null;
                    // The language code "zh" or "cn" selects the CN block, "ko" selects KR, and
                    // any other language selects EN. A missing block throws and is caught below.
                    if (sslan.equals("zh") || sslan.equals("cn")) {
                        data = json.getJSONObject("CN");
                    } else {
                        if (sslan.equals("ko")) {
                            data = json.getJSONObject("KR");
                        } else {
                            data = json.getJSONObject("EN");
                        }
                    }

                    if (data != null) {
                        Log.e("111", "111");
                        // Expects at least five question strings and five example pairs, where
                        // pair i holds the yes label at index 0 and the no label at index 1. If an
                        // entry is missing, the labels set before it stay and the rest keep their
                        // old text.
                        JSONArray questions = data.getJSONArray("questions");
                        JSONArray examples = data.getJSONArray("examples");
                        Log.e("FF", questions.getString(0));
                        q1.setText(questions.getString(0));
                        q2.setText(questions.getString(1));
                        q3.setText(questions.getString(2));
                        q4.setText(questions.getString(3));
                        q5.setText(questions.getString(4));
                        yes1btn.setText(examples.getJSONArray(0).getString(0));
                        yes2btn.setText(examples.getJSONArray(1).getString(0));
                        yes3btn.setText(examples.getJSONArray(2).getString(0));
                        yes4btn.setText(examples.getJSONArray(3).getString(0));
                        yes5btn.setText(examples.getJSONArray(4).getString(0));
                        no1btn.setText(examples.getJSONArray(0).getString(1));
                        no2btn.setText(examples.getJSONArray(1).getString(1));
                        no3btn.setText(examples.getJSONArray(2).getString(1));
                        no4btn.setText(examples.getJSONArray(3).getString(1));
                        no5btn.setText(examples.getJSONArray(4).getString(1));
                    }
                } catch (JSONException e1) {
                }
            }
        });
    }

    /**
     * Gathers identity fields, reads today's covid row written by the send button, builds a JSON
     * object, and posts it after running its text through shinc.sencrypt. The screen closes on a
     * network failure or when the decoded reply carries xmsg "Ok".
     */
    public void sendmessage() {
        SQLiteDatabase sampleDB = null;
        sampleDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        sampleDB.execSQL("create table if not exists covid(sun INTEGER PRIMARY KEY AUTOINCREMENT,cdate TEXT,ctime TEXT,ex_num1 TEXT,ex_num2 TEXT,ex_num3 TEXT,ex_num4 TEXT,ex_num5 TEXT" +
                ",ex_num6 TEXT,ex_num7 TEXT,ex_num8 TEXT,ex_num9 TEXT,ex_num10 TEXT,temp_01 TEXT,temp_02 TEXT" +
                ");");
        // Creating covid_log if it is absent lets the select below run on a fresh install. An
        // empty table leaves xidid and xidname from Xidstory_main and the other fields empty.
        sampleDB.execSQL("create table if not exists covid_log(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "xid_id TEXT,xid_name TEXT,organization_code TEXT,organization_name TEXT,org_gubun TEXT,phone_num TEXT" +
                ");");
        long mNow = System.currentTimeMillis();
        java.util.Date mReDate = new Date(mNow);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        SimpleDateFormat sdf3 = new SimpleDateFormat("HHmmss", Locale.KOREA);
        String cdate = sdf2.format(mReDate);
        String rollout = sdf3.format(mReDate);
        SimpleDateFormat hh1 = new SimpleDateFormat("HH", Locale.KOREA);
        // mmsec and rollout are computed here, but nothing below reads them.
        int mmsec = Integer.parseInt(hh1.format(mReDate));
        String xidid = Xidstory_main.xidid;
        String xidname = Xidstory_main.xidname;
        String organization_code = "";
        String organization_name = "";
        String org_gubun = "";
        String phone = "";

        //db에서 학번을 읽어와서 보낸다
        String sql = "select * from covid_log";
        Cursor recordSet = sampleDB.rawQuery(sql, null);
        recordSet.moveToFirst();


        // Only the first covid_log row is read. Indexes 1 to 6 follow the column order of the
        // create statement, since index 0 is sun.
        if (recordSet.getCount() != 0) {
            xidid = recordSet.getString(1);
            xidname = recordSet.getString(2);
            organization_code = recordSet.getString(3);
            organization_name = recordSet.getString(4);
            org_gubun = recordSet.getString(5);
            phone = recordSet.getString(6);
        }
        recordSet.close();

        shinc = new kisa();

        // This reads the row the send button saved a moment earlier for the same cdate. If the
        // date changes between the two calls, no row matches and only the identity fields are
        // sent.
        String ddd = "select * from covid where cdate='" + cdate + "'";
        recordSet = sampleDB.rawQuery(ddd, null);
        recordSet.moveToFirst();

        //db에서 내용을 읽어와서 보낸다.

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sugang_student_id", xidid);
            jsonObject.put("sugang_student_name", xidname);
            jsonObject.put("department_code", organization_code);
            jsonObject.put("department_name", organization_name);
            jsonObject.put("org_gubun", org_gubun);

            jsonObject.put("phone", phone);
            // b_cd, b_nm and in_out are fixed values, the same on every send from this screen.
            jsonObject.put("b_cd", "QUESTIONNAIRE_CHECK");
            jsonObject.put("b_nm", "QUESTIONNAIRE_CHECK");


            jsonObject.put("in_out", "IN");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Columns 3 to 12 are ex_num1 to ex_num10 and map to qstn_01 to qstn_10 as strings such as
        // "1" or "2". Slots holding '-1' are skipped, so rows saved here send only qstn_01 to
        // qstn_05.
        if (recordSet.getCount() != 0) {
            try {
                if (!recordSet.getString(3).equals("-1")) {
                    jsonObject.put("qstn_01", recordSet.getString(3));
                }
                if (!recordSet.getString(4).equals("-1")) {
                    jsonObject.put("qstn_02", recordSet.getString(4));
                }
                if (!recordSet.getString(5).equals("-1")) {
                    jsonObject.put("qstn_03", recordSet.getString(5));
                }
                if (!recordSet.getString(6).equals("-1")) {
                    jsonObject.put("qstn_04", recordSet.getString(6));
                }
                if (!recordSet.getString(7).equals("-1")) {
                    jsonObject.put("qstn_05", recordSet.getString(7));
                }
                if (!recordSet.getString(8).equals("-1")) {
                    jsonObject.put("qstn_06", recordSet.getString(8));
                }
                if (!recordSet.getString(9).equals("-1")) {
                    jsonObject.put("qstn_07", recordSet.getString(9));
                }
                if (!recordSet.getString(10).equals("-1")) {
                    jsonObject.put("qstn_08", recordSet.getString(10));
                }
                if (!recordSet.getString(11).equals("-1")) {
                    jsonObject.put("qstn_09", recordSet.getString(11));
                }
                if (!recordSet.getString(12).equals("-1")) {
                    jsonObject.put("qstn_10", recordSet.getString(12));
                }
                // The temperature is sent only when it is neither '-1' nor empty, so a blank field
                // leaves temp_01 out of the JSON.
                if (!recordSet.getString(13).equals("-1") && !recordSet.getString(13).equals("")) {
                    jsonObject.put("temp_01", recordSet.getString(13));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        recordSet.close();
        sampleDB.close();

        // The endpoint path is appended directly to the rollserverurl resource, so that resource
        // must end with a separator.
        String url = getResources().getString(R.string.rollserverurl) + "e_p_new/en_m_building_in_out_ex";
        RequestParams params = new RequestParams();

        Log.e("보낸값", jsonObject.toString());
        String modifiedurl = "";
        try {
            // If sencrypt throws UnsupportedEncodingException, the key parameter is posted as an
            // empty string.
            modifiedurl = shinc.sencrypt(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("key", modifiedurl);

        AsyncHttpClient client = new AsyncHttpClient();

        // http param 설정
        client.setTimeout(25000);

        // Same 25-second timeout. A failure shows a message and closes the screen even though the
        // answers stay saved locally.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                toastshow(getText(R.string.all_message1).toString());
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String msg = "";

                if (responseBody != null) {
                    try {
                        // The reply text goes through shinc.sdecrypt. A null body or an encoding
                        // error leaves msg empty, which shows the message and then fails parsing
                        // silently.
                        msg = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                }
                if (msg.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                Log.e("aa", msg);
                String xmsg = "";
                try {
                    // The screen closes only when xidedu.xmsg equals "Ok" exactly. Any other
                    // reply, or a parse error, leaves it open with no further feedback.
                    JSONObject json = new JSONObject(msg);
                    JSONObject data = json.getJSONObject("xidedu");
                    xmsg = data.getString("xmsg").toString();
                    if (xmsg.equals("Ok")) {
                        finish();
                    }
                } catch (JSONException e) {
                }
            }
        });
    }
}
