package com.galtenia.xl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.galtenia.client.MenuItem;
import com.galtenia.util.Log;

import de.melteNia.androidWeb.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents an {@link Adapter} that can provide several sections 
 * each with it's own {@link Adapter} 
 */
public class SeparatedListAdapter extends BaseAdapter {
	
	public static final String T = "SeparatedListAdapter";

	/**
	 * The map keeps sections in insertion order, and getView relies on that order matching the
	 * order of titles in headers. Section names must be unique: put would replace the adapter
	 * while headers.add still appends a second title, and the two would fall out of step.
	 */
	public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;
	private Context context;
	private List<MenuItem> items;
	private int selectedItem=0;
	// Height of the content, used for slide menu
	private int height = -1; 
		
	/**
	 * Creates the sections from the given {@link MenuItem}s
	 * @param context context passed to the {@link ArrayAdapter}
	 * @param objects the List of {@link MenuItem}s from which the sections should be created
	 * @param height height of the content
	 */
	public SeparatedListAdapter(Context context, List<MenuItem> objects, int height) {
		headers = new ArrayAdapter<String>(context, R.layout.tab_menu_header, R.id.title_header);
		this.context = context;
		this.items = objects;
		this.height = height;
		createSections();
	}
	
	/**
	* This constructor takes a List of {@link MenuItem}s and creates the sections from it
	* @param context context passed to the {@link ArrayAdapter}
	* @param items the List of {@link MenuItem}s from which the sections should be created
	*/
	public SeparatedListAdapter(Context context, List<MenuItem> items) {
		this(context, items, -1);
	}
	
	/**
	 * add section to the listView
	 * @param section
	 * @param adapter
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	/**
	 * Flat positions give each section one header row followed by its items. With sections A (2
	 * items) and B (3 items), 0 is A's header, 1–2 are A's items, 3 is B's header and 4–6 are B's
	 * items, so position 4 returns B's item 0.
	 */
	public Object getItem(int position) {
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if(position == 0) return section;
			
			if(position < size) return adapter.getItem(position - 1);
			
			position -= size;
		}
		return null;
	}
	
	/**
	 * Counts item rows only, without header rows, and returns the 1-based section number. With
	 * sizes 2 and 3, pos 3 skips A and returns 2. Pos 0 returns 1, and a pos past every item
	 * returns the section count plus one.
	 */
	public int getHeadersCount(int pos) {
		int sectionnum = 1;
		if(pos != 0) {
			for(Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount();
				
				if(pos >= size) {
					pos -= size;
					sectionnum++;
				
				} else
					return sectionnum;
			}
		}
		
		return sectionnum;
	}
	
	/**
	 * Same as getHeadersCount, but pos counts header rows too. With sizes 2 and 3, pos 3 uses up
	 * A's three rows and hits pos == 0 in B, so it returns 2.
	 */
	public int getHeadersCountWithHeaders(int pos) {
		int sectionnum = 0;
		if(pos != 0) {
			for(Object section : this.sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				
				if(pos == 0) {
					sectionnum++;
					return sectionnum;
				}
				if(pos < size) {
					sectionnum++;
					return sectionnum;
				}
				
				pos -= size;
				sectionnum++;
			}
			return sectionnum;
		}
		
		return 1;
	}
	
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for(Adapter adapter : this.sections.values()) 
			total += adapter.getCount() + 1;
		return total;
	}
	
	/**
	 * Type 0 is reserved for headers, and each section's own types are shifted past the types of
	 * the sections before it. Two sections with one type each give 3 types: A's items are 1 and
	 * B's are 2.
	 */
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for(Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}
	
	public int getItemViewType(int position) {
		int type = 1;
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// A position past the last section falls out of the loop and gets -1.
			if(position == 0) return TYPE_SECTION_HEADER;
			if(position < size) return type + adapter.getItemViewType(position - 1);
		
			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * Header rows are never clickable.
	 */
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// The headers adapter is indexed by section number, so this depends on headers and
			// sections having been filled in the same order.
			if(position == 0) return headers.getView(sectionnum, convertView, parent);
			if(position < size) return adapter.getView(position - 1, convertView, parent);
		
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}
	
	/**
	 * Ids are flat positions, so they change whenever a section gains or loses rows.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	private void createSections() {
		// Categories keep the order in which they first appear. Items of one category are gathered
		// into one section even if they are not next to each other in items, and they keep their
		// relative order. An empty list gives no sections.
		Map<String, ArrayList<MenuItem>> groups= new LinkedHashMap<String, ArrayList<MenuItem>>();
		ArrayList<MenuItem>  first_element_array ;
		MenuItem menu_element;
		
		// groups takes all elements with their categories
		// so every menu element will be put in an own section
		
		for (int i = 0; i < items.size(); i++) {
			menu_element = items.get(i);
			
			if(i == 0) {
				first_element_array = new ArrayList<MenuItem>();
				first_element_array.add(menu_element);
				groups.put(menu_element.getCategory(), first_element_array);
			} else {
				// Both branches break, so this loop runs at most once per item and only chooses
				// between creating a category and appending to it.
				for (int j = 0; j < groups.size(); j++) {
					if(!groups.containsKey(menu_element.getCategory())) {
						first_element_array = new ArrayList<MenuItem>();
						first_element_array.add(menu_element);
						groups.put(menu_element.getCategory(), first_element_array);
						break;
					} else {
						groups.get(menu_element.getCategory()).add(menu_element);
						break;
					}
				}
			}
		}
		
		// set the adapters
		setAdapters(groups);
	}
	
	// Adding a section to the listview
	private void setAdapters(Map<String, ArrayList<MenuItem>> groups) {
		
		for (Map.Entry<String, ArrayList<MenuItem>> entry : groups.entrySet()) {
			// No height is passed, so each child keeps -1 and does not stretch its rows.
			SlideMenuAdapter adapter = new SlideMenuAdapter(context, entry.getValue());
			
			addSection(entry.getKey(), adapter);
		}
		
	}
	
	/**
	 * Toggle the selection of the adapters for multiple lists (for slide menu)
	 * @param position
	 */
	public void setSelectedItem(int position) {
		Log.w(T,"::setSelectedItem:position "+position);
		
		// Stored as a flat position, header rows included.
		this.selectedItem = position;

		// unselect all
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			// All children are cleared first so that at most one section shows a highlight.
			if(adapter instanceof SlideMenuAdapter) 
				((SlideMenuAdapter)adapter).setSelectedItem(-1);
		}
		
		// select the current
		// whatever list it belongs to
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// Subtracting 1 skips the header row. A position on a header gives -1, which clears
			// that child. With sizes 2 and 3, position 4 becomes 1 in B and selects B's item 0.
			// The cast assumes every section is a SlideMenuAdapter, which holds for sections built
			// by createSections.
			if(position < size) {
				((SlideMenuAdapter)adapter).setSelectedItem(position-1);
				break;
			}
			
			// otherwise jump into next section
			position -= size;
		}
		notifyDataSetChanged();
		
	}
	
	public int getSelectedItem() {
		return this.selectedItem;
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
