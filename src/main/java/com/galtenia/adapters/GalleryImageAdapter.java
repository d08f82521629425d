/*
 * Feeds a gallery of page thumbnails for one brochure, built from an image URL whose last eight
 * characters are cut off and replaced by a three-digit page number plus ".jpeg". The constructor
 * queues downloads for the first pages through the shared ImageLoader and keeps each ImageView,
 * tagged with its 1-based page number, in a window ordered by page. Each getView call copies the
 * drawable of the cached view for its page and can grow that window by one page at whichever end
 * lies nearer the requested position. Finished downloads are reported to the listener set through
 * setDownloadListener.
 */
package com.galtenia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenia.CustomVector;
import com.galtenia.client.ProspektImageQuality;
import com.galtenia.util.Log;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.myprospekt.androidWeb.lib.R;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("unused")
public class GalleryImageAdapter extends BaseAdapter {
	 int mGalleryItemBackground;
	 /** The myHandler. */
 	 private DownloaderInterface myHandler ;
	 /**
	  * Log tag used when the page lookup in getView fails.
	  */
	 private String T = "ImageAdapter";

	 /**
	  * Total number of pages reported by the image quality; it is also the item count and the
	  * denominator of the page label.
	  */
	 private int count = 0;
	 
	 /**
	  * Initial size passed to the thumbnail vector.
	  */
	 private final int limit = 12;
	 /**
	  * Number of pages the constructor preloads: 12, or fewer when the brochure has fewer pages.
	  */
	 private int maxCount = 12;
	 /**
	  * Thumbnail size in pixels, computed in the constructor and applied to every ImageView and
	  * row image this adapter creates.
	  */
	 private int width;
	 private int height;

	 View view ;
	private Context context;
	private String finalUrl;
	private DisplayImageOptions options;
	private ImageLoaderConfiguration config ;
	private ImageLoader imageLoader;
	/**
	 * Window of preloaded thumbnails, kept in ascending tag order because pages are only added one
	 * past the last tag or one before the first.
	 */
	private CustomVector<ImageView> thumbimages;

	/**
	 * CLASS CONSTRUCTOR.
	 *
	 * @param context the context
	 * @param PROSPEKTID the PROSPEKTID
	 * @param width the width
	 * @param height the height
	 * @param galleryImageQuality the gallery image quality
	 * @throws Exception the exception
	 */
	public GalleryImageAdapter(Context context, Long PROSPEKTID,int width,int height,ProspektImageQuality galleryImageQuality) throws Exception {
		this.width = width;
		this.height = height;
		this.context = context;
		this.finalUrl = galleryImageQuality.getUrl();
		// Drops the last eight characters of the URL so getImageUrl can append a page number and
		// extension.
		finalUrl  = finalUrl.substring(0, finalUrl.length()-8); 
		count = galleryImageQuality.getnumberOfPages();
		
		if (maxCount > count)
			maxCount = count;
		
		// Thumbnail width is half the width argument and its height follows the source page's
		// aspect ratio; e.g. a 1000x1400 page with width 600 gives 300x420. The width and height
		// assigned above are overwritten here.
		this.height = galleryImageQuality.getHeight();
		this.width = galleryImageQuality.getWidth();
		float ratio = (float)this.height/this.width;
	
		this.width = width/2;
		this.height = (int) (((float)this.width *ratio));
	
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.showStubImage(R.drawable.layer)
		.showImageForEmptyUri(R.drawable.layer)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		
		// Configures the process-wide ImageLoader singleton with five download threads at priority
		// 3 (NORM_PRIORITY minus two) and a FIFO-limited memory cache.
		config = new ImageLoaderConfiguration.Builder(context)
        .threadPoolSize(5)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new FIFOLimitedMemoryCache(1000000))
        .defaultDisplayImageOptions(options)
        .build();
		
		imageLoader = ImageLoader.getInstance();		 
		imageLoader.init(config);
		
		thumbimages = new CustomVector<ImageView>(limit);
		// Pages are numbered from 1, so the loop queues pages 1 to maxCount.
		for (int i=1;i<=maxCount;i++) {
			// downloading image
			final int pos = i;

			final ImageView img = new ImageView(context);
			img.setLayoutParams(new Gallery.LayoutParams(this.width, this.height));
			// The tag carries the page number; getItem, isLoaded and getView find views by it.
			img.setTag(i);
		
		   imageLoader.displayImage(getImageUrl(i,finalUrl),img, options, new SimpleImageLoadingListener() {
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    	// myHandler is read when the download finishes, so a listener set after
			    	// construction still receives callbacks for these pages.
			    	if (myHandler != null)
			    		myHandler.onImageDownloaded(pos,img);
			    }
			});
		 
		   // adding image to thumbimages vector
		   thumbimages.addLast(img);
		}
	  }
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		// Reports every page, not just the preloaded ones; getView adds the rest to the window on
		// demand.
		return this.count;
	}
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Matches tags, which hold 1-based page numbers, directly against position, and returns
		// null when no view carries that tag.
		for (int i=0; i<thumbimages.size(); i++) {
			if ((Integer) thumbimages.get(i).getTag() == position) {
				return thumbimages.get(i);
			}
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Checks if is loaded.
	 *
	 * @param nr the nr
	 * @return true, if is loaded
	 */
	public boolean isLoaded(int nr) {
		// True as soon as a view for page nr is in the window, whether or not its download has
		// finished.
		for (int i=0; i<thumbimages.size(); i++) {
			if ((Integer) thumbimages.get(i).getTag() == nr) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets the image url.
	 *
	 * @param i the i
	 * @return the image url
	 */
	public String getImageUrl(int i) {
			return getImageUrl(i,finalUrl);
	}
	
	/**
	 * Pads the page number to three digits, so 7 gives "007", 42 gives "042" and 123 stays "123",
	 * then appends ".jpeg". The parameter shadows the field, so only the local copy is extended.
	 */
	private String getImageUrl(int i,String finalUrl) {

		if (i < 10)
			finalUrl +=  "00"+i;
		if (i >= 10 && i < 100)
			finalUrl +=  "0" + i ;
		if (i >= 100)
			finalUrl +=  i ;	
	
		return finalUrl + ".jpeg";
	}

	
	private class ViewHolder {
		public TextView pages;
		public ImageView image;
	}
	/** single gallery grid  image -> single prospekt */
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
       // A new layout is inflated on every call, replacing the convertView just assigned.
       this.view = convertView;  
       LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

       view = mInflater.inflate(R.layout.gallery_grid_image, null);
       ViewHolder holder =  new ViewHolder();
       holder.pages = (TextView) view.findViewById(R.id.gall_page);
       // The label is position+1 over the page count, e.g. position 0 of 20 pages reads "1/20".
       holder.pages.setText( Integer.toString(position+1) + "/"+count);
       
       holder.image  = (ImageView) view.findViewById(R.id.image);
       holder.image.getLayoutParams().height = this.height;
       holder.image.getLayoutParams().width = this.width;
 
       // Blank fallback: if no window entry carries page position+1, this view's null drawable is
       // what the row shows.
       ImageView img_show = new ImageView(context);
		img_show.setScaleType(ImageView.ScaleType.FIT_XY);
		img_show.setLayoutParams(new Gallery.LayoutParams(this.width,this.height));
		img_show.setBackgroundColor(0);
       
		try {
			for (ImageView im : thumbimages) {
				// Adapter positions start at 0 while tags start at 1, hence position+1.
				if ((Integer)im.getTag() == position+1) { 
					img_show = thumbimages.elementAt(thumbimages.indexOf(im));
				} 
			}
		} catch (ArrayIndexOutOfBoundsException ae) {
			Log.e(T,"ArrayIndexOutOfBoundsException ");
			ae.printStackTrace();
		}
		holder.image.setImageDrawable(img_show.getDrawable());
		
		ArrayList<Integer> tags =new ArrayList<Integer>();
		for (ImageView im : thumbimages) {
			tags.add((Integer)im.getTag());
		}

		// The window is read at both ends, so at least one page must have been preloaded.
		int first_elem = (Integer) thumbimages.get(0).getTag();
		int last_elem = (Integer) thumbimages.get(thumbimages.size()-1).getTag();
		
		// Grows the window by one page at the end nearer position; e.g. with pages 1 to 12 loaded,
		// 20 pages in total and position 11, |11-12| = 1 beats |11-1| = 10, so page 13 is queued
		// and appended. When both ends are equally far, neither branch runs.
		if (last_elem < count ) {
			// if last rendered element is nearer than first
			if(Math.abs(position-last_elem) < Math.abs(position-first_elem)) { 
				
				final int i = last_elem+1;
				
				final ImageView img = new ImageView(context);	
				img.setLayoutParams(new Gallery.LayoutParams(this.width, this.height));
				img.setTag(i);
				
				imageLoader.displayImage(getImageUrl(i,finalUrl), img, options,new SimpleImageLoadingListener(){
					 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						 if (myHandler!=null )
							 myHandler.onImageDownloaded(i,img);
			         }
			    });
	
				thumbimages.addLast(img);	

			}	
		}
		
		// Mirror case: when the first page is nearer, page first_elem-1 is queued and prepended,
		// which keeps the window in ascending order.
		if (first_elem > 1) {
			// if first rendered element is nearer than last
			if(Math.abs(position-first_elem) < Math.abs(position-last_elem)) {
				
				final int i = first_elem-1;
				
					final ImageView img = new ImageView(context);	
					img.setLayoutParams(new Gallery.LayoutParams(this.width, this.height));
					img.setTag(i);
					
					imageLoader.displayImage(getImageUrl(i,finalUrl), img, options,new SimpleImageLoadingListener(){
						 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							 if (myHandler!=null )
								 myHandler.onImageDownloaded(i,img);
				         }
				    });
				
					thumbimages.addFirst(img);					
			}
		}
		
	  return view;
	 }
	 
	/**
	 *
	 * <b>DownloaderInterface</b> is a part of the <strong>GalleryImageAdapter</strong>.
	 */
	public interface DownloaderInterface {
		 
 	    /**
 	     * on image downloaded.
 	     *
 	     * @param i the i
 	     * @param img the image
 	     */
 	    void onImageDownloaded(int i,Object img);
 	  }
	 
	public void notifyDataSetChanged(){
	    super.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the single listener; passing null silences callbacks for downloads still pending.
	 */
	public void setDownloadListener(DownloaderInterface download_listener)
	{
	    this.myHandler = download_listener;
	}
}
