/*
 * Asks for one piece of text in a dialog whose title and input type come from its arguments, and
 * delivers the text to the fragment that opened it. newInstance stores the title and input type
 * and records the target and request code. onCreateDialog builds a single EditText from those
 * arguments. OK forwards the text through search to the target's onActivityResult, while Cancel
 * sends nothing.
 */
package com.miletix.uadmin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.EditText;

import com.miletix.uadmin.R;

public class EditTextDialog extends DialogFragment {
	public static final String EXTRA_STRING = 				"com.miletix.uadmin.dialog.EditTextDialog.EXTRA_STRING";
	public static final String ARG_TITLE = 					"com.miletix.uadmin.dialog.EditTextDialog.ARG_TITLE";
	public static final String ARG_INPUT_TYPE =	"com.miletix.uadmin.dialog.EditTextDialog.ARG_INPUT_TYPE";

	/**
	 * Create an instance of the dialog with a plain text input.
	 * @param targetFragment
	 * @param requestCode
	 * @param title
	 * @return the new instance of the dialog
	 */
	public static EditTextDialog newInstance(Fragment targetFragment, int requestCode, String title) {
		// The short form defaults to TYPE_CLASS_TEXT, which is plain text with no extra flags.
		return newInstance(targetFragment, requestCode, title, InputType.TYPE_CLASS_TEXT);
	}
	/**
	 * inputType takes InputType constants, such as TYPE_CLASS_NUMBER for a numeric keyboard, and
	 * is applied to the field unchanged.
	 */
	public static EditTextDialog newInstance(Fragment targetFragment, int requestCode, String title, int inputType) {
		EditTextDialog f = new EditTextDialog();

		f.setTargetFragment(targetFragment, requestCode);
		f.setArguments(getCallingArguments(title, inputType));

		return f;
	}

	private static Bundle getCallingArguments(String title, int inputType) {
		Bundle args = new Bundle();

		args.putString(ARG_TITLE, title);
		args.putInt(ARG_INPUT_TYPE, inputType);

		return args;
	}

	public EditTextDialog() {
		super();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		final EditText editText = new EditText(getActivity());
		// An id lets the framework save and restore the typed text with the dialog's view state,
		// for example across a rotation.
		editText.setId(R.id.e_for_editText);
		editText.setInputType(bundle.getInt(ARG_INPUT_TYPE));
		return new AlertDialog.Builder(getActivity())
				.setTitle(bundle.getString(ARG_TITLE))
				.setView(editText)
				.setPositiveButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is sent exactly as typed, with no trimming, and an empty field
						// still gives an empty string.
						search(editText.getText().toString());
					}
				})
				.setNegativeButton(R.string.prompt_cancel, null)
				.create();
	}

	/**
	 * Send the entered text to the target fragment
	 * @param search the entered text
	 */
	private void search(String search) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_STRING, search);
		// This is called directly on the target fragment with RESULT_OK and the request code
		// recorded by newInstance.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}
}
