/*
 * AlertDialog holding a single EditText with OK and Cancel buttons. OK hands the current text to
 * the TextEnteredListener and Cancel calls the CancelListener, each only if set. Unless
 * skipValidation is true, show starts watching the text so that OK is disabled whenever the field
 * is empty.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A simple dialog containing an EditText
 * 
 */
public class TextInputDialog extends AlertDialog implements DialogInterface.OnClickListener,
		TextWatcher {
	public static interface CancelListener {
		public void onCancel();
	}

	public static interface TextEnteredListener {
		public void onTextEntered(String text);
	}

	private final EditText input;
	private final TextEnteredListener listener;
	private final CancelListener cancelListener;
	private final boolean skipValidation;

	public TextInputDialog(Context context, TextEnteredListener textEnteredListener,
			CancelListener cancelListener, String title, String okButtonText, String cancelButtonText, String text,
			boolean skipValidation) {
		super(context);
		
		this.listener = textEnteredListener;
		this.cancelListener = cancelListener;
		this.skipValidation = skipValidation;

		this.input = new EditText(context);
		setView(input);
		
		// Empty or null text leaves the field blank rather than setting it.
		if (!TextUtils.isEmpty(text)) {
			input.setText(text);
		}
		setButton(BUTTON_POSITIVE, okButtonText, this);
		setButton(BUTTON_NEGATIVE, cancelButtonText, this);
		setTitle(title);
	}
	
	public TextInputDialog(Context context, TextEnteredListener textEnteredListener, CancelListener cancelListener,
			String title, String text, boolean skipValidation) {
		// Uses the platform's localized OK and Cancel labels.
		this(context, textEnteredListener, cancelListener, title,
				context.getResources().getString(android.R.string.ok),
				context.getResources().getString(android.R.string.cancel),
				text, skipValidation);
	}

	/**
	 * Needs the dialog to have been shown, since AlertDialog creates its buttons then; it is
	 * called only from show and from the watcher that show adds.
	 */
	private void updateOkButton() {
		if (TextUtils.isEmpty(this.input.getText().toString())) {
			getButton(BUTTON_POSITIVE).setEnabled(false);
		} else {
			getButton(BUTTON_POSITIVE).setEnabled(true);
		}
	}

	/**
	 * Required by TextWatcher; only onTextChanged acts.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (BUTTON_POSITIVE == which) {
			if (null != listener) {
				this.input.clearFocus();
				listener.onTextEntered(this.input.getText().toString());
			}
		} else if (BUTTON_NEGATIVE == which) {
			if (null != cancelListener) {
				this.input.clearFocus();
				cancelListener.onCancel();
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Bundle onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!skipValidation) {
			updateOkButton();
		}
	}

	@Override
	public void show() {
		super.show();
		
		if (!skipValidation) {
			updateOkButton();
			// The watcher is added after super.show, so text set in the constructor triggers no
			// check; the updateOkButton call just above handles the initial text.
			input.addTextChangedListener(this);
		}
		
		// Selects any prefilled text so that typing replaces it.
		input.selectAll();
	}
}
