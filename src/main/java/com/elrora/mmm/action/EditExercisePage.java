/*
 * Shows one exercise entry in an embedded input fragment. The entry is read from saved state
 * first, otherwise from the intent extras, and both reads cast it to MetsRegimeItemDataHolder. Its
 * name and date, formatted with the pattern "dd MMM", fill the action bar. A new
 * MetsRegimeItemDataHolder built from the entry is handed to both the list adapter and the helper
 * the fragment receives. Only the entry as received is kept in saved state.
 */
package com.elrora.mmm.action;

import android.os.Bundle;

import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.InputDialogFragment;
import com.elrora.mmm.business.MetsRegimeItemDataHolderHelper;
import com.elrora.mmm.widget.MetsRegimeItemDataHolderAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditExercisePage extends SubLevelPage {
    /**
     * Key for the entry, used both in the launching extras and in saved state.
     */
    public static final String METS_ITEM_DATA_DATA_HOLDER_KEY = "com.elrora.mmm.action.EditExercisePage.METS_ITEM_DATA_DATA_HOLDER_KEY";
    private final static Logger LOG = LoggerFactory.getLogger(EditExercisePage.class);
    /**
     * The entry as received. The fragment works on a separate regime item built from it.
     */
    private MetsItemDataDataHolder metsItemDataDataHolder;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);

        LOG.trace("Loading edit exercise page.");
        setContentView(R.layout.edit_exercise_item_page);

        if (savedInstanceState != null) {
            metsItemDataDataHolder = (MetsRegimeItemDataHolder)savedInstanceState.getSerializable(METS_ITEM_DATA_DATA_HOLDER_KEY);
        } else {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                metsItemDataDataHolder = (MetsRegimeItemDataHolder)extras.getSerializable(METS_ITEM_DATA_DATA_HOLDER_KEY);
            }
        }

        getActionBar().setTitle(metsItemDataDataHolder.name);
        getActionBar().setSubtitle(Utils.formatDate("dd MMM", metsItemDataDataHolder.getDate()));

        // This same regime item object is passed to both the adapter and the helper below.
        MetsRegimeItemDataHolder regimeItem = new MetsRegimeItemDataHolder(metsItemDataDataHolder);

        getFragmentManager().beginTransaction().replace(R.id.edit_exercise_item_page_content,
                                                        InputDialogFragment.createInputFragment(MetsRegimeItemDataHolderAdapter.getInstance(getApplicationContext(), regimeItem),
                                                                                                new MetsRegimeItemDataHolderHelper(regimeItem, this))).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the received entry rather than the regime item, so after recreation the regime
        // item is rebuilt from it.
        outState.putSerializable(METS_ITEM_DATA_DATA_HOLDER_KEY, metsItemDataDataHolder);
    }
}
