/*
 * Drives the consultation booking screen, Bsangdam_res, under Robolectric, and checks the app's
 * toasts, the consults the server stored and the local database. Consults booked beforehand
 * through book() set up clashes: some the app knows once the counseling home loads, one only the
 * server knows. The helpers pick spinner items by text, tap calendar days, and press save while
 * checking the toast it raises at once. bookedCategory reads back what the server stored.
 */
package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Date;

public class ConsultCreateTest extends AppTestBase {

    /**
     * Selects by shown text, then idles the main looper so selection listeners, which can refill
     * the next spinner, run before the caller picks from it. An item not offered fails the test.
     */
    static void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /**
     * Calls the calendar's private click handler by reflection, as a tap on that day would. The
     * day is taken from the millis in the default time zone AppTestBase sets.
     */
    static void tapDay(Bsangdam_res res, long millis) throws Exception {
        Method click = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
        click.setAccessible(true);
        click.invoke(res.findViewById(R.id.mCal), CalendarDay.from(new Date(millis)), true);
    }

    /**
     * Resetting first means a null latest toast proves save showed nothing at once, as when the
     * check is left to the server.
     */
    void save(Bsangdam_res res, String toast) {
        ShadowToast.reset();
        res.findViewById(R.id.savebtn).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the start hour, the start minute and the length, in that order; each must be an offered
     * item.
     */
    void times(Bsangdam_res res, String hour, String minute, String length) {
        pick(res.findViewById(R.id.sltime1), hour);
        pick(res.findViewById(R.id.sltime2), minute);
        pick(res.findViewById(R.id.sltimeinter), length);
    }

    @Test
    public void creatingAConsultationChecksItAndBooksIt() throws Exception {
        // prof01 with stu02 tomorrow from 10:00 to 10:30 is known locally once the home loads;
        // prof02 with stu01 from 13:00 to 13:30 is only on the server.
        book("prof01", "pass01", "stu02", day(1, 10), day(1, 10.5));
        book("prof02", "pass02", "stu01", day(1, 13), day(1, 13.5));
        home();
        Bsangdam_res res = Robolectric.buildActivity(Bsangdam_res.class).setup().get();
        // With nothing chosen, the missing client is reported before the missing date.
        save(res, "대상을 선택하세요");

        // the client, found by name
        res.findViewById(R.id.sluser).performClick();
        Bsangdam_res_user user = open(Bsangdam_res_user.class);
        user.findViewById(R.id.sd_user_sel44).performClick();
        ((EditText) user.findViewById(R.id.searchbox25)).setText("박");
        user.findViewById(R.id.searchbtn).performClick();
        // A single character is refused before any search is sent.
        assertEquals("두 글자 이상 검색가능합니다.", ShadowToast.getTextOfLatestToast());
        ((EditText) user.findViewById(R.id.searchbox25)).setText("박학생");
        user.findViewById(R.id.searchbtn).performClick();
        final ListView found = user.findViewById(R.id.mlist);
        waitFor("the users found", () -> found.getCount() == 1);
        shadowOf(found).performItemClick(0);
        assertEquals("박학생(stu01)", ((TextView) res.findViewById(R.id.sluser)).getText().toString());

        save(res, "날짜를 선택하세요");
        tapDay(res, day(0, 0));
        times(res, "07", "00", "10분");
        // Today at 07:00 is always past, because AppTestBase puts the local clock near noon.
        save(res, "지나간 시간은 예약할 수 없습니다.");
        // overlapping the professor's own reservation, known locally
        tapDay(res, day(1, 0));
        times(res, "10", "15", "30분");
        // 10:15 for 30 minutes runs to 10:45 and overlaps prof01's 10:00 to 10:30, so the screen
        // refuses without asking the server.
        save(res, "이미 예약된 일정이 있습니다.");
        // overlapping the client's consult with someone else, which only the server knows
        times(res, "13", "00", "10분");
        // 13:00 for 10 minutes clashes only with stu01's consult with prof02. No toast comes at
        // once; the refusal arrives with the reply.
        save(res, null);
        waitFor("the server's answer", () -> "이미 예약된 일정이 있습니다.".equals(ShadowToast.getTextOfLatestToast()));

        pick(res.findViewById(R.id.slcate), "학업");
        pick(res.findViewById(R.id.slcate2), "수강");
        pick(res.findViewById(R.id.slcate3), "수강신청");
        times(res, "15", "00", "20분");
        save(res, null);
        String date = stamp(day(1, 0));
        // The success toast names the deepest category picked and spells out the date, so the
        // expected text is built from tomorrow's stamp rather than written out.
        final String booked = "[수강신청] " + date.substring(0, 4) + "년 " + date.substring(4, 6) + "월 " + date.substring(6, 8) + "일 15:00~15:20 상담이 예약되었습니다.";
        waitFor("the booking", () -> booked.equals(ShadowToast.getTextOfLatestToast()));
        JSONObject list = call("stu01", "spass01", "c_consult_list", new JSONObject().put("gubun", "RESERVED").put("user_id", "stu01")
                .put("s_date", date).put("e_date", date.substring(0, 8) + "235959"));
        // Entry 1 of stu01's list for that day, after the 13:00 consult with prof02. Only the
        // third-level pick is stored as its category.
        JSONObject consult = list.getJSONArray("result").getJSONObject(1);
        assertEquals(date.substring(0, 8) + "150000", consult.getString("c_sd"));
        assertEquals("[\"111\"]", consult.getJSONArray("category_nums").toString());
        assertEquals("prof01", consult.getJSONArray("counselor_inf").getJSONObject(0).getString("cs_id"));

        // a lower category picked before another upper one is not sent with it
        pick(res.findViewById(R.id.slcate2), "성적");
        // Each later booking takes its own hour so that none overlaps the 15:00 to 15:20 consult
        // just made.
        times(res, "16", "00", "10분");
        assertEquals("[\"12\"]", bookedCategory(res, date.substring(0, 8) + "160000"));
        pick(res.findViewById(R.id.slcate2), "수강");
        pick(res.findViewById(R.id.slcate3), "수강신청");
        // Changing the top level last must drop both lower picks, so only 생활's code is stored.
        pick(res.findViewById(R.id.slcate), "생활");
        times(res, "17", "00", "10분");
        assertEquals("[\"3\"]", bookedCategory(res, date.substring(0, 8) + "170000"));
    }

    /** Saves the booking and returns the categories the server stored for the consult starting then. */
    String bookedCategory(Bsangdam_res res, final String start) throws Exception {
        // Any toast ends the wait, success or refusal. The loop tells them apart by whether the
        // server holds a consult starting at that stamp.
        save(res, null);
        waitFor("the booking", () -> ShadowToast.getTextOfLatestToast() != null);
        for (JSONObject c : server.consults) {
            if (c.getString("c_sd").equals(start)) return c.getJSONArray("categories").toString();
        }
        throw new AssertionError("not booked: " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFirstBookingLoadsTheCategoriesAndKeepsTheConsult() throws Exception {
        // no counseling home before: no categories or consults are kept yet
        signInProfessor();
        final Bsangdam_res res = Robolectric.buildActivity(Bsangdam_res.class).setup().get();
        // Without a visit to the home, the screen must load the three top categories itself before
        // any can be picked.
        waitFor("the categories", () -> ((Spinner) res.findViewById(R.id.slcate)).getCount() == 3);
        // Sets the id and the label directly, the two fields the search screen would otherwise
        // set.
        Bsangdam_res.seluserid = "stu01";
        ((TextView) res.findViewById(R.id.sluser)).setText("박학생(stu01)");
        tapDay(res, day(1, 0));
        times(res, "09", "00", "10분");
        // Only the top category was picked, so only its code is sent.
        assertEquals("[\"1\"]", bookedCategory(res, stamp(day(1, 9))));
        Cursor c = app.openOrCreateDatabase("xid_menu", 0, null).rawQuery("select sname,starttime from sdlist_r", null);
        c.moveToFirst();
        // The booking is also kept in the local sdlist_r table, as the client's name and the start
        // time in HHmmss.
        assertEquals("박학생090000", c.getString(0) + c.getString(1));
        c.close();
    }

    @Test
    public void clientsComeFromAdvisedStudentsTheDepartmentAndSubjects() throws Exception {
        home();
        ContentValues subject = new ContentValues();
        subject.put("scode", "S1001");
        subject.put("sdcode", "CS101");
        subject.put("sname", "자료구조");
        subject.put("sclass", "01");
        subject.put("sgubun", "rollbook");
        // This local subject row feeds the subject spinner, where it shows as name and class: 자료구조
        // - 01.
        app.openOrCreateDatabase("xid_menu", 0, null).insert("roll_book_subject", null, subject);
        Bsangdam_res res = Robolectric.buildActivity(Bsangdam_res.class).setup().get();
        res.findViewById(R.id.sluser).performClick();
        final Bsangdam_res_user user = open(Bsangdam_res_user.class);
        // One department choice shows the filter lists have loaded.
        waitFor("the department, status and grade choices", () -> ((Spinner) user.findViewById(R.id.spinner22)).getCount() == 1);
        final ListView found = user.findViewById(R.id.mlist);

        // The three buttons search in turn: advised students filtered by status and grade, then
        // the department's students, then a subject's students.
        user.findViewById(R.id.sd_user_sel22).performClick();
        pick(user.findViewById(R.id.spinner23), "재학");
        pick(user.findViewById(R.id.spinner24), "2");
        user.findViewById(R.id.searchbtn).performClick();
        waitFor("advised students", () -> found.getCount() == 1);
        assertEquals("stu01", ((Bsangdam_res_user.Feed) found.getItemAtPosition(0)).getSid());

        user.findViewById(R.id.sd_user_sel33).performClick();
        pick(user.findViewById(R.id.spinner22), "컴퓨터공학과");
        pick(user.findViewById(R.id.spinner23), "휴학");
        pick(user.findViewById(R.id.spinner24), "2");
        user.findViewById(R.id.searchbtn).performClick();
        waitFor("the department's students", () -> found.getCount() == 1);
        assertEquals("stu03", ((Bsangdam_res_user.Feed) found.getItemAtPosition(0)).getSid());

        user.findViewById(R.id.sd_user_sel11).performClick();
        pick(user.findViewById(R.id.spinner21), "자료구조 - 01");
        user.findViewById(R.id.searchbtn).performClick();
        waitFor("the subject's students", () -> found.getCount() == 2);
        // Choosing the second of the two students sets both the label on the booking screen and
        // the static seluserid.
        shadowOf(found).performItemClick(1);
        assertEquals("최학생(stu02)", ((TextView) res.findViewById(R.id.sluser)).getText().toString());
        assertEquals("stu02", Bsangdam_res.seluserid);
    }
}
