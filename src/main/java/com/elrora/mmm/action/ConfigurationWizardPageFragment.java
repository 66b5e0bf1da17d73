/*
 * Shows one page of a setup wizard: a welcome page or one of six yes/no question pages, chosen by
 * a page number stored in the fragment arguments together with a Serializable ConfigurationData
 * that carries every answer. create puts both into the argument bundle, and onCreate reads them
 * back. onCreateView inflates the layout for the page and fills it through initFragment. Yes/No
 * clicks write the answer into the ConfigurationData field tied to the page. Back, Next/Done and
 * skip hand control, with the page number and data, to the hosting activity, which onAttach
 * requires to implement the result listener.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.data.DiabetesType;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.util.RichTextUtils;
import com.elrora.mmm.util.URLSpanConverter;

import java.io.Serializable;

public class ConfigurationWizardPageFragment extends Fragment {
	/** Page Nr Constants */
	public static final int WELCOME_PAGE_NR        = 0;
	/**
	 * These numbers are the case labels of every per-page switch below, so a new page needs a case
	 * in each switch; otherwise the lookups return -1, which is not a resource id, or leave the
	 * answer Unanswered.
	 */
	public static final int INSULIN_PAGE_NR        = 1;
	public static final int MEAL_INSULIN_PAGE_NR   = 2;
	public static final int BG_PAGE_NR             = 3;
	public static final int MEDICINE_PAGE_NR       = 4;
	public static final int WEIGHT_PAGE_NR         = 5;
	public static final int BP_PAGE_NR             = 6;

	/**
	 * The keys are prefixed with the full class name so they cannot clash with other entries in
	 * the same arguments bundle.
	 */
	private static final String PAGE_NUMBER_KEY  = "com.elrora.mmm.action.ConfigurationWizardPageFragment.PAGE_NUMBER_KEY";
	private static final String DATA_KEY         = "com.elrora.mmm.action.ConfigurationWizardPageFragment.DATA_KEY";

	/**
	 * Restored from the arguments in onCreate; until then pageNr is 0, which is also
	 * WELCOME_PAGE_NR.
	 */
	private int  pageNr;
	private View rootView;

	/**
	 * Assigned in onAttach from the host activity; every button handler below reports through it.
	 */
	private ConfigurationWizardPageFragmentResultListener configurationWizardPageFragmentResultListener;
	/**
	 * The same instance is handed to the listener on each navigation call, and Yes/No clicks and
	 * the weight goal remove button change it in place.
	 */
	private ConfigurationData data;

	/** The data for the entire configuration process. Passed between the screens
	 *  until the configuration is completed.*/
	public static class ConfigurationData implements Serializable {
		private static final long serialVersionUID = -1357707188712498519L;

		/**
		 * Three-state answer; Unanswered is the starting value and leaves both Yes and No
		 * unselected.
		 */
		public enum ConfigurationWizardPageFragmentAnswer {
			Yes,
			No,
			Unanswered
		}

		/**
		 * Weight values are held as plain doubles in the unit given by weightUnit.
		 */
		private double					initialWeight;
		private double					weightGoalValue;
		private double					weightLossSpeed;
		private UnitDataHolder	weightUnit;
		private DiabetesType		diabetesType;

		/** Questions posed in the wizard. */
		public ConfigurationWizardPageFragmentAnswer	takeInsulin        = ConfigurationWizardPageFragmentAnswer.Unanswered;
		public ConfigurationWizardPageFragmentAnswer	takeMealTimeInsulin= ConfigurationWizardPageFragmentAnswer.Unanswered;
		public ConfigurationWizardPageFragmentAnswer	checksBg           = ConfigurationWizardPageFragmentAnswer.Unanswered;
		public ConfigurationWizardPageFragmentAnswer	takeMedicine       = ConfigurationWizardPageFragmentAnswer.Unanswered;
		public ConfigurationWizardPageFragmentAnswer	loseWeight         = ConfigurationWizardPageFragmentAnswer.Unanswered;
		public ConfigurationWizardPageFragmentAnswer	checksBp           = ConfigurationWizardPageFragmentAnswer.Unanswered;

		/** Answers from the weight goal dialog. */
		public boolean weightGoal = false;

		public DiabetesType getDiabetesType() {
			return this.diabetesType;
		}

		/**
		 * The weight unit must not be null because initWeightGoal calls getDecimals and getName on
		 * it; diabetesType is not checked. Example: getInstance(80.0, unit, type) gives
		 * initialWeight 80.0, weightGoalValue 80.0 and weightLossSpeed 0.
		 */
		public static ConfigurationData getInstance(double currentWeight, UnitDataHolder weightUnit, DiabetesType diabetesType) {
			if(weightUnit == null)
				throw new IllegalArgumentException();

			ConfigurationData ret = new ConfigurationData();
			ret.weightUnit        = weightUnit;
			ret.weightGoalValue   = currentWeight;
			ret.initialWeight     = currentWeight;
			ret.weightLossSpeed   = 0;
			ret.diabetesType      = diabetesType;
			return ret;
		}

		public double getWeightGoalGoalValue() {
			return this.weightGoalValue;
		}

		public double getInitialWeight() {
			return this.initialWeight;
		}

		public double getWeightGoalWeightLossSpeed() {
			return this.weightLossSpeed;
		}

		public UnitDataHolder getWeightUnit() {
			return this.weightUnit;
		}

		public void setWeightLossSpeed(double setting) {
			this.weightLossSpeed = setting;
		}

		public void setWeightGoalValue(double setting) {
			this.weightGoalValue = setting;
		}
	}

	public int getPageNr(){
		return this.pageNr;
	}

	/** Creates a new instance of ConfigurationWizardPageFragment. */
	public static ConfigurationWizardPageFragment create(int pageNumber, ConfigurationData data) {
		// Passing page and data through setArguments rather than fields lets the framework rebuild
		// the fragment with the same values after the activity is recreated.
		ConfigurationWizardPageFragment fragment = new ConfigurationWizardPageFragment();
		Bundle args = new Bundle();
		args.putInt(PAGE_NUMBER_KEY, pageNumber);
		args.putSerializable(DATA_KEY, data);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement
		// ConfigurationWizardPageFragmentResultListener.
		this.configurationWizardPageFragmentResultListener = (ConfigurationWizardPageFragmentResultListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments is only filled when the fragment was built through create; a fragment built
		// otherwise has no arguments to read.
		this.pageNr = getArguments().getInt(PAGE_NUMBER_KEY);
		this.data   = (ConfigurationData) getArguments().getSerializable(DATA_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be assigned before initFragment, because every init method looks its views
		// up inside it.
		rootView = inflater.inflate(getLayoutResourceId(), container, false);
		initFragment();
		return rootView;
	}

	/** Returns the header text id depending on the current page number. */
	private int getHeaderTextResourceId() {
		// Only lookup with a welcome case, since both layouts carry a header; unknown pages get
		// -1.
		int id;
		switch(this.pageNr) {
		case WELCOME_PAGE_NR:
			id = R.string.configuration_wizard_welcome_title;
			break;
		case INSULIN_PAGE_NR:
			id = R.string.configuration_wizard_insulin_title;
			break;
		case MEAL_INSULIN_PAGE_NR:
			id = R.string.configuration_wizard_meal_time_insulin_title;
			break;
		case BG_PAGE_NR:
			id = R.string.configuration_wizard_bg_title;
			break;
		case MEDICINE_PAGE_NR:
			id = R.string.configuration_wizard_medicine_title;
			break;
		case WEIGHT_PAGE_NR:
			id = R.string.configuration_wizard_weight_title;
			break;
		case BP_PAGE_NR:
			id = R.string.configuration_wizard_bp_title;
			break;
		default:
			id = -1;
			break;
		}
		return id;
	}

	/** Returns the question text id depending on the current page number. */
	private int getQuestionTextResourceId() {
		// Has no welcome case because only initDefaultFragment calls it, and the welcome layout
		// has no question view.
		int id;
		switch(this.pageNr) {
		case INSULIN_PAGE_NR:
			id = R.string.configuration_wizard_insulin_question;
			break;
		case MEAL_INSULIN_PAGE_NR:
			id = R.string.configuration_wizard_meal_time_insulin_question;
			break;
		case BG_PAGE_NR:
			id = R.string.configuration_wizard_bg_question;
			break;
		case MEDICINE_PAGE_NR:
			id = R.string.configuration_wizard_medicine_question;
			break;
		case WEIGHT_PAGE_NR:
			id = R.string.configuration_wizard_weight_question;
			break;
		case BP_PAGE_NR:
			id = R.string.configuration_wizard_bp_question;
			break;
		default:
			id = -1;
			break;
		}
		return id;
	}

	/** Returns the illustrative image id depending on the current page number. */
	private int getImageResourceId() {
		int id;
		switch(this.pageNr) {
		case INSULIN_PAGE_NR:
			id = R.drawable.signup_symbol_insulin;
			break;
		case MEAL_INSULIN_PAGE_NR:
			id = R.drawable.signup_symbol_mealtimeinsulin;
			break;
		case BG_PAGE_NR:
			id = R.drawable.signup_symbol_bg;
			break;
		case MEDICINE_PAGE_NR:
			id = R.drawable.signup_symbol_medicine;
			break;
		case WEIGHT_PAGE_NR:
			id = R.drawable.signup_symbol_weight;
			break;
		case BP_PAGE_NR:
			id = R.drawable.signup_symbol_bp;
			break;
		default:
			id = -1;
			break;
		}
		return id;
	}

	/** Returns the layout id depending on the current page number. */
	private int getLayoutResourceId() {
		// All six question pages share one layout and differ only in the text, image and answer
		// field filled in afterwards.
		int id;
		switch(this.pageNr) {
		case WELCOME_PAGE_NR:
			id = R.layout.configuration_wizard_page_fragment_welcome;
			break;
		case INSULIN_PAGE_NR:
		case MEAL_INSULIN_PAGE_NR:
		case BG_PAGE_NR:
		case MEDICINE_PAGE_NR:
		case WEIGHT_PAGE_NR:
		case BP_PAGE_NR:
			id = R.layout.configuration_wizard_page_fragment;
			break;
		default:
			id = -1;
			break;
		}
		return id;
	}

	/**
	 * A page number outside the constants matches no case, so its view is returned without any
	 * text or listeners.
	 */
	private void initFragment() {
		switch(this.pageNr) {
		case WELCOME_PAGE_NR:
			initWelcomeFragment();
			break;
		case INSULIN_PAGE_NR:
		case MEAL_INSULIN_PAGE_NR:
		case BG_PAGE_NR:
		case MEDICINE_PAGE_NR:
		case WEIGHT_PAGE_NR:
		case BP_PAGE_NR:
			initDefaultFragment();
			break;
		default:
			break;
		}
	}

	private void initWelcomeFragment() {
		/** Header */
		View headerView = rootView.findViewById(R.id.configuration_wizard_page_fragment_welcome_header);
		((TextView) headerView.findViewById(R.id.signup_header_text)).setText(getHeaderTextResourceId());
		((Button)   headerView.findViewById(R.id.signup_header_right_button)).setVisibility(View.INVISIBLE);
		((Button)   headerView.findViewById(R.id.signup_header_left_button)).setVisibility(View.INVISIBLE);

		TextView skipText = (TextView) rootView.findViewById(R.id.configuration_wizard_page_fragment_skip_text);

		// LinkMovementMethod is what makes the TextView pass taps on link spans to those spans;
		// without it the skip link would not respond.
		skipText.setMovementMethod(LinkMovementMethod.getInstance());
		URLSpanConverter converter;
		converter = new URLSpanConverter(new SkipConfigurationClickListener());
		// Wrapping the localized skip text in an anchor makes Html.fromHtml produce a URLSpan.
		// replaceAll is then given that text, URLSpan.class and a converter built around
		// SkipConfigurationClickListener, so the link can lead to onSkipClick.
		skipText.setText(RichTextUtils.replaceAll(Html.fromHtml("<a href=\"www.google.com\">" +
				getResources().getString(R.string.configuration_wizard_welcome_skip_text) + "</a>"),
				URLSpan.class, converter));

		((Button)   rootView.findViewById(R.id.configuration_wizard_page_fragment_welcome_button)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The welcome page only advances; it reports page 0 and leaves the choice
						// of the next page to the host.
						configurationWizardPageFragmentResultListener.onNextClick(pageNr, data);
					}
				}
				);
	}

	private void initDefaultFragment() {
		initHeader();

		/** Body */
		ImageView imageView    = (ImageView) rootView.findViewById(R.id.configuration_wizard_page_fragment_image);
		TextView  questionView = (TextView)  rootView.findViewById(R.id.configuration_wizard_page_fragment_question);
		// Image and question text both come from the per-page lookups, so the shared layout shows
		// the right content for each of the six pages.
		imageView.setImageResource(getImageResourceId());
		questionView.setText(getQuestionTextResourceId());

		// Buttons are initialised from the stored answer, so a page reached again through Back
		// shows the earlier choice.
		initYesNoButtons();

		initWeightGoal();
	}


	private void initWeightGoal() {
		final View weightGoalRoot = rootView.findViewById(R.id.configuration_wizard_page_fragment_weight_goal);

		// The goal panel is shown only on the weight page, and only once weightGoal is true;
		// INVISIBLE keeps its layout space so the page does not shift.
		if(!data.weightGoal || this.pageNr != WEIGHT_PAGE_NR) {
			weightGoalRoot.setVisibility(View.INVISIBLE);
			return;
		}
		else
			weightGoalRoot.setVisibility(View.VISIBLE);

		((TextView)weightGoalRoot.findViewById(R.id.configuration_wizard_weight_goal_value))
		.setText(TextUtils.expandTemplate(getText(R.string.configuration_wizard_weight_goal_value),
				Utils.formatValue(
						data.weightGoalValue, data.weightUnit.getDecimals()) + " " + data.weightUnit.getName()));

		((TextView)weightGoalRoot.findViewById(R.id.configuration_wizard_weight_goal_speed))
		.setText(TextUtils.expandTemplate(getText(R.string.configuration_wizard_weight_goal_speed),
				Utils.formatValue(
						data.weightLossSpeed, data.weightUnit.getDecimals()) + " " + data.weightUnit.getName()));

		// Removing the goal clears weightGoal, so the next Next on this page with loseWeight Yes
		// opens the weight goal question dialog again.
		weightGoalRoot.findViewById(R.id.configuration_wizard_weight_goal_remove).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the view and the flag change; the goal value and speed stay in data
						// and the listener is not told.
						weightGoalRoot.setVisibility(View.INVISIBLE);
						data.weightGoal = false;
					}
				}
				);
	}

	private void initHeader() {
		View headerView = rootView.findViewById(R.id.configuration_wizard_page_fragment_header);
		((TextView) headerView.findViewById(R.id.signup_header_text)).setText(getHeaderTextResourceId());
		final Button left  = (Button) headerView.findViewById(R.id.signup_header_left_button);
		final Button right = (Button) headerView.findViewById(R.id.signup_header_right_button);

		left.setVisibility(View.VISIBLE);
		right.setVisibility(View.VISIBLE);

		// BP is the last page, so its right button reads Done, though it calls the same
		// onNextClick as Next.
		if(pageNr == BP_PAGE_NR)
			right.setText(R.string.Done);
		else
			right.setText(R.string.Next);
		left.setText(R.string.Back);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				configurationWizardPageFragmentResultListener.onPreviousClick(pageNr, data);
			}
		});

		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With loseWeight Yes and no goal set, Next opens the weight goal dialog instead
				// of advancing. With weightGoal already true, or with No or Unanswered, it calls
				// onNextClick straight away.
				if(pageNr == WEIGHT_PAGE_NR && !data.weightGoal &&
						data.loseWeight.equals(ConfigurationData.ConfigurationWizardPageFragmentAnswer.Yes)) {
					// The cast requires the host activity to be a ConfigurationWizardPage, not
					// just a result listener.
					SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(
							(ConfigurationWizardPage) ConfigurationWizardPageFragment.this.getActivity(),
							R.string.configuration_wizard_weight_goal_question,
							R.string.configuration_wizard_weight_goal_question_sub_text,
							R.string.Yes,
							R.string.No);
					dialog.show(getFragmentManager(), "com.elrora.mmm.action.ConfigurationWizardPage.WEIGHT_GOAL_QUESTION_DIALOG_TAG");
				}
				else
					configurationWizardPageFragmentResultListener.onNextClick(pageNr, data);				
			}
		});
	}

	private void initYesNoButtons() {
		final View yesBtn = rootView.findViewById(R.id.configuration_wizard_page_fragment_yes_button);
		final View noBtn  = rootView.findViewById(R.id.configuration_wizard_page_fragment_no_button);
		// The default branch covers Unanswered and clears both buttons.
		switch(getAnswer()) {
		case Yes:
			noBtn.setSelected(false);
			yesBtn.setSelected(true);
			break;
		case No:
			noBtn.setSelected(true);
			yesBtn.setSelected(false);
			break;
		default:
			noBtn.setSelected(false);
			yesBtn.setSelected(false);
			break;
		}

		// Each click sets both buttons' selected state itself, so exactly one shows selected, and
		// stores the answer in data before any navigation.
		yesBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yesBtn.setSelected(true);
				noBtn.setSelected(false);
				setAnswer(ConfigurationData.ConfigurationWizardPageFragmentAnswer.Yes);
			}
		});
		noBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				noBtn.setSelected(true);
				yesBtn.setSelected(false);
				setAnswer(ConfigurationData.ConfigurationWizardPageFragmentAnswer.No);
			}
		});
	}

	/**
	 * Must map pages to the same fields as setAnswer, or a stored answer would be shown on the
	 * wrong page.
	 */
	private ConfigurationData.ConfigurationWizardPageFragmentAnswer getAnswer() {
		ConfigurationData.ConfigurationWizardPageFragmentAnswer answer;
		switch(pageNr) {
		case INSULIN_PAGE_NR:
			answer = data.takeInsulin;
			break;
		case MEAL_INSULIN_PAGE_NR:
			answer = data.takeMealTimeInsulin;
			break;
		case BG_PAGE_NR:
			answer = data.checksBg;
			break;
		case MEDICINE_PAGE_NR:
			answer = data.takeMedicine;
			break;
		case WEIGHT_PAGE_NR:
			answer = data.loseWeight;
			break;
		case BP_PAGE_NR:
			answer = data.checksBp;
			break;
		default:
			answer = ConfigurationData.ConfigurationWizardPageFragmentAnswer.Unanswered;
		}
		return answer;
	}

	/**
	 * Unknown pages, including the welcome page, store nothing.
	 */
	private void setAnswer(ConfigurationData.ConfigurationWizardPageFragmentAnswer answer) {
		switch(pageNr) {
		case INSULIN_PAGE_NR:
			data.takeInsulin = answer;
			break;
		case MEAL_INSULIN_PAGE_NR:
			data.takeMealTimeInsulin = answer;
			break;
		case BG_PAGE_NR:
			data.checksBg = answer;
			break;
		case MEDICINE_PAGE_NR:
			data.takeMedicine = answer;
			break;
		case WEIGHT_PAGE_NR:
			data.loseWeight = answer;
			break;
		case BP_PAGE_NR:
			data.checksBp = answer;
			break;
		default:
			break;
		}
	}

	/**
	 * Being an inner class, it reads the enclosing fragment's listener field, which is set during
	 * onAttach.
	 */
	private class SkipConfigurationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View widget) {
			configurationWizardPageFragmentResultListener.onSkipClick();
		}
	}

	/**
	 * The host activity implements this. onNextClick and onPreviousClick receive the current page
	 * number and the shared data, so the host decides which page comes next.
	 */
	public interface ConfigurationWizardPageFragmentResultListener {
		public void onNextClick(int pageNr, ConfigurationData data);
		public void onPreviousClick(int pageNr, ConfigurationData data);
		public void onSkipClick();
	}
}
