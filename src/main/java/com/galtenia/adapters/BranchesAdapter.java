/*
 * Binds a list of BranchContent to list rows showing name, address, distance, HTML business hours
 * and phone, with map and dial buttons. getView reuses row views through a ViewHolder kept in the
 * view tag and stamps each button with its row position. The two shared click listeners read that
 * position back and look the branch up in the same list. They then start a map or dialer intent,
 * or show a toast when the coordinates or phone are missing.
 */
package com.galtenia.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenia.client.BranchContent;

import de.myprospekt.androidWeb.lib.R;

import java.util.ArrayList;

public class BranchesAdapter extends BaseAdapter {

	private String T = "BranchesAdapter";
	/**
	 * Held by reference, not copied; counts and lookups read it directly.
	 */
	private ArrayList<BranchContent> branches_info;
	private int resource;
	private LayoutInflater inflater;
	private Context context;

	public BranchesAdapter(Context context, int resourceId, ArrayList<BranchContent> branches_info) {
		this.branches_info = branches_info;
		this.resource = resourceId;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return branches_info.size();
	}

	@Override
	public Object getItem(int position) {
		return branches_info.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		// Only fresh views are inflated and searched for children; recycled ones get their holder
		// back from the tag.
		if (view == null) {
			view = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.branchName = (TextView) view.findViewById(R.id.textView_branchName);
			holder.branchAdress = (TextView) view.findViewById(R.id.textView_branchAdress);
			holder.branchDistance = (TextView) view.findViewById(R.id.textView_branchDistance);
			holder.branchHours = (TextView) view.findViewById(R.id.textView_branchBusinessHours);
			holder.branchPhone = (TextView) view.findViewById(R.id.textView_branchPhone);
			holder.branchButtonMap = (ImageButton) view.findViewById(R.id.map_button);
			holder.branchButtonPhone = (ImageButton) view.findViewById(R.id.phone_button);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		BranchContent single_branch_info = branches_info.get(position);
		holder.branchName.setText(single_branch_info.getBranchName());
		// Two lines, street then zip and city, e.g. "Main St 1\n12345 Town".
		String adress = single_branch_info.getStreet() + "\n" + single_branch_info.getZip() + " "
				+ single_branch_info.getCity();
		holder.branchAdress.setText(adress);
		holder.branchDistance.setText(" " + single_branch_info.getDistance() + " km");
		holder.branchHours.setText(Html.fromHtml(single_branch_info.getBusinessHours()));
		holder.branchPhone.setText(" " + single_branch_info.getPhone());
		holder.branchButtonMap.setOnClickListener(mOnMapClickListener);
		// The position must be set on every bind, since a recycled button still carries the
		// position of its earlier row.
		holder.branchButtonMap.setTag(position);
		holder.branchButtonPhone.setOnClickListener(mOnPhoneClickListener);
		holder.branchButtonPhone.setTag(position);
		return view;
	}

	static class ViewHolder {
		TextView branchName;
		TextView branchAdress;
		TextView branchDistance;
		TextView branchHours;
		TextView branchPhone;
		ImageButton branchButtonMap;
		ImageButton branchButtonPhone;
	}

	private View.OnClickListener mOnMapClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			BranchContent single_branch_info = branches_info.get(position);
			String lat = single_branch_info.getLat();
			String lon = single_branch_info.getLng();
			// Both coordinates must be non-empty; e.g. "52.5 ", "13.4" and name Center give
			// geo:0,0?q=52.5,13.4 (Center).
			if (lat.length() > 0 && lon.length() > 0) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + lat.trim() + ","
						+ lon.trim() + " (" + single_branch_info.getBranchName() + ")"));
				context.startActivity(i);
			} else {
				Toast.makeText(context, R.string.error_location, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener mOnPhoneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			BranchContent single_branch_info = branches_info.get(position);
			String phone = single_branch_info.getPhone();
			// An empty phone or "-" counts as missing; ACTION_DIAL only opens the dialer with the
			// number filled in.
			if (phone.length() > 0 && !phone.equalsIgnoreCase("-")) {
				final Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phone.trim()));
				context.startActivity(intent);
			} else {
				Toast.makeText(context, R.string.error_phone, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
