/*
 * Dial keypad view. It inflates twelve key buttons, sends each pressed key's tag string to the
 * current call with sendDigits, and echoes it into a text field. The field keeps only the newest
 * digits that fit its width. In right-to-left locales a left-to-right mark is prefixed so the
 * digits read in entry order.
 */
package com.cisco.jabber.guest.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class KeypadView extends FrameLayout implements View.OnClickListener
{
	private TextView mText;
	private Paint mPaint;
	private boolean mIsRtl;

	public KeypadView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		doLayout(context);
	}

	public KeypadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		doLayout(context);
	}

	public KeypadView(Context context)
	{
		super(context);
		doLayout(context);
	}

	protected void doLayout(Context ctx)
	{
		inflate(getContext(), R.layout.jgsdk_keypad, this);

		addButtonClickListeners();
		mText = (TextView)findViewById(R.id.jgsdk_digits_entered);
		mPaint = new Paint();
		mPaint.setTextSize(mText.getTextSize());
		JabberGuestCall.getInstance().registerContext(getContext());

		Configuration config = ctx.getResources().getConfiguration();
		String locale = config.locale.getDisplayName();
		// Direction is judged from the first character of the locale's display name.
		final int directionality = Character.getDirectionality(locale.charAt(0));
		mIsRtl = directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
				|| directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

	private void addButtonClickListeners()
	{
		int ids[] = new int[] {
				R.id.jgsdk_dial0, R.id.jgsdk_dial1, R.id.jgsdk_dial2, R.id.jgsdk_dial3,
				R.id.jgsdk_dial4, R.id.jgsdk_dial5, R.id.jgsdk_dial6, R.id.jgsdk_dial7,
				R.id.jgsdk_dial8, R.id.jgsdk_dial9, R.id.jgsdk_dial_hash, R.id.jgsdk_dial_star,
		};

		for(int id: ids) {
			View v = findViewById(id);
			v.setOnClickListener(this);
			// Key clicks make no system click sound.
			v.setSoundEffectsEnabled(false);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Keys report their digit through the view tag; a key with no tag, or no current call, is
		// ignored.
		String digit = (String)v.getTag();

		JabberGuestCall call = JabberGuestCall.getInstance();

		if(call != null && digit != null) {
			displayDigits(digit);
			call.sendDigits(digit);
		}
	}

	private void displayDigits(String digit)
	{
		CharSequence entered = mText.getText();

		// The mark added for right-to-left display is stripped first, so it is neither measured
		// nor doubled.
		if(entered.length() > 0 && entered.charAt(0) == '\u200E')
			entered = entered.subSequence(1, entered.length());

		entered = entered + digit;

		int len = entered.length();
		int width = mText.getMeasuredWidth() - mText.getPaddingLeft() - mText.getPaddingRight();
		// Measuring backwards counts the characters from the end that fit the width. For example,
		// if 12 are entered and 10 fit, the oldest 2 are dropped.
		int chars = mPaint.breakText(entered, 0, len, false, width, null);
		entered = entered.subSequence(len - chars, len);

		if(mIsRtl)
			mText.setText("" + '\u200E' + entered);
		else
			mText.setText(entered);
	}

	public void clearDisplayedDigits()
	{
		if(mText != null) {
			mText.setText("");
		}
	}

	public void setDigitsTextViewVisibility(int visibility) {
		mText.setVisibility(visibility);
	}
}
