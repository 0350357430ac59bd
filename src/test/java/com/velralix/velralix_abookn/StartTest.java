/*
 * Robolectric tests that drive the app's main activity from an empty login form through sign-in,
 * then check what sign-in leaves behind: a row in the xid_menu database, static fields on
 * Xidstory_main, stored preferences and session cookies. Several tests read or reset those static
 * fields directly, so they act as state shared between the activity, the preference store and the
 * token service, not as per-instance values. Helpers such as signInProfessor, open, waitFor and
 * the app field come from AppTestBase, and the menu test uses them to click each menu row and
 * follow the screen it launches. The last two tests check the stream copier and the kisa cipher on
 * their own.
 */
package com.velralix.velralix_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.cookie.Cookie;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartKeepsTheUserAndLaterStartsRestoreIt() {
        Xidstory_main xm = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        assertEquals(View.VISIBLE, xm.findViewById(R.id.loginform).getVisibility());
        xm.findViewById(R.id.loginbtn).performClick();
        // An empty form is refused with this toast, and the assertion compares the exact Korean
        // text, so changing the app's message breaks this line.
        assertEquals("아이디와 비밀번호를 입력하세요.", ShadowToast.getTextOfLatestToast());

        xm = signInProfessor();
        assertEquals(View.GONE, xm.findViewById(R.id.loginform).getVisibility());
        assertEquals(View.VISIBLE, xm.findViewById(R.id.menulist).getVisibility());
        SQLiteDatabase db = app.openOrCreateDatabase("xid_menu", 0, null);
        // Exactly one row is expected after sign-in, holding the push token as xid_reid and the
        // role code "2" in xid_sgubun; the same role comes back further down as studentgubun 2.
        Cursor c = db.rawQuery("select xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(Arrays.asList("prof01", "pass01", "김교수", FirebaseInstanceId.getInstance().getToken(), "prof01", "2"),
                Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
        c.close();
        c = db.rawQuery("select xid_id,xid_name from covid_log", null);
        c.moveToFirst();
        assertEquals("prof01김교수", c.getString(0) + c.getString(1));
        c.close();

        // a later start in a new process: the form is skipped and the user restored
        Xidstory_main.xidid = Xidstory_main.xidpass = Xidstory_main.USER_ID = "";
        Xidstory_main.studentgubun = 0;
        xm = Robolectric.buildActivity(Xidstory_main.class).setup().get();
        assertEquals(View.GONE, xm.findViewById(R.id.loginform).getVisibility());
        assertEquals("prof01", Xidstory_main.xidid);
        assertEquals("pass01", Xidstory_main.xidpass);
        assertEquals("prof01", Xidstory_main.USER_ID);
        assertEquals(2, Xidstory_main.studentgubun);
        assertNotNull(Xidstory_main.myCookieStoremain);
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws InterruptedException {
        Xidstory_main xm = signInProfessor();
        ListView menu = xm.findViewById(R.id.menulist);
        Class<?>[] screens = {Bsangdam_main.class, CovidStart.class};
        // Rows 0 and 1 open Bsangdam_main and CovidStart, and every later row opens
        // MyOption_New_Sub with keys[i - 2] as its opgunun extra: row 2 passes autooff and row 7
        // passes sdalarm. A ninth menu row would reach keys[6] and throw
        // ArrayIndexOutOfBoundsException unless keys grows with it.
        String[] keys = {"autooff", "pushsound", "sortkey", "autosugang", "autotime", "sdalarm"};
        for (int i = 0; i < menu.getCount(); i++) {
            shadowOf(menu).performItemClick(i);
            Class<? extends Activity> type = i < 2 ? screens[i].asSubclass(Activity.class) : MyOption_New_Sub.class;
            final Activity screen = open(type);
            assertFalse(screen.isFinishing());
            if (screen instanceof Bsangdam_main) {
                // The counseling home's title may still be empty when the screen opens, so the
                // test waits for text rather than asserting at once.
                waitFor("the counseling home", () -> ((Bsangdam_main) screen).sdmaintitle1.getText().length() > 0);
            }
            if (i >= 2) assertEquals(keys[i - 2], screen.getIntent().getStringExtra("opgunun"));
        }
        // screens of the larger program that push messages open
        for (Class<? extends Activity> type : Arrays.asList(GNotice.class, classtab.class, hgrouptab.class, chsangstu.class)) {
            assertFalse(Robolectric.buildActivity(type).setup().get().isFinishing());
        }
    }

    @Test
    public void tokenRefreshReachesTheApp() {
        // startCommand runs onStartCommand, which calls onTokenRefresh; the app's override has to
        // copy the current token into Xidstory_main.did for the assertion to hold.
        Robolectric.buildService(CustomFirebaseInstanceIdService.class).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Xidstory_main.did);
    }

    @Test
    public void preferencesKeepTheLoginValuesAndFallBackToDefaults() {
        XidPreference pref = new XidPreference(app);
        // The fifth argument "1" is read back as the int studentgubun and the sixth as xiddeptnm;
        // resetting studentgubun to 0 first proves the value comes from the preferences.
        pref.put_main_value("stu01", "spass01", "박학생", "token", "1", "컴퓨터공학과", "", "");
        Xidstory_main.studentgubun = 0;
        pref.get_main_value();
        assertEquals("stu01", Xidstory_main.xidid);
        assertEquals(1, Xidstory_main.studentgubun);
        assertEquals("컴퓨터공학과", Xidstory_main.xiddeptnm);

        pref.put("count", 3);
        // The count is stored as an int, so asking with a String default gives the default back;
        // only a default of the matching type returns 3.
        assertEquals("fallback", pref.getValue("count", "fallback"));
        assertEquals(3, pref.getValue("count", 0));
        // no role stored: the values after it keep what they had
        pref.put(XidPreference.PREF_MAIN_VALUE_SGUBUN, "");
        pref.put(XidPreference.PREF_MAIN_VALUE_DEPTNAME, "경영학과");
        pref.get_main_value();
        assertEquals("컴퓨터공학과", Xidstory_main.xiddeptnm);

        // the saved session cookie is restored, and added with the client-type cookie
        pref.put_cookie("SDSESSION", "s1", "127.0.0.1", "/");
        pref.get_cookie();
        assertEquals("SDSESSION=s1", cookies(Xidstory_main.myCookieStoremain));
        pref.add_cookie();
        // The regex pins only the cookie names and that the client-type value is uppercase hex,
        // not what that value encodes.
        assertTrue(cookies(Xidstory_main.tempCookieStoremain).matches("SDSESSION=s1,xidstory_client_type=[0-9A-F]+"));
    }

    /**
     * Pairs are joined in sorted order, so the comparisons do not depend on the store's iteration
     * order; an empty store gives an empty string.
     */
    static String cookies(PersistentCookieStore store) {
        TreeSet<String> text = new TreeSet<>();
        for (Cookie c : store.getCookies()) text.add(c.getName() + "=" + c.getValue());
        return String.join(",", text);
    }

    @Test
    public void copyStreamCopiesEveryChunk() {
        byte[] data = new byte[2500];
        // Byte i holds i mod 256, so a dropped, repeated or reordered chunk shows up as a
        // mismatch.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.CopyStream(new ByteArrayInputStream(data), out);
        assertTrue(Arrays.equals(data, out.toByteArray()));
    }

    @Test
    public void requestCipherRoundTripsAndRejectsOtherText() throws Exception {
        kisa k = new kisa();
        String text = "{\"userid\":\"prof01\",\"usernm\":\"김교수\"}";
        String enc = k.sencrypt(text);
        // Encrypting the same text twice must give the same hex, so the cipher has no per-call
        // random part.
        assertEquals(enc, k.sencrypt(text));
        assertTrue(enc.matches("[0-9A-F]+"));
        assertEquals(text, k.sdecryptutf(enc));
        assertEquals(text, k.sdecrypt(enc));
        // Text that is not the cipher's hex, or hex missing its first two characters, must decrypt
        // to an empty string rather than throw.
        assertEquals("", k.sdecrypt("<html>error</html>"));
        assertEquals("", k.sdecrypt(enc.substring(2)));
        assertEquals("", k.sdecryptutf(""));
    }
}
