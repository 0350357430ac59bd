/*
 * Checks the local consultation alarm table each time this receiver gets a broadcast, and fires
 * any alarm whose trigger time falls within ten seconds of now. It reads today's unhandled rows
 * from the sdchktime table in the xid_menu database, then reads the minute offsets from the
 * sdalarm option. For each row it works out a trigger time from the start or end time. Depending
 * on the alarm type and on whether the consultation screen is in front, it posts a notification,
 * shows a toast or opens the finish screen. It then sets chchk to 1 so the row is not fired again.
 */
package com.velralix.velralix_abookn;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

// 상담 알람
// alarmtype=-1 : 시작 몇분전 알람
// alarmtype=0  : 예약상담 시작 알람
// alarmtype=1  : 상담시작시간이 지났습니다.
// alarmtype=2  : 종료 1분전 알림 (상담 화면 사용 중일 때)
// alarmtype=3  : 종료 시각에 상담 종료 결과 기입 화면 실행 (상담 화면 사용 중일 때)


@SuppressLint("NewApi")
public class Bsangdam_pushalarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("push", "push1");
        String xid = "xid_menu";
        // The same database name is used for both sdchktime and sdlist_r, so every query in this
        // method runs on one connection, which is closed at the end.
        SQLiteDatabase db = context.getApplicationContext().openOrCreateDatabase(xid, Context.MODE_PRIVATE, null);
        // Creating the table if it is missing lets the select below run on a fresh install, where
        // it simply returns no rows.
        db.execSQL("create table if not exists sdchktime(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,stcd TEXT,cate TEXT,catenm TEXT,csinfo TEXT,csnm TEXT,ctinfo TEXT,ctnm TEXT,sdgubun TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,chchk TEXT,alarmtype TEXT);");

        long mNow;
        Date mDate;
        // Both formats give zero-padded digit strings, so the text comparisons in the SQL order
        // them correctly. For example, "093000" sorts before "140000".
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        SimpleDateFormat mFormatnow = new SimpleDateFormat("HHmmss", Locale.KOREA);
        mNow = System.currentTimeMillis();
        mDate = new Date(mNow);
        String todate = mFormat.format(mDate);
        String nowtime = mFormatnow.format(mDate);


        //오늘 날짜에서 아직 종료되지 않은 미처리 알람을 모두 가져옴
        Cursor result = db.rawQuery("select cnum,stcd,cate,catenm,csinfo,ctinfo,sname,date,starttime,endtime,alarmtype from sdchktime where date='" + todate + "' and endtime >='" + nowtime + "' and chchk='0' order by starttime desc ", null);
        // The cursor must be moved onto the first row before the loop reads columns. Each pass
        // then reads the current row and moves on only at the end.
        result.moveToFirst();

        if (result.getCount() != 0) {
            Log.e("push", "push2");
            // Default option string when no sdalarm option is saved. Index 0 turns all alarms off
            // when it is "n". Indexes 1 to 3 hold the minute offsets for types -1, 0 and 1, and
            // "n" there skips that type.
            String mdata = "1,5,0,-1";
            String loclop[] = mdata.split(",");
            Cursor ckdb_opt = db.rawQuery("select ovalue from moptions where okey='sdalarm'", null);
            ckdb_opt.moveToFirst();
            if (ckdb_opt.getCount() != 0) {
                loclop = ckdb_opt.getString(0).split(",");
            }
            ckdb_opt.close();

            // 알 수 없는 alarmtype이면 이전 값을 그대로 사용
            int minus = 0;
            for (int add = 0; add < result.getCount(); add++) {
                // Breaking here rather than before the loop still reaches the cursor and database
                // closes below.
                if (loclop[0].equals("n")) break;
                // The stored alarmtype must be a numeric string, or parseInt throws and the
                // receiver stops.
                int alramtype = Integer.parseInt(result.getString(result.getColumnIndex("alarmtype")));

                String amsg = "";
                switch (alramtype) {
                    case -1://예약상담 시작 전
                        if (!loclop[1].equals("n")) {
                            minus = Integer.parseInt(loclop[1]);
                            amsg = "위 상담이 시작하기까지 " + loclop[1] + "분 남았습니다. 상담을 준비하세요.";
                        } else {
                            // Continue skips the moveToNext at the end of the loop, so each skip
                            // branch has to move the cursor itself.
                            result.moveToNext();
                            continue;
                        }
                        break;
                    case 0://예약상담 시작 알림
                        if (!loclop[2].equals("n")) {
                            minus = Integer.parseInt(loclop[2]);
                            amsg = "예약한 상담시간이 되었습니다. 상담을 시작하세요.";
                        } else {
                            result.moveToNext();
                            continue;
                        }
                        break;
                    case 1://상담 시작시간 경과
                        if (!loclop[3].equals("n")) {
                            // With the default offset of -1, minus becomes -1, so the trigger time
                            // lands one minute after the start time.
                            minus = Integer.parseInt(loclop[3]);
                            amsg = "상담 시작시간이 지났습니다. 상담을 시작하세요.";
                        } else {
                            result.moveToNext();
                            continue;
                        }
                        break;
                    case 2://상담 종료 1분 전
                        minus = 1;
                        break;
                    case 3: //상담 종료 시각
                        minus = 0;
                        break;
                }


                String cdate = result.getString(result.getColumnIndex("date"));
                String cstartime = result.getString(result.getColumnIndex("starttime"));
                String cendtime = result.getString(result.getColumnIndex("endtime"));
                // Label made from catenm and sname. It is put in front of the time range in the
                // notification title.
                String cname = "[" + result.getString(result.getColumnIndex("catenm")) + "] " + result.getString(result.getColumnIndex("sname"));

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(cdate.substring(0, 4)));
                cal.set(Calendar.MONTH, Integer.parseInt(cdate.substring(4, 6)) - 1);
                cal.set(Calendar.DATE, Integer.parseInt(cdate.substring(6, 8)));

                // Types 2 and 3 count from the end time, and the other types count from the start
                // time. Only the first four characters, HHmm, are used.
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt((alramtype > 1) ? cendtime.substring(0, 2) : cstartime.substring(0, 2)));
                cal.set(Calendar.MINUTE, Integer.parseInt((alramtype > 1) ? cendtime.substring(2, 4) : cstartime.substring(2, 4)));
                cal.set(Calendar.SECOND, 0);
                // Subtracts the offset. For example, with type -1, offset "5" and start "1400",
                // the trigger is 13:55:00. With type 1 and offset "-1", it is 14:01:00.
                cal.add(Calendar.MINUTE, minus * -1);

                Log.e("cal", Long.toString(cal.getTimeInMillis()));
                Log.e("sys", Long.toString(System.currentTimeMillis()));
                // A positive gap means the trigger time is still ahead. A negative gap means it
                // has already passed.
                long gap = cal.getTimeInMillis() - System.currentTimeMillis();

                Log.e("chasu", Long.toString(gap));

                // The alarm fires only within a 20-second window centred on the trigger time. Rows
                // outside this window keep chchk at 0 and are checked again on the next broadcast.
                if (Math.abs(gap) < 10000) {//10초사이 포함하면 울림
                    boolean albr = false;
                    // Type -1 skips this check, so albr stays false and the reminder is always
                    // shown as a notification.
                    if (alramtype > 0) {//상담 화면이 최상단에 있는지 확인
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> aList = am.getRunningTasks(1);
                        if ((aList == null) || (aList.size() <= 0)) {
                            albr = false;
                        } else {
                            ActivityManager.RunningTaskInfo ti = aList.get(0);
                            // albr becomes true only when the top activity's class is
                            // Bsangdam_act. In every other case it stays false.
                            if (ti.topActivity.getClassName().equals(Bsangdam_act.class.getName())) {
                                albr = true;
                                Log.e("jjj", "ststart yes");
                            }
                        }
                    }

                    if (!albr) {
                        // When the consultation screen is not in front, only types -1, 0 and 1
                        // show anything. Types 2 and 3 show nothing but are still marked as
                        // handled below.
                        if (alramtype < 2) {
                            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            String id = "xidstory_channel";
                            // Notification channels exist only from Android O onward. Creating a
                            // channel that already exists with the same id does no harm.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel channel = new NotificationChannel(id, "xidstory_channel", NotificationManager.IMPORTANCE_HIGH);
                                nm.createNotificationChannel(channel);
                            }

                            Intent acti = new Intent(context.getApplicationContext(), Bsangdam_main.class);
                            acti.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                            // every alarm. Tapping the notification brings Bsangdam_main forward
                            // without stacking a new copy.
                            PendingIntent pendingIntet1 = PendingIntent.getActivity(context, 0, acti, PendingIntent.FLAG_UPDATE_CURRENT);

                            // Produces a title such as "[catenm] sname14:00~15:00", with no space
                            // between the name and the time.
                            String lbname = cname + cstartime.substring(0, 2) + ":" + cstartime.substring(2, 4) + "~" + cendtime.substring(0, 2) + ":" + cendtime.substring(2, 4);
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            bigTextStyle.setBigContentTitle(lbname + " 상담 시간 알림");
                            bigTextStyle.bigText(amsg);

                            Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id);
                            builder.setSmallIcon(R.drawable.icon).setContentTitle(lbname + " 상담 시간 알림").setContentText(amsg);
                            builder.setStyle(bigTextStyle);
                            builder.setAutoCancel(true);
                            builder.setSound(ringUri);
                            builder.setContentIntent(pendingIntet1);
                            Notification notification = builder.build();

                            // Every alarm uses the fixed id 25, so a new notification replaces the
                            // one already shown.
                            nm.notify(25, notification);
                        }
                    } else if (alramtype == 2) {
                        final Calendar cal4 = Calendar.getInstance();
                        cal4.set(Calendar.YEAR, Integer.parseInt(cdate.substring(0, 4)));
                        cal4.set(Calendar.MONTH, Integer.parseInt(cdate.substring(4, 6)) - 1);
                        cal4.set(Calendar.DATE, Integer.parseInt(cdate.substring(6, 8)));

                        cal4.set(Calendar.HOUR_OF_DAY, Integer.parseInt(cendtime.substring(0, 2)));
                        cal4.set(Calendar.MINUTE, Integer.parseInt(cendtime.substring(2, 4)));
                        cal4.set(Calendar.SECOND, 0);

                        // aa1 is the end time and bb1 is ten minutes later, both as HHmmss. For
                        // example, an end of "1500" gives "150000" and "151000". Only the time is
                        // formatted, so an end time after 23:50 makes bb1 wrap to an early-morning
                        // value.
                        String aa1 = mFormatnow.format(cal4.getTime());
                        cal4.add(Calendar.MINUTE, 10);
                        String bb1 = mFormatnow.format(cal4.getTime());//종료시각 + 10분

                        db.execSQL("create table if not exists sdlist_r(sun INTEGER PRIMARY KEY AUTOINCREMENT,cnum TEXT,cate TEXT,sid TEXT,sname TEXT,date TEXT,starttime TEXT,endtime TEXT,realst TEXT,realet TEXT,state TEXT);");
                        // The three OR branches match sdlist_r rows inside the ten-minute window
                        // after the end time, rows that span its start, and rows that span its
                        // end.
                        Cursor result_ed = db.rawQuery("select * from sdlist_r where date='" + cdate.substring(6, 8) + "' and ((starttime>='" + aa1 + "' and endtime<='" + bb1 + "') or (starttime<='" + aa1 + "' and endtime>'" + aa1 + "') or (starttime<'" + bb1 + "' and endtime>='" + bb1 + "')) order by starttime", null);
                        result_ed.getCount();
                        result_ed.close();

                        Toast.makeText(context, "상담이 1분뒤에 종료됩니다. 다음 상담을 준비하세요.", Toast.LENGTH_SHORT).show();

                    } else if (alramtype == 3) {

                        //상담 종료 결과 기입 화면 실행
                        Intent aced = new Intent(context, Bsangdam_act_finish.class);
                        // The cnum extra tells Bsangdam_act_finish which consultation to record
                        // the result for.
                        aced.putExtra("cnum", result.getString(result.getColumnIndex("cnum")));
                        aced.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");

                        int nid = 0;
                        // Sending through a PendingIntent starts the activity from the receiver's
                        // context. Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of
                        // any earlier one.
                        PendingIntent pi = PendingIntent.getActivity(context, nid, aced, PendingIntent.FLAG_UPDATE_CURRENT);
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                    // Marks every unhandled row with the same cnum and alarmtype, not just the
                    // current one, so duplicate rows fire only once.
                    db.execSQL("update sdchktime set chchk='1' where cnum=? and alarmtype = ? and chchk='0'",
                            new Object[]{result.getString(result.getColumnIndex("cnum")), result.getString(result.getColumnIndex("alarmtype"))});

                }

                // Advances to the next row after a handled alarm or a row outside the time window.
                result.moveToNext();
            }
        }
        // Closing the cursor before the database releases its resources in order.
        result.close();
        db.close();
    }
}
