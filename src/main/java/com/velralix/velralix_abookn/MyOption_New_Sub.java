/*
 * Shows one settings screen chosen by the "opgunun" intent extra and saves the user's choice. For
 * the chosen mode, onCreate reads the stored value from the moptions table in the private xid_menu
 * SQLite database, inserting a default row if none exists. It copies that value into a static
 * field on Xidstory_main or Bsangdam_main and builds M_Main rows from it. FeedAdapter draws the
 * rows, and its click and spinner listeners change row state, then write it back to both the table
 * and the static field. The "sdalarm" mode keeps four comma-separated values behind on/off
 * switches; every other mode is a single-choice checkbox list.
 */
package com.velralix.velralix_abookn;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MyOption_New_Sub extends Activity {
	/**
	 * Dialog id that onCreateDialog turns into the spinner progress dialog.
	 */
	final int DEFAULT_PROGRESS_BAR = 1;
	ProgressDialog dlgProgress;
	/**
	 * Views are static, so they belong to the class rather than one activity instance; onCreate
	 * reassigns them on every launch.
	 */
	static Button backbutton;
	static ListView mylistview;
	static TextView maintext;
	
	/**
	 * m_orders backs m_adapter, and FeedAdapter holds the same list as items. Changing an M_Main
	 * in place and calling notifyDataSetChanged is enough to redraw it.
	 */
	static FeedAdapter m_adapter;
	static ArrayList<M_Main> m_orders;
    /**
     * Cached toast reused by toastshow; null until the first call.
     */
    Toast t;

    /**
     * Reuses one Toast, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    public void toastshow(String str)
    {
        if(t==null)
        {
            t = Toast.makeText(MyOption_New_Sub.this, str,Toast.LENGTH_SHORT);
        }
        else
        {
            t.setText(str);
        }
        t.show();
    }
    /**
     * Mode key from the intent. getView reads it to pick the row layout, and the checkbox click
     * handler reads it to pick the okey to update. It stays "" when there are no extras, so no
     * branch matches.
     */
    static String gubun1="";
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The layout must be set before findViewById can find the views below.
    	setContentView(R.layout.myoptionnew_sub);
    	backbutton=(Button) findViewById(R.id.backbutton);             
    	mylistview=(ListView) findViewById(R.id.mlist);  
    	maintext = (TextView) findViewById(R.id.maintext);
    	
    	// A new list on each onCreate, so rows from an earlier launch are not left in the static
    	// field.
    	m_orders = new ArrayList<M_Main>(1);
		if(m_orders!=null){m_orders.clear();} 
		
		// Without extras no adapter is set and the list stays empty; only the back button is
		// wired.
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            gubun1=extras.getString("opgunun");
            
            // Bluetooth mode. Its value is stored under the key 'autooff2', and the click handler
            // updates that same key.
            if(gubun1.equals("autooff")){
            	SQLiteDatabase abook_db;
 				// The table is created if absent, so the select below works on a first run.
 				abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);			
 				abook_db.execSQL("CREATE TABLE if not exists moptions(okey TEXT,ovalue TEXT)");		
 				
 				Cursor resultCursor= abook_db.rawQuery("select * from moptions where okey='autooff2'",null);
 				resultCursor.moveToFirst();
 				 
 				 // No row yet: store the default "2". Otherwise column 1 of select * is ovalue,
 				 // taken from the first matching row.
 				 if(resultCursor.getCount()==0){
 					 abook_db.execSQL("insert into moptions(okey,ovalue) values(\"autooff2\",\"2\");");   
 					 Xidstory_main.autooff = "2";
 				 }else{
 					 Xidstory_main.autooff=resultCursor.getString(1);
 				 }
 				// The database is closed here; each later write reopens it.
 				resultCursor.close();
 				abook_db.close();
 				
            	// Only the row whose hid equals the stored value gets "1". For example, stored "1"
            	// gives flags 0,1,0. A value outside 0 to 2 leaves every flag "0".
            	String autooff0="0",autooff1="0",autooff2="0";
            	
            	if(Xidstory_main.autooff.equals("0")){
            		autooff0="1";
            	}
            	if(Xidstory_main.autooff.equals("1")){
            		autooff1="1";
            	}
            	if(Xidstory_main.autooff.equals("2")){
            		autooff2="1";
            	}
            	// Arguments are hno, hid (the value saved when this row is picked), title, detail
            	// and hchk (the selection flag). Rows are added in hid order 0, 1, 2.
            	M_Main mainitem = new M_Main("1", "0", "출석체크시에만 켜기", "블루투스가 출석체크할때만 " +
            			" 켜져있도록 설정 합니다.", autooff0);
        		m_orders.add(mainitem);
        		M_Main mainitem2 = new M_Main("1", "1", "수업중에만 켜기", "블루투스가 수업중에만 켜져있도록 설정 합니다.", autooff1);
        		m_orders.add(mainitem2);
        		M_Main mainitem3 = new M_Main("1", "2", "항상 켜기", "블루투스가 항상켜져있도록 설정 합니다.", autooff2);
        		m_orders.add(mainitem3);
            	maintext.setText("블루투스 설정");
            }else if(gubun1.equals("pushsound")){
            	SQLiteDatabase abook_db;
 				abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);			
 				abook_db.execSQL("CREATE TABLE if not exists moptions(okey TEXT,ovalue TEXT)");		
 				
 				Cursor resultCursor= abook_db.rawQuery("select * from moptions where okey='pushsound'",null);
 				resultCursor.moveToFirst();
 				 
 				 if(resultCursor.getCount()==0){
 					 abook_db.execSQL("insert into moptions(okey,ovalue) values(\"pushsound\",\"0\");");   
 					 Xidstory_main.pushsound = "0";
 				 }else{
 					 Xidstory_main.pushsound=resultCursor.getString(1);
 				 }
 				resultCursor.close();
 				abook_db.close();
 				
            	String pushsound0="0",pushsound1="0",pushsound2="0",pushsound3="0";
            	
            	if(Xidstory_main.pushsound.equals("0")){
            		pushsound0="1";
            	}
            	if(Xidstory_main.pushsound.equals("1")){
            		pushsound1="1";
            	}
            	if(Xidstory_main.pushsound.equals("2")){
            		pushsound2="1";
            	}
            	if(Xidstory_main.pushsound.equals("3")){
            		pushsound3="1";
            	}
            	M_Main mainitem = new M_Main("1", "0", "무음", "알림이 왔을때 소리,진동을 사용하지 않습니다.", pushsound0);
        		m_orders.add(mainitem);
        		M_Main mainitem2 = new M_Main("1", "1", "소리", "알림이 왔을때 소리로 알려 줍니다.", pushsound1);
        		m_orders.add(mainitem2);
        		M_Main mainitem3 = new M_Main("1", "2", "진동", "알림이 왔을때 진동으로 알려줍니다.", pushsound2);
        		m_orders.add(mainitem3);
        		M_Main mainitem4 = new M_Main("1", "3", "소리+진동", "알림이 왔을때 소리+진동으로 알려줍니다.", pushsound3);
        		m_orders.add(mainitem4);
        		maintext.setText("알림 설정");
        		
            }else if(gubun1.equals("sortkey")){
            	SQLiteDatabase abook_db;
 				abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);			
 				abook_db.execSQL("CREATE TABLE if not exists moptions(okey TEXT,ovalue TEXT)");		
 				
 				Cursor resultCursor= abook_db.rawQuery("select * from moptions where okey='sortkey'",null);
 				resultCursor.moveToFirst();
 				 
 				 if(resultCursor.getCount()==0){
 					 abook_db.execSQL("insert into moptions(okey,ovalue) values(\"sortkey\",\"0\");");   
 					 Xidstory_main.sortkey = "0";
 				 }else{
 					 Xidstory_main.sortkey=resultCursor.getString(1);
 				 }
 				resultCursor.close();
 				abook_db.close();
 				
            	String sortkey0="0",sortkey1="0";
            	
            	if(Xidstory_main.sortkey.equals("0")){
            		sortkey0="1";
            	}
            	if(Xidstory_main.sortkey.equals("1")){
            		sortkey1="1";
            	}
            	
            	M_Main mainitem = new M_Main("1", "0", "이름순 정렬", "이름순으로 정렬합니다.", sortkey0);
        		m_orders.add(mainitem);
        		M_Main mainitem2 = new M_Main("1", "1", "학번순 정렬", "학번순으로 정렬합니다.", sortkey1);
        		m_orders.add(mainitem2);
        		maintext.setText("정렬 설정");
        		
            }else if(gubun1.equals("autosugang")){
            	SQLiteDatabase abook_db;
 				abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);			
 				abook_db.execSQL("CREATE TABLE if not exists moptions(okey TEXT,ovalue TEXT)");		
 				
 				Cursor resultCursor= abook_db.rawQuery("select * from moptions where okey='autosugang'",null);
 				resultCursor.moveToFirst();
 				 
 				 if(resultCursor.getCount()==0){
 					 abook_db.execSQL("insert into moptions(okey,ovalue) values(\"autosugang\",\"0\");");   
 					 Xidstory_main.autosugang = "0";
 				 }else{
 					 Xidstory_main.autosugang=resultCursor.getString(1);
 				 }
 				resultCursor.close();
 				abook_db.close();
 				
            	// Flags for the autosugang value; as above, only the row matching the stored value
            	// gets "1".
            	String sortkey0="0",sortkey1="0";
            	
            	if(Xidstory_main.autosugang.equals("0")){
            		sortkey0="1";
            	}
            	if(Xidstory_main.autosugang.equals("1")){
            		sortkey1="1";
            	}
            	
            	M_Main mainitem = new M_Main("1", "0", "수동 출석체크 사용안함", "수동출석체크를 사용하지 않습니다.", sortkey0);
        		m_orders.add(mainitem);
        		M_Main mainitem2 = new M_Main("1", "1", "수동 출석체크 사용", "수동출석체크를 사용합니다.", sortkey1);
        		m_orders.add(mainitem2);
        		
        		maintext.setText("수동출석체크 설정");
        		
            }else if(gubun1.equals("autotime")){
            	SQLiteDatabase abook_db;
 				abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);			
 				abook_db.execSQL("CREATE TABLE if not exists moptions(okey TEXT,ovalue TEXT)");		
 				
 				Cursor resultCursor= abook_db.rawQuery("select * from moptions where okey='autotime'",null);
 				resultCursor.moveToFirst();
 				 
 				 if(resultCursor.getCount()==0){
 					 abook_db.execSQL("insert into moptions(okey,ovalue) values(\"autotime\",\"2\");");   
 					 Xidstory_main.autotime = "2";
 				 }else{
 					 Xidstory_main.autotime=resultCursor.getString(1);
 				 }
 				resultCursor.close();
 				abook_db.close();
 				
            	String autotime0="0",autotime1="0",autotime2="0",autotime3="0";
            	
            	if(Xidstory_main.autotime.equals("0")){
            		autotime0="1";
            	}
            	if(Xidstory_main.autotime.equals("1")){
            		autotime1="1";
            	}
            	if(Xidstory_main.autotime.equals("2")){
            		autotime2="1";
            	}
            	if(Xidstory_main.autotime.equals("3")){
            		autotime3="1";
            	}
            	
            	M_Main mainitem = new M_Main("1", "0", "자동 출석체크 시간 안내 사용안함", "자동 출석체크 시간 안내를 사용하지 않습니다.", autotime0);
        		m_orders.add(mainitem);
        		M_Main mainitem2 = new M_Main("1", "1", "수업종료 5분전 안내", "수업종료 5분전까지 출석체크를 하지 않으면 알람으로 알려줍니다.", autotime1);
        		m_orders.add(mainitem2);
        		M_Main mainitem3 = new M_Main("1", "2", "수업종료 10분전 안내", "수업종료 10분전까지 출석체크를 하지 않으면 알람으로 알려줍니다.", autotime2);
        		m_orders.add(mainitem3);
        		M_Main mainitem4 = new M_Main("1", "3", "수업종료 20분전 안내", "수업종료 20분전까지 출석체크를 하지 않으면 알람으로 알려줍니다.", autotime3);
        		m_orders.add(mainitem4);
        		
        		maintext.setText("자동 출석체크 시간 안내 설정");
        		
            }else if(gubun1.equals("sdalarm")){
            	SQLiteDatabase abook_db;
 				abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);			
 				abook_db.execSQL("CREATE TABLE if not exists moptions(okey TEXT,ovalue TEXT)");		
 				
 				Cursor resultCursor= abook_db.rawQuery("select * from moptions where okey='sdalarm'",null);
 				resultCursor.moveToFirst();
 				 
 				 if(resultCursor.getCount()==0){
 					 abook_db.execSQL("insert into moptions(okey,ovalue) values(\"sdalarm\",\"1,5,0,-1\");");   
 					Bsangdam_main.sdalarm = "1,5,0,-1";
 				 }else{
 					Bsangdam_main.sdalarm=resultCursor.getString(1);
 				 }
 				resultCursor.close();
 				abook_db.close();
 				

            	// Field i becomes row i's hchk. The adapter treats "n" as off and shows any other
            	// value as on. For example, the default gives the second row "5" and the fourth
            	// "-1".
            	String[] sdalarm = Bsangdam_main.sdalarm.split(",");
            	
            	M_Main mainitem = new M_Main("1", "0", "알림 사용 여부", "예약된 상담시간에 알람으로 알려줍니다.", sdalarm[0]);
        		m_orders.add(mainitem);
        		M_Main mainitem2 = new M_Main("1", "1", "상담 시작 전 알림", "상담 시작 전 알람으로 알려줍니다.", sdalarm[1]);
        		m_orders.add(mainitem2);
        		M_Main mainitem3 = new M_Main("1", "2", "상담 시작 정각 알림", "상담 시간이 되면 알람으로 알려줍니다.", sdalarm[2]);
        		m_orders.add(mainitem3);
        		M_Main mainitem4 = new M_Main("1", "3", "상담 시작 후 미입장 알림 ", "상담 시작 후 입장하지 않을 시 알람으로 알려줍니다. \n상대방의 입장 호출 알림과 중복될 수 있습니다.", sdalarm[3]);
        		m_orders.add(mainitem4);

        		maintext.setText("상담 알림 설정");
        		
            }
            
    		// The adapter is built after the branches so it sees whichever rows were added.
    		// getView inflates rows through the activity's own inflater service.
    		m_adapter = new FeedAdapter(getApplicationContext(), R.layout.myoptionnew_sub_item, m_orders);
        	// Thin one-pixel divider between rows.
        	mylistview.setDividerHeight(1);
        	mylistview.setAdapter(m_adapter);   	 
        	m_adapter.notifyDataSetChanged();
        }
        
        //뒤로가기 버튼
     	backbutton.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			MyOption_New_Sub.this.finish();
    		}
    	});
    }
    
	/**
	 * One option row. hid is the row's index within its mode and is also the value saved for
	 * checkbox modes. hchk is "0"/"1" in checkbox modes, and "n" or a minute count in sdalarm
	 * mode. Every row built here has hno "1".
	 */
	class M_Main {
	     private String hno = "";
	     private String hid = "";	
	     private String hname = "";
	     private String hdetail = "";
	     private String hchk = "";
	     

	     public M_Main(String hno, String hid, String hname, String hdetail,String hchk) {
	            this.hno = hno;
	            this.hid = hid;
	            this.hname = hname;
	            this.hdetail = hdetail;
	            this.hchk = hchk;
	      }
	     public String gethno() {
	            return hno;
	      }
	     public String gethid() {
	            return hid;
	      }
	     public String gethname() {
	            return hname;
	      }
	     public String gethdetail() {
	            return hdetail;
	      }
	     public String gethchk() {
	            return hchk;
	     }
	     public void sethno(String hno){
	    	 this.hno = hno;
	     }
	     public void sethid(String hid){
	    	 this.hid = hid;
	    }
	     public void sethname(String hname){
	    	 this.hname = hname;
	     }
	     public void sethdetail(String hdetail){
	    	 this.hdetail = hdetail;
	     }
	     public void sethchk(String hchk){
	    	 this.hchk = hchk;
	    }
	}

    /**
     * Nothing is reloaded on resume, so the rows keep the state read in onCreate plus any edits
     * made on screen.
     */
    @Override
	public void onResume()
	{
		super.onResume(); 
	  }
    
    /**
     * Builds a cancelable, indeterminate spinner dialog with the all_message3 text for id 1; any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	switch(id)
    	{
    		case DEFAULT_PROGRESS_BAR:
    			// Kept in dlgProgress so the instance can be reached after creation.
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
     * Binds each M_Main to a row. Its listeners change the shared M_Main objects, refresh through
     * the static m_adapter, and persist the result to moptions.
     */
    private class FeedAdapter extends ArrayAdapter<M_Main> {

        private ArrayList<M_Main> items;

        public FeedAdapter(Context context, int textViewResourceId, ArrayList<M_Main> rssitem) {
                super(context, textViewResourceId, rssitem);
                this.items = rssitem;
        }
        @Override
        public View getView(final int position, View rowview, ViewGroup parent) {
                View view = rowview;
                // Inflates the checkbox layout only when there is no recycled view; otherwise the
                // recycled view is rebound.
                if (view == null) {
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = vi.inflate(R.layout.myoptionnew_sub_item, null);
                }
                final M_Main p = items.get(position);          
                
                if (p != null) {
                	
                	// In sdalarm mode a fresh sd layout is inflated on every call, replacing any
                	// recycled or just-inflated view.
                	if(gubun1.equals("sdalarm")){
                		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = vi.inflate(R.layout.sd_myoptionnew_sub_item, null);
                        
                        
                        TextView htext = (TextView) view.findViewById(R.id.htext); 
        		        TextView gtext = (TextView) view.findViewById(R.id.gtext); 
        		        ImageView proimage = (ImageView) view.findViewById(R.id.proimage);
        		        

        		        if(htext!=null){
        		        	htext.setText(p.gethname());
	                    }
	                    if(gtext!=null){
	                    	gtext.setText(p.gethdetail());
	                    }
	                    if(proimage!=null){
	                    	// Any value other than "n" counts as on, including "0" and negative
	                    	// minutes.
	                    	if(p.gethchk().equals("n")){
	                    		proimage.setImageResource(R.drawable.sd_switch_off);
	                    	}else{
	                    		proimage.setImageResource(R.drawable.sd_switch_on);
	                    	}
	                    	
	                    	
	                    	// Row 0 is the master switch. While it is "n", each drawn row is
	                    	// forced to "n" and shown off, so its time settings are hidden below.
	                    	if(items.get(0).gethchk().equals("n")){
	                    		p.sethchk("n");
	                    		proimage.setImageResource(R.drawable.sd_switch_off);
	                    	}
	                    	
	                    	proimage.setOnClickListener(new View.OnClickListener() {
        		        		
        		        		@Override
        		        		public void onClick(View v) {
        		        			// Turning a row on restores its default by hid: 0 to "1", 1 to
        		        			// "5", 2 to "0", 3 to "-1", the same fields as the default
        		        			// "1,5,0,-1".
        		        			if(p.gethchk().equals("n")){
        		        				if(p.gethid().equals("0")){
        		        					p.sethchk("1");
        		        				}
        		        				if(p.gethid().equals("1")){
        		        					p.sethchk("5");
        		        				}
        		        				if(p.gethid().equals("2")){
        		        					p.sethchk("0");
        		        				}
        		        				if(p.gethid().equals("3")){
        		        					p.sethchk("-1");
        		        				}
        		        				// Turning on any row also turns the master row on, so a
        		        				// sub-alarm never stays on under a master that is off.
        		        				if(items.get(0).gethchk().equals("n")){
    		        						items.get(0).sethchk("1");
    		        					}
        		        				
        		        				// Turning on the master itself resets all four rows to
        		        				// their defaults. This needs at least four items, which
        		        				// sdalarm mode always adds.
        		        				if(position==0){
        		        					items.get(0).sethchk("1");
        		        					items.get(1).sethchk("5");
        		        					items.get(2).sethchk("0");
        		        					items.get(3).sethchk("-1");		        					
        		        				}
        		        				
        		        			}else{
        		        				// Turning a row off marks it "n". Turning off the master
        		        				// marks every row "n".
        		        				p.sethchk("n");
        		        				if(position==0){
        		        					for(int i=0;i<items.size();i++){
        		        						items.get(i).sethchk("n");
        		        					}
        		        				}
        		        			}
        		        			// Redraw first so the switch images and time blocks follow the
        		        			// new hchk values.
        		        			m_adapter.notifyDataSetChanged();	
        		        			
        		        			// Joins every row's hchk with commas in row order. For
        		        			// example, master on and row 1 off gives "1,n,0,-1".
        		        			String sdalarm="";
        		        			for(int i=0;i<items.size();i++){
        		        				sdalarm+=i!=0?",":"";
        		        				sdalarm+=items.get(i).gethchk();
        		        			}
        		        			
        		        			SQLiteDatabase abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        			     			// Updates the row that onCreate inserted or found, then
        			     			// mirrors the value into the static field so other screens see
        			     			// it without rereading the database.
        			     			abook_db.execSQL("update moptions set ovalue=\""+sdalarm+"\" where okey='sdalarm';");							
        			     			abook_db.close(); 
        			     			Bsangdam_main.sdalarm = sdalarm;
        		        			
        		        		}
        		        	});
        		        }
	                    
	                    
	                    LinearLayout linear = (LinearLayout) view.findViewById(R.id.timesetting); 
	                    TextView htext2 = (TextView) view.findViewById(R.id.htext2);
        		        Spinner spinner1 = (Spinner) view.findViewById(R.id.gspinner);
        		        
        		        
	                    // The time picker is shown only for rows that are on with hid 1 (before
	                    // start) or hid 3 (after start). Rows 0 and 2 carry no minute choice.
	                    if(p.gethchk().equals("n") || p.gethid().equals("0") || p.gethid().equals("2")){
	                    	linear.setVisibility(View.GONE);
	                    }else if(p.gethid().equals("1")){
	                    	linear.setVisibility(View.VISIBLE);
	                    	
	                    	// Choices run from 5 to 30 minutes in steps of 5; each label is the
	                    	// number followed by 분전.
	                    	final ArrayList<String> itemlist1 = new ArrayList<String>();
	            	    	itemlist1.add("5분전");itemlist1.add("10분전");itemlist1.add("15분전");itemlist1.add("20분전");itemlist1.add("25분전");itemlist1.add("30분전");
	            	    	ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, itemlist1); 
	            	    	adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            	    	spinner1.setPrompt("시간 선택");
	            	    	spinner1.setAdapter(adapter1);
	        	        	spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        				public void onItemSelected(AdapterView<?> arg0, View arg1,
	        						int arg2, long arg3) {
	        					
	        					// Saves the text before "분". For example, "15분전" stores "15", and
	        					// the whole four-field string is then rewritten.
	        					p.sethchk(itemlist1.get(arg2).toString().substring(0,itemlist1.get(arg2).toString().indexOf("분")));
	        					
	        					String sdalarm="";
	        					for(int i=0;i<items.size();i++){
	        						sdalarm+=i!=0?",":"";
	        						sdalarm+=items.get(i).gethchk();
	        					}
	        					SQLiteDatabase abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
						     			abook_db.execSQL("update moptions set ovalue=\""+sdalarm+"\" where okey='sdalarm';");							
						     			abook_db.close(); 
						     			Bsangdam_main.sdalarm = sdalarm;
	        					
	        				}
	        				public void onNothingSelected(AdapterView<?> arg0) { }
	        			   }); 
	        	        	// Finds the label for the current value. For example, "10" becomes
	        	        	// "10분전" at index 1.
	        	        	spinner1.setSelection(itemlist1.indexOf(p.gethchk()+"분전"));
	                    	
	                    }else if(p.gethid().equals("3")){
	                    	linear.setVisibility(View.VISIBLE);
	                    	
	                    	// Choices run from 1 to 5 minutes; each label is the number followed
	                    	// by 분후.
	                    	final ArrayList<String> itemlist1 = new ArrayList<String>();
	            	    	itemlist1.add("1분후");itemlist1.add("2분후");itemlist1.add("3분후");itemlist1.add("4분후");itemlist1.add("5분후");
	            	    	ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, itemlist1); 
	            	    	adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            	    	spinner1.setPrompt("시간 선택");
	            	    	spinner1.setAdapter(adapter1);
	        	        	spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        				public void onItemSelected(AdapterView<?> arg0, View arg1,
	        						int arg2, long arg3) {
	        					
	        					// The minute count is stored negative. For example, "3분후" stores
	        					// "-3", which also matches the "-1" default for this row.
	        					p.sethchk("-"+itemlist1.get(arg2).toString().substring(0,itemlist1.get(arg2).toString().indexOf("분")));
	        					
	        					String sdalarm="";
	        					for(int i=0;i<items.size();i++){
	        						sdalarm+=i!=0?",":"";
	        						sdalarm+=items.get(i).gethchk();
	        					}
	        					SQLiteDatabase abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
						     			abook_db.execSQL("update moptions set ovalue=\""+sdalarm+"\" where okey='sdalarm';");							
						     			abook_db.close(); 
						     			Bsangdam_main.sdalarm = sdalarm;
	        					
	        				}
	        				public void onNothingSelected(AdapterView<?> arg0) { }
	        			   }); 
	        	        	// Removes the minus sign to rebuild the label. For example, "-3"
	        	        	// becomes "3분후".
	        	        	spinner1.setSelection(itemlist1.indexOf(p.gethchk().replace("-", "")+"분후"));
	                    	
	                    }
                	}else{
                		// Checkbox modes: every row in the list behaves as one choice out of many.
                		TextView htext = (TextView) view.findViewById(R.id.htext); 
            	        TextView gtext = (TextView) view.findViewById(R.id.gtext); 
            	       
            	        ImageView proimage = (ImageView) view.findViewById(R.id.proimage);

            	        // The active bitmap marks the selected row; boxcheck marks the others.
            	        // Both are decoded again on every getView call.
            	        Bitmap boxcheckact = BitmapFactory.decodeResource(MyOption_New_Sub.this.getResources(), R.drawable.box_check_act);
                   		final Bitmap boxcheck = BitmapFactory.decodeResource(MyOption_New_Sub.this.getResources(), R.drawable.box_check);


            	        // Only an unselected row ("0") reacts to a tap. It clears every row to
            	        // "0", then sets itself to "1", so exactly one row is checked. Tapping the
            	        // selected row does nothing.
            	        proimage.setOnClickListener(new View.OnClickListener() {
            	        	
            	        	@Override
            	        	public void onClick(View v) {
            	        		if(p.gethchk().equals("0")){
            	        			for(int i=0;i<items.size();i++){
            	        				items.get(i).sethchk("0");
            	        			}
            	        			p.sethchk("1");
            	        			m_adapter.notifyDataSetChanged();
            	        			
            	        			// The row's hid becomes the stored option value. For example,
            	        			// tapping the third pushsound row stores "2".
            	        			String tag = p.gethid();
            	        			// Each mode updates its own okey and static field. Bluetooth
            	        			// writes 'autooff2', the key onCreate reads.
            	        			if(gubun1.equals("autooff")){
            	        				SQLiteDatabase abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        			     					abook_db.execSQL("update moptions set ovalue=\""+tag+"\" where okey='autooff2';");							
        			     					abook_db.close(); 
        			     					Xidstory_main.autooff = tag;
            	        				}else if(gubun1.equals("pushsound")){
            	        					SQLiteDatabase abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        			     					abook_db.execSQL("update moptions set ovalue=\""+tag+"\" where okey='pushsound';");							
        			     					abook_db.close(); 
        			     					Xidstory_main.pushsound = tag;
            	        				}else if(gubun1.equals("sortkey")){
            	        					SQLiteDatabase abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        			     					abook_db.execSQL("update moptions set ovalue=\""+tag+"\" where okey='sortkey';");							
        			     					abook_db.close(); 
        			     					Xidstory_main.sortkey = tag;
            	        				}else if(gubun1.equals("autosugang")){
            	        					SQLiteDatabase abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        			     					abook_db.execSQL("update moptions set ovalue=\""+tag+"\" where okey='autosugang';");							
        			     					abook_db.close(); 
        			     					Xidstory_main.autosugang = tag;
            	        				}else if(gubun1.equals("autotime")){
            	        					SQLiteDatabase abook_db=openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
        			     					abook_db.execSQL("update moptions set ovalue=\""+tag+"\" where okey='autotime';");							
        			     					abook_db.close(); 
        			     					Xidstory_main.autotime = tag;
            	        				}
            	        						
            	        		}
            	        		}
            	        	});
            	        
            	        if(proimage!=null){
            	        	// "0" draws the empty box; any other value draws the checked box.
            	        	if(p.gethchk().equals("0")){
            	        		proimage.setImageBitmap(boxcheck);
            	        	}else{
            	        		proimage.setImageBitmap(boxcheckact);
            	        	}
            	        }
            	        if(htext!=null){
            	        	htext.setText(p.gethname());
            	        }
            	        if(gtext!=null){
            	        	gtext.setText(p.gethdetail());
            	        }
                	}

                        
                }
                // Returns the bound row, which in sdalarm mode is the newly inflated sd view.
                return view;
        	
        } 
	}
}
