package com.elrora.mmm.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DayDefinitions;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.FoodPageDataLoader;
import com.elrora.mmm.listener.HelpOverlayListener;
import com.elrora.mmm.widget.FoodPageMostUsedFoodItemsListAdapter;
import com.elrora.mmm.widget.MealEnergyBar;
import com.elrora.mmm.widget.PieChart;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuAdapter;
import com.elrora.mmm.widget.TopLevelPageFragmentAddMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the fragment controlling the food page. It is concerned
 * with displaying the page and handling user interactions.
 * 
 * The data loading is handled separate by a {@link FoodPageDataLoader}
 * object with the help of an loader.
 */
public class FoodPageFragment extends TopLevelPageFragment<FoodPageDataLoader.LoaderInputData, FoodPageDataLoader.LoaderOutputData> implements DataLoader.DataLoaderListener<FoodPageDataLoader.LoaderOutputData>, ExpandableListView.OnChildClickListener, View.OnClickListener {

	private static final Logger LOG = LoggerFactory.getLogger(FoodPageFragment.class);
	
	// The key of the Intent extra that will be sent with the parent id.
	public static final String PARENT_KEY_VALUE = "com.elrora.mmm.action.FoodPageFragment.PARENT_KEY_VALUE";

	// Menu ids.
	private final static int ADD_MENU_BREAKFAST_ID = 1;
	private final static int ADD_MENU_LUNCH_ID = 2;
	private final static int ADD_MENU_SNACK_ID = 3;
	private final static int ADD_MENU_DINNER_ID = 4;
	private final static int ADD_MENU_DISH_ID = 5;
	
	// The maximum number of most used food items per meal that we display.
	public static final int MAX_NUM_MOST_USED_FOOD_ITEMS_PER_MEAL = 7;
	
	// Activity request codes.
	public static final int ADD_TO_MEAL_REQUEST = 33;
	public static final int ADD_TO_DISH_REQUEST = 34;
	
    /**
     * Keyed by meal type. The energy bar and button text maps are filled in onCreateView; meals is
     * filled from each loader result in handleResult.
     */
    private Map<DayDefinitions, MealEnergyBar> mealEnergyBars = new HashMap<DayDefinitions, MealEnergyBar>();
    private Map<DayDefinitions, TextView> mealButtonsText = new HashMap<DayDefinitions, TextView>();
    private Map<DayDefinitions, MeasureEventDataHolder> meals = new HashMap<DayDefinitions, MeasureEventDataHolder>();
    
    private PieChart pieChart;
    private ExpandableListView mostUsedFoodItemsListView;
    private ImageView emptyImage;
    private TextView emptyText;
    
    private HelpOverlayListener helpOverlayListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LOG.trace("Activity attached.");
		// Throws ClassCastException unless the hosting activity implements HelpOverlayListener;
		// onActivityCreated relies on this field being set here, since onAttach runs first.
		helpOverlayListener = (HelpOverlayListener) activity;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The overlay check runs before the superclass call; helpOverlayListener is already set
		// because onAttach precedes onActivityCreated.
		helpOverlayListener.checkHelpOverlay("Preferences_SHOW_FOOD_PAGE_OVERLAY_KEY", R.drawable.food_speechbubble, R.string.help_overlay_food_input_page);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_food_page;
	}
	
	@Override
	protected int getTitleResourceId() {
		return R.string.page_food_input_module;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("Creating view for food page fragment.");
		View view = super.onCreateView(inflater, container, savedInstanceState);

		pieChart = (PieChart) view.findViewById(R.id.fragment_food_page_pie_chart);
		
		mostUsedFoodItemsListView = (ExpandableListView) view.findViewById(R.id.fragment_food_page_most_used_food_items_list);
		mostUsedFoodItemsListView.setOnChildClickListener(this);
		
        mealEnergyBars.put(DayDefinitions.Breakfast, (MealEnergyBar) view.findViewById(R.id.fragment_food_page_meal_buttons_breakfast_bar));
        mealEnergyBars.put(DayDefinitions.Lunch, (MealEnergyBar) view.findViewById(R.id.fragment_food_page_meal_buttons_lunch_bar));
        mealEnergyBars.put(DayDefinitions.Snack, (MealEnergyBar) view.findViewById(R.id.fragment_food_page_meal_buttons_snack_bar));
        mealEnergyBars.put(DayDefinitions.Dinner, (MealEnergyBar) view.findViewById(R.id.fragment_food_page_meal_buttons_dinner_bar));
		
		view.findViewById(R.id.fragment_food_page_meal_buttons_breakfast).setOnClickListener(this);
		view.findViewById(R.id.fragment_food_page_meal_buttons_lunch).setOnClickListener(this);
		view.findViewById(R.id.fragment_food_page_meal_buttons_snack).setOnClickListener(this);
		view.findViewById(R.id.fragment_food_page_meal_buttons_dinner).setOnClickListener(this);
		
        mealButtonsText.put(DayDefinitions.Breakfast, (TextView) view.findViewById(R.id.fragment_food_page_meal_button_text_breakfast));
        mealButtonsText.put(DayDefinitions.Lunch, (TextView) view.findViewById(R.id.fragment_food_page_meal_button_text_lunch));
        mealButtonsText.put(DayDefinitions.Snack, (TextView) view.findViewById(R.id.fragment_food_page_meal_button_text_snack));
        mealButtonsText.put(DayDefinitions.Dinner, (TextView) view.findViewById(R.id.fragment_food_page_meal_button_text_dinner));
		
		// Show zero items on the meal buttons until the data has been loaded.
		setButtonText(DayDefinitions.Breakfast, null);
		setButtonText(DayDefinitions.Lunch, null);
		setButtonText(DayDefinitions.Snack, null);
		setButtonText(DayDefinitions.Dinner, null);
		
		emptyImage = (ImageView) view.findViewById(R.id.fragment_food_page_most_used_food_items_list_empty_image);
		emptyText = (TextView) view.findViewById(R.id.fragment_food_page_most_used_food_items_list_empty_text);
		
		return view;
	}
    
	@Override
	public void updatePage() {
		if (!isLoggingOut()) {
			startDataLoader(
					new FoodPageDataLoader.LoaderInputData(getCurrentDate().getTime(), MAX_NUM_MOST_USED_FOOD_ITEMS_PER_MEAL, true));
		}
    }
    
	/**
	 * Callback method when the user has selected correct date in the date
	 * picker dialog.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// We check the limitation for what dates that can be selected.
		Calendar today = Calendar.getInstance();
		Calendar newDate = Calendar.getInstance();
		newDate.set(year, month, day);
		// Math.abs makes future dates count the same as past ones. With a limitation of 7, a date
		// 8 days before or after today is rejected. newDate keeps the current time of day, because
		// set(year, month, day) leaves the time fields untouched.
		int daysBack = Math.abs(Utils.daysBetween(today, newDate));
		int limitation = FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.FoodInput, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext())).getLimitation();
		
		// When the date is rejected, the current date is left as it was and no reload is started.
		if (daysBack > limitation) {
			// The new date is outside of the range that we allow.
			UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(R.string.upgrade_dialog_food_day_limitation_text, new UpgradeDialogFragment.UpgradeDialogFragmentListener() {
				
				@Override
				public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
					Intent intent = new Intent(getActivity(), UpgradePage.class);
					intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
					startActivity(intent);
				}
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			dialog.show(getFragmentManager(), null);
		} else {
			// The loader reads getCurrentDate(), so it is started only after the superclass call
			// has handled the picked date.
			super.onDateSet(view, year, month, day);
			startDataLoader(
					new FoodPageDataLoader.LoaderInputData(getCurrentDate().getTime(), MAX_NUM_MOST_USED_FOOD_ITEMS_PER_MEAL, true));
		}
	}
	
	@Override
	protected boolean showAddAction() {
		return true;
	}

	@Override
	protected boolean showSelectDateAction() {
		return true;
	}
	
	/**
	 * React to the user clicking on an item in the add menu.
	 * 
	 * This will start the select food page or the dishes page.
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onAddMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Intent intent;
    	DayDefinitions defaultMealType = null;
    	// Stays 0 for the dish item and for unknown ids, so the select food block below is
    	// skipped. The dishes page is opened without a request code and returns no result here.
    	int requestCode = 0;
		
    	TopLevelPageFragmentAddMenuItem item = (TopLevelPageFragmentAddMenuItem) getAddMenuItem(position);
    	
		if (item.id == ADD_MENU_BREAKFAST_ID) {
			// The user wants to add to breakfast.
			defaultMealType = DayDefinitions.Breakfast;
			requestCode = ADD_TO_MEAL_REQUEST;
		} else if (item.id == ADD_MENU_LUNCH_ID) {
			// The user wants to add to lunch.
			defaultMealType = DayDefinitions.Lunch;
			requestCode = ADD_TO_MEAL_REQUEST;
		} else if (item.id == ADD_MENU_SNACK_ID) {
			// The user wants to add to snack.
			defaultMealType = DayDefinitions.Snack;
			requestCode = ADD_TO_MEAL_REQUEST;
		} else if (item.id == ADD_MENU_DINNER_ID) {
			// The user wants to add to dinner.
			defaultMealType = DayDefinitions.Dinner;
			requestCode = ADD_TO_MEAL_REQUEST;
		} else if (item.id == ADD_MENU_DISH_ID) {
			// The user wants to create a new custom dish.
			intent = new Intent();
			intent.setClass(getActivity(), DishesPage.class);
			Calendar currentDate = getCurrentDate();
			intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
			if (currentDate == null) { LOG.error("Current date is null when starting dishes page."); }
			startActivity(intent);
		}
		
		if (requestCode == ADD_TO_MEAL_REQUEST) {
			intent = new Intent("com.elrora.mmm.action.SelectFoodPage.ADD_TO_MEAL_ACTION");
			Calendar currentDate = getCurrentDate();
			intent.setClass(getActivity(), SelectFoodPage.class);
			// Snacks, and meal types with no loaded meal, get a new holder with an empty first
			// argument instead of the stored one. Each snack addition is therefore never tied to
			// an existing meal.
			if (meals.get(defaultMealType) == null || meals.get(defaultMealType).tagName.equals(DayDefinitions.Snack.getTagName())) {
				intent.putExtra("com.elrora.mmm.action.SelectFoodPage.MEAL_KEY", new MeasureEventDataHolder("", TextUtils.expandTemplate(getText(R.string.select_food_page_action_bar_title), getMealTypeName(defaultMealType)).toString() , defaultMealType.getTagName()));
			} else {
				// This holder's name was replaced in handleResult with the same title text that
				// the new holder above is built with.
				intent.putExtra("com.elrora.mmm.action.SelectFoodPage.MEAL_KEY", meals.get(defaultMealType));
			}
			intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
			intent.putExtra("com.elrora.mmm.action.SelectItemPage.PARENT_KEY", PARENT_KEY_VALUE);
			if (currentDate == null) { LOG.error("Current date is null when starting select food page."); }
			startActivityForResult(intent, requestCode);
		}
    }

	/**
	 * Build the add menu adapter with the meal items and the create dish item.
	 */
	@Override
	public ListAdapter getAddMenuAdapter() {
    	List<TopLevelPageFragmentAddMenuItem> items = new ArrayList<TopLevelPageFragmentAddMenuItem>();

    	items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_BREAKFAST_ID, R.string.add_to_breakfast_menu_text, R.drawable.general_symbol_list_breakfast));
    	items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_LUNCH_ID, R.string.add_to_lunch_menu_text, R.drawable.general_symbol_list_lunch));
    	items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_SNACK_ID, R.string.add_to_snack_menu_text, R.drawable.general_symbol_list_snack));
    	items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_DINNER_ID, R.string.add_to_dinner_menu_text, R.drawable.general_symbol_list_dinner));
		items.add(new TopLevelPageFragmentAddMenuItem(ADD_MENU_DISH_ID, R.string.create_dish_menu_text, R.drawable.general_symbol_edit));

		return new TopLevelPageFragmentAddMenuAdapter(getActivity(), items);
	}

	/**
	 * Handle click events on the meal buttons.
	 * 
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		DayDefinitions meal = null;
		
		if (view.getId() == R.id.fragment_food_page_meal_buttons_breakfast) {
			// Breakfast.
			meal = DayDefinitions.Breakfast;
		} else if (view.getId() == R.id.fragment_food_page_meal_buttons_lunch) {
			// Lunch.
			meal = DayDefinitions.Lunch;
		} else if (view.getId() == R.id.fragment_food_page_meal_buttons_snack) {
			// Snack.
			meal = DayDefinitions.Snack;
		} else if (view.getId() == R.id.fragment_food_page_meal_buttons_dinner) {
			// Dinner.
			meal = DayDefinitions.Dinner;
		}
		
		if (meal != null) {
			// A known meal button was clicked.
			// Now start the meal page.
			Intent intent = new Intent("com.elrora.mmm.action.SelectFoodPage.ADD_TO_MEAL_ACTION");
			// The meal button opens MealPage but reuses ADD_TO_MEAL_REQUEST, so a RESULT_OK return
			// triggers the same full reload in onActivityResult.
			intent.setClass(getActivity(), MealPage.class);
			intent.putExtra("com.elrora.mmm.action.MealPage.MEAL_TYPE_KEY", meal);
			intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
			startActivityForResult(intent, ADD_TO_MEAL_REQUEST);
		}
	}

	/**
	 * Handle event of selecting a most used food item.
	 * 
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
		boolean consumed;
		
		// Unauthorized roles get the upgrade dialog, and the click is reported as not consumed.
		if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.FoodInputMostUsed, MMMApplication.getConfiguration().getCurrentRole(getActivity().getApplicationContext()))) {
		
			FoodPageMostUsedFoodItemsListAdapter adapter = (FoodPageMostUsedFoodItemsListAdapter) mostUsedFoodItemsListView.getExpandableListAdapter();
			DayDefinitionDataHolder group = (DayDefinitionDataHolder) adapter.getGroup(groupPosition);
			DayDefinitions mealType = DayDefinitions.getTypeByTagName(group.tagName);
			
			switch (mealType) {
				case Breakfast:
				case Lunch:
				case Dinner:
				case Snack:
					FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder) adapter.getChild(groupPosition, childPosition);
					PatientDBHelper db = PatientDBHelper.getInstance(getActivity().getApplicationContext(), MMMApplication.getConfiguration());
					Calendar currentDate = getCurrentDate();
					String mealDefinitionId = "";
					
					// Snack never reuses the stored meal definition id, so every snack click
					// inserts a new meal definition. An empty id below means "insert".
					if (meals.get(mealType) != null && !meals.get(mealType).tagName.equals(DayDefinitions.Snack.getTagName())) {
						mealDefinitionId = meals.get(mealType).mealDefinitionId;
					}
					
					if ("".equalsIgnoreCase(mealDefinitionId)) {
						// There is no current meal with this id for this date. Insert.
						Calendar date = Calendar.getInstance();
						// Only year, month and day are copied from the page date. The time fields
						// keep the current clock time from Calendar.getInstance().
						date.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
						mealDefinitionId = db.insertMealDefinition(date.getTime(), db.selectDaydefinitionId(mealType)).second;
					}
					
					if (item.isMyDish) {
						// This is a dish. Check that we are not trying to insert the same entry again.
						if (!db.doesMyDishDataExistInMeal(item.id, mealDefinitionId)) {
							db.insertMyDishData(item.id, mealDefinitionId, item.serveSize);
							Toast.makeText(getActivity().getApplicationContext(), TextUtils.expandTemplate(getItemAddedToMealTypeNameString(mealType), item.name), Toast.LENGTH_SHORT).show();
							// Unlike the other loader starts, this one passes false as the last
							// argument. handleResult rebuilds the most used list only when
							// result.reloadMostUsedFoodItems is set, so the list and its expanded
							// groups stay as they are.
							startDataLoader(
									new FoodPageDataLoader.LoaderInputData(getCurrentDate().getTime(), MAX_NUM_MOST_USED_FOOD_ITEMS_PER_MEAL, false));
						} else {
							LOG.warn("Unable to add dish to meal. Dish has already been added to meal.");
							Toast.makeText(getActivity().getApplicationContext(), String.format(getString(R.string.item_added_message_food), item.name), Toast.LENGTH_LONG).show();
						}
					} else {
						// This is a food item.
						if (!db.doesFoodDataExistInMeal(item.id, mealDefinitionId)) {
							db.insertFoodData(item.id, mealDefinitionId, item.serveSize);
							Toast.makeText(getActivity().getApplicationContext(), TextUtils.expandTemplate(getItemAddedToMealTypeNameString(mealType), item.name), Toast.LENGTH_SHORT).show();
							startDataLoader(
									new FoodPageDataLoader.LoaderInputData(getCurrentDate().getTime(), MAX_NUM_MOST_USED_FOOD_ITEMS_PER_MEAL, false));
						} else {
							LOG.warn("Unable to add food item to meal. Food item has already been added to meal.");
							Toast.makeText(getActivity().getApplicationContext(), String.format(getString(R.string.item_added_message_food), item.name), Toast.LENGTH_LONG).show();
						}
					}
					// Reported as consumed even when the item was already in the meal and nothing
					// was inserted.
					consumed = true;
					break;
				default:
					// An unknown meal type.
					LOG.error("Most used food items click received with unknown meal type: '{}'.", group.tagName);
					consumed = false;
					break;
			}

		} else {
			// The user's role is not authorized for this feature. Inform that it is not available.
			UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(R.string.upgrade_dialog_food_most_used_text, new UpgradeDialogFragment.UpgradeDialogFragmentListener() {
				
				@Override
				public void onLearnMoreClicked(UpgradeDialogFragment dialog) {
					// If the user wants to learn more start the upgrade page.
					Intent intent = new Intent(getActivity(), UpgradePage.class);
					intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
					startActivity(intent);
				}
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			dialog.show(getFragmentManager(), null);
			consumed = false;
		}
		
		return consumed;
	}

	/**
	 * This method will return the data loader to use when starting the
	 * loader.
	 * 
	 */
	@Override
	protected DataLoader<FoodPageDataLoader.LoaderInputData, FoodPageDataLoader.LoaderOutputData> getDataLoader(View progressIndicator) {
		return new FoodPageDataLoader(this, PatientDBHelper.getInstance(getActivity(), MMMApplication.getConfiguration()), progressIndicator);
	}

	/**
	 * Handle the result from the data loader.
	 * 
	 * @param result Result from the data loader.
	 */
	@Override
	public void handleResult(FoodPageDataLoader.LoaderOutputData result) {
    	LOG.debug("Handling data loader result for food page fragment.");
    	
    	// A result can arrive after the fragment is detached; getResources() and getText() need an
    	// attached activity.
    	if (result != null && getActivity() != null) {
			// Signed value, for example max 2000 and total 2300 gives -300. The over budget text
			// shows 300, negated below, while setEnergy receives the signed -300.
			double energyLeft = result.maxAllowedCalorieIntake - result.totalEnergy;
			// Amount strings go in carb, protein, fat order, but the two distribution setters
			// below take fat, protein, carbs.
			pieChart.setMacronutrientAmountStrings(
					Utils.formatValue(result.foodComposition.getCarbGram(), result.foodWeightUnit.getDecimals()) + " " + result.foodWeightUnit.getName(),
					Utils.formatValue(result.foodComposition.getProtGram(), result.foodWeightUnit.getDecimals()) + " " + result.foodWeightUnit.getName(),
					Utils.formatValue(result.foodComposition.getFatGram(), result.foodWeightUnit.getDecimals()) + " " + result.foodWeightUnit.getName());
			
			String energyBudgetText;
			if (energyLeft >= 0) {
				energyBudgetText = TextUtils.expandTemplate(getResources().getText(R.string.food_page_energy_under_food_budget), Utils.formatValue(energyLeft, result.foodEnergyUnit.getDecimals()) + " " + result.foodEnergyUnit.getName()).toString();
			} else {
				energyBudgetText = TextUtils.expandTemplate(getResources().getText(R.string.food_page_energy_over_food_budget), Utils.formatValue(-energyLeft, result.foodEnergyUnit.getDecimals()) + " " + result.foodEnergyUnit.getName()).toString();
			}
			pieChart.setEnergy(result.totalEnergy, energyLeft, result.foodEnergyUnit, true, energyBudgetText);
			
			pieChart.setDesiredDistributionByEnergy(result.desiredMacronutrientDistributionFat, result.desiredMacronutrientDistributionProtein, result.desiredMacronutrientDistributionCarbs);
			pieChart.setDistributionByEnergy((float) result.foodComposition.getFatEnergyDistr(), (float) result.foodComposition.getProtEnergyDistr(), (float) result.foodComposition.getCarbEnergyDistr());
			
			// We only want to do this if we have loaded the list of most used food items.
			if (result.reloadMostUsedFoodItems) {
				// An empty map shows the empty image and text and hides the list instead.
				if (result.mostUsedFoodItemsForMeals.size() >= 1) {
					emptyImage.setVisibility(View.GONE);
					emptyText.setVisibility(View.GONE);
					mostUsedFoodItemsListView.setVisibility(View.VISIBLE);
					FoodPageMostUsedFoodItemsListAdapter adapter = new FoodPageMostUsedFoodItemsListAdapter(getActivity(), result.mostUsedFoodItemsMealTypes, result.mostUsedFoodItemsForMeals);
					// We expand the current meal type every time we reload.
					int expandedGroup = 0;
					for (DayDefinitionDataHolder mealType : result.mostUsedFoodItemsMealTypes) {
						if (mealType.tagName.equals(result.currentMealType.getTagName())) {
							break;
						}
						expandedGroup++;
					}
					// The adapter is set before expandGroup, since the groups must exist in the
					// list view to be expanded.
					mostUsedFoodItemsListView.setAdapter(adapter);
					if (expandedGroup < result.mostUsedFoodItemsMealTypes.size()) {
						mostUsedFoodItemsListView.expandGroup(expandedGroup, true);
					} else {
						// The current meal type is not in the list, so we expand all meal types instead.
						for (int i = 0; i < adapter.getGroupCount(); i++) {
							mostUsedFoodItemsListView.expandGroup(i, true);
						}
					}
				} else {
					emptyImage.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.VISIBLE);
					mostUsedFoodItemsListView.setVisibility(View.GONE);
				}
			}
			
			// Only meal types keyed in result.meals are updated here. foodCompositionForMeals must
			// hold an entry for every one of those tag names, or setEnergyDistribution
			// dereferences null.
			for (String dayDefinitionTagName : result.meals.keySet()) {
				DayDefinitions mealType = DayDefinitions.getTypeByTagName(dayDefinitionTagName);
				setButtonText(mealType, result.numFoodItemsForMeals);
				setEnergyDistribution(mealType, result.foodCompositionForMeals);
				// A null value is stored as is. onAddMenuItemClick and onChildClick then treat
				// that meal type as having no current meal.
				meals.put(mealType, result.meals.get(dayDefinitionTagName));
				
				if (meals.get(mealType) != null) {
					// Replaces the stored name with the select food page title so it can be sent
					// straight to SelectFoodPage.
					meals.get(mealType).name = TextUtils.expandTemplate(getText(R.string.select_food_page_action_bar_title), getMealTypeName(mealType)).toString();
				}
			}
    	} else {
    		LOG.info("Dismissing result. Activity is not attached or the result is null.");
    	}
	}
	
	/**
	 * Handle the result code from a started page.
	 * 
	 * @param requestCode Request code.
	 * @param resultCode Result code.
	 * @param data Intent data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case ADD_TO_MEAL_REQUEST:
					// A meal may have changed. We must refresh the data.
					startDataLoader(
							new FoodPageDataLoader.LoaderInputData(getCurrentDate().getTime(), MAX_NUM_MOST_USED_FOOD_ITEMS_PER_MEAL, true));
					break;
				// Dish results need no refresh here.
				case ADD_TO_DISH_REQUEST:
					break;
				default:
					LOG.error("Unknown request code receive ({}).", requestCode);
			}
		}
	}
	
	/**
	 * Set the text on a meal button.
	 * 
	 * @param meal Meal type.
	 * @param numItems Number of items in the meal to set.
	 */
	private void setButtonText(DayDefinitions meal, Map<String, Integer> numItems) {
		// A null map, or a missing meal tag, shows 0. The null check also prevents unboxing a null
		// Integer.
		int num = numItems == null || numItems.get(meal.getTagName()) == null ? 0 : numItems.get(meal.getTagName());
		// Requires mealButtonsText to be filled first; onCreateView fills it before the initial
		// calls with null.
		mealButtonsText.get(meal).setText(TextUtils.expandTemplate(getText(R.string.meal_buttons_num_meals), Utils.formatInteger(num)));
	}
	
	/**
	 * Set the energy distribution for a meal.
	 * 
	 * @param meal Meal to set energy distribution on.
	 */
	private void setEnergyDistribution(DayDefinitions meal, Map<String, FoodCompositionDataHolder> compositions) {
		mealEnergyBars.get(meal).setDistributionByEnergy((float) compositions.get(meal.getTagName()).getFatEnergyDistr(), (float) compositions.get(meal.getTagName()).getProtEnergyDistr(), (float) compositions.get(meal.getTagName()).getCarbEnergyDistr());
	}
	
	/**
	 * Get the name of a meal type. I. e. if we pass Lunch the string Lunch
	 * should be returned. This is used for the header of the select food item
	 * page, i. e. the page where the user can search for food items and add them
	 * to a meal.
	 * 
	 * @param mealType Meal type.
	 * @return The name of the meal type.
	 */
	private String getMealTypeName(DayDefinitions mealType) {
		// Returns an empty string for any meal type other than the four handled.
		String mealTypeName = "";
		
		switch (mealType) {
			case Breakfast:
				mealTypeName = getString(R.string.breakfast);
				break;
			case Lunch:
				mealTypeName = getString(R.string.lunch);
				break;
			case Dinner:
				mealTypeName = getString(R.string.dinner);
				break;
			case Snack:
				mealTypeName = getString(R.string.snack);
				break;
		}
		
		return mealTypeName;
	}
	
	/**
	 * Get the string to display when a food item has been added to a meal
	 * of the given meal type.
	 * 
	 * @param mealType Meal type.
	 * @return The string to display when a food item has been added to a meal.
	 */
	private String getItemAddedToMealTypeNameString(DayDefinitions mealType) {
		// Returns an empty string for any meal type other than the four handled.
		String itemAddedText = "";
		
		switch (mealType) {
			case Breakfast:
				itemAddedText = getString(R.string.food_page_most_used_food_item_added_text_breakfast);
				break;
			case Lunch:
				itemAddedText = getString(R.string.food_page_most_used_food_item_added_text_lunch);
				break;
			case Dinner:
				itemAddedText = getString(R.string.food_page_most_used_food_item_added_text_dinner);
				break;
			case Snack:
				itemAddedText = getString(R.string.food_page_most_used_food_item_added_text_snack);
				break;
		}
		
		return itemAddedText;
	}
	
}
