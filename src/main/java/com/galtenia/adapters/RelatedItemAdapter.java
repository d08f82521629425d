/*
 * Backs a grid of related brochures split into a top and a bottom list, each preceded by a header
 * row, with the top header left out when the top list is empty. With T top items, position 0 is a
 * header, 1 to T are top items, T+1 is the bottom header and the rest are bottom items, so
 * getItem, getItemId and getView subtract the rows placed before a list to index into it. getView
 * recycles header and content rows separately, reformats each item's end date and loads its image
 * through the shared ImageLoader, choosing the scale type once the bitmap arrives.
 */
package com.galtenia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenia.client.RelatedContent;
import com.galtenia.client.RelatedProspektImage;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.myprospekt.androidWeb.lib.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for related Prospekt items gridview
 *
 */
public class RelatedItemAdapter extends BaseAdapter {
    private String T = "RelatedItemAdapter";
    private Context context;
    private RelatedContent relatedContent;
    private ArrayList<RelatedProspektImage> relatedTopProspekts;
    private ArrayList<RelatedProspektImage> relatedBottomProspekts;
    /**
     * Static, so it is shared by all instances and replaced by each constructor.
     */
    private static LayoutInflater inflater = null;
    /**
     * Number of header rows: 2, or 1 once the constructor finds the top list empty.
     */
    private int h_nr = 2;
    private DateFormat inputFormat ;
    private DateFormat outputFormat  ;
    private DisplayImageOptions options;
 	private ImageLoaderConfiguration config ;
 	private ImageLoader imageLoader;
 
	/**
	 * Holds a content row's views so a recycled row skips the findViewById lookups.
	 */
	private class ContentViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView text3;
		public TextView text4;
		public TextView text5;
		public ImageView image;
		public ProgressBar progress;
	}
		
	/**
	 * Tag type that marks a recycled view as a header row.
	 */
	private class HeaderViewHolder {
		public TextView text1;
	} 
	
	/**
	 * CLASS CONSTRUCTOR.
	 *
	 * @param context the context
	 * @param r_Content the relatedContent
	 * @throws Exception the exception
	 */
	public RelatedItemAdapter(Context context, RelatedContent r_Content) throws Exception {
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		relatedContent = r_Content;
		relatedBottomProspekts = r_Content.getBottom_rProspekts();
		relatedTopProspekts = r_Content.getTop_rProspekts();
		
		if (relatedTopProspekts.isEmpty())
			h_nr--;
		
		// Parses the items' validTo strings and renders them as day.month.year.
		inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		outputFormat  = new SimpleDateFormat("dd.MM.yyyy");
		
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		
		// Five download threads at priority 4 (NORM_PRIORITY minus one), with a FIFO-limited
		// memory cache.
		config = new ImageLoaderConfiguration.Builder(context)
        .threadPoolSize(5)
        .threadPriority(Thread.NORM_PRIORITY - 1)
        .denyCacheImageMultipleSizesInMemory()
        .memoryCache(new FIFOLimitedMemoryCache(1000000))
        .defaultDisplayImageOptions(options)
        .build();
		
		imageLoader = ImageLoader.getInstance();		 
		imageLoader.init(config);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// E.g. 3 top and 4 bottom items give 3 + 4 + 2 = 9 rows; no top items and 4 bottom ones
		// give 4 + 1 = 5.
		int total_Size = relatedTopProspekts.size() + relatedBottomProspekts.size();
		return total_Size + h_nr;		
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Header rows fall through to null. With 3 top items, positions 1 to 3 map to top indexes
		// 0 to 2 and positions 5 to 8 to bottom indexes 0 to 3 (position - 3 - 2).
		if (position > 0 && position <= relatedTopProspekts.size())
            return relatedTopProspekts.get(position-1);
		else if (relatedTopProspekts.size() + h_nr <= position &&  position < getCount())
            return relatedBottomProspekts.get(position - relatedTopProspekts.size() - h_nr);
		else
		return null;		
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Header rows reach the second branch with index -1 (e.g. position 4 with 3 top items
		// gives 4 - 3 - 2), and the caught IndexOutOfBoundsException makes them return -1.
		// Long.parseLong throws an uncaught NumberFormatException for a non-numeric id.
		if (position > 0 && position <= relatedTopProspekts.size())
            return Long.parseLong( relatedTopProspekts.get(position-1).getId());
		else if (relatedTopProspekts.size() <= position &&  position < getCount())
			try {
				return Long.parseLong(relatedBottomProspekts.get(position - relatedTopProspekts.size()-h_nr).getId());
			} catch (IndexOutOfBoundsException exArr) {
				exArr.printStackTrace();
			}
		
			return -1;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view = convertView;
	    int pos = position-1;
	    ArrayList<RelatedProspektImage>  currentRelatedProspekts = relatedTopProspekts;
	    
	    // Switches to the bottom list past its header, or from the start when there is no top
	    // list; e.g. with 3 top items, position 6 gives bottom index 6 - 3 - 2 = 1.
	    if (position > relatedTopProspekts.size()+1 || relatedTopProspekts.isEmpty()) {
	    	currentRelatedProspekts = relatedBottomProspekts;
	    	pos = position - relatedTopProspekts.size() - h_nr;
	    }
			
		// Header rows are position 0 always, and T+1 only when a top list exists.
		if (position == 0 || (position == relatedTopProspekts.size()+1 && !relatedTopProspekts.isEmpty())){
	         String header = context.getString(R.string.top_related_content);
	         // Picks the bottom title for the second header, or for position 0 when there are no
	         // top items.
	         if (position == relatedTopProspekts.size()+1 || position == 0 && relatedTopProspekts.size() == 0)
	        	 header = context.getString(R.string.bottom_related_content);
			
			HeaderViewHolder header_holder;		
			// A recycled view is reused only if its tag shows it was built for the same row type;
			// otherwise a new layout is inflated.
			if (convertView != null && view.getTag() instanceof HeaderViewHolder)
				header_holder = (HeaderViewHolder)view.getTag();			
			else {					
		        view = inflater.inflate(R.layout.related_list_header, null);
		        header_holder = new HeaderViewHolder();
		        header_holder.text1 = (TextView)view.findViewById(R.id.list_header_title);
		        view.setTag(header_holder);				
			}
				
			header_holder.text1.setText(header);
		}
		else {	
			ContentViewHolder content_holder;
			if (convertView != null && view.getTag() instanceof ContentViewHolder)
				content_holder = (ContentViewHolder)view.getTag();			
			else {					
		        view = inflater.inflate(R.layout.related_grid_content, null);
		        content_holder = new ContentViewHolder();				
		        content_holder.text1 = (TextView)view.findViewById(R.id.merchantName);
				content_holder.text2 = (TextView)view.findViewById(R.id.contentTitle);
				content_holder.text3 = (TextView)view.findViewById(R.id.validFrom);
				content_holder.text4 = (TextView)view.findViewById(R.id.numberOfPages);
				content_holder.text5 = (TextView)view.findViewById(R.id.validTo);
				content_holder.image = (ImageView)view.findViewById(R.id.related_image);
		        view.setTag(content_holder);					
			}
			
			if ((position <= getCount() && pos <= currentRelatedProspekts.size())) {
	
				String inputText = currentRelatedProspekts.get(pos).getValidTo();// validTo as yyyy-MM-dd HH:mm:ss
				Date parsed = null;
				try {
					parsed  = inputFormat.parse(inputText);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// an unreadable date is shown as it came
				String outputText = parsed == null ? inputText : outputFormat.format(parsed); // to dd.MM.yyyy
	
				content_holder.text1.setText(currentRelatedProspekts.get(pos).getMerchantName());
				content_holder.text2.setText(currentRelatedProspekts.get(pos).getTitle());		
				content_holder.text4.setText(currentRelatedProspekts.get(pos).getPages()+" Seiten");
				content_holder.text5.setText(outputText);
				
				final ContentViewHolder temp_holder = content_holder;
				
				// temp_holder is captured so the callback sets the scale type on the ImageView
				// this load was issued for.
				imageLoader.displayImage(currentRelatedProspekts.get(pos).getUrl(), content_holder.image, options,new SimpleImageLoadingListener(){
					 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						 
						 // Square bitmaps take the else branch and get FIT_CENTER.
						 if (loadedImage.getHeight() > loadedImage.getWidth()) {
							 // use FIT_XY for portrait images
							 temp_holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
						 } else { // or FIT_CENTER for landscape images
							 temp_holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER); 
						 }
		
			         }
			    });
		

			}
		}
	  return view;
	}
	

}
