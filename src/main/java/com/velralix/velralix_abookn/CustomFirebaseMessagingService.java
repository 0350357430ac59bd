/*
 * Turns Firebase Cloud Messaging pushes into local actions for the app, chosen by the payload's
 * "gubun" value and, within each value, by "plevel". Depending on those values a push posts a
 * notification that opens a screen, stores a notice row in the private "xid_menu" SQLite database
 * and updates the launcher badge, broadcasts to whichever app screen is on top, or queues SQL text
 * in static lists on Xidstory_main. For rollbook pushes with plevel "5" it runs a Bluetooth LE
 * scan that stops after ten seconds. Each iBeacon frame seen during that scan is checked against
 * the local timetable, and a match is posted to the server. The fields pushchk, macsearchlist,
 * bthandler and mBtAdapter are shared by sendNotification, the scan callback and scanLeDevice, so
 * mBtAdapter must be assigned before any scan is started.
 */
package com.velralix.velralix_abookn;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Default Bluetooth adapter, assigned only in the rollbook plevel "5" path just before
     * scanning; scanLeDevice dereferences it, so calling that method before then would throw.
     */
    private BluetoothAdapter mBtAdapter;
    private Handler mHandler;
    private boolean mScanning;
    /**
     * Weekinfonum of the last beacon result posted to the server, reset to "A" on every plevel "5"
     * push so the first match of a new scan is always sent.
     */
    String macsearchlist="A";
    private static final long SCAN_PERIOD = 10000;
    /**
     * The sfnum of the scan now running, or "" when none runs; a second plevel "5" push with the
     * same sfnum inside the ten-second window does not restart scanning.
     */
    String pushchk = "";
    int ppchk = 0;
    /**
     * Main-looper handler rebuilt on each plevel "5" push; its message 0 ends the scan and clears
     * pushchk.
     */
    Handler bthandler;
    /**
     * Created anew for every matching beacon frame in the scan callback and used there only
     * through sencrypt.
     */
    kisa shinc;

    XidAdvertise xidad;

    /**
     * Logs the data keys and hands the whole data map to sendNotification, passing the
     * notification body when the push carries a notification part and a fixed text otherwise.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String,String> jjd1 = remoteMessage.getData();
        for(String key : remoteMessage.getData().keySet()) {
            Log.e("TAG", "key: " + key);
        }
        if(remoteMessage.getData().size() > 0) {
            Log.e("TAG", "Message data payload: " + remoteMessage.getData());
        }
        if(remoteMessage.getNotification() != null) {
            try {
                Log.e("TAG", "Message data getNotification: " );
                sendNotification(jjd1, remoteMessage.getNotification().getBody().toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Log.e("TAG", "Message data getNotification: " );
                sendNotification(jjd1,"\uba54\uc138\uc9c0\uac00 \ub3c4\ucc29\ud588\uc2b5\ub2c8\ub2e4.");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    // Handles the push payload according to its "gubun" and "plevel" values.
    @SuppressLint("NewApi")
    private void sendNotification(Map<String,String> jjj,String messageBody) throws UnsupportedEncodingException {
        // All fields are taken from the data map; every notification built below uses the channel
        // id created next.
        Log.e("studentgubun",Integer.toString(Xidstory_main.studentgubun));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE) ;
        // The channel is created on every call on Android 8.0 and later; the platform treats a
        // repeat creation with an existing id as an update, so this is harmless and keeps the
        // channel present before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26 버전 이상

            final String CHANNEL_ID = "xidstory_channel" ;
            final String CHANNEL_NAME = "xidstory_channel" ;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH) ;
            manager.createNotificationChannel(channel) ;
        }


        // Every field starts as "", so a payload without a key leaves an empty string; for
        // example, a rollbook push with no plevel matches none of the plevel tests below and does
        // nothing.
        String gubun= "";
        String msg= "";
        String plevel= "";
        String w_num= "";
        String s_code= "";
        String wdate= "";
        String s_name= "";
        String sfnum= "";
        String usernm= "";
        String dgubun = "";
        String pdid = "";
        String glnum = "";
        String stcd = "";

        // Every key except gubun is URL-decoded as UTF-8, so "a+b%20c" becomes "a b c"; gubun is
        // copied raw and is compared as sent.
        for(String key : jjj.keySet()) {
            if(key.equals("gubun")) {
                gubun = jjj.get(key);
            }
            try {
                if(key.equals("msg")) {
                    msg = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("plevel")) {
                    plevel = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("w_num")) {
                    w_num = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("s_code")) {
                    s_code = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("wdate")) {
                    wdate = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("s_name")) {
                    s_name = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("sfnum")) {
                    sfnum = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("usernm")) {
                    usernm = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("device_gubun")) {
                    dgubun = URLDecoder.decode(jjj.get(key), "UTF-8");
                }

                if(key.equals("pdid")) {
                    pdid = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("glnum")) {
                    glnum = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
                if(key.equals("stcd")) {
                    stcd = URLDecoder.decode(jjj.get(key), "UTF-8");
                }
            } catch (Exception e) {
                if(key.equals("msg")) {
                    msg = jjj.get(key);
                }
                if(key.equals("plevel")) {
                    plevel = jjj.get(key);
                }
                if(key.equals("w_num")) {
                    w_num = jjj.get(key);
                }
                if(key.equals("s_code")) {
                    s_code = jjj.get(key);
                }
                if(key.equals("wdate")) {
                    wdate = jjj.get(key);
                }
                if(key.equals("s_name")) {
                    s_name = jjj.get(key);
                }
                if(key.equals("sfnum")) {
                    sfnum = jjj.get(key);
                }
                if(key.equals("usernm")) {
                    usernm = jjj.get(key);
                }
                if(key.equals("device_gubun")) {
                    dgubun = jjj.get(key);
                }
                if(key.equals("pdid")) {
                    pdid = jjj.get(key);
                }
                if(key.equals("glnum")) {
                    glnum = jjj.get(key);
                }
                if(key.equals("stcd")) {
                    stcd = jjj.get(key);
                }

            }
        }
        Log.e("gubun",gubun);
        Log.e("msg",msg);
        Log.e("plevel",plevel);
        Log.e("wnum",w_num);
        Log.e("scode",s_code);
        Log.e("wtime",wdate);
        Log.e("sname",s_name);
        Log.e("sfnum",sfnum);
        Log.e("usernm",usernm);
        Log.e("dgubun",dgubun);
        Log.e("pdid",pdid);
        Log.e("glnum",glnum);

        // Plevel "2" opens Bsangdam_act, and any other plevel opens Bsangdam_main; cnum is the
        // text of stcd before its first '-', so "123-45" gives cnum "123" and roomid "123-45", and
        // an empty stcd gives cnum "".
        if(gubun.equals("consult") && plevel != null) {
            long now = System.currentTimeMillis();
            Intent mainnotintent_app = new Intent(this,Bsangdam_main.class);
            if(!plevel.equals("1")) {
                if(plevel.equals("2")) {
                    mainnotintent_app = new Intent(this,Bsangdam_act.class);
                    mainnotintent_app.putExtra("cnum",stcd.split("-")[0]);
                    mainnotintent_app.putExtra("roomid",stcd);
                    mainnotintent_app.putExtra("title",msg);
                }
            }


            // Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT, and extras
            // are not part of PendingIntent identity, so a newer notification for the same screen
            // replaces the extras of an older one still shown.
            mainnotintent_app.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            PendingIntent pending_mainnotintent_app = PendingIntent.getActivity(this, 0, mainnotintent_app, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Id 0 is shared by the consult, attend, research, hnotice and plevel "99"
            // notifications, so each replaces the last one shown; the rollbook start prompt uses
            // its own id, 5284.
            int notifyid = 0;
            manager.notify(notifyid,new NotificationCompat.Builder(this, "xidstory_channel")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("\uc6d0\uaca9\uc0c1\ub2f4")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle("\uc6d0\uaca9\uc0c1\ub2f4")
                            .bigText(msg))
                    .setSound(soundUri)
                    .setContentIntent(pending_mainnotintent_app).build());
        }

        // Plevel "2" opens GNotice and any other plevel, "" included, opens Xidstory_main; both
        // intents carry gubun "5".
        if(gubun.equals("attend")) {
            if(plevel != null && plevel.equals("2")) {
                long now = System.currentTimeMillis();
                Intent mainnotintent_app = new Intent(this, GNotice.class);
                mainnotintent_app.putExtra("gubun", "5");
                mainnotintent_app.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                PendingIntent pending_mainnotintent_app = PendingIntent.getActivity(this, 0, mainnotintent_app, PendingIntent.FLAG_UPDATE_CURRENT);

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                int notifyid=0;
                manager.notify(notifyid, new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("\uc804\uc790\ucd9c\uacb0:\uc54c\ub9bc")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pending_mainnotintent_app).build());
            } else if(plevel != null) {
                long now = System.currentTimeMillis();
                Intent mainnotintent_app = new Intent(this, Xidstory_main.class);
                mainnotintent_app.putExtra("gubun", "5");
                mainnotintent_app.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                PendingIntent pending_mainnotintent_app = PendingIntent.getActivity(this, 0, mainnotintent_app, PendingIntent.FLAG_UPDATE_CURRENT);

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                int notifyid=0;
                manager.notify(notifyid, new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("\uc804\uc790\ucd9c\uacb0:\uc54c\ub9bc")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pending_mainnotintent_app).build());
            }
        } else if(gubun.equals("research")) {
            // Only the first row of xid_log2 is copied into the static login fields of
            // Xidstory_main before classtab is opened; with no rows those statics keep whatever
            // they held, and an unparsable xid_sgubun leaves studentgubun unchanged.
            SQLiteDatabase mdb7 = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);

            Cursor c7 = mdb7.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            c7.moveToFirst();

            if(c7.getCount()>0) {
                Xidstory_main.xidid = c7.getString(0);
                Xidstory_main.xidpass = c7.getString(1);
                Xidstory_main.xidname = c7.getString(2);
                Xidstory_main.did  = c7.getString(3);
                try {
                    Xidstory_main.studentgubun = Integer.parseInt(c7.getString(5));
                } catch(Exception ej) {
                    ej.printStackTrace();
                }
            }
            c7.close();
            mdb7.close();
            long now = System.currentTimeMillis();
            Intent mainnotintent_app = new Intent(this, classtab.class);
            mainnotintent_app.putExtra("gubun", "5");
            mainnotintent_app.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            PendingIntent pending_mainnotintent_app = PendingIntent.getActivity(this, 0, mainnotintent_app, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int notifyid=0;
            manager.notify(notifyid, new NotificationCompat.Builder(this, "xidstory_channel")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("\uac15\uc758\ud3c9\uac00")
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pending_mainnotintent_app).build());
        } else if(gubun.equals("hnotice")) {
            // Same reload of the first xid_log2 row into Xidstory_main statics as in the research
            // branch, done before the notice is stored and routed.
            SQLiteDatabase mdb7 = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);

            Cursor c7 = mdb7.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            c7.moveToFirst();

            if(c7.getCount()>0) {
                Xidstory_main.xidid = c7.getString(0);
                Xidstory_main.xidpass = c7.getString(1);
                Xidstory_main.xidname = c7.getString(2);
                Xidstory_main.did  = c7.getString(3);
                try {
                    Xidstory_main.studentgubun = Integer.parseInt(c7.getString(5));
                } catch(Exception ej) {
                    ej.printStackTrace();
                }
            }
            c7.close();
            mdb7.close();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy\ub144 MM\uc6d4 dd\uc77c", Locale.KOREA );
            String datetime = dateFormat.format(new java.util.Date());

            SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH\uc2dc mm\ubd84", Locale.KOREA );
            String datetime2 = dateFormat2.format(new java.util.Date());
            openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null).close();

            SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);

            // Creating the table when missing lets the first notice on a fresh database be stored
            // without a separate setup step.
            db.execSQL("CREATE TABLE if not exists hnoticedbs1 (sun INTEGER PRIMARY KEY AUTOINCREMENT,subject TEXT,g_num TEXT,gl_num TEXT,gl_name TEXT,deadline TEXT,notice_num TEXT,notice_contents TEXT," +
                            "read_state TEXT,userid TEXT,wuid TEXT,wutel TEXT)");

            // Notices are deduplicated on notice_num = sfnum, so a push repeated for the same
            // notice inserts one row.
            Cursor c = db.rawQuery(	"select * from hnoticedbs1 where notice_num=?" ,new String[]{sfnum});
            c.moveToFirst();

            if(c.getCount()==0) {

                String insertsql = "insert into hnoticedbs1(notice_num,subject,deadline,notice_contents,read_state,userid) values(?,?,?,?,'0',?);";
                // Subject and contents are stored URL-encoded, so code that reads hnoticedbs1 has
                // to decode them; the new row starts with read_state '0'.
                db.execSQL(insertsql, new Object[]{sfnum, URLEncoder.encode(usernm,"UTF-8"), wdate, URLEncoder.encode(msg,"UTF-8"), Xidstory_main.xidid});

            }
            c.close();

            // The badge counts every row with read_state '0', not only this notice's; with three
            // unread rows and one new insert it reports 4.
            Cursor c1 = db.rawQuery(	"select * from hnoticedbs1 where read_state='0'" ,null);
            c1.moveToFirst();


            int badgeCount = c1.getCount();
            c1.close();

            Intent intent1 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent1.putExtra("badge_count_package_name", "com.velralix.velralix_abookn");
            intent1.putExtra("badge_count_class_name", "com.velralix.velralix_abookn.Xidstory_main");
            intent1.putExtra("badge_count", badgeCount);
            sendBroadcast(intent1);
            Log.e("badge",Integer.toString(badgeCount));
            db.close();



            boolean hgrouptabchk = false;
            boolean hnoticechatsangchk = false;

            // Only the top task's top activity is inspected, and it selects one of three routes: a
            // broadcast to the open chat screen, a broadcast to the open group screen, or a
            // notification that opens hgrouptab.
            ActivityManager activityManager = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> info1 = activityManager.getRunningTasks(1);

            if (info1 != null && info1.size() > 0) {
                ComponentName componentInfo = info1.get(0).topActivity;
                String classnm1 = componentInfo.getClassName();
                if(classnm1.equals("com.velralix.velralix_abookn.hgrouptab")) {
                    //그룹그룹액테비티
                    hgrouptabchk = true;

                } else{ if(classnm1.equals("com.velralix.velralix_abookn.hnoticechatsang")) {
                    //특정대화방
                    hnoticechatsangchk = true;
                } }
            }

            String action = "com.velralix.velralix_abookn.Xidstory_main";

            // Xidstory_main is always told about the notice with gubun = usernm, whichever route
            // follows.
            Intent pintent = new Intent(action);

            pintent.putExtra("gubun", usernm);
            sendBroadcast(pintent);

            if(hnoticechatsangchk) {
                action = "com.velralix.velralix_abookn.hnoticechatsang.stucall";
                pintent = new Intent(action);
                pintent.putExtra("gubun", usernm);
                sendBroadcast(pintent);

            } else {
                if (hgrouptabchk) {
                    // With hgrouptab on top, usernm is stored in the static Xidstory_main.pdid and
                    // the notice number goes out as "rno" in the broadcast.
                    Xidstory_main.pdid = usernm;

                    action = "com.velralix.velralix_abookn.hgrouptab2";
                    pintent = new Intent(action);
                    pintent.putExtra("gubun", "getpush");
                    pintent.putExtra("rno", sfnum);
                    sendBroadcast(pintent);
                } else {
                    long now = System.currentTimeMillis();
                    Intent mainnotintent_app = new Intent(this, hgrouptab.class);
                    mainnotintent_app.putExtra("sfnum", sfnum);
                    mainnotintent_app.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    PendingIntent pending_mainnotintent_app = PendingIntent.getActivity(this, 0, mainnotintent_app, PendingIntent.FLAG_UPDATE_CURRENT);

                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    int notifyid = 0;
                    manager.notify(notifyid, new NotificationCompat.Builder(this, "xidstory_channel")
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("\uc2a4\ub9c8\ud2b8\uccb4\ud06c:\ucabd\uc9c0")
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setContentIntent(pending_mainnotintent_app).build());
                }
            }

        } else if(gubun.equals("rollbook")) {

            // The three flags come from the top activity and decide whether the rollbook push
            // shows a prompt, starts a screen or only broadcasts to the open one.
            boolean servicerunchk = false;
            boolean chsangstuchk = false;
            boolean chsangchk = false;
            ActivityManager activityManager = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> info1 = activityManager.getRunningTasks(1);


            if (info1 != null && info1.size() > 0) {
                ComponentName componentInfo = info1.get(0).topActivity;
                String classnm1 = componentInfo.getClassName();

                // The system Bluetooth permission dialog on top is treated like the student
                // attendance screen, so no new prompt is raised while it is up and plevel "6" and
                // "7" broadcasts are still sent.
                if(classnm1.equals("com.android.settings.bluetooth.RequestPermissionActivity")) {
                    chsangstuchk = true;
                }

                if(classnm1.equals("com.velralix.velralix_abookn.chsangstu")) {
                    chsangstuchk = true;
                }
                // Any of these five screens on top suppresses the plevel "5" prompt and launch; it
                // does not stop the scan.
                if(classnm1.equals("com.velralix.velralix_abookn.chsang") || classnm1.equals("com.velralix.velralix_abookn.chsang1") ||
                        classnm1.equals("com.velralix.velralix_abookn.chsang11") || classnm1.equals("com.velralix.velralix_abookn.chsang2") ||
                        classnm1.equals("com.velralix.velralix_abookn.chsang3")
                ) {
                    chsangchk = true;
                }
            }

            // Each plevel "5" push appends an stmac_log row with rno = sfnum and nothing else,
            // with no duplicate check, so two pushes for the same sfnum give two rows.
            if(plevel.equals("5")) {

                SQLiteDatabase mdb7 = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                mdb7.execSQL("create table if not exists stmac_log(sun INTEGER PRIMARY KEY AUTOINCREMENT,rno TEXT,mac_id TEXT,mac_g1 TEXT,mac_g2 TEXT);");

                String sqlstring_temp = "insert into stmac_log(rno) values(?);";

                mdb7.execSQL(sqlstring_temp, new Object[]{sfnum});
                Log.e("PUSHSQL",sqlstring_temp);
                mdb7.close();


                // Resetting to "A" makes the first matching beacon of this scan differ from the
                // stored value, so it is always posted once.
                macsearchlist = "A";

                bthandler = new Handler(Looper.getMainLooper()){
                    @SuppressLint("NewApi")
                    @Override
                    public void handleMessage(Message msg){
                        // Clearing pushchk here is what lets a later push with the same sfnum
                        // start a new scan after the ten seconds.
                        bthandler.removeMessages(0); // 메세지 삭제
                        pushchk = "";
                        scanLeDevice(false);
                    }
                };

                // mBtAdapter must be set here, before either scan call below, because scanLeDevice
                // uses it directly.
                mBtAdapter = BluetoothAdapter.getDefaultAdapter();


                // Needs Android 4.3 or later for LE scanning; e.g. a push for sfnum "77" while the
                // "77" scan still runs skips this block, though the stmac_log insert and the
                // macsearchlist reset above have already happened.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sfnum.equals(pushchk) == false) {
                    ppchk = 0;
                    pushchk = sfnum;
                    //블루투스가 켜져 있는지 체크한다.
                    if (!mBtAdapter.isEnabled()) {
                        mBtAdapter.enable();
                        // enable() returns before the adapter is on, so the scan starts once it has
                        // had time to come up, as the discoverable setting below does.
                        bthandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scanLeDevice(true);
                            }
                        }, 2000);
                    } else {
                        scanLeDevice(true);
                    }
                    // The stop is scheduled ten seconds from now whatever path started the scan,
                    // so when Bluetooth had to be switched on the scan lasts about eight seconds.
                    bthandler.sendEmptyMessageDelayed(0, 10000);// 10초 있다가 발생
                }

            }



            // The prompt or launch happens only when neither the student screen, the permission
            // dialog nor a chsang screen is on top.
            if(!chsangstuchk && plevel.equals("5") && chsangchk != true) {
                // From Android 10 the platform restricts starting activities from the background,
                // so on those versions a notification is posted, and older versions start
                // chsangstu directly in the else branch.
                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Id 5284 is fixed so a later plevel "6" push can cancel this same prompt.
                    int notifyid = 5284;
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    long now = System.currentTimeMillis();
                    Intent mainnotintent_app = new Intent(this, chsangstu.class);
                    mainnotintent_app.putExtra("sfnum", sfnum);
                    mainnotintent_app.putExtra("plevel", plevel);
                    mainnotintent_app.putExtra("pdid", pdid);
                    mainnotintent_app.putExtra("glnum", glnum);
                    mainnotintent_app.putExtra("dgubun", dgubun);
                    mainnotintent_app.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    PendingIntent pending_mainnotintent_app = PendingIntent.getActivity(this, 0, mainnotintent_app, PendingIntent.FLAG_UPDATE_CURRENT);

                    manager.notify(notifyid, new NotificationCompat.Builder(this, "xidstory_channel")
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("\uc804\uc790\ucd9c\uacb0")
                            .setContentText("\ucd9c\uc11d\uccb4\ud06c\uac00 \uc2dc\uc791 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.")
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setContentIntent(pending_mainnotintent_app).build());

                    // On this path the adapter is also made discoverable with no timeout through
                    // reflective calls; when Bluetooth is off the check waits two seconds on a
                    // Timer thread after enable().
                    final BluetoothAdapter mBA2 = BluetoothAdapter.getDefaultAdapter();

                    if (mBA2.isEnabled() == false) {
                        mBA2.enable();

                        new Timer().schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The mode is changed only when the adapter is not already
                                        // connectable and discoverable; any reflective failure is
                                        // swallowed and leaves the mode as it was.
                                        if(BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                            try {
                                                Method method = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                                if (method != null) {
                                                    method.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                                }


                                                Method method2 = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                                if (method2 != null) {
                                                    method2.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                                }
                                            } catch (Exception ex) {
                                            }

                                        }


                                    }
                                },
                                2000 // delay in milliseconds
                        );
                    } else {
                        if(BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                            try {
                                Method method = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                if (method != null) {
                                    method.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                }


                                Method method2 = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                if (method2 != null) {
                                    method2.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // Both tables are created if missing so the two selects below cannot fail on a
                    // fresh database; only the first row of each is read, and an empty table
                    // leaves "".
                    SQLiteDatabase mdb3 = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);
                    mdb3.execSQL("create table if not exists xid_log3(sun INTEGER PRIMARY KEY AUTOINCREMENT,mac_id TEXT,mac_nm TEXT,mac_g1 TEXT,mac_g2 TEXT);");
                    mdb3.execSQL("create table if not exists xid_log2(sun INTEGER PRIMARY KEY AUTOINCREMENT,xid_id TEXT,xid_pass TEXT,xid_name TEXT,xid_reid TEXT,xid_gubun TEXT,xid_sgubun TEXT);");


                    Cursor c7 = mdb3.rawQuery("select xid_id from xid_log2", null);
                    String mac_id = "";
                    String xidid = "";
                    c7.moveToFirst();

                    if(c7.getCount()>0) {
                        xidid = c7.getString(0);
                    }
                    c7.close();

                    Cursor c8 = mdb3.rawQuery("select mac_id from xid_log3", null);
                    c8.moveToFirst();

                    if(c8.getCount()>0) {
                        mac_id = c8.getString(0);
                    }
                    c8.close();

                    // The adapter is renamed to the stored xid_id only when the stored mac_id is
                    // empty or equals one of the two listed values.
                    if (mac_id.equals("02:00:00:00:00:00") || mac_id.equals("Android") || mac_id.equals("")) {
                        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();
                        myAdapter.setName(xidid);
                    }
                    mdb3.close();
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy\ub144 MM\uc6d4 dd\uc77c", Locale.KOREA);
                    String datetime = dateFormat.format(new java.util.Date());

                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH\uc2dc mm\ubd84", Locale.KOREA);
                    String datetime2 = dateFormat2.format(new java.util.Date());
                    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK,
                    // and CLEAR_TASK starts chsangstu in a fresh task.
                    Intent mainnotintent_app = new Intent(this, chsangstu.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mainnotintent_app.putExtra("sfnum",sfnum);
                    mainnotintent_app.putExtra("plevel",plevel);
                    mainnotintent_app.putExtra("pdid",pdid);
                    mainnotintent_app.putExtra("glnum",glnum);
                    mainnotintent_app.putExtra("dgubun",dgubun);
                    startActivity(mainnotintent_app);
                }
            }

            // Plevel "6" tells an open student screen to close; without that screen on top, on
            // Android 10 and later it cancels the 5284 prompt posted by plevel "5".
            if(chsangstuchk && plevel.equals("6")) {

                String action = "com.velralix.velralix_abookn.chsangstu.stucall";

                Intent pintent = new Intent(action);
                pintent.putExtra("gubun", "close");
                sendBroadcast(pintent);



            }

            if(!chsangstuchk && plevel.equals("6")) {
                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                    Log.e("asdflk","jalksdfjkl");
                    int notifyid = 5284;

                    manager.cancel(notifyid);
                }


            }

            // Plevel "7" reaches the student screen only when it is on top; otherwise the push has
            // no effect.
            if(chsangstuchk && plevel.equals("7")) {

                String action = "com.velralix.velralix_abookn.chsangstu.stucall";

                Intent pintent = new Intent(action);
                pintent.putExtra("gubun", "planb");
                pintent.putExtra("sfnum", sfnum);
                sendBroadcast(pintent);
            }

            // Each plevel "18" push appends usernm to the static pblist, created on first use;
            // duplicates are kept.
            if(plevel.equals("18")) {
                Log.e("\ud559\uc0dd\uc774\ubcf4\ub0b8\ud478\uc2dc22",usernm);
                if(Xidstory_main.pblist == null) {
                    Xidstory_main.pblist = new ArrayList<String>();
                }

                Xidstory_main.pblist.add(usernm);
            }
            // This test notification has no content intent, so tapping it only dismisses it, and
            // it shares id 0 with the others.
            if(plevel.equals("99")) {
                long now = System.currentTimeMillis();
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                int notifyid=0;
                manager.notify(notifyid, new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("\uc804\uc790\ucd9c\uacb0:\ud14c\uc2a4\ud2b8")
                        .setContentText("\uc804\uc790\ucd9c\uacb0\uc744 \ud14c\uc2a4\ud2b8\ub97c \uc704\ud55c \uc54c\ub9bc \uc785\ub2c8\ub2e4.")
                        .setAutoCancel(true)
                        .setSound(soundUri).build());
            }

            // Plevel "8" builds INSERT text for stmac and queues it in Xidstory_main.list without
            // running it; quotes are stripped from usernm, so ab"c'd becomes abcd, and sfnum has
            // its double quotes doubled by quoteSqlText.
            if(plevel.equals("8")) {
                try {
                    usernm = usernm.replaceAll("\"","");
                    usernm = usernm.replaceAll("'","");
                    if(Xidstory_main.list == null) {
                        Xidstory_main.list = new ArrayList<String>();
                    }


                    String sqlstring_temp = "insert into stmac(rno ,mac_id) values(\""+quoteSqlText(sfnum)+"\",\""+usernm+"\");";


                    Xidstory_main.list.add(sqlstring_temp);
                } catch(Exception ef) {
                    Log.e("error1",ef.getMessage());
                }
            }

            // Plevel "28" queues the same kind of INSERT for stmacs in list1, with wdate quoted
            // into mac_g1.
            if(plevel.equals("28")) {
                try {
                    usernm = usernm.replaceAll("\"","");
                    usernm = usernm.replaceAll("'","");
                    if(Xidstory_main.list1 == null) {
                        Xidstory_main.list1 = new ArrayList<String>();
                    }


                    String sqlstring_temp = "insert into stmacs(rno ,mac_id,mac_g1) values(\""+quoteSqlText(sfnum)+"\",\""+usernm+"\",\""+quoteSqlText(wdate)+"\");";

                    Xidstory_main.list1.add(sqlstring_temp);
                    Log.e("\uc120\ud478\uc2dc",sqlstring_temp);
                }catch(Exception ef) {
                    Log.e("error1",ef.getMessage());
                }
            }
        }


    }
    /**
     * Called for each LE advertisement while the scan runs; it derives a weekinfonum from the
     * iBeacon major and minor, checks the beacon UUID against an expected one built from the
     * timetable, and posts a match to the server.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {


            // The prefix is looked for at offsets 2 to 5 only; if none matches, patternFound stays
            // false and the frame is ignored.
            int startByte = 2;
            boolean patternFound = false;
            while (startByte <= 5) {
                if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                        ((int) scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                    patternFound = true;
                    break;
                }
                startByte++;
            }

            if(patternFound) {
                //Convert to hex String
                byte[] uuidBytes = new byte[16];
                // The 16 UUID bytes follow the two prefix bytes, and major and minor follow the
                // UUID at offsets 20 to 23 from the same start.
                System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
                String hexString = bytesToHex(uuidBytes);

                //Here is your UUID
                String uuid = hexString.substring(0, 8) + "-" +
                        hexString.substring(8, 12) + "-" +
                        hexString.substring(12, 16) + "-" +
                        hexString.substring(16, 20) + "-" +
                        hexString.substring(20, 32);
                //major
                final int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);

                //minor
                final int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);
                // Major and minor are big-endian 16-bit values; e.g. major 12 and minor 345 give
                // 12 * 10000 + 345 = 120345.
                String weekinfonum = Integer.toString(major * 10000 + minor);

                shinc = new kisa();
                String retustring = "";
                SQLiteDatabase mdb4 = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE,null);

                mdb4.execSQL("create table if not exists newtimetable3(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_id TEXT," +
                        "professor_name TEXT,class_room TEXT,sugang_week_info_num TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_order_date TEXT,day TEXT);");


                // The week number is built only from digits, and it selects timetable rows; only
                // the first row returned is used below.
                String	sqlstring_temp = "select professor_id,sugang_week_info_num,sugang_starttime," +
                        "sugang_endtime,sugang_order_date from newtimetable3  where sugang_week_info_num='"+weekinfonum+"'";



                Cursor c3 = mdb4.rawQuery(sqlstring_temp, null);
                c3.moveToFirst();

                if(c3.getCount()>0) {
                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                    String nowtime = sdfNow.format(date);


                    String id_str = null;
                    try {
                        // The expected UUID is sencrypt of "sugang_week_info_num:professor_id"
                        // from that row, right-padded with '0' to 32 characters and cut into
                        // 8-4-4-4-12 groups; a 20-character result gets 12 zeros, and characters
                        // past 32 are dropped.
                        id_str = shinc.sencrypt(c3.getString(1) + ":" + c3.getString(0));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if(id_str.length() < 32) {
                        for(int a = id_str.length(); a < 32; a++) {
                            id_str = id_str + "0";
                        }

                    }
                    String	id_str_proc = id_str.substring(0, 8)+"-"+id_str.substring(8, 12)+"-"+id_str.substring(12, 16)+"-"+id_str.substring(16, 20)+"-"+id_str.substring(20, 32);

                    // The payload is the static USER_ID joined by '-' to the current time as 14
                    // digits, yyyyMMddHHmmss, then passed through sencrypt.
                    String xidstring = Xidstory_main.USER_ID+"-"+nowtime;


                    String encresult_attend = "";
                    String id_str3 = "";

                    try {
                        id_str3 = shinc.sencrypt(xidstring);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("error5",e.getMessage());
                    }
                    // The comparison is exact and case-sensitive against the uppercase hex from
                    // bytesToHex; on a mismatch retustring stays "" and nothing is posted.
                    if(id_str_proc.equals(uuid.toString())) {
                        encresult_attend = "NEWBEACON-"+id_str3+"-"+weekinfonum;
                    }
                    retustring = encresult_attend;
                }

                c3.close();
                mdb4.close();

                if(retustring.equals("") == false) {
                    // Only the last posted weekinfonum is remembered, so beacons seen as A, A, B,
                    // A post A, then B, then A again.
                    if (macsearchlist.equals(weekinfonum) == false) {
                        macsearchlist = weekinfonum;
                        Log.e("macsearchlist", macsearchlist);

                        // The request reuses the cookie store held in Xidstory_main and waits up
                        // to 25 seconds; success is only logged and the failure handler does
                        // nothing, so with macsearchlist already set the same beacon is not sent
                        // again in this scan.
                        String urlString7 = Xidstory_main.MainURL(getApplicationContext(), "") + "nos/saveresearchresult";
                        RequestParams params = new RequestParams();

                        params.put("nos_param1", weekinfonum);
                        params.put("nos_param2", retustring);
                        AsyncHttpClient client7 = new AsyncHttpClient();
                        client7.setCookieStore(Xidstory_main.myCookieStoremain);
                        client7.setTimeout(25000); // 타임아웃 설정(25초)

                        client7.post(urlString7, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] response) {
                                String response1 = new String(response);
                                Log.e("res", response1);
                            }


                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers, byte[] errorResponse, Throwable e) {


                            }
                        });
                    }
                }
            }

        }
    };

    /**
     * Starts or stops LE scanning with the single mLeScanCallback instance, since stopLeScan must
     * get the same callback object that startLeScan was given.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            Log.e("\uc2dc\uc791","\uc2dc\uc7912");
            mScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {

            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }

    }

    /**
     * Doubles every double quote so the value can sit inside a double-quoted SQL literal, e.g. a"b
     * becomes a""b; String.valueOf turns a null into the text "null".
     */
    private static String quoteSqlText(String value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Uppercase digits, so every UUID built from bytesToHex is uppercase.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two characters per byte, high nibble first, so 0x3F gives "3F"; masking with 0xFF
     * turns byte -1 into 255, which gives "FF", and 16 bytes give the 32 characters the UUID
     * slicing needs.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
