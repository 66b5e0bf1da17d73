/*
 * Builds and binds an expandable settings list of personal details, units and subscription rows,
 * all drawn from one SettingsPageDataLoader.LoaderOutputData. The static getInstance reads the
 * role and system configuration, assembles the group headers and a map from group tag to child
 * rows, and hands both to the constructor. Each row carries a tag constant that updateChildRow,
 * isEnabled and getItem(String) compare to decide which widgets show, which rows are clickable and
 * which row to return. The insulin checkbox writes straight back into the shared data object and
 * then notifies the optional listener.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemRoles;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DiabetesType;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.SettingsPageDataLoader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsPagePersonalListAdapter extends HeaderListAdapter<NameDataHolder, SettingsPagePersonalListAdapter.SettingsPersonalListAdapterItem> {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsPagePersonalListAdapter.class);

	/**
	 * Row tags: each child row is identified by one of these strings, and the adapter compares
	 * them with equals to choose per-row widgets and enabled state.
	 */
	public static final String GO_UPGRADE_TAG_NAME = "GO_UPGRADE_TAG_NAME";
	public static final String CURRENT_VERSION_TAG_NAME = "CURRENT_VERSION_TAG_NAME";
	public static final String VALID_DATE_TAG_NAME = "VALID_DATE_TAG_NAME";
	public static final String BIRTH_DATE_TAG_NAME = "BIRTH_DATE_TAG_NAME";
	public static final String INITIAL_WEIGHT_TAG_NAME = "INITIAL_WEIGHT_TAG_NAME";
	public static final String HEIGHT_TAG_NAME = "HEIGHT_TAG_NAME";
	public static final String GENDER_TAG_NAME = "GENDER_TAG_NAME";
	public static final String COUNTRY_TAG_NAME = "COUNTRY_TAG_NAME";
    public static final String DIABETES_TYPE_TAG_NAME = "DIABETES_TYPE_TAG_NAME";
	public static final String REGISTER_INSULIN_TAG_NAME = "REGISTER_INSULIN_TAG_NAME";

    public static final String BLOOD_GLUCOSE_UNIT_TAG_NAME = "BLOOD_GLUCOSE_UNIT_TAG_NAME";
    public static final String WEIGHT_UNIT_TAG_NAME = "WEIGHT_UNIT_TAG_NAME";
	
    /**
     * Group tags name the headers and key the items map; only getInstance uses them, so they stay
     * private.
     */
    private static final String GROUP_PERSONAL_TAG_NAME = "GROUP_PERSONAL_TAG_NAME";
    private static final String GROUP_UNITS_TAG_NAME = "GROUP_UNITS_TAG_NAME";
	private static final String GROUP_UPGRADE_TAG_NAME = "GROUP_UPGRADE_TAG_NAME";


    /**
     * May be null; updateChildRow checks before notifying.
     */
    private final SettingsPagePersonalListAdapterListener settingsPagePersonalListAdapterListener;

    public SettingsPagePersonalListAdapter(Context context, List<NameDataHolder> groups, Map<String, List<SettingsPersonalListAdapterItem>> items, SettingsPagePersonalListAdapterListener settingsPagePersonalListAdapterListener) {
		super(context, groups, items);
        this.settingsPagePersonalListAdapterListener = settingsPagePersonalListAdapterListener;
    }

	/**
	 * Row layout depends on two flags. In the clinical-study configuration only the personal group
	 * is built, with four rows (age, weight, height, gender). Otherwise three groups are built:
	 * the personal group gains country, diabetes type and the insulin checkbox for seven rows, and
	 * the upgrade and units groups are filled. Every row holds the same data instance, so the
	 * checkbox listener edits it in place.
	 */
	public static SettingsPagePersonalListAdapter getInstance(Context context, SettingsPageDataLoader.LoaderOutputData data, SettingsPagePersonalListAdapterListener settingsPagePersonalListAdapterListener) {
		List<NameDataHolder> groups = new ArrayList<NameDataHolder>(2);
		Map<String, List<SettingsPersonalListAdapterItem>> items = new HashMap<String, List<SettingsPersonalListAdapterItem>>();
		
		List<SettingsPersonalListAdapterItem> rows;

        Configuration configuration = MMMApplication.getConfiguration();

		// Only the Patient role counts as unrestricted; every other role, including a null one, is
		// treated as restricted and shown the free version.
		boolean restrictedUser;
		if (SystemRoles.Patient.equals(configuration.getCurrentRole(context))) {
			restrictedUser = false;
		} else {
			restrictedUser = true;
		}
		
		boolean isClinicalStudyConfiguration = configuration.getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy);

		groups.add(new NameDataHolder(context.getString(R.string.signup_personal_info_title), GROUP_PERSONAL_TAG_NAME));

        // Groups are added personal, units, upgrade; each group's rows go into items under the
        // same tag its NameDataHolder carries, so the two must stay in step.
        if (!isClinicalStudyConfiguration) {
		    groups.add(new NameDataHolder(context.getString(R.string.settins_page_units_group_title), GROUP_UNITS_TAG_NAME));
            groups.add(new NameDataHolder(context.getString(R.string.upgrade_page_top_border_title), GROUP_UPGRADE_TAG_NAME));
        }

		rows = new ArrayList<SettingsPersonalListAdapterItem>();

		rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getResources().getString(R.string.signup_personal_info_age_title), getBirthDateString(context, data.birthDate), SettingsPagePersonalListAdapter.BIRTH_DATE_TAG_NAME, data));
		// The weight label embeds the measurement date in yyyy-MM-dd form, while the value uses
		// the unit's decimal count and name.
		rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getResources().getString(R.string.sp_patient_information_weight) + " (" + Utils.formatDate("yyyy-MM-dd", data.initialWeightDate.getTime()) + ")", GetInitialWeightString(data.initialWeight, data.weightUnit), SettingsPagePersonalListAdapter.INITIAL_WEIGHT_TAG_NAME, data));
		rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getResources().getString(R.string.sp_patient_information_height), GetHeightString(data.height, data.heightUnit), SettingsPagePersonalListAdapter.HEIGHT_TAG_NAME, data));
		rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getResources().getString(R.string.sp_patient_information_gender), getGenderString(context, data.isFemale) , SettingsPagePersonalListAdapter.GENDER_TAG_NAME, data));
        if (!isClinicalStudyConfiguration) {
            rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getResources().getString(R.string.signup_personal_info_country_title), getCountryString(context, data.country), SettingsPagePersonalListAdapter.COUNTRY_TAG_NAME, data));
            rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getResources().getString(R.string.signup_personal_info_diabetes_type_title), getDiabetesTypeString(context, data.diabetesType), DIABETES_TYPE_TAG_NAME, data));
            // Uses the boolean constructor, so this row starts checked when data.requiresInsulin
            // is true and has an empty value string.
            rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getString(R.string.settings_page_reguires_insulin_title), data.requiresInsulin, SettingsPagePersonalListAdapter.REGISTER_INSULIN_TAG_NAME, data));
        }
		items.put(GROUP_PERSONAL_TAG_NAME, rows);
		
		if (!isClinicalStudyConfiguration) {
			rows = new ArrayList<SettingsPersonalListAdapterItem>();

			// Restricted users see the free label, patients the plus label.
			rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getString(R.string.upgrade_page_current_version), restrictedUser ? context.getString(R.string.upgrade_page_tiabetes_free) : context.getString(R.string.upgrade_page_tiabetes_plus), SettingsPagePersonalListAdapter.CURRENT_VERSION_TAG_NAME, data));

			// The expiry row exists only for unrestricted users, giving the upgrade group three
			// rows for them and two otherwise.
			if (!restrictedUser) {
				String dateString = "";
				try {
					dateString = Utils.formatShortDate(MMMApplication.getConfiguration().getCurrentRoleExpirationDate(context).getTime(), context);
				} catch (ParseException e1) {
					LOG.error("Unable to get role expiration date.", e1);
				}
				rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getResources().getString(R.string.sp_current_version_expiration_date), dateString, SettingsPagePersonalListAdapter.VALID_DATE_TAG_NAME, data));
			}

			// An action row with no value; updateChildRow shows an arrow instead of value text for
			// it.
			rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getResources().getString(R.string.sp_go_upgrade), "", SettingsPagePersonalListAdapter.GO_UPGRADE_TAG_NAME, data));

			items.put(GROUP_UPGRADE_TAG_NAME, rows);

			rows = new ArrayList<SettingsPersonalListAdapterItem>();

			rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getString(R.string.settins_page_blood_glucose_unit_title), data.bgUnit.getName(), SettingsPagePersonalListAdapter.BLOOD_GLUCOSE_UNIT_TAG_NAME, data));
			rows.add(new SettingsPersonalListAdapterItem(R.layout.settings_page_personal_list_item, context.getString(R.string.settins_page_weight_unit_title), data.weightUnit.getName(), SettingsPagePersonalListAdapter.WEIGHT_UNIT_TAG_NAME, data));
			items.put(GROUP_UNITS_TAG_NAME, rows);
	    }
		return new SettingsPagePersonalListAdapter(context, groups, items, settingsPagePersonalListAdapterListener);
	}
	
	public static String getBirthDateString(Context context, Calendar birthDate) {
		return Utils.formatShortDate(birthDate.getTime(), context);
	}
	
	/**
	 * Joins the value, rounded by Utils.formatValue to the unit's decimal count, with a space and
	 * the unit name.
	 */
	public static String GetInitialWeightString (double initialWeight, UnitDataHolder weightUnit) {
		return (Utils.formatValue(initialWeight, weightUnit.getDecimals()) + " " + weightUnit.getName());        
	}
	
	/**
	 * Same format as the weight string, using the height unit's decimals and name.
	 */
	public static String GetHeightString (double height, UnitDataHolder heightUnit) {
        return (Utils.formatValue(height, heightUnit.getDecimals()) + " " + heightUnit.getName());
        
	}
	
	public static String getGenderString(Context context, boolean isFemale) {
		return isFemale ? context.getResources().getString(R.string.gender_Female) : context.getResources().getString(R.string.gender_male);
	}

	/**
	 * Only Uk maps to the UK label; any other value, including null, falls through to the Sweden
	 * label.
	 */
	public static String getCountryString(Context context, CountryDatabaseSelection country) {
		return context.getResources().getString(country == CountryDatabaseSelection.Uk ? R.string.signup_personal_info_country_database_selection_uk : R.string.signup_personal_info_country_database_selection_sweden);
	}
	
	/**
	 * diabetesType must not be null, since switching on a null enum throws NullPointerException;
	 * an enum value not listed here yields an empty string.
	 */
	public static String getDiabetesTypeString(Context context, DiabetesType diabetesType) {
		switch (diabetesType) {
		case Type1:
			return context.getResources().getString(R.string.signup_personal_info_diabetes_type_type_1);
		case Type2:
			return context.getResources().getString(R.string.signup_personal_info_diabetes_type_type_2);
		case GDM:
			return context.getResources().getString(R.string.signup_personal_info_diabetes_type_gdm);
		case Prediabetes:
			return context.getResources().getString(R.string.signup_personal_info_diabetes_type_prediabetes);
		case Other:
			return context.getResources().getString(R.string.signup_personal_info_diabetes_type_other);
		case NoDiabetes:
			return context.getResources().getString(R.string.signup_personal_info_diabetes_type_none);
        default:
            return "";
		}
	}
	
	/**
	 * Scans every adapter position in order and returns the first child row whose tag matches, or
	 * null if none does. Header positions are skipped, so only child items are cast. Cost is
	 * linear in the number of rows.
	 */
	public SettingsPersonalListAdapterItem getItem(String tagName) {
		final int N = this.getCount();
		for (int i=0; i<N; i++) {
			if (this.getItemViewType(i) == ITEM_TYPE_CHILD) {
				SettingsPersonalListAdapterItem item = (SettingsPersonalListAdapterItem) this.getItem(i);
				if (item != null && item.tagName.equals(tagName)) {
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * One child row: a label, a display value and, for the checkbox row, a checked flag, plus a
	 * reference to the shared loader data that the checkbox writes back into.
	 */
	public static class SettingsPersonalListAdapterItem extends HeaderListAdapter.InputControlsExpandableListAdapterItem
	{
		public String nameString;
		public String valString;
		
		public boolean checked;
		public String tagName;
		public SettingsPageDataLoader.LoaderOutputData data;
		
		public SettingsPersonalListAdapterItem(int ResourceID, String nameString, String valString, String tagName, SettingsPageDataLoader.LoaderOutputData data)
		{
			super(ResourceID);
			this.nameString=nameString;
			this.valString=valString;
			this.tagName=tagName;
			this.checked=false;
			this.data=data;
		}
		
		/**
		 * Checkbox form: valString is empty because the row shows a checkbox instead of value
		 * text.
		 */
		public SettingsPersonalListAdapterItem(int ResourceID, String nameString, boolean isChecked, String tagName, SettingsPageDataLoader.LoaderOutputData data)
		{
			super(ResourceID);
			this.nameString=nameString;
			this.valString="";
			this.tagName=tagName;
			this.checked=isChecked;
			this.data=data;
		}
	}
	
	/**
	 * Caches a child row's widgets; TextView here resolves to the custom class in this package,
	 * not android.widget.TextView.
	 */
	class ViewHolder {
		public final TextView txtName;
		public final TextView txtValue;
		public final CheckBox checkBox;
		public final ImageView imgArrow;
		
		public ViewHolder(TextView txtName, TextView txtValue, CheckBox checkBox, ImageView imgSelectArrow) {
			this.txtName=txtName;
			this.txtValue=txtValue;
			this.checkBox=checkBox;
			this.imgArrow=imgSelectArrow;
		}
	}

	@Override
	protected Object getChildRowViewHolder(View childRow,
			NameDataHolder group, SettingsPersonalListAdapterItem child) {
        // Looks up the four widgets once per inflated row, so updateChildRow can rebind a recycled
        // row without searching again.
        return new ViewHolder(
        		(TextView) childRow.findViewById(R.id.settings_page_list_item_name),
        		(TextView) childRow.findViewById(R.id.settings_page_list_item_value),
        		(CheckBox) childRow.findViewById(R.id.settings_page_list_item_checkbox),
                (ImageView) childRow.findViewById(R.id.settings_page_select_item_image));
	}

	@Override
	protected void updateChildRow(Object viewHolder,
			NameDataHolder group, final SettingsPersonalListAdapterItem child,
			int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        
		// Detach the old listener first. A recycled row still holds the listener bound to its
		// previous child, and setChecked below would otherwise fire it, overwriting that child's
		// checked flag and the shared requiresInsulin value and notifying the listener.
		holder.checkBox.setOnCheckedChangeListener(null);
		
		// Only the insulin row shows a checkbox; the arrow appears only on the go-upgrade row, and
		// the value text is hidden on both of them.
		holder.checkBox.setVisibility(SettingsPagePersonalListAdapter.REGISTER_INSULIN_TAG_NAME.equals(child.tagName) ? View.VISIBLE : View.GONE);
		holder.checkBox.setChecked(child.checked);

		holder.imgArrow.setVisibility(SettingsPagePersonalListAdapter.GO_UPGRADE_TAG_NAME.equals(child.tagName) ? View.VISIBLE : View.GONE);
		holder.txtValue.setVisibility(SettingsPagePersonalListAdapter.GO_UPGRADE_TAG_NAME.equals(child.tagName) || SettingsPagePersonalListAdapter.REGISTER_INSULIN_TAG_NAME.equals(child.tagName) ? View.GONE : View.VISIBLE);

		holder.txtName.setText(child.nameString);
		holder.txtValue.setText(child.valString);
		// The listener captures this call's child, so a toggle updates the row currently bound to
		// this view.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Set the value of the row
				child.checked = isChecked;
				// Mirror the choice into the shared loader data, which every row references,
				// before notifying the listener.
				child.data.requiresInsulin=isChecked;

                if (settingsPagePersonalListAdapterListener != null) {
                    settingsPagePersonalListAdapterListener.onRequiresInsulinCheckedChanged(isChecked);
                }
			}
		});
	}

    /**
     * Receives the new insulin flag after both the row and the shared data have been updated.
     */
    public interface SettingsPagePersonalListAdapterListener {
        void onRequiresInsulinCheckedChanged(boolean isChecked);
    }

	/**
	 * The insulin, current-version and expiry-date rows are not clickable as rows, and the insulin
	 * value changes only through its checkbox. Header positions and all other rows use the base
	 * class rule.
	 */
	@Override
	public boolean isEnabled(int position) {
		int itemViewType = getItemViewType(position);
		if (itemViewType != ITEM_TYPE_GROUP) {
			SettingsPersonalListAdapterItem item = (SettingsPersonalListAdapterItem) getItem(position);
			if (item != null && (SettingsPagePersonalListAdapter.REGISTER_INSULIN_TAG_NAME.equals((item).tagName) || 
					SettingsPagePersonalListAdapter.CURRENT_VERSION_TAG_NAME.equals(item.tagName) || 
					SettingsPagePersonalListAdapter.VALID_DATE_TAG_NAME.equals(item.tagName))) {
				return false;
			}
		}
		return super.isEnabled(position);
	}

}
