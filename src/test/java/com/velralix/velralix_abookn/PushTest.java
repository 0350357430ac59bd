/*
 * Tests of CustomFirebaseMessagingService. push() starts the service with the message data as
 * intent extras and runs one start command. Tests then read the notification posted under a given
 * id and the intent behind its content PendingIntent. Beyond notifications, they check what a
 * message changes elsewhere: static fields and lists of Xidstory_main, the hnoticedbs1 table, the
 * badge broadcast, the Bluetooth adapter, and the beacon reports the test server receives.
 */
package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

public class PushTest extends AppTestBase {

    /** Delivers a push message as the push service does: the Intent that starts the service. */
    void push(String... pairs) {
        Intent message = new Intent(app, CustomFirebaseMessagingService.class);
        // pairs alternates key and value, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) message.putExtra(pairs[i], pairs[i + 1]);
        Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    /**
     * Null when nothing is posted under id.
     */
    Notification shown(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    Intent opens(int id) {
        return shadowOf(shown(id).contentIntent).getSavedIntent();
    }

    @Test
    public void messagesNotifyAndOpenTheirScreens() throws Exception {
        signInProfessor();
        // msg goes URL-encoded, while the notification body is plain text.
        push("gubun", "consult", "plevel", "2", "stcd", "7-prof01stu01", "msg", URLEncoder.encode("입장해 주세요", "UTF-8"),
                RemoteMessage.NOTIFICATION_BODY, "입장해 주세요");
        assertEquals("입장해 주세요", shown(0).extras.getString(Notification.EXTRA_TEXT));
        Intent room = opens(0);
        assertEquals(Bsangdam_act.class.getName(), room.getComponent().getClassName());
        // cnum is the part of stcd before the dash, and roomid is the whole of stcd.
        assertEquals(Arrays.asList("7", "7-prof01stu01"), Arrays.asList(room.getStringExtra("cnum"), room.getStringExtra("roomid")));
        // Each of these pushes reuses id 0, so opens(0) reads the latest one.
        push("gubun", "consult", "plevel", "1", "msg", "예약");
        assertEquals(Bsangdam_main.class.getName(), opens(0).getComponent().getClassName());

        push("gubun", "attend", "plevel", "2", "msg", "공지");
        assertEquals(GNotice.class.getName(), opens(0).getComponent().getClassName());
        push("gubun", "attend", "plevel", "3", "msg", "출결");
        assertEquals(Xidstory_main.class.getName(), opens(0).getComponent().getClassName());
        // Reset first so the research push is seen setting it to 2.
        Xidstory_main.studentgubun = 0;
        push("gubun", "research", "msg", "강의평가");
        assertEquals(classtab.class.getName(), opens(0).getComponent().getClassName());
        assertEquals(2, Xidstory_main.studentgubun);

        push("gubun", "hnotice", "sfnum", "31", "usernm", "김교수", "wdate", "20261217", "msg", "과제 안내");
        Intent note = opens(0);
        assertEquals(hgrouptab.class.getName(), note.getComponent().getClassName());
        assertEquals("31", note.getStringExtra("sfnum"));
        Cursor c = app.openOrCreateDatabase("xid_menu", 0, null).rawQuery("select notice_num,read_state from hnoticedbs1", null);
        c.moveToFirst();
        // The notice is stored under its sfnum with read_state "0".
        assertEquals("31/0", c.getString(0) + "/" + c.getString(1));
        c.close();
        Intent badge = null;
        // Keeps the last badge broadcast, which counts the one unread notice.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) badge = sent;
        }
        assertEquals(1, badge.getIntExtra("badge_count", 0));
    }

    @Test
    public void rollbookMessagesStartTheCheckAndKeepTheirValues() throws Exception {
        signInProfessor();
        push("gubun", "rollbook", "plevel", "5", "sfnum", "88", "pdid", "p1", "glnum", "g1", "device_gubun", "A");
        // Rollbook level 5 posts under its own id rather than 0.
        Intent check = opens(5284);
        assertEquals(chsangstu.class.getName(), check.getComponent().getClassName());
        assertEquals(Arrays.asList("88", "5", "p1", "g1"), Arrays.asList(check.getStringExtra("sfnum"),
                check.getStringExtra("plevel"), check.getStringExtra("pdid"), check.getStringExtra("glnum")));
        // The message also turns Bluetooth on and names the adapter after the user id.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("prof01", BluetoothAdapter.getDefaultAdapter().getName());
        push("gubun", "rollbook", "plevel", "6");
        // Level 6 removes that notification.
        assertNull(shown(5284));

        push("gubun", "rollbook", "plevel", "18", "usernm", "stu01");
        push("gubun", "rollbook", "plevel", "8", "sfnum", "88", "usernm", "AA:BB");
        push("gubun", "rollbook", "plevel", "28", "sfnum", "88", "usernm", "CC:DD", "wdate", "3");
        // Level 18 adds usernm to pblist. Levels 8 and 28 queue insert statements, and 28 also
        // stores wdate as mac_g1.
        assertEquals(Arrays.asList("stu01"), Xidstory_main.pblist);
        assertEquals("insert into stmac(rno ,mac_id) values(\"88\",\"AA:BB\");", Xidstory_main.list.get(0));
        assertEquals("insert into stmacs(rno ,mac_id,mac_g1) values(\"88\",\"CC:DD\",\"3\");", Xidstory_main.list1.get(0));
        push("gubun", "rollbook", "plevel", "99");
        // Level 99 posts under id 0 with this title.
        assertEquals("전자출결:테스트", shown(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void classBeaconIsReportedAsAttendance() throws Exception {
        signIn("stu01", "spass01", "박학생", true);
        ContentValues lesson = new ContentValues();
        lesson.put("professor_id", "prof01");
        lesson.put("sugang_week_info_num", "120345");
        SQLiteDatabase db = app.openOrCreateDatabase("xid_menu", 0, null);
        // Creates the timetable table if absent and adds one lesson linking prof01 to week info
        // number 120345.
        db.execSQL("create table if not exists newtimetable3(sun INTEGER PRIMARY KEY AUTOINCREMENT,sugang_code TEXT,sugang_name TEXT,professor_id TEXT,"
                + "professor_name TEXT,class_room TEXT,sugang_week_info_num TEXT,sugang_string_time TEXT,sugang_starttime TEXT,sugang_endtime TEXT,sugang_order_date TEXT,day TEXT);");
        db.insert("newtimetable3", null, lesson);
        push("gubun", "rollbook", "plevel", "5", "sfnum", "89");
        // Bluetooth was off: the scan starts once the adapter has had time to come up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // an iBeacon advertisement: the class's id as UUID, the week number as major and minor
        String id = new kisa().sencrypt("120345:prof01");
        byte[] record = new byte[30];
        // Bytes 4 and 5 hold the iBeacon type 0x02 and length 0x15, followed by 16 UUID bytes at
        // positions 6 to 21.
        record[4] = 0x02;
        record[5] = 0x15;
        for (int i = 0; i < 16; i++) record[6 + i] = (byte) Integer.parseInt(id.substring(i * 2, i * 2 + 2), 16);
        record[22] = 0;
        // Major is 12 and minor is 345, both big-endian: 345 >> 8 is 1 and 345 & 0xff is 89. The
        // expected weekinfonum 120345 equals 12 × 10000 + 345.
        record[23] = 12;
        record[24] = (byte) (345 >> 8);
        record[25] = (byte) (345 & 0xff);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One scan result reaches the adapter's single LE callback with an RSSI of -60 dBm.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
        // The report is sent asynchronously.
        waitFor("the attendance", () -> server.beacons.size() == 1);
        JSONObject seen = server.beacons.get(0);
        assertEquals("stu01/120345", seen.getString("user_id") + "/" + seen.getString("weekinfonum"));
    }
}
