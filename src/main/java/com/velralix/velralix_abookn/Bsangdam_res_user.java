/*
 * Lets the user find one person and hands the choice back by writing Bsangdam_res.seluserid and
 * the text of Bsangdam_res.sluser, then finishing. Which of the first three search modes are shown
 * depends on letters in the shared Bsangdam_main.jidogubun string. Choosing a mode clears the
 * results and fills spinners from the local SQLite database xid_menu. The spinner listeners store
 * the chosen codes in fields. The search button checks those codes and posts an encrypted JSON
 * request. Each reply is decrypted and written into a table that is dropped and rebuilt for each
 * search; listshow reads it back into Feed rows that FeedAdapter draws.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Radio buttons map to modes: sel1 is the subject mode ("S"), sel2 the "J" mode, sel3 the "B"
 * mode, and sel4 a free-text name search. Panels 21 to 25 hold, in order, the subject spinner, the
 * spinner22 list from U_DEPT, the spinner23 list from U_STATUS, the spinner24 list from U_GRD, and
 * the search box. Each sel1 to sel4 button has a sibling TextView, sel11 to sel44, that acts as a
 * larger tap target for it.
 */
public class Bsangdam_res_user extends Activity implements View.OnClickListener {
    /**
     * Points at the most recently created progress dialog. Every network callback dismisses it
     * through this field, so it must be set by showDialog before any request is posted.
     */
    ProgressDialog dlgProgress;
    final int DEFAULT_PROGRESS_BAR = 1;
    ImageButton backbutton;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    Toast t;
    RadioGroup sd_res_select1;
    RadioButton sd_user_sel1,sd_user_sel2,sd_user_sel3,sd_user_sel4;
    TextView sd_user_sel11,sd_user_sel22,sd_user_sel33,sd_user_sel44,searchbtn,sd_user_search1;
    LinearLayout sd_res_select21,sd_res_select22,sd_res_select23,sd_res_select24,sd_res_select25;
    Spinner spinner21,spinner22,spinner23,spinner24;
    EditText searchbox25;
    /**
     * Wraps every request body through sencrypt. Replies are unwrapped through sdecrypt for the
     * Xidstory_main endpoint and through sdecryptutf for the endpoints built from
     * R.string.bsangdamurl.
     */
    kisa shinc;
    /**
     * Filters chosen in the spinners: sdcode from spinner21, h3code from spinner22, hjcode from
     * spinner23 and hncode from spinner24. An empty string means nothing has been chosen yet, and
     * the search button refuses to run in that case.
     */
    String sdcode="" ,hncode="",hjcode="",h3code="";
    /**
     * These three fields are static, so they belong to the class, not to one screen. A later
     * instance of this activity replaces them, and the click listener reads m_adapter from here.
     */
    static ListView mylistview;                        //검색목록을 담을 리스트
    static FeedAdapter m_adapter;                        //리스트뷰와 연결을 시켜 줄 어댑터
    static ArrayList<Feed> m_orders;                    //리스트형태로 검색결과를 받는다.

    /**
     * Creates the Toast on first use with the activity as its context. Later calls only swap its
     * text and show it again.
     */
    public void toastshow(String text) {
        if (t == null) {
            t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            t.setText(text);
        }
        t.show();
    }

    /**
     * This is the deprecated managed-dialog API. showDialog(DEFAULT_PROGRESS_BAR) builds this
     * spinner once and caches it, and removeDialog throws the cached copy away, so each request
     * gets a fresh dialog. Cancelable means the user can back out of the wait, but the pending
     * callback still runs and still calls dismiss on it.
     */
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DEFAULT_PROGRESS_BAR: //진행바
                dlgProgress = new ProgressDialog(this);
                String msg = getText(R.string.all_message3).toString();
                dlgProgress.setMessage(msg);
                dlgProgress.setIndeterminate(true);
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlgProgress.setCancelable(true);
                return dlgProgress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Binds the views. It turns on the subject mode when the local database holds rollbook
     * subjects. It starts the department, status and grade download when the J or B flag is set.
     * It shows only the radio pairs the flags allow, with every filter panel hidden until a mode
     * is picked.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_res_user);

        shinc = new kisa();

        backbutton = (ImageButton) findViewById(R.id.backbutton);

        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });
        sd_res_select1=(RadioGroup)findViewById(R.id.sd_res_select1);
        sd_user_sel1=(RadioButton)findViewById(R.id.sd_user_sel1);
        sd_user_sel2=(RadioButton)findViewById(R.id.sd_user_sel2);
        sd_user_sel3=(RadioButton)findViewById(R.id.sd_user_sel3);
        sd_user_sel4=(RadioButton)findViewById(R.id.sd_user_sel4);

        sd_user_sel11=(TextView)findViewById(R.id.sd_user_sel11);
        sd_user_sel22=(TextView)findViewById(R.id.sd_user_sel22);
        sd_user_sel33=(TextView)findViewById(R.id.sd_user_sel33);
        sd_user_sel44=(TextView)findViewById(R.id.sd_user_sel44);

        sd_res_select21=(LinearLayout)findViewById(R.id.sd_res_select21);
        sd_res_select22=(LinearLayout)findViewById(R.id.sd_res_select22);
        sd_res_select23=(LinearLayout)findViewById(R.id.sd_res_select23);
        sd_res_select24=(LinearLayout)findViewById(R.id.sd_res_select24);
        sd_res_select25=(LinearLayout)findViewById(R.id.sd_res_select25);

        spinner21 = (Spinner)findViewById(R.id.spinner21);
        spinner22 = (Spinner)findViewById(R.id.spinner22);
        spinner23 = (Spinner)findViewById(R.id.spinner23);
        spinner24 = (Spinner)findViewById(R.id.spinner24);

        searchbox25 = (EditText)findViewById(R.id.searchbox25);
        searchbtn = (TextView)findViewById(R.id.searchbtn);
        sd_user_search1 = (TextView)findViewById(R.id.sd_user_search1);

        mylistview = (ListView) findViewById(R.id.mlist);
        mylistview.setOnItemClickListener(itemClickListener);
        mylistview.setSelection(0);

        // The first three modes start hidden and are turned on below only when their flag is
        // present. The fourth mode, name search, is never hidden.
        sd_user_sel1.setVisibility(View.GONE);
        sd_user_sel11.setVisibility(View.GONE);
        sd_user_sel2.setVisibility(View.GONE);
        sd_user_sel22.setVisibility(View.GONE);
        sd_user_sel3.setVisibility(View.GONE);
        sd_user_sel33.setVisibility(View.GONE);

        Log.e("jj","jidogubun="+Bsangdam_main.jidogubun);

        // The "S" flag may already be set by another screen. If it is not set, the flag is derived
        // locally instead.
        if(Bsangdam_main.jidogubun.contains("S")){
            sd_user_sel1.setVisibility(View.VISIBLE);
            sd_user_sel11.setVisibility(View.VISIBLE);
        }else{
            // Any row in roll_book_subject with sgubun 'rollbook' means subjects exist. In that
            // case "S" is appended to the shared flag string so later checks see it, and the
            // subject mode is shown.
            SQLiteDatabase mdb = openOrCreateDatabase("xid_menu",MODE_PRIVATE,null);
            Cursor cursor = mdb.rawQuery("select scode from roll_book_subject where sgubun='rollbook' ",null);
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                Bsangdam_main.jidogubun = Bsangdam_main.jidogubun+"S";
                sd_user_sel1.setVisibility(View.VISIBLE);
                sd_user_sel11.setVisibility(View.VISIBLE);
            }
            cursor.close();
            mdb.close();
        }

        // Both the J and B modes need the bojikhklist_new table, so a single download serves
        // either flag. The download itself calls setSpinnerView("B") when it finishes.
        if(Bsangdam_main.jidogubun.contains("J") || Bsangdam_main.jidogubun.contains("B")){
            getjidoparam();
        }
        if(Bsangdam_main.jidogubun.contains("J")){
            sd_user_sel2.setVisibility(View.VISIBLE);
            sd_user_sel22.setVisibility(View.VISIBLE);
        }
        if(Bsangdam_main.jidogubun.contains("B")){
            sd_user_sel3.setVisibility(View.VISIBLE);
            sd_user_sel33.setVisibility(View.VISIBLE);
        }

        // No mode is checked yet, so every filter panel stays hidden until radiobtnselect runs.
        sd_res_select21.setVisibility(View.GONE);
        sd_res_select22.setVisibility(View.GONE);
        sd_res_select23.setVisibility(View.GONE);
        sd_res_select24.setVisibility(View.GONE);
        sd_res_select25.setVisibility(View.GONE);

        // All radio buttons, their label TextViews and the search button share this activity's
        // onClick as their listener.
        sd_user_sel1.setOnClickListener(this);
        sd_user_sel2.setOnClickListener(this);
        sd_user_sel3.setOnClickListener(this);
        sd_user_sel4.setOnClickListener(this);
        sd_user_sel11.setOnClickListener(this);
        sd_user_sel22.setOnClickListener(this);
        sd_user_sel33.setOnClickListener(this);
        sd_user_sel44.setOnClickListener(this);
        searchbtn.setOnClickListener(this);

        // Closes the soft keyboard when the search box loses focus.
        searchbox25.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(searchbox25.getWindowToken(), 0);

                }
            }
        });

    }

    /**
     * The login session lives on Bsangdam_main. If the user id, the user name or the cookie store
     * is missing, a new login is started. The requests to bsangdamurl use that cookie store.
     */
    protected void onResume() {
        super.onResume();
        if(Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("") || Bsangdam_main.sangdamcookiestore == null){
            sdlogin();
        }
    }

    /**
     * Sends radio and label taps to radiobtnselect, and sends the search button to the request
     * that matches the checked mode.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sd_user_sel1:
            case R.id.sd_user_sel2:
            case R.id.sd_user_sel3:
            case R.id.sd_user_sel4:
                radiobtnselect();
                break;
            // A tap on a label TextView first checks its paired radio button, so radiobtnselect
            // sees the same state as a direct tap would give.
            case R.id.sd_user_sel11:
                sd_user_sel1.setChecked(true);
                radiobtnselect();
                break;
            case R.id.sd_user_sel22:
                sd_user_sel2.setChecked(true);
                radiobtnselect();
                break;
            case R.id.sd_user_sel33:
                sd_user_sel3.setChecked(true);
                radiobtnselect();
                break;
            case R.id.sd_user_sel44:
                sd_user_sel4.setChecked(true);
                radiobtnselect();
                break;
            // Checks the required codes for the checked mode. For example, the J mode needs hncode
            // and hjcode, while the B mode also needs h3code. A missing code shows a toast and
            // returns early, which leaves the filter panels open.
            case R.id.searchbtn:
                if(sd_user_sel1.isChecked()) {
                    if (sdcode.equals("")) {
                        toastshow("조건을 선택해 주십시오.");
                        return;
                    }
                    getstudentlist();
                }else if(sd_user_sel2.isChecked()) {
                    if (hncode.equals("") || hjcode.equals("")) {
                        toastshow("조건을 선택해 주십시오.");
                        return;
                    }
                    getjidostulist(hncode,hjcode,"");
                }else if(sd_user_sel3.isChecked()) {
                    if (hncode.equals("") || hjcode.equals("") || h3code.equals("")) {
                        toastshow("조건을 선택해 주십시오.");
                        return;
                    }
                    getjidostulist(hncode,hjcode,h3code);
                }else if(sd_user_sel4.isChecked()) {
                    // Names shorter than two characters show a toast but do not return, so the
                    // panels below are still hidden.
                    if (searchbox25.getText().toString().length() < 2) {
                        toastshow("두 글자 이상 검색가능합니다.");
                    } else {
                        getsearchuser(searchbox25.getText().toString());
                    }
                }
                // Collapses every filter panel after a search is started, so the results list gets
                // the screen.
                sd_res_select21.setVisibility(View.GONE);
                sd_res_select22.setVisibility(View.GONE);
                sd_res_select23.setVisibility(View.GONE);
                sd_res_select24.setVisibility(View.GONE);
                sd_res_select25.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Every mode change starts from a blank state. The count label goes to "0", the list gets an
     * empty adapter, and all four codes are cleared. Then the spinners are filled for the new mode
     * and only its panels are shown.
     */
    public void radiobtnselect() {
        sd_user_search1.setText("0");
        // A new list is built here, so the null check below always passes and the clearing inside
        // it always runs.
        m_orders = new ArrayList<Feed>(1);
        if (m_orders != null) {
            m_orders.clear();                                                                                            //m_orders는 검색하면 넣을 LIST형태의 변수.
            m_adapter = new FeedAdapter(getApplicationContext(), R.layout.sd_res_user, m_orders);    //어탭터 생성
            mylistview.setDividerHeight(1);
            mylistview.setAdapter(m_adapter);
            m_adapter.notifyDataSetChanged();

            // Clears the codes so a code chosen in a previous mode can never be sent with the new
            // one.
            sdcode="";hncode="";hjcode="";h3code="";
        }

        // Panels per mode: S shows only the subject spinner, J shows the status and grade
        // spinners, B also shows the department spinner, and name search shows only the text box.
        if(sd_user_sel1.isChecked()){
            setSpinnerView("S");
            sd_res_select21.setVisibility(View.VISIBLE);
            sd_res_select22.setVisibility(View.GONE);
            sd_res_select23.setVisibility(View.GONE);
            sd_res_select24.setVisibility(View.GONE);
            sd_res_select25.setVisibility(View.GONE);
        }else if(sd_user_sel2.isChecked()){
            setSpinnerView("J");
            sd_res_select21.setVisibility(View.GONE);
            sd_res_select22.setVisibility(View.GONE);
            sd_res_select23.setVisibility(View.VISIBLE);
            sd_res_select24.setVisibility(View.VISIBLE);
            sd_res_select25.setVisibility(View.GONE);
        }else if(sd_user_sel3.isChecked()){
            setSpinnerView("B");
            sd_res_select21.setVisibility(View.GONE);
            sd_res_select22.setVisibility(View.VISIBLE);
            sd_res_select23.setVisibility(View.VISIBLE);
            sd_res_select24.setVisibility(View.VISIBLE);
            sd_res_select25.setVisibility(View.GONE);
        }else if(sd_user_sel4.isChecked()){
            sd_res_select21.setVisibility(View.GONE);
            sd_res_select22.setVisibility(View.GONE);
            sd_res_select23.setVisibility(View.GONE);
            sd_res_select24.setVisibility(View.GONE);
            sd_res_select25.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills up to four spinners from xid_menu for one mode letter. Each spinner has a pair of
     * lists that stay index-aligned. The name list is what the spinner shows; the code list is
     * what the selection listener looks up. The letters "S", "B" and "J" pick which lists are
     * filled. Any other letter leaves every list empty.
     */
    public void setSpinnerView(String sgubun) {
        final ArrayList<String> spinnerArray_code1 = new ArrayList<>();
        final ArrayList<String> spinnerArray_name = new ArrayList<>();

        final ArrayList<String> spinnerArray_code2 = new ArrayList<>();
        final ArrayList<String> spinnerArray_name2 = new ArrayList<>();

        final ArrayList<String> spinnerArray_code3 = new ArrayList<>();
        final ArrayList<String> spinnerArray_name3 = new ArrayList<>();

        final ArrayList<String> spinnerArray_code4 = new ArrayList<>();
        final ArrayList<String> spinnerArray_name4 = new ArrayList<>();
        // This handle is only used by the switch below. Each listener opens its own handle when it
        // fires, because this one is closed at the end of this method.
        SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);


        switch (sgubun) {
            case "S":

                // Each distinct subject becomes one entry shown as "sname - sclass". Its sdcode is
                // kept at the same index for the listener.
                Cursor cursor = mdb.rawQuery("select sdcode,sname,sclass from roll_book_subject where sgubun='rollbook' group by sdcode,sname,sclass order by sname",null);
                cursor.moveToFirst();
                if(cursor.getCount() > 0) {
                    for(int i = 0; i < cursor.getCount();i++) {
                        spinnerArray_code1.add(cursor.getString(0));
                        spinnerArray_name.add(cursor.getString(1)+" - "+cursor.getString(2));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                break;
            // There is no break at the end of "B", so the B mode goes on into "J" and also fills
            // the status and grade lists. The result is three filled spinners for B and two for J.
            case "B":
                // GROUP BY keeps one row per department, and its sun value stands for that group.
                // The listener later uses that sun to fetch the code column.
                Cursor cursor11 = mdb.rawQuery("select sun,U_DEPT from bojikhklist_new group by U_DEPT order by U_DEPT",null);
                cursor11.moveToFirst();
                if(cursor11.getCount()>0){
                    for(int i=0;i<cursor11.getCount();i++){
                        spinnerArray_code3.add(cursor11.getString(0));
                        spinnerArray_name3.add(cursor11.getString(1));
                        cursor11.moveToNext();
                    }
                }
                cursor11.close();
            // Status and grade lists are built the same way, one entry per distinct U_STATUS or
            // U_GRD. Each keeps the sun of a representative row.
            case "J":
                Cursor cursor22 = mdb.rawQuery("select sun,U_STATUS from bojikhklist_new group by U_STATUS order by U_STATUS",null);
                cursor22.moveToFirst();
                if(cursor22.getCount()>0){
                    for(int i=0;i<cursor22.getCount();i++){
                        spinnerArray_code2.add(cursor22.getString(0));
                        spinnerArray_name2.add(cursor22.getString(1));
                        cursor22.moveToNext();
                    }
                }
                cursor22.close();
                Cursor cursor33 = mdb.rawQuery("select sun,U_GRD from bojikhklist_new group by U_GRD order by U_GRD",null);
                cursor33.moveToFirst();
                if(cursor33.getCount()>0){
                    for(int i=0;i<cursor33.getCount();i++){
                        spinnerArray_code4.add(cursor33.getString(0));
                        spinnerArray_name4.add(cursor33.getString(1));
                        cursor33.moveToNext();
                    }
                }
                cursor33.close();
                break;
        }

        // spinner21 is rebound on every call, so modes other than S leave it with an empty list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray_name);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner21.setPrompt("과목 선택");
        spinner21.setAdapter(adapter);
        spinner21.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the chosen subject's sdcode into the field. The "-1" branch stores the
                // same value the else branch would.
                if(spinnerArray_code1.get(position).equals("-1")){
                    sdcode = "-1";
                }else{
                    sdcode = spinnerArray_code1.get(position).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray_name3);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner22.setPrompt("학과 선택");
        spinner22.setAdapter(adapter2);
        spinner22.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen position to its sun value, then reads U_DEPT_C from that row
                // into h3code. If the row is not found, h3code keeps its previous value.
                SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                Cursor cursor = mdb.rawQuery("select sun,U_DEPT,U_DEPT_C from bojikhklist_new where sun='"+spinnerArray_code3.get(position)+"'",null);
                cursor.moveToFirst();
                if(cursor.getCount()>0){
                    h3code = cursor.getString(2);
                }
                cursor.close();
                mdb.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray_name2);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner23.setPrompt("학적상태 선택");
        spinner23.setAdapter(adapter3);
        spinner23.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                // Same lookup as the department spinner, but the third column is U_STATUS_C,
                // stored as hjcode.
                Cursor cursor = mdb.rawQuery("select sun,U_STATUS,U_STATUS_C from bojikhklist_new where sun='"+spinnerArray_code2.get(position)+"'",null);
                cursor.moveToFirst();
                if(cursor.getCount()>0){
                    hjcode = cursor.getString(2);
                }
                cursor.close();
                mdb.close();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> adapter4 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray_name4);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner24.setPrompt("학년 선택");
        spinner24.setAdapter(adapter4);
        spinner24.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                // The query selects U_GRD twice, so column 2 is U_GRD itself, and the grade sent
                // is the displayed value.
                Cursor cursor = mdb.rawQuery("select sun,U_GRD,U_GRD from bojikhklist_new where sun='"+spinnerArray_code4.get(position)+"'",null);
                cursor.moveToFirst();
                if(cursor.getCount()>0){
                    hncode = cursor.getString(2);
                }
                cursor.close();
                mdb.close();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Closing here is possible because every listener above reopens the database on its own.
        mdb.close();
    }


    /**
     * Loads the students of the chosen subject. All scode values sharing the chosen sdcode are
     * sent as dridList to the Xidstory_main endpoint. The reply rows are stored in
     * honam_Student_ProList, each tagged with an absence flag, and then listed in the S layout.
     */
    public void getstudentlist() {
        SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // The table is dropped and rebuilt, so each search starts empty and its results never mix
        // with the previous search.
        mdb.execSQL("drop table if exists honam_Student_ProList");
        mdb.execSQL("create table if not exists honam_Student_ProList" +
                "(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sugang_student_name TEXT," +
                "sugang_department_name TEXT," +
                "sugang_student_id TEXT," +
                "attend TEXT," +
                "hak TEXT," +
                "sugang_department_code TEXT," +
                "late TEXT," +
                "gong TEXT," +
                "none TEXT," +
                "absent TEXT," +
                "t_count TEXT," +
                "early TEXT," +
                "sugang_gubun TEXT," +
                "app TEXT);");
        JSONArray ja = new JSONArray();
        JSONArray dridarray = new JSONArray();


        // One sdcode can have several scode rows, and every one of them goes into the request
        // array.
        Cursor cursor = mdb.rawQuery("select scode from roll_book_subject where sgubun='rollbook' and sdcode='"+sdcode+"'",null);
        cursor.moveToFirst();
        cursor.moveToFirst();
        if(cursor.getCount()>0){
            for(int i=0;i<cursor.getCount();i++){
                dridarray.put(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        mdb.close();
        // This request uses a different base URL, the "key" parameter and
        // Xidstory_main.myCookieStoremain, not the bsangdam session used by the other requests.
        String strurl = Xidstory_main.MainURL(getApplicationContext(), "") + "e_d_new/simple_chulseokbu_kind";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String encrypted = "";
        JSONObject sendjsonObject = new JSONObject();
        try {
            sendjsonObject.put("dridList",dridarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("보낸값",sendjsonObject.toString());
        try {
            encrypted = shinc.sencrypt(sendjsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The progress dialog is shown before the post, so dlgProgress is set by the time any
        // callback dismisses it.
        showDialog(DEFAULT_PROGRESS_BAR);
        params.put("key", encrypted);
        client.setCookieStore(Xidstory_main.myCookieStoremain);
        client.setTimeout(25 * 1000);
        client.post(strurl, params, new AsyncHttpResponseHandler() {

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                toastshow(getText(R.string.all_message2).toString());
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }

            // If decryption gives an empty string, a toast is shown and parsing still goes on. new
            // JSONObject("") then throws, which is caught, and the dialog is dismissed at the end.
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decrypted = "";
                if (responseBody != null) {
                    try {
                        decrypted = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (decrypted.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                Log.e("aa", decrypted);
                JSONObject mainjsonObject, resjsonObject=null;
                try {
                    mainjsonObject = new JSONObject(decrypted);
                    resjsonObject = mainjsonObject.getJSONObject("xidedu");
                    String resmsg = resjsonObject.getString("xmsg").toString();
                    // Only the reply whose xidedu.xmsg is exactly "Ok" is stored. Any other
                    // message skips storing and only closes the dialog.
                    if (resmsg.equals("Ok")) {
                        JSONArray jArray = mainjsonObject.getJSONArray("result");
                        SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        if (jArray.length() != 0) {
                            for (int i = 0; i < jArray.length(); i++) {
                                Log.e("ddd", jArray.getJSONObject(i).toString());
                                String app="0";
                                // app marks the share of absences. ABSENT/T_COUNT above 0.25 gives
                                // "9", from 0.2 to 0.25 gives "2", and anything lower gives "0".
                                // For example, with 20 sessions, 6 absences gives 0.3 and "9", 4
                                // gives 0.2 and "2", and 3 gives 0.15 and "0". With no absences
                                // the division is skipped.
                                float abandon1 = Float.parseFloat(jArray.getJSONObject(i).getString("T_COUNT"))  ;
                                float abandon2 = Float.parseFloat(jArray.getJSONObject(i).getString("ABSENT"))  ;
                                if(abandon2!=0){
                                    if((abandon2/abandon1)>0.25){
                                        app="9";
                                    }else if((abandon2/abandon1)>=0.2){
                                        app="2";
                                    }
                                }
                                // Each reply field is copied into the matching column.
                                // sugang_gubun is always the literal "Android".
                                String sql2 = "insert into honam_Student_ProList(" +
                                        "sugang_student_name," +
                                        "sugang_department_name," +
                                        "sugang_student_id," +
                                        "attend," +
                                        "hak," +
                                        "sugang_department_code," +
                                        "late," +
                                        "gong," +
                                        "none," +
                                        "absent," +
                                        "t_count," +
                                        "early,app,sugang_gubun) values(\""
                                        + jArray.getJSONObject(i).getString("SUGANG_STUDENT_NAME") + "\",\""
                                        + jArray.getJSONObject(i).getString("SUGANG_DEPARTMENT_NAME") + "\",\""
                                        + jArray.getJSONObject(i).getString("SUGANG_STUDENT_ID") + "\",\""
                                        + jArray.getJSONObject(i).getString("ATTEND") + "\",\""
                                        + jArray.getJSONObject(i).getString("HAK") + "\",\""
                                        + jArray.getJSONObject(i).getString("SUGANG_DEPARTMENT_CODE") + "\",\""
                                        + jArray.getJSONObject(i).getString("LATE") + "\",\""
                                        + jArray.getJSONObject(i).getString("GONG") + "\",\""
                                        + jArray.getJSONObject(i).getString("NONE") + "\",\""
                                        + jArray.getJSONObject(i).getString("ABSENT") + "\",\""
                                        + jArray.getJSONObject(i).getString("T_COUNT") + "\",\""
                                        + jArray.getJSONObject(i).getString("EARLY") + "\",\""
                                        + app+"\",\""
                                        + "Android"+"\");";
                                mdb.execSQL(sql2);
                                Log.e("sql2", sql2);
                            }
                        }
                        // listshow is given the open handle before it is closed, because it
                        // queries the table through that handle.
                        listshow(mdb,"S");
                        mdb.close();
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }
        });
    }


    /**
     * Fetches the department, status and grade rows for the current hk_y/hk_s into a rebuilt
     * bojikhklist_new table. It then fills the B and J spinners from them, which also refills the
     * status and grade lists.
     */
    public void getjidoparam() {
        final SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        mdb.execSQL("drop table if exists bojikhklist_new");
        mdb.execSQL("create table if not exists bojikhklist_new" +
                "(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "HK_Y TEXT," +
                "HK_S TEXT," +
                "U_CAMPUS TEXT," +
                "U_CAMPUS_C TEXT," +
                "U_DAEHAK TEXT," +
                "U_DAEHAK_C TEXT," +
                "U_DEPT TEXT," +
                "U_DEPT_C TEXT," +
                "U_MAJOR TEXT," +
                "U_MAJOR_C TEXT," +
                "U_GB TEXT," +
                "U_GB_C TEXT," +
                "U_STATUS TEXT," +
                "U_STATUS_C TEXT," +
                "U_GRD TEXT," +
                "U_CLS TEXT," +
                "U_JIK TEXT," +
                "U_JIK_C TEXT," +
                "U_DN TEXT);");

        mdb.close();
        // This request and the later ones use the bsangdamurl base, the "ikey" parameter and
        // Bsangdam_main.sangdamcookiestore, the cookie store that sdlogin creates.
        String strurl = getText(R.string.bsangdamurl).toString() + "e_a_dept_grade_status";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String encrypted = "";
        JSONObject sendjsonObject = new JSONObject();
        try {
            // hk_y and hk_s come from Bsangdam_main and limit the reply to that term.
            sendjsonObject.put("hk_y", Bsangdam_main.hk_y);
            sendjsonObject.put("hk_s", Bsangdam_main.hk_s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            encrypted = shinc.sencrypt(sendjsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.e("보낸값",sendjsonObject.toString());
        showDialog(DEFAULT_PROGRESS_BAR);

        params.put("ikey", encrypted);
        client.setTimeout(25 * 1000);
        client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        client.post(strurl, params, new AsyncHttpResponseHandler() {
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
                toastshow(getText(R.string.all_message2).toString());
            }

            // Replies are unwrapped with sdecryptutf, and base.msg decides the outcome. "NoAuth"
            // only closes the dialog. "OK" with rows stores them and fills the spinners. Any other
            // message, or an empty result, leaves the table empty.
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("받은값",new String(responseBody));
                String decrypted = "";
                if (responseBody != null) {
                    try {
                        decrypted = shinc.sdecryptutf(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (decrypted.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }

                Log.e("받은값",decrypted);
                JSONObject mainjsonObject, resjsonObject;
                try {
                    mainjsonObject = new JSONObject(decrypted);
                    resjsonObject = mainjsonObject.getJSONObject("base");
                    String resmsg = resjsonObject.getString("msg").toString();

                    // The dialog is dismissed here because the early return skips the dismiss at
                    // the end of the callback.
                    if (resmsg.equals("NoAuth")) {
                        dlgProgress.dismiss();
                        removeDialog(DEFAULT_PROGRESS_BAR);
                        return;
                    }
                    else if (resmsg.toString().equals("OK")) {
                        JSONArray jArray = mainjsonObject.getJSONArray("result");

                        if (jArray.length() != 0) {
                            SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                            for (int i = 0; i < jArray.length(); i++) {
                                String sql2 = "insert into bojikhklist_new(" +
                                        "HK_Y," +
                                        "HK_S," +
                                        "U_CAMPUS," +
                                        "U_CAMPUS_C," +
                                        "U_DAEHAK," +
                                        "U_DAEHAK_C," +
                                        "U_DEPT," +
                                        "U_DEPT_C," +
                                        "U_MAJOR," +
                                        "U_MAJOR_C," +
                                        "U_GB," +
                                        "U_GB_C," +
                                        "U_STATUS," +
                                        "U_STATUS_C," +
                                        "U_GRD," +
                                        "U_CLS," +
                                        "U_JIK," +
                                        "U_JIK_C," +
                                        "U_DN) values(\""
                                        + jArray.getJSONObject(i).getString("HK_Y") + "\",\""
                                        + jArray.getJSONObject(i).getString("HK_S") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_CAMPUS") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_CAMPUS_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DAEHAK") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DAEHAK_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DEPT") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DEPT_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_MAJOR") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_MAJOR_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_GB") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_GB_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_STATUS") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_STATUS_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_GRD") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_CLS") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_JIK") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_JIK_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DN")+"\");";

                                mdb.execSQL(sql2);
                            }

                            mdb.close();
                            // Runs after the inserts and after closing the handle, so the spinners
                            // read the rows just written.
                            setSpinnerView("B");

                        }
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }
        });
    }


    /**
     * Loads the students matching the J or B filters into a rebuilt student_List_new. The
     * parameters hide the fields of the same names, so the values passed in are what gets sent.
     */
    public void getjidostulist(final String hncode, final String hjcode, final String h3code) {

        String encrypted = "";
        final SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        mdb.execSQL("drop table if exists student_List_new");
        mdb.execSQL("create table if not exists student_List_new" +
                "(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "EU_NUM TEXT," +
                "HK_Y TEXT," +
                "HK_S TEXT," +
                "U_NM TEXT," +
                "M_ID TEXT," +
                "U_CAMPUS TEXT," +
                "U_CAMPUS_C TEXT," +
                "U_DAEHAK TEXT," +
                "U_DAEHAK_C TEXT," +
                "U_DEPT_C TEXT," +
                "U_DEPT TEXT," +
                "U_MAJOR TEXT," +
                "U_MAJOR_C TEXT," +
                "U_DN TEXT," +
                "U_GRD TEXT," +
                "U_CLS TEXT," +
                "U_GB TEXT," +
                "U_GB_C TEXT," +
                "U_JIK TEXT," +
                "U_JIK_C TEXT," +
                "U_STATUS TEXT," +
                "U_STATUS_C TEXT," +
                "U_CHG_DATE TEXT," +
                "U_BOJIK TEXT," +
                "U_JIDO TEXT," +
                "U_BIRTH TEXT," +
                "U_PH TEXT," +
                "U_EM TEXT," +
                "U_SEX TEXT," +
                "U_SEX_C TEXT," +
                "U_NA TEXT," +
                "U_NA_C TEXT," +
                "U_PT TEXT," +
                "U_SS TEXT," +
                "U_SG_CNT TEXT," +
                "U_PRE_CHULMI_CNT TEXT," +
                "U_CHULMI_CNT TEXT," +
                "U_ETC_1 TEXT," +
                "U_ETC_2 TEXT," +
                "U_ETC_3 TEXT," +
                "U_ETC_4 TEXT," +
                "U_ETC_5 TEXT," +
                "E_U_I_T TEXT," +
                "JIDO_NAME TEXT);");
        mdb.close();
        String strurl = getText(R.string.bsangdamurl).toString() + "e_a_student_list";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject sendjsonObject = new JSONObject();
        try {
            sendjsonObject.put("hk_y", Bsangdam_main.hk_y);
            sendjsonObject.put("hk_s", Bsangdam_main.hk_s);
            // The department is optional. The J mode passes "" and so sends only grade and status,
            // while the B mode adds dept.
            if(!h3code.equals("")){
                sendjsonObject.put("dept", h3code);
            }
            sendjsonObject.put("grd",hncode);
            sendjsonObject.put("status_c",hjcode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("보낸값",sendjsonObject.toString());
        try {
            encrypted = shinc.sencrypt(sendjsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        showDialog(DEFAULT_PROGRESS_BAR);
        params.put("ikey", encrypted);
        client.setTimeout(25 * 1000);
        client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        client.post(strurl, params, new AsyncHttpResponseHandler() {

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                toastshow(getText(R.string.all_message2).toString());
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decrypted = "";
                if (responseBody != null) {
                    try {
                        decrypted = shinc.sdecryptutf(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (decrypted.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                Log.e("받은값aaa", decrypted);

                JSONObject mainjsonObject, resjsonObject=null;
                try {
                    mainjsonObject = new JSONObject(decrypted);
                    resjsonObject = mainjsonObject.getJSONObject("base");
                    String resmsg = resjsonObject.getString("msg").toString();
                    if (resmsg.toString().equals("OK")) {
                        JSONArray jArray = mainjsonObject.getJSONArray("result");
                        // All inserts and the listshow read run inside one transaction on this
                        // handle. The reads therefore see the new rows before the commit.
                        SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        mdb.beginTransaction();
                        if (jArray.length() != 0) {
                            for (int i = 0; i < jArray.length(); i++) {

                                String sql1 = "insert into student_List_new(" +
                                        "EU_NUM," +
                                        "HK_Y," +
                                        "HK_S," +
                                        "U_NM," +
                                        "M_ID," +
                                        "U_CAMPUS," +
                                        "U_CAMPUS_C," +
                                        "U_DAEHAK," +
                                        "U_DAEHAK_C," +
                                        "U_DEPT_C," +
                                        "U_DEPT," +
                                        "U_MAJOR," +
                                        "U_MAJOR_C," +
                                        "U_DN," +
                                        "U_GRD," +
                                        "U_CLS," +
                                        "U_GB," +
                                        "U_GB_C," +
                                        "U_JIK," +
                                        "U_JIK_C," +
                                        "U_STATUS," +
                                        "U_STATUS_C," +
                                        "U_CHG_DATE," +
                                        "U_BOJIK," +
                                        "U_JIDO," +
                                        "U_BIRTH," +
                                        "U_PH," +
                                        "U_EM," +
                                        "U_SEX," +
                                        "U_SEX_C," +
                                        "U_NA," +
                                        "U_NA_C," +
                                        "U_PT," +
                                        "U_SS," +
                                        "U_SG_CNT," +
                                        "U_PRE_CHULMI_CNT," +
                                        "U_CHULMI_CNT," +
                                        "U_ETC_1," +
                                        "U_ETC_2," +
                                        "U_ETC_3," +
                                        "U_ETC_4," +
                                        "U_ETC_5," +
                                        "E_U_I_T," +
                                        "JIDO_NAME) values(\""
                                        + jArray.getJSONObject(i).getString("EU_NUM") + "\",\""
                                        + jArray.getJSONObject(i).getString("HK_Y") + "\",\""
                                        + jArray.getJSONObject(i).getString("HK_S") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_NM") + "\",\""
                                        + jArray.getJSONObject(i).getString("M_ID") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_CAMPUS") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_CAMPUS_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DAEHAK") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DAEHAK_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DEPT_C") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_DEPT") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_MAJOR") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_MAJOR_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_DN") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_GRD") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_CLS") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_GB") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_GB_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_JIK") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_JIK_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_STATUS") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_STATUS_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_CHG_DATE") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_BOJIK") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_JIDO") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_BIRTH") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_PH") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_EM") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_SEX") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_SEX_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_NA") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_NA_C") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_PT") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_SS") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_SG_CNT") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_PRE_CHULMI_CNT") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_CHULMI_CNT") + "\",\""

                                        + jArray.getJSONObject(i).getString("U_ETC_1") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_ETC_2") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_ETC_3") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_ETC_4") + "\",\""
                                        + jArray.getJSONObject(i).getString("U_ETC_5") + "\",\""

                                        + jArray.getJSONObject(i).getString("E_U_I_T") + "\",\""
                                        + jArray.getJSONObject(i).getString("JIDO_NAME") + "\");";
                                mdb.execSQL(sql1);
                            }
                            // Only the branch with rows fills the list. With zero rows the list
                            // shown by radiobtnselect stays empty and the count label stays "0".
                            listshow(mdb,"J");
                        } else {
                            toastshow("대상학생이 없습니다.");
                        }
                        // Marked successful and ended in both branches, so the inserted rows are
                        // committed before the handle is closed.
                        mdb.setTransactionSuccessful();
                        mdb.endTransaction();
                        mdb.close();
                    }
                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }
        });
    }

    /**
     * Name search: sends the typed text as "user" and stores the matches in a rebuilt
     * sangdam_user_search table. The matches are then listed in the U layout, sorted by name,
     * department, grade and id.
     */
    public void getsearchuser(String username) {
        final SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        mdb.execSQL("drop table if exists sangdam_user_search");
        mdb.execSQL("create table if not exists sangdam_user_search" +
                "(sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cu_num TEXT," +
                "c_id TEXT," +
                "c_nm TEXT," +
                "u_gb TEXT," +
                "u_grd TEXT," +
                "u_status TEXT," +
                "u_dept1 TEXT," +
                "u_dept1_nm TEXT," +
                "u_dept2 TEXT," +
                "u_dept2_nm TEXT," +
                "u_dept3 TEXT," +
                "u_dept3_nm TEXT," +
                "u_dept4 TEXT," +
                "u_dept4_nm TEXT," +
                "etc_1 TEXT," +
                "etc_2 TEXT," +
                "valid_yn TEXT," +
                "sync_yn TEXT);");
        mdb.close();

        String strurl = getText(R.string.bsangdamurl).toString() + "c_search_user";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String encrypted = "";
        JSONObject sendjsonObject = new JSONObject();
        try {
            sendjsonObject.put("user", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("보낸값",sendjsonObject.toString());
        try {
            encrypted = shinc.sencrypt(sendjsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        showDialog(DEFAULT_PROGRESS_BAR);
        params.put("ikey", encrypted);
        client.setTimeout(25 * 1000);
        client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        client.post(strurl, params, new AsyncHttpResponseHandler() {
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                toastshow(getText(R.string.all_message2).toString());
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decrypted = "";
                if (responseBody != null) {
                    try {
                        decrypted = shinc.sdecryptutf(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (decrypted.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }
                Log.e("받은값aaa", decrypted);

                JSONObject mainjsonObject, resjsonObject;
                try {
                    mainjsonObject = new JSONObject(decrypted);
                    resjsonObject = mainjsonObject.getJSONObject("base");
                    String resmsg = resjsonObject.getString("msg").toString();
                    // "ParamError" only shows a toast. This check is separate from the "Ok" check
                    // that follows, and neither case returns early.
                    if (resmsg.toString().equals("ParamError")) {
                        toastshow("검색조건이 잘못되었습니다.");
                    }
                    // This endpoint answers "Ok", with a lower-case k, while the other bsangdamurl
                    // endpoints are checked for "OK".
                    if (resmsg.toString().equals("Ok")) {
                        JSONArray jArray = mainjsonObject.getJSONArray("result");
                        SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        mdb.beginTransaction();
                        if (jArray.length() != 0) {
                            for (int i = 0; i < jArray.length(); i++) {
                                // u_status is optional in this reply. When it is missing, an empty
                                // string is stored, while every other field must be present or
                                // getString throws and the whole batch is skipped.
                                String sql = "insert into sangdam_user_search(cu_num,c_id,c_nm,u_gb,u_grd,u_status,u_dept1,u_dept1_nm,u_dept2,u_dept2_nm,u_dept3,u_dept3_nm,u_dept4,u_dept4_nm,etc_1,etc_2,valid_yn,sync_yn) values(\""
                                        + jArray.getJSONObject(i).getString("cu_num") + "\",\""
                                        + jArray.getJSONObject(i).getString("c_id") + "\",\""
                                        + jArray.getJSONObject(i).getString("c_nm") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_gb") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_grd") + "\",\""
                                        + (jArray.getJSONObject(i).has("u_status")?jArray.getJSONObject(i).getString("u_status"):"") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_dept1") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_dept1_nm") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_dept2") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_dept2_nm") + "\",\""

                                        + jArray.getJSONObject(i).getString("u_dept3") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_dept3_nm") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_dept4") + "\",\""
                                        + jArray.getJSONObject(i).getString("u_dept4_nm") + "\",\""
                                        + jArray.getJSONObject(i).getString("etc_1") + "\",\""
                                        + jArray.getJSONObject(i).getString("etc_2") + "\",\""
                                        + jArray.getJSONObject(i).getString("valid_yn") + "\",\""
                                        + jArray.getJSONObject(i).getString("sync_yn") + "\");";

                                mdb.execSQL(sql);
                            }
                            listshow(mdb,"U");
                        } else {
                            toastshow("검색결과가 없습니다.");
                        }
                        mdb.setTransactionSuccessful();
                        mdb.endTransaction();
                        mdb.close();
                    }
                } catch (JSONException je) {
                    Log.e("shin", je.getMessage());
                }
                dlgProgress.dismiss();
                removeDialog(DEFAULT_PROGRESS_BAR);
            }
        });
    }

    /**
     * Reads the table for the given mode through the caller's open handle and builds a new Feed
     * list. S reads honam_Student_ProList, U reads sangdam_user_search, and any other letter reads
     * student_List_new. The results then replace the adapter and the count label.
     */
    public void listshow(SQLiteDatabase mdb, String sgubun){
        m_orders = new ArrayList<Feed>(1);
        if (m_orders != null) {
            m_orders.clear();
        }
        Cursor cursor = null;
        // S rows use the four-argument Feed, so status and sgubun stay null. FeedAdapter then
        // prints only the department, with blank grade and status parts.
        if(sgubun.equals("S")){
            cursor = mdb.rawQuery("select * from honam_Student_ProList order by sugang_student_name",null);
            cursor.moveToFirst();
            for(int i=0;i<cursor.getCount();i++){
                Feed feed = new Feed(cursor.getString(cursor.getColumnIndex("sugang_student_id")),
                        cursor.getString(cursor.getColumnIndex("sugang_student_name")),
                        cursor.getString(cursor.getColumnIndex("hak")),
                        cursor.getString(cursor.getColumnIndex("sugang_department_name")));
                m_orders.add(feed);
                cursor.moveToNext();
            }
        }else if (sgubun.equals("U")) {
            // U and J rows use the six-argument Feed. Their sgubun comes from u_gb or U_GB and
            // decides whether the grade is shown.
            cursor = mdb.rawQuery("select * from sangdam_user_search order by c_nm,u_dept3_nm,u_grd,c_id", null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                Feed feed = new Feed(cursor.getString(cursor.getColumnIndex("c_id")),
                        cursor.getString(cursor.getColumnIndex("c_nm")),
                        cursor.getString(cursor.getColumnIndex("u_grd")),
                        cursor.getString(cursor.getColumnIndex("u_status")),
                        cursor.getString(cursor.getColumnIndex("u_dept3_nm")),
                        cursor.getString(cursor.getColumnIndex("u_gb")));
                m_orders.add(feed);
                cursor.moveToNext();
            }
        } else {
            cursor = mdb.rawQuery("select * from student_List_new order by U_NM",null);
                cursor.moveToFirst();
                for(int i=0;i<cursor.getCount();i++){
                    Feed feed = new Feed(cursor.getString(cursor.getColumnIndex("M_ID")),
                        cursor.getString(cursor.getColumnIndex("U_NM")),
                        cursor.getString(cursor.getColumnIndex("U_GRD")),
                        cursor.getString(cursor.getColumnIndex("U_STATUS")),
                        cursor.getString(cursor.getColumnIndex("U_DEPT")),
                        cursor.getString(cursor.getColumnIndex("U_GB")));
                    m_orders.add(feed);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // The count label shows how many rows the query returned, which is the same as the
            // number of Feed items just added.
            sd_user_search1.setText(Integer.toString(cursor.getCount()));
            // A new adapter is bound for each result set, and it wraps the new m_orders list.
            m_adapter = new FeedAdapter(getApplicationContext(), R.layout.sd_res_user, m_orders);    //어탭터 생성
            mylistview.setDividerHeight(1);
            mylistview.setAdapter(m_adapter);
            m_adapter.notifyDataSetChanged();
        }

    /**
     * A tap returns the chosen person to Bsangdam_res through its static fields, as the id plus
     * "name(id)" text, then closes this screen. Nothing else is sent back.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            if (m_adapter == null) {
                return;
            }
            Feed resdata = m_adapter.getItem(pos);
            Bsangdam_res.seluserid = resdata.getSid();
            Bsangdam_res.sluser.setText(resdata.getSname()+"("+resdata.getSid()+")");
            finish();
        }
    };

    /**
     * Logs in again with the credentials stored in xid_log2 and copies them into Xidstory_main
     * statics. It replaces Bsangdam_main.sangdamcookiestore with a new PersistentCookieStore. On
     * success it stores sdid/sdnm and turns the B and J flags on or off from the newest term in
     * the reply.
     */
    public void sdlogin() {
        String encrypted = "";
        SQLiteDatabase mdb = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // Only the first row is used. If there are no rows, the Xidstory_main values keep whatever
        // they held before.
        Cursor cursor = mdb.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2", null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            Xidstory_main.xidid = cursor.getString(0);
            Xidstory_main.xidpass = cursor.getString(1);
            Xidstory_main.xidname = cursor.getString(2);
            Xidstory_main.did = cursor.getString(3);
            Xidstory_main.USER_ID = cursor.getString(4);
        }
        cursor.close();
        mdb.close();

        String strurl = getText(R.string.bsangdamurl).toString() + "b_login";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        JSONObject sendjsonObject = new JSONObject();
        try {
            // The usernm field carries the second column, xid_pass, and role is always "PRO".
            sendjsonObject.put("userid", Xidstory_main.xidid);
            sendjsonObject.put("usernm", Xidstory_main.xidpass);
            sendjsonObject.put("role", "PRO");

            String versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            sendjsonObject.put("dvc_id", Xidstory_main.did);
            sendjsonObject.put("dvc_gb", "Android");
            // receive joins the app version, the device model and the OS release with hyphens.
            sendjsonObject.put("receive", versionName + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
            sendjsonObject.put("mac_id", "");
            sendjsonObject.put("mac_name", "");
            sendjsonObject.put("tel_num", "");
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            encrypted = shinc.sencrypt(sendjsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // The new cookie store is put on Bsangdam_main before posting, so any cookies this
            // login receives are kept for the later requests.
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("ikey", encrypted);
        client.setTimeout(25 * 1000);
        client.post(strurl, params, new AsyncHttpResponseHandler() {
            // A failed login only logs. No toast is shown, no dialog is open, and sdid/sdnm stay
            // empty, so the next onResume tries again.
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("받은값zzzzz:", "ㅠㅠ");
            }

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decrypted = "";
                if (responseBody != null) {
                    try {
                        decrypted = shinc.sdecryptutf(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (decrypted.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());
                }

                JSONObject mainjsonObject, userjsonObject, resjsonObject;
                try {
                    Log.e("jj", "l=" + decrypted);
                    mainjsonObject = new JSONObject(decrypted);
                    resjsonObject = mainjsonObject.getJSONObject("base");
                    String resmsg = resjsonObject.getString("msg").toString();

                    // Only an "OK" reply changes the session. Any other message leaves sdid, sdnm
                    // and jidogubun as they were.
                    if (resmsg.equals("OK")) {
                        userjsonObject = mainjsonObject.getJSONObject("user");
                        String sdid = userjsonObject.getString("userid");
                        String sdnm = userjsonObject.getString("usernm");
                        Bsangdam_main.sdid = sdid;
                        Bsangdam_main.sdnm = sdnm;

                        JSONObject jObjectyear = mainjsonObject.getJSONObject("result");
                        JSONArray jArrayyear = jObjectyear.getJSONArray("HK_list");
                        int maxroop = jArrayyear.length();
                        // Picks the HK_list entry with the highest numeric HK_NUM, starting from
                        // 0. For example, entries "3" and "7" give index 1. If no value is above
                        // 0, index stays 0. If the list is empty, reading index 0 throws, and the
                        // catch leaves the flags unchanged.
                        String maxyear = "000000";
                        int index=0;
                        for (int i = 0; i < maxroop; i++) {
                            String kk = jArrayyear.getJSONObject(i).getString("HK_NUM");
                            if (Integer.parseInt(maxyear) < Integer.parseInt(kk)) {
                                maxyear = kk;
                                index = i;
                            }
                        }
                        String bojikcheck = jArrayyear.getJSONObject(index).getString("bojik_check");
                        String jidocnt = jArrayyear.getJSONObject(index).getString("jido_cnt");

                        // The B flag follows bojik_check. A value other than null or the text
                        // "null" adds "B" once. Otherwise any "B" is removed, so for example "SB"
                        // becomes "S".
                        if (bojikcheck != null && !bojikcheck.equals("null")) {
                            Bsangdam_main.jidogubun = Bsangdam_main.jidogubun + (Bsangdam_main.jidogubun.contains("B")==true?"":"B");
                        }else{
                            if(Bsangdam_main.jidogubun.contains("B")){
                                Bsangdam_main.jidogubun = Bsangdam_main.jidogubun.replace("B","");
                            }
                        }


                        // The J flag follows jido_cnt in the same way. Any value other than "0"
                        // adds a single "J", and "0" removes it. For example, "S" with jido_cnt
                        // "2" becomes "SJ".
                        if (!jidocnt.equals("0")) {
                            Bsangdam_main.jidogubun = Bsangdam_main.jidogubun + (Bsangdam_main.jidogubun.contains("J")==true?"":"J");
                        }else{
                            if(Bsangdam_main.jidogubun.contains("J")){
                                Bsangdam_main.jidogubun = Bsangdam_main.jidogubun.replace("J","");
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("jj", "e=" + e);
                }
            }
        });
    }

    /**
     * Draws each Feed as two text lines in sd_res_useritem. It keeps its own reference to the list
     * it was given, which is the same list listshow fills.
     */
    private class FeedAdapter extends ArrayAdapter<Feed> {

        private ArrayList<Feed> items;

        public FeedAdapter(Context context, int textViewResourceId,
                           ArrayList<Feed> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            final Feed row = items.get(position);

            // Reuses a recycled row view when one is given and inflates a new one only when
            // needed.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.sd_res_useritem, null);
            }

            if (row != null) {
                TextView t1 = (TextView) v.findViewById(R.id.sdtext1);
                TextView t2 = (TextView) v.findViewById(R.id.sdtext2);

                t1.setText(row.getSname()+"("+row.getSid()+")");
                // The second line is the department, then the grade with the 학년 suffix when sgubun
                // is exactly "학생", otherwise sgubun itself, or a blank when it is null, then the
                // status. For example, "X", "학생", grade "2" and status "Y" give "X  2학년  Y".
                t2.setText(row.getDepart()+"  "+(row.getSgubun()!=null?(row.getSgubun().equals("학생")?row.getGrade()+"학년" :row.getSgubun()):"")+"  "+row.getStatus());
            }
            return v;
        }
    }

    /**
     * One row of results. Each constructor fills a different set of fields, and fields left out
     * stay null. FeedAdapter tolerates a null sgubun and status.
     */
    class Feed {
        private String sid;
        private String sname,grade,status;    //리스트 항목
        private String depart,sgubun;
        private String etc1;

        /**
         * Used for subject results, which carry no status or sgubun.
         */
        public Feed(String sid,String sname,String grade, String depart){
            this.sid = sid;
            this.sname = sname;
            this.grade = grade;
            this.depart = depart;
        }

        public Feed(String sid,String sname,String grade, String status, String depart){
            this.sid = sid;
            this.sname = sname;
            this.grade = grade;
            this.status = status;
            this.depart = depart;
        }

        /**
         * Used for name-search and J/B results. sgubun decides how FeedAdapter shows the grade.
         */
        public Feed(String sid,String sname,String grade, String status, String depart, String sgubun){
            this.sid = sid;
            this.sname = sname;
            this.grade = grade;
            this.status = status;
            this.depart = depart;
            this.sgubun = sgubun;
        }

        public String getSid() {
            return sid;
        }

        public String getSname() {
            return sname;
        }

        public String getGrade() {
            return grade;
        }

        /**
         * Replaces a null status with "" the first time it is read, so string joins never print
         * the text "null".
         */
        public String getStatus() {
            if(status==null) status="";
            return status;
        }

        public String getDepart() {
            return depart;
        }

        public String getSgubun() {
            return sgubun;
        }

        public String getEtc1() {
            return etc1;
        }
    }
}
