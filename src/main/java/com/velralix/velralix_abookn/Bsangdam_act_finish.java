/*
 * Shown when a consultation ends. It first closes the consultation activity, then lets the user
 * either leave at once or go on to enter a result for reservation cnum. Going on copies that
 * reservation's row from the local table sdlist_r into sdlist_c with state "1" and opens
 * Bsangdam_rst with the same number and state. getconsultlist is a server-backed path to the same
 * screen. It posts a request built from the date and user id, and it keeps only the reply entries
 * whose consultation number equals cnum. It derives each entry's state, inserts the entries into
 * sdlist_c, and opens Bsangdam_rst with the state of the stored row, or shows a message and closes
 * if no row exists.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bsangdam_act_finish extends Activity {
    //예약번호
    String cnum = "";

    /**
     * A single Toast is reused, so a new message replaces the one on screen.
     */
    Toast t;
    public void toastshow(String msg){
        if(t == null){
            t = Toast.makeText(Bsangdam_act_finish.this,msg,Toast.LENGTH_SHORT);
        }else{
            t.setText(msg);
        }
        t.show();
    }
    /**
     * shinc is created only in getconsultlist, before its first use there.
     */
    kisa shinc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_act_finish);


        // After the extras are read, the consultation activity stored in Bsangdam_act.actactivity
        // is finished, so that this screen takes its place.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cnum = extras.getString("cnum");
        }


        ((Bsangdam_act)Bsangdam_act.actactivity).finish();
        TextView laterbutton = (TextView) findViewById(R.id.laterbtn);
        TextView nowbutton = (TextView) findViewById(R.id.nowbtn);
        laterbutton.setOnClickListener(new View.OnClickListener() {//나중에입력버튼 클릭시
            @Override
            public void onClick(View v) {
                // Closing here writes nothing to the database.
                finish();
            }
        });

        nowbutton.setOnClickListener(new View.OnClickListener() { //바로입력버튼 클릭시
            @Override
            public void onClick(View v) {
                SQLiteDatabase sd = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                // Creating the table when it is missing lets the first insert succeed on a new
                // install. sun is an auto-increment key, so each tap adds a new row even when a
                // row with the same cnum already exists.
                sd.execSQL("create table if not exists sdlist_c(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");
                // String.valueOf turns a null cnum into the text "null", and that text is then
                // what the query matches. Only the first row found for this reservation is copied.
                Cursor cr = sd.rawQuery("select * from sdlist_r where cnum=?", new String[]{String.valueOf(cnum)});
                cr.moveToFirst();
                // Fourteen columns are taken from the reservation row, and state is fixed to '1'.
                // stcd is left empty. Because each value goes through String.valueOf, an SQL NULL
                // is stored as the text "null".
                sd.execSQL("insert into sdlist_c (cnum,cate ,csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,date ,starttime, endtime, realst, realet, state)"+
                        " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,'1');",
                        new Object[]{String.valueOf(cnum),String.valueOf(cr.getString(cr.getColumnIndex("cate"))),String.valueOf(cr.getString(cr.getColumnIndex("csinfo"))),
                        String.valueOf(cr.getString(cr.getColumnIndex("csnm"))),
                        String.valueOf(cr.getString(cr.getColumnIndex("ctinfo"))),String.valueOf(cr.getString(cr.getColumnIndex("ctnm"))),
                        String.valueOf(cr.getString(cr.getColumnIndex("sdgubun"))),String.valueOf(cr.getString(cr.getColumnIndex("sid"))),
                        String.valueOf(cr.getString(cr.getColumnIndex("sname"))),String.valueOf(cr.getString(cr.getColumnIndex("date"))),
                        String.valueOf(cr.getString(cr.getColumnIndex("starttime"))),String.valueOf(cr.getString(cr.getColumnIndex("endtime"))),
                        String.valueOf(cr.getString(cr.getColumnIndex("realst"))),String.valueOf(cr.getString(cr.getColumnIndex("realet")))});
                // The cursor and the database are closed before navigation starts, since nothing
                // reads them afterwards.
                cr.close();
                sd.close();

                Intent ii = new Intent(getApplicationContext(),Bsangdam_rst.class);
                ii.putExtra("cnum", cnum);
                // The state passed on matches the literal '1' just written, so the result screen
                // and the stored row agree.
                ii.putExtra("state","1");
                startActivity(ii);
                // Finishing means that back from the result screen skips this prompt.
                finish();
            }
        });
    }

    /**
     * ymd is joined to "000000" and "235959", so an 8-character day string gives a range from the
     * first to the last second of that day. The request asks for consultations marked "COMPLETE"
     * for the user in Bsangdam_main.sdid.
     */
    public void getconsultlist(String ymd){//상담목록 조회
        shinc = new kisa();

        String sdurl = getText(R.string.bsangdamurl)+"c_consult_list";//개인상담 목록 가져오기
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        JSONObject obj = new JSONObject();
        try {
            obj.put("gubun",  "COMPLETE");          //상담구분(완료)
            obj.put("user_id",  Bsangdam_main.sdid);  //사용자아이디
            obj.put("s_date",  ymd+"000000");        //시작일시범위(연월일시분초)
            obj.put("e_date",  ymd+"235959");        //종료일시범위(연월일시분초)
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jj",sdurl);
        Log.e("jj",obj.toString());

        // If sencrypt throws, the value stays "" and the request is still sent with an empty ikey.
        String aes256data = "";
        //암호화
        try {
            aes256data = shinc.sencrypt(obj.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The entire request travels as the single form field ikey, holding the output of
        // shinc.sencrypt applied to the JSON text.
        params.put("ikey", aes256data);

        //http통신
        AsyncHttpClient client = new AsyncHttpClient();
        //쿠키설정
        try {
            // A fresh store is placed in the static Bsangdam_main.sangdamcookiestore on every
            // call, so other code that reads that field uses this store. If creating it throws,
            // the client keeps its default cookie handling.
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The timeout is 25000 ms, after which the request ends through onFailure.
        client.setTimeout(25000);
        client.post(sdurl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, cz.msebera.android.httpclient.Header[] arg1,
                                  byte[] arg2) {

                String rsp= "";
                if(arg2 != null){
                    try {
                        // The body bytes are turned into text with the platform default charset
                        // before being passed to shinc.sdecrypt. A null body leaves rsp as "".
                        rsp = shinc.sdecrypt(new String(arg2));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // An empty reply shows the toast but is still parsed. The JSONException from "" is
                // caught below, which shows the message again for any unreadable reply.
                if(rsp.equals("")){
                    toastshow("c - "+getText(R.string.all_message1).toString());
                }
                try {
                    Log.e("jj",rsp);

                    JSONObject jo = new JSONObject(rsp);
                    // Only a base.msg of exactly "Ok" goes further. Any other value ends the
                    // callback with no message, and the screen stays open.
                    if(jo.getJSONObject("base").getString("msg").toString().equals("Ok")){
                        JSONArray ja = jo.getJSONArray("result");

                        SQLiteDatabase sd = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        sd.execSQL("create table if not exists sdlist_c(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");

                        // Every entry whose cc_num equals cnum is inserted, so two matching
                        // entries produce two rows.
                        for(int i=0;i<ja.length();i++){
                            String cc_num = ja.getJSONObject(i).getString("cc_num");//추가된 개인상담번호 값

                            //예약번호가 현재 리스트 선택한 예약번호인지 체크하여 해당 개인상담값만 읽어온다
                            if(cc_num.equals(cnum)){
                                // All double quotes are removed from the category text. For
                                // example, text such as "a","b" becomes a,b.
                                String cate_code = ja.getJSONObject(i).getString("category_nums").replace("\"","");//상담모드

                                String date,start_time,end_time;
                                if(ja.getJSONObject(i).isNull("c_sd")){
                                    date = "";
                                    start_time = "";
                                }else{
                                    // c_sd must have at least 8 characters, split into date and
                                    // time. For example, "12345678901234" gives the date
                                    // "12345678" and the start time "901234".
                                    date = ja.getJSONObject(i).getString("c_sd").substring(0,8);
                                    start_time = ja.getJSONObject(i).getString("c_sd").substring(8);
                                }
                                if(ja.getJSONObject(i).isNull("c_ed")){
                                    end_time = "";
                                }else{
                                    // Only the time part of c_ed is kept, and the stored date
                                    // always comes from c_sd.
                                    end_time = ja.getJSONObject(i).getString("c_ed").substring(8);
                                }

                                String real_start_time = "";
                                // A null real start or end time becomes "", and that empty value
                                // later forces state "2".
                                if(ja.getJSONObject(i).isNull("r_sd")){
                                    real_start_time = "";
                                }else{
                                    real_start_time = ja.getJSONObject(i).getString("r_sd").substring(8);
                                }

                                String real_end_time = "";
                                if(ja.getJSONObject(i).isNull("r_ed")){
                                    real_end_time = "";
                                }else{
                                    real_end_time = ja.getJSONObject(i).getString("r_ed").substring(8);
                                }

                                //상담사 개별정보 처리
                                JSONArray counselor = ja.getJSONObject(i).getJSONArray("counselor_inf");
                                //내담자 개별정보 처리
                                JSONArray client = ja.getJSONObject(i).getJSONArray("client_inf");
                                String csid="",csnm="";
                                String ctid="",ctnm="";

                                // gubun is "counselor" when the current user is among the
                                // counselors, and "client" when the user is among the clients.
                                // Clients are checked second, so a user found in both lists ends
                                // up as "client". sid and sname always describe the other side: a
                                // counselor sees the clients, while a client, or a user in neither
                                // list, sees the counselors.
                                String gubun="",sid="",sname="";
                                for(int j=0;j<counselor.length();j++){
                                    if(Bsangdam_main.sdid.equals(counselor.getJSONObject(j).getString("cs_id"))){
                                        gubun = "counselor";
                                    }
                                    // IDs and names are joined with commas in reply order, for
                                    // example the IDs "a" and "b" give "a,b".
                                    csid += (csid.length()==0?"":",")+counselor.getJSONObject(j).getString("cs_id");
                                    csnm += (csnm.length()==0?"":",")+counselor.getJSONObject(j).getString("cs_nm");
                                }
                                for(int j=0;j<client.length();j++){
                                    if(Bsangdam_main.sdid.equals(client.getJSONObject(j).getString("ct_id"))){
                                        gubun = "client";
                                    }
                                    ctid += (ctid.length()==0?"":",")+client.getJSONObject(j).getString("ct_id");
                                    ctnm += (ctnm.length()==0?"":",")+client.getJSONObject(j).getString("ct_nm");
                                }
                                if(gubun.equals("counselor")){
                                    sid = ctid;
                                    sname = ctnm;
                                }else{
                                    sid = csid;
                                    sname = csnm;
                                }

                                // The state rule works like this. A missing real start or end time
                                // gives "2". Both times present with no consult_result entry
                                // written by the current user gives "1". Both times present with
                                // such an entry gives "0".
                                String a_state = "";

                                //실제 입장, 퇴장 시간 중 하나라도 없으면 state는 "2"
                                if(real_start_time.equals("")||real_end_time.equals("")){
                                    a_state = "2";
                                }else{
                                    a_state = "1";

                                    if(ja.getJSONObject(i).has("consult_result")){
                                        JSONArray consutc = ja.getJSONObject(i).getJSONArray("consult_result");
                                        if(consutc.length()>0){
                                            for(int j=0;j<consutc.length();j++){
                                                if(consutc.getJSONObject(j).getString("writer_id").equals(Bsangdam_main.sdid)){
                                                    a_state = "0";
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                // The row is inserted without checking for an existing row with
                                // the same cnum. stcd is not filled.
                                sd.execSQL("insert into sdlist_c (cnum,cate,csinfo,csnm,ctinfo,ctnm,sdgubun,sid,sname,date ,starttime, endtime, realst, realet, state) "+
                                        "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                                        new Object[]{cc_num,cate_code,csid,csnm
                                        ,ctid,ctnm,gubun,sid,sname,date,start_time,end_time,real_start_time,real_end_time,a_state});
                            }
                        }
                        // When several rows share cnum, possibly from earlier taps or calls, the
                        // state passed on comes from whichever row the cursor returns first.
                        Cursor mc = sd.rawQuery("select * from sdlist_c where cnum=?", new String[]{String.valueOf(cnum)});
                        mc.moveToFirst();
                        if(mc.getCount()>0) {
                            Intent ii = new Intent(getApplicationContext(), Bsangdam_rst.class);
                            ii.putExtra("cnum", cnum);
                            ii.putExtra("state",mc.getString(mc.getColumnIndex("state")));
                            startActivity(ii);
                            finish();
                        }else{
                            // No stored row means no reply entry matched cnum, so the user is told
                            // and the screen closes.
                            toastshow("상담이 정상적으로 진행되지 않아 결과를 입력할 수 없습니다.");
                            finish();
                        }
                        // finish() only schedules closing, so these lines still run and release
                        // the cursor and database.
                        mc.close();
                        sd.close();
                    }
                } catch (JSONException e) {//JSONException end
                    // Any missing key or malformed reply lands here. The message is shown, and the
                    // screen stays open.
                    toastshow(getText(R.string.all_message1).toString());
                }
            }
            @Override
            public void onFailure(int arg0, cz.msebera.android.httpclient.Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                // A network failure is logged and told to the user; the screen stays open.
                Log.e("jj","fail");
                toastshow(getText(R.string.all_message2).toString());
            }
        });
    }
}
