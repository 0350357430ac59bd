/*
 * Starts the app by creating the local SQLite tables other screens read, then either restores an
 * earlier sign-in or shows a form that records one. A row in xid_log2 is what marks the device as
 * signed in: onCreate looks for it, signin writes it, and both then call XidPreference's
 * get_main_value and get_cookie before swapping the form for the menu. The public statics carry
 * user and option values to the other screens. Menu taps map a list position to a screen, and
 * positions from 2 on to an option key.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;

/**
 * The launcher. The first start asks who the user is and keeps it where the other screens read
 * it; later starts restore it. Then a menu opens the counseling, building-entry and option screens.
 */
public class Xidstory_main extends Activity {
    /**
     * Static, so these live for the whole process rather than one activity, and start empty again
     * after a restart.
     */
    public static String xidid = "", xidpass = "", xidname = "", did = "", USER_ID = "", xiddeptnm = "",
            mac_id = "", mac_name = "", sitename = "", pdid = "";
    public static String autooff = "", pushsound = "", sortkey = "", autosugang = "", autotime = "";
    /**
     * 1 is a student, 2 a professor. Bsangdam_main copies it when that class loads.
     */
    public static int studentgubun = 0;
    public static PersistentCookieStore myCookieStoremain, tempCookieStoremain;
    public static ArrayList<String> list, list1, pblist;

    // the opgunun keys MyOption_New_Sub handles, in menu order after the first two entries
    static final String[] optionkeys = {"autooff", "pushsound", "sortkey", "autosugang", "autotime", "sdalarm"};
    /**
     * Label p, for p of 2 or more, opens MyOption_New_Sub with optionkeys[p - 2], so the two
     * arrays must stay aligned: 8 labels, 6 keys. For example, 알림 설정 at position 3 sends
     * pushsound.
     */
    static final String[] menunames = {"상담", "출입 문진", "블루투스 설정", "알림 설정", "정렬 설정",
            "수동출석체크 설정", "자동 출석체크 시간 안내 설정", "상담 알림 설정"};

    LinearLayout loginform;
    ListView menulist;
    /**
     * One toast is reused by toastshow, so a new message replaces the one on screen instead of
     * queueing behind it.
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

    /**
     * The main server's base address followed by the given path.
     */
    public static String MainURL(Context context, String path) {
        return context.getString(R.string.mainurl) + path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xidstory_main);
        sitename = getString(R.string.sitename);

        loginform = (LinearLayout) findViewById(R.id.loginform);
        menulist = (ListView) findViewById(R.id.menulist);
        menulist.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menunames));
        menulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i;
                if (position == 0) {
                    i = new Intent(getApplicationContext(), Bsangdam_main.class);
                } else if (position == 1) {
                    i = new Intent(getApplicationContext(), CovidStart.class);
                } else {
                    i = new Intent(getApplicationContext(), MyOption_New_Sub.class);
                    i.putExtra("opgunun", optionkeys[position - 2]);
                }
                startActivity(i);
            }
        });

        // Tables that other screens read before anything else would create them.
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // signin stores the user id in both xid_id and xid_gubun, which is why the restore below
        // reads xid_gubun into USER_ID.
        db.execSQL("create table if not exists xid_log2(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_pass TEXT,xid_name TEXT,xid_reid TEXT,xid_gubun TEXT,xid_sgubun TEXT);");
        db.execSQL("CREATE TABLE if not exists moptions(okey TEXT,ovalue TEXT)");
        db.execSQL("create table if not exists roll_book_subject(scode TEXT,sdcode TEXT,sname TEXT,sclass TEXT,sgubun TEXT);");
        db.execSQL("create table if not exists covid_log(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_name TEXT,organization_code TEXT,organization_name TEXT,org_gubun TEXT,phone_num TEXT);");
        Cursor c = db.rawQuery("select xid_gubun from xid_log2", null);
        c.moveToFirst();
        // getString is only reached once getCount shows a row exists; moveToFirst on an empty
        // result just returns false.
        if (c.getCount() > 0) {
            USER_ID = c.getString(0);
            XidPreference pref = new XidPreference(this);
            pref.get_main_value();
            pref.get_cookie();
            showmenu();
        } else {
            // No sign-in yet: only the form shows, and the menu appears once signin succeeds.
            menulist.setVisibility(View.GONE);
        }
        c.close();
        db.close();

        Button loginbtn = (Button) findViewById(R.id.loginbtn);
        loginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signin();
            }
        });
    }

    public void signin() {
        String id = ((EditText) findViewById(R.id.xidinput)).getText().toString().trim();
        String pass = ((EditText) findViewById(R.id.passinput)).getText().toString();
        String name = ((EditText) findViewById(R.id.nameinput)).getText().toString().trim();
        // Only id and password are required, and the name may be empty. The password is kept
        // exactly as typed, while id and name lose surrounding spaces.
        if (id.equals("") || pass.equals("")) {
            toastshow("아이디와 비밀번호를 입력하세요.");
            return;
        }
        // Anything other than the student button being checked counts as a professor, "2".
        String sgubun = ((RadioButton) findViewById(R.id.studentbtn)).isChecked() ? "1" : "2";
        String reid = FirebaseInstanceId.getInstance().getToken();

        XidPreference pref = new XidPreference(this);
        pref.put_main_value(id, pass, name, reid, sgubun, "", "", "");
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        // Bound arguments keep quotes typed into the fields from breaking the SQL. This row is
        // what the next onCreate finds, so the form is skipped.
        db.execSQL("insert into xid_log2(xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun) values(?,?,?,?,?,?);",
                new Object[]{id, pass, name, reid, id, sgubun});
        db.execSQL("insert into covid_log(xid_id,xid_name,organization_code,organization_name,org_gubun,phone_num) values(?,?,'','','','');", new Object[]{id, name});
        db.close();

        // Set directly because onCreate is not rerun after a sign-in. The same preference loads as
        // on a restored start then follow.
        USER_ID = id;
        pref.get_main_value();
        pref.get_cookie();
        showmenu();
    }

    void showmenu() {
        loginform.setVisibility(View.GONE);
        menulist.setVisibility(View.VISIBLE);
    }
}
