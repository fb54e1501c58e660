/*
 * Runs a first-run walkthrough as a state machine over WalkThroughState. On creation it reads the
 * account state and the saved step from preferences, moves past NONE, and launches the child
 * screen for the current step with the step's ordinal as request code. Each result moves the step
 * forward on OK or back on cancel, saves the new step name, and launches the next screen, so a
 * restarted walkthrough resumes at the saved step. State changes never stop on GREET, and
 * IMPORTSMS is skipped when no contacts were saved.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.ui.component.ActivitySwitchController;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.utils.GoogleAnalyticsUtils;
import com.norrolor.utils.MyUtils;

import java.util.ArrayList;

public class WalkThroughActivity extends Activity {
	
	private static final String TAG = WalkThroughActivity.class.getSimpleName();
	
	private static final boolean skipGreeting = true;
	
	//State logic happens in an integer form, currentState can be extended if more state are added
	//But the list of states should append the new state from the bottom of the list
	private boolean isGreetingSetup = false;
	/**
	 * Set by configureParams from the stored account state and read only when the walkthrough
	 * reaches DONE.
	 */
	private boolean isTrial = false;
	
	/**
	 * incrementState and decrementState move by ordinal, so declaration order is the walkthrough
	 * order, and each step's ordinal doubles as its request code.
	 */
	public enum WalkThroughState {
	    NONE,GREET, IMPORT, IMPORTSMS, WHISPER, DONE 
	}

	
	private WalkThroughState currentState = WalkThroughState.NONE;

	
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.greeting_play_record_view);
		
		configureParams(); //read account state and walkthrough progress from preferences
		findViews(); //setup the views for this activity
		doNext();
		
		// Runs after the first step is launched; it finishes every activity recorded under the
		// history key and then clears that list.
		closeNumSelectionStack();
		
	}
    
    //make sure no other activities stay alive ...
    private void closeNumSelectionStack() {
    	ArrayList<Activity> hist = BCAUtils.getHistory("upgWalkThroughHistStack");
		if(hist!=null && !hist.isEmpty()) {
			for(int i=0;i<hist.size();i++) {
				if(hist.get(i)!=null && hist.get(i) instanceof Activity) {
					Activity a = hist.get(i);
					a.finish();
				}
			}
		}
		BCAUtils.clearHistory("upgWalkThroughHistStack");
    }

	private void findViews() {
	}
	
	private void configureParams() {
		int iAccntState = BCAPreference.getIntPref(this, "intAccountstate");
		//check if account is trial state
		if(iAccntState==0 || iAccntState==11 || iAccntState==1) {
			isTrial = true;
		} else {
			isTrial = false;
		}
		
		String status = BCAPreference.getWalkthroughState(this);
		if(!MyUtils.isEmpty(status)) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not one of the
			// constant names.
			currentState = WalkThroughState.valueOf(status);
		}
		
		// On a first run this moves NONE to GREET, which is skipped at once, so the walkthrough
		// opens on IMPORT.
		if(currentState.equals(WalkThroughState.NONE)) {
			incrementState(currentState.ordinal());
		}
	}
	
	private void setGreeting() { 
	
		Intent intent = null;
		intent = new Intent().setClass(this, GreetingActivity.class);
		intent.putExtra("greetingext", -4);	
		startActivityForResult(intent,currentState.ordinal());
		
	}
	
	private void setContacts() {
		Intent intent = new Intent().setClass(this,SelectExistingContactsActivity.class);
		intent.putExtra("nexttext","Next");
		intent.putExtra("iswalkthrough", true);
		startActivityForResult(intent,currentState.ordinal());
	}
	
	private void setWhisper() {
		Intent intent = new Intent().setClass(this,WhisperDemoActivity.class);
		startActivityForResult(intent,currentState.ordinal());
	}
	
	private void FinishWalkthrough() { 
		if(isTrial) { //if account is trial
			// The argument passed to the controller is 5 for account states 0, 1 or 11 and 1
			// otherwise.
			ActivitySwitchController.startNextActivity(this,5);
		} else {
			ActivitySwitchController.startNextActivity(this,1);
		}
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//advance on success, step back on cancel
		if(resultCode==Activity.RESULT_OK) {
			// Any other result code leaves the state as it is, so doNext relaunches the same step.
			incrementState(requestCode);
		} else if(resultCode==Activity.RESULT_CANCELED) {
			decrementState(requestCode);
		}
		doNext();
	}

	private void incrementState(int code) {
		// The code argument is ignored; the move is based only on currentState.
		int current = currentState.ordinal();
		int length = WalkThroughState.values().length;
		// Clamped at DONE, so advancing from DONE stays on DONE.
		if(current<(length-1)) {
			currentState = WalkThroughState.values()[current+1];
		}
		// Example: from NONE (0) this moves to GREET (1), recurses to IMPORT (2), and both calls
		// save IMPORT.
		if(currentState.equals(WalkThroughState.GREET)) {
			if(!isGreetingSetup) {
			}
			incrementState(currentState.ordinal()); //go to next state
		}
		BCAPreference.setWalkthroughState(this, currentState.name());
	}

	private void decrementState(int code) {
		int current = currentState.ordinal();
		int length = WalkThroughState.values().length;
		// Clamped at NONE, so stepping back from NONE stays on NONE.
		if(current>0 && current<length) {
			currentState = WalkThroughState.values()[current-1];
		}
		// Example: cancelling IMPORT moves to GREET, then to NONE, and doNext then exits the app.
		if(currentState.equals(WalkThroughState.GREET)) {
			if(!isGreetingSetup) {
			}
			decrementState(currentState.ordinal()); //go to prev state
		}
		BCAPreference.setWalkthroughState(this, currentState.name());
	}

	private void doNext() {
		//check for the current state and
		//based on current state call the respective set method
		switch (currentState) {
			case NONE:
				//closeApp
				this.exitApp();
				break;
			case GREET:
				setGreeting();
				break;
			case IMPORT:
				setContacts();
				break;
			case IMPORTSMS:
				setImportSMS();
				break;
			case WHISPER:
				setWhisper();
				break;
			case DONE:
				FinishWalkthrough();
				break;
		}

	}
	
	private void setImportSMS() {
		String serializedContacts = BCAPreference.getWalkthroughContactImports(this);
		if(MyUtils.isEmpty(serializedContacts)) {
			// No child screen is started here, so no result will arrive; the step advances to
			// WHISPER and doNext is called directly.
			incrementState(currentState.ordinal());
            doNext();
		} else {
			Intent intent = new Intent().setClass(this,SendSMSToImportedContactsActivity.class);
			intent.putExtra("imported_contacts",serializedContacts);
			intent.putExtra("iswalkthrough", true);
			startActivityForResult(intent,currentState.ordinal());
		}
	}
	
	private void exitApp() {
		// Reached when the state is NONE, such as after cancelling the first step.
		moveTaskToBack(true);
		finish();
	}
	
    @Override
	public void onStart() {
            super.onStart();
            // Sends a screen view with this class's simple name on each start.
            BcmApp bcmapp = ((BcmApp)getApplication());
            GoogleAnalyticsUtils.sendScreenView(bcmapp.getTracker(), getClass().getSimpleName());
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        GoogleAnalyticsUtils.activityStop(this);
    }
}
