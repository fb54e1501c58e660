/*
 * Builds the greeting list from raw rows of id, version and state. It keeps only ids that contain
 * an entry of BCAConstants.UsefulGreetings, assigns each a type, an extension and a URL, starts
 * MediaGetter downloads for files that are not yet present, and sorts the list by extension. The
 * constructor must call processData before bufferGreetings, because bufferGreetings works on the
 * list that processData fills. The MediaGetter callbacks keep a count of pending downloads, which
 * drives isAvailable and getProgress.
 */
package com.norrolor.android.bca.model;

import android.content.Context;

import com.norrolor.android.bca.ui.component.MediaGetter;
import com.norrolor.android.bca.util.BCAConstants;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyGreetings implements MediaGetter.MediaDownloadProgress{
	
	private static final String tag = "MyGreetings";
	private ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();
	private ArrayList<Greeting> greetings = new ArrayList<Greeting>();
	private boolean isAvailable = false; //not all are available!
	/**
	 * Number of downloads started minus those completed, changed only by the download callbacks.
	 */
	private int downloadQ = 0;
	private int downloadProgress = 100;
	private Context ctx;
	private int expectedGreetVersion = -1;
	private int expectedMainVersion = -1;
	private boolean outstandingUpdate = false;
	
	/**
	 * Extension given to extended, aamain and personal1 greetings. Sorting is ascending, so these
	 * come before unmatched greetings (-1) and before numbered aaext greetings.
	 */
	public static final int AAMAINEXT = -2;
	
	public MyGreetings(Context cntx, ArrayList<ArrayList<Object>> data){
		this.downloadQ = 0;
		this.ctx = cntx;
		this.data = data;
		this.isAvailable = true;
		processData();
		bufferGreetings();
		sort();
	}
	
	public class Greeting{
		public String greetingId = "";
		public String greetingFileName = "";
		public int version = -1;
		public boolean state = false; //available or not
		public String url = "";
		public String type = "";
		public int ext= -1;

		public Greeting(){}

		/**
		 * A null source gives a greeting with all default values.
		 */
		public Greeting(Greeting gcopy){
			if (gcopy != null){
				this.greetingId = gcopy.greetingId;
				this.greetingFileName = gcopy.greetingFileName;
				this.version = gcopy.version;
				this.state = gcopy.state;
				this.url = gcopy.url;
				this.type = gcopy.type;
				this.ext = gcopy.ext;
			}
		}
		
	}
	
	public void processData(){
		MyLog.d(" swapn proc data: " + isAvailable);
		// Rows are appended to the existing list, so calling this again adds duplicate greetings.
		// A row with fewer than three items is skipped. A row whose id is not a String, or whose
		// version does not parse, is logged and skipped.
		if(data != null && data.size() > 0){
			
			for (ArrayList<Object> ao : data) {
				if(ao != null && ao.size() >= 3){
					try{
					//each entry: id, version, state
					Greeting g = new Greeting();
					g.greetingId = (String)ao.get(0);
					// The version goes through text and a double, so 3 and "3.0" both give 3, and
					// "3.7" is cut to 3 by intValue. State is true only for the text "true", in
					// any letter case.
					Double db = Double.parseDouble(ao.get(1) + "");
					g.version = db.intValue();
					g.state = Boolean.parseBoolean(ao.get(2) + "");
					if(isUsefulGreeting(g.greetingId)){
						processExternalData(g);
						greetings.add(g);
					}
					}catch(Exception e){
						MyLog.e(tag, "Error parsing greeting: " + e.toString());
					}
				}
			}
		}
	}
	
	private boolean isUsefulGreeting(String id){
		for (String ug : BCAConstants.UsefulGreetings) {
			// Uses substring matching, so any id that contains a listed entry counts as useful.
			if(id.contains(ug)) return true;
		}
		return false;
	}
	
	private void sort(){
		Collections.sort(greetings, new CustomCompare());
	}
	
	public Greeting getGreetingForID(String id){
		if(greetings == null || greetings.isEmpty()) return null;
		for (Greeting greeting : greetings) {
			if(greeting.greetingId.equals(id))
				return greeting;
		}
		
		return null;
	}
	
	public Greeting getBlankGreetingObj(){
		return new Greeting();
	}
	
	public Greeting copyGreeting(Greeting gt){
		return new Greeting(gt);
	}
	
	private void processExternalData(Greeting g){
		MyLog.d(" swapn proc exter data: " + isAvailable + " greetid: " + g.greetingId);
		// The checks run in this order and the first match wins. For example, "aaext12" gets type
		// "aaext" and extension 12. An id that matches none of them keeps type "" and extension
		// -1.
		if(g.greetingId != null && g.greetingId.contains("extended")){
			g.ext = AAMAINEXT;
			g.type = "extended";
		}
		else if(g.greetingId != null && g.greetingId.contains("aaext")){
			g.ext = getNumberString(g.greetingId);
			g.type = "aaext";
		}
		else if(g.greetingId != null && g.greetingId.contains("aamain")){
			g.ext = AAMAINEXT;
			g.type = "aamain";
		}
		else if(g.greetingId != null && g.greetingId.contains("personal1")){
			g.ext = AAMAINEXT;
			g.type = "personal1";
		}
		
		// A new greeting's url starts as "", so it is always filled from BCARequest here. A null
		// result becomes "".
		if(MyUtils.isEmpty(g.url)){
			g.url = BCARequest.getGreetingUrl(this.ctx, g.greetingId);
		}
		
		//safety
		if(g.url == null) g.url = "";
	}
	
	private int getNumberString(String id){
		int retval = -1;
		try{
			if(id.contains("aaext")){
				// Removes every "aaext" before parsing, so "aaext12" gives 12. Text that is not a
				// number, such as "aaextA", is logged and gives -1.
				String sub = id.replace("aaext", "");
				retval = Integer.parseInt(sub); 
				return retval;
				
			}
		}catch(Exception e){
			MyLog.e("MyGreetings", "Parsing ext failed..." + id);
		}
		return retval;
	}
	
	//downloads missing greetings and cleans up files not in the inventory
	private boolean bufferGreetings(){
		
		MyLog.d(" swapn buffer data: " + isAvailable);
		ArrayList<String> inventory = new ArrayList<String>();
		MediaGetter mg = null;
		for (Greeting gr : this.greetings) {
			// The file name joins id and version, for example "aaext12*3". When the version
			// changes, the name changes too, so a new file is downloaded and the old one is no
			// longer in the inventory.
			String compiledName = gr.greetingId + "*" + gr.version;
			gr.greetingFileName = compiledName;
			//fetch
			mg = new MediaGetter(this.ctx, gr.url, compiledName, "greetingfolder");
			mg.setDownloadProgress(this);
			inventory.add(compiledName);
			// Files already on disk are added to the inventory but not downloaded again.
			if(mg.isFileAvailable()){
				MyLog.d(tag, "Skipped the file.. already there!!!: " +  mg.getCompleteFilePath());
				continue;
			}
			mg.startDownload();
		}
		// Cleanup runs through the last MediaGetter with the full inventory list. With no
		// greetings there is no MediaGetter, so no cleanup happens.
		if(mg != null)
			mg.mediaCleanup(inventory);
		return true;
	}

	/**
	 * Returns the first match in sorted order. Collections.sort is stable, so greetings that share
	 * AAMAINEXT keep the order in which they were processed.
	 */
	public Greeting getGreetingForExt(int ext) {
		for (Greeting greeting : greetings) {
			if(greeting.ext == ext)
				return greeting;
		}
		return null;
	}

	@Override
	public void setProgress(int progress) {
		// Pending downloads are scaled to a 0 to 100 figure per download. For example, with 2
		// pending and a reported progress of 50, the result is (200 - 50) / 2 = 75.
		int p = 100*downloadQ;
		downloadProgress = ( p - progress ) / downloadQ;
	}

	@Override
	public void setDownloadStarted() {
		// Each started download marks the set as unavailable until the pending count drops back
		// below 1.
		isAvailable = false;
		downloadQ++;
		MyLog.d(" swapn qstt data: " + downloadQ);
	}

	@Override
	public void setDownloadComplete(File media) {
		//check if all the downloads are done
		downloadQ--;
		MyLog.d(" swapn dcomplete data: " + downloadQ);
		if(downloadQ < 1) isAvailable = true;
	}
	
	public boolean isAvailable(){
		return this.isAvailable;
	}
	
	public int getQ(){
		return this.downloadQ;
	}
	
	public int getProgress(){
		// Reports 100 whenever nothing is pending, whatever value the last setProgress stored.
		if(downloadQ < 1) return 100;
		else return this.downloadProgress;
	}

	/**
	 * A comparison func. for comparing the extensions
	 */
	public class CustomCompare implements Comparator<Greeting>{

		@Override
		public int compare(Greeting lhs, Greeting rhs) {
			// Ascending by extension. For example, -2 against 5 gives -7, so the AAMAINEXT
			// greeting sorts first.
			int l = lhs.ext;
			int r = rhs.ext;
			return  (l - r);
		}
	}

    /**
     * The expected versions and the outstanding-update flag are only stored and returned here. The
     * versions start at -1.
     */
    public int getExpectedGreetVersion() {
        return expectedGreetVersion;
    }

    public void setExpectedGreetVersion(int expectedGreetVersion) {
        this.expectedGreetVersion = expectedGreetVersion;
    }

    public int getExpectedMainVersion() {
        return expectedMainVersion;
    }

    public void setExpectedMainVersion(int expectedMainVersion) {
        this.expectedMainVersion = expectedMainVersion;
    }

    public boolean isOutstandingUpdate() {
        return outstandingUpdate;
    }

    public void setOutstandingUpdate(boolean outstandingUpdate) {
        this.outstandingUpdate = outstandingUpdate;
    }
}
