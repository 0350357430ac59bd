/*
 * Shows the stored results for the record identified by cnum as an expandable list with a header
 * above it. onCreate reads cnum and state from the intent and asks the server for results, whose
 * reply replaces the local sdresult table and triggers listshow. onResume uses state to choose
 * between opening the Bsangdam_rst_modi input screen, closing, warning, or drawing the list, and
 * it refreshes the header from the sdlist_c row through setsangseinfo. When the login fields
 * shared in Bsangdam_main are empty, sdlogin runs first and, on success, redraws the header and
 * fetches the results again. The list holds a first group keyed by target id "0", then one group
 * per target person with a single child holding memos and a rating. Shared state lives in static
 * fields of this class and of Bsangdam_main, and in the xid_menu database.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bsangdam_rst extends Activity {
    /**
     * Record key from the intent, kept as text for the sdlist_c and sdresult lookups and parsed to
     * an int for the server request, so it must hold digits.
     */
    String cnum;
    /**
     * Static, so its value outlives this instance. "1" opens the input screen once and is then
     * changed to "11", "11" closes the screen, "2" blocks fetching and shows a message, and "00"
     * draws the list.
     */
    static String state;
    kisa shinc;
    SQLiteDatabase db;
    Button homebutton2;
    ImageButton backbutton;
    /**
     * Set to "counselor" or "client" by setsangseinfo once the sdlist_c row is found, and "" until
     * then; listshow copies it into the groups it makes for targets that have no stored result.
     */
    String wgb = "";

    TextView sangseinfo0;
    TextView sangseinfo1;
    TextView sangseinfo2;
    TextView sangseinfo3;

    static ExpandableListView mylistview;
    /**
     * One slot per group in m_orders, 1 while expanded and 0 while collapsed; only the listeners
     * in setListEvent write it, and the header taps and arrow read it.
     */
    private int[] groupStatus;
    static MyExpandableListAdapter m_adapter;
    static ArrayList<Feed> m_orders;
    /**
     * Position that listshow scrolls the list to after rebuilding it.
     */
    static int listpos;
    Toast t;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    public void toastshow(String msg) {
        if (t == null) {
            t = Toast.makeText(Bsangdam_rst.this, msg, Toast.LENGTH_SHORT);
        } else {
            t.setText(msg);
        }
        t.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_result);

        // shinc must exist before getrstlist, which uses it to encode the request.
        shinc = new kisa();

        Bundle extras = getIntent().getExtras();
        // Without extras there is no record to show, so the screen closes. getrstlist reads the
        // static state, so state has to be assigned before that call.
        if (extras != null) {
            cnum = extras.getString("cnum");
            state = extras.getString("state");

            // Starts an asynchronous fetch; the list is redrawn when the reply arrives, which can
            // be after onResume has already drawn the rows stored earlier.
            getrstlist(Integer.parseInt(cnum));
        } else {
            finish();
        }


        backbutton = (ImageButton) findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        homebutton2 = (Button) findViewById(R.id.homebutton2);
        // Opens the input screen for the same record, passing cnum and state on as extras.
        homebutton2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Bsangdam_rst_modi.class);
                intent.putExtra("cnum", cnum);
                intent.putExtra("state", state);
                startActivity(intent);
            }
        });

        // setsangseinfo writes into these four views, so they have to be looked up before the
        // first onResume.
        sangseinfo0 = (TextView) findViewById(R.id.sangseinfo0);
        sangseinfo1 = (TextView) findViewById(R.id.sangseinfo1);
        sangseinfo2 = (TextView) findViewById(R.id.sangseinfo2);
        sangseinfo3 = (TextView) findViewById(R.id.sangseinfo3);
    }

    protected void onResume() {
        super.onResume();

        // finish() only schedules the close; the rest of onResume still runs.
        if (cnum == null || cnum.equals("") || cnum.equals("null")) {
            finish();
        }

        // sdlogin posts asynchronously and returns at once. The code below runs with whatever sdid
        // holds at this moment, and sdid is only replaced once the login response arrives, which
        // then fetches and draws the results again.
        if (Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("") || Bsangdam_main.sangdamcookiestore == null) {
            sdlogin();
        }


        // With state "1" a message is shown, the input screen opens, state becomes "11", and the
        // method returns before setsangseinfo; coming back with "11" then closes this screen. "2"
        // shows a message without a list, and "00" draws whatever sdresult holds at this moment.
        if (state.equals("1")) {
            toastshow("입력된 결과가 없습니다. 결과를 입력해 주시기 바랍니다.");
            Intent intent = new Intent(getApplicationContext(), Bsangdam_rst_modi.class);
            intent.putExtra("cnum", cnum);
            intent.putExtra("state", state);
            startActivity(intent);

            state = "11";
            return;

        } else if (state.equals("11")) {
            // finish() does not leave this method, so setsangseinfo below still runs on the way
            // out.
            finish();
        } else if (state.equals("2")) {
            toastshow("상담이 정상적으로 진행되지 않아 결과를 조회할 수 없습니다.");
        } else if (state.equals("00")) {
            listshow();
        }
        // Runs after listshow, so the listshow in this same pass uses the wgb from an earlier
        // setsangseinfo call, or "" on the first resume.
        setsangseinfo();
    }

    /**
     * Fills the four header views from the sdlist_c row for cnum and sets wgb; when no row exists
     * nothing changes. Each call opens the database into the db field.
     */
    public void setsangseinfo() {
        db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
        Cursor cursor = db.rawQuery("select * from sdlist_c where cnum=?", new String[]{cnum});
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            // The viewer is treated as counselor when sdid is one of the comma-joined ids in
            // csinfo.
            wgb = Arrays.asList(cursor.getString(cursor.getColumnIndex("csinfo")).split(",")).contains(Bsangdam_main.sdid) ? "counselor" : "client";

            String db_cate = cursor.getString(cursor.getColumnIndex("cate"));
            String cate = "";
            // cate is stored as a bracketed list. For example, "[3,5]" becomes ["3","5"], and each
            // code is mapped to its name through the parallel codelist and catelist. A code
            // missing from codelist is left out.
            db_cate = db_cate.replace("[", "");
            db_cate = db_cate.replace("]", "");
            String[] cateArr = db_cate.split(",");
            // getcatelist returns true on every path, so the loop always runs; with empty lists
            // every code is left out and the category text stays "".
            if (getcatelist()) {
                for (int i = 0; i < cateArr.length; i++) {
                    if (Bsangdam_main.codelist.indexOf(cateArr[i]) >= 0) cate += (cate.length() == 0 ? "" : ",") + Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(cateArr[i]));
                }
            }

            // date is read as yyyyMMdd and the planned times as HHmm or HHmmss: a starttime of
            // "0930" shows as 09:30 and "093015" as 09:30:15. A string shorter than these widths
            // makes substring throw.
            String date = cursor.getString(cursor.getColumnIndex("date"));
            String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
            String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
            String realstarttime = cursor.getString(cursor.getColumnIndex("realst"));
            String realendtime = cursor.getString(cursor.getColumnIndex("realet"));

            sangseinfo0.setText(cursor.getString(cursor.getColumnIndex("sname")));
            sangseinfo1.setText(cate);
            sangseinfo2.setText(date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6) + "  " + starttime.substring(0, 2) + ":" + starttime.substring(2, 4) + (starttime.length() > 4 ? ":" + starttime.substring(4, 6) : "") + "~"
                    + endtime.substring(0, 2) + ":" + endtime.substring(2, 4) + (endtime.length() > 4 ? ":" + endtime.substring(4, 6) : ""));


            // Actual times always take a seconds part from index 4 onward, so "140500" shows as
            // 14:05:00. The line is skipped only when both times are "" or both are "null";
            // otherwise it is built, and a side that is "" or "null" is left blank around the "~".
            String rsttime = "";
            if ((!realstarttime.equals("") || !realendtime.equals("")) && (!realstarttime.equals("null") || !realendtime.equals("null"))) {
                rsttime = date.substring(0, 4) + "." + date.substring(4, 6) + "." + date.substring(6) + "  " + (realstarttime.equals("") || realstarttime.equals("null") ? "" : realstarttime.substring(0, 2) + ":" + realstarttime.substring(2, 4) + ":" + realstarttime.substring(4)) + "~" +
                        (realendtime.equals("") || realendtime.equals("null") ? "" : realendtime.substring(0, 2) + ":" + realendtime.substring(2, 4) + ":" + realendtime.substring(4));
            }
            sangseinfo3.setText(rsttime);


        }
        cursor.close();
    }

    /**
     * Posts the record number as cc_num to c_result_list and, when the reply's base.msg is exactly
     * "Ok", replaces the whole local sdresult table with the returned rows and calls listshow.
     * With state "2" nothing is requested.
     */
    public void getrstlist(int cnum) {

        if (state.equals("2")) {
            return;
        }

        String url = getText(R.string.bsangdamurl).toString() + "c_result_list";
        RequestParams params = new RequestParams();
        JSONObject inputjson = new JSONObject();
        try {
            inputjson.put("cc_num", cnum);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("jj", url);
        Log.e("jj", inputjson.toString());


        // The JSON reaches the server only as the ikey form field produced by shinc.sencrypt; if
        // that throws, ikey is sent as "".
        String encmessage = "";
        try {
            encmessage = shinc.sencrypt(inputjson.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("ikey", encmessage);
        AsyncHttpClient client = new AsyncHttpClient();

        // Replacing the shared cookie store here also makes sangdamcookiestore non-null, which is
        // one of the three checks onResume makes before it calls sdlogin.
        Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(this.getApplicationContext());
        client.setCookieStore(Bsangdam_main.sangdamcookiestore);

        // 25000 ms, so the request gives up after 25 seconds.
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                String message = "";
                // A null body leaves message empty. The toast then warns, and the JSON parse below
                // throws and is only logged, so neither the table nor the list changes.
                if (responseBody != null) {
                    try {
                        message = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (message.equals("")) {
                    toastshow("c - " + getText(R.string.all_message1).toString());
                }

                try {
                    Log.e("jj", message);
                    JSONObject jsonmessage = new JSONObject(message);

                    JSONObject base = jsonmessage.getJSONObject("base");
                    String msg = base.getString("msg").toString();
                    // The check is exact and case-sensitive; any other msg leaves sdresult and the
                    // list untouched.
                    if (msg.equals("Ok")) {

                        JSONArray results = jsonmessage.getJSONArray("result");

                        String querystring = "";

                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                        // Dropping the table first means sdresult only ever holds the rows of the
                        // last successful reply, for whichever cnum was fetched last.
                        db.execSQL("drop table if exists sdresult;");
                        db.execSQL("create table if not exists sdresult" +
                                "(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "crnum TEXT,cnum TEXT,writer_gb TEXT,writer_id TEXT,writer_nm TEXT,target_id TEXT,target_nm TEXT,target_open_yn TEXT," +
                                "consult_r TEXT,r_open_yn TEXT,r_gb TEXT,r_ord TEXT,r_i_time TEXT,r_u_time TEXT,etc_1 TEXT,etc_2 TEXT,etc_3 TEXT);");

                        // Keys read through has() become "" when absent. Any other missing key
                        // throws JSONException, which ends the loop after the table was already
                        // dropped, keeping only the rows inserted so far and skipping listshow.
                        for (int i = 0; i < results.length(); i++) {
                            querystring = "insert into sdresult(crnum, cnum, writer_gb, writer_id, writer_nm, target_id, target_nm, target_open_yn,consult_r, r_open_yn, r_gb, r_ord, r_i_time, r_u_time, etc_1, etc_2, etc_3) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                            db.execSQL(querystring, new Object[]{
                                    results.getJSONObject(i).getString("ccr_num"),
                                    results.getJSONObject(i).getString("cc_num"),
                                    results.getJSONObject(i).getString("writer_gb"),
                                    results.getJSONObject(i).getString("writer_id"),
                                    results.getJSONObject(i).getString("writer_nm"),
                                    results.getJSONObject(i).getString("target_id"),
                                    results.getJSONObject(i).getString("target_nm"),
                                    (results.getJSONObject(i).has("r_target_open_yn") ? results.getJSONObject(i).getString("r_target_open_yn") : ""),
                                    (results.getJSONObject(i).has("consult_r") ? results.getJSONObject(i).getString("consult_r") : ""),
                                    results.getJSONObject(i).getString("r_open_yn"),
                                    results.getJSONObject(i).getString("r_gb"),
                                    results.getJSONObject(i).getString("r_ord"),
                                    (results.getJSONObject(i).has("r_i_time") ? results.getJSONObject(i).getString("r_i_time") : ""),
                                    (results.getJSONObject(i).has("r_u_time") ? results.getJSONObject(i).getString("r_u_time") : ""),
                                    results.getJSONObject(i).getString("etc_1"),
                                    results.getJSONObject(i).getString("etc_2"),
                                    results.getJSONObject(i).getString("etc_3")});
                        }
                        listshow();

                    }

                } catch (JSONException e) {
                    Log.e("jj", "e=" + e.toString());
                }


            }

            // A failure is only logged, and the list keeps whatever sdresult already held.
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.e("jj", "fail" + (responseBody != null ? new String(responseBody) : ""));
            }
        });
    }

    /**
     * Rebuilds m_orders from sdresult and sdlist_c, attaches a new adapter and expands every
     * group. Only rows whose writer_id equals Bsangdam_main.sdid are grouped, so the result
     * depends on sdid being set; sdlogin calls getrstlist again once it is.
     */
    public void listshow() {
        m_orders = new ArrayList<Feed>(1);
        if (m_orders != null) {
            m_orders.clear();
        }

        mylistview = (ExpandableListView) findViewById(R.id.mlist);
        db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);


        String td_id = "";

        // One row per distinct target_id the user wrote about, in text order of target_id, so "0"
        // comes before any id that sorts after it.
        Cursor cursor = db.rawQuery("select target_id from sdresult where cnum=? and writer_id=? group by target_id order by target_id", new String[]{cnum, Bsangdam_main.sdid});
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            String cm = "";
            String cmp = "";
            String tcm = "";
            String tcmp = "";
            String ce = "";
            String cep = "";


            // cm and cmp hold the user's latest memo and its flag, ce and cep the latest rating
            // and its flag, and tcm and tcmp the target's memo about the user. All of them are
            // reset for each target so that values never carry over to the next one.
            for (int i = 0; i < cursor.getCount(); i++) {
                td_id = cursor.getString(0);
                Cursor qcursor = db.rawQuery("select * from sdresult where cnum=? and target_id=? and writer_id=? order by target_id,r_u_time", new String[]{cnum, cursor.getString(0), Bsangdam_main.sdid});
                qcursor.moveToFirst();

                cm = "";
                cmp = "";
                ce = "";
                cep = "";
                // Target "0" rows become at most one group with no children. Counselor rows with
                // r_gb "r" are joined by newlines in r_u_time order, so texts A and then B give
                // "A\nB".
                if (cursor.getString(0).equals("0")) { //상담팀 결과 조회
                    for (int j = 0; j < qcursor.getCount(); j++) {

                        if (qcursor.getString(qcursor.getColumnIndex("writer_gb")).equals("counselor") && qcursor.getString(qcursor.getColumnIndex("r_gb")).equals("r")) {
                            // The first counselor "r" row creates the group, and later ones append
                            // to m_orders.get(0); that is this group only while target "0" is
                            // handled before any other target.
                            if (m_orders.isEmpty()) {
                                Feed mf = new Feed(qcursor.getString(qcursor.getColumnIndex("cnum")),
                                        qcursor.getString(qcursor.getColumnIndex("writer_gb")),
                                        qcursor.getString(qcursor.getColumnIndex("target_id")),
                                        qcursor.getString(qcursor.getColumnIndex("target_nm")),
                                        qcursor.getString(qcursor.getColumnIndex("consult_r")),
                                        qcursor.getString(qcursor.getColumnIndex("r_open_yn")));
                                m_orders.add(mf);
                            } else {
                                m_orders.get(0).setConsult_r(m_orders.get(0).getConsult_r() + "\n" + qcursor.getString(qcursor.getColumnIndex("consult_r")));
                            }
                        }

                        // For a client, the first "e" row met triggers a query for the newest such
                        // row (r_u_time descending), so the group shows the latest rating, and the
                        // loop stops there.
                        if (qcursor.getString(qcursor.getColumnIndex("writer_gb")).equals("client") && qcursor.getString(qcursor.getColumnIndex("r_gb")).equals("e")) {
                            Cursor ecursor = db.rawQuery("select * from sdresult where cnum=? and target_id=? and writer_id=? and writer_gb='client' and r_gb='e' order by target_id,r_u_time desc", new String[]{cnum, cursor.getString(0), Bsangdam_main.sdid});
                            ecursor.moveToFirst();

                            Feed mf = new Feed(ecursor.getString(ecursor.getColumnIndex("cnum")),
                                    ecursor.getString(ecursor.getColumnIndex("writer_gb")),
                                    ecursor.getString(ecursor.getColumnIndex("target_id")),
                                    ecursor.getString(ecursor.getColumnIndex("target_nm")),
                                    ecursor.getString(ecursor.getColumnIndex("consult_r")),
                                    ecursor.getString(ecursor.getColumnIndex("r_open_yn")));
                            m_orders.add(mf);

                            ecursor.close();
                            break;
                        }

                        qcursor.moveToNext();
                    }
                } else {
                    // The ids come from the first row of qcursor, which always has at least one
                    // row because its target id came from the same table under the same filter.
                    String te_id = qcursor.getString(qcursor.getColumnIndex("cnum"));
                    String tte_id = qcursor.getString(qcursor.getColumnIndex("writer_gb"));
                    String tt_id = qcursor.getString(qcursor.getColumnIndex("target_id"));
                    String ttt_id = qcursor.getString(qcursor.getColumnIndex("target_nm"));

                    ArrayList<SFeed> me = new ArrayList();
                    // Keeps position 0 for a target "0" group: when the user wrote nothing for
                    // "0", an empty placeholder whose open flag is "N" is put first.
                    if (m_orders.isEmpty()) {
                        Feed mf = new Feed(te_id, tte_id, "0", null, "", "N");
                        m_orders.add(mf);
                    }

                    // Rows come in ascending r_u_time, so for "m" and for "e" the last row wins;
                    // memos written as X and then Y leave cm as Y. Other r_gb values are ignored.
                    // The "m" flag comes from target_open_yn and the "e" flag from r_open_yn.
                    for (int j = 0; j < qcursor.getCount(); j++) {

                        switch (qcursor.getString(qcursor.getColumnIndex("r_gb"))) {
                            case "m":
                                cm = qcursor.getString(qcursor.getColumnIndex("consult_r"));
                                cmp = qcursor.getString(qcursor.getColumnIndex("target_open_yn"));
                                break;
                            case "e":
                                ce = qcursor.getString(qcursor.getColumnIndex("consult_r"));
                                cep = qcursor.getString(qcursor.getColumnIndex("r_open_yn"));
                                break;
                        }
                        qcursor.moveToNext();
                    }
                    // memo the target wrote about me
                    tcm = "";
                    tcmp = "";
                    // The roles swap here: the writer is the current target td_id and the target
                    // is the user, newest first, so only the latest memo is taken. With none, tcm
                    // and tcmp stay "", and getChildView then shows the private text.
                    Cursor tcursor = db.rawQuery("select * from sdresult where cnum=? and writer_id=? and target_id=? and r_gb='m' order by r_u_time desc", new String[]{te_id, td_id, Bsangdam_main.sdid});
                    tcursor.moveToFirst();

                    if (tcursor.getCount() > 0) {
                        tcm = tcursor.getString(tcursor.getColumnIndex("consult_r"));
                        tcmp = tcursor.getString(tcursor.getColumnIndex("target_open_yn"));
                    }
                    tcursor.close();

                    // Every person group gets exactly one child that carries both memos and the
                    // rating.
                    me.add(new SFeed(te_id, tte_id, tt_id, ttt_id, cm, cmp, tcm, tcmp, ce, cep));

                    Feed mf = new Feed(te_id, tte_id, tt_id, ttt_id, me);
                    m_orders.add(mf);
                }
                qcursor.close();
                cursor.moveToNext();
            }

            // add the targets that have no result yet
            Cursor tgcursor = db.rawQuery("select * from sdlist_c where cnum=?", new String[]{cnum});
            tgcursor.moveToFirst();

            // sid and sname are parallel comma lists, and a name is taken at the same index as its
            // id, so both lists need the same count. The sdlist_c row must exist, because
            // getString on an empty cursor throws.
            String[] tgid = tgcursor.getString(tgcursor.getColumnIndex("sid")).split(",");
            String[] tgnm = tgcursor.getString(tgcursor.getColumnIndex("sname")).split(",");

            for (int j = 0; j < tgid.length; j++) {
                boolean exists = false;
                // A linear check against each group's target_id keeps an id already built from
                // sdresult from being added twice; each added group gets a blank child with every
                // flag "N".
                for (int k = 0; k < m_orders.size(); k++) {
                    if (m_orders.get(k).getTarget_id().equals(tgid[j])) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    ArrayList<SFeed> me = new ArrayList();
                    me.add(new SFeed(tgcursor.getString(tgcursor.getColumnIndex("cnum")), wgb,
                            tgid[j], tgnm[j], "",
                            "N", "",
                            "N", "", "N"));
                    Feed mf = new Feed(tgcursor.getString(tgcursor.getColumnIndex("cnum")), wgb,
                            tgid[j], tgnm[j], me);
                    m_orders.add(mf);
                }
            }
            tgcursor.close();
            cursor.close();
        } else {
            // The user wrote nothing for this cnum, so a placeholder group "0" with wgb as its
            // writer_gb goes first, followed by one blank group per sid in listed order.
            cursor.close();
            Cursor tgcursor = db.rawQuery("select * from sdlist_c where cnum=?", new String[]{cnum});
            tgcursor.moveToFirst();

            Feed mf = new Feed(tgcursor.getString(tgcursor.getColumnIndex("cnum")), wgb, "0", null, "", "N");
            m_orders.add(mf);

            String[] tgid = tgcursor.getString(tgcursor.getColumnIndex("sid")).split(",");
            String[] tgnm = tgcursor.getString(tgcursor.getColumnIndex("sname")).split(",");

            for (int j = 0; j < tgid.length; j++) {
                ArrayList<SFeed> me = new ArrayList();
                me.add(new SFeed(tgcursor.getString(tgcursor.getColumnIndex("cnum")), wgb,
                        tgid[j], tgnm[j], "",
                        "N", "",
                        "N", "", "N"));
                Feed trf = new Feed(tgcursor.getString(tgcursor.getColumnIndex("cnum")), wgb,
                        tgid[j], tgnm[j], me);
                m_orders.add(trf);
            }
            tgcursor.close();
        }
        // setListEvent has to run before the expandGroup calls below, and groupStatus has to be
        // sized before them, because the expand listener writes groupStatus[i] = 1 for each group
        // it expands.
        m_adapter = new MyExpandableListAdapter(this);
        setListEvent();
        mylistview.setDividerHeight(1);
        mylistview.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
        groupStatus = new int[m_orders.size()];
        // Every group starts expanded, so every slot of groupStatus is 1 once this loop ends.
        for (int i = 0; i < m_orders.size(); i++) {
            mylistview.expandGroup(i);
        }

        for (int i = 0; i < m_orders.size(); i++) {
            if (groupStatus != null && groupStatus.length > i) {
                if (groupStatus[i] == 1) {
                    mylistview.expandGroup(i);
                }
            }
        }

        // setSelection scrolls the list so that group position listpos is at the top.
        mylistview.setSelection(listpos);
    }

    /**
     * Loads category codes and names from ctlist into the parallel static lists in Bsangdam_main,
     * so that index i of codelist is the code whose name is at index i of catelist. It loads only
     * while catelist is null or empty, so an empty ctlist is queried again on the next call.
     */
    public Boolean getcatelist() {
        if (Bsangdam_main.catelist != null && Bsangdam_main.catelist.size() > 0) {
            return true;
        } else {
            Bsangdam_main.catelist = new ArrayList<String>();
            Bsangdam_main.codelist = new ArrayList<String>();

            SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
            // Ordered by cthigh, then ctord, then ctnum; callers look codes up with indexOf, so
            // for a repeated ctnum the first one in this order is used.
            Cursor cursor = db.rawQuery("select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum", null);
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Bsangdam_main.codelist.add(cursor.getString(cursor.getColumnIndex("ctnum")));
                    Bsangdam_main.catelist.add(cursor.getString(cursor.getColumnIndex("ctnm")));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            db.close();

            return true;
        }
    }

    /**
     * Copies the first row of xid_log2 into the static fields of Xidstory_main and posts them to
     * b_login. On a reply whose base.msg is exactly "OK", it stores the returned userid and usernm
     * as sdid and sdnm. With no stored row, the static fields keep their earlier values.
     */
    public void sdlogin() {
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
        Cursor cursor = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2", null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            Xidstory_main.xidid = cursor.getString(0);
            Xidstory_main.xidpass = cursor.getString(1);
            Xidstory_main.xidname = cursor.getString(2);
            Xidstory_main.did = cursor.getString(3);
            Xidstory_main.USER_ID = cursor.getString(4);

        }
        cursor.close();

        String url = getText(R.string.bsangdamurl).toString() + "b_login";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject inputjson = new JSONObject();
        // The puts share one try with the package lookup, so if getPackageInfo throws, dvc_id and
        // every field after it are missing from the request.
        try {
            inputjson.put("userid", Xidstory_main.xidid);
            inputjson.put("usernm", Xidstory_main.xidpass);
            inputjson.put("role", "PRO");

            String appversion = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;

            inputjson.put("dvc_id", Xidstory_main.did);
            inputjson.put("dvc_gb", "Android");
            // receive joins the app's versionName, the device model and the OS release with
            // hyphens.
            inputjson.put("receive", appversion + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
            inputjson.put("mac_id", "");
            inputjson.put("mac_name", "");
            inputjson.put("tel_num", "");

        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String encmessage = "";
        try {
            encmessage = shinc.sencrypt(inputjson.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The store is attached before the post so that cookies from the login reply land in
        // sangdamcookiestore.
        Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(this.getApplicationContext());
        client.setCookieStore(Bsangdam_main.sangdamcookiestore);

        params.put("ikey", encmessage);
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                String message = "";
                if (responseBody != null) {
                    try {
                        message = shinc.sdecryptutf(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // An empty message is reported here, and then the parse below fails and is only
                // logged, so sdid stays unchanged.
                if (message.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }

                try {
                    Log.e("jj", "l=" + message);
                    JSONObject jsonmessage = new JSONObject(message);

                    JSONObject base = jsonmessage.getJSONObject("base");
                    String msg = base.getString("msg").toString();
                    if (msg.equals("OK")) {

                        String userid = jsonmessage.getJSONObject("user").getString("userid");
                        String usernm = jsonmessage.getJSONObject("user").getString("usernm");

                        Bsangdam_main.sdid = userid;
                        Bsangdam_main.sdnm = usernm;
                        // The role and the list may have been drawn before the id was known.
                        setsangseinfo();
                        getrstlist(Integer.parseInt(cnum));

                    }

                } catch (JSONException e) {
                    Log.e("jj", "e=" + e);
                }


            }

            // A failed login is only logged; sdid stays empty, and the next onResume tries again.
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Log.e("받은값zzzzz:", "ㅠㅠ");
            }
        });
    }

    /**
     * One list group. The six-argument form is for the target "0" group: it carries consult_r and
     * r_open_yn and gets an empty child list. The five-argument form is for a person group and
     * carries the child list, while its consult_r and r_open_yn stay null.
     */
    class Feed {
        private String cnum, writer_gb, target_id, target_nm, consult_r, r_open_yn, r_gb;
        private ArrayList<SFeed> slist;

        public Feed(String cnum, String writer_gb, String target_id, String target_nm, ArrayList<SFeed> slist) {
            this.cnum = cnum;
            this.writer_gb = writer_gb;
            this.target_id = target_id;
            this.target_nm = target_nm;
            this.slist = slist;
        }

        public Feed(String cnum, String writer_gb, String target_id, String target_nm, String consult_r, String r_open_yn) {
            this.cnum = cnum;
            this.writer_gb = writer_gb;
            this.target_id = target_id;
            this.target_nm = target_nm;
            this.consult_r = consult_r;
            this.r_open_yn = r_open_yn;
            this.slist = new ArrayList<SFeed>();
        }


        public String getCnum() {
            return cnum;
        }

        public String getWriter_gb() {
            return writer_gb;
        }

        public String getTarget_id() {
            return target_id;
        }

        public String getTarget_nm() {
            return target_nm;
        }

        /**
         * listshow uses this to append further counselor text to the group at position 0.
         */
        public void setConsult_r(String consult_r) {
            this.consult_r = consult_r;
        }

        public String getConsult_r() {
            return consult_r;
        }

        public String getR_open_yn() {
            return r_open_yn;
        }

        public ArrayList<SFeed> getSlist() {
            return slist;
        }
    }

    /**
     * One child row for a person: consult_m and m_open_yn are the user's memo and its flag,
     * target_consult_m and target_m_open_yn are the target's memo about the user, and consult_e
     * and e_open_yn are the user's rating text and its flag.
     */
    class SFeed {
        private String cnum, writer_gb, target_id, target_nm, consult_m, m_open_yn, target_consult_m, target_m_open_yn, consult_e, e_open_yn;

        public SFeed(String cnum, String writer_gb, String target_id, String target_nm, String consult_m, String m_open_yn, String target_consult_m, String target_m_open_yn, String consult_e, String e_open_yn) {
            this.cnum = cnum;
            this.writer_gb = writer_gb;
            this.target_id = target_id;
            this.target_nm = target_nm;
            this.consult_m = consult_m;
            this.m_open_yn = m_open_yn;
            this.target_consult_m = target_consult_m;
            this.target_m_open_yn = target_m_open_yn;
            this.consult_e = consult_e;
            this.e_open_yn = e_open_yn;
        }

        public String getCnum() {
            return cnum;
        }

        public String getWriter_gb() {
            return writer_gb;
        }

        public String getTarget_id() {
            return target_id;
        }

        public String getTarget_nm() {
            return target_nm;
        }

        public String getConsult_m() {
            return consult_m;
        }

        public String getM_open_yn() {
            return m_open_yn;
        }

        public String getTarget_consult_m() {
            return target_consult_m;
        }

        public String getTarget_m_open_yn() {
            return target_m_open_yn;
        }

        public String getConsult_e() {
            return consult_e;
        }

        public String getE_open_yn() {
            return e_open_yn;
        }
    }

    /**
     * Reads the static m_orders directly, so it always shows the list that listshow built last.
     * Group and child ids are simply their positions.
     */
    private class MyExpandableListAdapter extends BaseExpandableListAdapter {
        Context ctx;

        public MyExpandableListAdapter(Context ctx) {
            this.ctx = ctx;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return m_orders.get(groupPosition).getSlist().get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * The target "0" group has zero children, and every person group has one.
         */
        public int getChildrenCount(int groupPosition) {
            return m_orders.get(groupPosition).getSlist().size();
        }

        /**
         * Inflates the given layout only when there is no view to reuse; a reused view keeps the
         * layout it was first made with.
         */
        public View getConvertView(View convertView, int layout) {
            if (convertView == null) {
                convertView = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
            }
            return convertView;
        }

        public Object getGroup(int groupPosition) {
            return m_orders.get(groupPosition);
        }

        public int getGroupCount() {
            return m_orders.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Both kinds of group share the sd_resultitem layout, so each branch sets the visibility
         * of elji_line, rate_line and namelist; otherwise a recycled view could keep sections from
         * the other kind.
         */
        public View getGroupView(final int gpos, boolean isExpanded, View convertView, ViewGroup parent) {
            View mv = convertView;
            if (mv == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mv = vi.inflate(R.layout.sd_resultitem, null);
            }

            Feed mf = m_orders.get(gpos);

            if (mf != null) {
                LinearLayout elji_line = (LinearLayout) mv.findViewById(R.id.elji_line);
                LinearLayout rate_line = (LinearLayout) mv.findViewById(R.id.rate_line);
                final LinearLayout namelist = (LinearLayout) mv.findViewById(R.id.namelist);

                if (mf.getTarget_id().equals("0")) { //상담팀의 결과
                    LinearLayout elji_info = (LinearLayout) mv.findViewById(R.id.elji_info);
                    TextView elji_open_yn = (TextView) mv.findViewById(R.id.elji_open_yn);
                    TextView elji_text = (TextView) mv.findViewById(R.id.elji_text);

                    LinearLayout rate_info = (LinearLayout) mv.findViewById(R.id.rate_info);
                    ImageView s1 = (ImageView) mv.findViewById(R.id.rate_star1);
                    ImageView s2 = (ImageView) mv.findViewById(R.id.rate_star2);
                    ImageView s3 = (ImageView) mv.findViewById(R.id.rate_star3);
                    ImageView s4 = (ImageView) mv.findViewById(R.id.rate_star4);
                    ImageView s5 = (ImageView) mv.findViewById(R.id.rate_star5);
                    TextView rate_text = (TextView) mv.findViewById(R.id.rate_text);

                    namelist.setVisibility(View.GONE);

                    // writer_gb decides how consult_r is shown: "counselor" shows it as text with
                    // a public or private label, and any other value shows it as a rating.
                    if (mf.getWriter_gb().equals("counselor")) {
                        elji_line.setVisibility(View.VISIBLE);
                        rate_line.setVisibility(View.GONE);

                        elji_text.setText(mf.getConsult_r());
                        elji_open_yn.setText((mf.getR_open_yn() != null && mf.getR_open_yn().equals("Y")) ? "공개" : "비공개");
                    } else {
                        elji_line.setVisibility(View.GONE);
                        rate_line.setVisibility(View.VISIBLE);

                        // Rating text has the form "<stars>-<comment>": "4-good" lights the first
                        // four stars and shows "good", and counts above 5 light all five. A star
                        // part that is "" or "null" leaves every star off. With no "-" the stars
                        // stay off and rate_text is not set.
                        String rrate = mf.getConsult_r();
                        s1.setImageResource(R.drawable.sd_rate_off);
                        s2.setImageResource(R.drawable.sd_rate_off);
                        s3.setImageResource(R.drawable.sd_rate_off);
                        s4.setImageResource(R.drawable.sd_rate_off);
                        s5.setImageResource(R.drawable.sd_rate_off);

                        if (rrate.contains("-")) {
                            if (!rrate.substring(0, rrate.indexOf("-")).equals("null") && !rrate.substring(0, rrate.indexOf("-")).equals("")) {
                                int rt = Integer.parseInt(rrate.substring(0, rrate.indexOf("-")));

                                if (rt >= 1) {
                                    s1.setImageResource(R.drawable.sd_rate_on);
                                }
                                if (rt >= 2) {
                                    s2.setImageResource(R.drawable.sd_rate_on);
                                }
                                if (rt >= 3) {
                                    s3.setImageResource(R.drawable.sd_rate_on);
                                }
                                if (rt >= 4) {
                                    s4.setImageResource(R.drawable.sd_rate_on);
                                }
                                if (rt >= 5) {
                                    s5.setImageResource(R.drawable.sd_rate_on);
                                }
                            }
                            rate_text.setText(rrate.substring(rrate.indexOf("-") + 1));
                        }
                    }
                } else {
                    elji_line.setVisibility(View.GONE);
                    rate_line.setVisibility(View.GONE);
                    namelist.setVisibility(View.VISIBLE);

                    LinearLayout indisangse = (LinearLayout) mv.findViewById(R.id.indisangse);
                    TextView nametext = (TextView) mv.findViewById(R.id.nametext);
                    ImageView nameopen = (ImageView) mv.findViewById(R.id.nameopen);

                    // Shown as name(id), for example "Kim(k01)".
                    nametext.setText(mf.getTarget_nm() + "(" + mf.getTarget_id() + ")");
                    Log.e("jj", "group count=" + getGroupCount());
                    // Two groups means group 0 plus a single person, so a tap here can only
                    // expand.
                    if (getGroupCount() <= 2) { //그룹이 2개 이하인 경우 화살표 표시 안함.
                        nameopen.setVisibility(View.GONE);

                        namelist.setOnClickListener(new View.OnClickListener() {//상담사 이름 부분 터치시 펼치기
                            public void onClick(View v) {
                                mylistview.expandGroup(gpos);
                            }
                        });
                    } else {
                        // The tap reads groupStatus to decide whether to collapse or expand. The
                        // listeners update that slot, and the arrow is redrawn from it when the
                        // header is bound again.
                        namelist.setOnClickListener(new View.OnClickListener() {//상담사 이름 부분 터치시 펼치기/닫기
                            public void onClick(View v) {
                                if (getGroupCount() > 2) {
                                    if (groupStatus[gpos] == 1) {
                                        mylistview.collapseGroup(gpos);
                                    } else {
                                        mylistview.expandGroup(gpos);
                                    }
                                }
                            }
                        });

                        if (groupStatus[gpos] == 1) {
                            nameopen.setImageResource(R.drawable.sd_arrow_up);
                        } else {
                            nameopen.setImageResource(R.drawable.sd_arrow_down);
                        }
                    }
                }
            }
            return mv;
        }

        /**
         * Binds the single SFeed of a person group. The target's memo is shown only when its flag
         * is exactly "Y"; otherwise a fixed text and the private label appear. The user's own memo
         * is always shown.
         */
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View tv = convertView;
            if (tv == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                tv = vi.inflate(R.layout.sd_resultitemc, null);
            }

            final SFeed tf = m_orders.get(groupPosition).getSlist().get(childPosition);

            LinearLayout tgmemo = (LinearLayout) tv.findViewById(R.id.tgmemo);
            TextView tgmemo_text = (TextView) tv.findViewById(R.id.tgmemo_text);
            TextView tgmemo_open_yn = (TextView) tv.findViewById(R.id.tgmemo_open_yn);

            if (tf.getTarget_m_open_yn().equals("Y")) {
                tgmemo_text.setText(tf.getTarget_consult_m());
                tgmemo_open_yn.setText("공개");
            } else {
                tgmemo_text.setText("작성자만 열람 가능합니다.");
                tgmemo_open_yn.setText("비공개");
            }


            LinearLayout mymemo = (LinearLayout) tv.findViewById(R.id.mymemo);
            TextView mymemo_text = (TextView) tv.findViewById(R.id.mymemo_text);
            TextView mymemo_open_yn = (TextView) tv.findViewById(R.id.mymemo_open_yn);

            mymemo_text.setText(tf.getConsult_m());
            mymemo_open_yn.setText((tf.getM_open_yn().equals("Y")) ? "공개" : "비공개");


            LinearLayout rate = (LinearLayout) tv.findViewById(R.id.rate);
            ImageView rstar1 = (ImageView) tv.findViewById(R.id.rate_star1);
            ImageView rstar2 = (ImageView) tv.findViewById(R.id.rate_star2);
            ImageView rstar3 = (ImageView) tv.findViewById(R.id.rate_star3);
            ImageView rstar4 = (ImageView) tv.findViewById(R.id.rate_star4);
            ImageView rstar5 = (ImageView) tv.findViewById(R.id.rate_star5);
            TextView rrate = (TextView) tv.findViewById(R.id.rate_text);

            // Every star and the text are reset first because the view may be recycled from
            // another group; the rating then follows the same "<stars>-<comment>" form as the
            // group rating.
            rstar1.setImageResource(R.drawable.sd_rate_off);
            rstar2.setImageResource(R.drawable.sd_rate_off);
            rstar3.setImageResource(R.drawable.sd_rate_off);
            rstar4.setImageResource(R.drawable.sd_rate_off);
            rstar5.setImageResource(R.drawable.sd_rate_off);
            rrate.setText("");

            if (tf.getConsult_e().contains("-")) {
                if (!tf.getConsult_e().substring(0, tf.getConsult_e().indexOf("-")).equals("null") && !tf.getConsult_e().substring(0, tf.getConsult_e().indexOf("-")).equals("")) {
                    int rt = Integer.parseInt(tf.getConsult_e().substring(0, tf.getConsult_e().indexOf("-")));

                    if (rt >= 1) {
                        rstar1.setImageResource(R.drawable.sd_rate_on);
                    }
                    if (rt >= 2) {
                        rstar2.setImageResource(R.drawable.sd_rate_on);
                    }
                    if (rt >= 3) {
                        rstar3.setImageResource(R.drawable.sd_rate_on);
                    }
                    if (rt >= 4) {
                        rstar4.setImageResource(R.drawable.sd_rate_on);
                    }
                    if (rt >= 5) {
                        rstar5.setImageResource(R.drawable.sd_rate_on);
                    }
                }
                rrate.setText(tf.getConsult_e().substring(tf.getConsult_e().indexOf("-") + 1));
            }


            LinearLayout history = (LinearLayout) tv.findViewById(R.id.history);
            Button history_sangse = (Button) tv.findViewById(R.id.history_sangse);

            // The history section is hidden for every child.
            history.setVisibility(View.GONE);

            return tv;
        }

        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        /**
         * The ids are the positions themselves, as returned by getGroupId and getChildId.
         */
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Keeps groupStatus in step with the list. groupStatus must already be sized for the current
     * m_orders before any group is expanded or collapsed, or these writes fail.
     */
    private void setListEvent() {
        mylistview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {//List 그룹이 펼쳐지는 경우
            public void onGroupExpand(int groupPosition) {
                groupStatus[groupPosition] = 1;
            }
        });

        mylistview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {// List 그룹이 접히는 경우
            public void onGroupCollapse(int groupPosition) {
                groupStatus[groupPosition] = 0;
            }
        });
    }
}
