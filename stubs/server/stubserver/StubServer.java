package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velralix.velralix_abookn.kisa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the counseling server
 * (/bsangdam/), the main server (/main/), the building-entry server (/roll/), the questionnaire
 * data (/gate_data.json) and the consult room page (/room/). It listens on 127.0.0.1:18080, reads
 * its users, categories, subjects and questions from data.json beside it and keeps what the app
 * sends in memory. Requests and replies use the app's own request cipher (kisa).
 * Start it alone with: mvn -q test-compile exec:java
 */
public class StubServer {
    public static final int PORT = 18080;

    private final HttpServer http;
    private final JSONObject data;
    private final kisa cipher = new kisa();
    private final Map<String, String> sessions = new HashMap<>();
    private int nextConsult, nextResult;
    /** Stored consults, result rows, building entries and beacon attendances. */
    public final List<JSONObject> consults = new ArrayList<>();
    public final List<JSONObject> results = new ArrayList<>();
    public final List<JSONObject> entries = new ArrayList<>();
    public final List<JSONObject> beacons = new ArrayList<>();
    /** How many logins were asked for since the last reset. */
    public int logins;

    public StubServer() throws IOException, JSONException {
        data = new JSONObject(new String(readAll(StubServer.class.getResourceAsStream("data.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
        reset();
    }

    public static void main(String[] args) throws IOException, JSONException {
        new StubServer().start();
        System.out.println("stand-in server on http://127.0.0.1:" + PORT + "/");
    }

    public void start() {
        http.start();
    }

    /** Forgets every session and everything the app has sent. */
    public synchronized void reset() {
        sessions.clear();
        consults.clear();
        results.clear();
        entries.clear();
        beacons.clear();
        nextConsult = 1;
        nextResult = 1;
        logins = 0;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/bsangdam/")) {
                Map<String, String> form = form(body);
                JSONObject reply = counsel(path.substring("/bsangdam/".length()), request(form.get("ikey")), ex);
                send(ex, 200, cipher.sencrypt(reply.toString()));
            } else if (path.equals("/main/e_d_new/simple_chulseokbu_kind")) {
                send(ex, 200, cipher.sencrypt(attendance(request(form(body).get("key"))).toString()));
            } else if (path.equals("/main/nos/saveresearchresult")) {
                send(ex, 200, beacon(form(body)).toString());
            } else if (path.equals("/roll/e_p_new/en_m_building_in_out_ex")) {
                send(ex, 200, cipher.sencrypt(building(request(form(body).get("key"))).toString()));
            } else if (path.equals("/gate_data.json")) {
                send(ex, 200, data.getJSONObject("questionnaire").toString());
            } else if (path.startsWith("/room/")) {
                send(ex, 200, room(form(ex.getRequestURI().getRawQuery())));
            } else {
                send(ex, 404, "");
            }
        } catch (JSONException e) {
            send(ex, 400, "");
        }
    }

    // ---- counseling server ----

    private JSONObject counsel(String name, JSONObject req, HttpExchange ex) throws JSONException {
        if (name.equals("b_login")) {
            return login(req, ex);
        }
        if (name.equals("c_category_list") || name.equals("c_category_list_nosession")) {
            JSONArray list = new JSONArray();
            for (JSONObject c : each(data.getJSONArray("categories"))) {
                list.put(new JSONObject().put("category_gb", "consult").put("category_num", c.getString("num"))
                        .put("category_nm", c.getString("name")).put("category_ord", c.getString("ord"))
                        .put("category_higher", c.getString("higher")));
            }
            return base("Ok").put("result", list);
        }
        String me = sessionUser(ex);
        if (me == null) {
            return base("NoAuth");
        }
        if (req == null) {
            return base("ParamError");
        }
        switch (name) {
            case "c_consult_list": return consultList(req);
            case "c_open_consult": return openConsult(req);
            case "c_del_consult": {
                JSONObject c = consult(req.optInt("cc_num"));
                if (c == null || !contains(c.getJSONArray("counselors"), me)) return base("NoAuth");
                int ccNum = c.getInt("cc_num");
                consults.remove(c);
                results.removeIf(r -> r.optInt("cc_num") == ccNum);
                return base("Ok");
            }
            case "c_add_streaming_cd": {
                JSONObject c = consult(req.optInt("cc_num"));
                if (c == null || !member(c, me)) return base("NoAuth");
                c.put("streaming_cd", req.getString("streaming_cd"));
                return base("Ok");
            }
            case "c_result_list": {
                JSONObject c = consult(req.optInt("cc_num"));
                if (c == null || !member(c, me)) return base("NoAuth");
                return base("Ok").put("result", resultRows(c.getInt("cc_num")));
            }
            case "c_add_result_list":
            case "c_add_result": {
                JSONObject c = consult(req.optInt("cc_num"));
                if (c == null || !member(c, me)) return base("NoAuth");
                JSONArray items = name.equals("c_add_result") ? new JSONArray().put(req) : req.getJSONArray("param_arr");
                for (JSONObject item : each(items)) {
                    saveResult(c, me, item);
                }
                return base("Ok").put("result", resultRows(c.getInt("cc_num")));
            }
            case "c_search_user": return searchUser(req.optString("user").trim());
            case "e_a_dept_grade_status": return deptGradeStatus(me);
            case "e_a_student_list": return studentList(me, req);
            default: return base("NotFound");
        }
    }

    private JSONObject login(JSONObject req, HttpExchange ex) throws JSONException {
        logins++;
        JSONObject user = req == null ? null : user(req.optString("userid"));
        if (user == null || !user.getString("pw").equals(req.optString("usernm"))) {
            return base("LoginFail");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.getString("id"));
        ex.getResponseHeaders().add("Set-Cookie", "SDSESSION=" + session + "; Path=/");
        int advised = advised(user.getString("id"), null).size();
        JSONArray hk = new JSONArray();
        for (JSONObject h : each(data.getJSONArray("hk_list"))) {
            hk.put(new JSONObject(h.toString()).put("jido_cnt", String.valueOf(advised))
                    .put("bojik_check", user.has("head_of") ? user.getString("dept") : JSONObject.NULL));
        }
        return base("OK").put("user", new JSONObject().put("userid", user.getString("id")).put("usernm", user.getString("name")))
                .put("result", new JSONObject().put("HK_list", hk));
    }

    private JSONObject consultList(JSONObject req) throws JSONException {
        String who = req.optString("user_id"), gubun = req.optString("gubun"), now = now();
        String from = req.optString("s_date"), to = req.optString("e_date");
        JSONArray list = new JSONArray();
        for (JSONObject c : consults) {
            String sd = c.getString("c_sd");
            boolean ended = c.getString("c_ed").compareTo(now) <= 0;
            if (!member(c, who) || sd.compareTo(from) < 0 || sd.compareTo(to) > 0) continue;
            if ((gubun.equals("RESERVED") && !ended) || (gubun.equals("COMPLETE") && ended)) {
                list.put(consultJson(c).put("consult_result", resultRows(c.getInt("cc_num"))));
            }
        }
        return base("Ok").put("result", list);
    }

    private JSONObject openConsult(JSONObject req) throws JSONException {
        String sd = req.optString("s_date"), ed = req.optString("e_date");
        JSONArray counselors = strings(req.optJSONArray("counselor_id")), clients = strings(req.optJSONArray("client_id"));
        JSONArray categories = strings(req.optJSONArray("category"));
        if (sd.length() != 14 || ed.compareTo(sd) <= 0 || counselors.length() == 0 || clients.length() == 0 || categories.length() == 0) {
            return base("ParamError");
        }
        for (JSONArray ids : new JSONArray[]{counselors, clients}) {
            for (int i = 0; i < ids.length(); i++) if (user(ids.getString(i)) == null) return base("ParamError");
        }
        for (int i = 0; i < categories.length(); i++) if (category(categories.getString(i)) == null) return base("ParamError");
        for (JSONObject c : consults) {
            boolean shared = false;
            for (JSONArray ids : new JSONArray[]{counselors, clients}) {
                for (int i = 0; i < ids.length(); i++) shared |= member(c, ids.getString(i));
            }
            if (shared && sd.compareTo(c.getString("c_ed")) < 0 && c.getString("c_sd").compareTo(ed) < 0) {
                JSONObject exist = base("Exist");
                exist.getJSONObject("base").put("msg_str", "Already Exist");
                return exist;
            }
        }
        JSONObject c = new JSONObject().put("cc_num", nextConsult++).put("categories", categories)
                .put("counselors", counselors).put("clients", clients).put("c_sd", sd).put("c_ed", ed)
                .put("entered", new JSONObject());
        consults.add(c);
        String names = "";
        for (int i = 0; i < categories.length(); i++) {
            names += (names.isEmpty() ? "" : ",") + category(categories.getString(i)).getString("name");
        }
        return base("Ok").put("result", new JSONObject().put("cc_num", c.getInt("cc_num"))
                .put("category_nums", categories).put("c_sd", sd).put("c_ed", ed)
                .put("r_sd", JSONObject.NULL).put("r_ed", JSONObject.NULL).put("etc_1", names));
    }

    private JSONObject consultJson(JSONObject c) throws JSONException {
        JSONArray cs = new JSONArray(), ct = new JSONArray();
        for (int i = 0; i < c.getJSONArray("counselors").length(); i++) {
            String id = c.getJSONArray("counselors").getString(i);
            cs.put(new JSONObject().put("cs_id", id).put("cs_nm", user(id).getString("name")));
        }
        for (int i = 0; i < c.getJSONArray("clients").length(); i++) {
            String id = c.getJSONArray("clients").getString(i);
            ct.put(new JSONObject().put("ct_id", id).put("ct_nm", user(id).getString("name")));
        }
        return new JSONObject().put("cc_num", c.getInt("cc_num")).put("streaming_cd", c.opt("streaming_cd") == null ? JSONObject.NULL : c.get("streaming_cd"))
                .put("category_nums", c.getJSONArray("categories")).put("c_sd", c.getString("c_sd")).put("c_ed", c.getString("c_ed"))
                .put("r_sd", c.opt("r_sd") == null ? JSONObject.NULL : c.get("r_sd")).put("r_ed", c.opt("r_ed") == null ? JSONObject.NULL : c.get("r_ed"))
                .put("counselor_inf", cs).put("client_inf", ct);
    }

    private void saveResult(JSONObject c, String me, JSONObject item) throws JSONException {
        String ccr = item.optString("ccr_num", "0"), now = now();
        JSONObject row = null;
        for (JSONObject r : results) {
            if (r.getString("ccr_num").equals(ccr) && r.getString("writer_id").equals(me)) row = r;
        }
        if (row == null) {
            String target = item.optString("target_id", "0"), gb = item.optString("r_gb");
            int ord = 1;
            for (JSONObject r : results) {
                if (r.optInt("cc_num") == c.getInt("cc_num") && r.getString("writer_id").equals(me)
                        && r.getString("target_id").equals(target) && r.getString("r_gb").equals(gb)) ord++;
            }
            row = new JSONObject().put("ccr_num", String.valueOf(nextResult++)).put("cc_num", String.valueOf(c.getInt("cc_num")))
                    .put("writer_gb", contains(c.getJSONArray("counselors"), me) ? "counselor" : "client")
                    .put("writer_id", me).put("writer_nm", user(me).getString("name")).put("target_id", target)
                    .put("target_nm", user(target) == null ? "" : user(target).getString("name")).put("r_gb", gb)
                    .put("r_ord", String.valueOf(ord)).put("r_i_time", now).put("etc_1", "").put("etc_2", "").put("etc_3", "");
            results.add(row);
        }
        row.put("consult_r", item.optString("consult_r")).put("r_target_open_yn", item.optString("r_target_open_yn", "N"))
                .put("r_open_yn", item.optString("r_open_yn", "N")).put("r_adm_open_yn", item.optString("r_adm_open_yn", "N"))
                .put("r_u_time", now);
    }

    private JSONArray resultRows(int ccNum) {
        JSONArray rows = new JSONArray();
        for (JSONObject r : results) if (r.optInt("cc_num") == ccNum) rows.put(r);
        return rows;
    }

    private JSONObject searchUser(String text) throws JSONException {
        if (text.isEmpty()) return base("ParamError");
        JSONArray list = new JSONArray();
        int n = 0;
        for (JSONObject u : each(data.getJSONArray("users"))) {
            n++;
            if (!u.getString("id").contains(text) && !u.getString("name").contains(text)) continue;
            JSONObject campus = data.getJSONObject("campus");
            list.put(new JSONObject().put("cu_num", String.valueOf(n)).put("c_id", u.getString("id")).put("c_nm", u.getString("name"))
                    .put("u_gb", u.getString("gb").equals("student") ? "학생" : "교수").put("u_grd", u.optString("grade"))
                    .put("u_status", u.optString("status")).put("u_dept1", campus.getString("U_CAMPUS_C")).put("u_dept1_nm", campus.getString("U_CAMPUS"))
                    .put("u_dept2", campus.getString("U_DAEHAK_C")).put("u_dept2_nm", campus.getString("U_DAEHAK"))
                    .put("u_dept3", u.getString("dept_c")).put("u_dept3_nm", u.getString("dept")).put("u_dept4", "").put("u_dept4_nm", "")
                    .put("etc_1", "").put("etc_2", "").put("valid_yn", "Y").put("sync_yn", "N"));
        }
        return base("Ok").put("result", list);
    }

    /** Students the user advises, or with dept given, that department's students when the user heads it. */
    private List<JSONObject> advised(String me, String dept) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONObject head = user(me);
        for (JSONObject u : each(data.getJSONArray("users"))) {
            if (!u.getString("gb").equals("student")) continue;
            boolean mine = u.optString("advisor").equals(me);
            if (dept == null ? mine : u.getString("dept_c").equals(dept) && (mine || dept.equals(head.optString("head_of")))) list.add(u);
        }
        return list;
    }

    private JSONObject deptGradeStatus(String me) throws JSONException {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        List<JSONObject> seen = new ArrayList<>(advised(me, null));
        if (user(me).has("head_of")) seen.addAll(advised(me, user(me).getString("head_of")));
        for (JSONObject u : seen) {
            rows.put(u.getString("dept_c") + u.getString("status_c") + u.getString("grade"), studentRow(u, new JSONObject()));
        }
        return base("OK").put("result", new JSONArray(rows.values()));
    }

    private JSONObject studentList(String me, JSONObject req) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject u : advised(me, req.has("dept") ? req.getString("dept") : null)) {
            if (u.getString("grade").equals(req.optString("grd")) && u.getString("status_c").equals(req.optString("status_c"))) {
                JSONObject row = studentRow(u, new JSONObject());
                for (String key : new String[]{"EU_NUM", "U_CHG_DATE", "U_BOJIK", "U_BIRTH", "U_PH", "U_EM", "U_SEX", "U_SEX_C", "U_NA", "U_NA_C",
                        "U_PT", "U_SS", "U_SG_CNT", "U_PRE_CHULMI_CNT", "U_CHULMI_CNT", "U_ETC_1", "U_ETC_2", "U_ETC_3", "U_ETC_4", "U_ETC_5", "E_U_I_T"}) {
                    row.put(key, "");
                }
                String advisor = u.optString("advisor");
                list.put(row.put("U_NM", u.getString("name")).put("M_ID", u.getString("id")).put("U_JIDO", advisor)
                        .put("JIDO_NAME", user(advisor) == null ? "" : user(advisor).getString("name")));
            }
        }
        return base("OK").put("result", list);
    }

    private JSONObject studentRow(JSONObject u, JSONObject row) throws JSONException {
        JSONObject campus = data.getJSONObject("campus"), hk = data.getJSONArray("hk_list").getJSONObject(data.getJSONArray("hk_list").length() - 1);
        for (String key : new String[]{"U_CAMPUS", "U_CAMPUS_C", "U_DAEHAK", "U_DAEHAK_C"}) row.put(key, campus.getString(key));
        return row.put("HK_Y", hk.getString("HK_Y")).put("HK_S", hk.getString("HK_S"))
                .put("U_DEPT", u.getString("dept")).put("U_DEPT_C", u.getString("dept_c")).put("U_MAJOR", u.getString("dept")).put("U_MAJOR_C", u.getString("dept_c"))
                .put("U_GB", "학부").put("U_GB_C", "UG").put("U_STATUS", u.getString("status")).put("U_STATUS_C", u.getString("status_c"))
                .put("U_GRD", u.getString("grade")).put("U_CLS", "A").put("U_JIK", "학생").put("U_JIK_C", "S").put("U_DN", "주간");
    }

    // ---- main and building-entry servers ----

    private JSONObject attendance(JSONObject req) throws JSONException {
        if (req == null) return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "ParamError"));
        JSONArray codes = req.getJSONArray("dridList"), list = new JSONArray();
        for (JSONObject s : each(data.getJSONArray("subjects"))) {
            if (!contains(codes, s.getString("scode"))) continue;
            for (JSONObject a : each(s.getJSONArray("students"))) {
                JSONObject u = user(a.getString("id"));
                int total = 0;
                for (String k : new String[]{"attend", "late", "early", "gong", "none", "absent"}) total += a.getInt(k);
                list.put(new JSONObject().put("SUGANG_STUDENT_NAME", u.getString("name")).put("SUGANG_STUDENT_ID", u.getString("id"))
                        .put("SUGANG_DEPARTMENT_NAME", u.getString("dept")).put("SUGANG_DEPARTMENT_CODE", u.getString("dept_c"))
                        .put("HAK", u.getString("grade")).put("ATTEND", a.getString("attend")).put("LATE", a.getString("late"))
                        .put("EARLY", a.getString("early")).put("GONG", a.getString("gong")).put("NONE", a.getString("none"))
                        .put("ABSENT", a.getString("absent")).put("T_COUNT", String.valueOf(total)));
            }
        }
        return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "Ok")).put("result", list);
    }

    /** nos_param2 is "NEWBEACON-" + cipher(user + "-" + time) + "-" + nos_param1. */
    private JSONObject beacon(Map<String, String> form) throws JSONException {
        String week = form.getOrDefault("nos_param1", ""), p = form.getOrDefault("nos_param2", "");
        String prefix = "NEWBEACON-", suffix = "-" + week;
        String plain = p.startsWith(prefix) && p.endsWith(suffix) && !week.isEmpty()
                ? decrypt(p.substring(prefix.length(), p.length() - suffix.length())) : "";
        int dash = plain.lastIndexOf('-');
        if (dash <= 0) return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "ParamError"));
        beacons.add(new JSONObject().put("user_id", plain.substring(0, dash)).put("time", plain.substring(dash + 1)).put("weekinfonum", week));
        return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "Ok"));
    }

    private JSONObject building(JSONObject req) throws JSONException {
        if (req == null || req.optString("b_cd").isEmpty() || !req.optString("in_out").matches("IN|OUT")) {
            return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "ParamError"));
        }
        entries.add(new JSONObject(req.toString()).put("time", now()));
        return new JSONObject().put("xidedu", new JSONObject().put("xmsg", "Ok"));
    }

    /**
     * The consult room page. Loading it records the user's entry; once a counselor and a client
     * have each entered, r_sd is the first entry and r_ed the latest.
     */
    private String room(Map<String, String> query) throws JSONException {
        String roomId = query.getOrDefault("roomId", ""), userId = query.getOrDefault("userId", "");
        JSONObject found = null;
        for (JSONObject c : consults) {
            if (roomId.equals(c.optString("streaming_cd")) || roomId.startsWith(c.getInt("cc_num") + "-")) found = c;
        }
        if (found == null || !member(found, userId)) return "<html><body>no such consult room</body></html>";
        String now = now();
        JSONObject entered = found.getJSONObject("entered");
        if (!entered.has(userId)) entered.put(userId, now);
        boolean counselor = false, client = false;
        String first = now;
        for (String id : keys(entered)) {
            counselor |= contains(found.getJSONArray("counselors"), id);
            client |= contains(found.getJSONArray("clients"), id);
            if (entered.getString(id).compareTo(first) < 0) first = entered.getString(id);
        }
        if (counselor && client) found.put("r_sd", first).put("r_ed", now);
        return "<html><body>consult room " + found.getInt("cc_num") + "</body></html>";
    }

    // ---- helpers ----

    private JSONObject base(String msg) throws JSONException {
        return new JSONObject().put("base", new JSONObject().put("msg", msg).put("msg_str", ""));
    }

    private String sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String line : cookies) {
            for (String part : line.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SDSESSION") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private JSONObject request(String encrypted) {
        try {
            return new JSONObject(decrypt(encrypted));
        } catch (JSONException e) {
            return null;
        }
    }

    private String decrypt(String text) {
        try {
            return cipher.sdecryptutf(text == null ? "" : text);
        } catch (IOException e) {
            return "";
        }
    }

    private JSONObject user(String id) throws JSONException {
        for (JSONObject u : each(data.getJSONArray("users"))) if (u.getString("id").equals(id)) return u;
        return null;
    }

    private JSONObject category(String num) throws JSONException {
        for (JSONObject c : each(data.getJSONArray("categories"))) if (c.getString("num").equals(num)) return c;
        return null;
    }

    private JSONObject consult(int ccNum) throws JSONException {
        for (JSONObject c : consults) if (c.getInt("cc_num") == ccNum) return c;
        return null;
    }

    private boolean member(JSONObject c, String id) throws JSONException {
        return contains(c.getJSONArray("counselors"), id) || contains(c.getJSONArray("clients"), id);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (array.getString(i).equals(value)) return true;
        return false;
    }

    private static JSONArray strings(JSONArray array) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; array != null && i < array.length(); i++) out.put(array.getString(i));
        return out;
    }

    private static List<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        o.keys().forEachRemaining(list::add);
        return list;
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (body == null || body.isEmpty()) return map;
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
