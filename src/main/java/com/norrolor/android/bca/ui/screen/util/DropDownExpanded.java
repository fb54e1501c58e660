/*
 * Drives a drop-down selector built around an anchor view. The constructors find the heading,
 * subheading and arrow views inside the anchor and may recolor them.
 * initializeHeadingsAddListeners copies the option map and then either shows its single entry on
 * the anchor or builds a table of inflated rows with dividers between them. A click on the anchor
 * (id DROPDOWNID) toggles a PopupWindow holding those rows. A row click uses the row's id as an
 * index into the map's insertion order to set the selection, update the anchor and collapse. The
 * listener hears of each selection, open and close.
 */
package com.norrolor.android.bca.ui.screen.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrolor.android.bca.R;
import com.norrolor.utils.MyLog;
import com.norrolor.utils.MyUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DropDownExpanded implements View.OnClickListener {

	/**
	 * Given to the anchor so onClick can tell anchor clicks apart from row clicks, whose ids are
	 * the small indexes 0..n-1 set in buildSubSelectView.
	 */
	private static final int DROPDOWNID = 500000;
	private static final String tag = "dropdwnhdlr";
	// Toolbar items.
	private ImageView down;
	private TextView heading;
	private TextView subheading;
	
	// Provision for sub options
	// Will be used if the list contains more
	// than 1 element ...
	private View suboptions;
	/**
	 * The key is the value reported as the selection. The value's toString is shown as display
	 * text. Insertion order fixes each row's index.
	 */
	private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	// The linear layout which holds the drop down view ...
	// Usually passed by the activity ...
	private View anc;
	private IActionBarSelectListener listener;
	private LayoutInflater 	 m_Inflater;
	private Context 		 ctx;
	private Activity 		 act;
	private PopupWindow 	 pWin;
	private String selected = "";
	/**
	 * ddSec shows or hides secondary text in popup rows, and ancSec does the same on the anchor.
	 * The two colors are color resource ids, and -1 keeps the layout's own colors.
	 */
	private boolean ddSec = true;
	private boolean ancSec = true;
	private int anccolor = -1;
	private int ddcolor = -1;



	/**
	 * The int argument is not read here; the passed view becomes the anchor, with both secondary
	 * texts shown and layout colors kept.
	 */
	public DropDownExpanded(Context c, int anchor, View ancor) {
		ctx = c;
		act = (Activity) ctx;
		this.anc = ancor;
		if (anc != null) {
			anc.setId(DROPDOWNID);
		}
		m_Inflater = LayoutInflater.from(ctx);
		findViews();
		addListeners();
	}
    public DropDownExpanded(Context c, int anchor, View ancor, boolean showDDsecondaryText, boolean showANCSecText) {
        this.ctx = c;
        this.act = (Activity) ctx;
        this.anc = ancor;
        this.ddSec = showDDsecondaryText;
        this.ancSec = showANCSecText;
        if (this.anc != null) {
            this.anc.setId(DROPDOWNID);
        }
        m_Inflater = LayoutInflater.from(ctx);
        findViews();
        addListeners();
    }
    /**
     * The colors are assigned before findViews, so the anchor's texts are recolored during
     * construction.
     */
    public DropDownExpanded(Context c, int anchor, View ancor, boolean showDDsecondaryText, boolean showANCSecText, int colAnc, int colDD) {
        this.ctx = c;
        this.act = (Activity) ctx;
        this.anc = ancor;
        this.ddSec = showDDsecondaryText;
        this.ancSec = showANCSecText;
        this.ddcolor = colDD;
        this.anccolor = colAnc;

        if (this.anc != null) {
            this.anc.setId(DROPDOWNID);
        }
        m_Inflater = LayoutInflater.from(ctx);
        findViews();
        addListeners();
    }
	/**
	 * Looks up the anchor by id in the activity; in every constructor the context must be an
	 * Activity or the cast throws ClassCastException.
	 */
	public DropDownExpanded(Context c, int anchor, boolean showDDsecondaryText, boolean showANCSecText) {
		this.ctx = c;
		this.act = (Activity) ctx;
		this.anc = act.findViewById(anchor);
		if (this.anc != null) {
			this.anc.setId(DROPDOWNID);
		}
        ddSec = showDDsecondaryText;
        this.ancSec = showANCSecText;
		m_Inflater = LayoutInflater.from(ctx);
		findViews();
		addListeners();
	}

    /**
     * Row colors are read when rows are inflated, so a new dd color affects later builds only; the
     * anchor color is applied only in findViews, which the constructors have already run.
     */
    public void overrideTextColors(int anc, int dd) {
        this.anccolor = anc;
        this.ddcolor = dd;
    }

	/**
	 * 
	 * @param selected
	 *            Current selected option OR the option you want to select by
	 *            default.
	 * @param valmap
	 *            List of all the options with secondary details
	 * @param list
	 *            Callback listener to know the current selected value
	 */
	public void initializeHeadingsAddListeners(String selected, LinkedHashMap<String, Object> valmap, IActionBarSelectListener list) {
		this.selected = selected;
		listener = list;
        // Copying means later changes to the caller's map don't alter the rows; a null valmap
        // makes the LinkedHashMap constructor throw NullPointerException.
        map = new LinkedHashMap<String, Object>(valmap);
		buildOptions();
	}

	/**
	 * Add listeners if required
	 */
	private void addListeners() {

	}

	private void buildOptions() {
		if (map == null || map.isEmpty()) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Map passed is null :" + (map == null) + " or empty");
			return;
		}
		// With one entry there is no row table; the anchor just shows that entry with the arrow
		// hidden.
		if (map.size() > 1) {
			buildSubSelectView();
		} else {
			buildSingleView();
		}

	}
	
	private void buildSingleView() {
		suboptions = null;
		setSelectedSingle();
	}
	
	private void buildSubSelectView() {
		suboptions = new TableLayout(ctx);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		suboptions.setLayoutParams(rlp);
		Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
		// iter becomes each row's id; evaluateChildClicks walks the map in the same order to map
		// it back. For {A,B,C} the rows get ids 0,1,2, with a divider between each pair, so the
		// table has five children.
		int iter = 0;
		while (it.hasNext()) {
			Map.Entry<String, Object> ent = it.next();
			String key = ent.getKey();
			String val = ent.getValue().toString();
			TableRow rll = getNewLayout(key, val);
			// If inflation fails, the remaining rows are skipped and setSelected is not reached.
			if (rll == null)
				return;
			rll.setId(iter);
			((ViewGroup) suboptions).addView(stackView(rll));
			if (it.hasNext()) {
				((ViewGroup) suboptions).addView(stackView(getNewDivider()));
			}
			iter++;
		}
		setSelected();
	}
	
	private void buildWindow() {
		View suboptions = this.suboptions;
		int width = anc.getWidth();
		int size = map.size();
		int height = anc.getHeight();
        // Per-row pixel adjustment: -11 when rows hide secondary text but the anchor shows it,
        // otherwise 8. With a 100px anchor, three entries and default flags, the height is
        // (100+8)*3 = 324.
        int offset = (ddSec == false && ancSec == true) ? -11 : 8;
		pWin = new PopupWindow(suboptions, width, (height + offset ) * size, false);
		pWin.setTouchable(true);
		pWin.setFocusable(false);
		pWin.setOutsideTouchable(true);
		// A background drawable is set alongside outside-touchable, so touches outside the popup
		// can dismiss it.
		pWin.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.container_shadow));
	}

	/**
	 * Stack the views
	 */
	private View stackView(View v) {
		// Width 0 with weight 1 makes each row and divider take its full share of the table's
		// width.
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1);
		v.setLayoutParams(lp);
		return v;
	}

	/**
	 * Get the view to show the title and sub option selected by the user ...
	 * inflate from the layout
	 *  @param h heading
	 * @param sh sub heading
	 */
	private TableRow getNewLayout(String h, String sh) {
		// Inflated without a parent; stackView supplies the layout params afterwards.
		TableRow rl = (TableRow) m_Inflater.inflate(R.layout.bt_capsule_dropdown, null, false);
		if (rl != null) {
			TextView hg = (TextView) rl.findViewById(R.id.heading);
            if (hg != null && ddcolor != -1) {
                hg.setTextColor(ctx.getResources().getColor(ddcolor));
            }
			TextView shg = (TextView) rl.findViewById(R.id.subheading);
            if (shg != null && ddcolor != -1) {
                shg.setTextColor(ctx.getResources().getColor(ddcolor));
            }
			if (hg != null) {
				hg.setText(h);
			} else {
				if (MyLog.ERROR)
					MyLog.e(tag, "Heading is null ... fix it :O");
			}
			// The row shows the key as heading and, only when ddSec is set, the value below it.
			if (shg != null && ddSec == true) {
                shg.setVisibility(View.VISIBLE);
				shg.setText(sh);;
			} else if (shg != null) {
                shg.setVisibility(View.GONE);
            }
			// Row clicks come back to onClick carrying the row id set by the caller.
			rl.setOnClickListener(this);
		} else {
			if (MyLog.ERROR)
				MyLog.e(tag, "Inflate new view is null... no point of doing anything now :(");
		}
		return rl;
	}
	
	private TableRow getNewDivider() {
		return (TableRow) m_Inflater.inflate(R.layout.bt_capsule_divider_steel, null, false);
	}
	
	public String getSelected() {
		return selected;
	}
	private void setSelected() {
        // Visibility is reset on every call; the arrow is shown because this path has several
        // entries.
        if (subheading != null && ancSec == true) {
            subheading.setVisibility(View.VISIBLE);
        } else if (subheading != null) {
            subheading.setVisibility(View.GONE);
        }
		if (down != null) down.setVisibility(View.VISIBLE);

		// For an unknown key the visibility changes stay, but the anchor text is not updated and
		// the listener is not notified.
		if (!map.containsKey(selected)) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Map selected value doesn;t exist :" + selected);
			return;
		}
		if (heading != null && subheading != null) {
			// The anchor reverses the row layout: the value is the heading and the key goes below.
			// For an entry "k" → "v", the row reads k over v, while the anchor reads v over k.
			final String shdng = map.get(selected).toString();
			if (heading != null) {
				heading.setText(shdng);;
			}
			// The key line is hidden when the value text is empty or ancSec is off.
			if (!MyUtils.isEmpty(shdng) && ancSec == true) {
                subheading.setVisibility(View.VISIBLE);
				subheading.setText(selected);
			} else {
                subheading.setVisibility(View.GONE);
            }
		}
		// Fires on every successful selection, including the initial one triggered by
		// initializeHeadingsAddListeners.
		if (listener != null && listener instanceof IActionBarSelectListener) {
			listener.onSelectAction(selected);
		}
	}

	private void setSelectedSingle() {
		if (subheading != null) subheading.setVisibility(View.VISIBLE);
		if (down != null) down.setVisibility(View.VISIBLE);

		if (!map.containsKey(selected)) {
			if (MyLog.ERROR)
				MyLog.e(tag, "Map selected value doesn;t exist :" + selected);
			return;
		}
		if (heading != null && subheading != null) {
			final String shdng =  map.get(selected).toString();
			if (heading != null) heading.setText(shdng);;
			if (!MyUtils.isEmpty(shdng) && ancSec == true) {
                subheading.setVisibility(View.VISIBLE);
				subheading.setText(selected);
			} else {
                subheading.setVisibility(View.GONE);
            }
			// With only one option there is nothing to choose, so the arrow is hidden once both
			// anchor texts are found.
			if (down != null) down.setVisibility(View.INVISIBLE);
		}
		if (listener != null && listener instanceof IActionBarSelectListener) {
			listener.onSelectAction(selected);
		}
	}
	
	/**
	 * This would find all views using the id-ref only from the anchor view...
	 * if the views are initalized in the XML not here... this will work fine
	 * ... else the list is null :(
	 */
	private void findViews() {
		if (anc != null) {
			// Uses the same ids as the row layout; views not found stay null, and every later use
			// checks for null.
			heading = (TextView) anc.findViewById(R.id.heading);
            if (heading != null && anccolor != -1) {
                heading.setTextColor(ctx.getResources().getColor(anccolor));
            }
            subheading = (TextView) anc.findViewById(R.id.subheading);
            if (subheading != null && anccolor != -1) {
                subheading.setTextColor(ctx.getResources().getColor(anccolor));
            }
			down = (ImageView) anc.findViewById(R.id.dd);

		} else {
			if (MyLog.ERROR)
				MyLog.e(tag, "Anchor is null... no point of doing anything now :(");
		}
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == DROPDOWNID) {
			if (pWin != null && pWin != null && pWin.isShowing()) {
				collapse();
			} else {
				showOptions();
			}
		} else {
			evaluateChildClicks(v.getId());
		}
	}


	public void showOptions() {
		// A new PopupWindow is built on each opening from the anchor's current size, so the anchor
		// must already be laid out. It is then placed just below the anchor using screen
		// coordinates.
		buildWindow();
		int[] location = new int[2];
		anc.getLocationOnScreen(location);
		pWin.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
		pWin.showAtLocation(act.getWindow().getDecorView(), Gravity.NO_GRAVITY, location[0], location[1] + anc.getHeight());
		if (listener != null && listener instanceof IActionBarSelectListener) {
			listener.onOpenActionBar();
		}
		// Returning false lets every touch reach the popup's rows as usual.
		pWin.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				return false;
			}
		});
		
	}
	
	private void evaluateChildClicks(int id) {
		int capacity = map.size();
		if (id < capacity) {
			// Walks to the id-th entry; for example, id 2 in {A,B,C} selects C. setSelected then
			// updates the anchor and notifies the listener.
			Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
			int itt = 0;
			while (iter.hasNext()) {
				Map.Entry<String, Object> ent = iter.next();
				if (itt == id) {
					selected = ent.getKey();
					break;
				}
				itt += 1;
			}
			setSelected();
			collapse();
		} else {
			if (MyLog.ERROR)
				MyLog.e(tag, "Id greater than selectedid.. not sure why.. capa" + capacity + " selected" + id);
			collapse();
		}
	}

	/**
	 * The listener is told of closing even when the popup was not showing.
	 */
	private void collapse() {
		if (pWin != null && pWin.isShowing()) {
			pWin.dismiss();
		}
		if (listener != null && listener instanceof IActionBarSelectListener) {
			listener.onCloseActionBar();
		}	
	}
	
	public void close() {
		collapse();
	}
}
