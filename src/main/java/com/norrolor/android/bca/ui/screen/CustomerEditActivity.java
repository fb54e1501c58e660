/*
 * Lets the user add a new customer or edit an existing one, and sends the result through
 * BcmSyncUtils as a CREATE, UPDATE or DELETE. In edit mode onCreate loads the customer by its
 * address-book id from BCMDB, then fills the name fields and adds one phone row per stored number.
 * Each row takes one of five type labels, which caps the form at five rows. On save,
 * saveCustomerInfo reads the fields and rows into the shared maps and the "type:number" list,
 * createUpdateCustomer checks them and builds a VRCustomer, and pushToServer syncs it, sets a
 * result extra and finishes. The delete button sends a DELETE after a confirmation dialog.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.CustomerDetailsProcessor;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.AndroidUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomerEditActivity extends AuthenticatedActivity {

	private static final String TAG = "CustEditAct";
	/**
	 * Result code passed to setResult after a successful update, create or delete; the caller
	 * tells these apart by the boolean extra "updated", "created" or "deleted".
	 */
	private static final int ACTIVITY_RESULT_EDIT_CUSTOMER = 1;
	
	/**
	 * Set only when the intent action is EDIT; it picks the action bar title, the sync operation
	 * pushToServer sends, and whether createUpdateCustomer reads the address-book id.
	 */
	boolean m_bIsEdit = false;
	private BCMDB m_bcmDb = null;
    /**
     * Stays -1 unless an EDIT intent is handled; saving and deleting only use the id when it is
     * above 0.
     */
    private int m_iAddrbkId = -1;

    private VRCustomer mycustomer;
    private TextView m_tvName = null;
    private ImageButton m_ibAddNewPhone = null;
    private Button m_bAddNewPhone = null;
    private FloatingActionButton customerDeleteFAB;
    private EditText m_etFirstName = null;
    private EditText m_etLastName = null;
    
    private TableLayout m_numParent = null;
    private TableRow m_numAnchor = null;
    
    /**
     * Phone type labels not yet taken by a row. addNewPhoneRow takes from the front and a row's
     * remove button puts its label back at the end, so the list size bounds how many more rows can
     * be added.
     */
    private List<String> listPhoneTypeLabels = new ArrayList<String>();
    /**
     * Entries of the form "type:number" in row order, rebuilt by saveCustomerInfo and read by
     * createUpdateCustomer; unlike the phone map it keeps repeated types.
     */
    private List<String> m_alCustomerPhone = new ArrayList<String>();
    /**
     * Lower-cased field name to value for the entered names; filled by saveCustomerInfo and only
     * read back for debug logging.
     */
    private HashMap<String,String> m_hmCustomerInfo = new HashMap<String,String>();
    /**
     * Lower-cased phone type to number; a later row with the same type replaces the earlier
     * number.
     */
    private HashMap<String,String> m_hmCustomerPhone = new HashMap<String,String>();
    /**
     * When true at save time, createUpdateCustomer builds no customer, and clearCustPhoneArList
     * resets it to false.
     */
    private boolean m_bHasInvalidPhone = false;
    /**
     * Kept so onDestroy can dismiss the dialog shown after a successful create.
     */
    private ProgressDialog m_progressDialog = null;
    /**
     * Runs the delayed close after a customer is created; onDestroy drops its pending callbacks.
     */
    private final Handler m_handler = new Handler();
	
    
    /**
     * Inflates one phone row without a parent, because addNewPhoneRow attaches it, and looks up
     * its widgets; if inflation gives null the widget fields stay null.
     */
    private NumbersView getNewNumbersView() {
        NumbersView numview = new NumbersView();
        numview.view = getLayoutInflater().inflate(R.layout.number_child_edit_layout, null);
        if( numview.view != null ) {
            numview.tv_type = (TextView) numview.view.findViewById(R.id.tv_num_type);
            numview.et_number = (EditText) numview.view.findViewById(R.id.et_num);
            numview.ib_remove_phone = (ImageButton) numview.view.findViewById(R.id.btn_remove_phone);
            numview.spinner_DropDownList = (Spinner) numview.view.findViewById(R.id.spinner1);
        }
        return numview;
    }
    
    /**
     * Holds the widgets of one phone row, so that row's remove listener can reach its own view.
     */
    private class NumbersView {
        EditText et_number;
        ImageButton ib_remove_phone;
        TextView tv_type;
        View view;
        public Spinner spinner_DropDownList;
    }
	
    /**
     * Fills the five type labels that limit the row count. Each add path in onCreate calls it
     * once, before adding the first row.
     */
    private void initPhoneTypeLabels(){
    	listPhoneTypeLabels.add("Mobile");
        listPhoneTypeLabels.add("Home");
        listPhoneTypeLabels.add("Work");
        listPhoneTypeLabels.add("Fax");
        listPhoneTypeLabels.add("Other");
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is dropped because setActionBar installs the layout's Toolbar as the
		// action bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customer_edit_view);	
		
		
		if(MyLog.DEBUG) MyLog.d(TAG, "onCreate:" );
		
		//add listener
		findViews();
		
		Intent intent = getIntent();
		
		if( intent != null ) {
		    Bundle extras = intent.getExtras();
		    String sAction = intent.getAction();
		    
		    // A null action means adding a new customer: the delete button is hidden and one empty
		    // row is added. A non-null action other than EDIT sets up neither mode and leaves the
		    // form without phone rows.
		    if( sAction != null ) {
		        if( sAction.equals("android.intent.action.EDIT")) {
		            if(extras != null ) {                
		                try {
		                    // Bundle.getInt returns 0 instead of throwing when the key is absent,
		                    // so a missing extra gives 0 rather than the -1 default.
		                    m_iAddrbkId = extras.getInt("addrbkid");		                        
		                    MyLog.d(TAG, "Let's Edit Customer addrbkId=" +  m_iAddrbkId);
		                } catch (Exception e) {
		                    MyLog.e(TAG, "Intent Extra: Failed to get addrbkId from the intent!");
		                }
		            }
		            
		            m_bIsEdit = true;
		            // The database is opened only in edit mode; pushToServer later reads the
		            // stored favorite flag through it.
		            m_bcmDb = BCMDB.getInstance(this);
		            m_bcmDb.open();
		            // Call and note limits of 0 and an empty number are passed, since only the
		            // names and numbers are used here.
		            int iCallsCountLimit = 0;
		            int iNotesCountLimit = 0;
		            String sCustomerNumber = "";

		            CustomerDetailsProcessor.CustomerDetails customerDetails = 
	                                           m_bcmDb.fetchCustomerDetails(getAddrbkId(), sCustomerNumber, iCallsCountLimit, iNotesCountLimit );
		            
                    String sDisplayName = customerDetails.getDisplayName();
		            String sFirstName = customerDetails.getFirstName();
		            String sLastName = customerDetails.getLastName();
		            
		            if(MyLog.DEBUG) MyLog.d(TAG, "sDisplayName=" + sDisplayName + " | First Name=" + sFirstName + " | Last Name=" + sLastName);
		            // One row is added per stored number. Because each row uses up a label, only
		            // the first five numbers get rows; later calls to addNewPhoneRow return
		            // without adding anything.
		            if ((customerDetails.getNumbers().size() > 0)) {
		                initPhoneTypeLabels();
		                for (int i = 0; i < customerDetails.getNumbers().size(); i++) {
		                    String sNumber = ((CustomerDetailsProcessor.PhoneNumbers) customerDetails.getNumbers().get(i)).getNum();
		                    String sNumType = ((CustomerDetailsProcessor.PhoneNumbers) customerDetails.getNumbers().get(i)).getNumType();
		                    
		                    if(MyLog.DEBUG) MyLog.d(TAG, "onCreate: Phone Number:" + sNumber + " Phone Type:" + sNumType);
		                                        
		                    try {
		                        // The row shows the stored number, with its spinner preselected
		                        // from sNumType.
		                        addNewPhoneRow(sNumType, sNumber);
		                    } catch (Exception e) {
		                        if(MyLog.ERROR) MyLog.e(TAG, "failed to addview");
		                    }
		                        
		                }       
		            }else{
		                // A customer with no stored numbers still gets one empty row.
		                try {
		                    initPhoneTypeLabels();
		                    addNewPhoneRow();
		                } catch (Exception e) {
		                    if(MyLog.ERROR) MyLog.e(TAG, "failed to addview");
		                }
		            }
		            if(MyLog.DEBUG)
		            {
		            	MyLog.d(TAG, "onCreate:Edit Customer: Full Name=" + MyUtils.STR(sDisplayName) 
		            			+ " First Name=" + MyUtils.STR(sFirstName) 
		            			+ " Last Name=" + MyUtils.STR(sLastName));
		            }
		           
		            // set definitely existing names
		            if(m_etFirstName!=null){
		            	// The stored first name wins. If there is none and no last name either,
		            	// the display name goes into the first-name field so it still reaches the
		            	// save path. Example: first "", last "", display "Ann Lee" makes the
		            	// first-name field show "Ann Lee".
		            	if (!MyUtils.isEmpty(sFirstName)) {
                            m_etFirstName.setText(MyUtils.STR(sFirstName));
                            m_etFirstName.setTextColor(getResources().getColor(R.color.text_color_blk));
                        }else if(MyUtils.isEmpty(sLastName)&&!MyUtils.isEmpty(sDisplayName)){
                        	m_etFirstName.setText(MyUtils.STR(sDisplayName))	;
                        }
		            }
                    if(m_etLastName!=null){
                    	if (!MyUtils.isEmpty(sLastName)) {
                            m_etLastName.setText(MyUtils.STR(sLastName));
                            m_etLastName.setTextColor(getResources().getColor(R.color.text_color_blk));
                        }
                    }
		        }
		    }else {
		        // no addrbkid
		        // user intends to add new customer
		        if(customerDeleteFAB != null)
		            customerDeleteFAB.setVisibility(View.GONE);
		        // Labels must be filled before addNewPhoneRow, which adds nothing while the list
		        // is empty.
		        initPhoneTypeLabels();
                addNewPhoneRow();
		    }
		}	

		//add click listener to add number button
		if (m_ibAddNewPhone != null) {
			// Both add buttons do the same thing; addNewPhoneRow hides them once all five labels
			// are taken.
			m_ibAddNewPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					MyLog.d(TAG, "adding new phone row");
					addNewPhoneRow();
				}
			});
		}
		if(m_bAddNewPhone!=null){
			m_bAddNewPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					MyLog.d(TAG, "adding new phone row");
					addNewPhoneRow();
				}
			});
			 
		}
		// Runs last because the title depends on m_bIsEdit, which the intent handling above sets.
		setActionBar();
	}
	
	
	/**
	 * Installs the layout's Toolbar with an up arrow; a tap on the arrow arrives in
	 * onOptionsItemSelected as android.R.id.home.
	 */
	private void setActionBar(){
    	Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);
    	ActionBar actionbar = getSupportActionBar();
    	actionbar.setDisplayHomeAsUpEnabled(true);
    	actionbar.setDisplayShowTitleEnabled(true);  	
    	actionbar.setHomeAsUpIndicator(R.drawable.arrow_left);	
    	if(m_bIsEdit)
    	actionbar.setTitle(R.string.customer_edit_screen_title);
    	else
    		actionbar.setTitle(R.string.customer_add_screen_title);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the save item from being added twice if the menu is rebuilt.
        menu.clear();
        getMenuInflater().inflate(R.menu.customer_edit_screen_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {

            // The up arrow behaves like the back key, which reports RESULT_CANCELED.
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.customer_edit_screen_save_button:
                MyLog.d(TAG, "onClick: save button pressed");

                if (m_bIsEdit){
                    MyLog.d(TAG, "saving existing customer addrbkId=" + getIntAddrbkId());
                }
                else{
                    MyLog.d(TAG, "creating new customer");
                }
                // Order matters: saveCustomerInfo rebuilds m_alCustomerPhone from the rows before
                // createUpdateCustomer reads it. The two getter results are not used; in debug
                // builds the getters log the gathered maps.
                saveCustomerInfo();
                getCustomerInfo();
                getCustomerPhone();
                VRCustomer vc = createUpdateCustomer();
                // A null customer means a check failed and a toast was shown, so the screen stays
                // open for correction.
                if (vc != null)
                    pushToServer(vc);
                break;

            default:
                // Unhandled items return false so the framework can handle them elsewhere.
                retValue = false;
                break;
        }
        return retValue;
    }

    /**
     * An empty type and number give a blank row whose spinner keeps its default first choice.
     */
    private void addNewPhoneRow(){
    	 String sPhoneType = "";
         String sPhoneNum = "";
         addNewPhoneRow(sPhoneType, sPhoneNum);
    }
    
    /**
     * Adds one phone row under m_numParent only if a type label is free. Example: with labels
     * [Mobile, Home, Work, Fax, Other], the first call takes "Mobile" for the row's type text and
     * leaves four. The fifth call empties the list and hides both add buttons. Doing nothing when
     * the list is empty is what caps the form at five rows.
     */
    private void addNewPhoneRow(String sNumType, String sNumber){
    	
    	 if(MyLog.DEBUG) MyLog.d(TAG, "addNewPhoneRow: sNumType=" + MyUtils.STR(sNumType) + " | sNumber=" + MyUtils.STR(sNumber));
    	
    	 if(MyLog.INFO) MyLog.i("CustEditAct", "length="+listPhoneTypeLabels.size());
    	 if(listPhoneTypeLabels.size()>0){
	    	// The label taken here is shown in tv_type and given back on removal; the spinner
	    	// choice comes from sNumType instead.
	    	final String sNumberType = listPhoneTypeLabels.get(0);//just the first: index 0
	    	 
	         try {
		        	 	// The label is taken before the row is built, and the add buttons are
		        	 	// hidden as soon as the last one is gone.
		        	 	listPhoneTypeLabels.remove(0);
		        	 	if(listPhoneTypeLabels.size()==0){
			        	 	if(m_ibAddNewPhone!=null)
			        	 		m_ibAddNewPhone.setVisibility(View.GONE);
			        	 	if(m_bAddNewPhone!=null)
			        	 		m_bAddNewPhone.setVisibility(View.GONE);
		        	 	}
	         final NumbersView nview = getNewNumbersView();
	    	 
	    	 if(nview.et_number!=null){
	    		 nview.et_number.setText(sNumber);
	    	 }
	    	 if(nview.tv_type!=null){
	    		 nview.tv_type.setText(MyUtils.STR(sNumberType));
	    	 }
	    	 
	         m_numParent.addView(nview.view);

	     	 	// Every row's spinner offers the same choices from the resource array, whichever
	     	 	// label the row took.
	     	 	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_phone_labels_array,
	     	 			android.R.layout.simple_spinner_item);
	     	 	// Specify the layout to use when the list of choices appears
	     	 	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     	 	// Apply the adapter to the spinner
	     	    nview. spinner_DropDownList.setAdapter(adapter);
	     	    nview.spinner_DropDownList.setOnItemSelectedListener(new MyOnItemSelectedListener());
	     	    // Types map to spinner positions 0 to 3 here. Any other type, including "Fax" and
	     	    // the empty type of a new row, leaves the spinner on its default first item.
	     	    if(MyUtils.isEqual(sNumType, "Mobile")){
	     	    	nview.spinner_DropDownList.setSelection(0);
	     	    }
	     	    else if(MyUtils.isEqual(sNumType,"Home")){
	     	    	nview.spinner_DropDownList.setSelection(1);
	     	    }
	     	    else if(MyUtils.isEqual(sNumType,"Work")){
	     	    	nview.spinner_DropDownList.setSelection(2);
	     	    }
	     	    else if(MyUtils.isEqual(sNumType, "Other")){
	     	    	nview.spinner_DropDownList.setSelection(3);
	     	    }
	         
	         if( nview.ib_remove_phone != null ) {
	        	 // Removing a row gives its label back to the end of the list, so another row can
	        	 // be added. Example: removing the "Home" row from a full form leaves [Home] and
	        	 // shows the add image button again.
	        	 nview.ib_remove_phone.setOnClickListener(new View.OnClickListener() {
	                 @Override
					public void onClick(View v) {
	                     
	                     if(MyLog.DEBUG) MyLog.d(TAG, "ib_remove_phone pressed! phone type=" + sNumberType);
	                     m_numParent.removeView(nview.view);
	                     
	                     listPhoneTypeLabels.add(sNumberType);
	        			 if(listPhoneTypeLabels.size() > 0)
	        				 m_ibAddNewPhone.setVisibility(View.VISIBLE);
	                 }
	             });
	         }
	         } catch (Exception e) {
		             if(MyLog.ERROR) MyLog.e("CustEditAct", "failed to remove "+listPhoneTypeLabels.get(0));
	         }
    	 }    	   	
                 
    }

    /**
     * Keys are lower-cased, so "firstname" and "FirstName" land on the same entry.
     */
    private void addCustomerInfo(String sKey, String sValue) {
         String s = sKey.toLowerCase();
         
         if(MyLog.DEBUG) MyLog.d(TAG, "addCustomerInfo: key=" + s + " | value=" + sValue);
         
         m_hmCustomerInfo.put(s, sValue);
    }
        
    /**
     * Records one phone both in the map, keyed by its lower-cased type so the last number of a
     * type wins, and in the ordered list as "type:number". Example: rows Mobile 111 and Mobile 222
     * leave the map with mobile=222 and the list with "mobile:111" and "mobile:222".
     */
    private void addCustomerPhone(String sKey, String sValue) {

          String s = sKey.toLowerCase();
          
          if(MyLog.DEBUG) MyLog.d(TAG, "addCustomerPhone: key=" + s + " | value=" + sValue );
          
          if( m_hmCustomerPhone.containsKey(s) && MyLog.DEBUG)
          {    
          
                  MyLog.d(TAG, "duplicate key:" + MyUtils.STR(s));
          }        
              
          m_hmCustomerPhone.put(s, sValue);
          m_alCustomerPhone.add((String) s+":"+ sValue);

    }
    
    private List getALCustomerPhone(){
    	return m_alCustomerPhone;
    }
    
    /**
     * Called after a rejected save, so the next save starts from an empty list and a cleared
     * invalid flag.
     */
    private void clearCustPhoneArList(){
    	if(MyLog.DEBUG) MyLog.d(TAG, "clearCustPhoneArList");
    	m_alCustomerPhone.clear();
    	m_bHasInvalidPhone = false;
    }
    
    /**
     * Returns the shared map itself; the debug dump is the only extra work.
     */
    private HashMap<String, String> getCustomerInfo(){

        if(MyLog.DEBUG) 
        {
                        MyLog.d(TAG, "getCustomerInfo");
                        iterateCustomerInfo();
        }

        return m_hmCustomerInfo;
    }
    
    private HashMap<String, String> getCustomerPhone(){

        if(MyLog.DEBUG) 
        {
                        MyLog.d(TAG, "getCustomerPhone");
                        iterateCustomerPhone();
        }

        return m_hmCustomerPhone;
    }    
    
    /**
     * Only logs each entry; the map is not changed.
     */
    private void iterateCustomerInfo(){

        if(MyLog.DEBUG) MyLog.d(TAG, "iterateCustomerInfo");
        
        Set<Map.Entry<String, String>> set = m_hmCustomerInfo.entrySet();
            Iterator<Map.Entry<String, String>> iterator = set.iterator();
            while(iterator.hasNext()) {
                 Map.Entry<String, String> me = iterator.next();
            	 if(MyLog.DEBUG) MyLog.d(TAG, "iterateCustomerInfo: key=" + me.getKey() + " value=" + me.getValue());
            } 
    }
    
    /**
     * Only logs each entry; the map is not changed.
     */
    private void iterateCustomerPhone(){

        if(MyLog.DEBUG) MyLog.d(TAG, "m_hmCustomerPhone");

        Set<Map.Entry<String, String>> set = m_hmCustomerPhone.entrySet();
          Iterator<Map.Entry<String, String>> iterator = set.iterator();
         while(iterator.hasNext()) {
             Map.Entry me = (Map.Entry)iterator.next();
             if(MyLog.DEBUG) MyLog.d(TAG, "m_hmCustomerPhone: key=" + me.getKey() + " value=" + me.getValue());
         }
    }
    
    /**
     * Turns the gathered input into a customer, or shows a toast and returns null. It re-reads the
     * name fields, treats the hint texts "First Name" and "Last Name" as empty, and needs at least
     * a name or one phone entry. Each list entry is split at its colon and its number cleaned;
     * only the first five entries fill the five type/number slots. Example: ["mobile:555-0101",
     * "work:555-0102"] fills slots 1 and 2 and leaves slots 3 to 5 empty.
     */
    private VRCustomer createUpdateCustomer(){
    	
    	if(MyLog.DEBUG) MyLog.d(TAG, "createUpdateVRCustomer");
    	VRCustomer retval = null;
    	boolean bHasName = false;
    	boolean bHasNumber = false;
    	
    	String sMsg;
		// Stays -1 when adding, so createUpdateVRCustomer sets no address-book id.
		int iAddrbkId = -1;
    	if(m_bIsEdit)
        {
		    iAddrbkId = getIntAddrbkId();	
		    if(MyLog.DEBUG) MyLog.d(TAG, "createUpdateCustomer: editing addrbkId=" + iAddrbkId);
        }
    	String sFirstName = m_etFirstName.getText().toString();
    	String sLastName = m_etLastName.getText().toString();
    	// Passed on to setState, and pushToServer sends it as the customer state.
    	int iType = 1;
    	
    	if (MyUtils.isEqual(sFirstName, "First Name")) {
            sFirstName = "";
        }
        if (MyUtils.isEqual(sLastName, "Last Name")) {
            sLastName = "";
        }
        if(MyUtils.notEmpty(sFirstName) || MyUtils.notEmpty(sLastName)){
        	bHasName = true;
        }
        
    	String sPhoneType1 = "";
        String sPhoneType2 = "";
        String sPhoneType3 = "";
        String sPhoneType4 = "";
        String sPhoneType5 = "";
		String sPhoneNum1 = "";
        String sPhoneNum2 = "";
        String sPhoneNum3 = "";
        String sPhoneNum4 = "";
        String sPhoneNum5 = "";
	    
        if ( getALCustomerPhone().size() > 0) {
        	bHasNumber = true;
            for (int j = 0; j < getALCustomerPhone().size(); j++) {
            	// The type is the text before the first colon, and the number is the text up to
            	// the next colon.
            	String[] sKeyValue = m_alCustomerPhone.get(j).split(":");
                String sKey = sKeyValue[0];
                String sValue = MyUtils.cleanPhoneNumber(sKeyValue[1]);
                
                if(MyLog.DEBUG) MyLog.d(TAG, "createUpdateCustomer: iterating through customer phone nums: type: " + sKey + " number: " + sValue);
                switch (j) {
                    case 0:
                        sPhoneType1 = sKey;
                        sPhoneNum1 = sValue;
                        break;
                    case 1:
                        sPhoneType2 = sKey;
                        sPhoneNum2 = sValue;
                        break;
                    case 2:
                        sPhoneType3 = sKey;
                        sPhoneNum3 = sValue;
                        break;
                    case 3:
                        sPhoneType4 = sKey;
                        sPhoneNum4 = sValue;
                        break;
                    case 4:
                        sPhoneType5 = sKey;
                        sPhoneNum5 = sValue;
                        break;
                    // Entries past the fifth are dropped; the five labels keep the form from
                    // having more than five rows.
                    default:
                        break;
                }
                
            }
        }
        else{
            if(MyLog.DEBUG) MyLog.d(TAG, "createUpdateCustomer: no phone numbers entered");
        }
    	
        
        // Either a name or a number is enough to proceed.
        if(!bHasName && !bHasNumber){
        	sMsg = "Please enter name or phone number";
        		AndroidUtils.showToastMsg(this, sMsg);
        		
        }
        else if (!m_bHasInvalidPhone){
    	    retval = createUpdateVRCustomer(iAddrbkId, sFirstName, sLastName, iType,
    	            sPhoneType1, sPhoneType2, sPhoneType3, sPhoneType4, sPhoneType5,
    	            sPhoneNum1, sPhoneNum2, sPhoneNum3, sPhoneNum4, sPhoneNum5);
        }
        else{
        	sMsg = "Please enter a valid phone number";
                AndroidUtils.showToastMsg(this, sMsg);
                clearCustPhoneArList();
        }
    	
    	return retval;
    }
    
    /**
     * Builds the customer object and sets the id only when it is positive. The display name is
     * "Last, First" when both names are present, otherwise whichever one is present, trimmed; with
     * neither, no display name is set. Each type slot is compared with the lower-case names that
     * addCustomerPhone produces, so a slot with an empty or other type, such as "fax", adds
     * nothing. Example: "Ann " and "Lee" give "Lee, Ann".
     */
    private VRCustomer createUpdateVRCustomer(int iAddrbkId, String sFirstName, String sLastName, int iType,
            String sPhoneType1, String sPhoneType2, String sPhoneType3, String sPhoneType4, String sPhoneType5,
            String sPhoneNum1, String sPhoneNum2, String sPhoneNum3, String sPhoneNum4, String sPhoneNum5  ) {
        if(MyLog.DEBUG) MyLog.d(TAG, "createUpdateVRCustomer");
        
        VRCustomer vrCustomer = new VRCustomer();

        if(iAddrbkId > 0){
            vrCustomer.setAbId(iAddrbkId);
            }
        
        vrCustomer.setFirstName(sFirstName);
        vrCustomer.setLastName(sLastName);
        if(MyUtils.notEmpty(sLastName) 
        		&& MyUtils.notEmpty(sFirstName))
                vrCustomer.setFileAs(MyUtils.STR(sLastName.trim()) 
                        + ", " + MyUtils.STR(sFirstName.trim())); //display name
        else if(MyUtils.notEmpty(sLastName))
            vrCustomer.setFileAs(MyUtils.STR(sLastName.trim())); //display name
        
        else if(MyUtils.notEmpty(sFirstName))
            vrCustomer.setFileAs(MyUtils.STR(sFirstName.trim())); //display name
        
        // The state is the caller's iType, which is 1 from createUpdateCustomer.
        vrCustomer.setState(iType);
        

        if(MyUtils.isEqual(sPhoneType1,"mobile")){
            vrCustomer.addMobile(sPhoneNum1);

        }
        else if(MyUtils.isEqual(sPhoneType1,"home")){
            vrCustomer.addHome(sPhoneNum1);

        }
        else if(MyUtils.isEqual(sPhoneType1,"work")){
            vrCustomer.addWork(sPhoneNum1);

        }
        else if(MyUtils.isEqual(sPhoneType1,"other")){
            vrCustomer.addOther(sPhoneNum1);

        }

        if(MyUtils.isEqual(sPhoneType2,"mobile")){
            vrCustomer.addMobile(sPhoneNum2);

        }
        else if(MyUtils.isEqual(sPhoneType2,"home")){
            vrCustomer.addHome(sPhoneNum2);

        }
        else if(MyUtils.isEqual(sPhoneType2,"work")){
            vrCustomer.addWork(sPhoneNum2);

        }
        else if(MyUtils.isEqual(sPhoneType2,"other")){
            vrCustomer.addOther(sPhoneNum2);

        }

        if(MyUtils.isEqual(sPhoneType3,"mobile")){
            vrCustomer.addMobile(sPhoneNum3);

        }
        else if(MyUtils.isEqual(sPhoneType3,"home")){
            vrCustomer.addHome(sPhoneNum3);

        }
        else if(MyUtils.isEqual(sPhoneType3,"work")){
            vrCustomer.addWork(sPhoneNum3);

        }
        else if(MyUtils.isEqual(sPhoneType3,"other")){
            vrCustomer.addOther(sPhoneNum3);

        }

        if(MyUtils.isEqual(sPhoneType4,"mobile")){
            vrCustomer.addMobile(sPhoneNum4);

        }
        else if(MyUtils.isEqual(sPhoneType4,"home")){
            vrCustomer.addHome(sPhoneNum4);

        }
        else if(MyUtils.isEqual(sPhoneType4,"work")){
            vrCustomer.addWork(sPhoneNum4);

        }
        else if(MyUtils.isEqual(sPhoneType4,"other")){
            vrCustomer.addOther(sPhoneNum4);

        }

        if(MyUtils.isEqual(sPhoneType5,"mobile")){
            vrCustomer.addMobile(sPhoneNum5);

        }
        else if(MyUtils.isEqual(sPhoneType5,"home")){
            vrCustomer.addHome(sPhoneNum5);

        }
        else if(MyUtils.isEqual(sPhoneType5,"work")){
            vrCustomer.addWork(sPhoneNum5);

        }
        else if(MyUtils.isEqual(sPhoneType5,"other")){
            vrCustomer.addOther(sPhoneNum5);

        }
        
    	return vrCustomer;
    }
    
    /**
     * Sends the customer as an immediate CREATE or UPDATE sync, and closes the screen only when
     * the call reports success; otherwise the form stays open with its input.
     */
    private void pushToServer(VRCustomer vrCustomer){

    			
        boolean bIsImmediate = true;
        
    	if( m_bIsEdit){
            // The form has no star, so the stored favorite flag goes along with the edit.
            vrCustomer.setFavorite(m_bcmDb.fetchContactByAddrbkId(getIntAddrbkId()).getFavorite());

            // A successful update returns "updated" and finishes at once.
            boolean bUpdated = BcmSyncUtils.updateCustomer(this, SyncConstants.SyncOperation.UPDATE, vrCustomer, vrCustomer.getState(), bIsImmediate);
            if( bUpdated )
            {
                if(MyLog.DEBUG) MyLog.d(TAG,"Customer addrbkId:" + vrCustomer.getAbId() + " updated successfully.");
                Intent result = new Intent();
                Bundle b = new Bundle();
                b.putBoolean("updated", true);
                result.putExtras(b);
                setResult(ACTIVITY_RESULT_EDIT_CUSTOMER, result);
                
                finish();
            }
            
    	} else{

            // A successful create returns "created", but the screen closes only after a
            // non-cancelable progress dialog has shown for 3000 ms.
            boolean bCreated = BcmSyncUtils.updateCustomer(this, SyncConstants.SyncOperation.CREATE, vrCustomer, vrCustomer.getState(), bIsImmediate);
            if(bCreated)
            {
                if(MyLog.DEBUG) MyLog.d(TAG,"Customer created successfully.");
                Intent result = new Intent();
                Bundle b = new Bundle();
                b.putBoolean("created", true);
                result.putExtras(b);

                setResult(ACTIVITY_RESULT_EDIT_CUSTOMER, result);
                // show a progress dialog briefly before closing the screen
                final ProgressDialog progressDialog = new ProgressDialog(this);
                m_progressDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.customer_saving_progress_dialog_message));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // onDestroy removes this delayed close, so it cannot fire after the activity is
                // gone.
                m_handler.postDelayed(new Runnable() {
                        @Override public void run() {
                                progressDialog.dismiss();
                                finish();
                        }
                }, 3000);
            }
            }
    	
        }
	
	/**
	 * String form of the id, as fetchCustomerDetails takes it; the default -1 becomes "-1".
	 */
	private String getAddrbkId(){
		String sAddrbkId = Integer.toString(m_iAddrbkId);
		return sAddrbkId;
	}
	private int getIntAddrbkId(){
        return m_iAddrbkId;
    }
	
	/**
	 * Looks up the widgets used across the screen. The delete button's listener is set here for
	 * both modes, and onCreate hides the button when adding.
	 */
	private void findViews() {
	    
	    MyLog.d(TAG, "findViews()");
	    
		customerDeleteFAB = (FloatingActionButton)findViewById(R.id.customer_delete_fab);
		customerDeleteFAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyLog.d(TAG, "onClick: delete button pressed");
                        deleteCustomer();
                    }
		    }
		);
		m_ibAddNewPhone = (ImageButton) findViewById(R.id.btn_add_phone);
		
        m_etFirstName = (EditText) findViewById(R.id.et_customer_fn);
        m_etLastName = (EditText) findViewById(R.id.et_customer_ln);
                
        m_numAnchor = (TableRow) findViewById(R.id.number_anchor);
        // m_numParent holds the phone rows that addNewPhoneRow adds and saveCustomerInfo reads
        // back.
        m_numParent = (TableLayout) findViewById(R.id.number_parent);
	}
	

	/**
	 * Gathers the names and the phone rows into the maps and list. The phone list is cleared
	 * first, so callers read the lists right after it runs.
	 */
	private void saveCustomerInfo() {
        // Only the list is cleared here; both maps keep entries from earlier saves, and the save
        // path does not read them.
        m_alCustomerPhone.clear();
        String sPhoneType = null;
        String sPhoneValue = null;

        EditText etText = null;
        Spinner spnrPhoneType = null;

        String sFirstName = m_etFirstName.getText().toString();
        String sLastName = m_etLastName.getText().toString();

        if (!MyUtils.isEmpty(sFirstName)) {
            // The hint text itself counts as no name.
            if (!MyUtils.isEqual(sFirstName, "First Name")) {
                addCustomerInfo("firstname", sFirstName);
            }
        }
        if (!MyUtils.isEmpty(sLastName)) {
            if (!MyUtils.isEqual(sLastName, "Last Name")) {
                addCustomerInfo("lastname", sLastName);
            }
        }
        
        
        // Each direct child of m_numParent is treated as one phone row.
        int iRowCount = m_numParent.getChildCount();
        
        MyLog.d(TAG,"createNewCustomer: row count=" + iRowCount);

     // This lookup only checks that some row exists. When none is found, no phones are collected
     // and the save goes ahead with names alone.
     TableRow tablerow = (TableRow) m_numParent.findViewById(R.id.number_child);
     if( tablerow != null )
     {
     	MyLog.d(TAG, "tablerow is not null.  number of children=" + tablerow.getChildCount());    
        for (int i = 0; i < iRowCount; i++) {
            try {
                // location of the table for spinner and text
                TableLayout tlNumParentTbl = (TableLayout) m_numParent.getChildAt(i);
                if(tlNumParentTbl != null)
                {
                    TableLayout tlNumInnerTbl = (TableLayout) tlNumParentTbl.findViewById(R.id.innerTable);
                    if(tlNumInnerTbl != null ) {
                            MyLog.d(TAG, "(1)createNewCustomer: row is not null at index:" + i);
                            spnrPhoneType = (Spinner) tlNumInnerTbl.findViewById(R.id.spinner1);
                            if (spnrPhoneType != null) {
                            	MyLog.d(TAG, "(1)createNewCustomer: found spinner at row " + i + " and selected value is:" + spnrPhoneType.getSelectedItem() );
                                    sPhoneType = spnrPhoneType.getSelectedItem().toString();
                            } else {
                                    MyLog.e(TAG, "createNewCustomer: failed to find spinner view on row index:" + i);
                            }

                            etText = (EditText) tlNumInnerTbl.findViewById(R.id.et_num);
                            if (etText != null) {
                            	MyLog.d(TAG, "(1)createNewCustomer: found edit text at row " + i + " and it's value is:" + etText.getText().toString());
                                    sPhoneValue = etText.getText().toString();
                            } else {
                                    MyLog.e(TAG, "(1)createNewCustomer: failed to find edittext view on row index:" + i);
                            }
                                        
                            // Rows with an empty number or type are not recorded.
                            if (MyUtils.notEmpty( sPhoneType ) && 
                                    MyUtils.notEmpty( sPhoneValue ) ) {
                                    addCustomerPhone(sPhoneType, sPhoneValue);
                            }		
                                

                    } else {
                            MyLog.e(TAG, "(1)createNewCustomer:failed to find row index: " + i);
                    }
                }
            } catch (Exception e) {
                    MyLog.e(TAG, "(1)createNewCustomer: Failed to get edit text value at index:" + i);
            }
        }
     }
        
    }
    
    /**
     * Builds the customer from the form the same way a save does, hands it to MergeListActivity as
     * JSON under "vrinpcustobj", and closes this screen.
     */
    private void invokeMerge() {
        saveCustomerInfo();
        getCustomerInfo();
        getCustomerPhone();

        VRCustomer vc = createUpdateCustomer();

        // invoke MergeListActivity with VRCustomer
        Intent intent = new Intent().setClass(this, MergeListActivity.class);
        intent.putExtra("vrinpcustobj", vc.toJSONString());
        startActivity(intent);
        finish();
    }
    
    /**
     * Asks for confirmation before sending a DELETE; nothing is sent unless OK is pressed.
     */
    private void deleteCustomer(){
    	if(MyLog.DEBUG) MyLog.d(TAG,"deleteCustomer:");

        final AlertDialog alertDialog = new AlertDialog.Builder(CustomerEditActivity.this).create();
        alertDialog.setTitle(R.string.delete_customer);
        alertDialog.setMessage(getResources().getString(R.string.delete_customer_confirm));
        
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
             @Override
			public void onClick(DialogInterface dialog, int which) {
                 // Only a positive id is deleted; with no id, OK just closes the dialog.
                 if(getIntAddrbkId() > 0){
                     if(MyLog.DEBUG) MyLog.d(TAG, "OK button pressed, deleting customer addrbkid:" + getIntAddrbkId());
                     
                         // The delete request carries only the address-book id, with the same
                         // state value 1 as a save.
                         VRCustomer vrCustomer = new VRCustomer();
                            
                         vrCustomer.setAbId(getIntAddrbkId());
                        Boolean bDeleteCust = false;
                         int iType = 1;
                        boolean bIsImmediate = true;
                        bDeleteCust = BcmSyncUtils.updateCustomer(CustomerEditActivity.this, SyncConstants.SyncOperation.DELETE, vrCustomer, iType, bIsImmediate);
                        // On success the caller gets "deleted" and the screen closes; on failure
                        // it stays open.
                        if( bDeleteCust.booleanValue() )
                        {
                            Intent result = new Intent();
                            Bundle b1 = new Bundle();
                            b1.putBoolean("deleted", true);
                            result.putExtras(b1);
                            setResult(ACTIVITY_RESULT_EDIT_CUSTOMER, result);
                            finish();
                        }
                 }
             }
          });                        
        
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
              @Override
			public void onClick(DialogInterface dialog, int which) {
                  if(MyLog.DEBUG) MyLog.d(TAG, "CANCEL button pressed");
                 alertDialog.cancel();
              }
          });        
        
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MyLog.d(TAG, "onBackPressed();");
        // Leaving by back or the up arrow reports a cancel, with no result extras.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
	public void onStart() {
		super.onStart();
		// Reports a screen view named after this class each time the screen starts.
		BcmApp bcmapp = (BcmApp) getApplication();
        GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }
    
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Clears the pending close and the dialog from a create before the activity goes away.
		m_handler.removeCallbacksAndMessages(null);
		if (m_progressDialog != null && m_progressDialog.isShowing())
			m_progressDialog.dismiss();
		super.onDestroy();
	}
	
	  /**
	   * Only logs the chosen type; saveCustomerInfo reads each spinner's selection directly at
	   * save time.
	   */
	  public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		    @Override
			public void onItemSelected(AdapterView<?> parent, 
		        View view, int pos, long id) {
		      	if(MyLog.DEBUG) MyLog.d(TAG, "onItemSelected: phone type=" + parent.getItemAtPosition(pos).toString());

		    }

		    @Override
			public void onNothingSelected(AdapterView parent) {
		      
		    }

		  }
	  
	  
}
