/*
 * Recipient entry field that turns typed or supplied e-mail addresses into token views, and lets a
 * tap on the right-hand compound drawable run its own listener. Each token is a HashMap keyed by
 * "emailaddress" and, optionally, "displayname". defaultObject builds one from valid typed text,
 * addRecipitents builds them from a comma-separated string, getViewForObject renders one, and
 * getEmailAddresses reads the addresses back. setCompoundDrawables records the drawable that
 * onTouchEvent hit-tests, so the drawable listener fires only after a right drawable has been set.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.utilities.token_autocomplete.TokenCompleteTextView;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmailAddressTextView extends TokenCompleteTextView {

	private Drawable mDrawable;

	private boolean _isValid = true;

	private View.OnClickListener mOnDrawableClickListener;

	/**
	 * Slack in pixels added around the drawable's hit area; every constructor replaces this
	 * default with 8 scaled by screen density.
	 */
	private int mExtraClickPadding = 8;

	public EmailAddressTextView(Context context) {
		super(context);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.setOnDragListener(new TokenImageSpanDragListener());
		}
		// At density 2.0 this gives 16 pixels, so the tappable zone grows with the screen's pixel
		// density.
		mExtraClickPadding = (int) (8 * getResources().getDisplayMetrics().density);
	}

	public EmailAddressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.setOnDragListener(new TokenImageSpanDragListener());
		}
		mExtraClickPadding = (int) (8 * getResources().getDisplayMetrics().density);
	}

	public EmailAddressTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.setOnDragListener(new TokenImageSpanDragListener());
		}
		mExtraClickPadding = (int) (8 * getResources().getDisplayMetrics().density);
	}

	public boolean isValid() {
		return _isValid;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the initial press is checked, and only when both a drawable and a listener exist;
		// every other event goes to the normal text-editing handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& mDrawable != null
				&& mOnDrawableClickListener != null) // if ACTION_DOWN
														// for drawable
		{
			int x = (int) event.getX();
			int y = (int) event.getY();

			Rect bounds = mDrawable.getBounds();
			// Hit area spans from the drawable's left edge minus the slack to the right padding
			// plus the slack. For example, with width 400, drawable width 48 and slack 16, x must
			// be at least 336.
			if (x >= (this.getWidth() - bounds.width() - mExtraClickPadding)
					&& x <= (this.getWidth() - this.getPaddingRight() + mExtraClickPadding)
					&& y >= (this.getPaddingTop() - mExtraClickPadding) && y <= (this.getHeight() - this.getPaddingBottom())
							+ mExtraClickPadding) {
				mOnDrawableClickListener.onClick(this);

				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		// Only the right drawable is kept, because it is the one the touch handler measures.
		mDrawable = right;
		super.setCompoundDrawables(left, top, right, bottom);
	}

	public void setOnDrawableClickListener(View.OnClickListener listener) {
		mOnDrawableClickListener = listener;
	}

	// Email address specific methods.
	public ArrayList<String> getEmailAddresses() {
		List<Object> emails = getObjects();
		ArrayList<String> emailAddresses = new ArrayList<String>();

		final int length = emails.size();
		for (int i = 0; i < length; i++) {
			// The cast assumes every token is a HashMap of strings, as both token builders in this
			// class create.
			HashMap<String, String> email = (HashMap<String, String>) emails.get(i);
			emailAddresses.add(email.get("emailaddress"));
		}

		return emailAddresses;
	}

	public void addRecipitents(String recipients) {
		// Entries are added as given, without trimming or validation, and carry no display name,
		// so their token shows the raw address.
		String[] emails = StringUtils.split(recipients, ",");
		if (emails != null && emails.length > 0) {
			for (String mail : emails) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("emailaddress", mail);
				this.addObject(item);
			}
		}
	}

	/*
	 * Here we specify what view to generate for the objects that are chosen
	 */
	@Override
	protected View getViewForObject(Object selectedItem) {
		/*
		 * We need to create a new view for displaying in the textview when
		 * selected. The way this normally works in android is that you would
		 * provide a layout XML file that specifies all the values of the view.
		 * Now, you create a new view from that, and set the text.
		 */
		HashMap<String, String> item = (HashMap<String, String>) selectedItem;
		String selectedItemEmailAddress = item.get("emailaddress");
		String selectedItemEmailDisplayName = item.get("displayname");
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) this.getParent(), false);
		TextView txtView = (TextView) view.findViewById(R.id.name);
		txtView.setFilters(new InputFilter[] { emailTextFilter });
		// A blank display name, or the literal text "null", falls back to showing the address.
		if (selectedItemEmailDisplayName != null
				&& !selectedItemEmailDisplayName.trim().equalsIgnoreCase("")
				&& !selectedItemEmailDisplayName.trim().equalsIgnoreCase("null")) {
			txtView.setText(selectedItemEmailDisplayName);
		} else {
			txtView.setText(selectedItemEmailAddress);
		}

		return view;
	};

	/*
	 * This is how we act when there's no match
	 */
	@Override
	protected Object defaultObject(String completionText) {
		HashMap<String, String> map = null;
		// Returning null for invalid text produces no token for that input.
		if (EmailAddress.isValidAddress(completionText)) {
			int index = completionText.indexOf('@');
			map = new HashMap<String, String>();
			map.put("emailaddress", completionText);
			map.put("displayname", completionText.substring(0, index));
		}

		/*
		 * This will return a map with the address and its display name if it
		 * is a valid email address, or null if the email is not valid.
		 */
		return map;
	};
	
	private InputFilter emailTextFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Token labels longer than 24 characters are cut to their first 21 characters plus
			// "...", giving 24 characters in all.
			if (end > 24) {
				return source.subSequence(0, 21) + "...";
			} else {
				return source;
			}
		}
	};
}
