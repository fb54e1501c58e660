/*
 * Turns chosen phone-book contacts into customer records and pushes them for sync. For each
 * phone-book id, getCustomer reuses the linked local record when the stored index has one,
 * otherwise it may match an existing local contact by display name and a shared number. Names and
 * numbers are then filled from the device's contacts provider. processAdd gathers these records,
 * and pushContacts creates or updates each one, records its link in the index, saves the index,
 * and starts a push only when every update succeeded. The context must be an Activity, because the
 * provider queries cast it to one.
 */
package com.norrolor.android.bca.ui.component;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.misc.SyncConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class ContactPicker {
    private static final String TAG="ContactPicker";
    private Context mCtx;
    private ArrayList<String> cIds;
    private ArrayList<com.norrolor.api.vr.VRCustomer> custArray,lContacts;
    private ContactIndexer cIdx;
    private boolean isBlocking=true;

    public ContactPicker(Context context,ArrayList<String> ids,boolean isblocking){
        mCtx=context;
        cIds=ids;
        isBlocking=isblocking;//Else non-blocking
        custArray=new ArrayList<>();
        // Loaded once here; pushContacts writes it back after adding links.
        cIdx= BCAPreference.getContactIndex(mCtx);
        populateLocalContacts();
    }

    public boolean processAdd(){
        boolean retval=true;
        for(String s:cIds){
            com.norrolor.api.vr.VRCustomer vc=getCustomer(s);
            // getCustomer never returns null in the code below, so each id adds one record.
            if(vc!=null) {
                custArray.add(vc);
            }
            }

        retval&=pushContacts();//retval&= fails if pushing the contacts fails
        return retval;//retval is false if any of the underlying calls fails.
    }

    private VRCustomer getCustomer(String id) {
        com.norrolor.api.vr.VRCustomer vcust=new com.norrolor.api.vr.VRCustomer();
        // With a stored link, the local record is reused and its numbers are cleared, so the
        // provider's current numbers replace them instead of being added to them.
        ContactIndexer.ContactIndex cI=cIdx.getIndex(id);
        if(cI!=null){
            int iabid=0;
            String abid=cI.getBcmIndex();
            // A non-numeric stored id is logged and 0 is used for the fetch.
            try{iabid=Integer.parseInt(abid);}catch(Exception e){
                if(MyLog.ERROR){MyLog.e(TAG,"Error parsing int: "+e.toString());}
            }
            BCMDB db=BCMDB.getInstance(mCtx);
            db.open();
            vcust=db.fetchContactByAddrbkId(iabid);
            // When nothing is fetched, a blank record is used instead.
            if(vcust!=null){vcust.removeAllNumbers();}
            else{vcust=new VRCustomer();}
        }//if
        Cursor cur = ((Activity)mCtx).getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
        long cId = 0;
        // A non-numeric phone-book id is logged and leaves 0, so the name lookup runs against
        // contact 0.
        try{cId=Long.parseLong(id);}catch(Exception e){if(MyLog.ERROR){MyLog.e(TAG,"Error parsing long: "+e.toString());}}
        Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, cId), Contacts.Data.CONTENT_DIRECTORY);
        Cursor cfname = ((Activity)mCtx).getContentResolver().query(dataUri, null, ContactsContract.Data.MIMETYPE + "=?", new String[]{CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
        // Only the first structured-name row is read; without one, the names stay as they were,
        // such as those of a reused local record.
        if (cfname != null && cfname.getCount()>0){
            if (cfname.moveToFirst()) {
                String fname = cfname.getString(cfname.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
                String lname = cfname.getString(cfname.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
                String dname = cfname.getString(cfname.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME));
                vcust.setFirstName(fname);
                vcust.setLastName(lname);
                vcust.setFileAs(dname);
            }
        }
        if (cfname != null) {cfname.close();}
        // Each phone row is cleaned and filed by its type; any type other than home, work or
        // mobile goes to other.
        while (cur.moveToNext()) {
            String name = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
            String number;
            number = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
            number = MyUtils.cleanPhoneNumber(number);
            int type = cur.getInt(cur.getColumnIndex(CommonDataKinds.Phone.TYPE));
            switch (type) {
                case CommonDataKinds.Phone.TYPE_HOME:
                    vcust.addHome(number);
                    break;
                case CommonDataKinds.Phone.TYPE_WORK:
                    vcust.addWork(number);
                    break;
                case CommonDataKinds.Phone.TYPE_MOBILE:
                    vcust.addMobile(number);
                    break;
                default:
                    vcust.addOther(number);
                    break;

            }
        }
        cur.close();
        if(vcust.getAbId()==0){ //No stored index; try to match an existing local contact.
            VRCustomer match=findMatch(vcust);
            if(match!=null){
                // copyCat keeps the matched contact's id and other fields but takes the provider's
                // names and numbers, so the push updates that existing contact.
                vcust=copyCat(match,vcust);
            }
        }//if abid==0
        if(vcust.getAbId()==0){vcust.setState(3);}//Adding a new ab contact
        else {vcust.setState(2);}//Updating an ab contact
        // The phone-book id is stored so that pushContacts can record the link.
        vcust.setPbookindex(id);
        return vcust;
    }//getCustomer

    public ArrayList<VRCustomer> getPushedCustomers(){return custArray;}
    private boolean pushContacts(){
        boolean retval=true;
        if(custArray!=null && !custArray.isEmpty()){
            for(com.norrolor.api.vr.VRCustomer v:custArray){
                // Every update still runs because &= evaluates its right side, but after one
                // failure retval stays false. No later contact gets an index entry, and the push
                // is not started.
                retval&=BcmSyncUtils.updateCustomer(mCtx, (v.getAbId()==0)?SyncConstants.SyncOperation.CREATE:SyncConstants.SyncOperation.UPDATE,v,1,false);
                if(retval){
                    // Adding replaces any entry with the same phone-book id.
                    cIdx.addIndex(cIdx.new ContactIndex(v.getFileAs(),v.getPbookindex(),v.getAbId()+""));
                }
            }//for
        }//if
        // The index is saved even after a failed update, so entries added before the failure are
        // kept.
        BCAPreference.setContactIndex(mCtx,cIdx);//Persist the updated index.
        if(retval){//only push if the contacts are populated correctly
            BcmSyncUtils.startContactPush(mCtx);
            }
        return retval;
    }


    private void populateLocalContacts(){
        if(lContacts==null){lContacts=new ArrayList<>();}
        BCMDB db=BCMDB.getInstance(mCtx);
        db.open();
        // Replaces the empty list created above with whatever getAllContacts returns.
        lContacts=db.getAllContacts();
        db.close();
    }

    /**
     * Returns the first local contact with an equal display name and at least one shared number; a
     * name match alone is not enough.
     */
    private VRCustomer findMatch(VRCustomer vc) {
        VRCustomer retval=null;
        for(VRCustomer c:lContacts){
            if(MyUtils.isEqual(c.getFileAs(),vc.getFileAs()) && matchNumbers(c,vc)){
                retval=c;
                break;
            }
        }
        return retval;
    }//findMatch

    /**
     * Changes mcust in place: its numbers are cleared and replaced by ncust's, and its first and
     * last names are overwritten. Other fields, such as the id and the display name, stay. With a
     * null mcust, ncust is returned unchanged.
     */
    private VRCustomer copyCat(VRCustomer mcust,VRCustomer ncust) {
        if(mcust!=null){
            mcust.removeAllNumbers();
            mcust.setFirstName(ncust.getFirstName());
            mcust.setLastName(ncust.getLastName());
            ArrayList<String> s=ncust.getHome();
            for(String ss:s){mcust.addHome(ss);}
            s=ncust.getMobile();
            for(String ss:s){mcust.addMobile(ss);}
            s=ncust.getWork();
            for(String ss:s){mcust.addWork(ss);}
            s=ncust.getOther();
            for(String ss:s){mcust.addOther(ss);}
            return mcust;
        }
        return ncust;
    }//copyCat

    /**
     * True when any number of n appears in l; a null or empty list on either side gives false.
     * Numbers are compared as stored strings, so both sides must use the same formatting.
     */
    private boolean matchNumbers(VRCustomer l, VRCustomer n) {
        ArrayList<String> pool=l.getAllNumbers();
        ArrayList<String> npool=n.getAllNumbers();
        if(pool!=null && !pool.isEmpty() && npool!=null && !npool.isEmpty()){
            for(String s:npool){
                if(pool.contains(s)){return true;}
            }
        }
        return false;
    }

}//ContactPicker
