/*
 * Builds a trends screen with six sections, one per Type (weight, food, exercise, blood pressure,
 * blood glucose, insulin). Each section has a header and a ViewPager of chart fragments. loadViews
 * first works out whether the current role may use the trends feature, then runs one init method
 * per section. Each init method fills in the header, shows lock banners for restricted users, and
 * wires a DiagramFragmentPagerAdapter to its pager. The adapters call back into this page through
 * IDialogPageFragmentManager: createFragment builds the fragment for a position and
 * getNumFragments gives the page count from NUM_FRAGMENTS. The holders stored per Type let the
 * setSubText methods reach a section's text views later.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.IDialogPageFragmentManager;
import com.elrora.mmm.widget.PageIndicator;
import com.elrora.mmm.widget.TextView;
import com.elrora.mmm.widget.ViewPager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DiagramPage extends SubLevelPage implements IDialogPageFragmentManager {
    /**
     * Day count put into the food, exercise, blood glucose, blood pressure and insulin headers
     * through Utils.formatInteger.
     */
    public static final int DAYS_TO_LOAD = 30;

    public enum Type {Weight, Food, Exercise, BloodPressure, BloodGlucose, Insulin}

    /**
     * Pages per section type. Reading each fragment class's NUM_PAGES runs that class's static
     * initializer, so the blood glucose and blood pressure type lists are fetched from
     * PatientDBHelper when this class loads. All six Type values get an entry, so unboxing the
     * Integer in getNumFragments and initPageIndicator never meets null.
     */
    private static final Map<Type, Integer> NUM_FRAGMENTS;

    static {
        NUM_FRAGMENTS = new HashMap<Type, Integer>();
        NUM_FRAGMENTS.put(Type.Weight, DiagramPageWeightFragment.NUM_PAGES);
        NUM_FRAGMENTS.put(Type.Food, DiagramPageFoodFragment.NUM_PAGES);
        NUM_FRAGMENTS.put(Type.Exercise, DiagramPageExerciseFragment.NUM_PAGES);
        NUM_FRAGMENTS.put(Type.BloodGlucose, DiagramPageBloodGlucoseFragment.NUM_PAGES);
        NUM_FRAGMENTS.put(Type.BloodPressure, DiagramPageBloodPressureFragment.NUM_PAGES);
        NUM_FRAGMENTS.put(Type.Insulin, DiagramPageInsulinFragment.NUM_PAGES);
    }

    /**
     * One holder per Type, filled by loadViews; the setSubText methods look sections up here.
     */
    private Map<Type, DiagramPageFragmentHolder> fragmentHolders = new HashMap<Type, DiagramPageFragmentHolder>();

    /**
     * True when the current role is not authorized for the trends feature.
     */
    private boolean restrictedUser = false;

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);

        setContentView(R.layout.diagram_page);
        getActionBar().setTitle(R.string.diagram_page_title);
        getActionBar().setSubtitle(Utils.formatDate("dd MMM", Calendar.getInstance().getTime()));

        // Must be set before the init calls below: they read it to show the banners and, through
        // initPager, to lock paging.
        restrictedUser = !FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Trends, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()));

        fragmentHolders.put(Type.Weight, initWeight());
        fragmentHolders.put(Type.Food, initFood());
        fragmentHolders.put(Type.Exercise, initExercise());
        fragmentHolders.put(Type.BloodGlucose, initBloodGlucose());
        fragmentHolders.put(Type.BloodPressure, initBloodPressure());
        fragmentHolders.put(Type.Insulin, initInsulin());

        // Restricted users also get the learn-more views and a button that opens UpgradePage.
        if (restrictedUser) {
            findViewById(R.id.diagram_page_triabetes_plus_learn_more).setVisibility(View.VISIBLE);
            findViewById(R.id.diagram_page_triabetes_plus_learn_more_top).setVisibility(View.VISIBLE);

            View claimTriabetesPlusButton = findViewById(R.id.diagram_page_triabetes_plus_learn_more_button);
            claimTriabetesPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent upgradePageIntent = new Intent(DiagramPage.this, UpgradePage.class);
                    // Passes this page's current date on to UpgradePage as an extra.
                    upgradePageIntent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
                    startActivity(upgradePageIntent);
                }
            });
        }
    }

    /**
     * Called by a section's pager adapter whenever a position needs a fragment. For example, Food
     * at position 1 returns DiagramPageFoodFragment.createFragment(1). Every Type has a case, so
     * the null default is reached only if the enum gains a value that has no case here.
     */
    @Override
    public Fragment createFragment(int index, Type type) {
        DiagramPageFragment result;

        switch (type) {
            case Weight:
                result = DiagramPageWeightFragment.createFragment(index);
                break;
            case Food:
                result = DiagramPageFoodFragment.createFragment(index);
                break;
            case Exercise:
                result = DiagramPageExerciseFragment.createFragment(index);
                break;
            case BloodPressure:
                result = DiagramPageBloodPressureFragment.createFragment(index);
                break;
            case BloodGlucose:
                result = DiagramPageBloodGlucoseFragment.createFragment(index);
                break;
            case Insulin:
                result = DiagramPageInsulinFragment.createFragment(index);
                break;
            default:
                result = null;
        }

        return result;
    }

    @Override
    public int getNumFragments(Type type) {
        // Used by the adapters' getCount, so a pager's size is the fragment class's NUM_PAGES.
        return NUM_FRAGMENTS.get(type);
    }

    /**
     * Only Weight, Food and Exercise holders have text views. The other types store null, so these
     * setters must not be called for them. Weight and Food hide their top and middle rows, so only
     * setSubTextBottom shows there.
     */
    public void setSubTextTop(Type type, String text) {
        fragmentHolders.get(type).topSubText.setText(text);
    }

    public void setSubTextMiddle(Type type, String text) {
        fragmentHolders.get(type).middleSubText.setText(text);
    }

    public void setSubTextBottom(Type type, String text) {
        fragmentHolders.get(type).bottomSubText.setText(text);
    }

    /**
     * The weight section has only the bottom text row and no page indicator, so its pager gets
     * null for the indicator.
     */
    private DiagramPageFragmentHolder initWeight() {
        View weightHeader = findViewById(R.id.diagram_page_section_weight_header);
        View weightText = findViewById(R.id.diagram_page_section_weight_text);

        weightText.findViewById(R.id.diagram_page_section_text_top_sub_text).setVisibility(View.GONE);
        weightText.findViewById(R.id.diagram_page_section_text_middle_sub_text).setVisibility(View.GONE);
        ((TextView) weightText.findViewById(R.id.diagram_page_section_text_bottom_sub_text_title)).setText(R.string.diagram_page_weight_section_sub_text_title);

        ((ImageView) weightHeader.findViewById(R.id.diagram_page_section_header_icon)).setImageResource(R.drawable.general_symbol_list_weight);
        ((TextView) weightHeader.findViewById(R.id.diagram_page_section_header_text)).setText(R.string.diagram_page_weight_section_header);

        // Each section gets its own adapter; the Type it carries decides which fragment class
        // createFragment builds.
        FragmentStatePagerAdapter pagerAdapter = new DiagramFragmentPagerAdapter(getFragmentManager(), this, Type.Weight);

        return new DiagramPageFragmentHolder(
                Type.Weight,
                initPager(Type.Weight, R.id.diagram_page_section_weight_diagrams_pager, pagerAdapter, null),
                pagerAdapter,
                null,
                (TextView) weightText.findViewById(R.id.diagram_page_section_text_top_sub_text_text),
                (TextView) weightText.findViewById(R.id.diagram_page_section_text_middle_sub_text_text),
                (TextView) weightText.findViewById(R.id.diagram_page_section_text_bottom_sub_text_text)
        );
    }

    private DiagramPageFragmentHolder initFood() {
        View foodHeader = findViewById(R.id.diagram_page_section_food_header);
        View foodText = findViewById(R.id.diagram_page_section_food_text);

        foodText.findViewById(R.id.diagram_page_section_text_top_sub_text).setVisibility(View.GONE);
        foodText.findViewById(R.id.diagram_page_section_text_middle_sub_text).setVisibility(View.GONE);
        ((TextView) foodText.findViewById(R.id.diagram_page_section_text_bottom_sub_text_title)).setText(R.string.diagram_page_food_section_sub_text_title);

        ((ImageView) foodHeader.findViewById(R.id.diagram_page_section_header_icon)).setImageResource(R.drawable.general_symbol_list_food);
        ((TextView) foodHeader.findViewById(R.id.diagram_page_section_header_text)).setText(TextUtils.expandTemplate(getText(R.string.diagram_page_food_section_header),
                Utils.formatInteger(DiagramPage.DAYS_TO_LOAD)));

        // The indicator is built before the pager because initPager registers it as the pager's
        // page-change listener.
        PageIndicator pageIndicator = initPageIndicator(Type.Food, R.id.diagram_page_section_food_diagrams_indicator);
        FragmentStatePagerAdapter pagerAdapter = new DiagramFragmentPagerAdapter(getFragmentManager(), this, Type.Food);

        // Shows the lock banner over the section for restricted users; the same pattern repeats in
        // the exercise, glucose, pressure and insulin sections.
        if (restrictedUser) {
            findViewById(R.id.diagram_page_section_food_triabetes_plus_banner_background).setVisibility(View.VISIBLE);
            findViewById(R.id.diagram_page_section_food_triabetes_plus_banner).setVisibility(View.VISIBLE);
        }

        return new DiagramPageFragmentHolder(
                Type.Food,
                initPager(Type.Food, R.id.diagram_page_section_food_diagrams_pager, pagerAdapter, pageIndicator),
                pagerAdapter,
                pageIndicator,
                (TextView) foodText.findViewById(R.id.diagram_page_section_text_top_sub_text_text),
                (TextView) foodText.findViewById(R.id.diagram_page_section_text_middle_sub_text_text),
                (TextView) foodText.findViewById(R.id.diagram_page_section_text_bottom_sub_text_text)
        );
    }

    /**
     * Exercise is the only section that keeps all three text rows and sets a title on each.
     */
    private DiagramPageFragmentHolder initExercise() {
        View exerciseHeader = findViewById(R.id.diagram_page_section_exercise_header);
        View exerciseText = findViewById(R.id.diagram_page_section_exercise_text);

        ((TextView) exerciseText.findViewById(R.id.diagram_page_section_text_top_sub_text_title)).setText(R.string.diagram_page_exercise_section_sub_text_top_title);
        ((TextView) exerciseText.findViewById(R.id.diagram_page_section_text_middle_sub_text_title)).setText(R.string.diagram_page_exercise_section_sub_text_middle_title);
        ((TextView) exerciseText.findViewById(R.id.diagram_page_section_text_bottom_sub_text_title)).setText(R.string.diagram_page_exercise_section_sub_text_bottom_title);

        ((ImageView) exerciseHeader.findViewById(R.id.diagram_page_section_header_icon)).setImageResource(R.drawable.general_symbol_list_exercise);
        ((TextView) exerciseHeader.findViewById(R.id.diagram_page_section_header_text)).setText(TextUtils.expandTemplate(getText(R.string.diagram_page_exercise_section_header),
                Utils.formatInteger(DiagramPage.DAYS_TO_LOAD)));

        PageIndicator pageIndicator = initPageIndicator(Type.Exercise, R.id.diagram_page_section_exercise_diagrams_indicator);
        FragmentStatePagerAdapter pagerAdapter = new DiagramFragmentPagerAdapter(getFragmentManager(), this, Type.Exercise);

        if (restrictedUser) {
            findViewById(R.id.diagram_page_section_exercise_triabetes_plus_banner_background).setVisibility(View.VISIBLE);
            findViewById(R.id.diagram_page_section_exercise_triabetes_plus_banner).setVisibility(View.VISIBLE);
        }

        return new DiagramPageFragmentHolder(
                Type.Exercise,
                initPager(Type.Exercise, R.id.diagram_page_section_exercise_diagrams_pager, pagerAdapter, pageIndicator),
                pagerAdapter,
                pageIndicator,
                (TextView) exerciseText.findViewById(R.id.diagram_page_section_text_top_sub_text_text),
                (TextView) exerciseText.findViewById(R.id.diagram_page_section_text_middle_sub_text_text),
                (TextView) exerciseText.findViewById(R.id.diagram_page_section_text_bottom_sub_text_text)
        );
    }

    /**
     * Blood glucose and blood pressure have a header, indicator and pager but no text rows, so
     * their holders carry null sub-text views.
     */
    private DiagramPageFragmentHolder initBloodGlucose() {
        View bgHeader = findViewById(R.id.diagram_page_section_blood_glucose_header);

        ((ImageView) bgHeader.findViewById(R.id.diagram_page_section_header_icon)).setImageResource(R.drawable.general_symbol_list_bg);
        ((TextView) bgHeader.findViewById(R.id.diagram_page_section_header_text)).setText(TextUtils.expandTemplate(getText(R.string.diagram_page_blood_glucose_section_header),
                Utils.formatInteger(DiagramPage.DAYS_TO_LOAD)));

        PageIndicator pageIndicator = initPageIndicator(Type.BloodGlucose, R.id.diagram_page_section_blood_glucose_diagrams_indicator);
        FragmentStatePagerAdapter pagerAdapter = new DiagramFragmentPagerAdapter(getFragmentManager(), this, Type.BloodGlucose);

        if (restrictedUser) {
            findViewById(R.id.diagram_page_section_blood_glucose_triabetes_plus_banner_background).setVisibility(View.VISIBLE);
            findViewById(R.id.diagram_page_section_blood_glucose_triabetes_plus_banner).setVisibility(View.VISIBLE);
        }

        return new DiagramPageFragmentHolder(
                Type.BloodGlucose,
                initPager(Type.BloodGlucose, R.id.diagram_page_section_blood_glucose_diagrams_pager, pagerAdapter, pageIndicator),
                pagerAdapter,
                pageIndicator,
                null,
                null,
                null
        );
    }

    private DiagramPageFragmentHolder initBloodPressure() {
        View bpHeader = findViewById(R.id.diagram_page_section_blood_pressure_header);

        ((ImageView) bpHeader.findViewById(R.id.diagram_page_section_header_icon)).setImageResource(R.drawable.general_symbol_list_bp);
        ((TextView) bpHeader.findViewById(R.id.diagram_page_section_header_text)).setText(TextUtils.expandTemplate(getText(R.string.diagram_page_blood_pressure_section_header),
                Utils.formatInteger(DiagramPage.DAYS_TO_LOAD)));

        PageIndicator pageIndicator = initPageIndicator(Type.BloodPressure, R.id.diagram_page_section_blood_pressure_diagrams_indicator);
        FragmentStatePagerAdapter pagerAdapter = new DiagramFragmentPagerAdapter(getFragmentManager(), this, Type.BloodPressure);

        if (restrictedUser) {
            findViewById(R.id.diagram_page_section_blood_pressure_triabetes_plus_banner_background).setVisibility(View.VISIBLE);
            findViewById(R.id.diagram_page_section_blood_pressure_triabetes_plus_banner).setVisibility(View.VISIBLE);
        }

        return new DiagramPageFragmentHolder(
                Type.BloodPressure,
                initPager(Type.BloodPressure, R.id.diagram_page_section_blood_pressure_diagrams_pager, pagerAdapter, pageIndicator),
                pagerAdapter,
                pageIndicator,
                null,
                null,
                null
        );
    }

    /**
     * Insulin has neither an indicator nor text rows; only its header, pager and banner are set
     * up.
     */
    private DiagramPageFragmentHolder initInsulin() {
        View insulinHeader = findViewById(R.id.diagram_page_section_insulin_header);

        ((ImageView) insulinHeader.findViewById(R.id.diagram_page_section_header_icon)).setImageResource(R.drawable.general_symbol_list_insulin);
        ((TextView) insulinHeader.findViewById(R.id.diagram_page_section_header_text)).setText(TextUtils.expandTemplate(getText(R.string.diagram_page_insulin_section_header),
                Utils.formatInteger(DiagramPage.DAYS_TO_LOAD)));

        FragmentStatePagerAdapter pagerAdapter = new DiagramFragmentPagerAdapter(getFragmentManager(), this, Type.Insulin);

        if (restrictedUser) {
            findViewById(R.id.diagram_page_section_insulin_triabetes_plus_banner_background).setVisibility(View.VISIBLE);
            findViewById(R.id.diagram_page_section_insulin_triabetes_plus_banner).setVisibility(View.VISIBLE);
        }

        return new DiagramPageFragmentHolder(
                Type.Insulin,
                initPager(Type.Insulin, R.id.diagram_page_section_insulin_diagrams_pager, pagerAdapter, null),
                pagerAdapter,
                null,
                null,
                null,
                null
        );
    }

    private PageIndicator initPageIndicator(Type type, int id) {
        PageIndicator pageIndicator = (PageIndicator) findViewById(id);
        // The dot count matches the adapter's getCount for the same Type. Both start at page 0.
        pageIndicator.setPageCount(NUM_FRAGMENTS.get(type));
        pageIndicator.setCurrentpage(0);

        return pageIndicator;
    }

    private ViewPager initPager(Type type, int id, PagerAdapter pagerAdapter, PageIndicator pageIndicator) {
        ViewPager viewPager = (ViewPager) findViewById(id);
        viewPager.setAdapter(pagerAdapter);
        // The indicator follows swipes; Weight and Insulin pass null here.
        viewPager.setOnPageChangeListener(pageIndicator);
        // Each pager starts on its first page, which is the only one restricted users can reach
        // because paging is turned off below.
        viewPager.setCurrentItem(0);

        viewPager.setPagingEnabled(!restrictedUser);

        return viewPager;
    }

    /**
     * Asks the page for its fragments through the interface instead of building them itself. The
     * pager calls getItem(position) for a page it needs and getCount for the range, for example
     * positions 0 to NUM_PAGES - 1 for its Type.
     */
    private class DiagramFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private final IDialogPageFragmentManager fragmentCreator;
        private final Type fragmentType;

        public DiagramFragmentPagerAdapter(FragmentManager fragmentManager, IDialogPageFragmentManager fragmentCreator, Type fragmentType) {
            super(fragmentManager);
            this.fragmentCreator = fragmentCreator;
            this.fragmentType = fragmentType;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentCreator.createFragment(position, fragmentType);
        }

        @Override
        public int getCount() {
            return fragmentCreator.getNumFragments(fragmentType);
        }
    }

    /**
     * Keeps a section's views and adapter together under its Type. The three TextViews are null
     * for sections that have no text rows.
     */
    private class DiagramPageFragmentHolder {
        public final Type type;
        public final ViewPager viewPager;
        public final PagerAdapter pagerAdapter;
        public final PageIndicator pageIndicator;
        public final TextView topSubText;
        public final TextView middleSubText;
        public final TextView bottomSubText;

        private DiagramPageFragmentHolder(Type type, ViewPager viewPager, PagerAdapter pagerAdapter, PageIndicator pageIndicator, TextView topSubText, TextView middleSubText, TextView bottomSubText) {
            this.type = type;
            this.viewPager = viewPager;
            this.pagerAdapter = pagerAdapter;
            this.pageIndicator = pageIndicator;
            this.topSubText = topSubText;
            this.middleSubText = middleSubText;
            this.bottomSubText = bottomSubText;
        }
    }
}
