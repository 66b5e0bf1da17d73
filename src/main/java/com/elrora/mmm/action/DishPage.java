/*
 * Lets the user create a new dish, edit a stored dish, or adjust a dish recorded in a meal ("dish
 * data", marked by a non-empty mealDefinitionId). The list shows the food items, with a pie-chart
 * header and a name field in the footer. loadViews picks the dish from the saved state or the
 * intent, then fills the list through updateList and updatePieChart, or starts DishPageDataLoader,
 * whose result arrives in handleResult. Item dialogs, results from SelectFoodPage and the Remove
 * action all change the adapter's dish and may set isDishModified. The Save, home and back actions
 * run handleSave or handleCancel, which end in saveDish writing through PatientDBHelper. The
 * adapter held by the list view is the single copy of the dish, and the cached distribution and
 * unit fields let any later change redraw the chart.
 */
package com.elrora.mmm.action;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.configuration.SystemRoles;
import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.tables.VarData;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.dialog.InputDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment;
import com.elrora.mmm.action.dialog.SimpleDialogFragment.SimpleDialogFragmentListener;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment;
import com.elrora.mmm.action.dialog.UpgradeDialogFragment.UpgradeDialogFragmentListener;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.DishPageDataLoader;
import com.elrora.mmm.dataloaders.DishPageDataLoader.LoaderInputData;
import com.elrora.mmm.dataloaders.DishPageDataLoader.LoaderOutputData;
import com.elrora.mmm.listener.IEditableExpandableListAdapter;
import com.elrora.mmm.widget.DishPageExpandableListAdapter;
import com.elrora.mmm.widget.PieChart;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for editing a dish with food items. 
 * The list of food items has a header with a pie chart of the dish composition
 * and a footer with the edit text field for the dish name.
 */
public class DishPage extends ExpandableEditableItemsPage<FoodItemDishMealDataHolder, LoaderInputData, LoaderOutputData> implements ExpandableListView.OnChildClickListener, TextWatcher
{
    /**
     * Saved-state key for isDishModified, so a rotated page still knows whether a stored dish has
     * unsaved changes.
     */
    private static final String DISH_MODIFIED_KEY = "com.elrora.mmm.action.DishPage.DISH_MODIFIED_KEY";
    
    /**
     * Saved-state keys for the cached desired macronutrient distribution and the weight and energy
     * units, so the pie chart can be redrawn on recreation without running the loader again.
     */
    private static final String D_CARB_KEY = "com.elrora.mmm.action.DishPage.D_CARB_KEY";
    private static final String D_FAT_KEY = "com.elrora.mmm.action.DishPage.D_FAT_KEY";
    private static final String D_PROT_KEY = "com.elrora.mmm.action.DishPage.D_PROT_KEY";
    private static final String WEIGHT_UNIT_KEY = "com.elrora.mmm.action.DishPage.WEIGHT_UNIT_KEY";
    private static final String ENERGY_UNIT_KEY = "com.elrora.mmm.action.DishPage.ENERGY_UNIT_KEY";
    
    /**
     * Key used to associate a Dish object with intents called by this class.
     */
    public static final String DISH_KEY = "com.elrora.mmm.action.DishPage.DISH_KEY";
    /**
     * Intent extra with the id of a stored dish to load; it is read only when the intent carries
     * no dish-data object, and a missing or empty id means a new dish is being created.
     */
    public static final String DISH_ID_KEY = "com.elrora.mmm.action.DishPage.DISH_ID_KEY";
    
    /**
     * Code used to recognize when an activity that is called by this class, returns with data. 
     */
    public final static int ADD_TO_DISH_REQUEST = 55;
    
    /**
     * Value that parent activities uses to recognize when returning to this activity.
     */
    public final static String PARENT_KEY_VALUE = "com.elrora.mmm.action.DishPage.PARENT_KEY_VALUE";

	private static final Logger LOG = LoggerFactory.getLogger(DishPage.class);
	
	/**
	 * Flag that is true if the dish is modified and false otherwise.
	 */
	private boolean isDishModified = false;
		
	/**
	 * Expandable list view used for displaying all the items.   
	 */
	private ExpandableListView foodItemsList;
	
	/**
	 * Footer field for the dish name; it is editable only while the dish id is empty, which means
	 * a new dish, and outside edit action mode.
	 */
	private EditText dishName;
	
	/**
	 * Chart in the list header; it is redrawn by updatePieChart after every change to the dish's
	 * items.
	 */
	private PieChart pieChart;    
	/**
	 * Last desired distribution passed to updatePieChart; it is kept so item edits can redraw the
	 * chart with the same targets and is written to the saved state.
	 */
	private float desiredMacronutrientDistributionFat;
	private float desiredMacronutrientDistributionProtein;
	private float desiredMacronutrientDistributionCarbs;
	/**
	 * Units last passed to updatePieChart; while either is null the chart is not updated and an
	 * error is logged.
	 */
	private UnitDataHolder foodWeightUnit;
	private UnitDataHolder foodEnergyUnit;
	
	/**
	 * Filter that allows alphanumeric letters and whitespace.
	 */
	private InputFilter[] nameTextFilters = new InputFilter[]
	{
		new InputFilter() 
	    {
	    	// Rejects the whole inserted chunk by returning an empty replacement if any character
	    	// in it is neither a letter, a digit nor whitespace; returning null keeps the input as
	    	// typed. Example: pasting "Pasta 2" is kept, while pasting "Pasta-2" inserts nothing.
	    	public CharSequence filter(CharSequence source, int start, int end, 
	    			Spanned dest, int dstart, int dend) 
	    	{
	    		for (int i = start; i < end; i++) 
	    		{
	    			if (!Character.isLetterOrDigit(source.charAt(i)) 
	    							&& !Character.isWhitespace(source.charAt(i))) 
	    			{
	    				return "";
	    			}
	    		}
	    		return null;
	    	}
	    }
	};
	    
	/**
	 * Sets up the custom adapter and the rest of the UI.
	 */
	@Override 
    protected void loadViews(Bundle savedInstanceState)
    {
		super.loadViews(savedInstanceState);
		LOG.trace("Loading dish page.");		
	    // The layout must be set before findViewById can find the list.
	    setContentView(R.layout.dish_page);
	    foodItemsList = (ExpandableListView) findViewById(R.id.dish_page_items_list);
	    
	    foodItemsList.setOnChildClickListener(this);	    	    
	    // Group clicks are consumed so groups can never collapse; together with the expandGroup
	    // loop in updateList, every group stays open.
	    foodItemsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
	    {	    	
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return true;
			}
		});
	    // A long press on a food item toggles its selection for the edit action mode handled by
	    // the base class.
	    foodItemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	    {	    	
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				boolean handled = false;
				// The flat position counts the header view, so it is mapped to a packed
				// group/child position before the row type is checked.
				long packedPosition = foodItemsList.getExpandableListPosition(position);
				
				// Only child rows qualify; group rows, the header and the footer give a non-child
				// type and the press is left unhandled.
				if(ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{										
					DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();					
					
					if(adapter != null)
					{
						int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);						
						NameDataHolder group = (NameDataHolder)adapter.getGroup(groupPosition);
						
						// Only items in the dish content group can be selected, and the add-item
						// row in that group is excluded.
						if(group != null && "DISH_CONTENT_GROUP_TAG_NAME".equals(group.tagName))
						{
							FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder)adapter.getChild(groupPosition, ExpandableListView.getPackedPositionChild(packedPosition));
						
							if(item != null && !"com.elrora.mmm.widget.DishPageExpandableListAdapter.ADD_ITEM_TAG_NAME".equals(item.tagName))
							{	
								// The adapter's selection is toggled before the base class is told
								// about the item, so both see the same selection.
								adapter.toggleSelection(packedPosition);									
								onItemSelect(item);
								handled = true;
							}
						}
					}
				}
				
				// Returning false when nothing was selected lets the press go on to the context
				// menu registered below.
				return handled;
			}
		});		
	    	    	    
	    LayoutInflater inflater = getLayoutInflater();
	    
	    // Header and footer are added before the adapter is set in updateList, which older
	    // platform versions require for ListView.
	    View listHeader = inflater.inflate(R.layout.dish_page_list_header, null);
	    pieChart = (PieChart)listHeader.findViewById(R.id.dish_page_pie_chart);	    	    
	    foodItemsList.addHeaderView(listHeader);
	    
	    View listFooter = inflater.inflate(R.layout.dish_list_name_item, null);
	    foodItemsList.addFooterView(listFooter);
	    
	    dishName = (EditText)listFooter.findViewById(R.id.dish_page_list_item_name);
	    dishName.addTextChangedListener(this);
	    // Name input goes through the letter, digit and whitespace filter defined above.
	    dishName.setFilters(nameTextFilters);
	    
	    registerForContextMenu(foodItemsList);
	    
	    // The dish comes from the saved state when present, otherwise from the intent; it stays
	    // null when neither holds DISH_KEY.
	    FoodItemDishMealDataHolder dish = null;                
	    
	    // The saved state only holds DISH_KEY when onSaveInstanceState passed its authorization
	    // test, so a missing key sends a recreated page down the intent path again.
	    if(savedInstanceState != null && savedInstanceState.containsKey(DISH_KEY))
        {
	    	isDishModified = savedInstanceState.getBoolean(DISH_MODIFIED_KEY);
            dish = (FoodItemDishMealDataHolder)savedInstanceState.getSerializable(DISH_KEY);
        }        
        else
        {        	
        	Bundle extras = getIntent().getExtras();
	        if(extras != null)
	        {
	        	if(extras.containsKey(DISH_KEY))
	        	{
	        		dish = (FoodItemDishMealDataHolder)extras.getSerializable(DISH_KEY);
	        	}
	        }
        }   	    	
	    	               	                	    	                          
	    // A non-empty mealDefinitionId marks dish data tied to a meal; anything else is handled as
	    // a stored or new dish.
	    if(dish != null && dish.mealDefinitionId != null 
	    		&& !"".equals(dish.mealDefinitionId)) // Dish data.
	    {
	    	if(savedInstanceState != null && savedInstanceState.containsKey(DISH_KEY))
	        {        		        		
	            // Authorization is checked again on restore; when denied, nothing is shown and the
	            // upgrade dialog closes the page when dismissed.
	            if(checkAuthorization(((FoodItemDishMealDataHolder)dish).id))
		    	{
            		// An empty id means the dish was never stored, so the generic title is shown
            		// instead of a name and date.
            		if("".equals(dish.id))
            		{
            			getActionBar().setTitle(getString(R.string.dish_page_title));
            		}
            		else
            		{
            			getActionBar().setTitle(dish.name);
                		getActionBar().setSubtitle(Utils.formatDate("dd MMM", getCurrentDate().getTime()));
            		}
            		
            		isDishModified = savedInstanceState.getBoolean(DISH_MODIFIED_KEY);
            		// updateList must run first, because updatePieChart reads the dish from the
            		// adapter that updateList installs.
            		updateList(dish);
	            	updatePieChart(savedInstanceState.getFloat(D_FAT_KEY), savedInstanceState.getFloat(D_PROT_KEY), 
	            			savedInstanceState.getFloat(D_CARB_KEY), (UnitDataHolder)savedInstanceState.getSerializable(WEIGHT_UNIT_KEY), (UnitDataHolder)savedInstanceState.getSerializable(ENERGY_UNIT_KEY));
		    	}
	        }			    	
	        else
	        {
	        	getActionBar().setTitle(dish.name);
	        	getActionBar().setSubtitle(Utils.formatDate("dd MMM", getCurrentDate().getTime()));
	        	// Fresh dish data is loaded from the passed dish object, and the result comes back
	        	// through handleResult.
	        	startDataLoader(new LoaderInputData(dish));	        	
	        }  	    	
	    }				    
	    else // Dish.
	    {
	    	if(savedInstanceState != null && savedInstanceState.containsKey(DISH_KEY))
	        {	    		
	            // In this branch DISH_KEY is present, so the dish is non-null; an empty name falls
	            // back to the generic title.
	            getActionBar().setTitle("".equals(dish.name) ? getString(R.string.dish_page_title) : dish.name);
	            
	            isDishModified = savedInstanceState.getBoolean(DISH_MODIFIED_KEY);
            	// The restored state is applied without a new authorization check, unlike the
            	// dish-data branch above.
            	updateList(dish);
            	updatePieChart(savedInstanceState.getFloat(D_FAT_KEY), savedInstanceState.getFloat(D_PROT_KEY), 
            			savedInstanceState.getFloat(D_CARB_KEY), (UnitDataHolder)savedInstanceState.getSerializable(WEIGHT_UNIT_KEY), (UnitDataHolder)savedInstanceState.getSerializable(ENERGY_UNIT_KEY));
	        }
	        else
	        {
	        	// Stays empty unless the intent carries an id, which makes the loader prepare a
	        	// new dish.
	        	String dishId = "";
	        	
	        	getActionBar().setTitle(getString(R.string.dish_page_title)); 
	        	
	        	Bundle extras = getIntent().getExtras();
	        	if(extras != null)
	            {
	            	dishId = extras.getString(DISH_ID_KEY, "");
	            }
	        	
	        	// New dishes are refused once the limit is reached; on refusal no loader starts
	        	// and the page closes when the upgrade dialog is dismissed.
	        	if(checkAuthorization(dishId))
		    	{
		        	startDataLoader(new LoaderInputData(dishId));
		    	}	        	        	
	        }	    	
	    }  			    
    }	
    
    @Override 
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// The role decides both whether dishes may be created at all and how many may be stored.
    	SystemRoles role = MMMApplication.getConfiguration().getCurrentRole(getApplicationContext());
    	DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
    	
    	// Nothing is saved before the loader has installed an adapter, so recreation then reloads
    	// from the intent.
    	if(adapter == null)
    	{
    		return;
    	}
    	
    	// Saves only when creating dishes is authorized and either the stored dish count is below
    	// the role limit or the dish already has an id. Example: limit 5 with 5 dishes stored
    	// saves an existing dish but not a new one, matching checkAuthorization.
    	if(FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.FoodCreateDish, role) 
    			&& ((PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).getDishesCount() < FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.FoodCreateDish, role).getLimitation())
    				|| (adapter != null && !"".equals(adapter.getDish().id))))
    	{
    		savedInstanceState.putBoolean(DISH_MODIFIED_KEY, isDishModified);    		
    		// The dish is taken from the adapter, so it includes items, amounts and name edited
    		// but not yet saved.
    		savedInstanceState.putSerializable(DISH_KEY, adapter.getDish());        	
        	savedInstanceState.putFloat(D_FAT_KEY, desiredMacronutrientDistributionFat);
        	savedInstanceState.putFloat(D_PROT_KEY, desiredMacronutrientDistributionProtein);
        	savedInstanceState.putFloat(D_CARB_KEY, desiredMacronutrientDistributionCarbs);    	
        	savedInstanceState.putSerializable(WEIGHT_UNIT_KEY, foodWeightUnit);
        	savedInstanceState.putSerializable(ENERGY_UNIT_KEY, foodEnergyUnit);
    	}
    }
    
    /**
     * Opens the food selection for the add item, otherwise shows a dialog for editing the clicked food item.
     */
    public boolean onChildClick(ExpandableListView parent, View view, final int groupPosition, final int childPosition, long id)
	{        
    	boolean handled = false;
    	
    	// Taps are ignored in edit action mode so a tap while items are selected opens no dialog;
    	// false lets default handling run.
    	if(!isInEditActionMode())
        {
	    	DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
	    	FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder)adapter.getChild(groupPosition, childPosition);
	    	
	    	// The add-item row opens food selection instead of the amount dialog.
	    	if(item.tagName.equals("com.elrora.mmm.widget.DishPageExpandableListAdapter.ADD_ITEM_TAG_NAME"))
	    	{
	    		Intent intent = new Intent("com.elrora.mmm.action.SelectFoodPage.ADD_TO_DISH_ACTION");
	    		final Calendar currentDate = getCurrentDate();
	    		
	    		intent.setClass(this, SelectFoodPage.class);            
	    		// Extras tell SelectFoodPage it was opened from here and give it the current date
	    		// and the id of the dish being built.
	    		intent.putExtra("com.elrora.mmm.action.SelectItemPage.PARENT_KEY", DishPage.PARENT_KEY_VALUE);
	            intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", currentDate);
	            intent.putExtra("com.elrora.mmm.action.SelectFoodPage.DISH_ID_KEY", adapter.getDish().id);
	            
	            if(currentDate == null)
	            	LOG.error("Current date is null when starting select food page.");
	            
	            // The chosen item comes back in onActivityResult under ADD_TO_DISH_REQUEST.
	            startActivityForResult(intent, ADD_TO_DISH_REQUEST);
	    	}
	    	else
	    	{	            		        		
	    		// Final copies so the dialog listener below can reach the adapter and the original
	    		// item.
	    		final DishPageExpandableListAdapter clickedAdapter = adapter;
	    		final FoodItemDishMealDataHolder clickedItem = item; 
	    		
	    		// The dialog edits a clone, so Cancel leaves the item as it was; values are copied
	    		// back only on the positive button.
	    		InputDialogFragment dialog = InputDialogFragment.createInputDialog(new SimpleDialogFragmentListener() 
		    	{    										
					@Override
					public void onPositiveClick(SimpleDialogFragment dialog) 
					{							    		
						FoodItemDishMealDataHolder editedItem = ((InputDialogFragment)dialog).getFoodItem();
						// The flag only ever turns on here and only for stored dishes (no
						// mealDefinitionId), when the gram amount or the unit tag changed; for
						// dish data it keeps its current value.
						isDishModified = isDishModified || ((clickedAdapter.getDish().mealDefinitionId == null || clickedAdapter.getDish().mealDefinitionId.equals("")) 
								&& (clickedItem.gramAmount != editedItem.gramAmount || !editedItem.getSelectedFoodUnit().tagName.equals(clickedItem.getSelectedFoodUnit().tagName)));
						// The dish total moves by the item's change before the item is
						// overwritten. Example: dish 300 g, item 100 g edited to 150 g gives a
						// dish of 350 g.
						clickedAdapter.getDish().gramAmount = clickedAdapter.getDish().gramAmount + (editedItem.gramAmount - clickedItem.gramAmount);
				    	clickedItem.gramAmount = editedItem.gramAmount;
				    	clickedItem.setSelectedFoodUnit(editedItem.getSelectedFoodUnit());
		        		clickedAdapter.notifyDataSetChanged();
		        		// The menu is refreshed only when the dish counts as modified.
		        		if(isDishModified) invalidateOptionsMenu();
		        		// The chart is redrawn with the cached targets and units, since only the
		        		// items changed.
		        		updatePieChart(desiredMacronutrientDistributionFat, desiredMacronutrientDistributionProtein, 
		        				desiredMacronutrientDistributionCarbs, foodWeightUnit, foodEnergyUnit);												
					}						  			
		    		
		    		@Override
		    		public void onNegativeClick(SimpleDialogFragment dialog) 
		    		{  
		    		}
				}, R.string.page_food_wheel_title, R.string.Done, R.string.Cancel, (FoodItemDishMealDataHolder)item.clone());
		    	
		    	dialog.show(getFragmentManager(), null);	        		        		
	    	}

	    	handled = true;
        }
        return handled;
	}
    
    /**
     * Processes result from activity who's result was requested to refresh the list of items.
     * @param requestCode The code that was used when requesting for a result. Used to check if there is a matching result.
     * @param resultCode Result code returned from the called activity. Used to check if the result was positive.
     * @param data The actual result.
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);		
		
        // Only a confirmed result from the food selection started in onChildClick is handled.
        if (resultCode == RESULT_OK && requestCode == ADD_TO_DISH_REQUEST) 
        {        	        	
        	// Add the selected food item to the dish unless it is already present.
        	DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
        	
        	if(adapter != null)
        	{
        		FoodItemDishMealDataHolder item = (FoodItemDishMealDataHolder)data.getSerializableExtra("com.elrora.mmm.action.SelectItemPage.RESULT_DATA_KEY");
	        	if(item != null)
	        	{
		        	// addItem returns false when the item is already in the dish, which leads to
		        	// the message below instead of a change.
		        	if(adapter.addItem(item))
		        	{
		        		// Assigned, not combined: adding to a stored dish marks it modified, while
		        		// for dish data the flag is set to false.
		        		isDishModified = adapter.getDish().mealDefinitionId == null || adapter.getDish().mealDefinitionId.equals("");
		        		invalidateOptionsMenu();
		        		updatePieChart(desiredMacronutrientDistributionFat, desiredMacronutrientDistributionProtein, 
		        				desiredMacronutrientDistributionCarbs, foodWeightUnit, foodEnergyUnit);
		        	}
		        	else
		        	{
		        		LOG.warn("Unable to add food item to dish. Item is already present in dish.");
		        		// The message template is filled with the name of the item that was not
		        		// added.
		        		Toast.makeText(this, String.format(getString(R.string.item_added_message_food_dish), item.name), Toast.LENGTH_LONG).show();
		        	}
	        	}
	        	else
	        	{
	        		LOG.error("Unable to add food item to dish. Food item is null.");
	        	}
        	}
        	else
        	{
        		LOG.error("Unable to add food item to dish. The list adapter is null.");
        	}
        }
	}
    
    /**
     * Creates the menu in the action bar. 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {    	
    	LOG.trace("Creating options menu.");
    	
        MenuInflater inflater = getMenuInflater();
        // The menu holds the save item, whose visibility onPrepareOptionsMenu sets each time the
        // menu is invalidated.
        inflater.inflate(R.menu.dish_page_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Shows the save menu item only when a dish is loaded and it is not dish data. 
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {    	    
    	// The adapter is null until the loader or saved state has supplied a dish, and the save
    	// item is then hidden.
    	DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
    	FoodItemDishMealDataHolder dish = null;
    	
    	if(adapter != null)
    	{
    		dish = adapter.getDish();
    	}
    	
    	MenuItem item = menu.findItem(R.id.dish_page_menu_save);
        // Save is shown only for stored or new dishes; dish data is saved by leaving the page
        // instead. The null check on dish also keeps adapter from being used while null.
        item.setVisible(dish != null && (adapter.getDish().mealDefinitionId == null || adapter.getDish().mealDefinitionId.equals("")));            	
		    	
    	return true;
    }
    
    /**
     * Handles the home and save buttons on the action bar and redirects to default implementation for the other buttons.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {  	
    	boolean handled = false;
    	
    	// Home and Save are handled here; all other items go to the base class.
    	switch (item.getItemId()) 
    	{
    		case android.R.id.home:
    			    		
    			handled = true;
    			// Home runs the same flow as Back, so unsaved changes are asked about or dish data
    			// is saved.
    			handleCancel();    		    		         
    	        break;    	    	
    		case R.id.dish_page_menu_save:
    			
    			handled = true;
    			handleSave();    		    		         
    	        break;
        	default:
        		handled = super.onOptionsItemSelected(item);        
	    }
    	
    	return handled;
    }
    
    /**
     * Handles the back button same way as pressing cancel.
     */
    @Override
    public void onBackPressed() 
    {
    	// The default finish is replaced so leaving the page saves dish data and asks about
    	// modified dishes.
    	handleCancel();
    }
    
    /**
     * Updates the dish name when it has been set. 	
	 * @param s New content of the name edit text.
	 */
    @Override
	public void afterTextChanged(Editable s) 
	{								
    	// Each change to the name field is written into the adapter's dish, which handleSave
    	// checks for an empty or duplicate name.
    	DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
    	if(adapter != null)
    	{
    		adapter.getDish().name = s.toString();
    	}
    	else
    	{
    		LOG.error("Unable to update dish name. Adapter is null.");
    	}
	}
    
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Do nothing.
	}
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
		// Do nothing.
	}

	@Override
	public void handleResult(LoaderOutputData result) 
    {    	
    	// The loader's output holds the dish and the distribution and units for the chart.
    	if(result != null)
    	{
    		// The title changes only for a named dish; otherwise the title set in loadViews stays.
    		if(result.dish != null && !"".equals(result.dish.name))
        	{
        		getActionBar().setTitle(result.dish.name);
        	}
    		
	    	// The list is rebuilt before the chart, since updatePieChart reads the dish from the
	    	// new adapter.
	    	updateList(result.dish);
	    	updatePieChart(result.desiredMacronutrientDistributionFat, result.desiredMacronutrientDistributionProtein, 
		    			result.desiredMacronutrientDistributionCarbs, result.foodWeightUnit, result.foodEnergyUnit);
    	}
    	else
    	{
    		LOG.error("Unable to update view. Result is null.");
    	}
    }
	
	private void updateList(FoodItemDishMealDataHolder dish)
	{
    	// A new adapter is made on every call; the group count is read now to expand every group
    	// below.
    	DishPageExpandableListAdapter adapter = DishPageExpandableListAdapter.getInstance(this, dish);    	
    	int groupCount = adapter.getGroupCount();
    	
    	// The listener is detached while the text is set, so loading a name is not handled as a
    	// user edit in afterTextChanged.
    	dishName.removeTextChangedListener(this);
    	dishName.setText(adapter.getDish().name);    	
    	// Only a new dish, with an empty id, can be named, and never while edit action mode is on.
    	dishName.setEnabled(!isInEditActionMode() && adapter.getDish().id.equals(""));
    	dishName.setFocusable(adapter.getDish().id.equals(""));
    	dishName.setClickable(adapter.getDish().id.equals(""));
    	dishName.addTextChangedListener(this);
    	
    	// Setting the adapter replaces the previous dish, which later handlers read back through
    	// getExpandableListAdapter.
    	foodItemsList.setAdapter(adapter);    	
    	
    	// All groups are expanded, and because group clicks are consumed they stay expanded.
    	for(int i=0;i<groupCount;i++)
	    {
    		foodItemsList.expandGroup(i,true);
	    }
    	
    	// Save visibility depends on the new dish, so the menu is rebuilt.
    	invalidateOptionsMenu();
	}
	
	@Override
	protected void handleCreateActionMode()
	{
		super.handleCreateActionMode();
		
		// The name is locked while items are selected, so typing can't change the dish during the
		// action mode.
		dishName.setEnabled(false);
    	dishName.setFocusable(false);
	}
	
	@Override
	protected void handleDestroyActionMode()
	{
		super.handleDestroyActionMode();
		
		DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
				
		// On leaving the action mode the name becomes editable again only for a new dish with an
		// empty id.
		dishName.setEnabled(adapter != null && adapter.getDish().id.equals(""));
    	dishName.setFocusable(adapter != null && adapter.getDish().id.equals(""));
    	dishName.setFocusableInTouchMode(adapter != null && adapter.getDish().id.equals(""));
	}

	private void updatePieChart(float desiredMacronutrientDistributionFat, float desiredMacronutrientDistributionProtein, 
			float desiredMacronutrientDistributionCarbs, UnitDataHolder foodWeightUnit, UnitDataHolder foodEnergyUnit)
    {   	    	
		// The composition is recomputed from the dish's items on each call, so it always matches
		// the list as it is now.
		DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
    	
		if(adapter != null)
		{
			FoodItemDishMealDataHolder dish = adapter.getDish();
			
			if(dish != null)
			{
				// A fresh holder is filled by DataUtils from the dish's food items, so nothing
				// from earlier calls is carried over.
				FoodCompositionDataHolder foodComposition = new FoodCompositionDataHolder();
		    	
		    	if(dish != null)
		    	{
		    		DataUtils.updateFoodComposition(foodComposition, dish.foodItems);
		        }	    	
		    	
		    	// The values are cached before the unit check, so later redraws reuse them even
		    	// when this call could not draw.
		    	this.desiredMacronutrientDistributionFat = desiredMacronutrientDistributionFat;
		    	this.desiredMacronutrientDistributionProtein = desiredMacronutrientDistributionProtein;
		    	this.desiredMacronutrientDistributionCarbs = desiredMacronutrientDistributionCarbs;
		    	this.foodWeightUnit = foodWeightUnit;
		    	this.foodEnergyUnit = foodEnergyUnit;
		    	
		    	if (foodComposition != null && foodWeightUnit != null && foodEnergyUnit != null)
		    	{		        	
		    		// Amount labels are passed in carbs, protein, fat order, each rounded to the
		    		// weight unit's decimals and followed by its name.
		    		pieChart.setMacronutrientAmountStrings(
		    				String.valueOf(Utils.formatValue(foodComposition.getCarbGram(), foodWeightUnit.getDecimals())) + " " + foodWeightUnit.getName(),
		    				String.valueOf(Utils.formatValue(foodComposition.getProtGram(), foodWeightUnit.getDecimals())) + " " + foodWeightUnit.getName(),
		    				String.valueOf(Utils.formatValue(foodComposition.getFatGram(), foodWeightUnit.getDecimals())) + " " + foodWeightUnit.getName());
		    		// The dish's total energy is shown in the energy unit; the second value is
		    		// zero.
		    		pieChart.setEnergy(dish != null ? dish.getTotalEnergy() : 0, 0, foodEnergyUnit, false, "");        			
		    		// Target and actual shares are passed in fat, protein, carbs order, with the
		    		// actual shares taken from the composition's energy distribution.
		    		pieChart.setDesiredDistributionByEnergy(desiredMacronutrientDistributionFat, desiredMacronutrientDistributionProtein, desiredMacronutrientDistributionCarbs);
		    		pieChart.setDistributionByEnergy((float)foodComposition.getFatEnergyDistr(), (float)foodComposition.getProtEnergyDistr(), (float)foodComposition.getCarbEnergyDistr());
		        }
		        else
		        {
		        	LOG.error("Unable to update pie chart. Food composition, energy unit and/or weight unit is null.");
		        }
			}
			else
			{
				LOG.error("Unable to update pie chart. Dish is null.");
			}
		}
		else
		{
			LOG.error("Unable to update pie chart. Adapter is null.");
		}
    }
	
	@Override
	protected EditActions getSupportedEditActions()
	{
		// Removing items is the only edit action offered in the action mode.
		return EditActions.Remove;
	}
	
	@Override
	protected IEditableExpandableListAdapter getAdapter()
	{
		// The base class reaches the list adapter through this to drive selection and the action
		// mode.
		return (IEditableExpandableListAdapter)foodItemsList.getExpandableListAdapter();
	}

	@Override
	protected void performSelectedActionOnItems(List<FoodItemDishMealDataHolder> items, EditActions selectedAction)
	{
		if(items == null)
		{
			LOG.error("Unable to perform edit action on dish item. Item is null.");
		}
		else if(selectedAction == null)
		{
			LOG.error("Unable to perform edit action on dish item. Selected edit action is null.");
		}
		else
		{
			switch (selectedAction) 
			{
				case Remove:					
			    	
			    	DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
			    	
			    	if(adapter != null)
			    	{
			    		// Set once before the loop: removing from a stored dish marks it modified,
			    		// while for dish data the flag is set to false.
			    		isDishModified = adapter.getDish().mealDefinitionId == null || adapter.getDish().mealDefinitionId.equals("");
						
			    		for(FoodItemDishMealDataHolder item : items)
						{
				    		// Each removal refreshes the menu and redraws the chart from the items
				    		// that remain.
				    		adapter.removeItem(item);			        	
				    		invalidateOptionsMenu();
				    		updatePieChart(desiredMacronutrientDistributionFat, desiredMacronutrientDistributionProtein, 
				    				desiredMacronutrientDistributionCarbs, foodWeightUnit, foodEnergyUnit);
						}
			    	}					
					break;
				default:
					// Actions other than Remove only log an error and leave the dish unchanged.
					LOG.error("Unable to perform edit action on dish item. Selected edit action ('{}') is unsupported.", selectedAction);
					break;
			}
		}
	}
	
	private void saveDish()
	{
		PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
    	DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
    	
    	if(adapter != null)
    	{        		
    		try 
    		{
    			// The dish's total gram amount is checked first; an IllegalArgumentException from
    			// this check stops the save.
    			VarData.varLimitsControl(adapter.getDish().gramAmount);  
    		}
    		catch (IllegalArgumentException e) 
    		{        			 
    			LOG.warn("Tried to create dish weighing more than " + Double.toString(VarData.MaximumFoodGramValue) + " gram or less than 0 gram.", e);  
    			
    			// Show a warning that the dish may not weigh more than a certain weight value.
				SimpleDialogFragment warnDialog = SimpleDialogFragment.createAlertDialog(
						new SimpleDialogFragmentListener()
						{							
							@Override
							public void onPositiveClick(SimpleDialogFragment dialog) 
							{
								// Do nothing.
							}
							
							@Override
							public void onNegativeClick(SimpleDialogFragment dialog) 
							{
								// Do nothing.
							}
						}, 
						getString(R.string.dish_page_save_warning_too_much_title), 
						TextUtils.expandTemplate(getText(R.string.dish_page_save_warning_too_much_text), Utils.formatValue(VarData.MaximumFoodGramValue, 0)).toString(), 
						R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
				
				// After the weight warning the method returns, so nothing is written and the page
				// stays open for correction.
				warnDialog.show(getFragmentManager(), null);				
				
        		return;
    		}
        		        		
        	// Dish data is written back with replaceMyDishData and no message; stored dishes are
        	// inserted or replaced below.
        	if(adapter.getDish().mealDefinitionId != null && !adapter.getDish().mealDefinitionId.equals("")) // Dish data.
        	{
        		db.replaceMyDishData(adapter.getDish());
        	}
        	else // Dish.
        	{
        		// An empty id means the dish has never been stored, so it is inserted; otherwise
        		// the stored copy is replaced.
        		if("".equals(adapter.getDish().id))
        		{
        			db.insertMyDish(adapter.getDish());
        		}
        		else
        		{
        			db.replaceMyDish(adapter.getDish());
        		}
        		
        		Toast.makeText(getApplicationContext(), getString(R.string.my_dish_saved), Toast.LENGTH_LONG).show();
        	}	        		
        	// Every branch that writes reports RESULT_OK and closes the page.
        	setResult(RESULT_OK);        		
    		finish();
    	}
    	else
    	{
    		LOG.error("Unable to save dish. Adapter is null.");
    	}
	}

	@Override
	protected DataLoader<LoaderInputData, LoaderOutputData> getDataLoader(View progressIndicator)
	{
		// The loader gets this page for its result, the database helper and the view to show while
		// loading.
		return new DishPageDataLoader(this, PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()), progressIndicator);
	}
	
	private boolean isEditDishData(DishPageExpandableListAdapter adapter)
	{
		// True for dish data, which is any dish with a non-empty mealDefinitionId.
		return adapter.getDish().mealDefinitionId != null && !adapter.getDish().mealDefinitionId.equals("");
	}
	
	private boolean isEditDish(DishPageExpandableListAdapter adapter)
	{
		// True for a dish that already has a stored id.
		return !"".equals(adapter.getDish().id);
	}
	
	private void askSaveDish(DishPageExpandableListAdapter adapter)
	{
		// Yes goes through handleSave, which may show a warning and keep the page open; No
		// discards the changes and navigates up with RESULT_CANCELED.
		SimpleDialogFragment dialog = SimpleDialogFragment.createAlertDialog(new SimpleDialogFragmentListener()
		{
			@Override
			public void onPositiveClick(SimpleDialogFragment dialog) 
			{
				handleSave();
	        }
			
			@Override
			public void onNegativeClick(SimpleDialogFragment dialog) 
			{   
				setResult(RESULT_CANCELED);
				navigateUp(DishPage.this);
	        }
		}, R.string.dialog_exit_title, 
				R.string.dialog_exit_text, 
				R.string.Yes, 
				R.string.No);
		
		dialog.show(getFragmentManager(), null);
	}
	
	private void showWarning(DishPageExpandableListAdapter adapter)
	{
		int titleId;
		int messageId;
		
		// A null or empty name counts as missing in the choice below.
		String name = adapter.getDish().name;
		
		// Picks the warning title: no items gives the no-items warning, items without a name give
		// the no-name warning, and items with a name give the duplicate-name warning.
		if(adapter.hasFoodItems())
		{
			if(name != null && name.length() >= 1)
			{
				titleId = R.string.dish_page_save_warning_duplicate_dish_name_title;
			}
			else
			{
				titleId = R.string.dish_page_save_warning_no_dish_name_title;
			}
		}
		else
		{
			titleId = R.string.dish_page_save_warning_no_dish_items_title;
		}
		
		// Picks the warning text by the same rules as the title.
		if(adapter.hasFoodItems())
		{
			if(name != null && name.length() >= 1)
			{
				messageId = R.string.dish_page_save_warning_duplicate_dish_name_text;
			}
			else
			{
				messageId = R.string.dish_page_save_warning_no_dish_name_text;
			}
		}
		else
		{
			messageId = R.string.dish_page_save_warning_no_dish_items_text;
		}
		
		SimpleDialogFragment warnDialog = SimpleDialogFragment.createAlertDialog(
		new SimpleDialogFragmentListener()
		{							
			@Override
			public void onPositiveClick(SimpleDialogFragment dialog) 
			{
				// Do nothing.
			}
			
			@Override
			public void onNegativeClick(SimpleDialogFragment dialog) 
			{
				// Do nothing.
			}
		}, 
		titleId, 
		messageId, 
		R.string.Ok, SimpleDialogFragment.NO_RESOURCE_ID);
		
		warnDialog.show(getFragmentManager(), null);
	}
	
	private boolean checkAuthorization(String dishId)
	{
		// Starts as allowed and is refused only by the test below.
		boolean isAuthorized = true;
		SystemRoles role = MMMApplication.getConfiguration().getCurrentRole(getApplicationContext());
		
		// Refused when the role may not create dishes at all, or when the stored dish count has
		// reached the limit and the dish is new (empty id). Example: limit 3 with 3 stored dishes
		// refuses a new dish but allows editing an existing one.
		if(!FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.FoodCreateDish, role) 
				|| ((PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).getDishesCount() >= FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.FoodCreateDish, role).getLimitation()
					&& "".equals(dishId))))    		
		{
			isAuthorized = false;
			UpgradeDialogFragment dialog = UpgradeDialogFragment.getInstance(R.string.upgrade_dialog_food_dishes_text, new UpgradeDialogFragmentListener() 
    		{						
				// Learn more opens UpgradePage with the current date.
				@Override
				public void onLearnMoreClicked(UpgradeDialogFragment dialog) 
				{
					Intent intent = new Intent(DishPage.this, UpgradePage.class);
		    		intent.putExtra("com.elrora.mmm.action.SubLevelPage.CURRENT_DATE_KEY", getCurrentDate());
		    		startActivity(intent);   		
				}
				
				@Override 
				public void onDismiss(DialogInterface dialog) 
				{
					// Dismissing the upgrade dialog closes this page, since it was not filled with
					// a dish.
					DishPage.this.finish();
				}
			});
			
    		dialog.show(getFragmentManager(), null);
		}
		
		return isAuthorized;
	}
	
	private void handleSave()
	{
		DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
		
		// With neither a mealDefinitionId nor an id, the dish is new and is created; otherwise an
		// existing dish or dish data is changed.
		if(!isEditDishData(adapter) && !isEditDish(adapter))
		{ // Try to create dish.
    		String dishName = adapter.getDish().name;
    		
			// A new dish needs at least one item, a non-empty name, and doesDishExists returning
			// an empty string, which is treated here as no stored dish having that name.
			if(adapter.hasFoodItems() && dishName != null && !"".equals(dishName)
					&& PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration()).doesDishExists(dishName).equals(""))
    		{
				saveDish();
    		}
    		else
    		{
    			showWarning(adapter);
    		}
    	}
    	else
    	{ // Try to change dish.
    		// A change is written only if the dish still has items and isDishModified is set;
    		// otherwise a warning is shown.
    		if(adapter.hasFoodItems() && isDishModified)
    		{
    			saveDish();
    		}
    		else
    		{
    			showWarning(adapter);
    		}
    	}
	}
	
	private void handleCancel()
	{
		DishPageExpandableListAdapter adapter = (DishPageExpandableListAdapter)foodItemsList.getExpandableListAdapter();
				
		// Dish data is saved without asking whenever the page is left; saveDish closes the page
		// unless the weight check fails.
		if(adapter != null && adapter.getDish().mealDefinitionId != null && !adapter.getDish().mealDefinitionId.equals("")) // Dish data.
		{
			saveDish();
		}
		else if(adapter != null && isDishModified)
		{
			// A modified dish asks before leaving; an unmodified one just closes with
			// RESULT_CANCELED.
			askSaveDish(adapter);			
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
