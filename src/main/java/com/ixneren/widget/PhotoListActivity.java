/*
 * Shows the photos of one photo-manager tab as a checkable list and lets the user preview,
 * inspect, delete or upload them. Background loader threads read rows from the database into mData
 * and post to Handlers on the main thread, which dismiss progress dialogs and rebuild MyAdapter.
 * The adapter's checkedMap, indexed by list position, is what the delete and upload actions read.
 * Uploading copies the checked rows into parallel lists, estimates a duration from total file size
 * and network type, and runs UploadThread while mProgressHandler animates a timed bar that reaches
 * 100 only after a result dialog sets endProgress. An empty table yields one placeholder row, for
 * which neither the options menu nor the context menu offers items.
 */
package com.ixneren.widget;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixneren.R;
import com.ixneren.adapter.ImageAdapter;
import com.ixneren.http.UploadPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.signin.SigninActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoListActivity extends ListActivity {
	 
	private static String TAG = "PhotoListActivity";
	
	/**
	 * Public and static, so it holds the list view of the instance that last assigned it;
	 * reassigned in onCreate and on a reload in onResume.
	 */
	public static ListView listView = null ;
	/**
	 * Database helper. getDataFromDb creates a fresh one on every load, and deleteDataThread and
	 * UploadThread reuse whichever instance was assigned last.
	 */
	private ImageAdapter db_location = null ;
	/**
	 * Keys of each row map in mData; the same keys are read by the menus, the delete and upload
	 * code and MyAdapter.getView.
	 */
	public static final String IMAGEPATH = "image";
	public static final String PRETHUMBPATH = "prethumb";
	public static final String THUMBPATH = "thumb";	
	public static final String MINITHUMBPATH = "minithumb";
	public static final String IMAGEID = "id";
	public static final String IMAGENAME = "imagename";
	public static final String DATE = "date";
	public static final String LAT = "lat";
	public static final String LONG = "long";
	public static final String ADD = "address";
	public static final String GALLERY = "gallery";
	public static final String NOTE = "note";
	public static final String TYPE = "type";
	/**
	 * Empty for a row read from the database; the placeholder row built for an empty table holds
	 * the no-data message instead, and the menus test row 0 for this.
	 */
	public static final String IMAGEISNULL = "imageisnull";
	/**
	 * Holds an int column as text; the placeholder row uses "0".
	 */
	public static final String ATTENTION = "attention";
	
	/**
	 * Item ids of the per-row context menu, matched in onContextItemSelected.
	 */
	protected static final int CONTEXT_ITEM_PREVIEW = 0X0001;
    protected static final int CONTEXT_ITEM_INFO = 0X0002;
    
	/**
	 * Options menu ids, Menu.FIRST plus 1 to 4; the upload item is added only on tab0.
	 */
	protected static final int MENU_ITEM_MARK_ALL = Menu.FIRST+1;
	protected static final int MENU_ITEM_MARK_CANCEL = Menu.FIRST+2;
	protected static final int MENU_ITEM_MARK_DELETE = Menu.FIRST+3;
	protected static final int MENU_ITEM_MARK_UPLOAD = Menu.FIRST+4;
	
	/**
	 * One id for every upload notification, so startNotification replaces the previous one and the
	 * success and failure paths cancel it.
	 */
	private static final int NOTIFICATION_ID = 0X0001;

	/**
	 * Cursor of the latest load, opened by getDataFromDb and closed there once every row is read.
	 */
	private Cursor mCursor = null ;	
	/**
	 * Millisecond multiplier for the fast progress ticks, computed in uploadAll as
	 * uploadTime*10/60 with integer division.
	 */
	public static int delayed = 0;
	
    // progress message token
	protected static final int GUI_STOP_NOTIFIER = 0X0108;
	protected static final int GUI_THREADING_NOTIFIER = 0X0109;
    
	/**
	 * Maximum of the horizontal upload progress bar.
	 */
	private static final int MAX_PROGRESS = 100;
    /**
     * Current value of the upload bar; every incrementProgressBy call in mProgressHandler is
     * matched by the same change here.
     */
    public static int mProgress = 0;
     
    /**
     * Set to 100 by a result dialog's OK button so the next progress tick jumps to the end; that
     * tick resets it to 0.
     */
    public static int endProgress = 0;
	
    /**
     * Parallel lists filled by the upload menu item: index i of every list describes the same
     * checked row, and UploadThread reads indexes below uploadCount.
     */
    private ArrayList<Integer> imageID = null;
    private ArrayList<String> imagePath = null;
    private ArrayList<String> preThumbPath = null;
    private ArrayList<String> thumbPath = null;
    private ArrayList<String> miniThumbPath = null;
    private ArrayList<String> takePhotoDate = null;
    private ArrayList<String> latitude = null;
    private ArrayList<String> longitude = null;
    private ArrayList<String> address = null;
    private ArrayList<String> gallery =  null;
    private ArrayList<String> note = null;
    private ArrayList<String> type = null;
    
    /**
     * Each dialog is created when its task starts; the load, refresh and delete dialogs are
     * dismissed and nulled by their GUI_STOP_NOTIFIER handlers.
     */
    private ProgressDialog loadProgressDialog = null;
    private ProgressDialog deleteProgressDialog = null;
    private ProgressDialog uploadProgressDialog = null;
    private ProgressDialog refreshListProgressDialog = null;
    private ProgressDialog uploadingProgressDialog = null;
    
    private NotificationManager notificationManager;
    private Notification notification;
   
    /**
     * Initial checked state given to every row each time listViewAddDataHandler builds a new
     * adapter; set by the mark-all and mark-cancel items.
     */
    private boolean checked = false ;
    /**
     * Loop gate of getDataFromDbThread; the thread clears it after its one pass, and onResume sets
     * it again before starting another.
     */
    private boolean runUpload = true ;
    /**
     * Loop gate of refreshListThread, set to true before each refresh thread starts.
     */
    private boolean runRefresh = true;
    private boolean deleteEnd = false ;
    
    /**
     * Current list adapter; it is replaced as a whole on each rebuild, which also replaces its
     * checkedMap.
     */
    private MyAdapter adapter = null ;
    /**
     * Rows of the list. Loader threads replace the reference, and the next adapter built wraps the
     * new list.
     */
    private List<Map<String,String>> mData ;
    /**
     * Scratch field used by getDataFromDb for the row it is building; each row gets a new map.
     */
    private Map<String,String> adapterMap ;
    /**
     * Passed to SimpleAdapter's constructor; MyAdapter.getView binds its views itself from the row
     * maps.
     */
    private String[] from={MINITHUMBPATH,IMAGENAME,DATE} ; 
    private int[] to={R.id.image,R.id.date,R.id.date} ;
    private Context mContext = null ;
 
    /**
     * Estimated duration figure shown in the upload messages, rounded up to tens as traced in
     * startUploadPhoto.
     */
    private int uploadTime = 0;
    private int uploadCount = 0;
    /**
     * Total size in bytes of the checked image files; shown divided by 1024 with a K suffix.
     */
    private int uploadLength = 0;
    /**
     * Estimate text built in startUploadPhoto for GPRS or in uploadAll for Wi-Fi; uploadAll puts
     * it at the start of the progress message.
     */
    private StringBuffer uploadMessage = null;
    private String uploadPhotoName = null;
    private boolean runUploadThread = false ;
    /**
     * Progress value from which mProgressHandler switches to slow random ticks; set between 89 and
     * 92 per upload.
     */
    private int delayedProgress = 0;
    /**
     * Created by UploadThread; the stop buttons call shutdownHttp on it.
     */
    private UploadPhoto upload = null;
    /**
     * Written only by getWifiGprsSetting, as "GPRS" or "WIFI"; stays null until one of those
     * networks is found.
     */
    private String networkState = null;
    /**
     * Row captured in onCreateContextMenu and read when a context item is chosen.
     */
    private String prePhotoPath = null;
	private String prePhotoThumbPath = null;
	private String photoID = null;
	private String photoAttention = "0";
	private Thread uploadThread = null;
	
	/**
	 * Check box inside the guest notice dialog; its click listener flips
	 * CameraDialogActivity.showCheckBox.
	 */
	private CheckBox checkBox= null ;
	/**
	 * Read by every MyAdapter.getView call; getDataFromDb sets it true when rows exist and false
	 * for the placeholder row.
	 */
	private boolean checkboxVisible = true;
	/**
	 * Set by the stop buttons; UploadThread skips every remaining photo once it is true.
	 */
	private boolean stopUploadFlag = false;

	/**
	 * True only between onCreate and the onResume that follows it, so that first onResume does not
	 * load a second time.
	 */
	private boolean onCreateFlag = false ;
	
	/**
	 * Static flag read by onResume: when true and the resume does not follow onCreate directly,
	 * the list is reloaded and the flag is cleared.
	 */
	public static boolean listRefresh = false ;

	/**
	 * Sets up shared state. If UploadPhoto.uploadEndState is 0, it shows a dialog whose only
	 * button finishes the activity and loads nothing; otherwise it shows a load dialog and starts
	 * getDataFromDbThread, whose handlers fill the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		displayAvailMemory();
		mContext = this ;
		// endProgress is static, so a jump request left by another instance is cleared before this
		// one can show a bar.
		endProgress = 0 ; 
		mData = new ArrayList<Map<String,String>>();
		listView = getListView();
		Log.e(TAG,"onCreate  <<<<<<<<<<<<<< ");
		
		if(UploadPhoto.uploadEndState == 0){

			uploadingProgressDialog = new ProgressDialog(PhotoListActivity.this);
			uploadingProgressDialog.setTitle(getString(R.string.camera_control_dialog_upload_progress_title));
			uploadingProgressDialog.setMessage(getString(R.string.photo_list_dialog_uploading1));
			uploadingProgressDialog.setCancelable(false);
			// The dialog cannot be cancelled, so this button is the only way out, and it closes
			// the activity rather than the list.
			uploadingProgressDialog.setButton(getText(R.string.button_ok),new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog,
						int whichButton) {
					
					uploadingProgressDialog.dismiss();
					finish();
				}
				
			});

			uploadingProgressDialog.show();

			// The button exists only after show().
			uploadingProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);

		} else {
			// Not cancelable; loadProgressEndHandler dismisses it after the loader thread has read
			// the rows.
			loadProgressDialog = ProgressDialog.show(PhotoListActivity.this,null,getString(R.string.photo_list_dialog_load));
			loadProgressDialog.setCancelable(false);

			Thread mThread = new getDataFromDbThread();
			mThread.start();	
		}

		registerForContextMenu(listView);	
		// Tells the onResume that runs next to skip its reload, since the load has just started
		// here.
		onCreateFlag = true ;
	}
	
	/**
	 * Reloads the list when listRefresh is set and this resume does not directly follow onCreate,
	 * repeating onCreate's two branches; super.onResume runs in either case.
	 */
	@Override
	protected void onResume() {
		
		Log.e(TAG,"listRefresh ====== "+listRefresh);
		Log.e(TAG,"!onCreateFlag ====== "+!onCreateFlag);
		Log.e(TAG,"UploadPhoto.uploadEndState ====== "+UploadPhoto.uploadEndState);
		Log.e(TAG,"onResume <<<<<<< ");
		 
		if(listRefresh && !onCreateFlag ){
			
			// A new empty list; the current adapter keeps wrapping the old one until the rebuild
			// installs a new adapter.
			mData = new ArrayList<Map<String,String>>();
			listView = getListView();
			
			if(UploadPhoto.uploadEndState == 0){
				
				uploadingProgressDialog = new ProgressDialog(PhotoListActivity.this);
				uploadingProgressDialog.setTitle(getString(R.string.camera_control_dialog_upload_progress_title));
				uploadingProgressDialog.setMessage(getString(R.string.photo_list_dialog_uploading1));
				uploadingProgressDialog.setCancelable(false);
				uploadingProgressDialog.setButton(getText(R.string.button_ok),new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog,
							int whichButton) {
						
						uploadingProgressDialog.dismiss();
						finish();
					}
					
				});
				
				uploadingProgressDialog.show();
				
				uploadingProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
			}  else {
				loadProgressDialog = ProgressDialog.show(PhotoListActivity.this,null,getString(R.string.photo_list_dialog_load));
				loadProgressDialog.setCancelable(false);
				
				Log.e(TAG,"runUpload === "+runUpload);
				
					// getDataFromDbThread clears runUpload after one pass. It must be set again
					// here, or the new thread would exit without loading.
					runUpload = true ;

					Thread mThread = new getDataFromDbThread();
					mThread.start();
			}
			registerForContextMenu(listView);
			// Cleared so that later resumes skip the reload until the flag is set again.
			listRefresh = false ;
		} 
		
		super.onResume();
		// From here on every onResume may reload.
		onCreateFlag = false ;
	}

	/**
	 * Clears every loop gate so a loader, refresh or upload thread that has not yet reached its
	 * loop skips it, and clears listRefresh and the mark-all state.
	 */
	@Override
	protected void onDestroy() {		
		
		super.onDestroy();
			
		checked = false ;
		runUpload = false ;
		runRefresh = false ;
		runUploadThread = false ;
		listRefresh = false;
		mProgressHandler.removeMessages(0);	// no result dialog ends the progress ticks now
	}

	/**
	 * Builds the menu only when row 0 is a real row, so the placeholder gets none. The pressed
	 * row's paths, id and attention value are copied into fields because onContextItemSelected
	 * reads them from there.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, 	ContextMenu.ContextMenuInfo menuInfo) {

		if(mData.get(0).get(IMAGEISNULL) == ""){
	        Log.e(TAG,"v.getId() <<<< " + v.getId());
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo ;
			Log.e(TAG,"info <<<<< " + info);
			
			prePhotoPath = mData.get(info.position).get(IMAGEPATH);
			prePhotoThumbPath = mData.get(info.position).get(THUMBPATH);
			photoID = mData.get(info.position).get(IMAGEID);
			photoAttention = mData.get(info.position).get(ATTENTION);
			menu.setHeaderTitle(mData.get(info.position).get(IMAGENAME));
	        menu.add(0, CONTEXT_ITEM_PREVIEW, 0, R.string.photo_list_context_menu_preview);
	        menu.add(0, CONTEXT_ITEM_INFO, 0, R.string.photo_list_context_menu_info);
		}
    }
	
    /**
     * Starts the preview or the info screen for the row captured in onCreateContextMenu; both
     * intents carry flag "list". Returns true so the selection counts as handled.
     */
    public boolean onContextItemSelected (MenuItem item){
    	
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	int menuItemIndex = item.getItemId();
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	    	    	
      	switch(menuItemIndex){
  
    	case CONTEXT_ITEM_PREVIEW :
    		
    		intent.setClass(mContext, SDPhotoPreviewActivity.class);
    		bundle.putString("photoPath",prePhotoPath);
    		bundle.putString("photoThumbPath", prePhotoThumbPath);
    		bundle.putString("flag", "list");
    		intent.putExtras(bundle);
    		mContext.startActivity(intent);
  		
    		break;
    		
    	case CONTEXT_ITEM_INFO :
    		
    		intent.setClass(PhotoListActivity.this, SDPhotoInfoMainActivity.class);
    		bundle.putString("photoThumbPath", prePhotoThumbPath);
    		bundle.putString("flag", "list");
    		// IMAGEID is kept as text in the row map and is converted back to an int for this
    		// extra.
    		bundle.putInt("photoID", Integer.parseInt(photoID));
    		bundle.putString("photoAttention", photoAttention);
    		intent.putExtras(bundle);
    		startActivity(intent);
    		
    		break;
    	}    	    	
    	
    	return true;
    }
	/**
	 * Runs on the main thread whenever a loader, the delete thread or a menu item posts to it. It
	 * builds a new MyAdapter over the current mData with every row set to checked and installs it,
	 * which redraws the list and drops earlier per-row ticks.
	 */
	Handler listViewAddDataHandler = new Handler(){
		public void handleMessage(Message msg) {
			Log.e(TAG,"listViewAddDataHandler start 0 <<<<< ");
			
			adapter = new MyAdapter(mContext, mData, R.layout.photo_manager_listview, from, to,checked); 
			Log.e(TAG,"listViewAddDataHandler start 1 <<<<< ");
			Log.e(TAG,"adapter.getCount() ===== " + adapter.getCount());
			PhotoListActivity.this.setListAdapter(adapter);
			Log.e(TAG,"listViewAddDataHandler start 2 <<<<< ");
			
			super.handleMessage(msg);
			Log.e(TAG,"listViewAddDataHandler start 3 <<<<< ");
		}
	};
	  
    /**
     * Closes the initial load dialog once getDataFromDbThread posts GUI_STOP_NOTIFIER, then logs
     * free memory.
     */
    Handler loadProgressEndHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case GUI_STOP_NOTIFIER:
    			loadProgressDialog.dismiss();
    			loadProgressDialog = null;
    			displayAvailMemory();
    			break;
    		}
   			super.handleMessage(msg);
    	} 		
    };
    
   /**
    * Same as loadProgressEndHandler, for the dialog shown while the list is reloaded after an
    * upload.
    */
   Handler refreshListProgressEndHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case GUI_STOP_NOTIFIER:
    			refreshListProgressDialog.dismiss();
    			refreshListProgressDialog = null;
    			break;
    		}
   			super.handleMessage(msg);
    	} 		
    };
       
	Handler listViewFreshHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			PhotoListActivity.this.setListAdapter(adapter);
			super.handleMessage(msg);
		}	  
	};
	/**
	 * Random factor of the current tick delay.
	 */
	int randomNumber = 0;
	/**
	 * Drives the timed upload bar on the main thread. Each message advances the bar by one and
	 * schedules the next tick, with a delay chosen by how far the bar has come. It holds at 98
	 * until a result dialog sets endProgress to 100.
	 */
	Handler mProgressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            // Jump requested by a result dialog: the bar goes to 99 at once, and mProgress becomes
            // 100 before the scheduled tick runs, so that tick dismisses the dialog. Example: at
            // mProgress 57 the bar grows by 42 to 99, then mProgress becomes 100.
            if(endProgress == 100){       	
            	endProgress = 0;

                uploadProgressDialog.incrementProgressBy(MAX_PROGRESS-mProgress - 1);
                mProgress += MAX_PROGRESS-mProgress - 1;
                mProgressHandler.sendEmptyMessageDelayed(0,500);
                mProgress++;
            } else {
				// Ticks are started only from uploadAll's GPRS and WIFI branches; with any other
				// state nothing is scheduled and the ticks stop.
				if(networkState.equals("GPRS") || networkState.equals("WIFI")){
					if(mProgress >= MAX_PROGRESS){
						Log.e(TAG,"dialog dismiss<<<<<<<<<<");
						uploadProgressDialog.dismiss();
					} else if(mProgress >= delayedProgress && mProgress < 98){
						randomNumber = (int)(Math.random()*220) + 1;
						mProgress ++;
						uploadProgressDialog.incrementProgressBy(1);
						mProgressHandler.sendEmptyMessageDelayed(0,randomNumber*40);
					} else if(mProgress == 98) {
						mProgressHandler.sendEmptyMessageDelayed(0,200);
					} else {
	                    randomNumber = (int)(Math.random()*120) + 1;
	                    mProgress ++;
	                    uploadProgressDialog.incrementProgressBy(1);
	                    mProgressHandler.sendEmptyMessageDelayed(0,delayed*randomNumber);						
					}
				}
            }
        }
    };
	
	/**
	 * Shown when UploadThread ends with uploadEndState 1. It reports the count and size, and its
	 * OK button finishes the bar, dismisses it and reloads the list from the database.
	 */
	Handler uploadSucceedHandler = new Handler(){
		
		public void handleMessage(Message msg) {

			// Example: with uploadCount 3 and uploadLength 2560000 bytes, the message ends with 3
			// and 2500 K.
			StringBuffer tempMessage = new StringBuffer(getText(R.string.photo_list_dialog_upload_succeed_message)
										+ getText(R.string.camera_control_dialog_upload_progress_split).toString()
										+ getText(R.string.photo_list_dialog_upload_count)
										+ uploadCount + " "
										+ getText(R.string.photo_list_dialog_upload_length)
										+ uploadLength / 1024 + " K");
										
			AlertDialog uploadSucceedDialog = new AlertDialog.Builder(PhotoListActivity.this)
			.setTitle(R.string.camera_control_dialog_upload_succeed_title)
			.setMessage(tempMessage)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {
							
							// Makes the next progress tick take the jump branch.
							endProgress = 100;
							uploadProgressDialog.dismiss();
							
							refreshListProgressDialog = ProgressDialog.show(PhotoListActivity.this,null,getString(R.string.photo_list_dialog_upload_refresh_listview));
							runRefresh = true ;
							Thread mThread = new refreshListThread();
							mThread.start();
							// Rebuilds the list at once from the current mData; refreshListThread
							// posts the same message again once the database has been read.
							listViewAddDataHandler.sendMessage(listViewAddDataHandler.obtainMessage());
						}
					}
			).show();
			uploadSucceedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
		}
	};
	 
	/**
	 * Failure counterpart of uploadSucceedHandler, for uploadEndState -1; the list is reloaded the
	 * same way.
	 */
	Handler uploadFailedHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			
			AlertDialog uploadFailedDialog = new AlertDialog.Builder(PhotoListActivity.this)
			.setTitle(R.string.camera_control_dialog_upload_failed_title)
			.setMessage(R.string.camera_control_dialog_upload_failed_message)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface,int i) {
					
					// The reload runs only if this instance created an upload progress dialog.
					if (uploadProgressDialog != null) {
						
						endProgress = 100;
						uploadProgressDialog.dismiss();
						
						refreshListProgressDialog = ProgressDialog.show(PhotoListActivity.this,
												null,
												getString(R.string.photo_list_dialog_upload_refresh_listview));
						runRefresh = true ;
						Thread mThread = new refreshListThread();
						mThread.start();
						listViewAddDataHandler.sendMessage(listViewAddDataHandler.obtainMessage());
					}
				}
			}
			).show();
			uploadFailedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
		}
	};
			
	/**
	 * Closes the delete dialog when deleteDataThread posts GUI_STOP_NOTIFIER; the thread then
	 * posts the list rebuild.
	 */
	Handler deleteProgressEndHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case GUI_STOP_NOTIFIER:
    			deleteProgressDialog.dismiss();
    			deleteProgressDialog = null;
    			break;
    		}
   			super.handleMessage(msg);
    	} 		
    };
    
	Handler dataNullHandler1 = new Handler(){

		public void handleMessage(Message msg) {
	
			AlertDialog noDataDialog = new AlertDialog.Builder(PhotoListActivity.this)
								.setTitle(R.string.camera_control_dialog_upload_progress_alert)
								.setMessage(R.string.photomanager_dialog_nodata)
								.setCancelable(false)
								.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialoginterface,int i) {
									}
								}
								).show();
			noDataDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
			super.handleMessage(msg);
		}
		
	};
			
	/**
	 * Deletes the checked rows' files and database records on a worker thread, then asks the main
	 * thread to close the dialog and rebuild the list.
	 */
	private class deleteDataThread extends Thread {
		
	    public void run(){

			// The rows are removed from a copy: mData backs the list on screen, which only the main
			// thread may change. The copy replaces mData before the list is rebuilt.
			List<Map<String,String>> rows = new ArrayList<Map<String,String>>(mData);
			// The copy shrinks as rows are removed, so the bound is taken once, before the loop.
			int adapterCount = adapter.getCount();
			int j = 0 ;
			
			// Reuses the helper last assigned by getDataFromDb, so a load must have run before a
			// delete.
			db_location.open();
	    	
	    	for(int i = 0 ; i < adapterCount ; i++){
	    		
	    		// checkedMap is keyed by position as the list stood when the adapter was built,
	    		// not by the shrinking copy.
	    		if(adapter.checkedMap.get(i)){

	    			Log.e(TAG,"i ==== "+i);
	    			
	    			// Each removal shifts the later rows of the copy down by one. j counts the rows
	    			// already removed, so i-j maps the adapter position to the current index.
	    			// Example: with rows 1 and 3 checked, row 1 is removed at i=1, then j=1 and
	    			// position 3 is found at index 2 of the copy.
	    			File imageFile = new File(rows.get(i-j).get(IMAGEPATH));
	    			File thumbFile = new File(rows.get(i-j).get(PRETHUMBPATH));
	    			File preThumbFile = new File(rows.get(i-j).get(THUMBPATH));
	    			File miniFile = new File(rows.get(i-j).get(MINITHUMBPATH));

	    			// Each of the four files is deleted only if it exists; a missing file does not
	    			// stop the database record from being removed.
	    			if(imageFile.exists()){
	    				imageFile.delete();
	    			}
	    			if(thumbFile.exists()){
	    				thumbFile.delete();
	    			}
	    			if(miniFile.exists()){
	    				miniFile.delete();
	    			}
	    			if(preThumbFile.exists()){
	    				preThumbFile.delete();
	    			}
	    			
	    			// The database record is removed by the row's IMAGEID, after its files.
	    			int ID = Integer.parseInt(rows.get(i-j).get(IMAGEID));
    				db_location.deletePhoto(ID);
    				rows.remove(i-j);
    				j++;
	    		}
	    	}
	    	
	    	db_location.close();
	    	// With every row deleted, the reload gives the placeholder row that the menus look for.
	    	mData = rows.isEmpty() ? getDataFromDb() : rows;
	    	
	    	// Waits 500 ms before closing the dialog; an interrupt only ends the wait early.
	    	try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	
	    	Log.e(TAG,"db_location.close()");
	    	
      	    // Dismissal and rebuild are posted in this order to the main thread, and mData was
      	    // already replaced above, so the new adapter shows only the remaining rows.
      	    Message m = new Message();
     		m.what = PhotoListActivity.GUI_STOP_NOTIFIER;
    		deleteProgressEndHandler.sendMessage(m);
    		Log.e(TAG,"deleteProgressEndHandler");
    		
    		Log.e(TAG,"listViewAddDataHandler start <<<<<");
    		Log.e(TAG,"listViewAddDataHandler.obtainMessage() ===== " + listViewAddDataHandler.obtainMessage());
    		
    		listViewAddDataHandler.sendMessage(listViewAddDataHandler.obtainMessage());
    		
    		Log.e(TAG,"listViewAddDataHandler end <<<<<");
	    }
	}
	
	/**
	 * Initial loader: reads the current tab's rows off the main thread, replaces mData, closes the
	 * load dialog and posts the list rebuild.
	 */
	public class getDataFromDbThread extends Thread {

		public void run() {

			// Runs at most one pass: runUpload is cleared at the end of it, and onDestroy clears
			// it as well.
			while (runUpload) {

				Log.e(TAG,
						"getDataFromDbThread  <<<<<<<<<<<<<<<<<<<<<<");

				mData.clear();
				// The thread was created without a Runnable, so this call does nothing.
				super.run();

				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				mData = getDataFromDb();
				Log.e(TAG,"Thread mData.size ====================="
								+ mData.size());
				// Posts the dismissal only while a load dialog is set; the handler nulls the field
				// after dismissing it.
				if (loadProgressDialog != null) {
					Message m = new Message();
					m.what = GUI_STOP_NOTIFIER;
					loadProgressEndHandler.sendMessage(m);
					Log.e(TAG,
							"run<<<<<<<<<<<<<<");
				}

				listViewAddDataHandler.sendMessage(listViewAddDataHandler
						.obtainMessage());
				runUpload = false;
			}
		}
	}
	/**
	 * Reloads the rows after an upload result dialog. It differs from getDataFromDbThread in its
	 * dialog and in not clearing mData first.
	 */
	private class refreshListThread extends Thread {

		public void run() {

			// Same single-pass pattern as getDataFromDbThread, controlled by runRefresh.
			while (runRefresh) {

				Log.e(TAG, "refreshListThread <<<< ");
				super.run();

				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				mData = getDataFromDb();
				Log.e(TAG,"Thread mData.size ====================="+ mData.size());
				if (refreshListProgressDialog != null) {
					Message m = new Message();
					m.what = GUI_STOP_NOTIFIER;
					refreshListProgressEndHandler.sendMessage(m);
					Log.e(TAG,"run<<<<<<<<<<<<<<");
				}

				listViewAddDataHandler.sendMessage(listViewAddDataHandler
						.obtainMessage());
				runRefresh = false;
			}
		}
	}

	/**
	 * Reads the tab's rows from the database into a new list, which callers put in mData; the list
	 * on screen is not touched. Runs on the loader threads. It opens and closes its own
	 * ImageAdapter and reassigns db_location.
	 */
	private List<Map<String,String>> getDataFromDb(){
		List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
		
		// A new helper on each call; the field keeps it for deleteDataThread and UploadThread.
		db_location = new ImageAdapter(PhotoListActivity.this);
		db_location.open();
		 
		Log.e(TAG, "PhotoManagerTabActivity.TABID  ======== " + PhotoManagerTabActivity.TABID);
		
		// TABID picks which ImageAdapter query fills the cursor, one for each of the three tabs.
		if (PhotoManagerTabActivity.TABID == "tab0") {
			mCursor = db_location.getUnUploadPhoto();
		} else if (PhotoManagerTabActivity.TABID == "tab1") {
			mCursor = db_location.getUploadPhoto();
		} else if (PhotoManagerTabActivity.TABID == "tab2"){
			mCursor = db_location.getDownloadPhoto();
		}
		
		Log.e(TAG, "mcursor <<<<<<< " + mCursor.toString());
		Log.e(TAG, "mCursor.getCount() ========"+ mCursor.getCount());

		// The cursor is handed to the activity's management and is also closed below once every
		// row is read.
		startManagingCursor(mCursor);
		while (mCursor.moveToNext()) {

			adapterMap = new HashMap<String, String>();
			adapterMap.put(IMAGEPATH,mCursor.getString(8));
			// The display name is the text before the first ".jpg", with each ';' turned into ':'.
			// Example: "a;b.jpg" becomes "a:b".
			adapterMap.put(IMAGENAME, mCursor.getString(9).split("\\.jpg")[0].replace(";", ":"));
			adapterMap.put(DATE,mCursor.getString(12));
			adapterMap.put(IMAGEID,mCursor.getString(0));
			adapterMap.put(PRETHUMBPATH,mCursor.getString(7));
			adapterMap.put(THUMBPATH,mCursor.getString(5));
			adapterMap.put(MINITHUMBPATH,mCursor.getString(6));
			// Column 3 goes to LAT and column 2 to LONG, each read as a double and stored as text.
			adapterMap.put(LAT,String.valueOf(mCursor.getDouble(3)));
			adapterMap.put(LONG,String.valueOf(mCursor.getDouble(2)));
			adapterMap.put(ADD,mCursor.getString(11));
			adapterMap.put(GALLERY,mCursor.getString(10));
			adapterMap.put(NOTE,mCursor.getString(15));
			adapterMap.put(TYPE,mCursor.getString(14));
			// Marks the row as real; the menu checks compare against this empty value.
			adapterMap.put(IMAGEISNULL,	"");
			adapterMap.put(ATTENTION, String.valueOf(mCursor.getInt(20)));
			Log.e(TAG, ATTENTION + " ====  "+ String.valueOf(mCursor.getInt(20)));
			rows.add(adapterMap);
			
			checkboxVisible = true;
		}

		// An empty result gets one placeholder row, so position 0 always exists for the menus. Its
		// fields are empty except ATTENTION "0" and the no-data text, and its check box is hidden.
		if (mCursor.getCount() == 0) {

			adapterMap = new HashMap<String, String>();
			adapterMap.put(IMAGEPATH, "");
			adapterMap.put(IMAGENAME, "");
			adapterMap.put(DATE, "");
			adapterMap.put(IMAGEID, "");
			adapterMap.put(PRETHUMBPATH, "");
			adapterMap.put(THUMBPATH, "");
			adapterMap.put(MINITHUMBPATH, "");
			adapterMap.put(LAT, "");
			adapterMap.put(LONG, "");
			adapterMap.put(ADD, "");
			adapterMap.put(GALLERY, "");
			adapterMap.put(NOTE, "");
			adapterMap.put(TYPE, "");
			adapterMap.put(ATTENTION, "0");
			adapterMap.put(IMAGEISNULL,	getString(R.string.photomanager_dialog_nodata));	
			rows.add(adapterMap);	
			
			checkboxVisible = false;
		}

		mCursor.close();
		db_location.close();
		return rows;		
	}
		
	/**
	 * Tapping a row flips its check box and records the new state in checkedMap under the row's
	 * position, which delete and upload read.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Log.e(TAG, "check position ===== " + position);
		
    	CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
    	checkBox.toggle();

    	adapter.checkedMap.put(position,checkBox.isChecked());
    	
    	Log.e(TAG,"checkBox.isChecked() ===== "+checkBox.isChecked());
    	
	}
	 
	/**
	 * Logs the selection, then returns the base class's value unchanged.
	 */
	public long getSelectedItemId (){
		
		Log.e(TAG,"getSelectedItemId ========"+super.getSelectedItemId());
		return super.getSelectedItemId();		
	}
	 
	/**
	 * Rebuilt from a cleared menu on each call. The placeholder row gets no items; mark all,
	 * cancel and delete appear on every tab, and upload only on tab0.
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		
		menu.clear();
		
		if(mData.get(0).get(IMAGEISNULL) == ""){

			if(PhotoManagerTabActivity.TABID.equals("tab0")){
				
				menu.add(0,PhotoListActivity.MENU_ITEM_MARK_ALL,1,
						R.string.photomanager_menu_mark_all)
				.setIcon(R.drawable.menu_markall);
				menu.add(0,PhotoListActivity.MENU_ITEM_MARK_CANCEL,2,
						R.string.photomanager_menu_mark_cancel)
				.setIcon(R.drawable.menu_unmarkall);	
				menu.add(0,PhotoListActivity.MENU_ITEM_MARK_DELETE,3,
						R.string.photomanager_menu_mark_delete)
				.setIcon(R.drawable.menu_delete);
				menu.add(0,PhotoListActivity.MENU_ITEM_MARK_UPLOAD,4,
						R.string.photomanager_menu_mark_upload)
				.setIcon(R.drawable.menu_upload);			
			} else {
				
				menu.add(0,PhotoListActivity.MENU_ITEM_MARK_ALL,1,
						R.string.photomanager_menu_mark_all)
				.setIcon(R.drawable.menu_markall);
				menu.add(0,PhotoListActivity.MENU_ITEM_MARK_CANCEL,2,
						R.string.photomanager_menu_mark_cancel)
				.setIcon(R.drawable.menu_unmarkall);	
				menu.add(0,PhotoListActivity.MENU_ITEM_MARK_DELETE,3,
						R.string.photomanager_menu_mark_delete)
				.setIcon(R.drawable.menu_delete);			
			}						
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles the four menu items; every path returns the base class's result.
	 */
	public boolean onOptionsItemSelected (MenuItem item){
	
		switch(item.getItemId()){
		
		case PhotoListActivity.MENU_ITEM_MARK_ALL :
			
			// The rebuild sets every row checked, replacing any single ticks.
			checked = true ;
			listViewAddDataHandler.sendMessage(listViewAddDataHandler.obtainMessage());
			
			break;
			
		case PhotoListActivity.MENU_ITEM_MARK_CANCEL :
			
			checked = false ;
			listViewAddDataHandler.sendMessage(listViewAddDataHandler.obtainMessage());
			
			break;
		
		case PhotoListActivity.MENU_ITEM_MARK_DELETE :
		
			Log.e(TAG,"IMAGEISNULL ===== " + mData.get(0).get(IMAGEISNULL));

			// Deleting needs mounted external storage; otherwise getMemoryState shows a notice and
			// nothing is deleted.
			if(getMemoryState()) {

				deleteProgressDialog = ProgressDialog.show(PhotoListActivity.this, null,getString(R.string.photo_list_dialog_delete));

				Thread mThread = new deleteDataThread();
				mThread.start();
			}
			
			break;

		case PhotoListActivity.MENU_ITEM_MARK_UPLOAD :

			
			// Upload is handled only on tab0, the one tab whose menu offers it.
			if(PhotoManagerTabActivity.TABID.equals("tab0")){
				 
				// All lists and totals are rebuilt from scratch for each upload request.
				uploadLength = 0;
				uploadCount = 0;
				preThumbPath = new ArrayList<String>();
				miniThumbPath = new ArrayList<String>();
				thumbPath = new ArrayList<String>();
				imagePath = new ArrayList<String>();
				imageID = new ArrayList<Integer>();
				takePhotoDate = new ArrayList<String>();
				latitude = new ArrayList<String>();
				longitude = new ArrayList<String>();
				address = new ArrayList<String>();
				gallery = new ArrayList<String>();
				note = new ArrayList<String>();
				type = new ArrayList<String>();

				int adapterCount = adapter.getCount();

				// Walks the adapter's positions and takes the checked rows from mData, the list
				// the adapter was built over, so positions and rows match.
				for (int i = 0; i < adapterCount; i++) {
					
					if (adapter.checkedMap.get(i)) {

						Log.e(TAG, "i ==== " + i);
						
						imagePath.add(mData.get(i).get(IMAGEPATH));
						thumbPath.add(mData.get(i).get(THUMBPATH));
						preThumbPath.add(mData.get(i).get(PRETHUMBPATH));
						miniThumbPath.add(mData.get(i).get(MINITHUMBPATH));
						imageID.add(Integer.parseInt(mData.get(i).get(IMAGEID)));
						takePhotoDate.add(mData.get(i).get(DATE));
						latitude.add(mData.get(i).get(LAT));
						longitude.add(mData.get(i).get(LONG));
						address.add(mData.get(i).get(ADD));
						gallery.add(mData.get(i).get(GALLERY));
						note.add(mData.get(i).get(NOTE));
						type.add(mData.get(i).get(TYPE));

						// File.length returns 0 for a missing file, so such a row adds nothing to
						// the total.
						uploadLength += new File(mData.get(i).get(IMAGEPATH)).length();
						uploadCount++;
					}
				}
	
				// Checks run in order: at least one row checked, then a session id, then the guest
				// notice. Each failing check shows a dialog and stops there.
				if (uploadCount == 0) {

					AlertDialog noneCheckedDialog = new AlertDialog.Builder(PhotoListActivity.this)
							.setTitle(getString(R.string.camera_control_dialog_upload_progress_alert))
							.setMessage(getString(R.string.photo_list_dialog_checked_isnull))
							.setCancelable(false)
							.setPositiveButton(R.string.button_continue,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialoginterface,
												int i) {
										}
									}).show();
					noneCheckedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
				} else {
										
					if(SigninActivity.sessionid == null) {
						
						AlertDialog noSessionDialog = new AlertDialog.Builder(PhotoListActivity.this)
							.setTitle(getString(R.string.button_info))
							.setMessage(getString(R.string.photo_list_dialog_sessionid_isnull))
							.setCancelable(false)
							.setPositiveButton(R.string.button_continue,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialoginterface,
												int i) {
										}
									}).show();
						noSessionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
					} else {

						// Guest users see a notice before uploading, unless it was turned off with
						// its check box.
						if(SigninActivity.strUsername.equals("guest")) {
							
							if(CameraDialogActivity.showCheckBox) {
								
								LayoutInflater factory = LayoutInflater.from(PhotoListActivity.this);
					     		View unSigninView = factory.inflate(R.layout.alert_dialog_unsignin, null);
					     		checkBox = (CheckBox) unSigninView.findViewById(R.id.checkbox);
					     		checkBox.setOnClickListener(new View.OnClickListener() {
					     				public void onClick(View v) {
					     					
					     					// Ticking the box stops the notice for later uploads;
					     					// unticking turns it back on.
					     					if(checkBox.isChecked()) {
					     						
					     						CameraDialogActivity.showCheckBox = false;
					     						
					     						Log.e(TAG, "ischecked <<<<<<<<<<<<<<<<,");
					     					} else {

					     						CameraDialogActivity.showCheckBox = true;

					     						Log.e(TAG, "unchecked <<<<<<<<<<<<<<<<,");				     					
					     					}
					     				}
					             });
					     		
								AlertDialog unSigninDialog = new AlertDialog.Builder(PhotoListActivity.this)
									.setTitle(R.string.button_info)
									.setView(unSigninView)
									.setCancelable(false)
									.setPositiveButton(R.string.button_continue,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
												
													// Continue proceeds exactly as for a signed-in user;
													// the stop button only closes the dialog.
													startUploadPhoto();
												}
											}).setNegativeButton(R.string.camera_control_dialog_upload_progress_button_stop,
													 new DialogInterface.OnClickListener() {
														 public void onClick(DialogInterface dialog,
																 int whichButton) { 
												 }
											}).show();
								unSigninDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
								unSigninDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20.0F);
							} else {
								
								startUploadPhoto();
							}							
						} else {

							startUploadPhoto();
						}
					}					
				}
			}
			break; 
		}
		return super.onOptionsItemSelected(item);
	}  
	
	/**
	 * Checks the network. On GPRS it shows an estimate and waits for the user; on Wi-Fi it goes
	 * straight to uploadAll.
	 */
	private void startUploadPhoto(){
		 
		// Clears any jump request left from a previous upload before new ticks start.
		endProgress = 0;

		// With no available network a WifiGPRSSettingActivity is created for this activity; the
		// upload goes on only if networkState is set.
		if(!getWifiGprsSetting()){
			
			new WifiGPRSSettingActivity(PhotoListActivity.this,"");
			Log.e(TAG,"networkState  ==== " + networkState);
		}		
		if(networkState != null){

			stopUploadFlag = false ;
			
			if(networkState.equals("GPRS")){
				
				// The estimate is the size in KB divided by Init.GPRSUploadSpeed, using integer
				// division. Below 11 it becomes 10; otherwise it rounds up to the next multiple of
				// 10, even from an exact one. Example: 45 gives 50, and 20 gives 30.
				uploadTime = (uploadLength / 1024) / Init.GPRSUploadSpeed;
				Log.e(TAG,"uploadTime <<<<< " + uploadTime);
				if(uploadTime < 11){
					uploadTime = 10 ;
				} else {
					uploadTime = (uploadTime/10+1)*10;
				}
				
				Log.e(TAG,"imagePath <<< " + imagePath.toString());
				Log.e(TAG,"uploadcount <<< " + uploadCount);
				
				// A random 1, 2 or 3, so the upper bound is 10, 20 or 30 above uploadTime.
				// Example: uploadTime 50 with 2 gives 50-70.
				int tempRandom = (int) (Math.round(Math.random() * 2) + 1);
				uploadMessage = new StringBuffer(getString(R.string.photo_list_dialog_upload_gprs_0)+" "
						+uploadTime +"-" + (uploadTime + tempRandom*10)+" "
						+ getString(R.string.photo_list_dialog_upload_gprs_1));
				
				AlertDialog GPRSDialog = new AlertDialog.Builder(PhotoListActivity.this)
				.setTitle(getString(R.string.camera_control_dialog_upload_progress_alert))
				.setMessage(uploadMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.button_continue,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
								
								// Continue starts the upload; stop only closes the dialog.
								uploadAll();
							}
						})
				.setNegativeButton(R.string.button_stop,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
							}
						}).show();
				GPRSDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
				GPRSDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20.0F);
				
			} else if(networkState.equals("WIFI")){
				
				// Wi-Fi skips the estimate dialog; uploadAll computes the Wi-Fi estimate itself.
				uploadAll();
				
			}
		}
	}
	
	/**
	 * Starts the progress dialog and UploadThread unless UploadPhoto.uploadEndState is 0, in which
	 * case it only shows a notice. The network is checked again first.
	 */
	private void uploadAll(){
		
		if(UploadPhoto.uploadEndState == 0 ){

			AlertDialog uploadisRunDialog = new AlertDialog.Builder(PhotoListActivity.this)
			.setTitle(getString(R.string.camera_control_dialog_upload_progress_alert))
			.setMessage(getString(R.string.photo_list_dialog_uploading0))
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {
						}
					})
					.show();
		
			uploadisRunDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);

		} else {
			
			// If no network is available now, nothing starts and no message is shown.
			if(getWifiGprsSetting()) {
				
				runUploadThread = true ;
				
				if(networkState.equals("GPRS")){
					
					// Example: uploadTime 50 gives delayed 500/60 = 8 ms.
					delayed = uploadTime*10/60 ;
					
					// 91 minus 0 to 3, plus 1, so the slow phase starts at 89, 90, 91 or 92.
					delayedProgress = 91 - (int)(Math.random()*4) + 1;
					
					uploadProgressDialog = new ProgressDialog(PhotoListActivity.this);
		
					uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					
					mProgress = 0;
					uploadProgressDialog.setProgress(0);
					// The first tick is queued before the dialog is shown, but it runs on this
					// main thread only after the current callback returns.
					mProgressHandler.sendEmptyMessage(0);
		
					uploadProgressDialog.setTitle(getText(R.string.camera_control_dialog_upload_progress_title));
					
					StringBuffer tempMessage = new StringBuffer(uploadMessage.toString()
									+ getText(R.string.camera_control_dialog_upload_progress_split).toString()
									+ getText(R.string.camera_control_dialog_progress_upload_releaser)
									+ SigninActivity.strUsername + "\n"
									+ getText(R.string.photo_list_dialog_upload_count)
									+ uploadCount + " "
									+ getText(R.string.photo_list_dialog_upload_length)
									+ uploadLength / 1024 + " K");
					uploadProgressDialog.setMessage(tempMessage);
		
					uploadProgressDialog.setMax(MAX_PROGRESS);
					uploadProgressDialog.setCancelable(false);
					
					// Hide closes the dialog, posts the upload notification and finishes the
					// activity. UploadThread keeps going and posts the notification again for each
					// later photo.
					uploadProgressDialog.setButton(getText(R.string.camera_control_dialog_upload_progress_button_hide),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										 int whichButton) {
									
									uploadProgressDialog.dismiss();

									startNotification();							
									
									finish();
								}
							});		
					// Stop makes the loop skip the remaining photos and clears runUploadThread so
					// no result dialog appears. It then shuts down the HTTP transfer of the
					// UploadPhoto that UploadThread created.
					uploadProgressDialog.setButton2(getText(R.string.camera_control_dialog_upload_progress_button_stop),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, 
										int whichButton) {

									runUploadThread = false ;
									stopUploadFlag = true;
									mProgressHandler.removeMessages(0);	// no result dialog will end the ticks
									
									upload.shutdownHttp();
									
								}
							});
					
					uploadProgressDialog.show();
					
					uploadProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
					uploadProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20.0F);
				} else if (networkState.equals("WIFI")){	
					
					// Same rounding as the GPRS estimate in startUploadPhoto, with
					// Init.WiFiDoubleUploadSpeed as the divisor.
					uploadTime = (uploadLength / 1024) / Init.WiFiDoubleUploadSpeed;
					Log.e(TAG,"uploadTime <<<<< " + uploadTime);
					if(uploadTime < 11){
						uploadTime = 10 ;
					} else {
						uploadTime = (uploadTime/10+1)*10;
					}
					
					Log.e(TAG,"imagePath <<< " + imagePath.toString());
					Log.e(TAG,"uploadcount <<< " + uploadCount);

					int tempRandom = (int) (Math.round(Math.random() * 2) + 1);
					
					uploadMessage = new StringBuffer(getString(R.string.camera_control_dialog_upload_progress_wifi_message0)+" "
							+uploadTime +"-" + (uploadTime + tempRandom*10)+" "
							+ getString(R.string.camera_control_dialog_upload_progress_wifi_message1));

					// Same tick multiplier and slow-phase start as in the GPRS branch.
					delayed = uploadTime*10/60 ;
					Log.e(TAG,"delayed <<<<< " + delayed);
					
					delayedProgress = 91 - (int)(Math.random()*4) + 1;
					
					uploadProgressDialog = new ProgressDialog(PhotoListActivity.this);
		
					uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					
					mProgress = 0;
					uploadProgressDialog.setProgress(0);
					mProgressHandler.sendEmptyMessage(0);
		
					uploadProgressDialog.setTitle(getText(R.string.camera_control_dialog_upload_progress_title));
										
					StringBuffer tempMessage = new StringBuffer(uploadMessage.toString()
									+ getText(R.string.camera_control_dialog_upload_progress_split).toString()
									+ getText(R.string.camera_control_dialog_progress_upload_releaser)
									+ SigninActivity.strUsername + "\n"
									+ getText(R.string.photo_list_dialog_upload_count)
									+ uploadCount + " "
									+ getText(R.string.photo_list_dialog_upload_length)
									+ uploadLength / 1024 + " K");
					uploadProgressDialog.setMessage(tempMessage);
		
					uploadProgressDialog.setMax(MAX_PROGRESS);
					uploadProgressDialog.setCancelable(false);
					
					uploadProgressDialog.setButton(getText(R.string.camera_control_dialog_upload_progress_button_hide),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										 int whichButton) {
									
									uploadProgressDialog.dismiss();
									
									startNotification();	
									
									finish();
									Log.e(TAG,"start zujiactivity <<<<< ");
								}
							});		
					uploadProgressDialog.setButton2(getText(R.string.camera_control_dialog_upload_progress_button_stop),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, 
										int whichButton) {
									
									runUploadThread = false ;
									stopUploadFlag = true;
									mProgressHandler.removeMessages(0);	// no result dialog will end the ticks
									
									upload.shutdownHttp();
									
								}
							});							
					
					uploadProgressDialog.show();
					
					uploadProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
					uploadProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20.0F);
				}
				
				// The worker reads the parallel lists and uploadCount filled by the upload menu
				// item.
				uploadThread = new UploadThread();
				uploadThread.start();
			}
		}
	}
	
	/**
	 * Uploads the checked photos one at a time and marks each success in the database. It then
	 * posts one result dialog, chosen by the state the last photo left.
	 */
	private class UploadThread extends Thread {
		
		public void run() {

			Log.e(TAG, "upload<<<<<<<<");
			upload = new UploadPhoto();
			
			for (int i = 0; i < uploadCount; i++) {

				Log.e(TAG, "for stopUploadFlag ===== " + stopUploadFlag);
				// Once stopped, the loop does nothing for the remaining indexes.
				if(!stopUploadFlag){	
					// After Hide has dismissed the dialog, each further photo posts the
					// notification again.
					if(!uploadProgressDialog.isShowing()){
						startNotification();
					}
					
					Log.e(TAG, "upload  i ===== " + i);
					upload.addPhoto(imagePath.get(i), preThumbPath.get(i),
							thumbPath.get(i), miniThumbPath.get(i), takePhotoDate.get(i),
							latitude.get(i), longitude.get(i), address.get(i),
							gallery.get(i), note.get(i), type.get(i),"0");
					
					Log.e(TAG,"UploadPhoto.uploadEndState <<< " + UploadPhoto.uploadEndState);
					// uploadEndState is read after each photo. A value of 1 records the upload on
					// that row with the server's photo id and the user name; any other value
					// leaves the row as it was. Both paths cancel the notification.
					if(UploadPhoto.uploadEndState == 1){
						Log.e(TAG,"db update <<<< ");
						// Creates its own helper if no load has assigned one.
						if(db_location == null) {
							db_location = new ImageAdapter(PhotoListActivity.this);
						}
						db_location.open();	
						db_location.update2(imageID.get(i), 1,upload.getServerPhotoID(),SigninActivity.strUsername);
						db_location.close();		
						uploadSuccessNotification();
					} else {
						uploadFailNotification();
					}
				}
			}

			// Runs once unless Stop cleared runUploadThread. It posts the success dialog for state
			// 1, the failure dialog for -1, and nothing for other values.
			while (runUploadThread) {
				
				Log.e(TAG, "runUploadThread ==== " + runUploadThread);
				Log.e(TAG,"runUploadThread");
				
					if (UploadPhoto.uploadEndState == 1) {
						uploadSucceedHandler.sendMessage(uploadSucceedHandler.obtainMessage());
					} else if(UploadPhoto.uploadEndState == -1){
						uploadFailedHandler.sendMessage(uploadFailedHandler.obtainMessage());						
					}
				runUploadThread = false ;
			}
		}
	}
	
	
	/**
	 * Posts the ongoing-upload notification under NOTIFICATION_ID; tapping it opens
	 * IxneRenActivity.
	 */
	private void startNotification(){

		Log.e(TAG, "startNotification <<<<<< ");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	// a local: the upload thread nulls the field
		notification = new Notification(
				R.drawable.uploading,
				getString(R.string.camera_control_notification_title),
				System.currentTimeMillis());

		notification.contentView = new RemoteViews(getPackageName(),R.layout.notification);
		Intent notificationIntent = new Intent(PhotoListActivity.this,
												IxneRenActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
												notificationIntent, 0);
		notification.contentIntent = contentIntent;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Removes the upload notification; UploadThread calls it after each photo that succeeds.
	 */
	private void uploadSuccessNotification(){
		
		Log.e(TAG,"uploadSuccessNotification <<<<<<<<");
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager = null ;
	}

	/**
	 * Same as uploadSuccessNotification; it is called for each photo that did not end with state
	 * 1.
	 */
	private void uploadFailNotification(){
		
		Log.e(TAG,"uploadFailNotification <<<<<<<");

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		notificationManager = null ;
	}

	/**
	 * Returns true for any available active network but records only mobile as GPRS and Wi-Fi as
	 * WIFI; other types leave networkState unchanged. Returns false when there is no active or
	 * available network.
	 */
	private boolean getWifiGprsSetting(){

		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
		boolean flag = false;

		if (networkInfo != null && networkInfo.isAvailable()) {

			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

				networkState = "GPRS";
				Log.e(TAG, "Network type is GPRS");
				flag = true;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

				networkState = "WIFI";
				Log.e(TAG, "Network type is Wifi");
				flag = true;
			} else {

				Log.e(TAG, "Network can connect");
				flag = true;
			}
		} else {
			
			Log.e(TAG, "Network can not connect");
			flag = false;
		}
		
		return flag;
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	public static boolean externalMemoryAvailable() {

		return android.os.Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns true when external storage is mounted; otherwise shows a notice dialog and returns
	 * false.
	 */
	private boolean getMemoryState(){
		
		boolean flag = false;
		
		if (externalMemoryAvailable()) {
			// a mounted card counts as usable whether or not it is writable
			if(Init.sdcardDir.canWrite()){
				flag = true;
			} else {
				flag = true;
			}
		} else {
			AlertDialog dialog = new AlertDialog.Builder(PhotoListActivity.this)
			.setTitle(R.string.dialog_str_noMemory_title)
			.setMessage(R.string.dialog_str_noMemory_message)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int whichButton){}
            }).show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20.0F);
		}
		
		return flag;		
	}
	
	/**
	 * Draws each row from its map and keeps a checked state per position; one adapter is built for
	 * each list rebuild.
	 */
	public class MyAdapter extends SimpleAdapter {
		
		private LayoutInflater mInflater;
		private List<Map<String,String>> mList = null ;
		/**
		 * Maps each position to its checked state and is filled for every row at construction.
		 * getView, delete and upload read it, and onListItemClick writes it.
		 */
		public Map<Integer,Boolean> checkedMap = null ;

		public MyAdapter(Context context, List<Map<String,String>> data,int resource, String[] from, int[] to,boolean checked) {
			super(context, data, resource, from, to);

			Log.e(TAG, "data.size() ===== " + data.size());

			checkedMap = new HashMap<Integer, Boolean>();

			mInflater = LayoutInflater.from(context);
			mList = data;
			
			// Every position starts with the same state, so a rebuild loses individual ticks.
			for(int i = 0 ; i < mList.size() ; i++){
				checkedMap.put(i, checked);
			}
		}

		/**
		 * mList is the list passed in, so the count follows later changes to it.
		 */
		public int getCount() {
			return mList.size();
		}

		/**
		 * Returns the position itself, not the row map.
		 */
		public Object getItem(int position) {
			return position;

		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every field of a recycled view is set again, so no earlier row's text, image or check
		 * state is left on it.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = mInflater.inflate( R.layout.photo_manager_listview, null);
			}
			
			TextView textViewImageIsNull = (TextView)convertView.findViewById(R.id.imageisnull);
			textViewImageIsNull.setText(mList.get(position).get(IMAGEISNULL));
							
			ImageView imageview = (ImageView) convertView.findViewById(R.id.image);			
			// The thumbnail is loaded by parsing the row's THUMBPATH string as a URI.
			imageview.setImageURI(Uri.parse(mList.get(position).get(THUMBPATH)));
			
			TextView textViewTitle = (TextView) convertView.findViewById(R.id.title);
			textViewTitle.setText(mList.get(position).get(IMAGENAME));

			TextView textViewDate = (TextView) convertView.findViewById(R.id.date);
			textViewDate.setText(mList.get(position).get(DATE));

			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			checkBox.setChecked(checkedMap.get(position));

			Log.e(TAG, "mData.size === " + mData.size());
			
			// Visibility comes from the activity-wide flag set by the last load, so all rows share
			// it; INVISIBLE keeps the check box's space in the layout.
			if (checkboxVisible) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}

	/**
	 * Logs the available system memory in kilobytes.
	 */
	private void displayAvailMemory(){
		
		StringBuffer sbf = new StringBuffer();
		
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);	    		    
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();   
		activityManager.getMemoryInfo(outInfo); 

		// availMem is in bytes, and shifting right by 10 divides by 1024. Example: 2097152 gives
		// 2048k.
		sbf.append("\n================memory is:---->").append(outInfo.availMem >> 10).append("k");
		Log.e(TAG, sbf.toString());
	}
}
