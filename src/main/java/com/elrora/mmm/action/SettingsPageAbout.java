/*
 * Fills the About settings page from configuration and the patient database. The clinical study
 * configuration shows the patient MRN and a clinical-study CE text, and hides the about-us
 * section; other configurations do the reverse. The version line comes from the package manager,
 * with a debug marker when set. The food source text depends on the country database stored in
 * settings.
 */
package com.elrora.mmm.action;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsPageAbout extends SubLevelPage {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsPageAbout.class);

    @Override
    protected void loadViews(Bundle savedInstanceState) {
        super.loadViews(savedInstanceState);

        setContentView(R.layout.settings_page_about);

        // Computed once and reused for the visibility rules, the header text, the CE text and the
        // MRN lookup.
        boolean isClinicalStudyConfig = MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy);

        TextView versionVal = (TextView) findViewById(R.id.about_version_val);
        TextView mrnVal = (TextView) findViewById(R.id.about_mrn_val);
        TextView foodDbVal = (TextView) findViewById(R.id.about_food_source_val);
        TextView ceVal = (TextView) findViewById(R.id.about_ce_mark_label);
        TextView aboutUsHeader = (TextView) findViewById(R.id.settings_about_us_header);

        // The MRN value and its row appear only for the clinical study, and the about-us block
        // only for other configurations.
        mrnVal.setVisibility(isClinicalStudyConfig ? View.VISIBLE : View.GONE);
        findViewById(R.id.about_mrn).setVisibility(isClinicalStudyConfig ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_about_us).setVisibility(isClinicalStudyConfig ? View.GONE : View.VISIBLE);

        if(isClinicalStudyConfig) {
            aboutUsHeader.setText(R.string.app_name); 
        }
        // Shows the package versionName, with " (Debug)" appended in a debug configuration. It
        // shows an empty string if the name cannot be read.
        versionVal.setText(getAppVersion() + (MMMApplication.getConfiguration().isDebug() ? " (Debug)" : ""));
        ceVal.setText(isClinicalStudyConfig ? R.string.about_ce_mark_clinical_study_text : R.string.about_ce_mark_text);
        
        PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
        if(isClinicalStudyConfig) {
            mrnVal.setText(db.getPatientMrn());
        }
        
        // The stored setting is cast to int and mapped back to the enum. Poland gets the Polish
        // source text; any other country gets two source texts on separate lines.
        CountryDatabaseSelection countryDatabaseSelection = CountryDatabaseSelection.getFirstKey((int)db.selectSetting(SettingType.CountryDatabaseSelection));
        if(countryDatabaseSelection.equals(CountryDatabaseSelection.Poland)) {
            foodDbVal.setText(R.string.about_food_source_polish_val);
        } else {
            foodDbVal.setText(getText(R.string.about_food_source_lmv_val) + "\n" + getText(R.string.about_food_source_cof_ids_val));
        }

        getActionBar().setTitle(R.string.about_page_title);
    }

    private String getAppVersion() {
        String version = "";

        try {
            // Flags 0 asks for the basic package info. A lookup failure is logged and the empty
            // default is returned.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("Unable to get version name.", e);
        }

        return version;
    }
}
