package com.galtenia.xl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenia.client.MenuItem;
import com.galtenia.util.Log;
import com.galtenia.util.Utils;

import de.melteNia.androidWeb.R;

import java.util.List;

public class SlideMenuAdapter extends BaseAdapter {

	private String T = "SlideMenuAdapter";
	
	private List<MenuItem> items;
	private LayoutInflater inflater;
	private int height;
	private int selectedItem;
	
	public SlideMenuAdapter(Context context, List<MenuItem> objects, int height) {
		this.items = objects;
		this.height = height;
		inflater = LayoutInflater.from(context);
		// -1 means no row is selected. setSelectedItem(-1) restores this state.
		selectedItem = -1;
		
		Log.e(T,"height "+height);
	}
	
	public SlideMenuAdapter(Context context, List<MenuItem> objects) {
		this(context, objects, -1);
	}
	
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Return the item at the position 
	 */
	public Object getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * Returns the itemid of the item
	 */
	public long getItemId(int id) {
		return id;
	}
	
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	/**
	 * Sets the view for the list
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ImageView imageBar;
		TextView title = null;
		
		// this is used for setting the selection on the
		// actual list 
		int heightOfItem = 0;
	
		if(v == null) {
			v = inflater.inflate(R.layout.tab_menu, null);
		}
		
		// bar that sits besides the item
		imageBar = (ImageView)v.findViewById(R.id.imageView_bar);
		
		// image on the left
		ImageView imageCategory = (ImageView)v.findViewById(R.id.imageView_category);
		if(items.get(position).getDrawableResource() > 0) {
			imageCategory.setImageResource(items.get(position).getDrawableResource());
		} else {
			imageCategory.setImageDrawable(null);
		}
		
		// Recycled views may still show the bar from an earlier selected row, so it is hidden on
		// every call and shown again only for the selected row.
		imageBar.setVisibility(View.INVISIBLE);

		// the title
		title = (TextView) v.findViewById(R.id.text_title);
		// Later, a positive height is shared evenly between the rows so that they fill it. For
		// example, 600 over 4 items gives 150 each, and integer division drops any remainder.
		title.setText(Utils.capitalizeFirst(items.get(position).getName()));
		
		if(selectedItem>=0 && position==selectedItem) {
			// The selected row is also scrolled into place, which requires parent to be a
			// ListView.
			setViewBackgroundWithoutResettingPadding(title, R.drawable.slide_button_selected);
			imageBar.setVisibility(View.VISIBLE);
			heightOfItem = title!=null?title.getTop():0;
			((ListView) parent).setSelectionFromTop(position, heightOfItem);
		} else {
			setViewBackgroundWithoutResettingPadding(title, R.drawable.light_grey_bar_shadow);
		}
		
		// Set the correspondingheight for each item
		// in the List, so that the list is filled 
		// at any time
		if(height>0)
			title.setHeight(height/getCount());
		
		return v;
	}
	
	public void setSelectedItem(int position) {
		Log.w(T,"::setSelectedItem:position "+position);
		selectedItem = position;
		notifyDataSetChanged();
	}
	
	public int getSelectedItem() {
		return selectedItem;
	}

	/**
	 * Set the background of an item without resetting the padding (to the given padding)
	 */
	private void setViewBackgroundWithoutResettingPadding(final View v, final int backgroundResId)
	{
		// Setting a background resource can replace the view's padding with the drawable's own
		// padding, so the padding is read beforehand and put back afterwards.
		final int paddingBottom = v.getPaddingBottom(), paddingLeft = v.getPaddingLeft();
	    final int paddingRight = v.getPaddingRight(), paddingTop = v.getPaddingTop();
	    v.setBackgroundResource(backgroundResId);
	    v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	
	public int getContentHeight() {
		return this.height;
	}
	
	/**
	 * Sets the height of the content list
	 * @param height
	 */
	public void setContentHeight(int height) {
		this.height = height;
	}
	
}
