/*
 * Provides the blood pressure charts, one page per blood pressure measurement type. The static
 * block runs once when the class loads: it queries the types from PatientDBHelper, sets NUM_PAGES
 * to their count and maps each tag name to a MeasurementType in the same order. Pages are created
 * with their position in the arguments. getMeasurementType uses that position to pick the type for
 * the chart.
 */
package com.elrora.mmm.action;

import android.os.Bundle;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.mmm.R;

import java.util.ArrayList;
import java.util.List;

public class DiagramPageBloodPressureFragment extends DiagramPageSimpleMeasurementFragment {
    private static final List<MeasurementType> MEASUREMENT_TYPES;
    public static final int NUM_PAGES;

    static {
        List<NameDataHolder> measurementTypes = PatientDBHelper.selectBloodPressureTypes();
        MEASUREMENT_TYPES = new ArrayList<MeasurementType>(measurementTypes.size());
        NUM_PAGES = measurementTypes.size();

        for (NameDataHolder nameDataHolder : measurementTypes) {
            MEASUREMENT_TYPES.add(MeasurementType.getTypeByTagName(nameDataHolder.tagName));
        }
    }

    public static DiagramPageBloodPressureFragment createFragment(int index) {
        DiagramPageBloodPressureFragment fragment = new DiagramPageBloodPressureFragment();

        Bundle args = new Bundle();
        // Stored in the arguments so that getFragmentIndex can read the position after the
        // fragment is recreated.
        args.putInt("com.elrora.mmm.action.DiagramPageFragment.FRAGMENT_INDEX_KEY", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected MeasurementType getMeasurementType() {
        // Position n shows the n-th type returned by selectBloodPressureTypes.
        return MEASUREMENT_TYPES.get(getFragmentIndex());
    }

    @Override
    protected int getInfoTitleResourceId() {
        return R.string.diagram_page_blood_pressure_info_title;
    }

    @Override
    protected int getInfoTextResourceId() {
        return R.string.diagram_page_blood_pressure_info_text;
    }
}
