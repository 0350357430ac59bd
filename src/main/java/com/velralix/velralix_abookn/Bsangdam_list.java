/*
 * Shows a user's counseling sessions in one of three modes (reservations, results, or sessions to
 * create), chosen by the "gubun" extra the Activity is started with. getconsultlist posts an
 * encoded JSON request, and its success handler rebuilds a per-kind SQLite table sdlist<suffix> in
 * the xid_menu database from the reply. It then calls listshow, which queries that table with the
 * current filter and binds the rows to the ListView through FeedAdapter. The filter dialog stages
 * choices in ft* fields, and only its OK button copies them into the static chk* fields and
 * requeries. Item taps open a result screen or a cancel dialog that calls delsd. onResume calls
 * sdlogin when the shared session fields are blank, and a successful login fetches the list again.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bsangdam_list extends Activity {
	
	/**
	 * Held statically together with m_orders and m_adapter, so the latest list stays reachable
	 * from static context between calls to listshow.
	 */
	static ListView mylistview;
	TextView maintext,subtextnew0,subtextnew1,subtext1,subtext2,subtext3,
					resetbtn;
	ImageButton backbutton;
	Button homebutton2,okbutton;

	Toast t;
	SQLiteDatabase db;
	
	/**
	 * Rebuilt from scratch by each listshow call and handed to a new FeedAdapter. Item clicks read
	 * their Feed back from m_adapter by position.
	 */
	static ArrayList<Feed> m_orders;
	static FeedAdapter m_adapter;
	
	
	final int DEFAULT_PROGRESS_BAR = 1;
    ProgressDialog dlgProgress;

    String menugubun, table_subnm; 
    int gubun;
	
	/**
	 * Filter state applied by listshow: chkct is a category code ("" means any), chknm is a
	 * name/id substring, chkrsv and chkrst are state filters, and chkda picks the sort (1 oldest
	 * first, otherwise newest first). Because these are static they would carry over between
	 * screens, so onCreate resets them.
	 */
	static String chkct="";
	static String chknm="";
	static int chkrsv=0, chkrst=0;
	static int chkda=1;
	
	/**
	 * Every request body goes through shinc.sencrypt before it is sent as the ikey parameter, and
	 * every reply body goes through shinc.sdecrypt (sdecryptutf for login) before JSON parsing.
	 */
	kisa shinc; 
	
		
	private AdapterView.OnItemClickListener itemClickListener 
					= new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			
			// Guards taps that arrive before any list has been bound by listshow.
			if (m_adapter==null)
				return;
			
			final Feed ent = m_adapter.getItem(position);
			
			// Results mode: the state value was computed at fetch time. "2" marks a session with
			// no recorded real start or end, and such a session cannot open the result screen.
			if (menugubun.equals("2")) {
								
				if (ent.getState().equals("2")) {
					toastshow("상담이 정상적으로 진행되지 않아 결과를 조회할 수 없습니다.");
				} else {
					Intent intent = new Intent(getApplicationContext(), Bsangdam_rst.class);
					intent.putExtra("cnum",ent.getCnum());
					intent.putExtra("state",ent.getState());
					startActivity(intent);
				}
			}
			
			// csinfo is the comma-joined counselor ID list. Only a user whose ID is one of its
			// entries is offered cancellation.
			if (menugubun.equals("1") && Arrays.asList(ent.getCsinfo().split(",")).contains(Bsangdam_main.sdid)) {
				AlertDialog.Builder alt_bld = new AlertDialog.Builder(Bsangdam_list.this);
	        	
				alt_bld.setTitle("상담 예약 취소");
				// Builds the prompt from the fixed-width stored fields, e.g. starttime "093000"
				// and endtime "103000" become "09:30~10:30", and the yyyyMMdd date becomes
				// yyyy.MM.dd.
				alt_bld.setMessage("[" + ent.getCatenm() + "] " + ent.getSname()
							+ " " + ent.getDate().substring(0,4) + "." + ent.getDate().substring(4,6) + "." + ent.getDate().substring(6) + " "
							+ ent.getStarttime().substring(0,2) + ":" + ent.getStarttime().substring(2,4)				
							+ "~" + ent.getEndtime().substring(0,2) + ":" + ent.getEndtime().substring(2,4)
							+ "\n선택한 상담을 취소하시겠습니까?");
				
				 alt_bld.setPositiveButton("상담 삭제", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			            dialog.cancel();
			            // cnum is parsed to int here and put back into the cc_num field by delsd.
			            // A non-numeric cnum would throw NumberFormatException on this click.
			            delsd(Integer.parseInt(ent.getCnum()));
			         }
			      });
				 
				 alt_bld.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			            dialog.cancel();
			         }
			      });
				 
				 alt_bld.show(); 

			}
			
		}
	};

    
	/**
	 * Builds the spinner dialog shown by showDialog(DEFAULT_PROGRESS_BAR). The callbacks call
	 * removeDialog after dismissing it, so the next showDialog builds a fresh one through this
	 * method instead of reusing a cached instance.
	 */
	protected Dialog onCreateDialog(int id) {
        
    	switch(id) {
        case DEFAULT_PROGRESS_BAR:
            dlgProgress = new ProgressDialog(this);
            dlgProgress.setMessage(getText(R.string.all_message3).toString());
            dlgProgress.setIndeterminate(true);
            dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlgProgress.setCancelable(true);
            return dlgProgress;
        default:
            return super.onCreateDialog(id);
        }
    }
	
	/**
	 * A single Toast is reused, so a new message replaces the one showing instead of
	 * queueing behind it.
	 */
	public void toastshow(String str) {
		
		if (t==null) {
			t = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		} else {
			t.setText(str);
		}	
		
		t.show();
		
	}

		
		@Override
		protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.sd_list);

		
			shinc = new kisa();	
			
			// Clears the static filter left by an earlier instance, so every opening of the screen
			// starts unfiltered and sorted oldest first.
			chknm="";
			chkct="";
			chkda=1;
			chkrsv=0;
			chkrst=0;
			
			maintext=(TextView) findViewById(R.id.maintext);
			subtextnew0=(TextView) findViewById(R.id.subtextnew0);
			subtextnew1=(TextView) findViewById(R.id.subtextnew1);
			subtext1=(TextView) findViewById(R.id.subtext1);
			subtext2=(TextView) findViewById(R.id.subtext2);
			subtext3=(TextView) findViewById(R.id.subtext3);

			backbutton=(ImageButton) findViewById(R.id.backbutton);
			backbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					finish();

				}
			});
			
			homebutton2=(Button) findViewById(R.id.homebutton2);
			homebutton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showFilter();
				}
			});

			
			// Built once per Activity and only shown and filled later by showFilter.
			filterdialog = new Dialog(this);
			filterdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			filterdialog.setContentView(R.layout.sd_filter);

			mylistview=(ListView) findViewById(R.id.mlist);
			mylistview.setOnItemClickListener(itemClickListener);
			mylistview.setSelection(0);
			
			
			filterchk=0;
			
			//////////////////////
			// 메인에서 가져온 값 
			//////////////////////
			
			gubun=0;
			menugubun="";
			
			// Without extras the Activity finishes, but execution still continues to the menugubun
			// checks below.
			Bundle extras = getIntent().getExtras();
			
			if (extras != null) {
				
				menugubun = extras.getString("gubun");
				
			} else {
				finish();
			}
			
			// Maps the menu string to the server list kind used by getconsultlist: "1" becomes 4
			// (RESERVED), "2" becomes 5 (COMPLETE), and "3" becomes 3 (OPEN). The filter button is
			// made visible only for "3".
			if (menugubun.equals("1")) {
				maintext.setText("상담 예약 확인");
				gubun=4;
			}
			
			if (menugubun.equals("2")) {
				maintext.setText("상담 결과");
				gubun=5;
			}
			
			// When Bsangdam_main.sdgubun is 1, gubun stays 0, so nothing is fetched and the list
			// stays empty.
			if (menugubun.equals("3") && Bsangdam_main.sdgubun!=1) {
				maintext.setText("상담 만들기");
				
				homebutton2.setVisibility(View.VISIBLE);
				
				gubun=3;
			}

			
			//////
			
			if (gubun!=0) {
				// This first fetch runs with whatever Bsangdam_main.sdid holds now. If onResume
				// then has to log in, the login success handler fetches again.
				getconsultlist(gubun);
			}
			

		}

	
		@Override
		protected void onResume() {
			
			super.onResume();
						
			// The session counts as missing when either id or name is empty or no cookie store
			// exists yet. Each network call in this class replaces that store.
			if (Bsangdam_main.sdid.equals("") || Bsangdam_main.sdnm.equals("") 
					|| Bsangdam_main.sangdamcookiestore ==null) {
				sdlogin();
			}

			// Redraws from the cached table without a network round trip and then clears the flag,
			// so a given filterchk value triggers at most one redraw.
			if (filterchk>0) {
				listshow(menugubun);
				filterchk=0;
			}
				
		}

		
		
		
		// 상담 리스트에서 조회
		public void getconsultlist(final int gubun) {
			// Fetches the list of one kind and replaces the local cache with it. The progress
			// dialog is shown first and is dismissed in both onSuccess and onFailure.
			String strsd="";
			
			showDialog(DEFAULT_PROGRESS_BAR);
			
			String url = getText(R.string.bsangdamurl).toString() + "c_consult_list";
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			
			JSONObject obj = new JSONObject();
			try{
				
				String str_gubun = "";
				
				Calendar cal = Calendar.getInstance();
				long mnow = System.currentTimeMillis();
				Date mReDate = new Date(mnow);
				SimpleDateFormat mFormat1 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
				SimpleDateFormat mFormat2 = new SimpleDateFormat("HHmmss",Locale.KOREA);
				cal.setTime(mReDate);
				
				String today = "",re_today = "";
								
				// Picks the date window. COMPLETE looks back six months up to today, and every
				// other kind runs from today to one month ahead. For example, COMPLETE sends
				// s_date as the day six months back plus "000000" and e_date as today plus
				// "235959".
				if (gubun==5) {
					
					re_today = mFormat1.format(cal.getTime());
					
					cal.add(Calendar.MONTH, -6);
					today = mFormat1.format(cal.getTime());
					
				} else {
					
					today= mFormat1.format(cal.getTime());
										
					cal.add(Calendar.MONTH, 1);
					re_today = mFormat1.format(cal.getTime());
					
				}
				
				// Kind 1 additionally sends apply_yn and a literal apply_ed pattern string. Kinds
				// 2 and 3 both map to OPEN.
				if (gubun==1) {
					str_gubun="BOOKABLE";
					obj.put("apply_yn","Y");
					obj.put("apply_ed","yyyyMMddHHmmss");
					
				}
				
				if (gubun==5) str_gubun="COMPLETE";
				
				if (gubun==4) str_gubun="RESERVED";
				
				if (gubun==3) str_gubun="OPEN";
				
				if (gubun==2) str_gubun="OPEN";
				
				// An unmapped kind sends an empty gubun string.
				obj.put("gubun", str_gubun);
				
				obj.put("user_id",Bsangdam_main.sdid);
				
				obj.put("s_date",today+"000000");
				obj.put("e_date",re_today+"235959");
				
				
				
			}catch(JSONException e){
				
				e.printStackTrace();
			}

			Log.e("jj",url);
			Log.e("jj",obj.toString());

			// If encoding throws, strsd stays "" and an empty ikey is posted.
			try {
				strsd = shinc.sencrypt(obj.toString());
			} catch (UnsupportedEncodingException e1) {

				e1.printStackTrace();
			}

			params.put("ikey", strsd);
			
			 try {
                  // Each call replaces the shared cookie store with a new PersistentCookieStore on
                  // the application context. This is the store onResume checks for null.
                  Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
				  client.setCookieStore(Bsangdam_main.sangdamcookiestore);
				  
			   } catch (Exception e) {
				  e.printStackTrace();
			   }
			                
             // Timeout is in milliseconds, so 25 seconds.
             client.setTimeout(25000);
             
             client.post(url, params, new AsyncHttpResponseHandler() {
            	  
            	  public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

            		   String strgetsd=""; 
            		   
         	  			if (binaryData!=null) {
         	  				try {
         	  					strgetsd=shinc.sdecrypt(new String(binaryData));
         	  				} catch (UnsupportedEncodingException e1) {
         	  					e1.printStackTrace();
         	  				}
         	  			}

         	  			// An empty reply shows the "c - " message, and then, because new
         	  			// JSONObject("") throws, the catch replaces the same Toast with the plain
         	  			// message.
         	  			if (strgetsd.equals("")) {
         	  				toastshow("c - " + getText(R.string.all_message1).toString());
         	  			}
         	  			         	  		
         	  			try {
      	  					Log.e("jj",strgetsd);

      	  					JSONObject json = new JSONObject(strgetsd);

      	  					// Any msg other than "Ok" leaves the old table and list untouched, but
      	  					// the progress dialog is still dismissed below.
      	  					if ((json.getJSONObject("base").getString("msg").toString()).equals("Ok")) {

      	  						JSONArray subj = json.getJSONArray("result");

      	  						SQLiteDatabase db = openOrCreateDatabase("xid_menu",MODE_PRIVATE,null);
      	  						
      	  						// The suffix names the cache table per kind, e.g. kind 5 uses
      	  						// sdlist_c and kind 4 uses sdlist_r. listshow and setCurrentState
      	  						// read this field, so they depend on a fetch having succeeded
      	  						// first.
      	  						table_subnm=" ";
      	  						
      	  						if (gubun==1) table_subnm="_b";
      	  						if (gubun==2) table_subnm="_o";
      	  						if (gubun==3) table_subnm="_w";
      	  						if (gubun==4) table_subnm="_r";
      	  						if (gubun==5) table_subnm="_c";
      	  						
      	  						String create =  "create table if not exists sdlist"+table_subnm+"(sun INTEGER PRIMARY KEY AUTOINCREMENT,"
      	  								+"cnum TEXT,"
      	  								+"stcd TEXT,"
      	  								+"cate TEXT,"
      	  								+"csinfo TEXT,"
      	  								+"csnm TEXT,"
      	  								+"ctinfo TEXT,"
      	  								+"ctnm TEXT,"
      	  								+"sdgubun TEXT,"
      	  								+"sid TEXT,"
      	  								+"sname TEXT,"
      	  								+"date TEXT,"
      	  								+"starttime TEXT,"
      	  								+"endtime TEXT,"
      	  								+"realst TEXT,"
      	  								+"realet TEXT,"
      	  								+"state TEXT);";

		  						// Dropping and recreating the table makes the cache hold exactly
		  						// the rows of this reply, with nothing left from earlier fetches.
		  						db.execSQL("drop table if exists sdlist"+table_subnm+";"); 
      	  						db.execSQL(create);

      	  						Log.e("jj","leng="+subj.length());
      	  						
      	  						
      	  						for(int i=0;i<subj.length();i++){

      	  							String stcate="", sc_num="";
      	  														
      	  							// category_nums arrives in a bracketed, comma-separated form.
      	  							// Quotes are stripped so the stored cate looks like [1,2],
      	  							// which is the shape the LIKE patterns in listshow and the
      	  							// bracket stripping in getCatenm expect.
      	  							sc_num=subj.getJSONObject(i).getString("cc_num");
      	  							stcate=subj.getJSONObject(i).getString("category_nums").replace("\"", "");
      	  							
      	  							String st_date="", st_time="",re_time="",r_st_time="",r_re_time="";
      	  							
           	                    	// c_sd and c_ed are split at the eighth character: a 14-digit
           	                    	// value gives the yyyyMMdd day and the 6-digit HHmmss time.
           	                    	// Only the start supplies the date, and a JSON null becomes
           	                    	// "".
           	                    	st_date = subj.getJSONObject(i).isNull("c_sd") ? "" :
           	                    						subj.getJSONObject(i).getString("c_sd").substring(0,8);
           	                    	
           	                    	st_time = subj.getJSONObject(i).isNull("c_sd") ? "" :
           	                    						subj.getJSONObject(i).getString("c_sd").substring(8);
           	                    	
           	                    	re_time = subj.getJSONObject(i).isNull("c_ed") ? "" :
           	                    						subj.getJSONObject(i).getString("c_ed").substring(8);
           	                    	
           	                    	r_st_time = subj.getJSONObject(i).isNull("r_sd") ? "" : 
           	                    						subj.getJSONObject(i).getString("r_sd").substring(8);
           	                    	
           	                    	r_re_time = subj.getJSONObject(i).isNull("r_ed") ? "" : 
           	                    						subj.getJSONObject(i).getString("r_ed").substring(8);
           	                    	
      	  							JSONArray csinarr = subj.getJSONObject(i).getJSONArray("counselor_inf");
      	  							JSONArray ctinarr = subj.getJSONObject(i).getJSONArray("client_inf");

      	  							// sdgubun 값 (counselor/client)
      	  							String strcsinfnm="", strcsnm="", fnm="", ftstate="0";
      	  							String strctinfnm="", strcnm="", strsid="", strsname="";
      	  							
      	  							// Collects counselor ids and names as comma-joined lists, and
      	  							// tags the row "counselor" if the current user is among them.
      	  							for (int j=0; j<csinarr.length(); j++) {
      	  								if (Bsangdam_main.sdid.equals(csinarr.getJSONObject(j).getString("cs_id"))) {
      	  									fnm="counselor";
      	  								}
      	  								strcsinfnm = strcsinfnm + ((strcsinfnm.length()==0)?"":",")
      	  														+ csinarr.getJSONObject(j).getString("cs_id");
      	  								strcsnm = strcsnm + ((strcsnm.length()==0)?"":",")
													+ csinarr.getJSONObject(j).getString("cs_nm");
      	  							}

      	  							// The client scan runs second, so a user who appears on both
      	  							// sides ends up tagged "client".
      	  							for (int j=0; j<ctinarr.length(); j++) {
      	  								if (Bsangdam_main.sdid.equals(ctinarr.getJSONObject(j).getString("ct_id"))) {
      	  									fnm="client";
      	  								}
      	  								strctinfnm = strctinfnm + ((strctinfnm.length()==0)?"":",")
      	  														+ ctinarr.getJSONObject(j).getString("ct_id");
      	  								strcnm = strcnm + ((strcnm.length()==0)?"":",")
													+ ctinarr.getJSONObject(j).getString("ct_nm");
      	  							}
      	  							

      	  							// 상대방 정보를 sid/sname 으로 저장
      	  							if (fnm.equals("counselor")) {
      	  								// sid and sname always hold the other party. A counselor
      	  								// sees the clients, and anyone else, including a user on
      	  								// neither list, sees the counselors.
      	  								strsid=strctinfnm;
      	  								strsname=strcnm;
      	  							} else {
      	  								strsid=strcsinfnm;
      	  								strsname=strcsnm;
      	  							}
      	  							
      	  							// Results state: "2" if the real start or end time is missing.
      	  							// Otherwise it is "0" if any consult_result entry was written
      	  							// by this user, and "1" if there are none or none by this
      	  							// user. The loop sets "1" on each non-matching entry and
      	  							// breaks on the first match with "0", so one match anywhere
      	  							// decides it.
      	  							if (gubun==5) {
      	  								ftstate="0";

      	  								if (r_st_time.equals("") || r_re_time.equals("")) {
      	  									ftstate="2";
      	  								} else {
      	  									if (subj.getJSONObject(i).has("consult_result")) {
      	  										JSONArray carr = subj.getJSONObject(i).getJSONArray("consult_result");

      	  										if (carr.length()>0) {
      	  											for (int j=0; j<carr.length(); j++) {
      	  												if (carr.getJSONObject(j).getString("writer_id").equals(Bsangdam_main.sdid) ) {
      	  													ftstate="0";
      	  													break;
      	  												} else {
      	  													ftstate="1";
      	  												}
      	  											}
      	  										} else {
      	  											ftstate="1";
      	  										}
      	  										
      	  									} else {
      	  										ftstate="1";
      	  									}
      	  								}
      	  							} else if (gubun==4) {
											// Every reserved row is stored with state "2". Open
											// rows get "0".
											ftstate="2";
      	  							} else {
      	  								ftstate="0";
      	  							}
      	  							
	
      	  							String insertsql="insert into sdlist"+table_subnm+" (cnum,cate ,csinfo, csnm, ctinfo, ctnm, sdgubun, sid ,sname ,"
      	  								+"date ,starttime, endtime, realst, realet, state) values("
      	  								+"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
      	  								+");";

      	  							// The insert uses bound arguments, so quotes or commas inside
      	  							// names do not affect the statement.
      	  							db.execSQL(insertsql, new Object[] {
      	  									sc_num, stcate, strcsinfnm, strcsnm, strctinfnm, strcnm, fnm,
      	  									strsid, strsname, st_date, st_time, re_time, r_st_time, r_re_time, ftstate });

      	  						}
      	  						db.close();
      
      	  						// Redraws from the freshly written table using the current static
      	  						// filter.
      	  						listshow(menugubun);
      	  						
      	  					} 
      	  		
      	  				} catch (JSONException e) {
      	  					toastshow(getText(R.string.all_message1).toString());
      	  				} 
            		  	
       						// Runs after both the parsed and the failed paths, but is not reached
       						// if sdecrypt throws an unchecked exception.
       						dlgProgress.dismiss();
       						removeDialog(DEFAULT_PROGRESS_BAR);
       			 } // succes end
       			  	
       		@Override
       		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
   	           	// On failure only the dialog is closed. The old list and table stay as they were,
   	           	// and no message is shown.
   	           	Log.e("jj","fail");
   	           	
   	           	dlgProgress.dismiss();
				removeDialog(DEFAULT_PROGRESS_BAR);

	           }
	           		
	           });
		}
		
		
		
		// 리스트 보여주기
		public void listshow(String gubun) {

				// Rebuilds the visible list from the cached table. The gubun argument here is the
				// menu string "1"/"2"/"3", not the numeric server kind.
				m_orders = new ArrayList<Feed>(1);

				if(m_orders != null)

					m_orders.clear();
				
				searchstr="";
				
				long now = System.currentTimeMillis();
				Date mReDate = new Date(now);
				SimpleDateFormat mFormat1 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
				SimpleDateFormat mFormat2 = new SimpleDateFormat("HHmmss",Locale.KOREA);
				String today="", nowtime="";
				today = mFormat1.format(mReDate);
				nowtime = mFormat2.format(mReDate);

				String sql="";
				ArrayList<String> sqlargs = new ArrayList<String>();
				
				// Reservations: sessions on a later day, or today's sessions that have not yet
				// ended. Both dates and times are fixed-width digit strings, so string comparison
				// orders them like numbers. For example, at 143000 a session ending at 140000
				// drops out because "140000" < "143000".
				if (gubun.equals("1")) {
					sql="select * from sdlist"+table_subnm+" where (date>'"+today+"'" +
							" or (date='"+today+"'" +
							" and endtime>='"+nowtime+"'))";
					
					}
				// Results: past days, plus today's sessions that have already ended or whose state
				// is not "2".
				if (gubun.equals("2")) {
					sql="select * from sdlist"+table_subnm+" where (date<'"+today+"'" +
							" or (date='"+today+"' and (endtime<='"+nowtime+"' or state<>'2'))" +
							")";
				}
				
				// Each base clause ends in a closed condition, so the filters below can simply
				// append " and ...".
				if (gubun.equals("3")) {
					sql="select * from sdlist"+table_subnm+" where date>="+today; 
				}
				
				// The four patterns match the code as the only, last, first or middle element of
				// the bracketed list, so code 3 matches "[1,3]" but not "[1,13]" or "[13]".
				if (!chkct.equals("")) {
					sql=sql+" and (cate like '["+ chkct + "]'" +
							" or cate like '%,"+ chkct + "]'" +
							" or cate like '["+ chkct + ",%'" +
							" or cate like '%,"+ chkct + ",%'" +
							" )";
					
					// searchstr collects quoted filter labels, e.g. "'<category>', '<text>'". Only
					// whether it is empty is used below, to show or hide subtextnew0.
					searchstr="'"+Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(chkct))+"'";
				} 
				
				// The free-text filter is passed as bound arguments, matching a substring of
				// either the other party's names or ids.
				if (!chknm.equals("")) {
					sql=sql+" and (sname like ? or sid like ?)";
					sqlargs.add("%"+ chknm + "%");
					sqlargs.add("%"+ chknm + "%");
					searchstr=((searchstr.equals(""))?"":searchstr+", ")+"'"+chknm+"'";
				}
				
				
				// The reservation-state filter applies only in mode "1": 1 keeps state "1" and 2
				// keeps state "2".
				if (chkrsv!=0) {

						if (gubun.equals("1") && chkrsv==1) {
							sql=sql+" and state='1' ";
						} else if (gubun.equals("1") && chkrsv==2) {
							sql=sql+" and state='2' ";							
						}
						
				}
				
				// In results mode, chkrst 1 keeps only rows in state "1", the finished sessions
				// that have no result from this user.
				if (chkrst!=0 && gubun.equals("2")) {

						if (chkrst==1) {
							sql=sql+" and state='1' ";
						}
				}

				// Sorting by date then starttime gives chronological order because both are
				// fixed-width digit strings.
				if (chkda==1) {
					sql=sql+" order by date,starttime ";
				} else {
					sql=sql+" order by date desc,starttime desc";			
				}

				Log.e("jj","sql="+sql);
				
				db = openOrCreateDatabase("xid_menu", MODE_PRIVATE,null);

				Cursor cursor = db.rawQuery(sql, sqlargs.toArray(new String[0]));
				cursor.moveToFirst();

				Feed sd_data=null;
				

				// Walks the cursor by count, building one Feed per row in query order.
				for(int i=0; i<cursor.getCount();i++){
					
					String imsi=cursor.getString(cursor.getColumnIndex("date"));

					if (imsi.equals(today)) {
						
					}
					
					sd_data = new Feed(cursor.getString(cursor.getColumnIndex("cnum")),
							cursor.getString(cursor.getColumnIndex("cate")), 
							cursor.getString(cursor.getColumnIndex("csinfo")),
							cursor.getString(cursor.getColumnIndex("csnm")), 
							cursor.getString(cursor.getColumnIndex("ctinfo")),
							cursor.getString(cursor.getColumnIndex("ctnm")), 
							cursor.getString(cursor.getColumnIndex("sid")),
							cursor.getString(cursor.getColumnIndex("sname")), 
							cursor.getString(cursor.getColumnIndex("date")),
							cursor.getString(cursor.getColumnIndex("starttime")), 
							cursor.getString(cursor.getColumnIndex("endtime")), 
							cursor.getString(cursor.getColumnIndex("state")));
					m_orders.add(sd_data);

					cursor.moveToNext();
				}
				// The count label is set from the cursor before it is closed, so it always equals
				// the number of rows added to m_orders.
				if (searchstr.equals("")) {
					subtextnew0.setVisibility(View.GONE);
				} else {
					subtextnew0.setVisibility(View.VISIBLE);			
				}
				subtextnew1.setText(Integer.toString(cursor.getCount()));
				
				cursor.close();
				db.close();

				// A new adapter is created on every call, which also resets the list's scroll
				// position.
				m_adapter = new FeedAdapter(getApplicationContext(), R.layout.sd_list, m_orders);
				mylistview.setDividerHeight(1);
				mylistview.setAdapter(m_adapter);

				
				m_adapter.notifyDataSetChanged();
			
			
		}

		
		
		
	
		/**
		 * Renders each Feed into an sd_listitem2 row, reusing convertView when the ListView
		 * supplies one. The textViewResourceId passed in is not used for rendering because getView
		 * inflates its own layout.
		 */
		private class FeedAdapter extends ArrayAdapter<Feed> {
			private ArrayList<Feed> items;
			public FeedAdapter(Context context, int textViewResourceId, ArrayList<Feed> items) {
				super(context, textViewResourceId, items);
				this.items = items;
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.sd_listitem2, null);
				}
				Feed p = items.get(position);
				
				if (p != null) {
					
					final TextView sdtext11 = (TextView) v.findViewById(R.id.sdtext11);
					final TextView sdtext12 = (TextView) v.findViewById(R.id.sdtext12);
					TextView sdtext2 = (TextView) v.findViewById(R.id.sdtext2);
					TextView sdtext3 = (TextView) v.findViewById(R.id.sdtext3);
					TextView sdtext4 = (TextView) v.findViewById(R.id.sdtext4);
					
					ImageView sdimg1 = (ImageView) v.findViewById(R.id.sd_rsv_state);
					Button bt1 = (Button) v.findViewById(R.id.resbtn);

					final int thiscnum = Integer.parseInt(p.getCnum());
					
		        	String st_sname="";
		        	String st_sid="";
		        	
		        	// Splitting on commas and joining back gives the same list except that
		        	// trailing empty entries, which split drops, are removed.
		        	String imsi[] = p.getSname().split(",");
		        	
		        	for (int i=0; i< imsi.length; i++) {
		        		st_sname = st_sname
		        					+ ((st_sname.length()==0)?"":",")
		        					+ imsi[i] ;
		        	}
		        	
		        	imsi = p.getSid().split(",");
		        	
		        	for (int i=0; i< imsi.length; i++) {
		        		st_sid = st_sid
		        					+ ((st_sid.length()==0)?"":",")
		        					+ imsi[i] ;
		        	}
		        			        			        	

					// Empty counselor or client name lists are shown with a placeholder instead of
					// blank text.
					sdtext11.setText((p.getCsnm().equals("")) ? "(대상없음)" : p.getCsnm() );
					sdtext12.setText((!p.getCtnm().equals("")) ? p.getCtnm() : "(대상없음)" );

					sdtext2.setText(p.getCatenm());
					// Date and times are cut at fixed positions, so they assume the 8-digit date
					// and at least 4-digit times stored by getconsultlist.
					sdtext3.setText(p.getDate().substring(0,4) + "." 
										+ p.getDate().substring(4,6) + "." 
										+ p.getDate().substring(6));
                    sdtext4.setText(
                    	p.getStarttime().substring(0,2) + ":" + p.getStarttime().substring(2,4) 
                    	+ "~" + p.getEndtime().substring(0,2) + ":" + p.getEndtime().substring(2,4));
					
                    // The row button area appears only in create mode "3". Other modes hide the
                    // whole button layout.
                    if (menugubun.equals("3")) {
                    	bt1.setVisibility(View.VISIBLE);
                    } else {
                    	LinearLayout ll=(LinearLayout) v.findViewById(R.id.resbtnlayout);
                    	ll.setVisibility(View.GONE);
                    }
                    
                    // Results icon by state: "0" has no icon, "1" shows the no-result image, and
                    // "2" shows the no-real-time image. Views are recycled, so each branch sets
                    // visibility explicitly.
                    if (menugubun.equals("2") && p.getState()!=null) {
                    	sdimg1.setVisibility(View.VISIBLE);
                    	
                    	if (p.getState().equals("0")) {
                    		sdimg1.setVisibility(View.GONE);
                    	}                    	
                    	
                    	if (p.getState().equals("1")) {
                    		sdimg1.setImageResource(R.drawable.sd_noresult);
                    	}

                    	if (p.getState().equals("2")) {
                    		sdimg1.setImageResource(R.drawable.sd_norealtime);
                    	}
                    	
                    } else {
                    	sdimg1.setVisibility(View.GONE);
                    }
                    
                    bt1.setOnClickListener(new View.OnClickListener() {
        				 
						@Override
						public void onClick(View v) {

						}
        			  });
					
				}

				return v;

			}

		}

		
	/**
	 * One cached session row. Ids and names are comma-joined lists, date is yyyyMMdd, times are
	 * HHmmss, and state is the per-mode code computed at fetch time.
	 */
	class Feed {

		private String cnum;
		private String cate;
		private String catenm;
		private String csinfo;
		private String ctinfo;
		private String csnm;
		private String ctnm;
		
		private String sid;
		private String sname;

		private String date;
		private String starttime;
		private String endtime;
		private String state;
		
		
		public Feed(String cnum, String cate, String csinfo, String csnm, String ctinfo, String ctnm,
						String sid, String sname, String date, String starttime, String endtime) {

			this.cnum = cnum;
			this.cate = cate;
			this.csinfo = csinfo;
			this.csnm  = csnm;
			this.ctinfo = ctinfo;
			this.ctnm  = ctnm;
			this.sid = sid;
			this.sname  = sname;
			this.date = date;
			this.starttime = starttime;
			this.endtime = endtime;
		}

		public Feed(String cnum, String cate, String csinfo, String csnm, String ctinfo, String ctnm,
				String sid, String sname, String date, String starttime, String endtime, String state) {

			this.cnum = cnum;
			this.cate = cate;
			this.csinfo = csinfo;
			this.csnm  = csnm;
			this.ctinfo = ctinfo;
			this.ctnm  = ctnm;
			this.sid = sid;
			this.sname  = sname;
			this.date = date;
			this.starttime = starttime;
			this.endtime = endtime;
			this.state = state;
		}
		
		public String getCnum() { return cnum; }
		public String getCate() { return cate; }
		/**
		 * Turns the bracketed code list into comma-joined display names by looking each code up in
		 * Bsangdam_main.codelist and taking the name at the same index of catelist.
		 */
		public String getCatenm() {
			
			String str = "";
			
			// For example, cate "[2,5]" gives codes "2" and "5", which produce two names joined by
			// a comma.
			String imsi[] = cate.replace("[", "").replace("]", "").split(",");
			
			if (getcatelist()) {
				for (int i=0; i<imsi.length; i++) {
					str = str + ((str.length()==0)?"":",")
								+ Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(imsi[i]));
				}
			}

			return str; 
			
		}		
		
		public String getCsinfo() { return csinfo; }
		public String getCtinfo() { return ctinfo; }
		public String getCsnm() { return csnm; } //counselor_nam
		public String getCtnm() { return ctnm; } // client_nam
		
		public String getSid() { return sid; }
		public String getSname() { return sname; }
		
		public String getDate() { return date; }
		public String getStarttime() { return starttime; }
		public String getEndtime() { return endtime; }
		public String getState() { return state; }
		
	}

	
	
	///////////////////////////
	///////////////////////////
	// 필터	
	///////////////////////////
	///////////////////////////
	
	Dialog filterdialog;
	
	/**
	 * Set to menugubun by setCurrentState. The reset button reads it to decide which state filter
	 * to clear.
	 */
	String list_gubun="";
	LinearLayout filtertitle1, filtertitle2, filtertitle3, filtertitle4, filtertitle5;
	RadioGroup filtergroup3,filtergroup4, filtergroup5; 
	
	ArrayList<String> namelist;
	ArrayList<String> codelist;
	Spinner sp1;
	
	EditText searchtext;
	
	RadioButton newbtn,oldbtn;
	RadioButton rsvbtnall, rsvbtn1, rsvbtn2, allrstbtn, onlyrstbtn;
	
	/**
	 * Staged filter values edited by the dialog. showFilter reloads them from the chk* fields each
	 * time it opens, so these construction-time copies matter only before the first opening.
	 */
	int ftchkrsv=chkrsv;
	int ftchkrst=chkrst;
	int ftchkda=chkda;
	String ftchkct=chkct;
	
	
	// 필터 보여줌
	public void showFilter() {

		// Sizes the dialog to 80% by 73% of the display, e.g. a 1080x1920 screen gives 864x1401
		// after truncation. Listeners are attached again on every opening.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = (int) (size.x * 0.8f);
		int height = (int) (size.y * 0.73f);

		filterdialog.getWindow().setLayout(width, height); 
		filterdialog.show();

		filtertitle1=(LinearLayout) filterdialog.findViewById(R.id.filtertitle1);
		filtertitle2=(LinearLayout) filterdialog.findViewById(R.id.filtertitle2);
		filtertitle3=(LinearLayout) filterdialog.findViewById(R.id.filtertitle3);
		filtertitle4=(LinearLayout) filterdialog.findViewById(R.id.filtertitle4);
		filtertitle5=(LinearLayout) filterdialog.findViewById(R.id.filtertitle5);

		filtergroup3=(RadioGroup) filterdialog.findViewById(R.id.filtergroup3);
		filtergroup4=(RadioGroup) filterdialog.findViewById(R.id.filtergroup4);
		filtergroup5=(RadioGroup) filterdialog.findViewById(R.id.filtergroup5);
		
		searchtext=(EditText) filterdialog.findViewById(R.id.searchtext);
		
		newbtn=(RadioButton) filterdialog.findViewById(R.id.newbtn);
		oldbtn=(RadioButton) filterdialog.findViewById(R.id.oldbtn);

		newbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radiochecked();
			}
		});

		oldbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radiochecked();
			}
		});

		rsvbtnall=(RadioButton) filterdialog.findViewById(R.id.rsvbtnall);
		rsvbtn1=(RadioButton) filterdialog.findViewById(R.id.rsvbtn1);
		rsvbtn2=(RadioButton) filterdialog.findViewById(R.id.rsvbtn2);
		allrstbtn=(RadioButton) filterdialog.findViewById(R.id.allrstbtn);
		onlyrstbtn=(RadioButton) filterdialog.findViewById(R.id.onlyrstbtn);

		resetbtn=(TextView) filterdialog.findViewById(R.id.resetbtn);

		// Reset changes only the staged values and the checked buttons. Nothing is applied until
		// OK is pressed.
		resetbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				searchtext.setText("");
				ftchkct="";
				ftchkda=1;

				// Only the state filter that belongs to the current mode is cleared: reservation
				// state in mode "1" and result state in mode "2".
				if (list_gubun.equals("1")) {
					ftchkrsv=0;
				} else if (list_gubun.equals("2")) {
					ftchkrst=0;
				}				
				setCurrentState();
				
			}
		});

		okbutton=(Button) filterdialog.findViewById(R.id.okbutton);
		okbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Applying copies every staged value into the static filter and requeries the
				// cached table. Closing the dialog any other way leaves the active filter
				// unchanged.
				searchstr="";
				
				chkct=ftchkct;
				chkda=ftchkda;
				chkrsv=ftchkrsv;
				chkrst=ftchkrst;				
				chknm=searchtext.getText().toString();

				listshow(menugubun);
				filterdialog.dismiss();

			}
		});

		rsvbtnall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radiochecked();
			}
		});

		rsvbtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radiochecked();
			}
		});

		rsvbtn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radiochecked();
			}
		});

		allrstbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radiochecked();
			}
		});

		onlyrstbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radiochecked();
			}
		});

		// The search box keeps its last text when the filter is cancelled, and it is refilled here
		// only when an applied name filter exists.
		if (!chknm.equals("")) {
			searchtext.setText(chknm);
		}

		// Staging starts from the applied filter each time, discarding any unapplied edits from a
		// previous opening.
		ftchkda=chkda;
		ftchkct=chkct;
		ftchkrsv=chkrsv;
		ftchkrst=chkrst;
		
		setCurrentState();

	}

	static String searchstr="";

	
	/////////////////////////////

	static int filterchk=0; 
	
	public void setCurrentState() {
		list_gubun=menugubun;
		
		// Sections 4 and 5 start hidden, and section 5 (the result filter) is shown only in
		// results mode.
		filtertitle4.setVisibility(View.GONE);
		filtertitle5.setVisibility(View.GONE);
		
		if (list_gubun.equals("2")) filtertitle5.setVisibility(View.VISIBLE);
		
		codelist=new ArrayList<String>();
		namelist=new ArrayList<String>();
		
		String sql="";
		
		long now = System.currentTimeMillis();
		Date mReDate = new Date(now);
		SimpleDateFormat mFormat1 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		SimpleDateFormat mFormat2 = new SimpleDateFormat("HHmm",Locale.KOREA);
		String today="", nowtime="";
		today = mFormat1.format(mReDate);
		nowtime = mFormat2.format(mReDate);
		
		namelist.add("전체");
		codelist.add("0");
		
		SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE,null);

		// The category choices come only from categories present in the cached table, so the
		// spinner offers only choices that can match something.
		sql = "select cate from sdlist"+table_subnm+" group by cate"; //set
			
		Cursor cursor = db.rawQuery(sql, null);

		cursor.moveToFirst();
		
		if (cursor.getCount()>0) {
			String str="";
			for (int j=0;j<cursor.getCount();j++ ) {
				str=cursor.getString(0).replace("[", "").replace("]", "");
				String imsi[] = str.split(",");
				for (int i=0;i<imsi.length;i++) {			
					// Each code is added at most once and only if it is in the shared category
					// lookup. For example, rows "[1,2]" and "[2,3]" give codelist "0","1","2","3".
					// Index 0 ("0") stands for all categories and always comes first.
					if (codelist.indexOf(imsi[i])<0 && Bsangdam_main.codelist.indexOf(imsi[i])>=0) {
						codelist.add(imsi[i]);
						namelist.add(Bsangdam_main.catelist.get(Bsangdam_main.codelist.indexOf(imsi[i]))); 				
					}
				}
				
				cursor.moveToNext();
				
			}
			
			ArrayAdapter<String> spinnerArrayAdapter
										= new ArrayAdapter<String>(this, R.layout.sd_spinner_item, namelist);
			
			spinnerArrayAdapter
					.setDropDownViewResource(
							android.R.layout.simple_spinner_dropdown_item);

			sp1 = (Spinner) filterdialog.findViewById(R.id.catespinner);
			sp1.setPrompt("카테고리 선택");
			
			sp1.setAdapter(spinnerArrayAdapter);

			sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// codelist and the spinner's namelist are filled in step, so a position
					// indexes both. Position 0 maps back to "" (no category filter).
					String ct_now = codelist.get(position);
					ftchkct=ct_now;
					
					if (position==0) {
						ftchkct="";
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
		} 
		cursor.close();
		db.close();

		// sp1 is assigned only when the table has rows, so with an empty table the previous
		// spinner, if any, keeps its old adapter.
		if (sp1!=null) {
			if (ftchkct.equals("")) {
				sp1.setSelection(0);				
			} else {
				sp1.setSelection(codelist.indexOf(ftchkct));				

			}
		}

		
		
		// Restores the radio buttons from the staged values. radiochecked then recolors them and
		// writes the values back.
		if (ftchkda==0) {
			oldbtn.setChecked(true);
		} else if (ftchkda==1) {
			newbtn.setChecked(true);
		}
		
		if (ftchkrsv==0) {
			rsvbtnall.setChecked(true);
		} else if (ftchkrsv==1) {
			rsvbtn1.setChecked(true);
		} else if (ftchkrsv==2) {
			rsvbtn2.setChecked(true);
		}

		if (ftchkrst==0) {
			allrstbtn.setChecked(true);
		} else if (ftchkrst==1) {
			onlyrstbtn.setChecked(true);
		}
		
		radiochecked();

	}
	
	/**
	 * Gives each checked option the highlight color and every unchecked one black, and sets the
	 * staged value for each checked option. Within a group the later matching check wins, but the
	 * radio groups allow only one checked button anyway.
	 */
	public void radiochecked() {
		
		if (newbtn.isChecked()) {
			newbtn.setTextColor(Color.parseColor("#398dfb"));
			ftchkda=1;
		} else {
			newbtn.setTextColor(Color.parseColor("#000000"));
		}

		if (oldbtn.isChecked()) {
			oldbtn.setTextColor(Color.parseColor("#398dfb"));
			ftchkda=0;
		} else {
			oldbtn.setTextColor(Color.parseColor("#000000"));
		}

		if (rsvbtnall.isChecked()) {
			rsvbtnall.setTextColor(Color.parseColor("#398dfb"));
			ftchkrsv=0;
		} else {
			rsvbtnall.setTextColor(Color.parseColor("#000000"));
		}

		if (rsvbtn1.isChecked()) {
			rsvbtn1.setTextColor(Color.parseColor("#398dfb"));
			ftchkrsv=1;
		} else {
			rsvbtn1.setTextColor(Color.parseColor("#000000"));
		}

		if (rsvbtn2.isChecked()) {
			rsvbtn2.setTextColor(Color.parseColor("#398dfb"));
			ftchkrsv=2;
		} else {
			rsvbtn2.setTextColor(Color.parseColor("#000000"));
		}

		if (allrstbtn.isChecked()) {
			allrstbtn.setTextColor(Color.parseColor("#398dfb"));
			ftchkrst=0;
		} else {
			allrstbtn.setTextColor(Color.parseColor("#000000"));
		}

		if (onlyrstbtn.isChecked()) {
			onlyrstbtn.setTextColor(Color.parseColor("#398dfb"));
			ftchkrst=1;
		} else {
			onlyrstbtn.setTextColor(Color.parseColor("#000000"));
		}
		
	}

	// 상담 예약 취소
	public void delsd(int cnum) {	
		// Cancels one session on the server. Unlike the list fetch, this shows no progress dialog
		// and reports nothing on network failure.
		String strsd="";
		
		String url = getText(R.string.bsangdamurl).toString() + "c_del_consult";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		
		JSONObject obj = new JSONObject();
		try{
			
			obj.put("cc_num",cnum);
			
		}catch(JSONException e){
			
			e.printStackTrace();
		}

		Log.e("jj",url);
		Log.e("jj",obj.toString());

		try {
			strsd = shinc.sencrypt(obj.toString());
		} catch (UnsupportedEncodingException e1) {

			e1.printStackTrace();
		}

		params.put("ikey", strsd);
		
		 try {
              Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
			  client.setCookieStore(Bsangdam_main.sangdamcookiestore);
			  
		   } catch (Exception e) {
			  e.printStackTrace();
		   }
		                
         client.setTimeout(25000);
       
         client.post(url, params, new AsyncHttpResponseHandler() {
        	  
        	  public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

        		   String strgetsd=""; 
        		   
     	  			if (binaryData!=null) {
     	  				try {
     	  					strgetsd=shinc.sdecrypt(new String(binaryData));
     	  				} catch (UnsupportedEncodingException e1) {
     	  					e1.printStackTrace();
     	  				}
     	  			}

     	  			if (strgetsd.equals("")) {
     	  				toastshow("c - " + getText(R.string.all_message1).toString());
     	  			}
     	  			         	  		
     	  			try {
     	  					Log.e("jj",strgetsd);

     	  					JSONObject json = new JSONObject(strgetsd);
     	  					String msg = (json.getJSONObject("base").getString("msg"));

     	  					// The list is fetched and shown again, as on open.
     	  					if ((msg).toString().equals("Ok")) {
     	  					
     	  						// Kind 4 is the reservations list, the only mode in which the
     	  						// cancel dialog is offered.
     	  						getconsultlist(4);
     	  						
     	  					} else if ((msg).toString().equals("NoAuth")) {
     	  						toastshow("권한이 없습니다.");
     	  					}
  	  		
  	  				} catch (JSONException e) {
  	  					toastshow(getText(R.string.all_message1).toString());
  	  				}
        	  	
         }

        	@Override
        	public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        		Log.e("jj","fail");
        	}
        	  
		});

		
	}

	
		/**
		 * Loads the category code and name lists from the ctlist table once, keeping codelist and
		 * catelist in matching order. It returns true in every case, including when the table has
		 * no rows.
		 */
		public Boolean getcatelist() {
			 
			// The lists are reloaded only when catelist is missing or empty, so an empty ctlist is
			// queried again on every call.
			if (Bsangdam_main.catelist==null || Bsangdam_main.catelist.size()<=0) {
				Bsangdam_main.catelist = new ArrayList<String>();
				Bsangdam_main.codelist = new ArrayList<String>();
				
				SQLiteDatabase db = openOrCreateDatabase("xid_menu", MODE_PRIVATE,null);

				String sql = "select * from ctlist where ctgb='consult' order by cthigh,ctord,ctnum"; //set

				Cursor cursor = db.rawQuery(sql, null);
				
				cursor.moveToFirst();

				if (cursor.getCount()>0) {
					
					for (int i=0;i<cursor.getCount();i++ ) {
						Bsangdam_main.codelist.add(cursor.getString(cursor
								.getColumnIndex("ctnum")));
						Bsangdam_main.catelist.add(cursor.getString(cursor
								.getColumnIndex("ctnm"))); 

						cursor.moveToNext();
						
					}
					
				} 
				cursor.close();
				db.close();

			}
			
			return true;
			
		}

		
		/**
		 * Restores the stored account row into Xidstory_main, then logs in to the counseling
		 * server and fills the Bsangdam_main session fields from the reply.
		 */
		public void sdlogin() {
			 String strsd="";

				SQLiteDatabase db2 = openOrCreateDatabase("xid_menu",MODE_PRIVATE,null);

				// Only the first row is read, by column position in this select order. With no
				// rows, the Xidstory_main fields keep their current values.
				String sql = "select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun from xid_log2";
				Cursor cursor = db2.rawQuery(sql, null);

				cursor.moveToFirst();
				if(cursor.getCount()>0)
				{
					Xidstory_main.xidid=cursor.getString(0);
					Xidstory_main.xidpass=cursor.getString(1);
					Xidstory_main.xidname=cursor.getString(2);
					Xidstory_main.did=cursor.getString(3);
					Xidstory_main.USER_ID=cursor.getString(4);


				}
				cursor.close();
				db2.close();
							
				String url = getText(R.string.bsangdamurl).toString() + "b_login";
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				
				JSONObject obj = new JSONObject();
				try{

					// The usernm field is filled from xidpass, and role is always "PRO".
					obj.put("userid",Xidstory_main.xidid);
					obj.put("usernm",Xidstory_main.xidpass);	
					obj.put("role","PRO");

					String deviceid="";
					String deviceGB="Android";

					PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);

					deviceid=pi.versionName;

					obj.put("dvc_id",Xidstory_main.did);
					obj.put("dvc_gb",deviceGB);
					// receive is built as "<versionName>-<device model>-<OS release>".
					obj.put("receive",deviceid+"-"+Build.MODEL+"-"+Build.VERSION.RELEASE);
					obj.put("mac_id","");
					obj.put("mac_name","");
					obj.put("tel_num","");
					
				}catch(JSONException e){

					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

		    	try {
		    		strsd = shinc.sencrypt(obj.toString());
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}			

	             
	            try {
						Bsangdam_main.sangdamcookiestore = new PersistentCookieStore(getApplicationContext());
					    client.setCookieStore(Bsangdam_main.sangdamcookiestore);
					  
				   } catch (Exception e) {
					    e.printStackTrace();
				   }
				   
				   params.put("ikey",strsd);
	             
	             client.setTimeout(25000);
	     			
	     			 client.post(url, params, new AsyncHttpResponseHandler() 
	          		{


       	 				public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

       	 					String strgetsd=""; 
       	 					if (binaryData!=null) {
       	 						try {
       	 							// The login reply is decoded with sdecryptutf, unlike the
       	 							// other replies in this class.
       	 							strgetsd=shinc.sdecryptutf(new String(binaryData));
       	 						} catch (UnsupportedEncodingException e1) {
       	 							e1.printStackTrace();
       	 						}
       	 					}
       	 					
       	 					if (strgetsd.equals("")) {
       	 						toastshow(getText(R.string.all_message1).toString());
       	 					}
       	 					
       	 						
       	 					try {
	        				   Log.e("jj","l="+strgetsd);

					     	    JSONObject json = new JSONObject(strgetsd);

				     	    	String msg = (json.getJSONObject("base").getString("msg"));

				     	    	// Login checks for "OK" in capitals, while the list and delete
				     	    	// replies are checked for "Ok". A different msg leaves the session
				     	    	// fields empty, so the next onResume tries again.
				     	    	if ((msg).toString().equals("OK")) {

				     	    		String sdid = (json.getJSONObject("user").getString("userid"));
				     	    		String sdnm = (json.getJSONObject("user").getString("usernm"));

      	 							// The session fields are set here, asynchronously, after
      	 							// onResume has already returned, so the list is fetched
      	 							// again with the id.
      	 							Bsangdam_main.sdid=sdid;
      	 							Bsangdam_main.sdnm=sdnm;
      	 							if (gubun!=0) getconsultlist(gubun);

   
				     	    	}
						     	    	
					      	} catch (JSONException e) {
       	 						Log.e("jj","e="+e);
					      	}
                			
            			  	
     						
     						
     			 }
                			  	
                		@Override
                		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			           			Log.e("받은값zzzzz:","ㅠㅠ");
			           			
	         		}
	           		
	           });
	     			

			
		}

		
	
}
