/*
 * Shows a list of contact entries in a single reused PopupWindow, either as a dropdown anchored
 * below a view or as a centered window that fills its parent. Each show call first rebuilds the
 * content through init_view, which inflates the layout for the chosen type and routes list item
 * clicks back to this object. One adapter, created in the constructor, is shared by every show and
 * refilled with each new list. A click on an entry goes to the listener, then the popup is
 * dismissed and the adapter cleared; a null or empty list dismisses instead of showing.
 */
package com.norrolor.android.bca.ui.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.MultiContactEntry;
import com.norrolor.android.bca.ui.component.ContactsPopupArrayAdapter;
import com.norrolor.utils.MyLog;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MultiContactPopupWindow implements AdapterView.OnItemClickListener  {

	public static String TAG = "MCntactPopWin";
	private static final int		EXPAND_LIST_TIMEOUT = 250;
	
	/**
	 * Values for init_view: TYPE_DROPDOWN selects the dropdown layout, and any other value selects
	 * the popup layout with its cancel button.
	 */
	public static final int TYPE_POPUP = 1;
	public static final int TYPE_DROPDOWN = 2;
	
	private Runnable mShowDropDownRunnable;
	private int m_iType;
	
	/**
	 * Created on the first init_view and kept afterwards, so repeated shows reuse one window
	 * object.
	 */
	PopupWindow m_popWin = null;
	ContactsPopupArrayAdapter m_contactsPopupArrayAdapter = null;
    IMultiContactPopupWindow m_listener;
    Activity m_activity = null;
    
    ArrayList<MultiContactEntry> m_alContacts = null;  
    
    LayoutInflater m_inflater = null;
    View		m_viewPopup = null;
    View 		m_popUpAnchor = null;
    ListView	m_listViewContacts = null;
    
    private Runnable mResizePopupRunnable = new ResizePopupRunnable();
    
    //====listener interfcae
    public interface IMultiContactPopupWindow{
        void onListItemClicked_MultiContactPopupWindow(MultiContactEntry mce);
        void onClick_MultiContactPopupWindow();
    }
    
    public MultiContactPopupWindow(Activity activity, IMultiContactPopupWindow listener) {

        super();
        
        m_activity = activity;     
        
        try {
        	
        	m_listener = listener;
            
        } catch (ClassCastException e) {
      		if( MyLog.ERROR) MyLog.e(TAG, "Host activity doesn't implement required Interface");
            throw new ClassCastException(listener.toString()
                    + " must implement IMultiContactPopupWindow");
        }
        
        // Built once here and reused by every later show; dismiss only empties it.
        m_contactsPopupArrayAdapter = new ContactsPopupArrayAdapter( m_activity, m_listener);
    }
    
    /**
     * Must run before showing, since it creates m_popWin and finds the list view; it replaces the
     * content view on every call, so each freshly inflated list gets this object as its item
     * listener.
     */
    public void init_view(int iType)
    {   
    	m_iType = iType;   	
    	
    	m_inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
    	if ( m_popWin == null)
    		m_popWin = new PopupWindow(m_activity);
    	    	
    	m_popWin.setAnimationStyle(android.R.style.Animation_Dialog);
    	
    	if ( m_iType == TYPE_DROPDOWN)
    	{
        	m_viewPopup = m_inflater.inflate(R.layout.contacts_dropdown_list_view, null);    		
    	}else
    	{
    		m_viewPopup = m_inflater.inflate(R.layout.contacts_popup_list_view, null);
    	}
        	
    	
    	m_popWin.setContentView(m_viewPopup);  
    	m_popWin.setFocusable(true);
    	m_popWin.setTouchable(true);
    	
    	// Only the popup layout is looked up for a cancel button, and a layout without one is
    	// accepted.
    	if ((m_viewPopup != null) && ( m_iType == TYPE_POPUP))
    	{
	    	ImageButton btnCancel = ((ImageButton) m_viewPopup.findViewById(R.id.btnCancel));
	    	if( btnCancel != null)
	    	{
	    		btnCancel.setOnClickListener(new View.OnClickListener()
	    		{
	    			public void onClick(View view) 
	    			{
	    				dismiss();
	    			}
	    		});
	    	}
    	}
    	
    	// If the list view is missing the window can still show, but no item click is ever
    	// delivered.
    	m_listViewContacts = (ListView) m_viewPopup.findViewById(R.id.lvContacts);
    	if ( m_listViewContacts == null)
    	{
    		if( MyLog.ERROR) MyLog.e(TAG, "buildPopupWin: Failed to find listview");
    	}else
    	{
    		m_listViewContacts.setOnItemClickListener( this);
    	}       	
    }
    
    public boolean isInputMethodNotNeeded()
    {
    	// Reads the mode set by the last show or by the touch interceptor; m_popWin only exists
    	// after init_view has run.
    	return ( m_popWin.getInputMethodMode() == PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }

    public boolean isShowing()
    {
    	// Reports false before the first init_view instead of touching an absent window.
    	boolean bShowing;
    	
    	if ( m_popWin != null)
    		bShowing = m_popWin.isShowing();
    	else
    		bShowing = false;
    	
		return bShowing;
    }
    
      	
    public void dismiss()
    {
    	if ( m_popWin != null)
    	{
    		boolean bShowing;
    		bShowing = m_popWin.isShowing();
    		if ( MyLog.ERROR) MyLog.e(TAG, "dismiss:before:showing = " + bShowing);
        	
        	m_popWin.dismiss();
        	
        	bShowing = m_popWin.isShowing();
        	if ( MyLog.ERROR) MyLog.e(TAG, "dismiss:after:showing = " + bShowing ); 
    	}else        	    		
    	{
    		if ( MyLog.ERROR) MyLog.e(TAG, "dismiss:null");
    	}
    	
    	// The adapter is cleared even when no window exists, so the next show starts from an empty
    	// list.
    	if ( m_contactsPopupArrayAdapter != null)
    		m_contactsPopupArrayAdapter.clear();    		
    }
    
	// On a touch-down while showing, make the popup focusable again
	private class PopupTouchInterceptor implements View.OnTouchListener
	{
		/**
		 * Returning false lets the popup handle the touch as usual after the flags change; update
		 * applies the new focus and input mode to the window already on screen.
		 */
		public boolean onTouch(View v, MotionEvent event) 
		{
			int action = event.getAction();
			if  (action == MotionEvent.ACTION_DOWN)
			{
				if (  (m_popWin != null)
				&& (m_popWin.isShowing()) )
				{
					m_popWin.setFocusable(true);
					m_popWin.setTouchable(true);
					m_popWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
					m_popWin.update();
				}
			}
			
			return false;
		}

	}
    
    /**
     * With bAllowFocus false the window opens unfocusable with INPUT_METHOD_NEEDED, so focus stays
     * in the window underneath until the first touch-down inside the popup makes it focusable.
     */
    public void showPopupWindowBelowView(View view, ArrayList<MultiContactEntry> alContacts, boolean bAllowFocus)
    {   
    	// A null or empty list hides the window and hands that list to the adapter; init_view is
    	// skipped, so only a list view from an earlier show is refreshed.
    	if ( (alContacts == null) || (alContacts.size() < 1) )
    	{
    		dismiss();
    		m_contactsPopupArrayAdapter.update( alContacts);
    		if ( m_listViewContacts != null)
    			m_listViewContacts.setAdapter( m_contactsPopupArrayAdapter);
    		return;
    	}
    	
    	init_view(TYPE_DROPDOWN);
    	
    	m_alContacts = alContacts;
    	m_popUpAnchor = view;
    	
		if ( m_listViewContacts != null)
		{
			m_contactsPopupArrayAdapter.update( m_alContacts);
			m_listViewContacts.setAdapter( m_contactsPopupArrayAdapter);		
		}
		
		m_listViewContacts.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		// Width fills the parent and height wraps the measured list.
		m_popWin.setWindowLayoutMode(  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 

		if ( bAllowFocus)
		{
	    	m_popWin.setFocusable(true);
	    	m_popWin.setTouchable(true);
			m_popWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		}else
		{   
			m_popWin.setTouchInterceptor( new PopupTouchInterceptor());
			
	    	m_popWin.setFocusable(false);
	    	m_popWin.setTouchable(true);
			m_popWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		}
		// ADJUST_RESIZE lets the popup resize when the soft keyboard appears.
		m_popWin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
        // An already visible window is only updated, so repeated calls refresh the same dropdown
        // in place.
        if ( m_popWin.isShowing())
        {
        	m_popWin.update();
        }else
        {        	
        	m_popWin.showAsDropDown(view);
        }
    }
    
    @SuppressLint("NewApi")
	public void showFullScreenPopupWindow( View vAnyViewInsideWindow, ArrayList<MultiContactEntry> alContacts)
    {   
    	
    	// Same empty-list path as the dropdown: hide, hand the list to the adapter, and reattach
    	// it to any existing list view.
    	if ( (alContacts == null) || (alContacts.size() < 1) )
    	{
    		dismiss();
    		m_contactsPopupArrayAdapter.update( alContacts);
    		if ( m_listViewContacts != null)
    			m_listViewContacts.setAdapter( m_contactsPopupArrayAdapter);
    		return;
    	}
    	
    	init_view(TYPE_POPUP);
    	
    	m_alContacts = alContacts;
    	
		m_popWin.setWindowLayoutMode(  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		m_contactsPopupArrayAdapter.update( m_alContacts);
		if ( m_listViewContacts != null)
		{			
			m_listViewContacts.setAdapter( m_contactsPopupArrayAdapter);		
		}
    	// Zero offsets with centered gravity place the window in the middle of the window holding
    	// the given view, and MATCH_PARENT then makes it fill that window.
    	int iX, iY, iGravity;
    	iX = 0;
    	iY = 0;
    	iGravity = Gravity.CENTER;
    	m_popWin.setFocusable(true);
    	m_popWin.setTouchable(true);
		m_popWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        // The passed view only supplies the parent window; its own position does not affect
        // placement.
        m_popWin.showAtLocation( vAnyViewInsideWindow, iGravity, iX,iY);
    }
    
    /**
     * Reads the entry through the clicked list's own adapter and checks the position against its
     * count; any exception is logged, and the popup is dismissed in every case so it never stays
     * open after a click.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long lId)
    {	
    	try
    	{
    		ArrayAdapter<MultiContactEntry> aaContact = (ArrayAdapter<MultiContactEntry>) parent.getAdapter();
    	
    		int iCount = aaContact.getCount();
    		if ( position >= iCount)
    		{
    			if ( MyLog.ERROR) MyLog.e(TAG, "onItemClick:position=" + position + " count=" + iCount); 
    		}else
    		{
    			MultiContactEntry mce = aaContact.getItem(position);
    			m_listener.onListItemClicked_MultiContactPopupWindow(mce);
    		}
    		
    	}catch(Exception e)
    	{
    		if ( MyLog.ERROR) MyLog.e(TAG, "onItemClick:Error e=" + e );
    	}
    	
    	dismiss();
    }
    
	/**
	 * Switches the window back to INPUT_METHOD_NOT_NEEDED; it relies on m_popWin having been
	 * created by init_view.
	 */
	private class ResizePopupRunnable implements Runnable {
		public void run() {
			
    		m_popWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		}
	}
    
}
