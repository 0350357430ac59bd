/*
 * Runs a consult home screen. On resume it logs into the consult server when the static session
 * fields are empty; otherwise it starts from the local SQLite database xid_menu. A successful
 * login leads to getconsultlist_today(1), which downloads a month of reserved consults into
 * sdlist_r; a usable cached list goes to getcatelist(0) instead, and category names end up in the
 * parallel static lists codelist and catelist. Successful list and category steps end in
 * sdmainstatus, which picks today's consult, sets the main button's mode in sdbtn and re-posts
 * itself every minute through a Handler. Outside those ticks it also calls sendalarm to rebuild
 * sdchktime and the AlarmManager alarms.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bsangdam_main extends Activity {
    /**
     * Dialog id for the one spinner this screen uses; showDialog, onCreateDialog and removeDialog
     * all key on it.
     */
    final int DEFAULT_PROGRESS_BAR = 1;

    /**
     * Read once, when the class is first loaded, from Xidstory_main.studentgubun, so a later
     * change there is not seen here. The value 2 keeps the reservation menu and the reserve form
     * of the main button; any other value hides them.
     */
    public static int sdgubun = Xidstory_main.studentgubun;
    /**
     * Set from the login reply: it holds B when the chosen HK_list entry has a bojik_check value
     * and J when its jido_cnt is not "0", each letter at most once, in the order first added.
     */
    public static String jidogubun = "";
    /**
     * Copies of HK_Y and HK_S from the HK_list entry with the largest HK_NUM in the last login
     * reply; empty until a login gets that far.
     */
    public static String hk_y = "";
    public static String hk_s = "";
    /**
     * An empty sdid or sdnm makes onResume log in again. sdid is sent as user_id with the consult
     * list and matched against cs_id and ct_id to find the user's role in a consult; sdnm goes
     * into the title.
     */
    public static String sdid = "";
    public static String sdnm = "";
    public static String sdalarm = "";
    /**
     * A null value makes onResume log in. Each request builds a new PersistentCookieStore on the
     * application context and stores it here, so cookies kept by the login travel with later
     * requests.
     */
    public static PersistentCookieStore sangdamcookiestore;
    LinearLayout sdrefresh;
    Handler sdtodaychk;
    /**
     * Mode of the main button, set by sdmainstatus: 0 opens the reservation screen, 1 shows the
     * not-yet-started toast, 2 enters the room of the consult in progress.
     */
    int sdbtn = 0, catechk;
    /**
     * adate and atime are today's yyyyMMdd and HHmmss as last set by sdmainstatus; sendalarm reads
     * adate, so it needs an earlier sdmainstatus call. cnum, rid, sname and cate describe the
     * consult that made sdbtn 2 and are handed to the room screen.
     */
    String adate, atime, cnum = "", rid = "", sname = "", cate = "";
    TextView sdmaintitle1, sdmaintitle2;
    TextView sdtoday112, sdtoday121, sdtoday122, sdtoday132;
    Button sdmainbtn;
    LinearLayout sdtoday1, sdtoday2;
    /**
     * Parallel lists: the name at index i of catelist belongs to the code at index i of codelist,
     * because both are filled in the same loop. getcatelist swaps both for empty lists before
     * refilling them.
     */
    public static ArrayList<String> catelist, codelist;
    kisa shinc;
    /**
     * Created by onCreateDialog; the response callbacks call dismiss on it directly, so it must
     * already exist when a request finishes.
     */
    ProgressDialog dlgProgress;
    /**
     * One Toast reused by toastshow, so a new message replaces the text on screen instead of
     * queuing behind it.
     */
    Toast t = null;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DEFAULT_PROGRESS_BAR:
                dlgProgress = new ProgressDialog(this);
                dlgProgress
                        .setMessage(getText(R.string.all_message3).toString());
                dlgProgress.setIndeterminate(true);
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlgProgress.setCancelable(true);

                return dlgProgress;

            default:
        }
        return super.onCreateDialog(id);
    }

    public void toastshow(String str) {
        // The first call creates the toast; later calls only change its text and show it again.
        if (t == null)
            t = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        else
            t.setText(str);
        t.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_main);

        shinc = new kisa();
        sdtoday1 = findViewById(R.id.sdtoday1);
        sdtoday2 = findViewById(R.id.sdtoday2);
        sdmaintitle1 = findViewById(R.id.sdmaintitle1);
        sdmaintitle2 = findViewById(R.id.sdmaintitle2);
        sdtoday121 = findViewById(R.id.sdtoday121);
        sdtoday112 = findViewById(R.id.sdtoday112);
        sdtoday122 = findViewById(R.id.sdtoday122);
        sdtoday132 = findViewById(R.id.sdtoday132);
        sdmainbtn = findViewById(R.id.sdmainbtn);
        sdrefresh = findViewById(R.id.sdrefresh);

        sdmainbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sdbtn 0: no consult is left today, so the button opens the reservation screen.
                if (sdbtn == 0) {
                    Intent i = new Intent(getApplicationContext(), Bsangdam_res.class);
                    startActivity(i);
                } else if (sdbtn == 1) {
                    toastshow("상담 시작시간 전 입니다.");
                } else if (sdbtn == 2) {
                    Intent i = new Intent(getApplicationContext(), Bsangdam_act.class);
                    i.putExtra("cnum", cnum);
                    i.putExtra("roomid", rid);
                    i.putExtra("title", cate + sname);
                    startActivity(i);
                }

            }
        });
        // Refresh goes straight to the server list (ref 1) and skips the cache check that onResume
        // does.
        sdrefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(DEFAULT_PROGRESS_BAR);
                getconsultlist_today(1);
            }
        });

        LinearLayout sdmainmenu1 = findViewById(R.id.sdmainmenu1);
        LinearLayout sdmainmenu2 = findViewById(R.id.sdmainmenu2);
        LinearLayout sdmainmenu3 = findViewById(R.id.sdmainmenu3);

        // The two list menus open the same list screen and are told apart by the gubun extra "1"
        // or "2".
        sdmainmenu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Bsangdam_list.class);
                i.putExtra("gubun", "1");
                startActivity(i);
            }
        });
        sdmainmenu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Bsangdam_list.class);
                i.putExtra("gubun", "2");
                startActivity(i);
            }
        });
        sdmainmenu3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Bsangdam_res.class);
                startActivity(i);
            }
        });
        // Only users with sdgubun 2 see the reservation menu.
        if (sdgubun != 2) {
            sdmainmenu3.setVisibility(View.GONE);
        }

        // Message 0 is the minute tick posted by sdmainstatus. The Handler is created on the main
        // thread, so handleMessage runs there and may touch views; sdmainstatus(0) re-reads the
        // local table without network, title update or alarms, and posts the next tick itself.
        sdtodaychk = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                sdmainstatus(0);

            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tick while the screen is not in front. It returns only when the resume chain
        // reaches sdmainstatus again; a failed request on that chain leaves it stopped.
        sdtodaychk.removeMessages(0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // These fields are static, so a session left by an earlier instance in the same process
        // skips the login. With a session in place, the local cache is checked first (ref 0) under
        // the spinner.
        if (sdid.equals("") || sdnm.equals("") || sangdamcookiestore == null) {
            sdlogin();
        } else {
            showDialog(DEFAULT_PROGRESS_BAR);
            getconsultlist_today(0);
        }
    }

    /**
     * Logs in with the account stored in xid_log2 and, on an OK reply, stores the session user,
     * updates the HK fields and fetches the consult list. Only the first row is read; with no rows
     * the Xidstory_main values already in memory are sent.
     */
    public void sdlogin() {
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", SQLiteDatabase.OPEN_READWRITE, null);
        Cursor c = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2", null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            // Columns are copied in the select's order: id, pass, name, reid and gubun.
            Xidstory_main.xidid = c.getString(0);
            Xidstory_main.xidpass = c.getString(1);
            Xidstory_main.xidname = c.getString(2);
            Xidstory_main.did = c.getString(3);
            Xidstory_main.USER_ID = c.getString(4);
        }
        c.close();
        db.close();

        // Each endpoint in this class is the bsangdamurl string resource plus a path suffix.
        final String url = getText(R.string.bsangdamurl).toString()
                + "b_login";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams param = new RequestParams();
        // Request body. receive joins the app's versionName, the device model and the OS release
        // with "-"; the mac_id, mac_name and tel_num fields go out empty.
        JSONObject json = new JSONObject();
        String version = "";

        try {

            json.put("userid",
                    Xidstory_main.xidid);
            json.put("usernm",
                    Xidstory_main.xidpass);
            json.put("role", "PRO");
            version = getApplicationContext().getPackageManager()
                    .getPackageInfo(
                            getApplicationContext().getPackageName(), 0).versionName;
            json.put("dvc_id", Xidstory_main.did);
            json.put("dvc_gb", "Android");
            json.put("receive", version + "-" + Build.MODEL + "-"
                    + Build.VERSION.RELEASE);
            json.put("mac_id", "");
            json.put("mac_name", "");
            json.put("tel_num", "");
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.e("jj", url);


        // Shown before posting; onFailure and the not-OK branch close it, while the OK branch
        // leaves it open for the list request to close.
        showDialog(DEFAULT_PROGRESS_BAR);
        String s = "";
        try {
            // The JSON text goes through shinc.sencrypt and travels as the single form field ikey;
            // if sencrypt throws, ikey is sent as an empty string.
            s = shinc.sencrypt(json.toString());
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        try {
            // Creating the store from the application context lets this request share the cookies
            // saved before. Assigning the static here also means later resumes find a store,
            // whatever the login reply turns out to be.
            sangdamcookiestore = new PersistentCookieStore(
                    getApplicationContext());
            client.setCookieStore(sangdamcookiestore);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        param.put("ikey", s);
        // Limits the connection and response wait to 25000 ms, about 25 seconds, before onFailure
        // runs.
        client.setTimeout(25000);
        client.post(url, param, new AsyncHttpResponseHandler() {
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.e("받은값zzzzz:", "ㅠㅠ");
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);

            }

            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                // Login replies are decoded with sdecryptutf; the other endpoints use sdecrypt. An
                // empty result shows a toast and then fails to parse, leaving t null so the
                // spinner is closed below.
                String s = "";
                if (responseBody != null) {
                    try {
                        s = shinc.sdecryptutf(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (s.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                JSONObject t = null;
                try {

                    Log.e("jj", "l=" + s);
                    t = new JSONObject(s);
                    String msg = t.getJSONObject("base").getString("msg")
                            .toString();
                    // Login compares msg with "OK" in capitals, while the list, category and
                    // streaming replies compare with "Ok"; equals is case-sensitive.
                    if (msg.equals("OK")) {
                        String SDID = t.getJSONObject("user")
                                .getString("userid"), SDNM = t.getJSONObject("user")
                                .getString("usernm");

                        // sduser is dropped and recreated, so it holds one row: this login's
                        // server id and name with the stored login id and password.
                        SQLiteDatabase db = openOrCreateDatabase("xid_menu",
                                SQLiteDatabase.OPEN_READWRITE, null);
                        db.execSQL("drop table if exists sduser;");
                        db.execSQL("create table if not exists sduser(sun INTEGER PRIMARY KEY AUTOINCREMENT,uid TEXT,uname TEXT,loginid TEXT,pass TEXT);");
                        String sql = "insert into sduser (uid,uname,loginid,pass) values(?,?,?,?);";
                        sdid = SDID;
                        sdnm = SDNM;
                        db.execSQL(sql, new Object[]{SDID, SDNM,
                                Xidstory_main.xidid, Xidstory_main.xidpass});
                        db.close();

                        // Picks the HK_list entry with the largest numeric HK_NUM: for "000003",
                        // "000010" and "000007", index 1 wins. Ties keep the earlier entry because
                        // the test is strict, and when no number exceeds 0 entry 0 is used. Each
                        // HK_NUM must parse as an int. An empty list makes getJSONObject(0) throw;
                        // the catch then skips the B and J update, though sdid and sdnm are
                        // already set.
                        JSONArray jr = t.getJSONObject("result")
                                .getJSONArray("HK_list");
                        // These locals shadow the static hk_y and hk_s, hence the class-qualified
                        // assignments below.
                        String bojik_check = "", jido_cnt = "", hk_num = "000000", hk_y = "", hk_s = "";
                        int hk_cur = 0;
                        for (int hkcnt = 0; hkcnt < jr.length(); hkcnt++) {
                            String HK_NUM = jr.getJSONObject(hkcnt).getString(
                                    "HK_NUM");

                            if (Integer.parseInt(hk_num) < Integer
                                    .parseInt(HK_NUM)) {
                                hk_num = HK_NUM;
                                hk_cur = hkcnt;
                            }
                        }
                        bojik_check = jr.getJSONObject(hk_cur).getString(
                                "bojik_check");
                        jido_cnt = jr.getJSONObject(hk_cur).getString(
                                "jido_cnt");
                        hk_y = jr.getJSONObject(hk_cur).getString(
                                "HK_Y");
                        hk_s = jr.getJSONObject(hk_cur).getString(
                                "HK_S");
                        Bsangdam_main.hk_y = hk_y;
                        Bsangdam_main.hk_s = hk_s;

                        // A JSON null comes back from getString as the text "null"; that text
                        // counts as no value, and B is then removed.
                        if (bojik_check != null
                                && !bojik_check.equals("null")) {
                            // Adds B once: "J" becomes "JB", and "JB" stays as it is.
                            jidogubun = jidogubun
                                    + (jidogubun.contains("B") ? "" : "B");

                        } else {
                            if (jidogubun.contains("B")) {
                                jidogubun = jidogubun.replace("B", "");
                            }
                        }

                        // The same rule for J with jido_cnt: "JB" with a count of "0" becomes "B".
                        if (!jido_cnt.equals("0")) {
                            jidogubun = jidogubun
                                    + (jidogubun.contains("J") ? "" : "J");

                        } else {
                            if (jidogubun.contains("J")) {
                                jidogubun = jidogubun.replace("J", "");
                            }
                        }

                    }

                } catch (JSONException e) {
                    Log.e("jj", "e=" + e);
                }
                // The consult list is fetched only after the server accepted the login, since a
                // list answered NoAuth logs in again. Any other reply only closes the progress.
                if (t != null && t.optJSONObject("base") != null
                        && t.optJSONObject("base").optString("msg").equals("OK")) {
                    getconsultlist_today(1);
                } else {
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                }
            }

        });
    }

    /**
     * ref 0 chooses between cache and server: a consult in sdlist_r still running or ahead today
     * means the stored list is used. ref 1 asks the server for a month of reservations and
     * rewrites sdlist_r. Other ref values do nothing and leave the spinner up.
     */
    public void getconsultlist_today(int ref) {
        Log.e("jj", "today refresh=" + ref);
        if (ref == 0) {
            SQLiteDatabase db = null;
            // These adate and atime are locals; they do not update the fields that sdmainstatus
            // and sendalarm read.
            long now = System.currentTimeMillis();
            Date date1 = new Date(now);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HHmmss", Locale.KOREA);
            String adate = simpleDateFormat.format(date1);
            String atime = simpleDateFormat2.format(date1);

            db = openOrCreateDatabase("xid_menu",
                    SQLiteDatabase.OPEN_READWRITE, null);
            // Makes sure the table exists before the query; when ref 1 has already built the wider
            // table, this leaves it as it is. The query uses only date, endtime and starttime,
            // which both forms have.
            db.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,cate TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");
            // Rows for today whose end is not behind the current time, compared as text. At
            // 14:20:05 atime is "142005": endtime "150000" qualifies and "140000" does not.
            String sql = "select * from sdlist_r where date='" + adate + "' and endtime>='" + atime + "'" + "order by starttime";
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            int cnt = c.getCount();
            c.close();
            db.close();
            // With such a row the cached list stands and only the categories are loaded, from the
            // local cache first. Without one the server is asked again, so a day with nothing left
            // always triggers a list download.
            if (cnt > 0) {
                getcatelist(0);
            } else {
                getconsultlist_today(1);
            }
        } else if (ref == 1) {
            final String url = getText(R.string.bsangdamurl).toString()
                    + "c_consult_list";

            RequestParams param = new RequestParams();
            JSONObject json = new JSONObject();

            try {
                SimpleDateFormat simpleDateFormat, simpleDateFormat2;

                // 현재 시간 가져오기
                long now = System.currentTimeMillis();
                Date date1 = new Date(now);
                Calendar cal = Calendar.getInstance();

                // 포멧 정의
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
                simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);

                // The window runs from today at 000000 to the same day of the next month at
                // 235959; Calendar.add clamps the day when the next month is shorter, so the 31st
                // moves to that month's last day.
                cal.setTime(date1);
                String s_date = simpleDateFormat.format(cal.getTime());
                cal.add(Calendar.MONTH, 1);
                String e_date = simpleDateFormat2.format(cal.getTime());

                // Asks for the consults reserved for sdid, which the login set.
                json.put("gubun", "RESERVED");
                json.put("user_id", sdid);
                json.put("s_date", s_date + "000000");
                json.put("e_date", e_date + "235959");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("jj", url);
            Log.e("jj", json.toString());

            String s = "";
            try {
                s = shinc.sencrypt(json.toString());
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            param.put("ikey", s);
            AsyncHttpClient client = new AsyncHttpClient();
            // Attaches the cookies kept from the login; a NoAuth reply is handled below by logging
            // in again.
            try {
                sangdamcookiestore = new PersistentCookieStore(
                        getApplicationContext());
                client.setCookieStore(sangdamcookiestore);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            client.setTimeout(25000);
            client.post(url, param, new AsyncHttpResponseHandler() {
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                    Log.e("jj", "fail");
                }

                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {

                    String s = "";
                    if (responseBody != null) {
                        try {
                            s = shinc.sdecrypt(new String(responseBody));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty reply shows a toast, fails to parse and reaches the spinner close
                    // at the end of this callback.
                    if (s.equals("")) {
                        toastshow("c - "
                                + getText(R.string.all_message1).toString());
                    }
                    JSONObject t = null;
                    try {
                        Log.e("jj", s);
                        t = new JSONObject(s);
                        String msg = t.getJSONObject("base").getString("msg")
                                .toString();
                        // Only an "Ok" reply rewrites sdlist_r; any other msg except NoAuth keeps
                        // the stored list.
                        if (msg.equals("Ok")) {
                            JSONArray jr = t.getJSONArray("result");

                            SQLiteDatabase db = openOrCreateDatabase("xid_menu",
                                    SQLiteDatabase.OPEN_READWRITE, null);
                            // The table is dropped and rebuilt with the wider column set, so it
                            // then holds just this reply's consults; a narrow table made by ref 0
                            // is replaced here.
                            db.execSQL("drop table if exists sdlist_r;");
                            db.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");

                            for (int i = 0; i < jr.length(); i++) {
                                String csinfo = "",
                                        csnm = "",
                                        ctinfo = "",
                                        ctnm = "",
                                        cate = "",
                                        sdgubun = "",
                                        sid = "",
                                        sname = "";

                                String cnum = jr.getJSONObject(i).getString(
                                        "cc_num");
                                String stcd = jr.getJSONObject(i).getString(
                                        "streaming_cd");
                                // category_nums loses its double quotes, so ["3","7"] is stored as
                                // [3,7]; sdmainstatus and sendalarm later strip the brackets and
                                // split on commas.
                                cate = jr.getJSONObject(i).getString(
                                        "category_nums").replace("\"", "");
                                // c_sd needs at least 8 characters: the first 8 are the date and
                                // the rest the start time, so a c_sd ending in 143000 gives
                                // starttime "143000". Only the time part of c_ed is kept, so the
                                // end is taken to fall on the start's date.
                                String sdate = jr.getJSONObject(i).getString(
                                        "c_sd").substring(0, 8);
                                String stitme = jr.getJSONObject(i).getString(
                                        "c_sd").substring(8);
                                String edtime = jr.getJSONObject(i).getString(
                                        "c_ed").substring(8);

                                JSONArray UINFO = jr.getJSONObject(i)
                                        .getJSONArray("counselor_inf");

                                JSONArray CINFO = jr.getJSONObject(i)
                                        .getJSONArray("client_inf");

                                // Joins the counselor ids and names with commas and marks the user
                                // as counselor when sdid is among the ids.
                                for (int ui = 0; ui < UINFO.length(); ui++) {
                                    if (sdid
                                            .equals(UINFO
                                                    .getJSONObject(ui)
                                                    .getString(
                                                            "cs_id"))) {
                                        sdgubun = "counselor";
                                    }

                                    csinfo = csinfo
                                            + (csinfo.length() == 0 ? "" : ",")
                                            + UINFO.getJSONObject(ui)
                                            .getString("cs_id");
                                    csnm = csnm
                                            + (csnm.length() == 0 ? "" : ",")
                                            + UINFO.getJSONObject(ui)
                                            .getString("cs_nm");
                                }

                                // The client loop runs second, so a user found in both lists ends
                                // up as client.
                                for (int ci = 0; ci < CINFO.length(); ci++) {
                                    if (sdid.equals(CINFO.getJSONObject(ci)
                                            .getString("ct_id"))) {
                                        sdgubun = "client";
                                    }

                                    ctinfo = ctinfo
                                            + (ctinfo.length() == 0 ? "" : ",")
                                            + CINFO.getJSONObject(ci)
                                            .getString("ct_id");
                                    ctnm = ctnm
                                            + (ctnm.length() == 0 ? "" : ",")
                                            + CINFO.getJSONObject(ci)
                                            .getString("ct_nm");
                                }

                                // sid and sname name the other side: a counselor sees the clients,
                                // anyone else the counselors. With clients s1 and s2 named A and
                                // B, a counselor's row gets sid "s1,s2" and sname "A,B". A user in
                                // neither list keeps an empty sdgubun and sees the counselors.
                                if (sdgubun.equals("counselor")) {
                                    sid = ctinfo;
                                    sname = ctnm;
                                } else {
                                    sid = csinfo;
                                    sname = csnm;
                                }

                                // realst, realet and state are not filled and stay NULL.
                                String sql = "insert into sdlist_r (cnum, stcd, cate ,csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,date ,starttime, endtime) values(?,?,?,?,?,?,?,?,?,?,?,?,?);";
                                db.execSQL(sql, new Object[]{cnum, stcd, cate,
                                        csinfo, csnm, ctinfo, ctnm, sdgubun,
                                        sid, sname, sdate, stitme, edtime});
                            }
                            db.close();
                            // Category lists already in memory let the panel update at once;
                            // otherwise getcatelist(1) fetches them, and its own callback calls
                            // sdmainstatus(3).
                            if (catelist != null && codelist != null
                                    && !catelist.isEmpty()
                                    && !codelist.isEmpty()) {
                                sdmainstatus(1);
                            } else {
                                getcatelist(1);
                            }
                        } else if (msg.equals("NoAuth")) {
                            sdlogin();
                        }
                    } catch (JSONException e) {
                        Log.e("jj", "e=" + e);
                    }
                    // Runs after each handled reply, including parse errors and NoAuth.
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                }
            });
        }
    }

    /**
     * where 0 reads categories from the local ctlist cache and falls back to the server when it is
     * empty; where 1 downloads them, rewrites ctlist and fills the lists. Both lists are replaced
     * with empty ones first, so until a download finishes no category names can be shown.
     */
    public void getcatelist(int where) {
        catelist = new ArrayList();
        codelist = new ArrayList();
        if (where == 0) {
            int i = 0;
            SQLiteDatabase db = openOrCreateDatabase("xid_menu",
                    SQLiteDatabase.OPEN_READWRITE, null);
            // The ordering is textual because the columns are TEXT, so "10" sorts before "9". The
            // server path runs the same query, so both paths fill the lists in the same order.
            String sql = "select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum";
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            // 데이터 보기
            Log.e("jj", "count=" + c.getCount());
            // Rows found: fill the lists, redraw with sdmainstatus(2) and close the spinner. No
            // rows: close the cursor and database before the server fetch takes over, leaving the
            // spinner up for its callback.
            if (c.getCount() > 0) {

                while (i < c.getCount()) {
                    codelist.add(c.getString(c.getColumnIndex("ctnum")));
                    catelist.add(c.getString(c.getColumnIndex("ctnm")));
                    c.moveToNext();
                    i++;
                }
                c.close();
                db.close();

                sdmainstatus(2);

                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);

            } else {
                c.close();
                db.close();

                getcatelist(1);
            }

        } else if (where == 1) {
            // This endpoint is posted without a cookie store, unlike the other requests in this
            // class.
            final String url = getText(R.string.bsangdamurl).toString()
                    + "c_category_list_nosession";
            RequestParams param = new RequestParams();
            JSONObject json = new JSONObject();

            try {
                // Asks for the consult categories.
                json.put("category_gb", "consult");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("jj", url);
            Log.e("jj", json.toString());

            String s = "";
            try {
                s = shinc.sencrypt(json.toString());
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            param.put("ikey", s);

            AsyncHttpClient client = new AsyncHttpClient();

            client.setTimeout(25000);

            client.post(url, param, new AsyncHttpResponseHandler() {
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                    Log.e("jj", "fail");
                }

                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {

                    String s = "";
                    if (responseBody != null) {
                        try {
                            s = shinc.sdecrypt(new String(responseBody));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    if (s.equals("")) {
                        toastshow("c - "
                                + getText(R.string.all_message1).toString());
                    }

                    JSONObject t = null;

                    try {
                        Log.e("jj", s);
                        t = new JSONObject(s);
                        String msg = t.getJSONObject("base").getString("msg")
                                .toString();
                        if (msg.equals("Ok")) {
                            // All returned rows go into ctlist with their own category_gb; the
                            // lists are then filled from the consult rows only.
                            JSONArray jr = t.getJSONArray("result");

                            SQLiteDatabase db = openOrCreateDatabase("xid_menu",
                                    SQLiteDatabase.OPEN_READWRITE, null);
                            db.execSQL("drop table if exists ctlist;");
                            db.execSQL("create table if not exists ctlist(sun INTEGER PRIMARY KEY AUTOINCREMENT,ctgb TEXT,ctnum TEXT,ctnm TEXT,ctord TEXT,cthigh TEXT);");

                            for (int i = 0; i < jr.length(); i++) {
                                String ctgb = jr.getJSONObject(i).getString(
                                        "category_gb");
                                String ctnum = jr.getJSONObject(i).getString(
                                        "category_num");
                                String ctnm = jr.getJSONObject(i).getString(
                                        "category_nm");
                                String ctord = jr.getJSONObject(i).getString(
                                        "category_ord");
                                String cthigh = jr.getJSONObject(i).getString(
                                        "category_higher");

                                String sql = "insert into ctlist (ctgb, ctnum, ctnm ,ctord, cthigh) values(?,?,?,?,?);";
                                db.execSQL(sql, new Object[]{ctgb, ctnum,
                                        ctnm, ctord, cthigh});
                            }

                            String sql = "select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum";
                            Cursor c = db.rawQuery(sql, null);
                            c.moveToFirst();
                            // 데이터 보기
                            int i = 0;
                            while (i < c.getCount()) {
                                codelist.add(c.getString(c
                                        .getColumnIndex("ctnum")));
                                catelist.add(c.getString(c
                                        .getColumnIndex("ctnm")));
                                c.moveToNext();
                                i++;
                            }
                            c.close();
                            db.close();
                        }
                    } catch (JSONException e) {
                        Log.e("jj", "e=" + e);
                    }
                    // Runs after an "Ok", another msg or a parse error alike, so the panel is
                    // redrawn even when the lists stayed empty, and category names are then blank.
                    // onFailure does not redraw.
                    sdmainstatus(3);
                    dlgProgress.dismiss();
                    removeDialog(DEFAULT_PROGRESS_BAR);
                }
            });
        }
    }

    /**
     * Redraws the today panel from sdlist_r and sets sdbtn. where 0 comes from the minute tick; 1,
     * 2 and 3 come from the list and category paths and also set the title from sdnm and call
     * sendalarm. Each call posts the next tick, so one call keeps the panel updating while the
     * screen is in front.
     */
    public void sdmainstatus(int where) {
        String atime2 = "";
        if (where != 0) {
            sdmaintitle1.setText(sdnm + "님");
            Log.e("jj", "where=" + where);
        }
        // Starting value; the scan below sets 1 or 2 for the consult it shows, or 0 when no row
        // qualifies.
        sdbtn = 1;
        long now = System.currentTimeMillis();

        Date date1 = new Date(now);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA),
                simpleDateFormat2 = new SimpleDateFormat("HHmmss", Locale.KOREA);
        // Kept in the fields because sendalarm, called at the end, reads adate.
        adate = simpleDateFormat.format(date1);
        atime = simpleDateFormat2.format(date1);

        Log.i("jj", "adate=" + adate + ", atime=" + atime);
        SQLiteDatabase db = openOrCreateDatabase("xid_menu",
                SQLiteDatabase.OPEN_READWRITE, null);
        // All of today's consults in start order, including finished ones, which the loop passes
        // over.
        String sql = "select * from sdlist_r where date='" + adate
                + "' order by starttime";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        // 데이터 보기
        Log.e("jj", "count=" + c.getCount());
        Log.e("jj", "sql=" + sql);
        if (c.getCount() > 0) {
            int i = 0;
            // Shows the first row that has not ended; once it is found the loop stops.
            while (i < c.getCount()) {

                String sttime = c.getString(c.getColumnIndex("starttime")), edtime = c
                        .getString(c.getColumnIndex("endtime"));
                Log.e("jjj", "i=" + i + ", sttime" + sttime + ", edtime" + edtime
                        + ", atime=" + atime);

                // the current time is cut to 4 digits when the stored time has only hours and minutes
                int sttime2 = Integer.parseInt(sttime), atime3 = Integer
                        .parseInt(sttime.length() > 4 ? atime : atime.substring(
                                0, 4)), edtime2 = Integer.parseInt(edtime), atime4 = Integer
                        .parseInt(edtime.length() > 4 ? atime : atime.substring(
                                0, 4));

                // A row qualifies when its start is now or later, or its end is still ahead. At
                // 1420 a 1300-1400 row is skipped, a 1400-1500 row is shown as running and a
                // 1500-1600 row would be shown as next.
                if (sttime2 >= atime3 || edtime2 > atime4) {
                    Log.e("jjj", "i=" + i + ", sttime" + sttime + ", edtime"
                            + edtime + ", atime=" + atime);
                    sdbtn = 1;

                    sdtoday1.setVisibility(View.VISIBLE);
                    sdtoday2.setVisibility(View.GONE);

                    // The labeled block lets break sdther leave the block; the plain break after
                    // it then leaves the while loop.
                    sdther:
                    {

                        // The name label reads student name for a counselor and counselor name for
                        // anyone else.
                        if (c.getString(c.getColumnIndex("sdgubun")).equals(
                                "counselor")) {
                            sdtoday121.setText("학생이름");

                        } else {
                            sdtoday121.setText("상담사명");
                        }

                        // cate "[3,7]" becomes "3" and "7"; each code found in codelist adds its
                        // name, joined with commas. With empty lists the category text stays
                        // blank.
                        String[] catearr = c
                                .getString(c.getColumnIndex("cate"))
                                .replace("[", "").replace("]", "").split(",");
                        String catenm = "";
                        if (catelist != null && catelist.size() > 0) {
                            for (int j = 0; j < catearr.length; j++) {
                                // a code missing from the loaded categories is left out
                                if (codelist.indexOf(catearr[j]) >= 0) catenm = catenm
                                        + (catenm.length() == 0 ? "" : ",")
                                        + catelist.get(codelist
                                        .indexOf(catearr[j]));
                            }
                        }

                        sdtoday112.setText(catenm);
                        sdtoday122.setText(c.getString(c.getColumnIndex("sname")));
                        // Shows the first four digits of each time as HH:mm, so "143000" reads
                        // 14:30; both times need at least four digits.
                        sdtoday132.setText(sttime.substring(0, 2) + ":"
                                + sttime.substring(2, 4) + "~"
                                + edtime.substring(0, 2) + ":"
                                + edtime.substring(2, 4));

                        sttime2 = Integer.parseInt(sttime);
                        edtime2 = Integer.parseInt(edtime);
                        atime2 = atime.length() > 4 ? atime : atime.substring(0, 4);
                        atime3 = Integer.parseInt(sttime.length() > 4 ? atime2 : atime2.substring(0, 4));
                        atime4 = Integer.parseInt(edtime.length() > 4 ? atime2 : atime2.substring(0, 4));

                        // Running now: started at or before now and ending after now, so the
                        // button enters the room (2). A row that only starts later keeps 1 and the
                        // off background.
                        if (sttime2 <= atime3 && edtime2 > atime4) {
                            sdbtn = 2;

                            cnum = c.getString(c.getColumnIndex("cnum"));
                            rid = c.getString(c.getColumnIndex("stcd"));
                            // When the server stored no streaming code, the room id is built
                            // locally: cnum, then "-", then csinfo and ctinfo run together. For
                            // example, cnum "12", csinfo "c1" and ctinfo "s1" give "12-c1s1". cate
                            // and sname, used for the title extra, are set for either room id.
                            if (rid == null || rid.equals("null") || rid.equals("")) {
                                rid = c.getString(c.getColumnIndex("cnum"))
                                        + "-"
                                        + c.getString(c.getColumnIndex("csinfo"))
                                        + c.getString(c.getColumnIndex("ctinfo"));
                            }
                            // Category text over 8 characters is cut to its first 7 plus "..":
                            // "Career,Study" becomes "[Career,..]"; 8 characters or fewer stay
                            // whole.
                            cate = "[" + (catenm.length() > 8 ? catenm.substring(0, 7) + ".." : catenm) + "]";
                            sname = c.getString(c.getColumnIndex("sname"));
                            sdmainbtn.setBackgroundResource(R.drawable.sd_main_btn_on);
                        } else {
                            sdbtn = 1;

                            sdmainbtn
                                    .setBackgroundResource(R.drawable.sd_main_btn_off);
                        }
                        sdmainbtn.setVisibility(View.VISIBLE);
                        sdmaintitle2.setText("오늘 상담 잊지 않으셨죠?:)");
                        break sdther;

                    }
                    break;
                } else {
                    // Reached only on the last row when no row qualified: the panel switches to
                    // the empty view and the button opens reservation (0). Users with sdgubun 2
                    // get the reserve button and invitation text, others a hidden button and a
                    // blank subtitle.
                    if (c.getCount() == (i + 1)) {

                        sdbtn = 0;
                        sdtoday1.setVisibility(View.GONE);

                        sdtoday2.setVisibility(View.VISIBLE);

                        if (sdgubun != 2) {
                            sdmainbtn.setVisibility(View.GONE);
                            sdmaintitle2.setText("");
                        } else {
                            sdmainbtn.setVisibility(View.VISIBLE);
                            sdmainbtn
                                    .setBackgroundResource(R.drawable.sd_main_btn_reserve);
                            sdmaintitle2.setText("새로운 상담을 신청해보세요:)");
                        }
                        break;
                    }
                    c.moveToNext();
                    i++;
                }
            }
            // Clears any pending tick before the one posted below, so one tick is queued whoever
            // called.
            sdtodaychk.removeMessages(0);
        } else {
            Log.e("jj", "gone");
            // No consult dated today: the same empty view and button rules as a day whose consults
            // have all ended.
            sdbtn = 0;
            sdtoday1.setVisibility(View.GONE);
            sdtoday2.setVisibility(View.VISIBLE);
            if (sdgubun != 2) {
                sdmainbtn.setVisibility(View.GONE);
                sdmaintitle2.setText("");
            } else {
                sdmainbtn.setVisibility(View.VISIBLE);
                sdmainbtn
                        .setBackgroundResource(R.drawable.sd_main_btn_reserve);
                sdmaintitle2.setText("새로운 상담을 신청해보세요:)");
            }

            sdtodaychk.removeMessages(0);
        }
        // The next check runs in about a minute, so a consult turns to join, or leaves the
        // panel, while the screen shows.
        sdtodaychk.sendEmptyMessageDelayed(0, 60000);
        c.close();
        db.close();

        // Alarms are rebuilt only after new data, not on each minute tick.
        if (where != 0) {
            sendalarm();
        }
    }

    /**
     * Sends rid as the streaming code of the consult in the field cnum and, on an "Ok" reply,
     * opens the room with the same extras as the main button. The parameter rid shadows the field
     * of that name; the request and the room use the parameter, while cnum, cate and sname come
     * from the fields sdmainstatus set.
     */
    public void setstcd(final String rid) {
        final String url = getText(R.string.bsangdamurl).toString()
                + "c_add_streaming_cd";
        RequestParams param = new RequestParams();
        JSONObject json = new JSONObject();

        try {
            json.put("cc_num", cnum);
            json.put("streaming_cd", rid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jj", url);
        Log.e("jj", json.toString());

        String s = "";
        try {
            s = shinc.sencrypt(json.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        param.put("ikey", s);

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            sangdamcookiestore = new PersistentCookieStore(
                    getApplicationContext());
            client.setCookieStore(sangdamcookiestore);
        } catch (Exception e1) {

            e1.printStackTrace();
        }
        client.setTimeout(25000);

        client.post(url, param, new AsyncHttpResponseHandler() {
            // Failure closes the spinner and shows a toast asking the user to restart the app and
            // enter again.
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
                toastshow("일시적인 오류입니다. 앱을 재실행하여 입장하세요.");
            }

            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                String s = "";
                if (responseBody != null) {
                    try {
                        s = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (s.equals("")) {
                    toastshow("c - "
                            + getText(R.string.all_message1).toString());

                }

                JSONObject t = null;

                try {
                    Log.e("jj", s);
                    t = new JSONObject(s);
                    String msg = t.getJSONObject("base").getString("msg")
                            .toString();
                    // Only "Ok" opens the room; any other msg gives the same restart toast.
                    if (msg.equals("Ok")) {

                        Intent i = new Intent(getApplicationContext(),
                                Bsangdam_act.class);
                        i.putExtra("cnum", cnum);
                        i.putExtra("roomid", rid);
                        i.putExtra("title", cate + sname);
                        startActivity(i);

                    } else {
                        toastshow("일시적인 오류입니다. 앱을 재실행하여 입장하세요.");
                    }
                } catch (JSONException e) {
                    Log.e("jj", "e=" + e);
                }

            }
        });

    }

    /**
     * Reschedules the consult alarms from the sdalarm option and the consults dated today or
     * later. It cancels earlier alarms by request code, keeps sdchktime in step with sdlist_r, and
     * sets alarms for each consult whose end is still ahead.
     */
    public void sendalarm() {
        Log.e("jj", "push send...");

        SQLiteDatabase db = openOrCreateDatabase("xid_menu",
                SQLiteDatabase.OPEN_READWRITE, null);
        Cursor alarmchk = db
                .rawQuery("select ovalue from moptions where okey='sdalarm'",
                        null);
        alarmchk.moveToFirst();
        String[] alarmarr;
        // The option is a comma list whose entries 1 to 3 are minutes before the start, or "n" for
        // off; entry 0 is not read here. It needs at least four entries, since entries 1 to 3 are
        // read directly. The default "1,5,0,-1" gives alarms 5 minutes before, at, and 1 minute
        // after the start.
        if (alarmchk.getCount() != 0) {
            alarmarr = alarmchk.getString(0).split(",");
        } else {
            alarmarr = "1,5,0,-1".split(",");
        }
        alarmchk.close();

        db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,chchk TEXT,alarmtype TEXT);");
        // Relies on adate set by sdmainstatus; rows come from today on, by date and start time.
        Cursor c2 = db.rawQuery("select * from sdlist_r where date>="
                + adate + " order by date,starttime", null);

        c2.moveToFirst();

        // 예약된 알림 전부 지우기
        int testcnt2 = 250000;
        for (int i = 0; i < c2.getCount() * 5; i++) {
            testcnt2++;
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), Bsangdam_pushalarm.class);
            PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), testcnt2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (sender != null) {
                alarmManager.cancel(sender);
                sender.cancel();
            }
        }

        // request codes continue from the same base as the cancelled ones
        int testcnt = 250000;
        for (int i = 0; i < c2.getCount(); i++) {
            String cnum2 = c2.getString(c2.getColumnIndex("cnum")), date = c2
                    .getString(c2.getColumnIndex("date")), st = c2
                    .getString(c2.getColumnIndex("starttime")), et = c2
                    .getString(c2.getColumnIndex("endtime")), cate5 = c2
                    .getString(c2.getColumnIndex("cate"));

            // Category names are built as in sdmainstatus and stored as catenm.
            String[] catearr5 = cate5.replace("[", "").replace("]", "").split(
                    ",");
            String catenm5 = "";
            if (catelist != null && catelist.size() > 0) {
                for (int j = 0; j < catearr5.length; j++) {
                    if (codelist.indexOf(catearr5[j]) >= 0) catenm5 = catenm5
                            + (catenm5.length() == 0 ? "" : ",")
                            + catelist.get(codelist.indexOf(catearr5[j]));
                }
            }
            String sql3 = "select * from sdchktime where cnum=?";
            // One group of sdchktime rows per cnum: a new consult gets five rows, one per alarm
            // type; a known one has its details and the on/off flags of types -1, 0 and 1 updated.
            Cursor c3 = db.rawQuery(sql3, new String[]{String.valueOf(cnum2)});
            c3.moveToFirst();

            if (c3.getCount() == 0) {
                String sql4 = "insert into sdchktime(cnum,stcd,cate,catenm,csinfo,ctinfo,sid,sname,date,starttime,endtime,chchk,alarmtype) values(?,?,?,?,?,?,?,?,?,?,?,?,?);";

                // Ordered to match the first eleven columns named in sql4; chchk and alarmtype are
                // added per row.
                String[] values = {
                        c2.getString(c2.getColumnIndex("cnum")),
                        c2.getString(c2.getColumnIndex("stcd")),
                        c2.getString(c2.getColumnIndex("cate")),
                        catenm5,
                        c2.getString(c2.getColumnIndex("csinfo")),
                        c2.getString(c2.getColumnIndex("ctinfo")),
                        c2.getString(c2.getColumnIndex("sid")),
                        c2.getString(c2.getColumnIndex("sname")),
                        c2.getString(c2.getColumnIndex("date")),
                        c2.getString(c2.getColumnIndex("starttime")),
                        c2.getString(c2.getColumnIndex("endtime"))};

                // one row per alarm type; types -1, 0 and 1 get chchk '1' when switched off ("n") in the options
                String[] chkup = {"-1", "0", "1", "2", "3"};
                // For the option "1,5,n,-1" the flags come out 0, 1, 0, 0, 0, marking type 0 as
                // switched off.
                String[] chchk = {
                        alarmarr[1].equals("n") ? "1" : "0",
                        alarmarr[2].equals("n") ? "1" : "0",
                        alarmarr[3].equals("n") ? "1" : "0",
                        "0",
                        "0"};

                for (int i2 = 0; i2 < chkup.length; i2++) {
                    db.execSQL(sql4, new Object[]{values[0], values[1],
                            values[2], values[3], values[4], values[5],
                            values[6], values[7], values[8], values[9],
                            values[10], chchk[i2], chkup[i2]});
                }
            } else {

                // Updates all rows with this cnum at once, so every alarm-type row gets the new
                // details.
                db.execSQL("update sdchktime set stcd=?,cate=?,catenm=?,csinfo=?,ctinfo=?,sid=?,sname=?,date=?, starttime=?, endtime=? where cnum=?",
                        new Object[]{
                                c2.getString(c2.getColumnIndex("stcd")),
                                c2.getString(c2.getColumnIndex("cate")),
                                catenm5,
                                c2.getString(c2.getColumnIndex("csinfo")),
                                c2.getString(c2.getColumnIndex("ctinfo")),
                                c2.getString(c2.getColumnIndex("sid")),
                                c2.getString(c2.getColumnIndex("sname")),
                                c2.getString(c2.getColumnIndex("date")),
                                c2.getString(c2.getColumnIndex("starttime")),
                                c2.getString(c2.getColumnIndex("endtime")),
                                c2.getString(c2.getColumnIndex("cnum"))});
                // c2.getString(1) is the cnum column, the first after sun in sdlist_r.
                db.execSQL("update sdchktime set chchk=" + (alarmarr[1].equals("n") ? "'1'" : "'0'") + " " +
                        "where cnum=? and alarmtype='-1' ", new Object[]{c2.getString(1)});
                db.execSQL("update sdchktime set chchk=" + (alarmarr[2].equals("n") ? "'1'" : "'0'") + " " +
                        "where cnum=? and alarmtype='0' ", new Object[]{c2.getString(1)});
                db.execSQL("update sdchktime set chchk=" + (alarmarr[3].equals("n") ? "'1'" : "'0'") + " " +
                        "where cnum=? and alarmtype='1' ", new Object[]{c2.getString(1)});

            }

            c3.close();
            // Advances the cursor here; date, st and et were read at the top of the loop, so the
            // scheduling below still uses this iteration's consult.
            c2.moveToNext();

            long now = System.currentTimeMillis();

            Date date2 = new Date(now);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
            String nowdatetime = simpleDateFormat.format(date2);
            // Compares now as yyyyMMddHHmmss with the consult's end on its date, padding a
            // four-digit end with "00": date D with et "1530" becomes D followed by 153000.
            // Consults that have ended get no alarms.
            long c_atime = Long.parseLong(nowdatetime),
                    c_time2 = Long.parseLong(date + (et.length() > 4 ? et : et.substring(0, 4) + "00"));
            if (c_atime < c_time2) {
                // Year, month and day of the consult; Calendar months count from 0, hence the
                // minus one.
                int startH = Integer.parseInt(date.substring(0, 4)),
                        startM = Integer.parseInt(date.substring(4, 6)),
                        startS = Integer.parseInt(date.substring(6, 8));
                Calendar cal = Calendar.getInstance();
                cal.set(startH, startM - 1, startS);

                int h = Integer.parseInt(st.substring(0, 2)), m = Integer
                        .parseInt(st.substring(2, 4));
                cal.set(Calendar.HOUR_OF_DAY, h);
                cal.set(Calendar.MINUTE, m);
                cal.set(Calendar.SECOND, 0);

                // Each enabled offset resets the hour and minute to the start, since the previous
                // add moved them, then subtracts the offset. A 1400 start with offsets 5, 0 and -1
                // gives 13:55, 14:00 and 14:01, each under the next request code. An alarm whose
                // time has passed is still set, and AlarmManager delivers such an alarm right
                // away.
                for (int a = 1; a < alarmarr.length; a++) {
                    if (!alarmarr[a].equals("n")) {
                        cal.set(Calendar.HOUR_OF_DAY, h);
                        cal.set(Calendar.MINUTE, m);
                        cal.add(Calendar.MINUTE, Integer.parseInt(alarmarr[a]) * -1);

                        Log.e("jjj", "cal1=" + cal.getTime().toString());
                        testcnt++;
                        Intent intent = new Intent(getApplicationContext(), Bsangdam_pushalarm.class);
                        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), testcnt, intent, 0);
                        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

                        // Lollipop and later use setAlarmClock, KitKat uses setExact and older
                        // versions set, each waking the device at cal's time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(cal
                                    .getTimeInMillis(), sender), sender);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                        }
                    }
                }

                // Two more alarms per consult follow: one minute before the end and at the end, so
                // a 1500 end gives 14:59 and 15:00.
                h = Integer.parseInt(et.substring(0, 2));
                m = Integer.parseInt(et.substring(2, 4));

                cal.set(Calendar.HOUR_OF_DAY, h);
                cal.set(Calendar.MINUTE, m);
                cal.set(Calendar.SECOND, 0);
                cal.add(Calendar.MINUTE, -1);

                Log.e("jjj", "cal2=" + cal.getTime().toString());
                testcnt++;
                Intent intent = new Intent(getApplicationContext(), Bsangdam_pushalarm.class);
                PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), testcnt, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(cal
                            .getTimeInMillis(), sender), sender);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                }

                h = Integer.parseInt(et.substring(0, 2));
                m = Integer.parseInt(et.substring(2, 4));
                cal.set(Calendar.HOUR_OF_DAY, h);
                cal.set(Calendar.MINUTE, m);
                cal.set(Calendar.SECOND, 0);

                Log.e("jjj", "cal3=" + cal.getTime().toString());
                testcnt++;
                AlarmManager alarmManager2 = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                // Reuses the same intent under the next request code, so it is a separate alarm.
                PendingIntent sender2 = PendingIntent.getBroadcast(getApplicationContext(), testcnt, intent, 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager2.setAlarmClock(new AlarmManager.AlarmClockInfo(cal
                            .getTimeInMillis(), sender2), sender2);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager2.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender2);
                } else {
                    alarmManager2.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender2);
                }
            }

        }
        c2.close();
        db.close();
    }

    /**
     * Schedules one alarm five minutes before the start of each consult that has not started,
     * after cancelling two request codes per consult, and copies sdlist_r rows into sdchktime with
     * chchk '0'. It ends by querying today's sdchktime rows running at atime and logging the
     * count.
     */
    public void sendalarm_backup() {
        SQLiteDatabase db = openOrCreateDatabase("xid_menu",
                SQLiteDatabase.OPEN_READWRITE, null);
        db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,chchk TEXT,alarmtype TEXT);");
        Cursor c2 = db
                .rawQuery("select * from sdlist_r where date>=" + adate
                                + " order by starttime",
                        null);

        c2.moveToFirst();

        // 예약된 알림 전부 지우기
        int testcnt2 = 250000;
        for (int i = 0; i < c2.getCount() * 2; i++) {
            testcnt2++;
            AlarmManager alarmManager = (AlarmManager) getApplicationContext()
                    .getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(),
                    Bsangdam_pushalarm.class);
            PendingIntent sender = PendingIntent.getBroadcast(
                    getApplicationContext(), testcnt2, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (sender != null) {
                alarmManager.cancel(sender);
                sender.cancel();
            }
        }
        int testcnt = 250000;
        for (int i = 0; i < c2.getCount(); i++) {
            String cnum = c2.getString(c2.getColumnIndex("cnum")), date = c2
                    .getString(c2.getColumnIndex("date")), st = c2
                    .getString(c2.getColumnIndex("starttime")), et = c2
                    .getString(c2.getColumnIndex("endtime"));

            String sql3 = "select * from sdchktime where cnum=?";
            Cursor c3 = db.rawQuery(sql3, new String[]{String.valueOf(cnum)});
            c3.moveToFirst();
            if (c3.getCount() == 0) {

                // Values are read by column position, so they depend on the column order of
                // sdlist_r.
                String sql4 = "insert into sdchktime(cnum,stcd,cate,csinfo,ctinfo,sid,sname,date,starttime,endtime,chchk) values(?,?,?,?,?,?,?,?,?,?,'0');";
                db.execSQL(sql4, new Object[]{
                        c2.getString(1),
                        c2.getString(2),
                        c2.getString(3),
                        c2.getString(4),
                        c2.getString(5),
                        c2.getString(6),
                        c2.getString(7),
                        c2.getString(8),
                        c2.getString(9),
                        c2.getString(10)});
            } else {

                db.execSQL("update sdchktime set stcd=?,cate=?,csinfo=?,ctinfo=?,sid=?,sname=?,date=?, starttime=?, endtime=? where cnum=?",
                        new Object[]{
                                c2.getString(2),
                                c2.getString(3),
                                c2.getString(4),
                                c2.getString(5),
                                c2.getString(6),
                                c2.getString(7),
                                c2.getString(8),
                                c2.getString(9),
                                c2.getString(10),
                                c2.getString(1)});

            }
            c3.close();
            c2.moveToNext();

            long now = System.currentTimeMillis();

            Date date2 = new Date(now);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyyMMddHHmm", Locale.KOREA);

            String nowdatetime = simpleDateFormat.format(date2);

            // Now as yyyyMMddHHmm against the date joined with the start time: a four-digit start
            // "1400" gives the date followed by 1400, so only consults not yet started get an
            // alarm.
            long c_atime = Long.parseLong(nowdatetime), c_time2 = Long
                    .parseLong(date + st);

            if (c_atime < c_time2) {

                int startH = Integer.parseInt(date.substring(0, 4)), startM = Integer
                        .parseInt(date.substring(4, 6)), startS = Integer
                        .parseInt(date.substring(6, 8));

                Calendar cal = Calendar.getInstance();
                cal.set(startH, startM - 1, startS);
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.substring(0, 2)));
                cal.set(Calendar.MINUTE, Integer.parseInt(st.substring(2, 4)));
                cal.set(Calendar.SECOND, 0);
                // Five minutes before the start: 14:00 gives 13:55.
                cal.add(Calendar.MINUTE, -5);
                testcnt++;
                Intent intent = new Intent(getApplicationContext(),
                        Bsangdam_pushalarm.class);
                PendingIntent sender = PendingIntent.getBroadcast(
                        getApplicationContext(), testcnt, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getApplicationContext()
                        .getSystemService(ALARM_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(cal
                            .getTimeInMillis(), sender), sender);
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                cal.getTimeInMillis(), sender);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP,
                                cal.getTimeInMillis(), sender);
                    }
                }

            }

        }
        // Today's rows whose start and end, compared as text, enclose atime; only the count is
        // logged.
        String sql = "select cnum,stcd,cate,csinfo,ctinfo,date,starttime,endtime from sdchktime where date='"
                + adate
                + "' and ( starttime <='"
                + atime
                + "' and endtime >='" + atime + "')  ";
        Cursor c = db.rawQuery(sql, null);

        Log.e("jj", "sqll=" + sql);
        Log.e("jj", "c_web=" + c.getCount());
    }

}
