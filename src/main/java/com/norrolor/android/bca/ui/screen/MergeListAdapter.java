/*
 * Adapter for the merge candidate list that draws each VRCustomer as a name, a line of grouped
 * phone numbers and an optional section header. getView stamps each row's view id with its
 * position and registers the adapter as the row's click listener. onClick uses that id to map the
 * tapped row back to a customer and hands it to MergeListActivity.onSelectCustomer. Headers come
 * out right only when customers with state above 0, the suggested ones, come before those with
 * state 0.
 */
package com.norrolor.android.bca.ui.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class MergeListAdapter extends ArrayAdapter<VRCustomer> 
	implements View.OnClickListener
{
	private static final String TAG = "NumberListAdapter";
	private static final String HEADER_ALL_TEXT = "All Contacts"; 
	private static final String HEADER_SUGGESTED_TEXT = "Suggested Contacts"; 
	
	private ArrayList<VRCustomer> list;
	
	private Context mCtx;
	
	public MergeListAdapter(Context context, int textViewResourceId, ArrayList<VRCustomer> clist)
	{
		super(context, textViewResourceId, clist);
		mCtx = context;
		list = clist;
	}

	@Override
	public void onClick(View v) 
	{
		
		// The id is the row position set in getView, and ids past the end of the list are ignored.
		// The callback is made only when the context is a MergeListActivity.
		if(v.getId() < list.size())
		{
			VRCustomer aNum = (VRCustomer)list.get(v.getId());
			
			if(aNum != null && mCtx instanceof MergeListActivity)
			{
				((MergeListActivity)mCtx).onSelectCustomer(aNum);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;		
		
		// Reuses a recycled row when one is given; otherwise inflates merge_list_item with no
		// parent.
		if (convertView == null)
		{			
			view = inflater.inflate(R.layout.merge_list_item, null);
		}
		else
		{
			view = convertView;
		}				
		
		if (list != null && list.size() > position && view != null)
		{
			View header = view.findViewById(R.id.header_anchor);
			TextView headertext = (TextView) view.findViewById(R.id.header_title);
			TextView name = (TextView) view.findViewById(R.id.tv_title);									
			TextView number = (TextView) view.findViewById(R.id.tv_number);
			
			if (header != null && headertext != null)
			{
				setUpHeader(position, header, headertext);
			}
			
			if(name != null)
			{
				name.setText(getName(list.get(position)));
			}
			
			if(number != null)
			{
				number.setText(getNumber(list.get(position)));
			}
		}
		
		// Set on every call, including for reused rows, so the id always matches the row's current
		// position.
		view.setId(position);
		view.setOnClickListener(this);
		return view;
	}
	
	
	/**
	 * The header stays hidden unless this row starts a section. Row 0 gets Suggested or All
	 * depending on its own state, and a later row gets All when its state is 0 and the previous
	 * row's state is above 0. For states 2, 1, 0, 0, headers appear on row 0 (Suggested) and row 2
	 * (All).
	 */
	private void setUpHeader(int position, View h, TextView ht)
	{
		h.setVisibility(View.GONE);
		if(position == 0)
		{
			h.setVisibility(View.VISIBLE);
			if(list.get(position).getState() > 0)
			{
				ht.setText(HEADER_SUGGESTED_TEXT);
			}
			else
			{
				ht.setText(HEADER_ALL_TEXT);
			}
		}
		else
		{			
			if(list.get(position - 1).getState() > 0 && list.get(position).getState() == 0)
			{
				h.setVisibility(View.VISIBLE);
				ht.setText(HEADER_ALL_TEXT);
			}
		}
	}

	
	@Override
	public int getCount()
	{
		 return (list != null ? list.size() : 0);
	}
	
	@Override
	public VRCustomer getItem(int position)
	{
		return (list != null && list.size() > position) ? list.get(position) : null;
	}
	
	private String getName(VRCustomer vc)
	{
		String name = "";
		if(!MyUtils.isEmpty(vc.getFirstName()) )
		{
			name = vc.getFirstName();
		}
		if(!MyUtils.isEmpty(vc.getLastName()) )
		{
			if( !MyUtils.isEmpty(name) )
			{
				name = name + ", ";
			}
			name = name + vc.getLastName();
		}
		if( MyUtils.isEmpty(name))
		{
			ArrayList<String> nums = vc.getAllNumbers();
			if(nums != null && !nums.isEmpty())
			{
				name = MyUtils.formatPhoneNumber2(nums.get(0), true);
			}
		}
		
		return name;
	}
	
	/**
	 * Joins each non-empty group in the order mobile, work, home, other, giving for example
	 * "Mobile: a, b Work: c " with formatted numbers; a customer with no numbers gets an empty
	 * string.
	 */
	private String getNumber(VRCustomer vc)
	{
		String numbers="";
		
		ArrayList<String> nums = vc.getMobile();
		if(nums != null && !nums.isEmpty())
		{
			numbers = numbers + "Mobile: ";
			numbers = numbers + arrayToStr(nums);
		}
		nums = vc.getWork();
		if(nums != null && !nums.isEmpty())
		{
			numbers = numbers + "Work: ";
			numbers = numbers + arrayToStr(nums);
		}
		nums = vc.getHome();
		if(nums != null && !nums.isEmpty())
		{
			numbers = numbers + "Home: ";
			numbers = numbers + arrayToStr(nums);
		}		
		nums = vc.getOther();
		if(nums != null && !nums.isEmpty())
		{
			numbers = numbers + "Other: ";
			numbers = numbers + arrayToStr(nums);
		}
		return numbers;
	}
	
	/**
	 * Separates numbers with a comma and a space, and follows the last one with a single space so
	 * the next group's label stays apart.
	 */
	private String arrayToStr(ArrayList<String> nums)
	{
		String s = "";
		if(nums != null && !nums.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<nums.size();i++)
			{
				sb.append(MyUtils.formatPhoneNumber2(nums.get(i), true));
				if(i < nums.size() - 1)
				{
					sb.append(", ");
				}
				else
				{
					sb.append(" ");
				}
			}
			s = sb.toString();
		}
		return s;
	}

	@Override
	public long getItemId(int position)
	{
		// Returns 0 as the id for every row.
		return 0;
	}
}
