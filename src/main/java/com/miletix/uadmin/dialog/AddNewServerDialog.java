/*
 * Shows a form for a server's domain and path, optionally pre-filled, and hands the entered values
 * back to the fragment that opened it. newInstance stores the title, initial values and a position
 * in the arguments bundle, and records the target fragment and request code. onCreateDialog reads
 * that bundle to build the form. Pressing OK passes the trimmed fields, plus the unchanged
 * position, to the target's onActivityResult, while Cancel sends nothing.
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
import android.view.View;
import android.widget.EditText;

import com.miletix.uadmin.R;

public class AddNewServerDialog extends DialogFragment {
	/**
	 * The EXTRA keys name both the argument entries and the extras of the result intent, so the
	 * target reads the result with these same constants.
	 */
	public static final String EXTRA_DOMAIN =
		"com.miletix.uadmin.dialog.EXTRA_DOMAIN";
	public static final String EXTRA_PATH =
		"com.miletix.uadmin.dialog.EXTRA_PATH";
	public static final String EXTRA_POSITION =
		"com.miletix.uadmin.dialog.EXTRA_POSITION";
	/**
	 * The title is only read inside the dialog, so its key stays private.
	 */
	private static final String ARG_TITLE =
		"com.miletix.uadmin.dialog.ARG_TITLE";

	/**
	 * Create an instance of the dialog.
	 * @param targetFragment
	 * @param requestCode
	 * @param title
	 * @param equalPosition
	 * @param domain
	 * @param path
	 * @return the new instance of the dialog
	 */
	public static AddNewServerDialog newInstance(Fragment targetFragment, int requestCode, String title, int equalPosition, String domain, String path) {
		AddNewServerDialog f = new AddNewServerDialog();

		f.setTargetFragment(targetFragment, requestCode);
		f.setArguments(getCallingArguments(title, equalPosition, domain, path));

		return f;
	}

	/**
	 * A null domain or path is stored as is and leaves the matching field unfilled when the form
	 * is built.
	 */
	private static Bundle getCallingArguments(String title, int equalPosition, String domain, String path) {
		Bundle args = new Bundle();

		args.putString(EXTRA_DOMAIN, domain);
		args.putString(EXTRA_PATH, path);
		args.putInt(EXTRA_POSITION, equalPosition);
		args.putString(ARG_TITLE, title);

		return args;
	}

	public AddNewServerDialog() {
		super();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_new_server, null);
		// This relies on the arguments set by newInstance, and the same bundle is read again on OK
		// for the position.
		Bundle bundle = getArguments();
		String domain = bundle.getString(EXTRA_DOMAIN);
		String path = bundle.getString(EXTRA_PATH);

		if (domain != null) {
			((EditText) view.findViewById(R.id.editText_domain)).setText(domain);
		}
		if (path != null) {
			((EditText) view.findViewById(R.id.editText_path)).setText(path);
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(bundle.getString(ARG_TITLE))
				.setView(view)
				.setPositiveButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both fields are read at click time and trimmed, so "  example.com "
						// comes back as "example.com", and an empty field gives an empty string
						// rather than null.
						String domain = ((EditText) view.findViewById(R.id.editText_domain)).getText().toString().trim();
						String path = ((EditText) view.findViewById(R.id.editText_path)).getText().toString().trim();
						addNewServer(domain, path);
					}
				})
				.setNegativeButton(R.string.prompt_cancel, null)
				.create();
	}

	private void addNewServer(String domain, String path) {
		Bundle bundle = getArguments();
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DOMAIN, domain);
		intent.putExtra(EXTRA_PATH, path);
		// The position is echoed unchanged from the arguments, and the dialog itself never uses
		// it.
		intent.putExtra(EXTRA_POSITION, bundle.getInt(EXTRA_POSITION));
		// The result goes straight to the target fragment's onActivityResult, not through the
		// activity, and the code is always RESULT_OK because only the OK button reaches here.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}
}
