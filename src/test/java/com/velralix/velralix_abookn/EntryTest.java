/*
 * Tests of the entry check flow: consent on CovidStart, the health questionnaire on CovidView, QR
 * scanning on CovidScaner and the confirmation on CovidSuc. Each step is judged by its toast, the
 * next started activity, the local xid_menu database or the reports the test server collected in
 * server.entries. The scanner is fed by calling the barcode view's own callback through
 * reflection. done() waits for the asynchronous server answer before opening the confirmation
 * screen.
 */
package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class EntryTest extends AppTestBase {

    @Test
    public void consentIsRequiredBeforeTheQuestionnaire() {
        signInProfessor();
        CovidStart start = Robolectric.buildActivity(CovidStart.class).setup().get();
        // Sending without the consent box checked shows this toast and stays on the screen.
        start.findViewById(R.id.sendbtn).performClick();
        assertEquals("개인정보 수집이용에 동의 해주세요", ShadowToast.getTextOfLatestToast());
        ((CheckBox) start.findViewById(R.id.checkm1)).setChecked(true);
        start.findViewById(R.id.sendbtn).performClick();
        // Once the box is checked, sending finishes the screen, starts CovidView and stores "ok"
        // in privacycovid.
        assertTrue(start.isFinishing());
        started(CovidView.class);
        Cursor c = app.openOrCreateDatabase("xid_menu", 0, null).rawQuery("select privacy from privacycovid", null);
        c.moveToFirst();
        assertEquals("ok", c.getString(0));
        c.close();
    }

    CovidView questionnaire(String language) throws InterruptedException {
        // Switches resource qualifiers so the questions load in that language; they fill in later,
        // hence the wait on q5.
        RuntimeEnvironment.setQualifiers(language);
        final CovidView view = Robolectric.buildActivity(CovidView.class).setup().get();
        waitFor("the questions", () -> !((TextView) view.findViewById(R.id.q5)).getText().toString().isEmpty());
        return view;
    }

    @Test
    public void questionnaireReportsAnyYesAndSendsAllNoToTheScanner() throws Exception {
        signInProfessor();
        CovidView view = questionnaire("zh");
        assertEquals("家人中是否有隔离对象？", ((TextView) view.findViewById(R.id.q5)).getText().toString());
        view = questionnaire("ko");
        assertEquals("최근 14일 이내 해외를 방문한 적이 있습니까?", ((TextView) view.findViewById(R.id.q1)).getText().toString());
        assertEquals("아니오", ((TextView) view.findViewById(R.id.no1btn)).getText().toString());
        // Sending with unanswered questions is refused with a toast.
        view.findViewById(R.id.sendbtn).performClick();
        assertEquals("모든 항목에 답해 주세요", ShadowToast.getTextOfLatestToast());

        int[] no = {R.id.no1btn, R.id.no2btn, R.id.no3btn, R.id.no4btn, R.id.no5btn};
        for (int id : no) view.findViewById(id).performClick();
        // Clicking yes on question 2 after its no leaves that question answered yes.
        view.findViewById(R.id.yes2btn).performClick();
        ((EditText) view.findViewById(R.id.temp)).setText("37.8");
        view.findViewById(R.id.sendbtn).performClick();
        final CovidView reported = view;
        waitFor("the report", reported::isFinishing);
        // The report codes no as "2" and yes as "1", and carries the typed temperature and the
        // user id.
        JSONObject entry = server.entries.get(0);
        assertEquals("QUESTIONNAIRE_CHECK", entry.getString("b_cd"));
        assertEquals("prof01", entry.getString("sugang_student_id"));
        assertEquals("2", entry.getString("qstn_01"));
        assertEquals("1", entry.getString("qstn_02"));
        assertEquals("37.8", entry.getString("temp_01"));

        view = questionnaire("ko");
        for (int id : no) view.findViewById(id).performClick();
        // Answering all no sends nothing and goes straight to the scanner, so the entry count
        // stays 1.
        view.findViewById(R.id.sendbtn).performClick();
        started(CovidScaner.class);
        assertEquals(1, server.entries.size());
    }

    /**
     * Reads BarcodeView's private callback field and calls barcodeResult directly, as if the
     * camera had decoded a QR code with this text. No raw bytes, result points or source data are
     * given.
     */
    static void scan(CovidScaner scanner, String text) throws Exception {
        BarcodeView camera = ((DecoratedBarcodeView) scanner.findViewById(R.id.dbvBarcode)).getBarcodeView();
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(camera)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    /** Waits until the app, having the server's answer, starts the done screen, and opens it. */
    CovidSuc done() throws InterruptedException {
        // peekNextStartedActivity does not remove the intent from the queue.
        waitFor("the done screen", () -> {
            Intent last = shadowOf(app).peekNextStartedActivity();
            return last != null && last.getComponent() != null && last.getComponent().getClassName().equals(CovidSuc.class.getName());
        });
        return open(CovidSuc.class);
    }

    @Test
    public void qrCodeRecordsEntryAndExit() throws Exception {
        signInProfessor();
        CovidScaner scanner = Robolectric.buildActivity(CovidScaner.class).setup().get();
        // Three '^'-separated parts fail the format check.
        scan(scanner, "B01^공학관");
        assertEquals("형식에 맞지 않는 QR입니다.", ShadowToast.getTextOfLatestToast());
        // a code the server refuses is told, and scanning goes on
        scan(scanner, "B01^공학관^101호^INSIDE");
        // The refusal arrives asynchronously, so the wait is on the toast text.
        waitFor("the refusal", () -> app.getString(R.string.all_message1).equals(ShadowToast.getTextOfLatestToast()));
        // the camera keeps decoding the same code: it is sent once
        scan(scanner, "B01^공학관^101호^IN");
        scan(scanner, "B01^공학관^101호^IN");
        CovidSuc suc = done();
        // The two identical scans and the refused one leave a single stored entry.
        assertEquals(1, server.entries.size());
        // No log line may contain the user id.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.msg, log.msg.contains("prof01"));
        JSONObject entry = server.entries.get(0);
        // The four parts map in order to b_cd, b_nm, c_nm and in_out.
        assertEquals("B01/공학관/101호/IN/prof01", entry.getString("b_cd") + "/" + entry.getString("b_nm") + "/"
                + entry.getString("c_nm") + "/" + entry.getString("in_out") + "/" + entry.getString("sugang_student_id"));
        // The confirmation joins building and room with a space.
        assertEquals("공학관 101호", ((TextView) suc.findViewById(R.id.ktext)).getText().toString());
        assertTrue(((TextView) suc.findViewById(R.id.talktext)).getText().toString().endsWith("출입이 완료되었습니다."));

        scanner = Robolectric.buildActivity(CovidScaner.class).setup().get();
        // A fresh scanner takes the OUT code and shows the exit wording.
        scan(scanner, "B01^공학관^101호^OUT");
        suc = done();
        assertTrue(((TextView) suc.findViewById(R.id.talktext)).getText().toString().endsWith("퇴실이 완료되었습니다."));
    }
}
