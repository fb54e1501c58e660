/*
 * Lets the user pick a phone number for a chosen area code and hands the pick to a welcome screen.
 * onCreate reads the area code, free/premium mode and plan id from the intent and attaches an
 * empty adapter. It then calls getAvailableNumbers, which shows a loading dialog and starts
 * FetchNumbersTask with this activity as its listener. The task answers through
 * onRetrievedNumbers, which either fills the adapter or shows an error dialog that closes the
 * screen. A tapped row comes back through onSelectedNumber, which opens the free or premium
 * welcome screen, chosen by the mode flag.
 */
package com.norrolor.android.bca.ui.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrolor.android.bca.BcmApp;
import com.norrolor.android.bca.R;
import com.norrolor.android.bca.model.FetchNumberTaskListener;
import com.norrolor.android.bca.persistance.BCAPreference;
import com.norrolor.android.bca.service.BcmSyncUtils;
import com.norrolor.android.bca.ui.component.ErrorDialog;
import com.norrolor.android.bca.ui.component.NumberSelectionAdapter;
import com.norrolor.android.bca.util.BCAUtils;
import com.norrolor.android.bca.util.BcmGoogleAnalytics;
import com.norrolor.api.csf.MyNumberPool;

import java.util.ArrayList;

public class NumberSelectionActivity extends Activity implements FetchNumberTaskListener,
                                                                 NumberSelectionAdapter.NumberSelectionListener {
    /**
     * Keys for the extras the caller puts in the launching intent; the plan id is read under the
     * literal key "planid" instead.
     */
    public static final String SELECTED_AREA_CODE = "SELECTED_AREA_CODE";
    public static final String IS_FREE = "IS_FREE";

    String selectedAreaCode;
    boolean isFree;
    String selectedPlan;
    TextView tvNote;
    Button btnPickNewArea;
    RecyclerView recyclerViewNumbers;
    NumberSelectionAdapter numberSelectionAdapter;

    /**
     * Used only as the outer instance for the inner FetchNumbersTask, so one fetch task is built
     * from it per getAvailableNumbers call.
     */
    private BcmSyncUtils bcmSyncUtils = new BcmSyncUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_selection);
        // Uses the same history key as both welcome screens; the free welcome screen later passes
        // this key to BCAUtils.finishActivity.
        BCAUtils.addToHistory("upgWalkThroughHistStack", this);

        Intent intent = getIntent();
        if (intent==null)
            finish();

        selectedAreaCode = intent.getStringExtra(SELECTED_AREA_CODE);
        // A missing IS_FREE extra counts as free, which selects the free footer here and the free
        // welcome screen in onSelectedNumber.
        isFree = intent.getBooleanExtra(IS_FREE, true);
        selectedPlan = intent.getStringExtra("planid");

        tvNote = (TextView)findViewById(R.id.tvNote);
        tvNote.setText(isFree ? getString(R.string.number_selection_footer) :
                getString(R.string.number_selection_footer_prem));

        btnPickNewArea = (Button)findViewById(R.id.btnPickNewArea);
        btnPickNewArea.setOnClickListener(btnPickNewAreaOnClickListener);

        recyclerViewNumbers = (RecyclerView)findViewById(R.id.recyclerViewNumbers);
        recyclerViewNumbers.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerViewNumbers.setLayoutManager(new LinearLayoutManager(this));
        // The list starts empty so the RecyclerView has an adapter before the fetch returns;
        // passing this registers the activity for row taps.
        numberSelectionAdapter = new NumberSelectionAdapter(new ArrayList<MyNumberPool.AvailableNumbers>(), this);
        recyclerViewNumbers.setAdapter(numberSelectionAdapter);

        // The fetch runs last because its callback writes into numberSelectionAdapter, which must
        // already exist.
        getAvailableNumbers();
    }

    private void getAvailableNumbers() {
        // The dialog shown here is dismissed in onRetrievedNumbers, which the task calls through
        // FetchNumberTaskListener.
        BCAUtils.showLoadingDialog(getFragmentManager(), "Please wait...");
        bcmSyncUtils.new FetchNumbersTask(BCAPreference.getNumber(this),BCAPreference.getPIN(this), isFree, selectedAreaCode,this).execute();
    }
    private View.OnClickListener btnPickNewAreaOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This screen is not finished, so pressing back from area-code selection returns here;
            // the plan id is forwarded.
            Intent intent = new Intent().setClass(NumberSelectionActivity.this, AreaCodeSelectionActivity.class);
            intent.putExtra("planid",selectedPlan);
            startActivity(intent);
        }
    };


    @Override
    public void onSelectedNumber(MyNumberPool.AvailableNumbers selectedNumber) {
        BcmApp bcmApp = ((BcmApp)getApplication());
        BcmGoogleAnalytics.trackEvent(bcmApp.getTracker(),"NumSelect", "Select", "Number");
        Intent intent;
        if (isFree)
            intent = new Intent().setClass(NumberSelectionActivity.this, NumberSelectionWelcomeFreeActivity.class);
        else
            intent = new Intent().setClass(NumberSelectionActivity.this, NumberSelectionWelcomePremiumActivity.class);

        // These extra keys are the ones both welcome screens read in their onCreate.
        intent.putExtra("num_select_mode", isFree);
        intent.putExtra("num_select_number", selectedNumber.number);
        intent.putExtra("num_select_id", selectedNumber.id);
        intent.putExtra("planid",selectedPlan);
        startActivity(intent);

    }


    @Override
    public void onRetrievedNumbers(ArrayList<MyNumberPool.AvailableNumbers> availableNumbersArrayList) {
        // Dismissed before branching so that both the error path and the success path clear the
        // dialog.
        BCAUtils.dismissLoadingDialog();
        // A null list and an empty list are both treated as a service error; the dialog's button
        // finishes this activity.
        if (availableNumbersArrayList == null || availableNumbersArrayList.size() == 0)
        {
            ErrorDialog.getInstance(this, getString(R.string.error_service_title), getString(R.string.error_service_text),null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NumberSelectionActivity.this.finish();
                        }
                    }).show(getFragmentManager(), NumberSelectionActivity.class.getSimpleName());
        }
        else
        {
            numberSelectionAdapter.setAvailableNumbers(availableNumbersArrayList);
        }


    }
}
