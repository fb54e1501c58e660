/*
 * A RelativeLayout that shows one SMS message bubble. The constructors only store the context. The
 * child views are created when setOutgoingStyle or setIncomingStyle inflates one of two layouts
 * into this view. That call also caches the view's text views, retry button and media slot. Every
 * setter and getter works on those cached views, which stay null until a style has been set.
 */
package com.norrolor.android.bca.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.android.bca.R;

public class SmsBubbleView extends RelativeLayout {

	private TextView tvMessage;
	private TextView tvHeader;
	private TextView tvState;
	private ImageButton btnRetry;
	private MediaSlot.MediaSlotAlt mediaSlotAlt;
	private Context context;

	public SmsBubbleView(Context context) {
		super(context);
		this.context = context;
	}

	public SmsBubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Passing this as the root attaches the inflated layout as children of this view and returns
	 * this view, so the lookups below search the new children.
	 */
	private void init(Context context, Boolean isOutgoing) {
		this.context = context;
		View v;
		if (isOutgoing) {
			v = inflate(context, R.layout.outgoing_sms_view, this);
		} else {
			v = inflate(context, R.layout.incoming_sms_view, this);
		}

		this.tvMessage = (TextView) v.findViewById(R.id.tvMessage);
		this.tvHeader = (TextView) v.findViewById(R.id.tvHeader);
		this.tvState = (TextView) v.findViewById(R.id.tvState);
		this.btnRetry = (ImageButton) v.findViewById(R.id.btnRetry);
		// Wraps the generic media hook from the chosen layout so callers can reach the attachment
		// views through getMediaSlotAlt.
		this.mediaSlotAlt = getMediaSlot(v.findViewById(R.id.hook_generic));
	}

	public void setOutgoingStyle() {
		init(this.context, true);
	}

	public void setIncomingStyle() {
		init(this.context, false);
	}

	public void setMessage(String msg) {
		this.tvMessage.setText(msg);
	}

	public void setHeader(String hdTxt) {
		this.tvHeader.setText(hdTxt);
	}

	public void setState(String state) {
		this.tvState.setText(state);
	}

	/**
	 * Nothing in this class hides the button again once it is shown.
	 */
	public void showRetryButton() {
		this.btnRetry.setVisibility(View.VISIBLE);
	}

	public void setRetryButtonClickListener(View.OnClickListener listener) {
		this.btnRetry.setOnClickListener(listener);
	}

	public TextView getTvMessage() {
		return this.tvMessage;
	}

	public TextView getTvState() {
		return this.tvState;
	}

	public MediaSlot.MediaSlotAlt getMediaSlotAlt() {
		return this.mediaSlotAlt;
	}

	/**
	 * Builds a MediaSlotAlt around the hook view with exactly one MediaGeneric entry. That entry
	 * covers the first attachment view and the thumbnail, progress, overlay and description views
	 * found inside it.
	 */
	private MediaSlot.MediaSlotAlt getMediaSlot(View v) {
		MediaSlot.MediaSlotAlt top = new MediaSlot.MediaSlotAlt();
		top.slot = v;
		MediaSlot.MediaSlotAlt.MediaGeneric generic = new MediaSlot.MediaSlotAlt.MediaGeneric();
		generic.slot = top.slot.findViewById(R.id.att1);
		generic.thumb = (ImageView) generic.slot.findViewById(R.id.thumb);
		generic.progress = (ProgressBar) generic.slot
				.findViewById(R.id.progress);
		generic.tvProgress = (TextView) generic.slot
				.findViewById(R.id.tv_progress);
		generic.ivPlayOverlay = (ImageView) generic.slot
				.findViewById(R.id.iv_play_overlay);
		generic.desc = (TextView) generic.slot.findViewById(R.id.desc);
		top.contents.add(generic);
		return top;
	}
}
