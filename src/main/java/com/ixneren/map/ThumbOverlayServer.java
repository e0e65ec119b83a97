/*
 * Shows photo pins from a server search on the map, and lets the user tap a pin to browse related
 * thumbnails and open a preview. A background thread polls the map every 500 ms, and when the zoom
 * or centre has moved far enough it re-runs the search and swaps in new point and ID lists under
 * the overlay's lock. draw() paints those pins itself, and onTap() picks the nearest one and
 * starts a relation fetch that fills the gallery. Tapping a gallery item downloads a preview and
 * opens the preview activity. Worker threads reach the views only through handlers created on the
 * constructing thread.
 */
package com.ixneren.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixneren.R;
import com.ixneren.adapter.GalleryImageAdapter;
import com.ixneren.http.DownPreviewPhoto;
import com.ixneren.http.GetRelationPhoto;
import com.ixneren.http.SearchImage;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.widget.ServerPhotoPreviewActivity;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.ItemizedOverlay;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.OverlayItem;

import java.util.ArrayList;

public class ThumbOverlayServer extends ItemizedOverlay{
	
	private static final String TAG="ThumbOverLayServer";
	//是否結束覆蓋物改變的Thread
	public static boolean overlayChangeIsRun=true;
	//下載縮圖的執行緒是否啟動
	public static boolean downloadIsStart=true;

	//控制畫面邊緣的縮圖GALLERY控制項
	private Gallery gallery=null;
	//當有點擊縮圖後，使得GALLERY可以顯示之旗標
	private boolean galleryShowable=false;
	//顯示取得關聯縮圖的ProgressBar
	private ProgressBar downGalleryProgress=null;
	//取得下載縮圖路徑淸單
	private ArrayList<String> downThumbPathList=null;
	/**
	 * Not referenced by any method here; preview progress uses downPreviewProDialog instead.
	 */
	private ProgressDialog downGalleryDialog1=null;
	
	private Context context=null;
	/**
	 * The map that is polled for centre and zoom, and invalidated after every search.
	 */
	private MapView mMapView=null;
	
	/**
	 * Pin images, decoded once in the constructor; pinSelectedBitmap marks the tapped pin.
	 */
	private Bitmap pinBitmap=null;
	private Bitmap pinSelectedBitmap=null;
	
	private SearchImage searchImage=null;
	/**
	 * Pin positions from the last successful search, index-aligned with photoIDList; draw() and
	 * onTap() only use them while both sizes match.
	 */
	private ArrayList<GeoPoint> geoPointList=null;
	private ArrayList<String> photoIDList=null;
	
	/**
	 * Photo ID of the tapped pin, passed to the relation request.
	 */
	private String ontapPhotoID=null;

	/**
	 * One reusable output point for projecting each pin in draw().
	 */
	private Point screenPoint=null;
	
	//上次搜尋時的縮放等級
	private int httpZoomLevel=0;
	//記錄上次搜尋時的地圖中央座標點
	private GeoPoint httpGeoPoint=null;
	
	/**
	 * Index of the chosen pin in geoPointList, or -1 when the last tap selected nothing.
	 */
	private int ontapSelectID=-1;
	/**
	 * Position of the selected pin; draw() compares each pin against it with equals(), and
	 * animateTask centres the map on it.
	 */
	private GeoPoint ontapSelectGeoPoint=null;
	
	
	//顯示下載關聯大圖進度之對話窗
	private ProgressDialog downPreviewProDialog=null;
	
	//縮圖GALLERY的出現動畫
	private LayoutAnimationController animationControl=null;

	/**
	 * Keeps the result of the last relation request, which the gallery click handler reads by
	 * position.
	 */
	public GetRelationPhoto getRelationPhoto=null;
	//以GetRelation得來的預覽圖片路徑
	private ArrayList<String> previewUrlList=null;
	private DownPreviewPhoto downPreviewPhoto=null;
	//傳入ServerPhoto的原名
	private String previewPhotoName=null;
	//傳入ServerPhoto的預覽路徑
	private String previewPhotoUrl=null;
	//傳入ServerPhoto的原圖路徑
	private String originalPhotoUrl=null;
	/**
	 * These fields carry the clicked gallery item's data from the click listener to
	 * DownPreviewThread, so a new click overwrites them.
	 */
	private String photoID=null;
	
	
	//鎖住，繪製大頭針時不更新縮圖清單
	private boolean freshThumbList=true;
	
	
	/**
	 * Handlers made at field initialisation are bound to the looper of the thread constructing the
	 * overlay, so their runnables and messages run there.
	 */
	private Handler handlerAnimate=new Handler();
	private Handler handlerZoomIn=new Handler();
	private Handler handlerDownGallery=new Handler();
	
	//使用者的圖片選項
	private String searchPhotoAuthor=null;
	private String searchPhotoType=null;
	private String searchPhotoAlbum=null;
	private String searchPhotoTakeDate=null;
	
	//點選縮圖時，圈選範圍與縮圖之間的距離值
	private ArrayList<Integer> ontapLatDis=null;
	private ArrayList<Integer> ontapLonDis=null;
	
	//判定search(lon,lat,zoomlevel,...)是否成功
	private boolean searchSuccess=true;
	
	//目前沒有進行中的downloadPin()時為true
	private boolean isNewDownloadPin=true;
	
	
	//改變地圖畫面
	Handler RefeshMapHandler = new Handler() {  
			// Invalidates the map on the handler's thread after downloadPin() has run on the
			// polling thread, so draw() repaints with the new lists.
			public void handleMessage(Message msg) {  
				switch(msg.what){  
				case GUI_STOP_NOTIFIER:  
					mMapView.invalidate();
					break;  
				default:  
					break;  
				}  
				super.handleMessage(msg);  
			}
	};
	
	
	/**
	 * Message codes shared by all handlers in this class: STOP hides or dismisses a progress view,
	 * and THREADING shows it.
	 */
	protected static final int GUI_STOP_NOTIFIER=0x108;
	protected static final int GUI_THREADING_NOTIFIER=0x109;
	
	
	private OverlayItem overLayItem=null;
	
	private boolean animateRun=false;
	/**
	 * Posts itself once more and then clears animateRun, so the repost finds the flag false and
	 * stops; one trigger gives one animateTo call.
	 */
	private Runnable animateTask=new Runnable(){  
		  public void run()  {  
			  if(animateRun){	
				 Log.e(TAG, "animateTask ===== ");
				  handlerAnimate.post(this);
				  Log.e(TAG, "animateTask ontapSelectGeoPoint === "+ontapSelectGeoPoint );
				  if(ontapSelectGeoPoint!=null){
					  mMapView.getController().animateTo(ontapSelectGeoPoint);
				  }
				  animateRun=false;
			  }  
		  }  
	};
	
	/**
	 * Builds the lists, decodes both pin bitmaps and wires the gallery, then starts the polling
	 * thread; the base overlay is populated with zero items because pins are drawn by hand.
	 */
	public ThumbOverlayServer(Drawable defaultMarker, Context con,MapView mv,
			Gallery gal,ProgressBar probar,int zoom, ImageView view,
			String author,String type,String album,String date) {
		
		super(defaultMarker);
		searchImage=new SearchImage();
		geoPointList=new ArrayList<GeoPoint>();
		screenPoint=new Point();
		downThumbPathList=new ArrayList<String>();
		photoIDList=new ArrayList<String>();
		previewUrlList=new ArrayList<String>();
		getRelationPhoto=new GetRelationPhoto();
		downPreviewPhoto=new DownPreviewPhoto();
		searchPhotoAuthor=author;
		searchPhotoType=type;
		searchPhotoAlbum=album;
		searchPhotoTakeDate=date;
		ontapLatDis=new ArrayList<Integer>();
		ontapLonDis=new ArrayList<Integer>();
		context=con;
		mMapView=mv;
		gallery=gal;
		downGalleryProgress=probar;
		
				
		Resources resources = context.getResources();
		pinBitmap =BitmapFactory.decodeResource(resources, R.drawable.mycenter);  
		pinSelectedBitmap=BitmapFactory.decodeResource(resources, R.drawable.mycenterselected);
	
		setGallery();
		
		// The thread runs until the static overlayChangeIsRun is set false, which stops it for
		// every instance.
		Thread overlayChangeThread=new OverlayChangeThread();
		overlayChangeThread.start();
		
		populate();
	}
	
	/**
	 * Attaches the click handler and an empty-path adapter to the gallery and hides it until
	 * draw() has relation thumbnails to show.
	 */
	private void setGallery(){
		
		animationControl=getAnimationControl();
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
		    	Log.e(TAG, "onItemClick() position ===== "+position);
				Log.e(TAG, "onItemClick() id ===== "+id);
				
				// The gallery position indexes previewUrlList and the getRelationPhoto accessors
				// alike, so all of them must keep the same order.
				previewPhotoUrl=previewUrlList.get(position);
				previewPhotoName=getRelationPhoto.getPhotoName(position);
				originalPhotoUrl=getRelationPhoto.getOriginalPhotoUrl(position);
				photoID=getRelationPhoto.getPhotoID(position);
				Log.e(TAG, "previewPhotoPath ===== "+previewPhotoUrl );
				Log.e(TAG, "previewPhotoName ===== "+previewPhotoName);
				Log.e(TAG, "originalPhotoUrl ===== "+originalPhotoUrl);
				Log.e(TAG, "photoID ===== "+photoID);
				
				downPreviewProDialog=ProgressDialog.show(context,null,
						context.getString(R.string.thumboverlay_server_download_photo));
			    downPreviewProDialog.setCancelable(true);
			    // Cancelling closes the dialog and shuts down the preview HTTP request;
			    // DownPreviewThread still runs to its end.
			    downPreviewProDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.e(TAG, "downPreviewProDialog is cancel <<<<<<< ");
					downPreviewProDialog.dismiss();
					downPreviewPhoto.shutdownHttp();
				}
				});
			    
			    
			    Thread downPreviewThread=new DownPreviewThread();
			    downPreviewThread.start();
				System.gc();
			}
		});
		

		gallery.setAdapter(new GalleryImageAdapter(context, downThumbPathList));
		gallery.setVisibility(View.INVISIBLE);
		
		
	}
	/**
	 * Fades each gallery child from transparent to opaque over 750 ms; with a delay of 0.1, child
	 * i starts i × 0.1 × 750 = 75·i ms after the first.
	 */
	private LayoutAnimationController getAnimationControl(){
		
		AnimationSet set=new AnimationSet(true);
		
		Animation animation=new AlphaAnimation(0.0f,1.0f);
		animation.setDuration(750);
		set.addAnimation(animation);
		
		LayoutAnimationController controller=new LayoutAnimationController(set, 0.1f);
		return controller;
	}
	
	/**
	 * Downloads the preview and then dismisses the progress dialog through its handler whether or
	 * not that worked; only a successful download opens ServerPhotoPreviewActivity, with the
	 * original URL, local preview path, name, ID and a photoType of 1.
	 */
	private class DownPreviewThread extends Thread{
		public void run(){
			downPreviewPhoto.downLoad(previewPhotoUrl,previewPhotoName,photoID);
			
			Message m=new Message();
			m.what=GUI_STOP_NOTIFIER;
			DownPreviewProEndHandler.sendMessage(m);
			
			if(downPreviewPhoto.downSuccess()){
				Intent intent=new Intent();
				intent.setClass(context, ServerPhotoPreviewActivity.class);
				
				Bundle bundle=new Bundle();
				bundle.putString("photoOriginalUrl", originalPhotoUrl);
				bundle.putString("photoPreviewPath",downPreviewPhoto.getPhotoPath());
				bundle.putInt("photoType", 1);
				bundle.putString("photoName", previewPhotoName);
				bundle.putString("photoID", photoID);
				
				intent.putExtras(bundle);
				
				context.startActivity(intent);
			}
		}
	}

	
	/**
	 * Fetches photos related to ontapPhotoID with the user's search filters, then hides the
	 * progress bar and centres the map on the selection.
	 */
	private class GetRelationThread extends Thread{
		public void run(){
			Log.e(TAG, "getrelationthread run()<<<<<<<");
			
			getRelationPhoto.getRelation(ontapPhotoID,searchPhotoAuthor,
					searchPhotoType,searchPhotoAlbum,searchPhotoTakeDate);

		
			
			if(downGalleryProgress.getVisibility()==View.VISIBLE){
				Log.e(TAG, "galleryDialog is show <<<<<");
			}else{
				Log.e(TAG, "galleryDialog is not show <<<<<");
			}

			// Results are taken only while the progress bar is still visible. The old lists are
			// cleared and the references replaced with the fetcher's lists, and galleryShowable
			// makes the next draw() build the gallery from them.
			if(downThumbPathList!=null && downGalleryProgress.getVisibility()==View.VISIBLE){
				downThumbPathList.clear();
				previewUrlList.clear();
				
				galleryShowable=true;
				
				downThumbPathList=getRelationPhoto.getDownThumbPathList();
				previewUrlList=getRelationPhoto.getPreviewUrl();
			}	
			
			Message m=new Message();
			m.what=GUI_STOP_NOTIFIER;
			DownGalleryDialogEndHandler.sendMessage(m);
			
			animateRun=true;
			handlerAnimate.post(animateTask);
		}
	}
	
	Handler DownGalleryDialogEndHandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case GUI_STOP_NOTIFIER:
				downGalleryProgress.setVisibility(View.INVISIBLE);
				break;
			case GUI_THREADING_NOTIFIER:
				downGalleryProgress.setVisibility(View.VISIBLE);
				break;	
			}
			super.handleMessage(msg);
		}
	};
	
	Handler DownPreviewProEndHandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case GUI_STOP_NOTIFIER:
				if(downPreviewProDialog!=null){
					downPreviewProDialog.dismiss();
					downPreviewProDialog=null;
				}
				break;
			case GUI_THREADING_NOTIFIER:
				if(downPreviewProDialog!=null){
					downPreviewProDialog.show();
				}
				break;	
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Only logs which of the two notifier codes arrived.
	 */
	final Handler DownPhotoHandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case GUI_STOP_NOTIFIER:
				Log.e(TAG, "GUI_STOP_NOTIFIER");
				break;
			case GUI_THREADING_NOTIFIER:
				Log.e(TAG, "GUI_THREADING_NOTIFIER");
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Polls every 500 ms while no search is running, and re-searches when the zoom differs from
	 * the last search or the centre has moved beyond the zoom's threshold on either axis (E6
	 * units).
	 */
	private class OverlayChangeThread extends Thread{
		public void run(){

			while(overlayChangeIsRun){
				if(isNewDownloadPin){
					//使用SLEEP來降低使用STOPHTTP的頻率
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The zoom test comes first. Because httpZoomLevel starts at 0, the first poll
					// at any real zoom runs downloadPin(), which sets httpGeoPoint before the
					// distance test reads it.
					if(httpZoomLevel!=mMapView.getZoomLevel()){
						Log.e(TAG, "downloadPin() ZoomLevel is change <<<<<<< ");
						searchImage.shutdownHttp();
						downloadPin();
					}
					// Example: if the threshold is 5000 and the centre latitude moved from
					// 25000000 to 25006000, the difference of 6000 exceeds it and a new search
					// starts. Right after a zoom search this test compares against the new centre
					// and usually does not fire.
					if(Math.abs(httpGeoPoint.getLatitudeE6()-mMapView.getMapCenter().getLatitudeE6())
							>getOverlayMoveDis(mMapView.getZoomLevel())||
							Math.abs(httpGeoPoint.getLongitudeE6()-mMapView.getMapCenter().getLongitudeE6())
							>getOverlayMoveDis(mMapView.getZoomLevel())){
						Log.e(TAG, "downloadPin() station is change <<<<<<< ");
						searchImage.shutdownHttp();
						downloadPin();
					}		
				}
			}
		}
	}
	
	/**
	 * Runs on the polling thread and records the centre and zoom it searched with. Passing
	 * isNewDownloadPin=false keeps the poller idle until it ends. Coordinates go out in degrees,
	 * longitude first; for example, 121500000 E6 becomes "121.5".
	 */
	private void downloadPin(){
		isNewDownloadPin=false;
		
		httpGeoPoint=mMapView.getMapCenter();
		httpZoomLevel=mMapView.getZoomLevel();
		Log.e(TAG, "downloadPin zoomLevel ===== "+httpZoomLevel);
		Log.e(TAG, "downloadPin httpGeoPoint ===== "+httpGeoPoint);
		
		searchSuccess=searchImage.search(
				String.valueOf(httpGeoPoint.getLongitudeE6()/1E6),
				String.valueOf(httpGeoPoint.getLatitudeE6()/1E6),
				String.valueOf(httpZoomLevel),
				searchPhotoAuthor,
				searchPhotoType,
				searchPhotoAlbum,
				searchPhotoTakeDate);
		
		Log.e(TAG, "searchSuccess ==== "+searchSuccess);
		
		// A failed search keeps the previous lists, but the map is still invalidated.
		if(searchSuccess){
			// draw() and onTap() hold this overlay's lock, so the swap waits for them and both
			// lists change together. draw() raises freshThumbList again before it lets go. Runs
			// at most once, because it clears freshThumbList itself; the next draw() sets it back
			// to true.
			synchronized(this){
				while(freshThumbList){
					Log.e(TAG, "while <<<<<<< ");
					photoIDList=searchImage.getPhotoID();
					geoPointList=searchImage.getPointList();
					
					freshThumbList=false;
				}
			}
		}

		Log.e(TAG, "refresh screen <<<<<<<<<<<<<");
		Message m=new Message();  
		m.what=GUI_STOP_NOTIFIER;  				
		RefeshMapHandler.sendMessage(m); 

		Log.e(TAG, "photoIDList ==== "+photoIDList);
		Log.e(TAG, "return geoPointList ==== "+geoPointList);
		
		isNewDownloadPin=true;
	}
	
	
	
	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
	    // Only the non-shadow pass does any work, so the pins and gallery are handled once per
	    // frame.
	    if( !shadow ) 
		{
	        super.draw(canvas, mapView, shadow);
	        
	        // Shows the gallery once per relation result, because galleryShowable is cleared here
	        // and only GetRelationThread sets it.
	        if(downThumbPathList.size()>0 && galleryShowable){
	        	gallery.setAdapter(new GalleryImageAdapter(context, downThumbPathList));
				gallery.setLayoutAnimation(animationControl);
				
	        	gallery.setVisibility(View.VISIBLE);
	        	
	        	galleryShowable=false;
				Log.e(TAG,"galleryHeight ====== "+gallery.getHeight());
	        }
			
			if(geoPointList!=null){
				// This method holds the overlay's lock, which keeps downloadPin() from swapping
				// geoPointList and photoIDList in the middle of this loop.
				freshThumbList=false;
				
				int count=geoPointList.size();
				int count1=photoIDList.size();
				if(count==count1){
					for(int i=0;i<count ;i++){
						mapView.getProjection().toPixels(geoPointList.get(i), screenPoint);
						if(ontapSelectGeoPoint!=null){
							if(ontapSelectGeoPoint.equals(geoPointList.get(i))){
								// The bitmap's top-left corner is offset from the projected point
								// by Init.drawOffsetX/Y, so the image sits in the right place
								// relative to the pin's coordinate.
								canvas.drawBitmap(pinSelectedBitmap, screenPoint.x-Init.drawOffsetX, screenPoint.y-Init.drawOffsetY, null);
							}else{
								canvas.drawBitmap(pinBitmap, screenPoint.x-Init.drawOffsetX, screenPoint.y-Init.drawOffsetY, null);
							}
						}else{
							canvas.drawBitmap(pinBitmap, screenPoint.x-Init.drawOffsetX, screenPoint.y-Init.drawOffsetY, null);
						}
						
					}
				}
				freshThumbList=true;
			}
		}
	}
	
	/**
	 * Returns no items and a size of zero, because the pins are kept in geoPointList and drawn in
	 * draw() rather than stored as overlay items.
	 */
	@Override
	protected OverlayItem createItem(int i) {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}
	
	@Override
	public synchronized boolean onTap(GeoPoint p, MapView mapView) {
		Log.e(TAG, "ontap current geopoint ==== "+p);
		Log.e(TAG, "ontap mapView.getzoomlevel ===== "+mapView.getZoomLevel());
	
		if(downGalleryProgress.getVisibility()==View.INVISIBLE){
			ontapSelectGeoPoint=null;
			
			int count=geoPointList.size();
			int count1=photoIDList.size();
			int currentZoom=mMapView.getZoomLevel();
			int selectDis=ontapSelectDis(currentZoom);
			long ontapLat=p.getLatitudeE6();
			long ontapLon=p.getLongitudeE6();
			long ontapToPinMinDis=-1;
			int tempMinDis=0;
			long tempDisLat=0;
			long tempDisLon=0;
			if(count==count1){
				for(int i=0;i<count;i++){
					tempDisLat=Math.abs(ontapLat-geoPointList.get(i).getLatitudeE6());
					tempDisLon=Math.abs(ontapLon-geoPointList.get(i).getLongitudeE6());
					
					// A pin is measured only if it lies inside a square of half-width selectDis
					// around the tap. Its straight-line distance then competes for the minimum,
					// and on a tie the earlier index wins.
					if(tempDisLat<selectDis && tempDisLon<selectDis){
						tempMinDis=(int)Math.sqrt(tempDisLat*tempDisLat+tempDisLon*tempDisLon);
						if(ontapToPinMinDis==-1){
							ontapToPinMinDis=tempMinDis;
							ontapSelectID=i;
						}else{
							if(tempMinDis<ontapToPinMinDis){
								ontapToPinMinDis=tempMinDis;
								ontapSelectID=i;
							}
						}
						Log.e(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
						Log.e(TAG, "tempDisLat ==== "+tempDisLat);
						Log.e(TAG, "tempDisLon === "+tempDisLon);
						Log.e(TAG, "selectDis ===== "+selectDis);
						Log.e(TAG, "tempMinDis ==== "+tempMinDis);
						Log.e(TAG, "ontapLatSelectID == "+ontapSelectID);
					}
				}
			}
		
			// The square is reduced to a circle here. With selectDis 1000, offsets of 300 and 400
			// give 500 and select the pin, while 900 and 900 give 1272 and select nothing.
			if(ontapToPinMinDis<selectDis && ontapToPinMinDis!=-1){
				ontapSelectGeoPoint=geoPointList.get(ontapSelectID);
				ontapPhotoID=photoIDList.get(ontapSelectID);
			}else{
				ontapSelectID=-1;
			}
	
			if(ontapSelectGeoPoint!=null){
				Log.e(TAG, "ontap is not null <<<<<< ");
				// The map is centred on the pin only below Init.MaxZoomLevel.
				if(mMapView.getZoomLevel()<Init.MaxZoomLevel){
					animateRun=true;
					handlerAnimate.post(animateTask);
				}
				
				//隱藏GALLERY並清空縮圖清單
				gallery.setVisibility(View.INVISIBLE);
				downThumbPathList.clear();
				previewUrlList.clear();
				
				// The relation fetch starts only when external storage has room. Otherwise a
				// dialog is shown and the gallery stays hidden and empty.
				if(getSDMemory()){
					downGalleryProgress.setVisibility(View.VISIBLE);
					Thread getRelationThread=new GetRelationThread();
					getRelationThread.start();
				}
			}else{
				//未點選大頭針
				gallery.setVisibility(View.INVISIBLE);
				downThumbPathList.clear();
				previewUrlList.clear();
				
			}
		}
		return super.onTap(p, mapView);
	}
	
	//使用者下載相簿時，檢查手機記憶體狀態。
		private boolean getSDMemory(){
			boolean canDownload=false;
			
			if(IxneRenActivity.externalMemoryAvailable()){
				if(IxneRenActivity.getAvailableExternalMemorySize()>5){
					canDownload=true;
				}else{
					AlertDialog memoryStateDialog=new AlertDialog.Builder(context)
					.setTitle(R.string.dialog_str_noMemorySize_title)
					.setMessage(R.string.dialog_str_noMemorySize_message)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
					memoryStateDialog.getButton(DialogInterface.BUTTON1).setTextSize(Init.buttonTextSize);
				}
			}else{
				AlertDialog memoryStateDialog=new AlertDialog.Builder(context)
					.setTitle(R.string.dialog_str_noMemory_title)
					.setMessage(R.string.dialog_str_noMemory_message)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
				memoryStateDialog.getButton(DialogInterface.BUTTON1).setTextSize(Init.buttonTextSize);
			}
			return canDownload;
		}
		
	
	/**
	 * Empties only geoPointList, so its size no longer matches photoIDList and draw() and onTap()
	 * skip the pins until the next search replaces both lists.
	 */
	public void clear(){
		geoPointList.clear();
		setLastFocusedIndex(-1);
		populate();
	}
	
	/**
	 * Maps zoom levels 1–19 to the centre shift (E6 units) that triggers a new search; any other
	 * zoom gives 0, so any movement triggers one.
	 */
	private int getOverlayMoveDis(int zoom){
		int moveDistance=0;
		switch(zoom){
		case 1:moveDistance=Init.overlayMoved1;
			break;
		case 2:moveDistance=Init.overlayMoved2;
			break;
		case 3:moveDistance=Init.overlayMoved3;
			break;
		case 4:moveDistance=Init.overlayMoved4;
			break;
		case 5:moveDistance=Init.overlayMoved5;
			break;
		case 6:moveDistance=Init.overlayMoved6;
			break;
		case 7:moveDistance=Init.overlayMoved7;
			break;
		case 8:moveDistance=Init.overlayMoved8;
			break;
		case 9:moveDistance=Init.overlayMoved9;
			break;
		case 10:moveDistance=Init.overlayMoved10;
			break;
		case 11:moveDistance=Init.overlayMoved11;
			break;
		case 12:moveDistance=Init.overlayMoved12;
			break;
		case 13:moveDistance=Init.overlayMoved13;
			break;
		case 14:moveDistance=Init.overlayMoved14;
			break;
		case 15:moveDistance=Init.overlayMoved15;
			break;
		case 16:moveDistance=Init.overlayMoved16;
			break;
		case 17:moveDistance=Init.overlayMoved17;
			break;
		case 18:moveDistance=Init.overlayMoved18;
			break;
		case 19:moveDistance=Init.overlayMoved19;
			break;
		}
		return moveDistance;
	}
	/**
	 * Maps zoom levels 1–19 to the tap selection radius in E6 units; any other zoom gives 0, which
	 * no pin can satisfy, so nothing is selected.
	 */
	private int ontapSelectDis(int zoom){
		int ontapSelectDis=0;
		switch(zoom){
		case 1:ontapSelectDis=Init.onTapSelectDis1;
			break;
		case 2:ontapSelectDis=Init.onTapSelectDis2;
			break;
		case 3:ontapSelectDis=Init.onTapSelectDis3;
			break;
		case 4:ontapSelectDis=Init.onTapSelectDis4;
			break;
		case 5:ontapSelectDis=Init.onTapSelectDis5;
			break;
		case 6:ontapSelectDis=Init.onTapSelectDis6;
			break;
		case 7:ontapSelectDis=Init.onTapSelectDis7;
			break;
		case 8:ontapSelectDis=Init.onTapSelectDis8;
			break;
		case 9:ontapSelectDis=Init.onTapSelectDis9;
			break;
		case 10:ontapSelectDis=Init.onTapSelectDis10;
			break;
		case 11:ontapSelectDis=Init.onTapSelectDis11;
			break;
		case 12:ontapSelectDis=Init.onTapSelectDis12;
			break;
		case 13:ontapSelectDis=Init.onTapSelectDis13;
			break;
		case 14:ontapSelectDis=Init.onTapSelectDis14;
			break;
		case 15:ontapSelectDis=Init.onTapSelectDis15;
			break;
		case 16:ontapSelectDis=Init.onTapSelectDis16;
			break;
		case 17:ontapSelectDis=Init.onTapSelectDis17;
			break;
		case 18:ontapSelectDis=Init.onTapSelectDis18;
			break;
		case 19:ontapSelectDis=Init.onTapSelectDis19;
			break;
		}
		return ontapSelectDis;
	}


}
