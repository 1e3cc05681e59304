/*
 * Reference-counts requests for a blocking indeterminate progress dialog, so nested start/end
 * pairs share a single dialog. The first start posts creation of a ProgressDialogFragment to the
 * main thread, and the last end posts its dismissal. On attach, the fragment registers through the
 * host activity's ProgressHelperInterface, and on dismiss it unregisters. That registration is how
 * the helper learns which dialog to dismiss. The counting methods are synchronized and the UI work
 * is posted, so calls can come from any thread.
 */
package com.inqbarna.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

public final class ProgressHolderHelper {

    private DialogFragment mDialog = null;
    /**
     * Number of starts not yet matched by an end; the dialog should be up while it is above zero.
     */
    private int mCounter = 0;
    /**
     * Bound to the main looper, so fragment transactions and dismissals run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public synchronized void startShowingIndeterminate(final FragmentManager manager, final int dialogStyleResId) {

        // Only the 0 to 1 transition creates a dialog. For example, start, start, end leaves the
        // count at 1 and the dialog showing.
        if ( mCounter == 0 ) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    ProgressDialogFragment dialog = new ProgressDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt(ProgressDialogFragment.DIALOG_STYLE_ARG, dialogStyleResId);
                    dialog.setArguments(args);
                    manager.beginTransaction()
                        .add(dialog, "progress.dialog.fragment.helper")
                        .commitNowAllowingStateLoss(); // attached before an end posted after it can dismiss it
                }
            });
        }
        ++mCounter;
    }

    public synchronized void endShowingIndeterminate() {

        // An end at zero is ignored, so the count never goes negative.
        if ( mCounter > 0 ) {
            mCounter--;

            if ( mCounter == 0 ) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // mDialog is set only once a fragment has registered through the activity;
                        // with none registered, nothing is dismissed.
                        if (mDialog != null) {
                            mDialog.dismissAllowingStateLoss();
                        }
                    }
                });
            }
        }

    }
    
    public synchronized int getCurrentCount() {
        return mCounter;
    }

    /**
     * A newly attached dialog dismisses and replaces any previous one, so one stays visible.
     */
    public synchronized void attachProgressDialogFragment(DialogFragment df) {

        if ( mDialog != null ) {
            mDialog.dismissAllowingStateLoss();
        }
        mDialog = df;
    }

    public synchronized void detachProgressDialogFragment(DialogFragment df) {
        // The field is cleared only for the same instance, so a late dismiss of an old fragment
        // does not drop the current one.
        if ( df == mDialog ) {
            mDialog = null;
        }
    }
    
    /**
     * General fragment to show that the app is still working.
     *
     */
    public static class ProgressDialogFragment extends DialogFragment {

        public static final String DIALOG_STYLE_ARG = "arg.dialog.style";

        private ProgressHelperInterface mActivity = null;
        private int style = 0;

        /**
         * Default constructor
         */
        public ProgressDialogFragment() {
            // Not cancelable by the user; it goes away only through a dismissal.
            setCancelable(false);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Registers only when the host implements ProgressHelperInterface; this is the path by
            // which the helper's mDialog gets set.
            if ( activity instanceof ProgressHelperInterface ) {
                mActivity = (ProgressHelperInterface) activity;
                mActivity.attachProgressDialogFragment(this);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A style of 0, the default when the argument is absent, selects the default dialog
            // theme.
            style = getArguments().getInt(DIALOG_STYLE_ARG, 0);
            Dialog dialog;
            if ( style == 0 ) {
                dialog = new Dialog(getActivity());
            } else {
                dialog = new Dialog(getActivity(), style);
            }
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // The dialog's only content is a wrap-sized ProgressBar.
            dialog.addContentView(new ProgressBar(getActivity()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if ( mActivity != null ) {
                mActivity.detachProgressDialogFragment(this);
            }
        }

    }
    
    
    /**
     * Interface to implement for activities using {@link ProgressHolderHelper}
     *
     */
    public static interface ProgressHelperInterface {

        /**
         * The activity side implements these hooks; the fragment calls the attach and detach pair
         * on attach and on dismiss.
         */
        public void attachProgressDialogFragment(DialogFragment df);
        public void detachProgressDialogFragment(DialogFragment df);
        public void startShowingIndeterminate();
        public void endShowingIndeterminate();
    }
    
    
}
