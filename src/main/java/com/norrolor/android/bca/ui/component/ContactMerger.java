/*
 * Loads every contact from the local database and ranks them as merge candidates for the contact
 * whose address-book id was passed in. The constructor finds that contact, takes it out of the
 * list, scores the rest by name and number likeness, and sorts the list so the strongest matches
 * come first. getMerged previews the combined contact and commitMerge sends a merge request with
 * the stored number and PIN. Both refuse when the combined numbers would exceed five.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;

import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.persistance.BCMDB;
import com.norrolor.api.vr.VRCustomer;
import com.norrolor.api.vr.VRRequest;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Class ContactMerger is responsible for finding contact matches in the local DB and
 * checking if one can merge or not.
 */
public class ContactMerger {
    private static final String TAG="ContMgr";
    private Context mCtx;
    private ArrayList<com.norrolor.api.vr.VRCustomer> alllist;
    private com.norrolor.api.vr.VRCustomer mVc,endCustomer,mMergeCustomer;
    /**
     * Address-book id of the contact that others merge into; -1 until the constructor sets it.
     */
    private int abid=-1;

    public ContactMerger(Context context,int uid){
        mCtx=context;
        BCMDB db=BCMDB.getInstance(mCtx);
        abid=uid;
        db.open();
        alllist=getAllContacts();
        findMatches();
    }

    public ArrayList<com.norrolor.api.vr.VRCustomer> getMatches(){
        // Returns the stored list itself, without the target contact and sorted by score.
        ArrayList<VRCustomer> retval=alllist;
        return retval;
    }

    /**
     * Returns null when the target was not found or the number limit is exceeded. Otherwise the
     * result starts as new VRCustomer(mVc) and takes c's first and last names only when the target
     * has neither. Each of c's home, mobile, work and other numbers is then added to the same
     * category unless that category already holds it.
     */
    public VRCustomer getMerged(VRCustomer c){
        VRCustomer retval=null;
        if(isMergePossible(c)){
            mMergeCustomer=c;
            retval=new VRCustomer(mVc);
            if(MyUtils.isEmpty(mVc.getFirstName()) && MyUtils.isEmpty(mVc.getLastName())){
            retval.setFirstName(c.getFirstName());
            retval.setLastName(c.getLastName());
            }
            ArrayList<String> num=c.getHome();
            for(String s:num){
                if(!retval.getHome().contains(s)){
                    retval.getHome().add(s);
                }
            }
            num=c.getMobile();
            for(String s:num){
                if(!retval.getMobile().contains(s)){
                    retval.getMobile().add(s);
                }
            }
            num=c.getWork();
            for(String s:num){
                if(!retval.getWork().contains(s)){
                    retval.getWork().add(s);
                }
            }
            num=c.getOther();
            for(String s:num){
                if(!retval.getOther().contains(s)){
                    retval.getOther().add(s);
                }
            }
            endCustomer=retval;
        }//if ismergepossible
        return retval;
    }

    public boolean commitMerge(VRCustomer vc){
        boolean retval=false;
        retval=isMergePossible(vc);
        if(retval){
            //Commit merge here.
            int to=abid;
            int from=vc.getAbId();
            String sNumber= BCAPreference.getNumber(mCtx);
            String sPIN=BCAPreference.getPIN(mCtx);
            // retval comes from the size check alone; the outcome of mergeCustomers is not read.
            VRRequest.mergeCustomers(sNumber,sPIN,to+"",from+"");
        }
        return retval;
    }

    /**
     * Counts all of the target's numbers plus each number of c that the target lacks. For example,
     * a target with 3 numbers and a contact with 4, one of them shared, gives 3 + 3 = 6, which is
     * over five, so the result is false. Repeats inside either list are counted each time they
     * appear.
     */
    private boolean isMergePossible(VRCustomer c){
        if(mVc==null){return false;}
        ArrayList<String> nums=c.getAllNumbers();
        ArrayList<String> currnums=mVc.getAllNumbers();
        ArrayList<String> uniqueNums=new ArrayList<>(currnums);
        for(String n:nums){
            if(!currnums.contains(n)){
                uniqueNums.add(n);
            }
        }
        if(uniqueNums.size()>5){return false;}
        return true;
    }

    private ArrayList<VRCustomer> getAllContacts(){
        ArrayList<VRCustomer> retval=new ArrayList<>();
        BCMDB db=BCMDB.getInstance(mCtx);//local DB.
        db.open();
        ArrayList<VRCustomer> allc=db.getAllContacts();
        if(allc!=null){
            retval=allc;}

        return retval;
    }

    /**
     * Scores each remaining contact. It gives 10 when both the first and last names equal the
     * target's non-empty names. It gives 9 when only the first name matches, or when only the last
     * name matches. It gives 8 when any of the contact's cleaned numbers appears among the
     * target's numbers. A contact matched by name is not checked by number, and a contact that
     * matches nothing keeps its existing state. The candidate's numbers are cleaned before the
     * lookup, but the target's numbers are compared as stored.
     */
    private void findMatches(){
        removeMe();
        // If the target is not in the list, nothing is scored or sorted.
        if(mVc==null){
            if(MyLog.ERROR){MyLog.e(TAG,"findMatches:mVc is null");}
            return;
        }
        String fname=mVc.getFirstName();
        String lname=mVc.getLastName();
        String fileas=mVc.getFileAs();
        ArrayList<String> allNum=mVc.getAllNumbers();
        for(VRCustomer c:alllist)
        {
            if(!MyUtils.isEmpty(fname) && MyUtils.isEqual(fname,c.getFirstName())){
                if(!MyUtils.isEmpty(lname) && MyUtils.isEqual(lname,c.getLastName())){
                   c.setState(10);
                }else{
                    c.setState(9);
                }
                continue;
            }//fname match, exact or partial flagged.
            if(!MyUtils.isEmpty(lname) && MyUtils.isEqual(lname,c.getLastName())){
                c.setState(9);
                continue;
            }//lname match, no fname, partial flagged.
            ArrayList<String> mnums=c.getAllNumbers();
            for(String s:mnums){
                String nm=MyUtils.cleanPhoneNumber(s,true);
                if(allNum.contains(nm)){
                    c.setState(8);
                }
            }
        }//for
        sortList();
    }

    private void removeMe(){
        com.norrolor.api.vr.VRCustomer c=null;
        int flagged=-1;
        for(int i=0;i<alllist.size();i++){
            c=alllist.get(i);
            // Only the first contact carrying the id is taken out.
            if(c.getAbId()==abid){
                flagged=i;
                break;
            }
        }
        if(flagged!=-1){
            mVc=alllist.get(flagged);
            alllist.remove(flagged);
        }
    }

    private void sortList() {
        Collections.sort(alllist,new CustomCustomerCompare());
    }

    public class CustomCustomerCompare implements Comparator<com.norrolor.api.vr.VRCustomer>{
        @Override
        public int compare(com.norrolor.api.vr.VRCustomer arg1, com.norrolor.api.vr.VRCustomer arg2) {
            int l=arg1.getState();
            int r=arg2.getState();
            // Subtracting gives descending order by state; for example, states 10 and 8 give -2,
            // so the contact with 10 sorts first.
            return r-l; //Returning the reverse so sorting descending.
        }
    }

}
