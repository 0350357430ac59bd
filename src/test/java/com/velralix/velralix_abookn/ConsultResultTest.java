/*
 * Tests of the result viewer Bsangdam_rst and the result editor Bsangdam_rst_modi, both reached
 * from Bsangdam_list opened with gubun "2". held() makes a past consult that both users joined,
 * and item() builds one entry of the param_arr sent with c_add_result_list. fromResultList()
 * clicks the list's single row and returns the intent that click starts, which tests then build
 * activities from. Saves are checked by toast and finishing, by the local xid_menu database, and
 * by reading c_result_list back from the server.
 */
package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsultResultTest extends AppTestBase {

    /** A consult of yesterday that prof01 and stu01 both entered. */
    static int held() throws Exception {
        int cnum = book("prof01", "pass01", "stu01", day(-1, 10), day(-1, 10.5));
        for (String who : new String[]{"prof01", "stu01"}) {
            // Each user requests the room page with roomId set to the consult number plus "-x".
            new URL("http://127.0.0.1:18080/room/?roomId=" + cnum + "-x&userId=" + who).openStream().close();
        }
        return cnum;
    }

    /**
     * In these tests target "0" goes with r_gb "r", the team log, and a user id goes with "m", a
     * memo about that user. ccr_num is always "0" and r_adm_open_yn is always "N".
     */
    static JSONObject item(String target, String gb, String text, String targetOpen, String open) throws Exception {
        return new JSONObject().put("target_id", target).put("r_gb", gb).put("ccr_num", "0").put("consult_r", text)
                .put("r_target_open_yn", targetOpen).put("r_open_yn", open).put("r_adm_open_yn", "N");
    }

    /** The result screen opened from the result list's only row. */
    Intent fromResultList() throws Exception {
        home();
        final Bsangdam_list list = Robolectric.buildActivity(Bsangdam_list.class,
                new Intent(app, Bsangdam_list.class).putExtra("gubun", "2")).setup().get();
        final ListView rows = list.findViewById(R.id.mlist);
        // Fails unless the list settles on exactly one row, so callers must leave a single past
        // consult.
        waitFor("the result list", () -> rows.getCount() == 1);
        shadowOf(rows).performItemClick(0);
        return started(Bsangdam_rst.class);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void resultShowsTheTeamLogAndEachPersonsMemos() throws Exception {
        int cnum = held();
        // prof01 saves a visible team log and a memo on stu01 that is open to stu01; stu01 then
        // saves a memo on prof01.
        call("prof01", "pass01", "c_add_result_list", new JSONObject().put("cc_num", cnum).put("param_arr", new JSONArray()
                .put(item("0", "r", "진로 상담", "N", "Y")).put(item("stu01", "m", "성실함", "Y", "N"))));
        call("stu01", "spass01", "c_add_result_list", new JSONObject().put("cc_num", cnum).put("param_arr", new JSONArray()
                .put(item("prof01", "m", "감사합니다", "Y", "N"))));
        Intent intent = fromResultList();
        // With results stored the row passes state "0", whereas an unwritten one passes "1".
        assertEquals("0", intent.getStringExtra("state"));
        restart();
        Bsangdam_rst rst = Robolectric.buildActivity(Bsangdam_rst.class, intent).setup().get();
        final ExpandableListView view = rst.findViewById(R.id.mlist);
        // The adapter is set only once results load, so it is null-checked before group 0 is read.
        waitFor("the results", () -> view.getExpandableListAdapter() != null
                && text(view.getExpandableListAdapter().getGroupView(0, true, null, view), R.id.elji_text).equals("진로 상담"));
        ExpandableListAdapter results = view.getExpandableListAdapter();
        // Group 0 is the team log and group 1 is stu01, the only client.
        assertEquals(2, results.getGroupCount());
        View team = results.getGroupView(0, true, null, view);
        assertEquals("공개", text(team, R.id.elji_open_yn));
        assertEquals("박학생(stu01)", text(results.getGroupView(1, true, null, view), R.id.nametext));
        // The child row pairs the user's own memo about stu01 with stu01's memo about the user.
        View memos = results.getChildView(1, 0, true, null, view);
        assertEquals("성실함", text(memos, R.id.mymemo_text));
        assertEquals("공개", text(memos, R.id.mymemo_open_yn));
        assertEquals("감사합니다", text(memos, R.id.tgmemo_text));
    }

    /**
     * Builds the editor from whichever intent the caller has, either one the viewer started or one
     * made by hand.
     */
    Bsangdam_rst_modi modi(Intent intent) {
        return Robolectric.buildActivity(Bsangdam_rst_modi.class, intent).setup().get();
    }

    /**
     * homebutton2 saves; finishing shows that the save has returned, and the toast confirms it.
     */
    void save(final Bsangdam_rst_modi modi) throws InterruptedException {
        modi.findViewById(R.id.homebutton2).performClick();
        waitFor("the saved result", modi::isFinishing);
        assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enteringAResultSavesItAndAChangedMemoShowsItsNewVisibility() throws Exception {
        int cnum = held();
        Intent intent = fromResultList();
        assertEquals("1", intent.getStringExtra("state"));
        // With state "1" the viewer starts the editor on its own, without a click.
        Robolectric.buildActivity(Bsangdam_rst.class, intent).setup();
        Intent entry = started(Bsangdam_rst_modi.class);
        Bsangdam_rst_modi modi = modi(entry);
        assertEquals("상담 결과 상세 입력", text(modi.findViewById(android.R.id.content), R.id.maintext));
        // Saving untouched entries only shows a toast and does not finish, so save() is not used
        // here.
        modi.findViewById(R.id.homebutton2).performClick();
        assertEquals("변경사항이 없습니다.", ShadowToast.getTextOfLatestToast());

        ExpandableListView view = modi.findViewById(R.id.mlist);
        // Group 0's edit field holds the team log; group 1's child holds the memo on stu01.
        ExpandableListAdapter rows = view.getExpandableListAdapter();
        ((EditText) rows.getGroupView(0, true, null, view).findViewById(R.id.elji_text_modify)).setText("진로 상담 완료");
        View memo = rows.getChildView(1, 0, true, null, view);
        ((EditText) memo.findViewById(R.id.mymemo_text_modify)).setText("성실함");
        // mymemo_open_y makes the memo visible to its target, stored as r_target_open_yn "Y".
        memo.findViewById(R.id.mymemo_open_y).performClick();
        save(modi);
        // After saving, the viewer's static state is "00", while the local sdlist_c row holds "0".
        assertEquals("00", Bsangdam_rst.state);
        Cursor c = app.openOrCreateDatabase("xid_menu", 0, null).rawQuery("select state from sdlist_c where cnum=?", new String[]{String.valueOf(cnum)});
        c.moveToFirst();
        assertEquals("0", c.getString(0));
        c.close();
        JSONArray stored = call("prof01", "pass01", "c_result_list", new JSONObject().put("cc_num", cnum)).getJSONArray("result");
        // The server holds the log first and the memo second.
        assertEquals(2, stored.length());
        assertEquals("진로 상담 완료", stored.getJSONObject(0).getString("consult_r"));
        assertEquals("Y", stored.getJSONObject(1).getString("r_target_open_yn"));

        // the memo made private again after a restart: the screen shows the saved entries once the
        // login reply names the user, and the stored row and the local copy both follow
        restart();
        // Opened directly with state "00", as after a save.
        modi = modi(new Intent(app, Bsangdam_rst_modi.class).putExtra("cnum", String.valueOf(cnum)).putExtra("state", "00"));
        final ExpandableListView shown = modi.findViewById(R.id.mlist);
        waitFor("the saved memo", () -> text(shown.getExpandableListAdapter().getChildView(1, 0, true, null, shown), R.id.mymemo_text_modify).equals("성실함"));
        shown.getExpandableListAdapter().getChildView(1, 0, true, null, shown).findViewById(R.id.mymemo_open_n).performClick();
        save(modi);
        // Only the memo row, r_gb 'm', is read, and its local copy is now private.
        c = app.openOrCreateDatabase("xid_menu", 0, null).rawQuery("select target_open_yn from sdresult where r_gb='m'", null);
        c.moveToFirst();
        assertEquals("N", c.getString(0));
        c.close();
    }

    @Test
    public void aReusedRowKeepsEachPersonsEntries() throws Exception {
        long start = day(-1, 10);
        // Opened directly with two clients, stu01 and stu02, and a 1800000 ms (thirty-minute)
        // slot; only stu01 joins below.
        int cnum = call("prof01", "pass01", "c_open_consult", new JSONObject().put("s_date", stamp(start)).put("e_date", stamp(start + 1800000))
                .put("category", new JSONArray().put(11)).put("counselor_id", new JSONArray().put("prof01"))
                .put("client_id", new JSONArray().put("stu01").put("stu02")).put("sync_yn", "N")).getJSONObject("result").getInt("cc_num");
        for (String who : new String[]{"prof01", "stu01"}) {
            new URL("http://127.0.0.1:18080/room/?roomId=" + cnum + "-x&userId=" + who).openStream().close();
        }
        // The viewer starts the editor itself, since the consult has no results yet.
        Robolectric.buildActivity(Bsangdam_rst.class, fromResultList()).setup();
        Bsangdam_rst_modi modi = modi(started(Bsangdam_rst_modi.class));
        ExpandableListView view = modi.findViewById(R.id.mlist);
        ExpandableListAdapter rows = view.getExpandableListAdapter();
        View row = rows.getChildView(1, 0, true, null, view);
        ((EditText) row.findViewById(R.id.mymemo_text_modify)).setText("성실함");
        // The third star sets a rating of 3.
        row.findViewById(R.id.rate_star_modi3).performClick();
        ((EditText) row.findViewById(R.id.rate_text_modify)).setText("적극적");
        // the list binds the same view again for stu01, then for stu02
        rows.getChildView(1, 0, true, row, view);
        // The entries survive rebinding, so they are kept per person outside the view.
        assertEquals("적극적", text(row, R.id.rate_text_modify));
        assertEquals(R.drawable.sd_rate_b_on, shadowOf(((ImageView) row.findViewById(R.id.rate_star_modi3)).getDrawable()).getCreatedFromResId());
        rows.getChildView(2, 0, true, row, view);
        // Bound for stu02, the same view shows an empty memo, so stu01's text is not carried over.
        assertEquals("", text(row, R.id.mymemo_text_modify));
        save(modi);
        JSONArray stored = call("prof01", "pass01", "c_result_list", new JSONObject().put("cc_num", cnum)).getJSONArray("result");
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject r = stored.getJSONObject(i);
            saved.add(r.getString("target_id") + "/" + r.getString("r_gb") + "/" + r.getString("consult_r"));
        }
        // Only stu01's entries reach the server: the memo, then the rating as star count, a dash
        // and the text. Nothing is saved for stu02 or as a team log.
        assertEquals(Arrays.asList("stu01/m/성실함", "stu01/e/3-적극적"), saved);
    }

    @Test
    public void aCategoryTheKeptListLacksIsLeftOut() throws Exception {
        int cnum = held();
        call("prof01", "pass01", "c_add_result_list", new JSONObject().put("cc_num", cnum).put("param_arr", new JSONArray()
                .put(item("0", "r", "진로 상담", "N", "Y"))));
        long now = System.currentTimeMillis();
        // A second booking, from 3600000 to 5400000 ms ahead (one to one and a half hours from
        // now), for the home screen's today area.
        book("prof01", "pass01", "stu02", now + 3600000, now + 5400000);
        Intent intent = fromResultList();
        // the server added category 11 after this device kept its category list
        app.openOrCreateDatabase("xid_menu", 0, null).execSQL("delete from ctlist where ctnum='11'");
        View home = openHome().findViewById(android.R.id.content);
        // With category 11 gone locally, the category text is empty while the client's name still
        // shows.
        assertEquals("", text(home, R.id.sdtoday112));
        assertEquals("최학생", text(home, R.id.sdtoday122));
        // The viewer and, below, the editor also leave the category blank.
        View result = Robolectric.buildActivity(Bsangdam_rst.class, intent).setup().get().findViewById(android.R.id.content);
        assertEquals("박학생", text(result, R.id.sangseinfo0));
        assertEquals("", text(result, R.id.sangseinfo1));
        Bsangdam_rst_modi modi = modi(new Intent(app, Bsangdam_rst_modi.class).putExtra("cnum", String.valueOf(cnum)).putExtra("state", "00"));
        assertEquals("", text(modi.findViewById(android.R.id.content), R.id.sangseinfo1));
    }
}
