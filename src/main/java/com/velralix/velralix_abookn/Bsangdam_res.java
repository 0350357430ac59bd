/*
 * Runs a screen for booking a consultation: the user picks a category up to three levels deep, a
 * target user, a date at most a month ahead, a start hour and minute and a length, and the save
 * button posts the booking to the server. Categories are read from the ctlist table of the local
 * xid_menu database, and getcatelist2 refills that table from the server when the top level comes
 * back empty. Before posting, validendtime and consultexistchk reject slots that have already
 * ended or that overlap rows of the local sdlist_r table, and a successful reply is written into
 * sdlist_r. Session values live in static fields of Bsangdam_main; sdlogin refreshes them in
 * onResume and repeats consultopen after a NoAuth reply.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bsangdam_res extends Activity {

    TextView maintext;
    ImageButton backbutton;
    Date currentTime;
    SimpleDateFormat mSimpleDateFormat1;
    SimpleDateFormat mSimpleDateFormat2;
    SimpleDateFormat mSimpleDateFormat3;
    TextView sldate, savebtn;
    Spinner slcate, slcate2, slcate3, sltime1, sltime2, sltimeinter;
    LinearLayout lowercate1, lowercate2;
    /**
     * Static, so other classes can reach it by class name. consultopen expects its text in the
     * form name(info): the part before "(" is stored as sname and the part inside the parentheses
     * as ctnm.
     */
    static TextView sluser;
    /**
     * Current choices, kept in step by the spinner and calendar listeners. An empty string means
     * not chosen yet. selcode2 and selcode3 start at "0", which is the code of the "선택안함"
     * placeholder and means no lower category.
     */
    String selcate = "", selcode = "", selcate2 = "", selcode2 = "0", selcate3 = "", selcode3 = "0", seluser = "", seldate = "", seltime1 = "", seltime2 = "", seltimeinter = "";
    /**
     * Static and only read in this class. consultopen sends it as client_id and stores it as
     * ctinfo and sid.
     */
    static String seluserid = "";
    /**
     * Every request body is passed through shinc.sencrypt before it is sent, and every reply goes
     * through shinc.sdecrypt or sdecryptutf before it is parsed.
     */
    kisa shinc;

    /**
     * Parallel lists: index i of a name list and index i of its code list describe the same ctlist
     * row. The lists ending in 2 and 3 hold a "0"/"선택안함" placeholder at index 0.
     */
    ArrayList<String> catelist, codelist, catelist2, codelist2, catelist3, codelist3;
    ArrayList<String> timelist1, timelist2, timelist3;
    MaterialCalendarView mCal;

    Toast t;
    /**
     * Reuses one Toast, so a second message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    public void toastshow(String m) {
        if(t == null) t = Toast.makeText(this, m, Toast.LENGTH_SHORT);
        else t.setText(m);
        t.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_res);

        shinc = new kisa();

        maintext = (TextView) findViewById(R.id.maintext);
        maintext.setText("상담 만들기");

        mCal = (MaterialCalendarView)findViewById(R.id.mCal);
        // The calendar stays hidden until sldate is tapped. Picking a day hides it again.
        mCal.setVisibility(View.GONE);
        long $now = System.currentTimeMillis();
        currentTime = new Date($now);
        mSimpleDateFormat1= new SimpleDateFormat ("yyyyMMdd", Locale.KOREA);
        mSimpleDateFormat2= new SimpleDateFormat ("HHmm", Locale.KOREA);
        mSimpleDateFormat3= new SimpleDateFormat ("yyyyMMddHHmm", Locale.KOREA);
        String $todaymm = mSimpleDateFormat1.format(currentTime);
        String $nowtime = mSimpleDateFormat2.format(currentTime);

        sldate = findViewById(R.id.sldate);
        slcate = findViewById(R.id.slcate);
        slcate2 = findViewById(R.id.slcate2);
        slcate3 = findViewById(R.id.slcate3);
        lowercate1 = findViewById(R.id.lowercate1);
        lowercate2 = findViewById(R.id.lowercate2);
        lowercate1.setVisibility(View.GONE);
        lowercate2.setVisibility(View.GONE);
        sluser = findViewById(R.id.sluser);
        sltime1 = findViewById(R.id.sltime1);
        sltime2 = findViewById(R.id.sltime2);
        sltimeinter = findViewById(R.id.sltimeinter);
        savebtn = findViewById(R.id.savebtn);
        seldate = "";
        seluser = "";
        selcate = "";
        // This exact text also marks "no date chosen": the save handler compares against the same
        // literal, so both places must change together.
        sldate.setText("날짜를 선택하세요. (한 달 이내 선택가능)");
        sldate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mCal.getVisibility() == View.VISIBLE) mCal.setVisibility(View.GONE);
                else mCal.setVisibility(View.VISIBLE);
            }
        });

        backbutton = (ImageButton) findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bsangdam_res.this.finish();
            }
        });

        // Checks run in this order and stop at the first failure. Only when every check passes is
        // the button disabled and the request sent, which stops a second tap from posting twice
        // while the reply is pending.
        savebtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(selcate.equals("")){
                    toastshow("카테고리를 선택하세요");
                }else if(sluser.getText().toString().equals("")){
                    toastshow("대상을 선택하세요");
                }else if(sldate.getText().toString().equals("날짜를 선택하세요. (한 달 이내 선택가능)") || sldate.getText().toString() == null){
                    toastshow("날짜를 선택하세요");
                }else if(seltime1.equals("") || seltime2.equals("")){
                    toastshow("시간을 선택하세요");
                }else if(seltimeinter.equals("")){
                    toastshow("상담시간을 선택하세요");
                }else if(validendtime()){
                    toastshow("지나간 시간은 예약할 수 없습니다.");
                }else if(consultexistchk()){
                    toastshow("이미 예약된 일정이 있습니다.");
                    Log.e("jj","exist sangdam");
                }else{
                    savebtn.setEnabled(false);
                    consultopen();
                }
            }
        });

        sluser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the other screen. Nothing here reads a result, so sluser and
                // seluserid are read later from their static fields.
                Intent intent2 = new Intent(getApplicationContext(), Bsangdam_res_user.class);
                startActivity(intent2);
            }
        });

        setCalView();
        setSpinnerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs in silently with chk 0, so no booking is resent, whenever either session value is
        // empty or no cookie store has been made yet.
        if(Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("") || Bsangdam_main.sangdamcookiestore == null) sdlogin(0);
    }

    /**
     * tdate is fixed when the view is built, so if the screen stays open past midnight the limits
     * still use the earlier day.
     */
    public void setCalView(){
        final String tdate = mSimpleDateFormat1.format(currentTime);
        mCal.addDecorator(new DayViewDecorator() {
            @Override public boolean shouldDecorate(CalendarDay day) {
                // Days are compared as yyyyMMdd strings, so only today's cell gets the sd_caltoday
                // background.
                return mSimpleDateFormat1.format(day.getDate()).equals(tdate);
            }
            @Override public void decorate(DayViewFacade view) {
                view.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.sd_caltoday));
            }
        });

        mCal.addDecorator(new DayViewDecorator() {
            @Override public boolean shouldDecorate(CalendarDay day) {
                // The yyyyMMdd digits run from year to month to day, so comparing them as integers
                // orders dates correctly, and every day before today is disabled.
                return Integer.parseInt(mSimpleDateFormat1.format(day.getDate())) < Integer.parseInt(tdate);
            }
            @Override public void decorate(DayViewFacade view) {
                view.setDaysDisabled(true);
            }
        });

        mCal.addDecorator(new DayViewDecorator() {
            @Override public boolean shouldDecorate(CalendarDay day) {
                Calendar cal = Calendar.getInstance();
                // Only a fallback in case the parse below fails; on success it is replaced by
                // today at midnight.
                java.util.Date mydate = new Date(Integer.parseInt(tdate));
                try {
                    mydate = mSimpleDateFormat1.parse(tdate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // 오늘 날짜를 캘린더에 셋팅
                cal.setTime(mydate);
                // 한 달 뒤 날짜를 계산한다.
                cal.add(Calendar.MONTH, 1);
                // 문자열로 만든다.
                String maxDate = mSimpleDateFormat1.format(cal.getTime());
                // maxDate is today plus one calendar month. Calendar.add clamps the day, so a
                // start on a month's last day ends on the last day of the next month, and days
                // after maxDate are disabled. This decorator rebuilds the limit for every day it
                // checks.
                return Integer.parseInt(mSimpleDateFormat1.format(day.getDate())) > Integer.parseInt(maxDate);
            }
            @Override public void decorate(DayViewFacade view) {
                view.setDaysDisabled(true);
            }
        });

        mCal.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // seldate comes from getDate() through the yyyyMMdd formatter, so it does not
                // depend on the label text set on the next line.
                seldate = mSimpleDateFormat1.format(date.getDate());
                sldate.setText(date.getYear()+"년 "+(date.getMonth()+1)+"월 "+date.getDay()+"일");
                mCal.setVisibility(View.GONE);
                Log.e("yy","seldate="+seldate);
            }
        });
    }

    /**
     * Fills every spinner. The top category list must be loaded first because its adapter is built
     * from catelist below.
     */
    public void setSpinnerView(){
        // Top-level categories are the ctlist rows whose cthigh is "0". When none exist, this call
        // also starts the one-time server refresh.
        getcatelist("consult",1,"0");

        int tim1 = 7;
        int tim2 = 21;
        int interz = Integer.parseInt("5");

        timelist1 = new ArrayList<>();
        timelist2 = new ArrayList<>();
        timelist3 = new ArrayList<>();

        // Hours 07 through 20: tim2 is exclusive, so the list has 14 two-digit entries.
        for (int i = tim1; i < tim2; i++) {
            String timestr = Integer.toString(i);
            if (timestr.length() < 2) timestr = "0" + Integer.toString(i);
            timelist1.add(timestr);
        }

        // Minutes 00, 05, … 55 in steps of interz, 12 entries, each padded to two digits so
        // seltime1 + seltime2 always gives four characters such as "0905".
        for (int i = 0; i < 60; i = i + interz) {
            String timestr = Integer.toString(i);
            if (timestr.length() < 2) timestr = "0" + Integer.toString(i);
            timelist2.add(timestr);
        }

        // Lengths are shown with the 분 suffix. The sltimeinter listener strips it, so "45분"
        // becomes seltimeinter "45", which calcendtime adds as minutes.
        timelist3.add("10분");
        timelist3.add("15분");
        timelist3.add("20분");
        timelist3.add("30분");
        timelist3.add("45분");
        timelist3.add("60분");

        ArrayAdapter<String> cate_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catelist);
        cate_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slcate = (Spinner) findViewById(R.id.slcate);
        slcate.setPrompt("카테고리 선택");
        slcate.setAdapter(cate_adapter);
        // If catelist is empty, nothing is selected and selcate stays "", so saving reports a
        // missing category.
        slcate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selcate = catelist.get(position);
                selcode = codelist.get(position);
                // getcatelist at depth 2 rebuilds the level-2 and level-3 lists and returns the
                // number of child rows, not counting the placeholder. A count above zero shows the
                // second spinner on the new list.
                int next_count = getcatelist("consult", 2, codelist.get(position));
                if (next_count > 0) {
                    setcatespinner2();
                    lowercate1.setVisibility(View.VISIBLE);
                } else {
                    // No lower levels: an earlier choice there no longer applies.
                    selcode2 = "0"; selcate2 = "";
                    selcode3 = "0"; selcate3 = "";
                    lowercate1.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        ArrayAdapter<String> time1_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timelist1);
        time1_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sltime1 = (Spinner) findViewById(R.id.sltime1);
        sltime1.setPrompt("시간 선택");
        sltime1.setAdapter(time1_adapter);
        sltime1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seltime1 = timelist1.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> time2_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timelist2);
        time2_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sltime2 = (Spinner) findViewById(R.id.sltime2);
        sltime2.setPrompt("분 선택");
        sltime2.setAdapter(time2_adapter);
        sltime2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seltime2 = timelist2.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<String> timeinter_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timelist3);
        timeinter_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sltimeinter = (Spinner) findViewById(R.id.sltimeinter);
        sltimeinter.setPrompt("상담 시간 선택");
        sltimeinter.setAdapter(timeinter_adapter);
        sltimeinter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seltimeinter = timelist3.get(position).replace("분","");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Gets a fresh adapter on each call, because getcatelist replaces catelist2 with a new list
     * object each time.
     */
    public void setcatespinner2(){
        ArrayAdapter<String> cate_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catelist2);
        cate_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slcate2 = (Spinner) findViewById(R.id.slcate2);
        slcate2.setPrompt("하위 카테고리 선택");
        slcate2.setAdapter(cate_adapter);
        slcate2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selcate2 = catelist2.get(position);
                selcode2 = codelist2.get(position);
                // Position 0 is the "선택안함" placeholder with code "0". Choosing it clears the
                // level-2 name and everything below, so consultopen falls back to the top
                // category.
                if(position > 0) {
                    int next_count = getcatelist("consult", 3, codelist2.get(position));
                    if (next_count > 0) {
                        setcatespinner3();
                        lowercate2.setVisibility(View.VISIBLE);
                    } else {
                        selcode3 = "0"; selcate3 = "";
                        lowercate2.setVisibility(View.GONE);
                    }
                }else{
                    selcate2 = "";
                    selcode3 = "0"; selcate3 = "";
                    lowercate2.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Like setcatespinner2, but for the third level. Picking the placeholder keeps selcode3 at "0"
     * and clears only the name.
     */
    public void setcatespinner3(){
        ArrayAdapter<String> cate_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, catelist3);
        cate_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slcate3 = (Spinner) findViewById(R.id.slcate3);
        slcate3.setPrompt("하위 카테고리 선택");
        slcate3.setAdapter(cate_adapter);
        slcate3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selcate3 = catelist3.get(position);
                selcode3 = codelist3.get(position);
                if(position <= 0) {
                    selcate3 = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Allows the server refresh once per instance of this screen: getcatelist2 clears it before
     * sending, so the reread after a reply that is still empty does not request again.
     */
    boolean iscaterefresh =true;
    /**
     * Rebuilds the lists at the given depth and below, fills the list for that depth from ctlist
     * rows with matching ctgb and parent code, and returns how many rows were found. For example,
     * depth 2 resets the level-2 and level-3 lists, each back to its placeholder, and leaves
     * catelist untouched.
     */
    public int getcatelist(String ctgubun,int depth,String cthigh){
        if(depth <= 1){
            codelist = new ArrayList<>();
            catelist = new ArrayList<>();
        }
        if(depth <= 2){
            codelist2 = new ArrayList<>();
            catelist2 = new ArrayList<>();
            codelist2.add("0");
            catelist2.add("선택안함");
        }
        if(depth <= 3){
            codelist3 = new ArrayList<>();
            catelist3 = new ArrayList<>();
            codelist3.add("0");
            catelist3.add("선택안함");
        }

        SQLiteDatabase myDB = null;
        myDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // Before the first category reply the table may not exist yet; empty, it asks the server.
        myDB.execSQL("create table if not exists ctlist(sun INTEGER PRIMARY KEY AUTOINCREMENT,ctgb TEXT,ctnum TEXT,ctnm TEXT,ctord TEXT,cthigh TEXT);");
        // Rows come out ordered by ctord and then ctnum, both TEXT, so the order is by string
        // comparison.
        Cursor cursor_building = myDB.rawQuery("select * from ctlist where ctgb=? and cthigh=? order by ctord,ctnum", new String[]{ctgubun, cthigh});
        cursor_building.moveToFirst();
        int total_count = cursor_building.getCount();
        for (int i = 0; i < cursor_building.getCount(); i++) {
            if(depth == 1) {
                codelist.add(cursor_building.getString(cursor_building.getColumnIndex("ctnum")));
                catelist.add(cursor_building.getString(cursor_building.getColumnIndex("ctnm")));
            }
            if(depth == 2) {
                codelist2.add(cursor_building.getString(cursor_building.getColumnIndex("ctnum")));
                catelist2.add(cursor_building.getString(cursor_building.getColumnIndex("ctnm")));
            }
            if(depth == 3) {
                codelist3.add(cursor_building.getString(cursor_building.getColumnIndex("ctnum")));
                catelist3.add(cursor_building.getString(cursor_building.getColumnIndex("ctnm")));
            }
            cursor_building.moveToNext();
        }


        // Only the top level triggers a fetch. An empty lower level just means the chosen category
        // has no children. The lists returned now stay empty until the reply arrives
        // asynchronously.
        if(depth == 1 && cursor_building.getCount() == 0 && iscaterefresh){
            getcatelist2(ctgubun,depth,cthigh);
        }

        cursor_building.close();
        myDB.close();
        return total_count;
    }

    /**
     * Posts a request for all "consult" categories. An "Ok" reply replaces the whole ctlist table.
     * The depth and cthigh arguments are used only to reread the lists afterwards.
     */
    public void getcatelist2(String ctgubun,int depth,String cthigh) {
        iscaterefresh = false;
        String url = getText(R.string.bsangdamurl).toString()+"c_category_list";
        RequestParams params = new RequestParams();

        JSONObject obj = new JSONObject();
        try {
            obj.put("category_gb", "consult");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String getmsgs="";
        try {
            getmsgs = shinc.sencrypt(obj.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The request body travels as a single form field named ikey; consultopen and sdlogin send
        // theirs the same way.
        params.put("ikey", getmsgs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String success = "";
                if (responseBody != null) {
                    try {
                        success = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject objj;
                // An empty or undecodable reply shows the generic message, and parsing the empty
                // string then throws and is only logged.
                if (success.equals(""))
                    toastshow( "c - " + getText(R.string.all_message1).toString());
                try {
                    Log.e("jj",success);
                    objj = new JSONObject(success);
                    JSONObject baseobj = objj.getJSONObject("base");
                    // The match is case-sensitive: this endpoint and c_open_consult are checked
                    // for "Ok", while b_login is checked for "OK".
                    if (baseobj.getString("msg").toString().equals("Ok")) {
                        SQLiteDatabase myDB = null;
                        myDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        // The table is dropped and rebuilt, so rows from an earlier sync never mix
                        // with the new list.
                        myDB.execSQL("drop table if exists ctlist;");
                        myDB.execSQL("create table if not exists ctlist(sun INTEGER PRIMARY KEY AUTOINCREMENT,ctgb TEXT,ctnum TEXT,ctnm TEXT,ctord TEXT,cthigh TEXT);");

                        JSONArray ar = objj.getJSONArray("result");
                        for(int i=0;i<ar.length();i++) {
                            myDB.execSQL("insert into ctlist (ctgb, ctnum, ctnm ,ctord, cthigh) values(?,?,?,?,?);", new Object[]{
                                    ar.getJSONObject(i).getString("category_gb"),//0
                                    ar.getJSONObject(i).getString("category_num"),//1
                                    ar.getJSONObject(i).getString("category_nm"),//2
                                    ar.getJSONObject(i).getString("category_ord"),//3
                                    ar.getJSONObject(i).getString("category_higher")});//4
                        }
                        myDB.close();
                        // Reads the new rows into fresh lists. The spinner's old adapter still
                        // holds the previous list objects, so a new adapter has to be set on
                        // catelist.
                        getcatelist(ctgubun,depth,cthigh);
                        // getcatelist made new lists, so the top spinner is given an adapter on them.
                        ArrayAdapter<String> cate_adapter = new ArrayAdapter<String>(Bsangdam_res.this, android.R.layout.simple_spinner_item, catelist);
                        cate_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        slcate.setAdapter(cate_adapter);
                    }
                } catch (JSONException je) {
                    Log.e("jj","e="+je);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("jj","fail");
            }
        });
    }

    /**
     * Returns true when any sdlist_r row on seldate overlaps the chosen slot. All times are
     * six-digit HHmmss strings, so string comparison gives time order.
     */
    public boolean consultexistchk(){
        // 선택한 시간대와 겹치는 상담이 있는지 확인
        String starttime = seltime1+seltime2+"00";
        String tmpendtime = calcendtime();
        // Characters 8 to 12 of the yyyyMMddHHmm end stamp are HHmm. For example, 14:50 plus 20
        // minutes gives start "145000" and end "151000".
        String endtime = tmpendtime.substring(8,12)+"00";
        SQLiteDatabase myDB = null;
        myDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        myDB.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");
        // The three clauses match a booking that lies inside the slot, one that covers the new
        // start, and one that covers the new end. With the slot 145000 to 151000, a row 143000 to
        // 150000 matches the second clause, while a row ending exactly at 145000 matches none, so
        // back-to-back bookings are allowed.
        Cursor cursor_consult = myDB.rawQuery("select * from sdlist_r where " +
                "date='"+seldate+"' " +
                "and ((starttime>='"+starttime+"' and endtime<='"+endtime+"') " +
                "or (starttime<='"+starttime+"' and endtime>'"+starttime+"') " +
                "or (starttime<'"+endtime+"' and endtime>='"+endtime+"')) " +
                "order by starttime", null);
        int exist_count = cursor_consult.getCount();
        cursor_consult.close();
        myDB.close();
        if(exist_count > 0) return true;
        else return false;
    }

    /**
     * Matters only when the chosen day is today. It compares the slot's end (HHmm) with the
     * current HHmm, so a slot that has begun but not yet ended is still accepted. For example, at
     * 15:20, 14:50 plus 20 minutes ends at 1510 and is rejected.
     */
    public boolean validendtime(){
        long $now = System.currentTimeMillis();
        Date currentTime = new Date($now);
        SimpleDateFormat mSimpleDateFormat1 = new SimpleDateFormat ("yyyyMMdd", Locale.KOREA);
        SimpleDateFormat mSimpleDateFormat2 = new SimpleDateFormat ("HHmm", Locale.KOREA);
        String $todaymm = mSimpleDateFormat1.format(currentTime);
        String $nowtime = mSimpleDateFormat2.format(currentTime);

        if(seldate.equals($todaymm)){
            if(Integer.parseInt(calcendtime().substring(8,12)) < Integer.parseInt($nowtime)) return true;
            else return false;
        }else{
            return false;
        }
    }

    /**
     * Builds the slot start from seldate and the chosen hour and minute, adds the length, and
     * returns yyyyMMddHHmm. All four fields must hold digits, or parseInt throws.
     */
    public String calcendtime(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.parseInt(seldate.substring(0,4)));
        cal.set(Calendar.MONTH, Integer.parseInt(seldate.substring(4, 6))-1);//6월일경우 5를 넣어야함
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(seldate.substring(6, 8)));
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(seltime1));
        cal.set(Calendar.MINUTE, Integer.parseInt(seltime2));
        // Calendar carries overflowing minutes into the hour and day, so 20:55 plus 30 gives 2125.
        // The latest possible end is 20:55 plus 60, which is 21:55, so the end stays on the same
        // day.
        cal.add(Calendar.MINUTE,Integer.parseInt(seltimeinter));
        return mSimpleDateFormat3.format(cal.getTime());
    }

    /**
     * Sends the booking and, on an "Ok" reply, stores the server's copy in sdlist_r. It re-enables
     * the save button on every reply that reaches the end of the handler.
     */
    public void consultopen(){
        // Both stamps are yyyyMMddHHmm. Each gets "00" seconds below, so the server receives
        // 14-digit yyyyMMddHHmmss values.
        final String starttime = seldate+seltime1+seltime2;
        final String endtime = calcendtime();
        String selctstring="";
        // The label uses the deepest category whose name is set, because choosing a placeholder
        // clears selcate2 or selcate3.
        if(!selcate3.equals("")){selctstring = selcate3;
        }else if(!selcate2.equals("")){selctstring = selcate2; }
        else{selctstring = selcate; }
        final String selcatestring = selctstring;

        String url = getText(R.string.bsangdamurl).toString()+"c_open_consult";
        RequestParams params = new RequestParams();

        JSONObject obj = new JSONObject();
        JSONArray catear = new JSONArray();
        JSONArray counselor = new JSONArray();
        JSONArray client = new JSONArray();
        try {
            int catenumm = 0;
            // The same rule for the code: with selcode "12", selcode2 "0" and selcode3 "0", 12 is
            // sent, and with selcode3 "31", 31 is sent. The chosen code must be numeric, or
            // parseInt throws.
            if(selcode3.equals("0")){
                if(selcode2.equals("0")) catenumm = Integer.parseInt(selcode);
                else catenumm = Integer.parseInt(selcode2);
            }else{
                catenumm = Integer.parseInt(selcode3);
            }

            catear.put(catenumm);
            counselor.put(Bsangdam_main.sdid);
            client.put(Bsangdam_res.seluserid);

            obj.put("s_date", starttime + "00");
            obj.put("e_date", endtime + "00");

            obj.put("category", catear);
            obj.put("counselor_id", counselor);
            obj.put("client_id", client);

            obj.put("sync_yn", "N");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jj",url);
        Log.e("jj",obj.toString());
        String getmsgs="";
        try {
            getmsgs = shinc.sencrypt(obj.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("ikey", getmsgs);
        AsyncHttpClient client1 = new AsyncHttpClient();
        try {
            // A new persistent store is made on each call and also shared through Bsangdam_main,
            // which makes the null check in onResume pass afterwards.
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client1.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        client1.setTimeout(25000);
        client1.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String success = "";
                if (responseBody != null) {
                    try {
                        success = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject objj;
                // This first parse only logs a malformed reply. The parse that decides the outcome
                // comes after the c_i_time entry is removed.
                if (success.equals(""))
                    toastshow( "c - " + getText(R.string.all_message1).toString());
                Log.e("jj",success);
                try {
                    Log.e("jj",success);
                    objj = new JSONObject(success);
                } catch (JSONException je) {
                    Log.e("jj","e="+je.toString());
                }

                // 응답 문자열에서 c_i_time 항목을 제거
                if(success.contains("c_i_time")){
                    // Cuts the "c_i_time" entry out of the raw text before it is parsed again:
                    // the key and its value go with the comma after them, or, when the entry is
                    // the last of its object, with the comma before them. For example,
                    // {"a":1,"c_i_time":"x","b":2} and {"a":1,"b":2,"c_i_time":"x"} both become
                    // {"a":1,"b":2}.
                    success = success.replaceFirst("\"c_i_time\"[^,}]*,|,?\\s*\"c_i_time\"[^,}]*(?=})", "");
                }
                try {
                    Log.e("jj",success);
                    objj = new JSONObject(success);
                    JSONObject baseobj = objj.getJSONObject("base");
                    String $getmsg = baseobj.getString("msg");
                    if ($getmsg.toString().equals("Ok")) {
                        JSONObject dataobj = objj.getJSONObject("result");
                        SQLiteDatabase myDB = null;
                        myDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
                        myDB.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");

                        String cnum = dataobj.getString("cc_num");
                        // category_nums is stored with its double quotes removed.
                        String cate = dataobj.getString("category_nums").replace("\"","");
                        // c_sd and c_ed are yyyyMMddHHmmss: characters 0 to 8 are the date and 8
                        // to 14 are HHmmss, matching the six-digit format consultexistchk
                        // compares. A null value is stored as "".
                        String date = dataobj.isNull("c_sd")?"":dataobj.getString("c_sd").substring(0,8);
                        String starttime = dataobj.isNull("c_sd")?"":dataobj.getString("c_sd").substring(8,14);
                        String endtime = dataobj.isNull("c_ed")?"":dataobj.getString("c_ed").substring(8,14);
                        String realst = dataobj.isNull("r_sd")?"":dataobj.getString("r_sd").substring(8,14);
                        String realet = dataobj.isNull("r_ed")?"":dataobj.getString("r_ed").substring(8,14);
                        String category = "";
                        if(!dataobj.isNull("etc_1")) category = dataobj.getString("etc_1");

                        // Columns in order: cnum, cate, counselor id and name from Bsangdam_main,
                        // target id, the text inside sluser's parentheses as ctnm, the fixed
                        // "counselor" role, target id again as sid, the text before "(" as sname,
                        // then date, times, real times, and state "0". For example, text "AB(CD)"
                        // gives ctnm "CD" and sname "AB".
                        myDB.execSQL("insert into sdlist_r (cnum,cate ,csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,date ,starttime, endtime, realst, realet,state) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", new Object[]{
                                cnum,
                                cate,
                                Bsangdam_main.sdid,
                                Bsangdam_main.sdnm,
                                Bsangdam_res.seluserid,
                                Bsangdam_res.sluser.getText().toString().substring(Bsangdam_res.sluser.getText().toString().indexOf("(")+1,Bsangdam_res.sluser.getText().toString().indexOf(")")),
                                "counselor",
                                Bsangdam_res.seluserid,
                                Bsangdam_res.sluser.getText().toString().substring(0,Bsangdam_res.sluser.getText().toString().indexOf("(")),
                                date,
                                starttime,
                                endtime,
                                realst,
                                realet,
                                "0"});
                        myDB.close();
                        // Times are shown as HH:mm cut from the stored HHmmss, so "145000" reads
                        // 14:50.
                        toastshow("["+selcatestring+"] "+date.substring(0,4)+"년 "+date.substring(4,6)+"월 "+date.substring(6,8)+"일 "+starttime.substring(0,2)+":"+starttime.substring(2,4)+"~"+endtime.substring(0,2)+":"+endtime.substring(2,4)+" 상담이 예약되었습니다.");
                    } else {
                        // msg_str is checked first, so an "Already Exist" reply shows the
                        // duplicate message whatever msg is. A NoAuth reply logs in again, and any
                        // other reply shows a general failure.
                        if(baseobj.getString("msg_str").equals("Already Exist")) {
                            toastshow("이미 예약된 일정이 있습니다.");
                        }else{
                            if ($getmsg.toString().equals("NoAuth")) {//권한없음
                                // With chk 1, a successful login calls consultopen again with the
                                // same choices. This handler still re-enables the button below
                                // while that retry is pending.
                                sdlogin(1);
                            } else {
                                toastshow("예약이 실패하였습니다.");
                            }
                        }
                    }
                } catch (JSONException je) {
                    Log.e("jj","e="+je.toString());
                }
                // This runs after an "Ok", an error reply or a JSON failure, because the catch
                // above only logs.
                savebtn.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("jj","fail");
                // A network failure re-enables the button with no message, so the user can simply
                // tap save again.
                savebtn.setEnabled(true);
            }
        });
    }

    /**
     * Loads the stored account from the first row of xid_log2 into Xidstory_main's static fields,
     * then posts it to b_login. A reply of "OK" fills Bsangdam_main.sdid and sdnm, and chk 1 makes
     * it resend the booking.
     */
    public void sdlogin(int chk){
        SQLiteDatabase myDB = null;
        myDB = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // If the table has no rows, the Xidstory_main fields keep their previous values and the
        // request is sent with them.
        Cursor cursor = myDB.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2", null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            Xidstory_main.xidid = cursor.getString(0);
            Xidstory_main.xidpass = cursor.getString(1);
            Xidstory_main.xidname = cursor.getString(2);
            Xidstory_main.did = cursor.getString(3);
            Xidstory_main.USER_ID = cursor.getString(4);
        }
        cursor.close();
        myDB.close();
        String url = getText(R.string.bsangdamurl).toString()+"b_login";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONObject getobj = new JSONObject();
        try {
            getobj.put("userid", Xidstory_main.xidid);
            getobj.put("usernm", Xidstory_main.xidpass);
            getobj.put("role", "PRO");
            PackageInfo pInfo1 = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            String version = pInfo1.versionName;
            getobj.put("dvc_id", Xidstory_main.did);//did
            getobj.put("dvc_gb", "Android");
            getobj.put("receive", version + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
            getobj.put("mac_id",  "");
            getobj.put("mac_name",  "");
            getobj.put("tel_num", "");
        } catch (JSONException | PackageManager.NameNotFoundException je) {
            je.printStackTrace();
        }

        String getmsgs = "";
        try {
            getmsgs = shinc.sencrypt(getobj.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // As in consultopen, a new persistent store is shared through Bsangdam_main, so the
            // session cookies from this login are reused by later requests.
            Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
            client.setCookieStore(Bsangdam_main.sangdamcookiestore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("ikey", getmsgs);
        client.setTimeout(25000);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String m = "";
                if (responseBody != null) {
                    try {
                        m = shinc.sdecryptutf(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (m.equals(""))
                    toastshow(getText(R.string.all_message1).toString());


                JSONObject objj;
                try {
                    Log.e("jj","l="+m);
                    objj = new JSONObject(m);
                    JSONObject baseobj = objj.getJSONObject("base");
                    String $getmsg = baseobj.getString("msg");
                    // Only an "OK" reply updates the session. Any other reply leaves sdid and sdnm
                    // unchanged, so the next onResume tries to log in again if they are still
                    // empty.
                    if ($getmsg.toString().equals("OK")) {
                        JSONObject userobj = objj.getJSONObject("user");
                        String $id = userobj.getString("userid");
                        String $name = userobj.getString("usernm");

                        Bsangdam_main.sdid = $id;
                        Bsangdam_main.sdnm = $name;

                        // Only called with chk 1 from the NoAuth branch. The login from onResume
                        // passes 0, so it never sends a booking.
                        if(chk == 1) consultopen();
                    }

                } catch (JSONException je) {
                    Log.e("jj","e="+je);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("받은값zzzzz:","ㅠㅠ");
            }
        });
    }

}
