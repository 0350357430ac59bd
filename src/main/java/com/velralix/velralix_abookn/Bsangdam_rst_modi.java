/*
 * Runs a screen where the signed-in user enters or edits the results of one consultation,
 * identified by the cnum extra. setsangseinfo fills the header from the local sdlist_c row and
 * decides whether the user is the counselor or the client. listshow then turns that user's
 * sdresult rows into Feed groups, each participant holding one SFeed child, and shows them through
 * MyExpandableListAdapter. Edits in the rows write straight into those objects and set their modi
 * flags. The save button encrypts the changed entries with kisa, posts them, copies the returned
 * records back into sdresult and closes the screen.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

/**
 * Keeps its list data in static fields, so the adapter and every listener read the same m_orders,
 * mylistview and m_adapter, and each call to listshow replaces them.
 */
public class Bsangdam_rst_modi extends Activity {

    LinearLayout childinfo;
    LinearLayout sangseinfo;
    /**
     * These point at the edit fields of the group row that getGroupView bound most recently;
     * listeners that read these fields at event time act on that row.
     */
    EditText elji_text_modify;
    EditText rate_text_modify;
    /**
     * Consultation number from the intent extra. It goes unquoted into several SQL strings and
     * through Integer.parseInt when saving, so it has to be numeric.
     */
    String cnum;
    /**
     * Intent extra whose only effect here is the title: the value "1" picks the first of the two
     * title words.
     */
    String state;
    /**
     * Role of the current user in this consultation, "counselor" or "client", set by setsangseinfo
     * from the csinfo list. Feed's constructor and the blank rows in listshow read it, so it must
     * be set before listshow runs; it stays empty when no sdlist_c row matches.
     */
    String wgb = "";
    /**
     * Reset to 0 on create and set to -1 after a successful save.
     */
    int ischanged = 0;
    public Bsangdam_rst_modi() {
        super();
    }
    /**
     * Spinner built in onCreateDialog. Both save callbacks dismiss it and then call removeDialog,
     * so the next showDialog builds a fresh one.
     */
    ProgressDialog dlgProgress;
    TextView sangseinfo0;
    TextView sangseinfo1;
    TextView sangseinfo2;
    TextView sangseinfo3;
    /**
     * Expansion state for each group, 1 for expanded and 0 for collapsed. The listeners from
     * setListEvent write it, getGroupView reads it for the arrow and the toggle, and listshow
     * sizes it to m_orders.
     */
    private int[] groupStatus;
    static ExpandableListView mylistview;
    Button homebutton2;
    ImageButton backbutton;
    /**
     * Group list shared with the adapter, which reads it directly instead of holding a copy;
     * listshow swaps in a new list each time.
     */
    static ArrayList<Feed> m_orders;
    static MyExpandableListAdapter m_adapter;
    kisa shinc;
    SQLiteDatabase db;
    Toast t;
    /**
     * Position the list scrolls to at the end of listshow; it is static, so it outlives this
     * instance.
     */
    static int listpos;
    /**
     * Dialog id passed to showDialog and removeDialog.
     */
    final int DEFAULT_PROGRESS_BAR = 1;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case (DEFAULT_PROGRESS_BAR) :
                dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getText(R.string.all_message3).toString());
                dlgProgress.setIndeterminate(true);
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlgProgress.setCancelable(true);
                return dlgProgress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
     * behind it.
     */
    public void toastshow(String msg) {
        if(t==null){
            t = Toast.makeText(Bsangdam_rst_modi.this, msg , Toast.LENGTH_SHORT);
        }else{
            t.setText(msg);
        }
        t.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_result_modi);

        // The kisa instance encrypts every request body and decrypts every response, so it has to
        // exist before any network call below.
        shinc = new kisa();
        ischanged = 0;

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            cnum = extras.getString("cnum");
            state = extras.getString("state");
        }else{
            finish();
        }

        backbutton = findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });
        homebutton2 = findViewById(R.id.homebutton2);
        homebutton2.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // The header button saves instead of navigating; see modifyresult.
                modifyresult();
            }
        });

        TextView maintext = findViewById(R.id.maintext);
        // A state of "1" picks the first title word and any other value picks the second.
        maintext.setText("상담 결과 상세 " + (state.equals("1")?"입력":"수정"));

        sangseinfo0 = findViewById(R.id.sangseinfo0);
        sangseinfo1 = findViewById(R.id.sangseinfo1);
        sangseinfo2 = findViewById(R.id.sangseinfo2);
        sangseinfo3 = findViewById(R.id.sangseinfo3);


        mylistview = findViewById(R.id.mlist);

        // setsangseinfo must come first because it sets wgb, which the Feed constructor and the
        // blank rows built in listshow read.
        setsangseinfo();
        listshow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("") || Bsangdam_main.sangdamcookiestore==null) {
            sdlogin();
        }
    }

    /**
     * Fills the four header texts from the sdlist_c row for cnum and sets wgb; with no such row
     * the texts and wgb are left as they were. It opens the shared db field and closes it before
     * returning.
     */
    public void setsangseinfo(){
        db= openOrCreateDatabase("xid_menu", SQLiteDatabase.CREATE_IF_NECESSARY,
                null);
        Cursor cursor=db.rawQuery("select * from sdlist_c where cnum="+cnum,null);
        cursor.moveToFirst();

        if(cursor.getCount()>0){
            // csinfo is a comma list of ids, and the user counts as counselor only on an exact
            // token match. For example, csinfo "a,b" with sdid "b" gives counselor, while "a, b"
            // would not match because tokens are not trimmed.
            wgb = Arrays.asList(cursor.getString(cursor.getColumnIndex("csinfo")).split(",")).contains(Bsangdam_main.sdid)?"counselor":"client";

            // cate is stored as a bracketed comma list. The brackets are dropped and each code is
            // mapped to its name through the parallel lists codelist and catelist, skipping codes
            // that are not found. For "[3,7]" with codelist ["3","5"] and catelist
            // ["Counsel","Study"], the text is "Counsel".
            String catelist = cursor.getString(cursor.getColumnIndex("cate")).replace("[","").replace("]", "");
            String[] cl = catelist.split(",");
            String clString = "";
            // getcatelist fills the cached lists from ctlist when they are empty and returns true
            // on each path.
            if(getcatelist()){
                for(int i=0;i<cl.length;i++){
                    if(Bsangdam_main.codelist.indexOf(cl[i]) >= 0) clString = clString + (clString.length()==0?"":",") + Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(cl[i]));
                }
            }else{
                clString = "";
            }
            String date = cursor.getString(cursor.getColumnIndex("date"));
            String starttime = cursor.getString(cursor.getColumnIndex("starttime"));
            String endtime = cursor.getString(cursor.getColumnIndex("endtime"));
            String realst = cursor.getString(cursor.getColumnIndex("realst"));
            String realet = cursor.getString(cursor.getColumnIndex("realet"));

            sangseinfo0.setText(cursor.getString(cursor.getColumnIndex("sname")));
            sangseinfo1.setText(clString);
            // date is read as an 8-digit string split 4/2/2 with dots. Each planned time is HHmm
            // or HHmmss, so "0930" shows as 09:30 and "093015" as 09:30:15. Shorter strings throw
            // StringIndexOutOfBoundsException.
            sangseinfo2.setText(date.substring(0,4)+"."+date.substring(4,6)+"."+date.substring(6)+"  "+
                    starttime.substring(0,2)+":"+starttime.substring(2,4)+(starttime.length()>4?":"+starttime.substring(4,6):"")+"~"+
                    endtime.substring(0,2)+":"+endtime.substring(2,4)+(endtime.length()>4?":"+endtime.substring(4,6):""));
            // The actual times are blank when both are empty or both are the text "null", since &&
            // binds tighter than ||. Otherwise each side is shown as hh:mm: followed by the rest,
            // so "143000" becomes 14:30:00, and an empty side is left blank beside the tilde.
            sangseinfo3.setText(realst.equals("") && realet.equals("") || realst.equals("null") && realet.equals("null")?""
                    :date.substring(0,4)+"."+date.substring(4,6)+"."+date.substring(6)+"  "+
                    (realst.equals("")?"":realst.substring(0,2)+":"+realst.substring(2,4)+":"+realst.substring(4))+"~"+
                    (realet.equals("")?"":realet.substring(0,2)+":"+realet.substring(2,4)+":"+realet.substring(4)));

        }
        cursor.close();
        db.close();

    }

    /**
     * Builds one batch from every group whose modi flag is set and posts it to c_add_result_list.
     * Entries go into param_arr in list order, with cc_num beside it. An empty batch shows a toast
     * and returns before any dialog or request.
     */
    public void modifyresult(){
//여기서 리스트 돌면서 데이터 전송
        String URL = getText(R.string.bsangdamurl).toString() + "c_add_result_list";
        RequestParams params = new RequestParams();
        JSONObject ja = new JSONObject();
        try {
            JSONArray jsa = new JSONArray();
            JSONObject jo = new JSONObject();
            for(int i=0;i<m_orders.size();i++){
                boolean check;
                // Target id "0" is the general group. A counselor sends the newly typed text from
                // consult_r_add as a fresh r record with ccr_num "0". A client sends the rating as
                // an e record on its existing crnum.
                if(m_orders.get(i).getTarget_id().equals("0")){
                    if(wgb.equals("counselor")){
                        Log.e("jj","counselor r0");
                        jo = new JSONObject();
                        jo.put("target_id",m_orders.get(i).getTarget_id());
                        jo.put("r_gb","r");
                        jo.put("ccr_num","0");
                        jo.put("consult_r",m_orders.get(i).getConsult_r_add());
                        jo.put("r_target_open_yn","N");
                        jo.put("r_open_yn",m_orders.get(i).getR_open_yn());
                        jo.put("r_adm_open_yn","N");
                        // JSONObject.put with a null value removes the key, so isNull is true when
                        // consult_r_add was never set, and the entry is skipped. When the key is
                        // present, the entry goes out if the text is non-empty and not "null", or
                        // if the group was modified at all; clearing the text with the delete icon
                        // therefore still sends an empty r.
                        if(!jo.isNull("consult_r")){
                            if(jo.get("consult_r")!=null && !jo.get("consult_r").equals("null") && !jo.get("consult_r").equals("") || m_orders.get(i).isModi()) {
                                jsa.put(jo);
                            }
                        }
                    }else{
                        Log.e("jj","client e0");
                        jo = new JSONObject();
                        jo.put("target_id",m_orders.get(i).getTarget_id());
                        jo.put("r_gb","e");
                        jo.put("ccr_num",m_orders.get(i).getCrnum());
                        // getConsult_e_edit joins rating and text as "int-str", for example "4-"
                        // for four stars and no text. It returns "" when both are empty, which the
                        // check below skips.
                        jo.put("consult_r",m_orders.get(i).getConsult_e_edit());
                        jo.put("r_target_open_yn","N");
                        jo.put("r_open_yn","N");
                        jo.put("r_adm_open_yn","N");
                        if(!jo.get("consult_r").equals("") && m_orders.get(i).isModi()){
                            jsa.put(jo);
                        }
                    }
                }else{
                    //m부터 시작
                    Log.e("jj","cc m");
                    // A participant group always has one child at index 0. Its memo is sent as an
                    // m record on crnum_m, which is "0" for a participant with no stored memo yet,
                    // and the memo's open flag travels as r_target_open_yn.
                    jo = new JSONObject();
                    jo.put("target_id",m_orders.get(i).getTarget_id());
                    jo.put("r_gb","m");
                    jo.put("ccr_num",m_orders.get(i).getSlist().get(0).getCrnum_m());
                    jo.put("consult_r",m_orders.get(i).getSlist().get(0).getConsult_m());
                    jo.put("r_target_open_yn",m_orders.get(i).getSlist().get(0).getM_open_yn());
                    jo.put("r_open_yn","N");
                    jo.put("r_adm_open_yn","N");
                    if(jo.isNull("consult_r") || jo.get("consult_r")==null || jo.get("consult_r").equals("null")){
                        check = false;
                    }else{
                        check = true;
                    }
                    // The child has a single modi flag covering memo, open flag and rating.
                    // Changing any of them makes the m entry eligible, and for a counselor the e
                    // entry as well.
                    if(check && m_orders.get(i).getSlist().get(0).isModi()){
                        jsa.put(jo);
                    }
                    if(wgb.equals("counselor")){
                        Log.e("jj","counselor e");
                        jo = new JSONObject();
                        jo.put("target_id",m_orders.get(i).getTarget_id());
                        jo.put("r_gb","e");
                        jo.put("ccr_num",m_orders.get(i).getSlist().get(0).getCrnum_e() );
                        // SFeed.getConsult_e_edit returns null when rating and text are both
                        // empty; put then drops the key and isNull skips the entry.
                        jo.put("consult_r",m_orders.get(i).getSlist().get(0).getConsult_e_edit());
                        jo.put("r_target_open_yn","N");
                        jo.put("r_open_yn","N");
                        jo.put("r_adm_open_yn","N");
                        if(!jo.isNull("consult_r")){
                            if(!jo.get("consult_r").equals("") && m_orders.get(i).getSlist().get(0).isModi()) {
                                jsa.put(jo);
                            }
                        }
                    }
                }
            }
            // cnum must be numeric here: a non-numeric value throws NumberFormatException, which
            // the JSONException handler does not catch.
            ja.put("cc_num",Integer.parseInt(cnum));
            ja.put("param_arr",jsa);

            Log.e("jj","jsa="+jsa.toString());
            if(jsa.length()==0){
                toastshow("변경사항이 없습니다.");
                return;
            }
        } catch (JSONException e) {
            Log.e("jj",e.toString());
        }
        Log.e("jj",URL);
        Log.e("jj",ja.toString());
        String jString = "";
        try {
            // The whole JSON text is encrypted with kisa and sent as the single form field ikey.
            jString =shinc.sencrypt(ja.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("ikey", jString);

        // Make RESTful webservice call using AsyncHttpClient object
        showDialog(DEFAULT_PROGRESS_BAR);

        AsyncHttpClient client = new AsyncHttpClient();
        try {
            // A new persistent cookie store is made for each request and kept in the static field
            // of Bsangdam_main, which onResume checks for null.
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Timeout in milliseconds, that is 25 seconds.
        client.setTimeout(25000);
        client.post(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                // On failure the error body is logged and the dialog removed; the screen stays
                // open with its edits intact.
                Log.e("jj","fail"+(arg2!=null?new String(arg2):""));
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }//fin onFailure

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] arg2)  {

                String jString = "";
                //base 16진수 들을 문자열로 변경하는 부분
                if(arg2!=null) {
                    try {
                        // The body is decrypted with sdecrypt, while sdlogin uses sdecryptutf for
                        // its response.
                        jString = shinc.sdecrypt(new String(arg2));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // An empty result shows the toast. Parsing "" then throws JSONException in the
                // block below, which is caught, so the dialog is still removed at the end.
                if(jString.equals("")){
                    toastshow("c - "+getText(R.string.all_message1).toString());
                    //실패
                }// 여기는 에러메세지를 토스트로 보여줌

                String msg;
                try {
                    Log.e("jj",jString);
                    JSONObject json = new JSONObject(jString);
                    JSONObject jsonbase=json.getJSONObject("base");
                    msg=jsonbase.getString("msg");
                    // The success test is the exact text "Ok", while sdlogin checks for "OK", so
                    // the two endpoints differ in case.
                    if(msg.toString().equals("Ok")){
                        JSONArray jsRslt = json.getJSONArray("result");
//여기서 디비에 저장하기

                        SQLiteDatabase db = openOrCreateDatabase("xid_menu",SQLiteDatabase.CREATE_IF_NECESSARY,null);
                        // Same schema as in listshow, and both create statements must stay in
                        // step, since this callback can run before the table exists on the device.
                        db.execSQL("create table if not exists sdresult(" +
                                "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "crnum TEXT," +
                                "cnum TEXT," +
                                "writer_gb TEXT," +
                                "writer_id TEXT," +
                                "writer_nm TEXT," +
                                "target_id TEXT," +
                                "target_nm TEXT," +
                                "target_open_yn TEXT," +
                                "consult_r TEXT," +
                                "r_open_yn TEXT," +
                                "r_gb TEXT," +
                                "r_ord TEXT," +
                                "r_i_time TEXT," +
                                "r_u_time TEXT," +
                                "etc_1 TEXT," +
                                "etc_2 TEXT," +
                                "etc_3 TEXT" +
                                ");");

                        // Each returned record is stored by ccr_num. An existing row is updated
                        // unless the record is an r; r records are always inserted, so repeated
                        // general results pile up as separate rows that listshow later joins with
                        // newlines.
                        for(int i=0;i<jsRslt.length();i++){
                            Cursor cursor=db.rawQuery("select * from sdresult where crnum=?",
                                    new String[]{jsRslt.getJSONObject(i).getString("ccr_num")});
                            cursor.moveToFirst();
                            if(cursor.getCount()>0 && !jsRslt.getJSONObject(i).getString("r_gb").equals("r")){
                                db.execSQL("update sdresult set consult_r=?," +
                                        " target_open_yn=?," +
                                        " r_open_yn=?," +
                                        " r_u_time=?" +
                                        " where crnum=?",
                                        new Object[]{(jsRslt.getJSONObject(i).has("consult_r")?jsRslt.getJSONObject(i).getString("consult_r"):""),
                                                (jsRslt.getJSONObject(i).has("r_target_open_yn")?jsRslt.getJSONObject(i).getString("r_target_open_yn"):""),
                                                jsRslt.getJSONObject(i).getString("r_open_yn"),
                                                jsRslt.getJSONObject(i).getString("r_u_time"),
                                                jsRslt.getJSONObject(i).getString("ccr_num")});

                            }else{
                                db.execSQL("insert into sdresult(crnum, cnum, writer_gb, writer_id, writer_nm, target_id, target_nm, target_open_yn,"+
                                        "consult_r, r_open_yn, r_gb, r_ord, r_i_time,  r_u_time, etc_1, etc_2, etc_3) "+
                                        "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                                        new Object[]{
                                        jsRslt.getJSONObject(i).getString("ccr_num"),
                                        jsRslt.getJSONObject(i).getString("cc_num"),
                                        jsRslt.getJSONObject(i).getString("writer_gb"),
                                        jsRslt.getJSONObject(i).getString("writer_id"),
                                        jsRslt.getJSONObject(i).getString("writer_nm"),
                                        jsRslt.getJSONObject(i).getString("target_id"),
                                        jsRslt.getJSONObject(i).getString("target_nm"),
                                        (jsRslt.getJSONObject(i).has("r_target_open_yn")?jsRslt.getJSONObject(i).getString("r_target_open_yn"):""),
                                        (jsRslt.getJSONObject(i).has("consult_r")?jsRslt.getJSONObject(i).getString("consult_r"):""),
                                        jsRslt.getJSONObject(i).getString("r_open_yn"),
                                        jsRslt.getJSONObject(i).getString("r_gb"),
                                        jsRslt.getJSONObject(i).getString("r_ord"),
                                        (jsRslt.getJSONObject(i).has("r_i_time")?jsRslt.getJSONObject(i).getString("r_i_time"):""),
                                        (jsRslt.getJSONObject(i).has("r_u_time")?jsRslt.getJSONObject(i).getString("r_u_time"):""),
                                        jsRslt.getJSONObject(i).getString("etc_1"),
                                        jsRslt.getJSONObject(i).getString("etc_2"),
                                        jsRslt.getJSONObject(i).getString("etc_3")});
                            }
                            cursor.close();

                        }

                        // The consultation row is found through the cc_num of the first returned
                        // record. An empty result array throws here, so nothing is marked and the
                        // screen stays open.
                        Cursor cursor=db.rawQuery("select * from sdlist_c where cnum=? ",
                                new String[]{jsRslt.getJSONObject(0).getString("cc_num")});
                        cursor.moveToFirst();

                        if(cursor.getCount()>0){
                            // Once the results are stored, the sdlist_c row for this consultation
                            // gets state '0'.
                            db.execSQL("update sdlist_c set state='0' where cnum=? ",
                                    new Object[]{jsRslt.getJSONObject(0).getString("cc_num")});
                        }
                        cursor.close();
                        db.close();

                        // The static state of Bsangdam_rst is set to "00" before this screen
                        // finishes.
                        Bsangdam_rst.state = "00";
                        ischanged = -1;
                        toastshow("저장되었습니다.");
                        // finish runs before the dialog lines below; both run in this callback, so
                        // the dialog is still dismissed.
                        finish();
                    }else{
                        toastshow("저장에 실패하였습니다.");
                    }
                } catch (JSONException e) {
                    Log.e("jj",e.toString());
                }
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }//fin onSuccess
        });
    }

    /**
     * Sends a single general-result entry to c_add_result instead of the batch endpoint. The loop
     * leaves jo as the object built for the last group with target id "0", or an empty object when
     * there is none. cc_num sits inside that object, not beside a param_arr, and no progress
     * dialog is shown.
     */
    public void modifyresultonly(){
//여기서 리스트 돌면서 데이터 전송
        String URL = getText(R.string.bsangdamurl).toString()+"c_add_result";

        RequestParams params = new RequestParams();
        JSONObject jo = new JSONObject();
        try {
            boolean check;
            for(int i=0;i<m_orders.size();i++){
                if(m_orders.get(i).getTarget_id().equals("0")){
                    jo = new JSONObject();
                    jo.put("cc_num",Integer.parseInt(cnum));
                    jo.put("target_id",m_orders.get(i).getTarget_id());
                    jo.put("r_gb","r");
                    jo.put("consult_r",m_orders.get(i).getConsult_r_add());
                    jo.put("r_target_open_yn","N");
                    jo.put("r_open_yn",m_orders.get(i).getR_open_yn());
                    jo.put("r_adm_open_yn","N");

                    if(m_orders.get(i).getConsult_r_add()==null || m_orders.get(i).getConsult_r_add().equals("null")){
                       check = false;
                    }else{
                        check = !m_orders.get(i).getConsult_r_add().equals("");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jj",URL);
        Log.e("jj",jo.toString());
        String jString = "";
        try {
            jString =shinc.sencrypt(jo.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("ikey", jString);

        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.setTimeout(25000);
        client.post(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                // Failure is only logged, since there is no dialog to remove here.
                Log.e("jj","fail"+(arg2!=null?new String(arg2):""));
            }//fin onFailure

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] arg2)  {

                String jString = "";
                //base 16진수 들을 문자열로 변경하는 부분
                if(arg2!=null) {
                    try {
                        jString = shinc.sdecrypt(new String(arg2));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if(jString.equals("")){
                    toastshow("c - "+getText(R.string.all_message1).toString());
                    //실패
                }// 여기는 에러메세지를 토스트로 보여줌

                String msg;
                try {
                    Log.e("jj",jString);
                    JSONObject json = new JSONObject(jString);
                    JSONObject jsonbase=json.getJSONObject("base");
                    msg=jsonbase.getString("msg");
                    // On "Ok" the screen finishes without writing anything to sdresult.
                    if(msg.toString().equals("Ok")){
                        finish();
                    }
                } catch (JSONException e) {
                    Log.e("jj",e.toString());
                }
            }//fin onSuccess
        });
    }


    /**
     * One group row. The seven-argument constructor builds the general group (target id "0") with
     * an empty child list. The five-argument one builds a participant group whose slist holds its
     * single SFeed. Every setter except setSlist sets modi, and modifyresult sends only modified
     * groups.
     */
    class Feed{
        private String cnum;
        private String crnum;
        private String writer_gb;
        private String target_id;
        private String target_nm;
        private String consult_r;
        private String consult_e_int;
        private String consult_e_str;
        private String r_open_yn;
        private ArrayList<SFeed> slist;
        private String consult_r_add;
        /**
         * Becomes true once any tracked value changes and is never reset in this class.
         */
        private boolean modi;

        public Feed(String cnum, String writer_gb, String target_id,
                    String target_nm, ArrayList<SFeed> slist){
            this.cnum = cnum;
            this.writer_gb = writer_gb;
            this.target_id = target_id;
            this.target_nm = target_nm;
            this.slist = slist;
            this.modi = false;
        }


        /**
         * Used for the general group. consult_r is split at its first dash into rating and text
         * only when wgb is "client", so wgb must already be set; "4-a-b" gives "4" and "a-b". A
         * consult_r without a dash leaves both parts null.
         */
        public Feed(String cnum, String crnum, String writer_gb,
                    String target_id, String target_nm, String consult_r,
                     String r_open_yn) {
            this.cnum = cnum;
            this.crnum = crnum;
            this.writer_gb = writer_gb;
            this.target_id = target_id;
            this.target_nm = target_nm;
            this.consult_r = consult_r;
            if(wgb.equals("client")) {
                if (consult_r.contains("-")) {
                    this.consult_e_int = consult_r.substring(0, consult_r.indexOf("-"));
                    this.consult_e_str = consult_r.substring(consult_r.indexOf("-") + 1);
                }
            }
            this.r_open_yn = r_open_yn;
            this.slist = new ArrayList<>();
            this.modi = false;
        }
        public String getCnum() {
            return cnum;
        }
        public String getCrnum() {
            return crnum;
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
        public String getConsult_r() {
            return consult_r;
        }
        public String getR_open_yn() {
            return r_open_yn;
        }
        public String getConsult_r_add() {
            return consult_r_add;
        }
        public ArrayList<SFeed> getSlist() {
            return slist;
        }

        /**
         * listshow calls this while joining several r rows, so a general group built from more
         * than one row starts out modified.
         */
        public void setConsult_r(String consult_r) {
            this.consult_r = consult_r;
            this.modi = true;
        }
        public void setR_open_yn(String r_open_yn) {
            this.r_open_yn = r_open_yn;
            this.modi = true;
        }
        public void setConsult_r_add(String consult_r_add) {
            this.consult_r_add = consult_r_add;
            this.modi = true;
        }
        public void setSlist(ArrayList<SFeed> slist) {
            this.slist = slist;
        }
        /**
         * Turns null or the text "null" in either part into "" in place, then rejoins the parts
         * with a dash. For example, "3" and "" give "3-", and two empty parts give "".
         */
        public String getConsult_e_edit(){
            if(consult_e_int==null || consult_e_int.equals("null")){
                consult_e_int = "";
            }
            if(consult_e_str==null || consult_e_str.equals("null")){
                consult_e_str = "";
            }

            if(!consult_e_int.equals("") || !consult_e_str.equals("")) {
                return consult_e_int + "-" + consult_e_str;
            }
            return "";
        }
        public String getConsult_e_int() {
            return consult_e_int;
        }
        public void setConsult_e_int(String consult_e_int) {
            this.consult_e_int = consult_e_int;
            this.modi = true;
        }
        public String getConsult_e_str() {
            return consult_e_str;
        }
        public void setConsult_e_str(String consult_e_str) {
            this.consult_e_str = consult_e_str;
            this.modi = true;
        }

        public boolean isModi() {
            return modi;
        }
    }
    /**
     * Reads m_orders directly on each call, so it always reflects the current static list; group
     * and child ids are their positions.
     */
    private class MyExpandableListAdapter extends BaseExpandableListAdapter {
        Context ctx;

        public MyExpandableListAdapter(Context context) {
            ctx = context;
        }

        //자식 목록의 데이터를 리턴한다.
        public Object getChild(int groupPosition, int childPosition) {
            return m_orders.get(groupPosition).getSlist().get(childPosition);
        }

        //자식 목록의 아이디를 리턴한다.
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }


        //자식의 개수를 리턴한다.
        public int getChildrenCount(int groupPosition) {
            return m_orders.get(groupPosition).getSlist().size();
        }

        // 그룹 목록 데이터를 리턴한다.
        public Object getGroup(int groupPosition) {
            return m_orders.get(groupPosition);
        }


        // 그룹의 개수를 리턴한다.
        public int getGroupCount() {
            return m_orders.size();
        }


        //그룹의 ID를 리턴한다.
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        //뷰가 없으면 주어진 레이아웃으로 새로 만든다.
        public View getConvertView(View view, int resID){

            if(view == null){

                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(resID, null);
            }
            return view;
        }


        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean hasStableIds() {
            return true;
        }

        // 그룹 뷰를 설정한다.
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent){

            if(convertView == null){
                LayoutInflater vi = (LayoutInflater)Bsangdam_rst_modi.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.sd_result_modiitem, null);
            }
            final Feed feed = m_orders.get(groupPosition);
            if(feed != null){

                LinearLayout elji_line = convertView.findViewById(R.id.elji_line);
                LinearLayout rate_line = convertView.findViewById(R.id.rate_line);
                LinearLayout namelist = convertView.findViewById(R.id.namelist);

                if(feed.getTarget_id().equals("0")){
                    namelist.setVisibility(View.GONE);
                    if(feed.getWriter_gb().equals("counselor")){
                        elji_line.setVisibility(View.VISIBLE);
                        rate_line.setVisibility(View.GONE);

                        LinearLayout eljimemo = convertView.findViewById(R.id.elji_line_modify);
                        final TextView eljimemo_text = convertView.findViewById(R.id.elji_text);
                        final LinearLayout eljimemo_edit_line = convertView.findViewById(R.id.elji_edit_line);
                        elji_text_modify = convertView.findViewById(R.id.elji_text_modify);
                        ImageView eljiedit_del = convertView.findViewById(R.id.edit_del);
                        final TextView elji_text_add = convertView.findViewById(R.id.elji_text_add);
                        RadioButton emre = convertView.findViewById(R.id.elji_open_y);
                        RadioButton emrn = convertView.findViewById(R.id.elji_open_n);

                        // Tapping the add label swaps it for the edit line. Text typed there
                        // becomes consult_r_add and is sent as a new r record.
                        elji_text_add.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                elji_text_add.setVisibility(View.GONE);
                                eljimemo_edit_line.setVisibility(View.VISIBLE);
                            }
                        });
                        eljiedit_del.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                // Clearing through the delete icon still marks the group modified,
                                // so the save sends an r entry with empty text.
                                feed.setConsult_r_add("");
                                 elji_text_modify.setText("");
                            }});
                        emre.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                feed.setR_open_yn("Y");
                            }
                        });
                        emrn.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                feed.setR_open_yn("N");
                            }
                        });

                        if(feed.getConsult_r_add()!=null){
                            // The text is set before the watcher below is attached, so filling the
                            // field does not itself mark the group modified.
                            elji_text_modify.setText(feed.getConsult_r_add());
                        }
                        // The stored result, possibly several rows joined with newlines by
                        // listshow, is shown read-only; new text goes into the separate edit
                        // field.
                        eljimemo_text.setText(feed.getConsult_r());
                        // Only "Y" or "N" checks a radio button; any other stored value leaves
                        // both as they were.
                        if(feed.getR_open_yn().equals("Y")){
                            emre.setChecked(true);
                        }
                        if(feed.getR_open_yn().equals("N")) {
                            emrn.setChecked(true);
                        }

                        elji_text_modify.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            @Override
                            public void afterTextChanged(final Editable s) {
                                feed.setConsult_r_add(s.toString());
                            }
                        });

                        elji_text_modify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Losing focus copies the text once more and hides the keyboard.
                                if(hasFocus == false){
                                    feed.setConsult_r_add(elji_text_modify.getText().toString());
                                    InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(elji_text_modify.getWindowToken(),0);
                                }

                            }
                        });

                    }else{
                        elji_line.setVisibility(View.GONE);
                        rate_line.setVisibility(View.VISIBLE);

                        LinearLayout eljimemo = convertView.findViewById(R.id.rate_line_modify);

                        final ImageView rate_star_modi1 = convertView.findViewById(R.id.rate_star_modi1);
                        final ImageView rate_star_modi2 = convertView.findViewById(R.id.rate_star_modi2);
                        final ImageView rate_star_modi3 = convertView.findViewById(R.id.rate_star_modi3);
                        final ImageView rate_star_modi4 = convertView.findViewById(R.id.rate_star_modi4);
                        final ImageView rate_star_modi5 = convertView.findViewById(R.id.rate_star_modi5);

                        rate_text_modify = convertView.findViewById(R.id.rate_text_modify);

                        rate_star_modi1.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi2.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);

                        // Saved stars and text are restored only when the stored consult_r
                        // contains a dash, which is when the constructor split it. A rating above
                        // 5 lights all five stars, 0 or less lights none, and a part that is not a
                        // number throws NumberFormatException.
                        if(feed.getConsult_r().contains("-")) {
                            if(!feed.getConsult_e_int().equals("null") && !feed.getConsult_e_int().equals("")) {
                                int ind = Integer.parseInt(feed.getConsult_e_int());
                                if (ind >= 1)
                                    rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                                if (ind >= 2)
                                    rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                                if (ind >= 3)
                                    rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
                                if (ind >= 4)
                                    rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
                                if (ind >= 5)
                                    rate_star_modi5.setImageResource(R.drawable.sd_rate_b_on);
                            }
                            rate_text_modify.setText(feed.getConsult_e_str());
                        }

                        // The length filter caps the review text at 200 characters.
                        rate_text_modify.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200)});
                        rate_text_modify.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (s.length() > 1000) {
                                    toastshow(getText(R.string.all_message24).toString());
                                    rate_text_modify.setText(
                                            rate_text_modify.getText().toString().substring(0,199));
                                    int length = rate_text_modify.getText().toString().length();
                                    rate_text_modify.setSelection(length);
                                }
                            }
                            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            @Override public void afterTextChanged(Editable s) { }
                        });
                        // Each star lights itself and every star before it, dims the rest and
                        // stores its number as text. Tapping the third star gives stars 1-3 on and
                        // consult_e_int "3", which getConsult_e_edit later sends as "3-" plus the
                        // text.
                        rate_star_modi1.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi2.setImageResource(R.drawable.sd_rate_b_off);
                                rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
                                rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
                                rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                                feed.setConsult_e_int("1");
                            }
                        });
                        rate_star_modi2.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
                                rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
                                rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                                feed.setConsult_e_int("2");
                            }
                        });
                        rate_star_modi3.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
                                rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                                feed.setConsult_e_int("3");
                            }
                        });
                        rate_star_modi4.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                                feed.setConsult_e_int("4");
                            }
                        });
                        rate_star_modi5.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
                                rate_star_modi5.setImageResource(R.drawable.sd_rate_b_on);
                                feed.setConsult_e_int("5");
                            }
                        });
                        rate_text_modify.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) { }
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            @Override
                            public void afterTextChanged(final Editable s) {
                                feed.setConsult_e_str(s.toString());
                            }
                        });

                        rate_text_modify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if(hasFocus == false){
                                    feed.setConsult_e_str(rate_text_modify.getText().toString());
                                    InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(rate_text_modify.getWindowToken(),0);
                                }

                            }
                        });
                    }
                }else{
                    // Participant groups show only the name header here; memo and rating live in
                    // the child row.
                    elji_line.setVisibility(View.GONE);
                    rate_line.setVisibility(View.GONE);
                    namelist.setVisibility(View.VISIBLE);

                    LinearLayout indisangse = convertView.findViewById(R.id.indisangse);
                    TextView nametext = convertView.findViewById(R.id.nametext);
                    ImageView nameopen = convertView.findViewById(R.id.nameopen);

                    // Shown as name followed by id in parentheses, for example "Name(u12)".
                    nametext.setText(feed.getTarget_nm() + "(" + feed.getTarget_id() + ")");

                    // With two groups or fewer, meaning the general group plus at most one
                    // participant, the arrow is hidden and tapping only expands, so that
                    // participant's row cannot be collapsed from the header. Otherwise the tap
                    // toggles based on groupStatus and the arrow shows the current state. The list
                    // redraws group views after an expand or collapse, so the arrow follows.
                    if(getGroupCount()<=2){
                        nameopen.setVisibility(View.GONE);
                        namelist.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                mylistview.expandGroup(groupPosition);
                            }
                        });
                    }else {
                        namelist.setOnClickListener( new ImageView.OnClickListener(){
                            public void onClick(View v){
                                if (groupStatus[groupPosition] == 1) {
                                    mylistview.collapseGroup(groupPosition);
                                } else {
                                    mylistview.expandGroup(groupPosition);
                                }
                            }
                        });

                        //펼침 상태에 따라 화살표 표시
                        if (groupStatus[groupPosition] == 1) {
                            nameopen.setImageResource(R.drawable.sd_arrow_up);
                        } else {
                            nameopen.setImageResource(R.drawable.sd_arrow_down);
                        }
                    }
                }
            }
            return convertView;
        }

        // 자식 뷰를 설정한다.
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView == null){
                LayoutInflater vi = (LayoutInflater)Bsangdam_rst_modi.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.sd_result_modiitemc, null);
            }
            final SFeed sfeed = m_orders.get(groupPosition).getSlist().get(childPosition);
            if(sfeed != null) {

                LinearLayout item_row = convertView.findViewById(R.id.modiitemchild);

                LinearLayout tgmemo = convertView.findViewById(R.id.tgmemo);
                TextView tgmemo_text = convertView.findViewById(R.id.tgmemo_text);
                TextView tgmemo_open_yn = convertView.findViewById(R.id.tgmemo_open_yn);

                // The other person's memo is shown only when its open flag is "Y"; otherwise a
                // fixed notice takes its place, so hidden text never reaches the view.
                if (sfeed.getTarget_m_open_yn().equals("Y")) {
                    tgmemo_text.setText(sfeed.getTarget_consult_m());
                    tgmemo_open_yn.setText("공개");
                } else {
                    tgmemo_text.setText("작성자만 열람 가능합니다.");
                    tgmemo_open_yn.setText("비공개");
                }

                LinearLayout mymemo = convertView.findViewById(R.id.mymemo);
                final EditText mymemo_text_modify = convertView.findViewById(R.id.mymemo_text_modify);
                RadioButton mmre = convertView.findViewById(R.id.mymemo_open_y);
                RadioButton mmrn = convertView.findViewById(R.id.mymemo_open_n);

                // A reused row still has the watcher of the item it showed before; it goes before the
                // text is set, so that item is not written.
                mymemo_text_modify.removeTextChangedListener((TextWatcher) mymemo_text_modify.getTag());
                mymemo_text_modify.setText(sfeed.getConsult_m());
                if(sfeed.getM_open_yn().equals("Y")){
                    mmre.setChecked(true);
                }
                if(sfeed.getM_open_yn().equals("N")){
                    mmrn.setChecked(true);
                }

                // The watcher is kept in the tag so the next bind of this view can find and detach
                // it before setting new text.
                mymemo_text_modify.setTag(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void afterTextChanged(final Editable s) {
                        sfeed.setConsult_m(s.toString());
                    }
                });
                mymemo_text_modify.addTextChangedListener((TextWatcher) mymemo_text_modify.getTag());

                mymemo_text_modify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus == false){
                            sfeed.setConsult_m(mymemo_text_modify.getText().toString());
                            InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mymemo_text_modify.getWindowToken(),0);
                        }

                    }
                });
                // Radio taps set the memo's open flag, which modifyresult sends as
                // r_target_open_yn on the m record.
                mmre.setOnClickListener( new ImageView.OnClickListener(){
                    public void onClick(View v){
                        sfeed.setM_open_yn("Y");
                    }
                });
                mmrn.setOnClickListener( new ImageView.OnClickListener(){
                    public void onClick(View v){
                        sfeed.setM_open_yn("N");
                    }
                });



                LinearLayout ratelinear = convertView.findViewById(R.id.rate);

                final ImageView rate_star_modi1 = convertView.findViewById(R.id.rate_star_modi1);
                final ImageView rate_star_modi2 = convertView.findViewById(R.id.rate_star_modi2);
                final ImageView rate_star_modi3 = convertView.findViewById(R.id.rate_star_modi3);
                final ImageView rate_star_modi4 = convertView.findViewById(R.id.rate_star_modi4);
                final ImageView rate_star_modi5 = convertView.findViewById(R.id.rate_star_modi5);

                EditText rate_text_modi = convertView.findViewById(R.id.rate_text_modify);

                // All stars are dimmed first so a recycled view does not keep stars lit from an
                // earlier participant.
                rate_star_modi1.setImageResource(R.drawable.sd_rate_b_off);
                rate_star_modi2.setImageResource(R.drawable.sd_rate_b_off);
                rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
                rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
                rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                // The previous rating watcher is detached here, before the setText below, for the
                // same reason as the memo watcher.
                rate_text_modi.removeTextChangedListener((TextWatcher) rate_text_modi.getTag());
                // The rating shown is the one held now, saved or chosen on this screen.
                if(sfeed.getConsult_e_edit() != null) {
                    if(!sfeed.getConsult_e_int().equals("null") && !sfeed.getConsult_e_int().equals("")){
                        int ind = Integer.parseInt(sfeed.getConsult_e_int());
                        if (ind >= 1)
                            rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                        if (ind >= 2)
                            rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                        if (ind >= 3)
                            rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
                        if (ind >= 4)
                            rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
                        if (ind >= 5)
                            rate_star_modi5.setImageResource(R.drawable.sd_rate_b_on);

                    }

                    rate_text_modi.setText(sfeed.getConsult_e_str());
                }else{
                    rate_text_modi.setText("");
                }

                // Same star behaviour as in the group row, but writing into this child's SFeed.
                rate_star_modi1.setOnClickListener( new ImageView.OnClickListener(){
                    public void onClick(View v){
                        rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi2.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                        sfeed.setConsult_e_int("1");
                    }
                });
                rate_star_modi2.setOnClickListener( new ImageView.OnClickListener(){
                    public void onClick(View v){
                        rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi3.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                        sfeed.setConsult_e_int("2");
                    }
                });
                rate_star_modi3.setOnClickListener( new ImageView.OnClickListener(){
                    public void onClick(View v){
                        rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi4.setImageResource(R.drawable.sd_rate_b_off);
                        rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                        sfeed.setConsult_e_int("3");
                    }
                });
                rate_star_modi4.setOnClickListener( new ImageView.OnClickListener(){
                    public void onClick(View v){
                        rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi5.setImageResource(R.drawable.sd_rate_b_off);
                        sfeed.setConsult_e_int("4");
                    }
                });
                rate_star_modi5.setOnClickListener( new ImageView.OnClickListener(){
                    public void onClick(View v){
                        rate_star_modi1.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi2.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi3.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi4.setImageResource(R.drawable.sd_rate_b_on);
                        rate_star_modi5.setImageResource(R.drawable.sd_rate_b_on);
                        sfeed.setConsult_e_int("5");
                    }
                });
                rate_text_modi.setTag(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override
                    public void afterTextChanged(final Editable s) {
                        sfeed.setConsult_e_str(s.toString());
                    }
                });
                rate_text_modi.addTextChangedListener((TextWatcher) rate_text_modi.getTag());

                rate_text_modi.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus == false){
                            sfeed.setConsult_e_str(rate_text_modi.getText().toString());
                            InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(rate_text_modi.getWindowToken(),0);
                        }

                    }
                });

                // The empty branch keeps the rating visible for a counselor's row or when there
                // are more than two groups; otherwise the rating section is hidden.
                if(sfeed.getWriter_gb().equals("counselor") || getGroupCount()>2) {
                } else {
                    ratelinear.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Data for one participant row: this user's memo (an m record on crnum_m), the participant's
     * memo to this user with its open flag, and this user's rating (an e record on crnum_e) held
     * as a number part and a text part. A crnum of "0" marks a record that is not stored yet. One
     * modi flag covers all setters.
     */
    class SFeed{
        private String cnum;
        private String crnum_m;
        private String crnum_e;
        private String writer_gb;
        private String target_id;
        private String target_nm;
        private String consult_m;
        private String m_open_yn;
        private String target_consult_m;
        private String target_m_open_yn;
        private String consult_e;
        private String consult_e_int;
        private String consult_e_str;
        private String e_open_yn;
        private boolean modi;

        public SFeed(String cnum, String writer_gb, String target_id,
                     String target_nm, String crnum_m, String consult_m, String m_open_yn,
                     String target_consult_m, String target_m_open_yn,
                     String crnum_e, String consult_e, String e_open_yn) {
            this.cnum = cnum;
            this.crnum_m = crnum_m;
            this.crnum_e = crnum_e;
            this.writer_gb = writer_gb;
            this.target_id = target_id;
            this.target_nm = target_nm;
            this.consult_m = consult_m;
            this.m_open_yn = m_open_yn;
            this.target_consult_m = target_consult_m;
            this.target_m_open_yn = target_m_open_yn;
            this.consult_e = consult_e;
            // consult_e is split at its first dash with no role check, unlike Feed: "5-kind" gives
            // "5" and "kind", and "5-" gives "5" and "". Without a dash both parts stay null.
            if(consult_e.contains("-")){
                this.consult_e_int = consult_e.substring(0,consult_e.indexOf("-"));
                this.consult_e_str = consult_e.substring(consult_e.indexOf("-")+1);
            }
            this.e_open_yn = e_open_yn;
            this.modi = false;
        }

        public String getCnum() {
            return cnum;
        }
        public String getCrnum_m() {
            return crnum_m;
        }
        public String getCrnum_e() {
            return crnum_e;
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
        /**
         * Unlike Feed's version, this returns null rather than "" when both parts are empty.
         * modifyresult relies on that, because putting null drops the key and isNull then skips
         * the e entry.
         */
        public String getConsult_e_edit(){
            if(consult_e_int==null || consult_e_int.equals("null")){
                consult_e_int = "";
            }
            if(consult_e_str==null || consult_e_str.equals("null")){
                consult_e_str = "";
            }
            if(consult_e_int.equals("") && consult_e_str.equals("")) return null;
            return consult_e_int + "-" + consult_e_str;
        }
        public String getE_open_yn() {
            return e_open_yn;
        }

        public void setConsult_m(String consult_m) {
            this.consult_m = consult_m;
            this.modi = true;
        }
        public void setM_open_yn(String m_open_yn) {
            this.m_open_yn = m_open_yn;
            this.modi = true;
        }
        public void setConsult_e(String consult_e) {
            this.consult_e = consult_e;
            this.modi = true;
        }
        public void setE_open_yn(String e_open_yn) {
            this.e_open_yn = e_open_yn;
            this.modi = true;
        }
        public String getConsult_e_int() {
            return consult_e_int;
        }
        public void setConsult_e_int(String consult_e_int) {
            this.consult_e_int = consult_e_int;
            this.modi = true;
        }
        public String getConsult_e_str() {
            return consult_e_str;
        }
        public void setConsult_e_str(String consult_e_str) {
            this.consult_e_str = consult_e_str;
            this.modi = true;
        }

        public boolean isModi() {
            return modi;
        }
    }


    /**
     * Rebuilds m_orders from this user's sdresult rows for cnum and from the participant list in
     * sdlist_c, then attaches a new adapter and expands every group. With stored rows, target "0"
     * yields the general group, each other target yields one participant group, and participants
     * without rows get blank groups. With no rows, a blank general group comes first, followed by
     * one blank group per participant.
     */
    public void listshow(){
        // A new list replaces the static one, so the clear below only ever sees an empty list.
        m_orders = new ArrayList<>(1);

        if (m_orders != null) {
            m_orders.clear();
        }

        mylistview = findViewById(R.id.mlist);


        db= openOrCreateDatabase("xid_menu", SQLiteDatabase.CREATE_IF_NECESSARY,
                null);
        // The table is created here too, so the queries below work before any result has been
        // saved.
        db.execSQL("create table if not exists sdresult(" +
                "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "crnum TEXT," +
                "cnum TEXT," +
                "writer_gb TEXT," +
                "writer_id TEXT," +
                "writer_nm TEXT," +
                "target_id TEXT," +
                "target_nm TEXT," +
                "target_open_yn TEXT," +
                "consult_r TEXT," +
                "r_open_yn TEXT," +
                "r_gb TEXT," +
                "r_ord TEXT," +
                "r_i_time TEXT," +
                "r_u_time TEXT," +
                "etc_1 TEXT," +
                "etc_2 TEXT," +
                "etc_3 TEXT" +
                ");");


        db=openOrCreateDatabase("xid_menu",MODE_PRIVATE,null);
        // Distinct target ids written by this user, in text order; when "0" sorts first, the
        // general group ends up at index 0.
        Cursor cc = db.rawQuery("select target_id from sdresult where cnum='"+cnum+"' and writer_id='"+(Bsangdam_main.sdid)+"' group by target_id order by target_id",null);
        cc.moveToFirst();
        if(cc.getCount() > 0){
            for(int i = 0; i < cc.getCount(); i++){
                Cursor result = db.rawQuery("select * from sdresult where cnum='"+cnum+"' and target_id='"+cc.getString(0)+"' and writer_id='"+Bsangdam_main.sdid+"' order by target_id,r_u_time",null);
                result.moveToFirst();

                if(cc.getString(0).equals("0")){
                    for(int j = 0; j < result.getCount(); j++){
                        if(result.getString(result.getColumnIndex("writer_gb")).equals("counselor") && result.getString(result.getColumnIndex("r_gb")).equals("r") ){
                            // The first counselor r row creates the general group. Later ones, in
                            // r_u_time order, are appended to its consult_r after a newline
                            // through setConsult_r, which also sets modi.
                            if(m_orders.isEmpty()){
                                Feed feed = new Feed(result.getString(result.getColumnIndex("cnum")),
                                        result.getString(result.getColumnIndex("crnum")),
                                        result.getString(result.getColumnIndex("writer_gb")),
                                        result.getString(result.getColumnIndex("target_id")),
                                        result.getString(result.getColumnIndex("target_nm")),
                                        result.getString(result.getColumnIndex("consult_r")),
                                        result.getString(result.getColumnIndex("r_open_yn"))
                                );
                                m_orders.add(feed);
                            }else{
                                m_orders.get(0).setConsult_r(m_orders.get(0).getConsult_r()+"\n"+result.getString(result.getColumnIndex("consult_r")));
                            }
                        }
                        // For a client e row, the newest e row is fetched again in descending
                        // r_u_time order and becomes the general group; break ends the scan, so
                        // only one group is added.
                        if(result.getString(result.getColumnIndex("writer_gb")).equals("client") && result.getString(result.getColumnIndex("r_gb")).equals("e")){
                            Cursor r0 = db.rawQuery("select * from sdresult where cnum='"+cnum+"' and target_id='"+cc.getString(0)+"' and writer_id='"+Bsangdam_main.sdid+"' and writer_gb='client' and r_gb='e' order by target_id,r_u_time desc",null);
                            r0.moveToFirst();

                            Feed feed = new Feed(r0.getString(r0.getColumnIndex("cnum")),
                                    r0.getString(r0.getColumnIndex("crnum")),
                                    r0.getString(r0.getColumnIndex("writer_gb")),
                                    r0.getString(r0.getColumnIndex("target_id")),
                                    r0.getString(r0.getColumnIndex("target_nm")),
                                    r0.getString(r0.getColumnIndex("consult_r")),
                                    r0.getString(r0.getColumnIndex("r_open_yn"))
                            );
                            m_orders.add(feed);

                            r0.close();
                            break;
                        }
                        result.moveToNext();
                    }
                }
                else{
                    String cnumm = result.getString(result.getColumnIndex("cnum"));
                    String wgbb = result.getString(result.getColumnIndex("writer_gb"));
                    String tidd = result.getString(result.getColumnIndex("target_id"));
                    String tnmm = result.getString(result.getColumnIndex("target_nm"));

                    String crnum_e = "0";
                    String consult_e = "";
                    String e_open_yn = "N";

                    String consult_m = "";
                    String m_open_yn = "N";
                    String crnum_m = "0";
                    // If no general group has been added yet, a blank one with target "0" goes
                    // first, taking writer_gb from this participant's row.
                    if(m_orders.isEmpty()){
                        Feed feed = new Feed(cnumm,"0",wgbb, "0", null , "", "N");
                        m_orders.add(feed);
                    }

                    // Rows come in r_u_time order, so for e and m the last row of each kind
                    // overwrites the earlier ones and the newest wins. Without such a row, the
                    // defaults keep crnum "0" and empty text.
                    for(int j=0; j < result.getCount(); j++){
                        switch (result.getString(result.getColumnIndex("r_gb"))){
                            case "r":
                                String consult_r =  result.getString(result.getColumnIndex("consult_r"));
                                String r_open_yn =  result.getString(result.getColumnIndex("r_open_yn"));
                                break;
                            case "e":
                                crnum_e = result.getString(result.getColumnIndex("crnum"));
                                consult_e = result.getString(result.getColumnIndex("consult_r"));
                                e_open_yn = result.getString(result.getColumnIndex("r_open_yn"));
                                break;
                            case "m":
                                crnum_m = result.getString(result.getColumnIndex("crnum"));
                                consult_m = result.getString(result.getColumnIndex("consult_r"));
                                // The memo's open flag is read from target_open_yn, the column
                                // that modifyresult's r_target_open_yn fills.
                                m_open_yn = result.getString(result.getColumnIndex("target_open_yn"));
                                break;

                        }
                        result.moveToNext();
                    }
                    // The participant's memo to this user is the newest m row written by that
                    // participant with this user as target; with none, it shows as closed with no
                    // text.
                    Cursor tgm = db.rawQuery("select * from sdresult where cnum='"+cnumm+"' and writer_id='"+cc.getString(0)+"' and target_id='"+Bsangdam_main.sdid+"' and r_gb='m' order by r_u_time desc",null);
                    tgm.moveToFirst();
                    String target_consult_m = "";
                    String target_m_open_yn = "N";
                    if(tgm.getCount()>0){
                        target_consult_m = tgm.getString(tgm.getColumnIndex("consult_r"));
                        target_m_open_yn = tgm.getString(tgm.getColumnIndex("target_open_yn"));
                    }
                    tgm.close();
                    ArrayList<SFeed> eslist = new ArrayList<>();
                    SFeed sfeed = new SFeed(cnumm,wgbb,tidd, tnmm, crnum_m, consult_m, m_open_yn, target_consult_m, target_m_open_yn, crnum_e, consult_e, e_open_yn);
                    eslist.add(sfeed);
                    Feed feed = new Feed(cnumm,wgbb, tidd, tnmm, eslist );

                    m_orders.add(feed);
                }
                result.close();
                cc.moveToNext();
            }
            // sid and sname are parallel comma lists, and index p pairs an id with its name, so
            // both lists need the same count or namenml[p] throws.
            Cursor contc = db.rawQuery("select * from sdlist_c where cnum=" +cnum,null);
            contc.moveToFirst();
            String[] namel = contc.getString(contc.getColumnIndex("sid")).split(",");
            String[] namenml = contc.getString(contc.getColumnIndex("sname")).split(",");

            for(int p=0;p<namel.length;p++){
                boolean find=false;
                // A participant already built from stored rows is skipped by matching its id
                // against the existing target ids.
                for(int k=0;k<m_orders.size(); k++){
                    if(m_orders.get(k).getTarget_id().equals(namel[p])){
                        find=true;
                        break;
                    }
                }
                if(!find){

                    ArrayList<SFeed> sfs = new ArrayList<>();
                    // A blank participant row has crnums "0", empty memo and rating, flags "N",
                    // and writer_gb from wgb.
                    SFeed sf = new SFeed(contc.getString(contc.getColumnIndex("cnum")),wgb,namel[p],namenml[p],"0","","N","","N","0", "", "N");
                    sfs.add(sf);
                    Feed feed =new Feed(contc.getString(contc.getColumnIndex("cnum")),wgb,namel[p],namenml[p],sfs);
                    m_orders.add(feed);
                }

            }
            contc.close();
            cc.close();
        }else{
            Cursor contc = db.rawQuery("select * from sdlist_c where cnum=" +cnum,null);
            contc.moveToFirst();

            // The blank general group takes writer_gb from wgb, so it shows the memo box to a
            // counselor and the rating to a client.
            Feed feed = new Feed(contc.getString(contc.getColumnIndex("cnum")),"0",wgb ,"0", null , "", "N");
            m_orders.add(feed);

            String[] namel = contc.getString(contc.getColumnIndex("sid")).split(",");
            String[] namenml = contc.getString(contc.getColumnIndex("sname")).split(",");

            for(int p=0;p<namel.length;p++){
                ArrayList<SFeed> sfs = new ArrayList<>();
                SFeed sf = new SFeed(contc.getString(contc.getColumnIndex("cnum")),wgb,namel[p],namenml[p],"0","","N","","N","0","", "N");
                sfs.add(sf);
                feed =new Feed(contc.getString(contc.getColumnIndex("cnum")),wgb , namel[p],namenml[p],sfs);
                m_orders.add(feed);
            }
            contc.close();
        }
        cc.close();

        m_adapter = new MyExpandableListAdapter(Bsangdam_rst_modi.this);
        // Listeners are set before groupStatus is allocated, but no expand happens until after
        // that allocation below, so the array is ready when they write into it.
        setListEvent();

        mylistview.setDividerHeight(1);
        mylistview.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();

        // groupStatus must exist before expandGroup, whose listener writes 1 into it. Expanding
        // every group leaves every entry at 1, so the loop below re-expands groups that are
        // already open.
        groupStatus = new int[m_orders.size()];
        for(int i = 0; i < m_orders.size(); i++)
            mylistview.expandGroup(i);

        for(int ni=0; ni< m_orders.size(); ni++){
            if(groupStatus != null && groupStatus.length > ni){
                if(groupStatus[ni] == 1){
                    mylistview.expandGroup(ni);
                }
            }
        }
        // Scrolls to the static listpos.
        mylistview.setSelection(listpos);
    }

    /**
     * Loads consult categories from ctlist into the static parallel lists codelist and catelist of
     * Bsangdam_main, ordered by cthigh, ctord and ctnum, unless catelist already has entries. An
     * empty table leaves both lists empty, so the next call reads again. Returns true on each
     * path.
     */
    public Boolean getcatelist(){

        if(Bsangdam_main.catelist!=null && Bsangdam_main.catelist.size()>0){
            return true;
        }

        Bsangdam_main.catelist = new ArrayList<>();
        Bsangdam_main.codelist = new ArrayList<>();

        SQLiteDatabase db=openOrCreateDatabase("xid_menu",MODE_PRIVATE,null);
        Cursor c=db.rawQuery("select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum",null);
        c.moveToFirst();

        if(c.getCount()>0){
            for(int i=0;i<c.getCount();i++){
                Bsangdam_main.codelist.add(c.getString(c.getColumnIndex("ctnum")));
                Bsangdam_main.catelist.add(c.getString(c.getColumnIndex("ctnm")));
                c.moveToNext();
            }
        }
        c.close();
        db.close();

        return true;
    }

    /**
     * Logs in to the consultation server again with the credentials stored in xid_log2. On success
     * it sets the session id and name in Bsangdam_main and rebuilds the header and list. onResume
     * calls it when the session is missing, and no progress dialog is shown.
     */
    public void sdlogin(){

        String jString = "";

        SQLiteDatabase db;
        db = openOrCreateDatabase("xid_menu", SQLiteDatabase.CREATE_IF_NECESSARY, null);
        // Columns are read by position, 0 to 4, in the order of this select. With no stored row,
        // the static Xidstory_main values stay as they were.
        final Cursor cursor = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2",null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            Xidstory_main.xidid = cursor.getString(0);
            Xidstory_main.xidpass = cursor.getString(1);
            Xidstory_main.xidname = cursor.getString(2);
            Xidstory_main.did = cursor.getString(3);
            Xidstory_main.USER_ID = cursor.getString(4);
        }
        cursor.close();

        String URL = getText(R.string.bsangdamurl).toString()+"b_login";

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        JSONObject jo = new JSONObject();
        try {
            jo.put("userid", Xidstory_main.xidid);
            jo.put("usernm",Xidstory_main.xidpass);
            // The request marks the role as "PRO" and sends the device id stored in xid_log2.
            jo.put("role","PRO");

            String version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            jo.put("dvc_id",Xidstory_main.did);
            jo.put("dvc_gb","Android");
            // receive joins the app version name, the device model and the OS release with dashes.
            jo.put("receive",(version+"-"+android.os.Build.MODEL+"-"+android.os.Build.VERSION.RELEASE ));
            jo.put("mac_id","");
            jo.put("mac_name","");
            jo.put("tel_num","");

        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            jString =shinc.sencrypt(jo.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // A fresh persistent cookie store is set on the client and kept in the shared static
            // field.
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("ikey", jString);
        client.setTimeout(25000);
        client.post(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] arg2, Throwable arg3) {
                // Failure is only logged; the session stays empty, so the next onResume tries
                // again.
                Log.e("받은값zzzzz:", "ㅠㅠ");
            }//fin onFailure

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] arg2)  {

                String jString = "";
                //base 16진수 들을 문자열로 변경하는 부분
                if(arg2!=null) {
                    try {
                        // This response is decrypted with sdecryptutf, unlike the save responses.
                        jString = shinc.sdecryptutf(new String(arg2));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // An empty result shows the toast. Parsing "" then throws, and the handler below
                // only logs it.
                if(jString.equals("")){
                    toastshow(getText(R.string.all_message1).toString());
                    //실패
                }// 여기는 에러메세지를 토스트로 보여줌

                //여기서부터 정상값 받았을때.
                String msg;
                try {
                    Log.e("jj","l="+jString);
                    JSONObject json = new JSONObject(jString);
                    JSONObject jsonbase=json.getJSONObject("base");
                    msg=jsonbase.getString("msg");
                    // Only the exact text "OK" counts as success. The returned user id and name
                    // become the session, and the header and list are rebuilt with them.
                    if(msg.toString().equals("OK")){
                        String sdid = json.getJSONObject("user").getString("userid");
                        String sdnm = json.getJSONObject("user").getString("usernm");
                        Bsangdam_main.sdid = sdid;
                        Bsangdam_main.sdnm = sdnm;
                        setsangseinfo();
                        listshow();
                    }
                } catch (JSONException e) {
                    Log.e("jj","e="+e);
                }
            }//fin onSuccess

        });
    }

    /**
     * Keeps groupStatus in step with the list, setting 1 after a group expands and 0 after it
     * collapses. The listeners index groupStatus directly, so it must be allocated with one slot
     * per group before any expand or collapse.
     */
    private void setListEvent(){
        //  그룹을 펼칠 때
        mylistview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) { groupStatus[groupPosition] = 1; }
        });
        //  그룹을 닫을 때
        mylistview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) { groupStatus[groupPosition] = 0; }
        });
    }
}
