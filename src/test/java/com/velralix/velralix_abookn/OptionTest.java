/*
 * Tests of the option screen MyOption_New_Sub, where the "opgunun" extra picks which option list
 * is shown. Choices land in public static fields, read here either through reflection or directly.
 * The consult alarm test inspects the alarms scheduled on the shadow AlarmManager.
 */
package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OptionTest extends AppTestBase {

    ListView options(String key) {
        MyOption_New_Sub screen = Robolectric.buildActivity(MyOption_New_Sub.class,
                new Intent(app, MyOption_New_Sub.class).putExtra("opgunun", key)).setup().get();
        ListView list = screen.findViewById(R.id.mlist);
        // populateItems lays out child rows so getChildAt works, and idling the main looper runs
        // any posted work first.
        shadowOf(list).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    static String shown(ListView list, int row) {
        // gethchk is the row's chosen flag, "1" on the selected row.
        return ((MyOption_New_Sub.M_Main) list.getItemAtPosition(row)).gethchk();
    }

    @Test
    public void eachOptionIsSavedAndShownAgain() throws Exception {
        signInProfessor();
        for (String key : new String[]{"autooff", "pushsound", "sortkey", "autosugang", "autotime"}) {
            ListView list = options(key);
            list.getChildAt(1).findViewById(R.id.proimage).performClick();
            // Tapping row 1 sets the Xidstory_main static field named after the option to "1".
            assertEquals(key, "1", Xidstory_main.class.getField(key).get(null));
            list = options(key);
            // Reopened, the list marks row 1 and not row 0.
            assertEquals(key, Arrays.asList("0", "1"), Arrays.asList(shown(list, 0), shown(list, 1)));
        }
    }

    List<Long> alarmMinutes() {
        List<Long> minutes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Triggers are cut to whole minutes and sorted, so the check ignores scheduling order;
            // a trigger at 600059 ms counts as minute 10.
            minutes.add(alarm.getTriggerAtMs() / 60000);
        }
        Collections.sort(minutes);
        return minutes;
    }

    @Test
    public void consultAlarmOptionMovesOrDropsTheStartAlarms() throws Exception {
        long start = day(1, 10), end = day(1, 10.5);
        book("prof01", "pass01", "stu01", start, end);
        signInProfessor();
        ListView list = options("sdalarm");
        Spinner before = list.getChildAt(1).findViewById(R.id.gspinner);
        before.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1,10,0,-1", Bsangdam_main.sdalarm);
        Bsangdam_main main = openHome();
        long s = start / 60000, e = end / 60000;
        // The five alarms sit ten minutes before start, at start, a minute after start, a minute
        // before end and at end.
        assertEquals(Arrays.asList(s - 10, s, s + 1, e - 1, e), alarmMinutes());

        // switched off: the start alarms go, the end alarms stay
        list = options("sdalarm");
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.timesetting).getVisibility());
        list.getChildAt(0).findViewById(R.id.proimage).performClick();
        assertEquals("n,n,n,n", Bsangdam_main.sdalarm);
        // -1 marks the refresh as pending; the wait ends when the refresh sets sdbtn again.
        main.sdbtn = -1;
        main.findViewById(R.id.sdrefresh).performClick();
        final Bsangdam_main home = main;
        waitFor("the refreshed alarms", () -> home.sdbtn != -1);
        assertEquals(Arrays.asList(e - 1, e), alarmMinutes());
    }
}
