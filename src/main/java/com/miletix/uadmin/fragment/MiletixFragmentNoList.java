/*
 * Base fragment for a screen fed by one loader whose result carries either data or an exception.
 * Subclasses supply the loader arguments through createArgsLoader and receive successful data
 * through onLoadFinished2. Because onLoadFinished is final, every result passes through the
 * exception handling first. A failure either ends the session, closes the activity or propagates.
 * refresh restarts the loader with forced-refresh arguments and shows the activity's indeterminate
 * progress indicator.
 */
package com.miletix.uadmin.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.miletix.uadmin.Extra;
import com.miletix.uadmin.R;
import com.miletix.uadmin.exception.ExpiredSessionException;
import com.miletix.uadmin.exception.NetworkException;
import com.miletix.uadmin.helper.LogoutHelper;
import com.miletix.uadmin.task.MyLoader;

public abstract class MiletixFragmentNoList<T> extends Fragment
        implements LoaderManager.LoaderCallbacks<MyLoader.LoaderData<T>>, Extra {
    protected abstract Bundle createArgsLoader(boolean forceRefresh);

    public abstract void onLoadFinished2(Loader<MyLoader.LoaderData<T>> loader, T data);

    @Override
    public final void onLoadFinished(Loader<MyLoader.LoaderData<T>> loader,
                                     MyLoader.LoaderData<T> data) {
        // A non-null exception takes priority, so the subclass never receives data.data from a
        // failed load.
        if (data.exception != null) {
            try {
                // Rethrowing lets the catch clauses below dispatch on the exception's type,
                // checked top to bottom.
                throw data.exception;
            } catch (ExpiredSessionException esse) {
                Toast.makeText(getActivity(), R.string.error_expired_session, Toast.LENGTH_LONG)
                        .show();

                // An expired session logs the user out after the message is shown.
                LogoutHelper.logout(getActivity());
            } catch (NetworkException ne) {
                Toast.makeText(getActivity(), ne.getMessage(), Toast.LENGTH_LONG).show();

                // On a network failure the hosting activity is closed once its message is shown.
                getActivity().finish();
            } catch (RuntimeException rte) {
                throw rte;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            onLoadFinished2(loader, data.data);
        }
    }

    protected void refresh() {
        // restartLoader drops any existing loader with id 0 and starts a new one, so a cached
        // result is not reused.
        getLoaderManager().restartLoader(0, createArgsLoader(true), this);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onLoaderReset(Loader<MyLoader.LoaderData<T>> loader) {
    }
}
