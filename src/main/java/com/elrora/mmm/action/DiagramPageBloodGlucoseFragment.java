/*
 * Provides the blood glucose charts, one page per blood glucose measurement type. When the class
 * loads, the static block reads the types once from PatientDBHelper. NUM_PAGES becomes the list
 * size, and each entry's tag name is mapped to a MeasurementType in the same order. createFragment
 * stores the page position in the fragment's arguments. getMeasurementType reads that position
 * back through getFragmentIndex and uses it to pick the matching type.
 */
package com.elrora.mmm.action;

import android.os.Bundle;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;

import java.util.ArrayList;
import java.util.List;

public class DiagramPageBloodGlucoseFragment extends DiagramPageSimpleMeasurementFragment {
    public static final int NUM_PAGES;
    private static final List<MeasurementType> MEASUREMENT_TYPES;

    static {
        List<NameDataHolder> measurementTypes = PatientDBHelper.selectBloodGlucoseTypes();
        MEASUREMENT_TYPES = new ArrayList<MeasurementType>(measurementTypes.size());
        NUM_PAGES = measurementTypes.size();

        for (NameDataHolder nameDataHolder : measurementTypes) {
            MEASUREMENT_TYPES.add(MeasurementType.getTypeByTagName(nameDataHolder.tagName));
        }
    }

    public static DiagramPageBloodGlucoseFragment createFragment(int index) {
        DiagramPageBloodGlucoseFragment fragment = new DiagramPageBloodGlucoseFragment();

        Bundle args = new Bundle();
        // Kept in the arguments Bundle, which Android preserves when the fragment is recreated.
        args.putInt("com.elrora.mmm.action.DiagramPageFragment.FRAGMENT_INDEX_KEY", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected MeasurementType getMeasurementType() {
        // The index must be below NUM_PAGES; the pager stays in that range because its count comes
        // from NUM_PAGES.
        return MEASUREMENT_TYPES.get(getFragmentIndex());
    }

    @Override
    protected int getInfoTitleResourceId() {
        return R.string.diagram_page_blood_glucose_info_title;
    }

    @Override
    protected int getInfoTextResourceId() {
        return R.string.diagram_page_blood_glucose_info_text;
    }
}
