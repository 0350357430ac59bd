/*
 * Robolectric tests for the consult list activity Bsangdam_list, which the "gubun" extra switches
 * between upcoming reservations ("1") and past results ("2"). Both tests create consults first,
 * build the activity, wait for the ListView to reach an exact row count, and read rows by asking
 * the adapter for fresh row views. Filtering goes through the activity's filterdialog, opened by
 * homebutton2. Row clicks are judged by the latest shadow alert dialog, the latest toast or the
 * next started intent.
 */
package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

public class ConsultListTest extends AppTestBase {

    /**
     * setup() drives the activity through create, start and resume, but rows arrive later. The
     * wait is for the count to equal rows exactly, so callers must pass the full number they
     * expect.
     */
    Bsangdam_list list(String gubun, final int rows) throws InterruptedException {
        final Bsangdam_list list = Robolectric.buildActivity(Bsangdam_list.class,
                new Intent(app, Bsangdam_list.class).putExtra("gubun", gubun)).setup().get();
        waitFor(rows + " rows", () -> ((ListView) list.findViewById(R.id.mlist)).getCount() == rows);
        return list;
    }

    /**
     * Inflates a new row with a null convertView, so the bound text can be read without the
     * ListView being laid out; position must be below the adapter's count.
     */
    static String rowText(ListView view, int position, int id) {
        View row = view.getAdapter().getView(position, null, view);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void reservationsFilterAndCancelOwn() throws Exception {
        book("prof01", "pass01", "stu01", day(1, 10), day(1, 10.5));
        book("prof01", "pass01", "stu02", day(2, 10), day(2, 10.5), 21);
        // Here prof01 is the client of prof02, so the user gets one row where they are not the
        // counselor.
        book("prof02", "pass02", "prof01", day(3, 10), day(3, 10.5));
        home();
        // All three rows appear, since prof01 takes part in each booking.
        Bsangdam_list list = list("1", 3);
        ListView view = list.findViewById(R.id.mlist);
        assertEquals("박학생", rowText(view, 0, R.id.sdtext12));
        assertEquals("취업", rowText(view, 1, R.id.sdtext2));

        // filter: name, then category, then newest first
        list.findViewById(R.id.homebutton2).performClick();
        ((EditText) list.filterdialog.findViewById(R.id.searchtext)).setText("최");
        // Typing into searchtext and pressing ok narrows the list to the one row whose name
        // contains the search text.
        list.filterdialog.findViewById(R.id.okbutton).performClick();
        assertEquals(1, view.getCount());
        assertEquals("최학생", rowText(view, 0, R.id.sdtext12));
        list.findViewById(R.id.homebutton2).performClick();
        ((EditText) list.filterdialog.findViewById(R.id.searchtext)).setText("");
        Spinner categories = list.filterdialog.findViewById(R.id.catespinner);
        // The spinner's positions follow codelist, so the index of code "11" selects that
        // category.
        categories.setSelection(list.codelist.indexOf("11"));
        // Idling runs the posted selection callback before ok reads the choice.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.filterdialog.findViewById(R.id.oldbtn).performClick();
        list.filterdialog.findViewById(R.id.okbutton).performClick();
        assertEquals(2, view.getCount());
        // Two bookings remain, and newest first puts the day-3 booking, where prof01 is the
        // client, on top.
        assertEquals("김교수", rowText(view, 0, R.id.sdtext12));

        // only the counselor may cancel: the client's row offers nothing
        ShadowAlertDialog.reset();
        shadowOf(view).performItemClick(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(view).performItemClick(1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 is prof01's own counselling, and confirming the prompt cancels it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list without the cancelled consult", () -> view.getCount() == 1);
        assertEquals("김교수", rowText(view, 0, R.id.sdtext12));
    }

    @Test
    public void resultsShowWhetherTheyRanAndWereWritten() throws Exception {
        int written = book("prof01", "pass01", "stu01", day(-1, 10), day(-1, 10.5));
        int open = book("prof01", "pass01", "stu02", day(-1, 11), day(-1, 11.5));
        int missed = book("prof01", "pass01", "stu01", day(-1, 12), day(-1, 12.5));
        // Only written and open get room visits from both participants; missed gets none.
        for (int cnum : new int[]{written, open}) {
            String client = cnum == written ? "stu01" : "stu02";
            new URL("http://127.0.0.1:18080/room/?roomId=" + cnum + "-x&userId=prof01").openStream().close();
            new URL("http://127.0.0.1:18080/room/?roomId=" + cnum + "-x&userId=" + client).openStream().close();
        }
        // Only written gets a result entry: a team log with target "0".
        call("prof01", "pass01", "c_add_result_list", new JSONObject().put("cc_num", written).put("param_arr", new JSONArray()
                .put(new JSONObject().put("target_id", "0").put("r_gb", "r").put("ccr_num", "0").put("consult_r", "진로 상담")
                        .put("r_target_open_yn", "N").put("r_open_yn", "Y").put("r_adm_open_yn", "N"))));
        home();
        restart();
        Bsangdam_list list = list("2", 3);
        ListView view = list.findViewById(R.id.mlist);
        // Rows follow booking time. The written consult shows no badge, the unwritten one shows
        // sd_noresult and the unjoined one shows sd_norealtime, compared by drawable resource id.
        assertEquals(View.GONE, badge(view, 0).getVisibility());
        assertEquals(R.drawable.sd_noresult, shadowOf(badge(view, 1).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.sd_norealtime, shadowOf(badge(view, 2).getDrawable()).getCreatedFromResId());

        // Clicking the unjoined row only shows a toast.
        shadowOf(view).performItemClick(2);
        assertEquals("상담이 정상적으로 진행되지 않아 결과를 조회할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        shadowOf(view).performItemClick(1);
        // The unwritten row opens Bsangdam_rst with its number as a string and state "1"; a row
        // with results passes "0" instead.
        Intent rst = started(Bsangdam_rst.class);
        assertEquals(String.valueOf(open), rst.getStringExtra("cnum"));
        assertEquals("1", rst.getStringExtra("state"));

        // the result filter keeps the ones still to be written
        list.findViewById(R.id.homebutton2).performClick();
        list.filterdialog.findViewById(R.id.onlyrstbtn).performClick();
        list.filterdialog.findViewById(R.id.okbutton).performClick();
        // Only the joined-but-unwritten consult passes, so missed is left out even though it has
        // no result either.
        assertEquals(1, view.getCount());
        assertEquals("최학생", rowText(view, 0, R.id.sdtext12));
    }

    /**
     * Uses the same fresh-row approach as rowText, for the status image.
     */
    static ImageView badge(ListView view, int position) {
        return view.getAdapter().getView(position, null, view).findViewById(R.id.sd_rsv_state);
    }
}
