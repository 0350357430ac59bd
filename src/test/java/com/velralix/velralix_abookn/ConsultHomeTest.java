/*
 * Tests the counseling home, Bsangdam_main, and the screens it leads to. These are the card and
 * main button for today's next consult, the alarms set for it, the login attempt, the consult room
 * Bsangdam_act with its web page, the permission and end screens, and the alarm receiver
 * Bsangdam_pushalarm. Consults are booked on the server through book(), then the home is refreshed
 * so the app fetches them. sdbtn records which action the main button got, and the tests wait on
 * it while running the main looper.
 */
package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConsultHomeTest extends AppTestBase {
    /**
     * Milliseconds per minute, used both for offsets and to cut alarm times to whole minutes.
     */
    static final long MIN = 60000;

    void refresh(final Bsangdam_main main, final int button) throws InterruptedException {
        // Clearing sdbtn first makes the wait see the value set by this refresh, not one left over
        // from before.
        main.sdbtn = -1;
        main.findViewById(R.id.sdrefresh).performClick();
        waitFor("the refreshed home screen", () -> main.sdbtn == button);
    }

    @Test
    public void homeShowsTodaysConsultItsButtonAndAlarms() throws Exception {
        Bsangdam_main main = home();
        // none left today: a professor is offered a new consultation
        assertEquals(View.VISIBLE, main.findViewById(R.id.sdtoday2).getVisibility());
        main.sdmainbtn.performClick();
        // With nothing left today, a professor's main button opens the booking screen.
        started(Bsangdam_res.class);

        long now = System.currentTimeMillis();
        long start = now + 10 * MIN, end = now + 20 * MIN;
        book("prof01", "pass01", "stu01", start, end);
        // An upcoming consult gives button state 1 and shows its category, client and times.
        refresh(main, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sdtoday1).getVisibility());
        assertEquals("수강", ((TextView) main.findViewById(R.id.sdtoday112)).getText().toString());
        assertEquals("학생이름", ((TextView) main.findViewById(R.id.sdtoday121)).getText().toString());
        assertEquals("박학생", ((TextView) main.findViewById(R.id.sdtoday122)).getText().toString());
        String st = stamp(start), et = stamp(end);
        // The times are HH:mm, taken from characters 8 to 12 of each yyyyMMddHHmmss stamp.
        assertEquals(st.substring(8, 10) + ":" + st.substring(10, 12) + "~" + et.substring(8, 10) + ":" + et.substring(10, 12),
                ((TextView) main.findViewById(R.id.sdtoday132)).getText().toString());
        main.sdmainbtn.performClick();
        // Pressing before the start only warns; no room opens.
        assertEquals("상담 시작시간 전 입니다.", ShadowToast.getTextOfLatestToast());

        // five alarms: 5 minutes before, at and 1 minute after the start, 1 minute before and at the end
        List<Long> minutes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            minutes.add(alarm.getTriggerAtMs() / MIN);
        }
        Collections.sort(minutes);
        // Each trigger is cut to its minute, so seconds in start and end drop out. For a start at
        // 10:10 and an end at 10:20, the list is 10:05, 10:10, 10:11, 10:19, 10:20.
        long s = start / MIN, e = end / MIN;
        assertEquals(java.util.Arrays.asList(s - 5, s, s + 1, e - 1, e), minutes);

        // a consult running now comes first and opens the consult room
        int running = book("prof01", "pass01", "stu01", now - MIN, now + 5 * MIN);
        // A consult already running takes precedence: state 2, and the button opens its room.
        refresh(main, 2);
        main.sdmainbtn.performClick();
        Intent act = started(Bsangdam_act.class);
        assertEquals(String.valueOf(running), act.getStringExtra("cnum"));
        // The room id joins the consult number to the counselor and client ids.
        assertEquals(running + "-prof01stu01", act.getStringExtra("roomid"));
        assertEquals("[수강]박학생", act.getStringExtra("title"));
    }

    @Test
    public void aRejectedLoginIsAskedOnce() throws Exception {
        signIn("prof01", "wrong", "김교수", false);
        final Bsangdam_main main = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        // Waits until the one refused login has been counted and its progress dialog has closed.
        waitFor("the login's answer", () -> server.logins > 0 && !main.dlgProgress.isShowing());
        // About half a second more of looper runs gives any retry time to reach the server, so a
        // count of 1 shows none was sent.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, server.logins);
    }

    @Test
    public void studentsAreOfferedNoNewConsultation() throws Exception {
        signIn("stu01", "spass01", "박학생", true);
        Bsangdam_main main = openHome();
        // Students get neither the new-consultation menu nor the main button.
        assertEquals(View.GONE, main.findViewById(R.id.sdmainmenu3).getVisibility());
        assertEquals(View.GONE, main.sdmainbtn.getVisibility());
        assertEquals("", main.sdmaintitle2.getText().toString());
    }

    Bsangdam_act room(int cnum) {
        // Builds the same extras the home's main button gives the room.
        Intent i = new Intent(app, Bsangdam_act.class).putExtra("cnum", String.valueOf(cnum))
                .putExtra("roomid", cnum + "-prof01stu01").putExtra("title", "[수강]박학생");
        return Robolectric.buildActivity(Bsangdam_act.class, i).setup().get();
    }

    @Test
    public void joiningLoadsTheRoomAndAsksForCameraAndMicrophone() throws Exception {
        Bsangdam_main main = home();
        long now = System.currentTimeMillis();
        int cnum = book("prof01", "pass01", "stu01", now - MIN, now + 5 * MIN);
        Bsangdam_act act = room(cnum);
        // Setting up the room starts the permission screen straight away.
        started(Bsangdam_permission.class);
        String url = shadowOf((WebView) act.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page URL carries the room id, the signed-in user and the site name.
        assertEquals("http://127.0.0.1:18080/room/?roomId=" + cnum + "-prof01stu01&userId=prof01&sitename=velralix", url);
        act.onBackPressed();
        // Back does not leave the room; it only shows a message.
        assertEquals(app.getString(R.string.all_message34), ShadowToast.getTextOfLatestToast());
        assertTrue(!act.isFinishing());
        // the page closes the room through its bridge
        ((Bsangdam_act.AndroidBridge) shadowOf((WebView) act.findViewById(R.id.webview)).getJavascriptInterface("android")).setMessage("close");
        assertTrue(act.isFinishing());

        // the page records both entries, which makes the consult one that really ran
        new URL(url).openStream().close();
        // Loading the page as each of the two users records both entries, after which the server
        // reports a start time in r_sd.
        new URL(url.replace("userId=prof01", "userId=stu01")).openStream().close();
        JSONObject held = call("stu01", "spass01", "c_consult_list", new JSONObject().put("gubun", "RESERVED")
                .put("user_id", "stu01").put("s_date", "00000000000000").put("e_date", "99999999999999"));
        assertTrue(!held.getJSONArray("result").getJSONObject(0).isNull("r_sd"));

        // the permission screen stays until both are granted
        Bsangdam_permission perm = Robolectric.buildActivity(Bsangdam_permission.class).setup().get();
        assertTrue(!perm.isFinishing());
        // Both camera and microphone must be granted before the screen finishes on creation.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        perm = Robolectric.buildActivity(Bsangdam_permission.class).setup().get();
        assertTrue(perm.isFinishing());

        // opened without a room id, it loads no page and still pauses and closes
        Robolectric.buildActivity(Bsangdam_act.class).setup().pause().stop().destroy();
    }

    @Test
    public void endingClosesTheRoomAndEntersTheResultNowOrLater() throws Exception {
        Bsangdam_main main = home();
        long now = System.currentTimeMillis();
        int cnum = book("prof01", "pass01", "stu01", now - MIN, now + 5 * MIN);
        refresh(main, 2);
        Bsangdam_act act = room(cnum);
        // Clears the permission screen that room() started, so open finds the end screen.
        shadowOf(app).clearNextStartedActivities();
        act.findViewById(R.id.backbutton).performClick();
        Bsangdam_act_finish fin = open(Bsangdam_act_finish.class);
        assertTrue(act.isFinishing());
        // Later closes the end screen without starting the result screen.
        fin.findViewById(R.id.laterbtn).performClick();
        assertTrue(fin.isFinishing());

        act = room(cnum);
        shadowOf(app).clearNextStartedActivities();
        act.findViewById(R.id.backbutton).performClick();
        fin = open(Bsangdam_act_finish.class);
        fin.findViewById(R.id.nowbtn).performClick();
        // Now starts the result entry with state 1, and the consult is kept in sdlist_c under the
        // client's name with that state.
        Intent rst = started(Bsangdam_rst.class);
        assertEquals("1", rst.getStringExtra("state"));
        Cursor c = app.openOrCreateDatabase("xid_menu", 0, null).rawQuery("select sname,state from sdlist_c where cnum=?", new String[]{String.valueOf(cnum)});
        c.moveToFirst();
        assertEquals("박학생1", c.getString(0) + c.getString(1));
        c.close();
    }

    @Test
    public void alarmsNotifyAndDuringAConsultWarnAndOpenTheEndScreen() throws Exception {
        // alarm times fall on whole minutes; m is the next one with room to set up before it
        long m = ((System.currentTimeMillis() + 20000) / MIN + 1) * MIN;
        int later = book("prof01", "pass01", "stu01", m + 5 * MIN, m + 20 * MIN);
        int ending = book("prof01", "pass01", "stu01", m - 10 * MIN, m);
        // One consult ends at m, one runs from m for a minute, and one starts five minutes after
        // m.
        int running = book("prof01", "pass01", "stu01", m, m + MIN);
        // an alarm that comes before the home screen ever ran finds nothing to do
        new Bsangdam_pushalarm().onReceive(app, new Intent(app, Bsangdam_pushalarm.class));
        Bsangdam_main main = home();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, Bsangdam_act.class);
        // Reporting the consult room as the top task puts the receiver in the during-a-consult
        // case.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        shadowOf(app).clearNextStartedActivities();

        // Fires the receiver in the last 3 seconds before m, when the ending consult has under a
        // minute left.
        Thread.sleep(Math.max(0, m - 3000 - System.currentTimeMillis()));
        new Bsangdam_pushalarm().onReceive(app, new Intent(app, Bsangdam_pushalarm.class));

        // Notification 25 is posted, the ending consult's warning is toasted and its end screen
        // opens.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(25));
        assertEquals("상담이 1분뒤에 종료됩니다. 다음 상담을 준비하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(ending), started(Bsangdam_act_finish.class).getStringExtra("cnum"));
        SQLiteDatabase db = app.openOrCreateDatabase("xid_menu", 0, null);
        // Rows with chchk '1' are the alarms marked done, per consult and alarm type.
        Cursor c = db.rawQuery("select cnum||'/'||alarmtype from sdchktime where chchk='1' order by cnum,alarmtype", null);
        List<String> done = new ArrayList<>();
        while (c.moveToNext()) done.add(c.getString(0));
        c.close();
        assertEquals(java.util.Arrays.asList(later + "/-1", ending + "/3", running + "/0", running + "/2"), done);

        // once its start has come, the home screen joins the next consult without a refresh
        Thread.sleep(Math.max(0, m + 500 - System.currentTimeMillis()));
        // Once m has passed, a minute of looper time lets the home's delayed work run, so the
        // button moves to the running consult.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        main.sdmainbtn.performClick();
        assertEquals(String.valueOf(running), started(Bsangdam_act.class).getStringExtra("cnum"));
    }
}
