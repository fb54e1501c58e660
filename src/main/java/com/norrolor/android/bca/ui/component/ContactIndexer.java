/*
 * Keeps links between phone-book contact ids and address-book ids, each link carrying a display
 * name. Entries are unique by phone-book id: adding an entry whose phone-book id is already stored
 * removes the old entry and appends the new one at the end. A lookup by phone-book id returns a
 * copy, while updateIndex changes the stored entry in place.
 */
package com.norrolor.android.bca.ui.component;

import java.util.ArrayList;

/**
 * Class ContactIndexer keeps the pbook index and ABID indexes together.
 */
public class ContactIndexer {
    private ArrayList<ContactIndexer.ContactIndex> index=new ArrayList<>();

    public ArrayList<ContactIndex> getIndex() {
        // The list is new, but it holds the stored entry objects, so calling setters on them
        // changes the index.
        return new ArrayList<>(index);
    }

    public void addIndex(ContactIndex idx){
        if(index==null){index=new ArrayList<>();}
        // remove goes through ContactIndex.equals, which compares only the phone-book id, so the
        // old entry is dropped even when its other fields differ.
        if(index.contains(idx)){
            index.remove(idx);
        }
        index.add(idx);
    }
    public ContactIndex getIndex(String pidx){
        ContactIndex index=null;
        if(this.index!=null && !this.index.isEmpty()){
            for(ContactIndex idx:this.index){
                if(idx.getPbookIndex().equals(pidx)){
                    // Returns a copy, so changes made to the result do not reach the stored entry.
                    index=new ContactIndex(idx);
                    break;
                }
            }
        }
        return index;
    }

    public void updateIndex(String abid,String newabid){
        if(index!=null){
            for(ContactIndex ci:index){
                // Only the first entry with that address-book id is changed.
                if(ci.getBcmIndex().equals(abid)){
                    ci.setBcmIndex(newabid);
                    break;
                }
            }
        }
    }

    /**
     * Non-static inner class, so an instance is created through an indexer, as in cIdx.new
     * ContactIndex(...).
     */
    public class ContactIndex{
        private String bcmIndex="";
        private String pbookIndex="";
        private String name="";

        public ContactIndex(ContactIndex idx){
            this.bcmIndex=idx.bcmIndex;
            this.pbookIndex=idx.pbookIndex;
            this.name=idx.name;
        }

        public ContactIndex(String name,String pid,String bid){
            this.name=name;
            this.pbookIndex=pid;
            this.bcmIndex=bid;
        }


        public String getBcmIndex() {
            return bcmIndex;
        }

        public void setBcmIndex(String bcmIndex) {
            this.bcmIndex = bcmIndex;
        }

        public String getPbookIndex() {
            return pbookIndex;
        }

        public void setPbookIndex(String pbookIndex) {
            this.pbookIndex = pbookIndex;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj==null){return false;}
            if(obj.getClass()!=this.getClass()){
                return false;
            }
            ContactIndex ci=(ContactIndex)obj;
            if(ci.pbookIndex.equals(pbookIndex)){return true;}//Check if the phonebook index matches

            return false;
        }
    }//ContactIndex
}//ContactIndexerClass
