/*
 * Fills a popup list with matching contact entries, each showing a name, phone number and phone
 * type, with the matched part of the name and number drawn in the highlight color. getView
 * inflates or reuses a row, passes the entry to displayItem and tags the row with its position.
 * onClick reads that tag back and reports the chosen entry to the popup's listener. update
 * replaces the whole list content.
 */
package com.norrolor.android.bca.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MultiContactEntry;
import com.norrolor.android.bca.ui.screen.MultiContactPopupWindow.IMultiContactPopupWindow;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class ContactsPopupArrayAdapter extends ArrayAdapter<MultiContactEntry> implements OnClickListener {
	public static String TAG = "CntctPopArrayAdptr";
	
	private IMultiContactPopupWindow m_listener;
	
	Context m_context;
	
	public ContactsPopupArrayAdapter(Context context, IMultiContactPopupWindow listener) {
		super(context, 0);
		m_listener = listener;
		m_context = context;
	}
	
	public ContactsPopupArrayAdapter(Context context, ArrayList<MultiContactEntry> alContacts, IMultiContactPopupWindow listener) {
		super(context, 0, alContacts);
		m_listener = listener;
		m_context = context;
	}
	
	/**
	 * Clears first, so passing null leaves the list empty rather than keeping the old entries.
	 */
	@SuppressLint("NewApi")
	public void update(ArrayList<MultiContactEntry> alContacts) {
		clear();

		if (alContacts != null) {
			addAll(alContacts);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.contacts_popup_list_item, null);
		}

		MultiContactEntry mce = getItem(position);

		if (view != null && mce != null) {
			TextView tvName = (TextView)view.findViewById(R.id.tvName);
			TextView tvPhone = (TextView)view.findViewById(R.id.tvPhone);
			TextView tvPhoneType = (TextView)view.findViewById(R.id.tvPhoneType);
			displayItem(mce, tvName, tvPhone, tvPhoneType);
		}
		// onClick casts this position tag back to an Integer.
		view.setTag(position);
		return view;
	}

	public void displayItem(MultiContactEntry mce, TextView tvMatchName, TextView tvMatchPhone, TextView tvMatchPhoneType) {
		if (mce != null) {
			SpannableString text = new SpannableString(MyUtils.STR(mce.getMatchingName()));
			// EXCLUSIVE_INCLUSIVE lets text inserted at the end of the span take the highlight
			// too.
			int iFlags = Spannable.SPAN_EXCLUSIVE_INCLUSIVE;
			int iColor = m_context.getResources().getColor(R.color.highlightedTextColor);
			ForegroundColorSpan fcs = new ForegroundColorSpan(iColor);
			// A span is set only for a non-empty range with a non-negative start. For example,
			// start 2 and end 5 colors characters 2 to 4, while start -1 leaves the name plain.
			if (mce.getNameHighlightStart()>=0 && mce.getNameHighlightEnd()>mce.getNameHighlightStart()) {
				text.setSpan(fcs, mce.getNameHighlightStart(), mce.getNameHighlightEnd(), iFlags);
			}
			if (tvMatchName != null) {
				tvMatchName.setText(text, BufferType.SPANNABLE);
			}

			SpannableString text1 = new SpannableString(MyUtils.STR(mce.getMatchingPhone()));
			// The phone number follows the same range rule as the name.
			if (mce.getPhoneHighlightStart()>=0 && mce.getPhoneHighlightEnd()>mce.getPhoneHighlightStart()) {
				text1.setSpan(fcs, mce.getPhoneHighlightStart(), mce.getPhoneHighlightEnd(), iFlags);
			}
			if (tvMatchPhone != null) {
				tvMatchPhone.setText(text1, BufferType.SPANNABLE);
			}
			
			if (tvMatchPhoneType != null) {
				tvMatchPhoneType.setText(MyUtils.STR(mce.getMatchingPhoneTypeAsString()));
			}
		} else {
			// A null entry blanks all three fields, so a reused row shows no stale text.
			if (tvMatchName != null) tvMatchName.setText("");
			if (tvMatchPhone != null) tvMatchPhone.setText("");
			if (tvMatchPhoneType != null) tvMatchPhoneType.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer)v.getTag();
		
		// The position is checked against the current count because update may have replaced the
		// list after the row was tagged.
		if (pos < getCount() && m_listener != null) {
			m_listener.onListItemClicked_MultiContactPopupWindow(getItem(pos));
		}

		MyLog.i("clicked "+pos);
	}	
}
