/*
 * Supplies a Gallery widget with thumbnails read from a list of file paths. Each getView decodes
 * one file and copies it into a mutable bitmap. It draws a "position / total" label in the
 * top-left corner and returns it in a fresh ImageView. If a file can't be decoded, it is deleted
 * from disk. The click handler is empty.
 */
package com.ixneren.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixneren.R;

import java.io.File;
import java.util.ArrayList;

public class GalleryImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener  {
	
	private static final String TAG = "GalleryImageAdapter";
	/**
	 * The constructor replaces this list with the caller's own list object, so later changes the
	 * caller makes to that list change getCount.
	 */
	private ArrayList<String> thumbPathList = new ArrayList<String>();
	/**
	 * Scratch slot used only within one getView call; it is reset to null before each decode.
	 */
	private Bitmap bmpThumb = null;
	
	//定义Context
	private Context mContext = null;
	//声明一个变量mGalleryItemBackground用来获取属性
	int mGalleryItemBackground;
	
	public GalleryImageAdapter(Context c,ArrayList<String> thumbList) {
		//使用在xml中定义的属性
		mContext = c;
		thumbPathList = thumbList;
		// Without a galleryItemBackground the default 0 is returned, meaning no background
		// resource. The TypedArray must be recycled after reading.
		TypedArray typArray = c.obtainStyledAttributes(R.styleable.GalleryTheme);
		//获取GalleryTheme的默认背景
		mGalleryItemBackground = typArray.getResourceId(R.styleable.GalleryTheme_android_galleryItemBackground, 0);
		typArray.recycle();
	}

	@Override
	public int getCount() {
		return thumbPathList.size();
	}

	@Override
	public Object getItem(int index) {		
		// Returns the position itself as an Integer, not the path at that position.
		return index;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call creates a new view and decodes the file again.
		ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,Gallery.LayoutParams.WRAP_CONTENT));
        imageView.setBackgroundResource(mGalleryItemBackground);
        
        int count = getCount();
        
		if(count > 0){
			// A position of -1 yields a null view instead of an image.
			if( -1==index){
				imageView = null;
			}
			else{
				try{
				bmpThumb = null;
				
				// BitmapFactory returns null when the file is missing or cannot be decoded, which
				// sends control to the delete branch.
				bmpThumb = BitmapFactory.decodeFile(thumbPathList.get(index));
				if(bmpThumb != null) {
					// The requested size is the decoded size. At that size createScaledBitmap hands
					// back the decoded, immutable bitmap itself, so the label is drawn on a mutable copy.
					int iThumbWidth = bmpThumb.getWidth();
					int iThumbHeight = bmpThumb.getHeight();
					Bitmap tempBitmap = Bitmap.createScaledBitmap(bmpThumb,iThumbWidth,iThumbHeight,false).copy(Bitmap.Config.ARGB_8888, true);
					// The label goes on the copy, so the decoded original can be recycled now to
					// free its pixels.
					bmpThumb.recycle();
					 bmpThumb = null;
					Canvas galleryThumbImage = new Canvas(tempBitmap);
					Paint galleryPaint = new Paint();

					galleryPaint.setColor(Color.rgb(126,182,17));
					galleryPaint.setAlpha(255);
					galleryPaint.setAntiAlias(true);
					galleryPaint.setTextSize(9.0f);
					galleryPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD,
							Typeface.BOLD));
					// position label drawn onto the thumbnail, e.g. "3 / 10"
					String imageID = "" + (index+1) + " / " + count;
			    	
					// With 9-unit text and a baseline at y=10, the label sits flush in the
					// top-left corner. For index 2 of 10 it reads "3 / 10".
					galleryThumbImage.drawText(imageID,0,10,galleryPaint);

					imageView.setImageBitmap(tempBitmap);

			        imageView.setAdjustViewBounds(true);

				} else{
					Log.e(TAG, "thumb is error!<<<<");
					File thumbFile = new File(thumbPathList.get(index));
					// The path stays in the list, so getCount does not change; later calls for
					// this index find no file and return a blank ImageView.
					thumbFile.delete();
					
				}
				} catch(OutOfMemoryError E){
        			// The blank ImageView created above is still returned after the toast.
        			Toast.makeText(mContext, "Error:Out Of Memory!", Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			// With an empty list, a null view is returned.
			imageView = null;
		}
		
        return imageView;
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

}
