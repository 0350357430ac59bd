/*
 * Wraps one private SharedPreferences file named by PREF_NAME, offering typed single-value reads
 * and writes plus two fixed groups of strings: the main user values and the parts of one cookie.
 * put_main_value and put_cookie store those groups. get_main_value copies the stored values into
 * static fields of Xidstory_main. get_cookie and add_cookie rebuild a BasicClientCookie from the
 * stored parts and add it to a new PersistentCookieStore held in Xidstory_main. add_cookie also
 * reads Xidstory_main.studentgubun and xidid, so those should be assigned first, for example by
 * get_main_value, for the extra cookie to carry them.
 */
package com.velralix.velralix_abookn;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.PersistentCookieStore;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

public class XidPreference {
	
	/**
	 * Static, so every constructor call replaces the context for all instances; calling a method
	 * before any construction fails on null, because getSharedPreferences runs outside the try
	 * blocks.
	 */
	static Context mContext = null;
	/**
	 * Keys for the cookie parts written together by put_cookie and read back by get_cookie and
	 * add_cookie.
	 */
	public final static String PREF_USER_AGREEMENT_COOKIE_NAME="PREF_USER_AGREEMENT_COOKIE_NAME"; 
    public final static String PREF_USER_AGREEMENT_COOKIE_VALUE="PREF_USER_AGREEMENT_COOKIE_VALUE";
    public final static String PREF_USER_AGREEMENT_COOKIE_DOMAIN="PREF_USER_AGREEMENT_COOKIE_DOMAIN";
    public final static String PREF_USER_AGREEMENT_COOKIE_PATH="PREF_USER_AGREEMENT_COOKIE_PATH";
    /**
     * Keys for the main values written by put_main_value and copied out by get_main_value.
     */
    public final static String PREF_MAIN_VALUE_ID="PREF_MAIN_VALUE_ID";
    public final static String PREF_MAIN_VALUE_PASS="PREF_MAIN_VALUE_PASS";
    public final static String PREF_MAIN_VALUE_NAME="PREF_MAIN_VALUE_NAME";
    public final static String PREF_MAIN_VALUE_REID="PREF_MAIN_VALUE_REID";
    public final static String PREF_MAIN_VALUE_SGUBUN="PREF_MAIN_VALUE_SGUBUN";
    public final static String PREF_MAIN_VALUE_HYEAR="PREF_MAIN_VALUE_HYEAR";
    public final static String PREF_MAIN_VALUE_HSEMESTER="PREF_MAIN_VALUE_HSEMESTER";
    public final static String PREF_MAIN_VALUE_DEPTNAME="PREF_MAIN_VALUE_DEPTNAME";
    public final static String PREF_MAIN_VALUE_MACID="PREF_MAIN_VALUE_MACID";
    public final static String PREF_MAIN_VALUE_MACNAME="PREF_MAIN_VALUE_MACNAME";
    
	private final String PREF_NAME = "com.velralix.velralix_abookn";

	public XidPreference(Context context){
		mContext = context;
	}

	/**
	 * Each put opens the preferences and commits one entry; commit writes before returning.
	 */
	public void put(String key, String value) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(key, value);
		editor.commit();
	}

	public void put(String key, boolean value) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void put(String key, int value) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Each getValue overload returns dftValue when the key is absent, and also when the stored
	 * entry has another type, since the resulting ClassCastException is caught.
	 */
	public String getValue(String key, String dftValue) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		try {
			return pref.getString(key, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}

	public int getValue(String key, int dftValue) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		try {
			return pref.getInt(key, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}

	public boolean getValue(String key, boolean dftValue) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		try {
			return pref.getBoolean(key, dftValue);
		} catch (Exception e) {
			return dftValue;
		}
	}
	/**
	 * All eight strings go through one editor and one commit, so they are written together.
	 */
	public void put_main_value(String id,String pass,String name,String reid,String sgubun,String dept_name,String mac_id,String mac_name)
	{

		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(PREF_MAIN_VALUE_ID,id);
		editor.putString(PREF_MAIN_VALUE_PASS,pass);
		editor.putString(PREF_MAIN_VALUE_NAME,name);
		editor.putString(PREF_MAIN_VALUE_REID, reid);
		editor.putString(PREF_MAIN_VALUE_SGUBUN, sgubun);
		editor.putString(PREF_MAIN_VALUE_DEPTNAME, dept_name);
		editor.putString(PREF_MAIN_VALUE_MACID, mac_id);
		editor.putString(PREF_MAIN_VALUE_MACNAME, mac_name);
		editor.commit();
	}
	
	public void get_main_value()
	{
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		try {
			Xidstory_main.xidid=pref.getString(PREF_MAIN_VALUE_ID, "");
			Xidstory_main.xidpass=pref.getString(PREF_MAIN_VALUE_PASS, "");
			Xidstory_main.xidname=pref.getString(PREF_MAIN_VALUE_NAME, "");
			Xidstory_main.did=pref.getString(PREF_MAIN_VALUE_REID, "");
			// SGUBUN is stored as a string and parsed here; if it is missing, parseInt receives ""
			// and throws, so the department and mac fields below are not assigned, while the four
			// fields above keep their new values.
			Xidstory_main.studentgubun=Integer.parseInt(pref.getString(PREF_MAIN_VALUE_SGUBUN, ""));
			Xidstory_main.xiddeptnm=pref.getString(PREF_MAIN_VALUE_DEPTNAME, "");
			Xidstory_main.mac_id=pref.getString(PREF_MAIN_VALUE_MACID, "");
			Xidstory_main.mac_name=pref.getString(PREF_MAIN_VALUE_MACNAME, "");
		} catch (Exception e) {
		}

	}
	public void put_cookie(String name, String value, String domain, String path) {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(PREF_USER_AGREEMENT_COOKIE_NAME,name);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_VALUE,value);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_DOMAIN, domain);
		editor.putString(PREF_USER_AGREEMENT_COOKIE_PATH, path);
		editor.commit();
	}
	public void get_cookie()
	{
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		try {
			// A missing stored part becomes an empty string, not null, in the rebuilt cookie.
			BasicClientCookie newCookie = new BasicClientCookie(pref.getString(PREF_USER_AGREEMENT_COOKIE_NAME, ""),pref.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));  
		    newCookie.setValue(pref.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));  
		    newCookie.setDomain(pref.getString(PREF_USER_AGREEMENT_COOKIE_DOMAIN, ""));  
		    // Version 0 selects the original Netscape-style cookie format.
		    newCookie.setVersion(0);  
		    newCookie.setPath(pref.getString(PREF_USER_AGREEMENT_COOKIE_PATH, ""));
		    // Each call creates a fresh store for the context and assigns it to the shared static
		    // field before adding the cookie.
		    Xidstory_main.myCookieStoremain=new PersistentCookieStore(mContext);
		    Xidstory_main.myCookieStoremain.addCookie(newCookie);
		} catch (Exception e) {
		}
	}
	public void add_cookie() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		try {
			BasicClientCookie newCookie = new BasicClientCookie(pref.getString(PREF_USER_AGREEMENT_COOKIE_NAME, ""),pref.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));  
		    newCookie.setValue(pref.getString(PREF_USER_AGREEMENT_COOKIE_VALUE, ""));  
		    newCookie.setDomain(pref.getString(PREF_USER_AGREEMENT_COOKIE_DOMAIN, ""));  
		    newCookie.setVersion(0);  
		    newCookie.setPath(pref.getString(PREF_USER_AGREEMENT_COOKIE_PATH, ""));
		    Xidstory_main.tempCookieStoremain=new PersistentCookieStore(mContext);
		    Xidstory_main.tempCookieStoremain.addCookie(newCookie);
		    long now = System.currentTimeMillis();
			Date date = new Date(now);
			// Formats the current time as 14 digits, year first, with the Korean locale.
			SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
			String strCurDate=CurDateFormat.format(date);
			
			int curcnt=strCurDate.length();
			String cur1="";
			
			// reverse the timestamp string
			while (curcnt>0){
				// Appends characters from last to first, so "0123" would end as "3210"; for the
				// 14-digit timestamp the loop runs 14 times.
				cur1=cur1+strCurDate.substring(curcnt-1,curcnt);
				curcnt-=1;
			}
			String student="";
			// Only studentgubun 1 gives STUDENT; every other value gives PROFFESOR.
			if(Xidstory_main.studentgubun==1)	student="STUDENT";
			else	student="PROFFESOR";
			String text="";
			// Five comma-separated fields: the reversed timestamp, xidid, sitename, the role word
			// and the plain timestamp; a null field appears as "null" through string
			// concatenation.
			text=cur1+","+Xidstory_main.xidid+","+Xidstory_main.sitename+","+student+","+strCurDate;
			kisa krypt = new kisa();

			// sencrypt runs twice on the same text, once for the constructor and once for
			// setValue; this second cookie reuses the stored domain and path, so it is sent
			// wherever the first one is.
			BasicClientCookie newCookie1 = new BasicClientCookie("xidstory_client_type", krypt.sencrypt(text));  
		    newCookie1.setValue(krypt.sencrypt(text));  
		    newCookie1.setDomain(pref.getString(PREF_USER_AGREEMENT_COOKIE_DOMAIN, ""));  
		    newCookie1.setVersion(0);  
		    newCookie1.setPath(pref.getString(PREF_USER_AGREEMENT_COOKIE_PATH, ""));
		    // Both cookies end up in the same tempCookieStoremain, and myCookieStoremain is not
		    // touched here.
		    Xidstory_main.tempCookieStoremain.addCookie(newCookie1);
		} catch (Exception e) {
		}
	}
}
