/*
 * Base for the diagram page fragments. It reads the page index from the arguments, inflates the
 * subclass layout and finds its progress indicator. On each start it decides whether the current
 * role lacks the Trends feature and then calls updatePage. Subclasses supply the layout, indicator
 * id, loader and updatePage, and run loaders through startDataLoader. startDataLoader keeps at
 * most one loader per fragment and shows the indicator until dataLoaderDone or a cancel hides it.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.action.dialog.InfoBoxDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a fragment displayed on the diagram page.
 *
 * All fragments has a parent activity which implements
 * {@link com.elrora.mmm.listener.IDialogPageFragmentManager}.
 *
 * S = Input data type to data loader
 * T = Result type of data loader
 */
public abstract class DiagramPageFragment<S,T>
        extends Fragment
        implements DataLoader.DataLoaderListener<T> {

    protected static final String FRAGMENT_INDEX_KEY = "com.elrora.mmm.action.DiagramPageFragment.FRAGMENT_INDEX_KEY";
    private static final Logger LOG = LoggerFactory.getLogger(DiagramPageFragment.class);

    private View progressIndicator;
    private int fragmentIndex;
    private boolean restrictedUser;

    /**
     * The loader that is running, or null; startDataLoader replaces it and cancelDataLoader clears
     * it.
     */
    private DataLoader<S, T> dataLoader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments must be non-null, as the subclasses' createFragment ensures; a missing key
        // reads back as index 0.
        super.onCreate(savedInstanceState);

        // Fetch arguments from bundle and set initial values
        this.fragmentIndex = getArguments().getInt(FRAGMENT_INDEX_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, since the framework adds the returned view itself.
        ViewGroup view = (ViewGroup) inflater.inflate(getLayoutResourceId(), container, /*attachToRoot*/false);

        this.progressIndicator = view.findViewById(getProgressIndicatorResourceId());

        return view;
    }

    // Update the page on start
    @Override
    public void onStart() {
        // A user is restricted when the current role is not authorized for Trends. This is
        // computed before updatePage, so the loader input and the info clicks see the value for
        // this start.
        this.restrictedUser = !FeatureRoleMatrix
                .getInstance()
                .isAuthorized(
                        SystemFeature.Trends,
                        MMMApplication
                                .getConfiguration()
                                .getCurrentRole(getActivity()));
        updatePage();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        LOG.trace("Destroying fragment.");
        // Cancels any running loader as the fragment goes away; cancelDataLoader also hides the
        // indicator.
        cancelDataLoader();
        super.onDestroy();
    }

    @Override
    public void dataLoaderDone() {
        hideProgressIndicator();
    }

    // Getters

    public final int getFragmentIndex() {
        return fragmentIndex;
    }

    // Protected methods

    protected final boolean getRestrictedUser() {
        return restrictedUser;
    }

    /**
     * Returns the loader's cancel result, or false when none is running; either way the reference
     * is dropped and the indicator hidden.
     */
    protected final boolean cancelDataLoader() {
        LOG.debug("Cancelling data loader.");
        boolean cancelled = false;
        if (this.dataLoader != null) {
            cancelled = this.dataLoader.cancel(true);
            this.dataLoader = null;
        } else {
            LOG.debug("Data loader is null.");
        }
        this.hideProgressIndicator();
        return cancelled;
    }

    /**
     * Cancels the previous loader first, so only the newest request runs; a fresh loader object is
     * made for each call.
     */
    protected final void startDataLoader(S ... inputData) {
        cancelDataLoader();
        this.dataLoader = getDataLoader(this.progressIndicator);
        this.dataLoader.execute(inputData);
        // The indicator is shown after execute, and dataLoaderDone hides it again.
        showProgressIndicator();
    }

    protected void hideProgressIndicator() {
        // The null check covers calls made before onCreateView and layouts that have no view with
        // the indicator id.
        if (this.progressIndicator != null) {
            this.progressIndicator.setVisibility(View.GONE);
        }
    }

    protected void showProgressIndicator() {
        if (this.progressIndicator != null) {
            this.progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    protected final void showInfo(int infoTitle, int info) {
        // Shows the info dialog with no tag through this fragment's fragment manager.
        InfoBoxDialogFragment.getInstance(infoTitle, info).show(getFragmentManager(), null);
    }

    // Abstract methods

    protected abstract DataLoader<S,T> getDataLoader(View progressIndicator);

    protected abstract int getLayoutResourceId();

    protected abstract int getProgressIndicatorResourceId();

    protected abstract void updatePage();
}
