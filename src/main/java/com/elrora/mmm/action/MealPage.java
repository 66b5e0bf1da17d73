/*
 * Shows the food eaten at one meal type on the current date, as a macronutrient pie chart above an
 * expandable list. In the list, groups are meal events and children are food items or dishes. Data
 * comes from a loader started with the meal type and date, and handleResult fills the chart,
 * installs a new list adapter, expands every group and refreshes the options menu. The options
 * menu lets the user change a meal event's time with a time picker, which writes the new time to
 * the database. Child clicks either open food selection or an amount dialog, while long clicks
 * select items for the edit and remove actions. Any change restarts the loader so totals and list
 * are recomputed.
 */
package com.elrora.mmm.action;

import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TimePicker;

import com.elrora.data.DayDefinitions;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.EditableItemsPage.EditActions;
import com.elrora.mmm.action.dialog.InputDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment.SimpleDialogFragmentListener;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.MealPageDataLoader;
import com.elrora.mmm.dataloaders.MealPageDataLoader.LoaderInputData;
import com.elrora.mmm.dataloaders.MealPageDataLoader.LoaderOutputData;
import com.elrora.mmm.widget.FoodEditableExpandableListAdapter;
import com.elrora.mmm.widget.MealPageExpandableListAdapter;
import com.elrora.mmm.widget.PieChart;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MealPage extends ExpandableEditableItemsPage<FoodItemDishMealDataHolder, LoaderInputData, LoaderOutputData>
		implements OnChildClickListener {
	/**
	 * Key under which the meal type is read from the launching intent extras and written to and
	 * read from saved instance state.
	 */
	public static final String MEAL_TYPE_KEY = "com.elrora.mmm.action.MealPage.MEAL_TYPE_KEY";
	/**
	 * Value sent under SelectItemPage.PARENT_KEY when food selection is launched from the add row.
	 */
	public static final String PARENT_KEY_VALUE = "com.elrora.mmm.action.MealPage.PARENT_KEY_VALUE";
	/**
	 * Request code for food selection; onActivityResult reloads after it only when the result is
	 * RESULT_OK.
	 */
	public static final int ADD_TO_MEAL_REQUEST = 44;
	/**
	 * Request code for the dish page; onActivityResult reloads after it whatever the result code
	 * is.
	 */
	public static final int EDIT_DISH_DATA_REQUEST = 55;
	/**
	 * Sub menu entry for meal group i gets id 999 + i, so three groups give ids 999, 1000 and
	 * 1001.
	 */
	private static final int CHANGE_MEAL_TIME_SUB_MENU_ITEM_ID_BASE = 999;
	private static final Logger LOG = LoggerFactory.getLogger(MealPage.class);
	/**
	 * Stays null if neither saved state nor intent supplies a meal type, and then no loader is
	 * started.
	 */
	private DayDefinitions mealType;
	private PieChart pieChart;
	private ExpandableListView foodItemsList;

	@Override
	protected void loadViews(Bundle savedInstanceState) {
		super.loadViews(savedInstanceState);
		LOG.trace("Loading meal page.");

		// The layout must be set before the findViewById calls below can return the chart and
		// list.
		setContentView(R.layout.meal_page);
		pieChart = (PieChart) findViewById(R.id.meal_page_pie_chart);
		foodItemsList = (ExpandableListView) findViewById(R.id.meal_page_food_items_list);
		foodItemsList.setOnChildClickListener(this);

		// Group clicks are consumed so groups stay expanded as handleResult leaves them.
		foodItemsList.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Disable default group expand action.
				return true;
			}
		});

		foodItemsList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				// The flat list position is turned into a packed position; only child rows are
				// handled, and group rows fall through to return false.
				long packedPosition = foodItemsList.getExpandableListPosition(position);
				if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					MealPageExpandableListAdapter mealAdapter = (MealPageExpandableListAdapter) foodItemsList.getExpandableListAdapter();
					if (mealAdapter != null) {
						int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
						int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
						FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder) mealAdapter.getChild(groupPosition, childPosition);
						// The add row is never selectable; for other children the packed position
						// is toggled in the adapter and the item passed to onItemSelect.
						if (item != null && !MealPageExpandableListAdapter.ADD_ITEM_TAG_NAME.equals(item.tagName)) {
							mealAdapter.toggleSelection(packedPosition);
							onItemSelect(item);
							return true;
						}
					}
				}
				return false;
			}
		});

		// Saved state takes priority over intent extras when both exist.
		if (savedInstanceState != null) {
			mealType = (DayDefinitions) savedInstanceState.getSerializable(MealPage.MEAL_TYPE_KEY);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mealType = (DayDefinitions) extras.getSerializable(MealPage.MEAL_TYPE_KEY);
			}
		}
		// Title, subtitle and loading all need both meal type and date; if either is missing only
		// an error is logged.
		if (mealType != null && getCurrentDate() != null) {
			getActionBar().setTitle(getMealTypeName(mealType));
			getActionBar().setSubtitle(Utils.formatDate("dd MMM", getCurrentDate().getTime()));
			startDataLoader(new LoaderInputData(mealType, getCurrentDate()));
		} else {

			LOG.error("Meal type is {} and current date is {}. Saved state is {}.", mealType == null ? "null" : mealType, getCurrentDate() == null ? "null" : Utils.formatDate(
					"yyyy-MM-dd", getCurrentDate().getTime()), savedInstanceState == null ? "null" : "not null");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the meal type so a recreated activity loads the same meal.
		outState.putSerializable(MEAL_TYPE_KEY, mealType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LOG.trace("Creating options menu.");
		getMenuInflater().inflate(R.menu.meal_page_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rc = true;
		// Before the first loader result there is no adapter, and the base class prepares the menu
		// instead.
		MealPageExpandableListAdapter adapter = (MealPageExpandableListAdapter) foodItemsList.getExpandableListAdapter();
		if (adapter != null) {
			MenuItem item = menu.findItem(R.id.meal_page_menu_change_time);
			// The sub menu is cleared on each prepare so entries from an earlier group count never
			// pile up.
			item.getSubMenu().clear();
			int numMeals = adapter.getGroupCount();
			// With several meal groups each gets a sub menu entry with id base + i and order i;
			// onOptionsItemSelected reads the order back to find the group.
			if (numMeals > 1) {
				SubMenu mealTimeSubMenu = item.getSubMenu();
				item.setVisible(true);
				for (int i = 0; i < numMeals; i++) {
					MeasureEventDataHolder meal = (MeasureEventDataHolder) adapter.getGroup(i);
					mealTimeSubMenu.add(Menu.NONE, CHANGE_MEAL_TIME_SUB_MENU_ITEM_ID_BASE + i, i, meal.name);
				}
			} else {
				// With a single group there are no sub menu entries, and the item shows only if
				// that group's id is non-empty; selecting it opens the picker directly.
				MeasureEventDataHolder meal = (MeasureEventDataHolder) adapter.getGroup(0);
				item.setVisible(meal != null && !"".equals(meal.id));
			}
		} else {
			rc = super.onPrepareOptionsMenu(menu);
		}
		return rc;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.meal_page_menu_change_time) {
			MealPageExpandableListAdapter adapter = (MealPageExpandableListAdapter) foodItemsList.getExpandableListAdapter();
			if (adapter != null) {
				int numMeals = adapter.getGroupCount();
				// Only the single-group case is handled here; with several groups the choice
				// arrives as a sub menu id in the last branch.
				if (numMeals == 1) {
					MeasureEventDataHolder meal = (MeasureEventDataHolder) adapter.getGroup(0);
					if (!meal.id.equals("")) {
						// The calendar starts from the meal's own date-time, so only hour and
						// minute change: a meal at 12:30 set to 13:05 keeps its day and becomes
						// 13:05.
						final Calendar timeToEdit = Calendar.getInstance();
						timeToEdit.setTime(meal.getDtTm());
						final MealPageExpandableListAdapter adapterToEdit = adapter;
						final MeasureEventDataHolder mealToEdit = meal;
						TimePickerDialog dialog = new TimePickerDialog(this, new OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								timeToEdit.set(Calendar.HOUR_OF_DAY, hourOfDay);
								timeToEdit.set(Calendar.MINUTE, minute);
								mealToEdit.setDtTm(timeToEdit.getTime());
								// The name is rebuilt from the new time so group headers and sub
								// menu titles show it.
								mealToEdit.name = MealPageExpandableListAdapter.createNameString(MealPage.this, mealType, mealToEdit);
								// Now we need to update the time in the database.
								PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
								dbHelper.updateMeasureEventTime(mealToEdit.id, mealToEdit.getDtTm());
								// We set the items in the adapter themselves.
								// But we need to update their display.
								adapterToEdit.notifyDataSetInvalidated();
								// We also need to update the option menu to show new choices.
								invalidateOptionsMenu();
							}
						}, timeToEdit.get(Calendar.HOUR_OF_DAY), timeToEdit.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
						dialog.show();
						// Returns here without reaching the base class handler.
						return true;
					}
				}
			}
		} else if (itemId == android.R.id.home) {
			navigateUp(this);
		} else {
			// Any other id is treated as a possible sub menu pick: id 1001 gives index 2, and the
			// group is taken from the item's order, which was set to that same i.
			int index = itemId - CHANGE_MEAL_TIME_SUB_MENU_ITEM_ID_BASE;
			// Ids below the base give a negative index and are ignored.
			if (index >= 0) {
				MealPageExpandableListAdapter adapter = (MealPageExpandableListAdapter) foodItemsList.getExpandableListAdapter();
				if (adapter != null) {
					MeasureEventDataHolder meal = (MeasureEventDataHolder) adapter.getGroup(item.getOrder());
					final Calendar timeToEdit = Calendar.getInstance();
					timeToEdit.setTime(meal.getDtTm());
					final MealPageExpandableListAdapter adapterToEdit = adapter;
					final MeasureEventDataHolder mealToEdit = meal;
					TimePickerDialog dialog = new TimePickerDialog(this, new OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							timeToEdit.set(Calendar.HOUR_OF_DAY, hourOfDay);
							timeToEdit.set(Calendar.MINUTE, minute);
							mealToEdit.setDtTm(timeToEdit.getTime());
							mealToEdit.name = MealPageExpandableListAdapter.createNameString(MealPage.this, mealType, mealToEdit);
							// Now we need to update the time in the database.
							PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
							dbHelper.updateMeasureEventTime(mealToEdit.id, mealToEdit.getDtTm());
							// We set the items in the adapter themselves.
							// But we need to update their display.
							adapterToEdit.notifyDataSetInvalidated();
							// We also need to update the option menu to show new choices.
							invalidateOptionsMenu();
						}
					}, timeToEdit.get(Calendar.HOUR_OF_DAY), timeToEdit.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
					dialog.show();
				}

			}
		}
		// Home, sub menu picks and unmatched items all end here, and the base class result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void handleResult(LoaderOutputData result) {
		LOG.debug("Handling data loader result for meal fragment.");
		// Create and set the data for the pie chart.
		pieChart.setMacronutrientAmountStrings(
				/* Grams of Carbs */
				Utils.formatValue(result.foodComposition.getCarbGram(), result.foodWeightUnit.getDecimals()) + " " + result.foodWeightUnit.getName(),
				/* Grams of Protein */
				Utils.formatValue(result.foodComposition.getProtGram(), result.foodWeightUnit.getDecimals()) + " " + result.foodWeightUnit.getName(),
				/* Grams of Fat */
				Utils.formatValue(result.foodComposition.getFatGram(), result.foodWeightUnit.getDecimals()) + " " + result.foodWeightUnit.getName());
		pieChart.setEnergy(result.totalEnergy, 0.0, result.foodEnergyUnit, false, "");
		// Desired and actual distributions are both passed in fat, protein, carbs order.
		pieChart.setDesiredDistributionByEnergy(result.desiredMacronutrientDistributionFat, result.desiredMacronutrientDistributionProtein, result.desiredMacronutrientDistributionCarbs);
		pieChart.setDistributionByEnergy((float) result.foodComposition.getFatEnergyDistr(), (float) result.foodComposition.getProtEnergyDistr(), (float) result.foodComposition.getCarbEnergyDistr());

		// Update food list.
		MealPageExpandableListAdapter adapter = MealPageExpandableListAdapter.getInstance(this, mealType, getCurrentDate(), result.meals, result.mealFoodItems);
		foodItemsList.setAdapter(adapter);
		int numGroups = adapter.getGroupCount();
		for (int i = 0; i < numGroups; i++) {
			foodItemsList.expandGroup(i);
		}
		// Refreshes the menu so onPrepareOptionsMenu sees the new group count.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		boolean wasClickHandled = false;
		// In edit action mode clicks are not handled here and false is returned.
		if (!isInEditActionMode()) {
			MealPageExpandableListAdapter adapter = (MealPageExpandableListAdapter) foodItemsList.getExpandableListAdapter();
			if (adapter != null) {
				final FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder) adapter.getChild(groupPosition, childPosition);
				// The add row opens food selection for this meal group; any other child opens the
				// amount dialog.
				if (item.tagName.equals(MealPageExpandableListAdapter.ADD_ITEM_TAG_NAME)) {
					MeasureEventDataHolder group = (MeasureEventDataHolder) adapter.getGroup(groupPosition);
					Intent intent = new Intent(SelectFoodPage.ADD_TO_MEAL_ACTION);
					intent.setClass(this, SelectFoodPage.class);
					String name = getMealTypeName(mealType);
					// A group with a non-empty meal definition id gets its time appended, as in
					// "Lunch (12:30)".
					if (!(group.mealDefinitionId == null || "".equals(group.mealDefinitionId))) {
						name += " (" + Utils.formatDate("HH:mm", group.getDtTm()) + ")";
					}
					// A new holder carries the group's id, definition id, row state and date-time
					// with the display name built above.
					MeasureEventDataHolder fakeMeal = new MeasureEventDataHolder(group.id, name, mealType.getTagName());
					// We need to set some variables.
					fakeMeal.mealDefinitionId = group.mealDefinitionId;
					fakeMeal.rowState = group.rowState;
					fakeMeal.setDtTm(group.getDtTm());

					intent.putExtra(SelectFoodPage.MEAL_KEY, fakeMeal);
					intent.putExtra(SelectItemPage.PARENT_KEY, PARENT_KEY_VALUE);
					intent.putExtra(SubLevelPage.CURRENT_DATE_KEY, getCurrentDate());
					// The result comes back to onActivityResult under ADD_TO_MEAL_REQUEST.
					startActivityForResult(intent, ADD_TO_MEAL_REQUEST);
				} else {
					/* Create new dialog with selected item. */
					InputDialogFragment dialog = InputDialogFragment.createInputDialog(new SimpleDialogFragmentListener() {
						@Override
						public void onPositiveClick(SimpleDialogFragment dialog) {
							// The dialog edits a clone, so the listed item changes only on Done;
							// Cancel leaves it untouched.
							FoodItemDishMealDataHolder editedItem = ((InputDialogFragment) dialog).getFoodItem();
							item.gramAmount = editedItem.gramAmount;
							item.setSelectedFoodUnit(editedItem.getSelectedFoodUnit());
							// Update the amount eaten.
							PatientDBHelper dbHelper = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
							// After the amount is stored, the loader is restarted so chart and
							// list are recomputed.
							dbHelper.updateFoodItemOrCustomizedDishAmount(item);
							// Update the display.
							startDataLoader(new LoaderInputData(mealType, getCurrentDate()));
						}

						@Override
						public void onNegativeClick(SimpleDialogFragment dialog) {
						}
					}, R.string.page_food_wheel_title, R.string.Done, R.string.Cancel, (FoodItemDishMealDataHolder) item.clone());
					dialog.show(getFragmentManager(), null);
				}
				wasClickHandled = true;
			}
		}
		return wasClickHandled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dish page always triggers a reload, food selection only on success.
		if (requestCode == EDIT_DISH_DATA_REQUEST || (resultCode == RESULT_OK && requestCode == ADD_TO_MEAL_REQUEST)) {
			startDataLoader(new LoaderInputData(mealType, getCurrentDate()));
		}
	}

	@Override
	protected EditActions getSupportedEditActions() {
		return EditActions.EditRemove;
	}

	@Override
	protected boolean canEditItem(FoodItemDishMealDataHolder item) {
		// We are only allowed to edit dishes.
		return super.canEditItem(item) && item.isMyDish;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected FoodEditableExpandableListAdapter<?> getAdapter() {
		// The list adapter is cast without a type argument to the editable adapter type the base
		// class works with.
		return (FoodEditableExpandableListAdapter) foodItemsList.getExpandableListAdapter();
	}

	@Override
	protected void performSelectedActionOnItems(List<FoodItemDishMealDataHolder> items, EditActions selectedAction) {
		if (items == null) {
			LOG.error("Unable to perform edit action on meal item. Item is null.");
		} else if (selectedAction == null) {
			LOG.error("Unable to perform edit action on meal item. Selected edit action is null.");
		} else {
			switch (selectedAction) {
			case Edit:
				// Editing opens the dish page only when exactly one item is selected.
				if (items != null && items.size() == 1) {
					Intent intent = new Intent();
					Calendar currentDate = getCurrentDate();
					intent.setClass(this, DishPage.class);
					intent.putExtra(SubLevelPage.CURRENT_DATE_KEY, currentDate);
					intent.putExtra(DishPage.DISH_KEY, items.get(0));
					if (currentDate == null) {
						LOG.error("Current date is null when starting dish page.");
					}
					startActivityForResult(intent, EDIT_DISH_DATA_REQUEST);
				} else {
					LOG.error("Unable to edit dish data. Dish is null or number of dishes is not 1.");
				}
				break;
			case Remove:
				boolean doUpdate = false;
				for (FoodItemDishMealDataHolder item : items) {
					// Items lacking a meal definition id or item id are logged and skipped; if
					// every item is skipped no reload happens.
					if (item.mealDefinitionId == null || item.mealDefinitionId.equalsIgnoreCase("") || item.id == null || item.id.equalsIgnoreCase("")) {
						LOG.error("Unable to perform edit action on meal item '{}'. Meal definition id and/or food item id is empty.", item.tagName);
					} else {
						if (item.isMyDish) {
							// A removal count other than 1 is only logged; the loop goes on and
							// the reload still runs.
							if (PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).removeMyDishFromMeal(item.id, item.mealDefinitionId) != 1) {
								LOG.error("Unable to remove dish '{}' from meal.", item.tagName);
							}
						} else {
							if (PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).removeFoodFromMeal(item.id, item.mealDefinitionId) != 1) {
								LOG.error("Unable to remove food item '{}' from meal.", item.tagName);
							}
						}
						// Set for every item that was attempted, whether or not its removal
						// succeeded.
						doUpdate = true;
					}
				}
				if (doUpdate) {
					startDataLoader(new LoaderInputData(mealType, getCurrentDate()));
				}
				break;
			default:
				LOG.error("Unable to perform edit action on meal item. Selected edit action ('{}') is unsupported.", selectedAction);
			}
		}
	}

	private String getMealTypeName(DayDefinitions mealType) {
		String name;
		// Meal types outside the four named ones get an empty name.
		switch (mealType) {
		case Breakfast:
			name = getString(R.string.breakfast);
			break;
		case Lunch:
			name = getString(R.string.lunch);
			break;
		case Dinner:
			name = getString(R.string.dinner);
			break;
		case Snack:
			name = getString(R.string.snack);
			break;
		default:
			name = "";
		}
		return name;
	}

	@Override
	protected DataLoader<LoaderInputData, LoaderOutputData> getDataLoader(View progressIndicator) {
		// A new loader is built on each call, using the database helper and the given progress
		// indicator.
		return new MealPageDataLoader(this, PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()), progressIndicator);
	}
}
