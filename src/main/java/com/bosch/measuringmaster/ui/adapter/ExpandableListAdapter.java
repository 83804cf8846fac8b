/*
 * Shows a CalculatorModel as an expandable list: one row per group, with an editable name, a
 * quantity-unit button, an area total, a delete icon and an expand arrow, and one row per item,
 * with name, width, height and quantity fields plus create and delete icons. getGroupView and
 * getChildView fill recycled rows from the model and recompute areas through MathUtils. Most
 * edits, deletions and expansion requests are forwarded to the OnSaveCalculatorChanges listener
 * rather than applied here, so the host must register it before rows are touched. Shared fields
 * (the static holders, sGrpPos, sChildpos and the last focused views) carry the most recently
 * bound or focused row between binding, the quantity popup and onOrientationChanged. Settings
 * updates arrive through onSettingsChanged, which swaps the AppSettings and rebinds every row.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.AreaCalculatorItemType;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.Converter;
import com.bosch.measuringmaster.model.ItemCalculator;
import com.bosch.measuringmaster.model.ItemCalculatorGroup;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ExpandableListAdapter is used to provide data to the list.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter implements AppSettings.OnSettingsChangedListener {

    /**
     * Log tag used when an item's area cannot be computed because a stored number fails to parse.
     */
    private static final String TAG = ExpandableListAdapter.class.getName();

    /**
     * Holder of the group row bound most recently. It is static, so each getGroupView call
     * overwrites it, and getChildView, selectQuantity and onOrientationChanged all read whichever
     * group was bound last.
     */
    public static GroupViewHolder groupViewHolder;

    /**
     * Holder of the child row bound most recently; onOrientationChanged clears focus through it,
     * and the name field's editor action reads its next-focus id.
     */
    public static ChildViewHolder childViewHolder;
    private static final String STATE_POSITION = "POSITION";

    public static String get_own_quantity;

    /**
     * Callbacks through which the adapter hands every structural change, name edit, quantity
     * choice and keyboard state to its host; group and child positions are indexes into
     * calculator.getItemCalculatorGroups().
     */
    public interface OnSaveCalculatorChanges {

        void onDeleteCalculatorGroupRow(int position);

        void onDeleteCalculatorChildRow(int groupPosition, int childPosition);

        void onCreateCalculatorChildRow(int groupPosition, int childPosition);

        /**
         * Called when the expand arrow of a group row is clicked; the host toggles that group.
         */
        void onExpandCollapseGroupRow(int position);

        void UpdateViewOnActionBarClick();

        void saveCalculatorGroupArea(int grpPos, double sumOfChildAreas);

        /**
         * Called from getGroupView for an open group, until the expand arrow has been clicked
         * once.
         */
        void expandGroupRow(int grpPos);

        /**
         * Called from getGroupView for a closed group, under the same condition as expandGroupRow.
         */
        void collapseGroupRow(int grpPos);

        /**
         * Receives true from name touches, icon clicks and the quantity button, and false when a
         * width, height or quantity field is touched or an item name is confirmed.
         */
        void onKeyboardToggle(boolean isOpen);

        void onEditGroupName(List<ItemCalculatorGroup> area_calculator, int grpPos, String units);

        void onCreateGroupName(int grpPos, String units);

        void onEditChildItemName(List<ItemCalculatorGroup> area_calculator, int grpPos, int childPos, String item_name);

        void onEditSaveChanges(String unit, String contactNumber, ItemCalculatorGroup item_group);

        /**
         * The popup unit choices call this with a null EditText, the unit's string resource, the
         * group's user-defined quantity and sGrpPos.
         */
        void onEditQuantity(EditText etQuantity, String unit, String contactNumber, int grpPos,
                ItemCalculatorGroup item_group);

        void onEditQuantityForUserDefined(EditText etQuantity, String unit, String contactNumber, int grpPos,
                ItemCalculatorGroup item_group);

        /**
         * Tells the host which field of a child row is being edited and whether it holds the
         * width, height or quantity.
         */
        void onEditChildRowItem(int grpPos, int childPos, EditText quntityEdit, AreaCalculatorItemType item_type);

        /**
         * Called by calculate with the item's raw strings, its quantity, the computed item area,
         * the current group sum and the replace flag.
         */
        void createChildItemName(int grp_pos, int Child_pos, String item_name, String txtWidth, String txtHeight,
                double qty, double sumOfChildAreas, double areaOfEachGroup, boolean serverCalc);

        /**
         * Called when the own-quantity field inside the quantity popup is touched.
         */
        void showCalculator();

        /**
         * Receives false at the start of most touches; width, height and quantity touches send
         * true again 150 ms later.
         */
        void shouldDismissBeCalled(boolean isTrue);
    }

    /**
     * Used for inflaters, resources, colors and system services; appSettings is only loaded in the
     * constructor when this is an Activity.
     */
    private Context mContext;

    /**
     * Own-quantity field of the most recently opened quantity popup; static, so it is replaced by
     * each new popup.
     */
    public static EditText edit_quantity;

    /**
     * The popup opened last by selectQuantity; each unit choice dismisses it.
     */
    private PopupWindow popupWindowQuantity;

    ListView list;

    TextView txt_pieces;

    TextView txt_litres;

    /*
     * For quantity pounds/kg/tons.
     */
    TextView txt_pounds;

    TextView txt_kg;

    TextView txt_tons;

    /**
     * Group index of the last focused group or child name field, or of the last tapped quantity
     * button. It is passed to onEditQuantity and used by onOrientationChanged.
     */
    public static int sGrpPos = 0;

    /**
     * Child index of the last item name field whose focus changed; read only by
     * onOrientationChanged.
     */
    private static int sChildpos = 0;

    // To hold the group and child name.
    String rowName = "";

    String grpName = "";

    /**
     * Area sum of the group bound last, reset and rebuilt in every getGroupView call. calculate
     * forwards its current value, so that value belongs to whichever group was drawn last.
     */
    double areaOfEachGroup = 0;

    /**
     * Set by the first expand-arrow click and not cleared in this class; from then on getGroupView
     * stops re-sending each group's open state to the host.
     */
    boolean isExpandBtnClicked = false;

    /**
     * Set true by onSettingsChanged; this class never clears it.
     */
    public boolean unitChanged = false;

    /**
     * Set true each time the quantity popup opens; this class does not clear it.
     */
    public boolean isPopUpOpen = false;

    /**
     * Once a delete icon has been clicked, the focus-loss handlers of group names, item names and
     * quantities skip reading and updating the model.
     */
    private boolean isDeleteClicked = false;

    /**
     * Public flag written outside this class; while true, a name field that gains focus drops it
     * again and a touch on the quantity button clears its focus.
     */
    public boolean isKeyboardOpen = false;

    /**
     * foot, inch and fraction are scratch outputs of setFootInchFractions, read right after it to
     * build width and height text.
     */
    String foot = "";

    String inch = "";

    String fraction = "";

    private static final String STATE_POPUP_OPEN = "POPUP_OPEN";

    private static final String STATE_POPUP_OPEN_DETAIL = "POPUP_DETAIL";

    /**
     * Field kind passed with the last onEditChildRowItem call: width, height or quantity.
     */
    private AreaCalculatorItemType itemType;

    private View currentView;

    /**
     * Last group name field whose focus changed; onOrientationChanged commits its text.
     */
    private View currentGroupFocusView;

    /**
     * Last item name field whose focus changed; onOrientationChanged commits its text.
     */
    private View currentChildFocusView;

    /**
     * The model behind the list; it is read live, so row counts and contents follow the host's
     * changes to it after a rebind.
     */
    CalculatorModel calculator;

    OnSaveCalculatorChanges saveCalculatorChanges;

    static int position;

    TextView measured;

    /**
     * Length unit label.
     */
    String unit;

    /**
     * Taken from appSettings at the start of each child bind; fractin and ftfractin select the
     * feet-inch-fraction display, any other unit the decimal display.
     */
    Converter converter;

    /**
     * Source of the selected unit and number formatters; stays null when the context is not an
     * Activity until onSettingsChanged supplies it.
     */
    protected AppSettings appSettings;

    /**
     * @param area_calculator calculator model shown by the list.
     * @param context interface to global information about an application
     *            environment.
     * @param unitType length unit label.
     */
    public ExpandableListAdapter(final CalculatorModel area_calculator, final Context context,
            final String unitType) {
        mContext = context;
        unit = unitType;
        calculator = area_calculator;
        // Settings are only fetched through an Activity; for any other context appSettings remains
        // null, and every formatting and parsing path below dereferences it.
        if(mContext instanceof Activity){
            appSettings = MeasuringMasterApp.getSettingsManager((Activity)mContext).getAppSettings();
        }

    }


    /**
     * Must be called before the user touches a row, since most touch and click handlers call the
     * listener without checking it for null.
     */
    public void setOnSaveCalculatorChanges(final OnSaveCalculatorChanges save_calclator_changes) {
        saveCalculatorChanges = save_calclator_changes;
    }

    @Override
    public int getGroupCount() {
        // One list row per group in the model, counted afresh on each call.
        return calculator.getItemCalculatorGroups().size();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        List<ItemCalculator> items;
        // The group's item list is read on each call, so counts reflect additions and removals
        // made by the host.
        items = calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators();

        return items.size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return calculator.getItemCalculatorGroups().get(groupPosition);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        final List<ItemCalculatorGroup> list = calculator.getItemCalculatorGroups();
        List<ItemCalculator> items;
        items = list.get(groupPosition).getItemCalculators();
        return items.get(childPosition);
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Ids are plain positions; with hasStableIds false, the list does not treat an id as
        // following the same group after changes.
        return groupPosition;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Child ids repeat across groups, since only the child index is used.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // returns true if the same id always refers to the same object in the
        // underlying data.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
            final ViewGroup parent) {

        // Writes the row's current index back into the group item, so the model carries the
        // position it was last drawn at.
        final ItemCalculatorGroup firstOrderRefItem = (ItemCalculatorGroup) getGroup(groupPosition);
        firstOrderRefItem.setGroupPosition(groupPosition);

        // First use inflates the layout and builds a holder stored in the view's tag; recycled
        // rows reuse that holder. Both paths replace the static groupViewHolder.
        if (convertView == null) {
            final LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_layout_calculator_group, null);

            groupViewHolder = new GroupViewHolder();

            groupViewHolder.icon_delete_group = (ImageView) convertView.findViewById(R.id.icon_delete_group);

            groupViewHolder.groupName = (EditText) convertView.findViewById(R.id.group_name);

            groupViewHolder.groupArea = (TextView) convertView.findViewById(R.id.group_area);

            /*
             * For quantity.
             */
            groupViewHolder.quantity = (Button) convertView.findViewById(R.id.btn_quantity);

            groupViewHolder.unitLabel = (TextView) convertView.findViewById(R.id.groupAreaUnitLabel);

            // For expand/collapse of group.
            groupViewHolder.show_expand_view = (ImageView) convertView.findViewById(R.id.show_expand_view);

            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }
        // Until the arrow is clicked, every bind pushes the model's isGroupOpen flag to the host,
        // so the list's expansion follows the model after rebinding.
        if (!isExpandBtnClicked) {
            if (calculator.getItemCalculatorGroups().get(groupPosition).isGroupOpen()) {
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.expandGroupRow(groupPosition);
            } else {
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.collapseGroupRow(groupPosition);
            }
        }
        // The arrow icon points up for an open group and down for a closed one; an out-of-range
        // index is printed and the row keeps its previous text and icon.
        try {
            groupViewHolder.groupName.setText(firstOrderRefItem.getGroupName());

            groupViewHolder.show_expand_view
                    .setImageResource(calculator.getItemCalculatorGroups().get(groupPosition).isGroupOpen() ? R.drawable.ic_arrow_up
                            : R.drawable.ic_arrow_down);
        } catch (final IndexOutOfBoundsException e) {
            e.printStackTrace();
        }


        // Listeners are set again on each bind, so a recycled row's handlers capture the group
        // position it shows now and not the one it showed before.
        groupViewHolder.groupName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                currentGroupFocusView = v;
                sGrpPos = groupPosition;
                // isDeleteClicked is set by either delete icon and is never reset here. The host
                // replaces this adapter after each delete, so later edits reach a fresh adapter.
                if ((!hasFocus) && (isDeleteClicked == false)) {
                    // Only a trimmed name different from the stored one marks the model modified,
                    // so " Roof " against a stored "Roof" does not count; the trimmed name is
                    // still reported to the host.
                    final EditText resultET_2 = (EditText) v;
                    if (!calculator.getItemCalculatorGroups().get(groupPosition).getGroupName()
                            .equals(resultET_2.getText().toString().trim()))
                        calculator.setModified(true);

                    if (saveCalculatorChanges != null)
                        saveCalculatorChanges.onEditGroupName(calculator.getItemCalculatorGroups(), groupPosition,
                                resultET_2.getText().toString().trim());
                }
                // With the keyboard flagged open the field gives focus straight back, so typing is
                // not started in it.
                if (hasFocus && isKeyboardOpen) {
                    currentGroupFocusView.clearFocus();
                }
            }
        });


        // Returns false so the EditText still handles the touch and takes focus after the host has
        // been told.
        groupViewHolder.groupName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                saveCalculatorChanges.onKeyboardToggle(true);
                showKeyBoardAtView(view, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });


        // Only the Done action commits the name and hides the keyboard; returning false for other
        // actions leaves them to the default handling.
        groupViewHolder.groupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (saveCalculatorChanges != null) {
                        final EditText resultET = (EditText) v;
                        if (saveCalculatorChanges != null)
                            saveCalculatorChanges.onEditGroupName(calculator.getItemCalculatorGroups(), groupPosition,
                                    resultET.getText().toString().trim());
                        hideSoftKeyboard(v);
                    }
                    handled = true;

                }
                return handled;
            }
        });


        // The first click sets isExpandBtnClicked for the rest of this adapter's life, then asks
        // the host to toggle this group.
        groupViewHolder.show_expand_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isExpandBtnClicked = true;
                saveCalculatorChanges.onKeyboardToggle(true);
                expandCollapseGroup(groupPosition);
            }
        });


        // Returns false so the click listener above still fires after the host update.
        groupViewHolder.show_expand_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });


        // The flag is set before the host deletes the group, so the name field's focus loss that
        // follows skips reading the removed entry.
        groupViewHolder.icon_delete_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDeleteClicked = true;
                saveCalculatorChanges.onKeyboardToggle(true);
                deleteGroup(groupPosition);
            }
        });


        groupViewHolder.icon_delete_group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });


        // The button shows the group's stored quantity unit, or the placeholder string when none
        // has been chosen.
        if (!firstOrderRefItem.getQuantity().isEmpty()) {
            groupViewHolder.quantity.setText(firstOrderRefItem.getQuantity());
        } else {
            groupViewHolder.quantity.setText(R.string.qty);
        }

        // Hides the keyboard, records this group in sGrpPos so the popup's choice is reported for
        // it, then opens the unit popup below the button.
        groupViewHolder.quantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View anchorView) {
                saveCalculatorChanges.onKeyboardToggle(true);
                final InputMethodManager inputManager =
                        (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(anchorView.getWindowToken(), 0);
                sGrpPos = groupPosition;
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                selectQuantity((Button) anchorView, firstOrderRefItem);
            }
        });


        groupViewHolder.quantity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isKeyboardOpen) {
                    view.clearFocus();
                }
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });


        // An item adds to the sum only when width and height are non-empty and its formatted
        // quantity is not empty; a parse failure adds 0. Items of 2 and 3.5 give a group area of
        // 5.5.
        areaOfEachGroup = 0;
        for (final ItemCalculator childrenItems : firstOrderRefItem.getItemCalculators()) {
            double areaTemp = 0;
            // For parent group area values.
            if (childrenItems.getWidth().length() > 0 && childrenItems.getHeight().length() > 0
                    && (!(MathUtils.formatValue(childrenItems.getQuantity(), false, appSettings).equals("")))) {
                try {
                    areaTemp = MathUtils.calculateArea(childrenItems, appSettings);
                } catch (final NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException: ", e);
                }
            }
            areaOfEachGroup += areaTemp;
        }


        // A zero total is drawn in grey, any other total in blue; the unit label below uses the
        // same rule.
        groupViewHolder.groupArea.setText(MathUtils.formatValue(areaOfEachGroup, appSettings));

        groupViewHolder.groupArea
                .setTextColor((areaOfEachGroup == 0) ? (ContextCompat.getColor(mContext, R.color.bosch_dark_grey))
                        : (ContextCompat.getColor(mContext, R.color.boschBlueColor)));

        groupViewHolder.unitLabel.setVisibility(View.VISIBLE);

        // When this condition holds, a unit name of four or more characters is cut to its first
        // four, so a stored "litres" shows as "litr"; otherwise the stored unit is shown as is,
        // and an empty one leaves the label blank.
        if ((groupViewHolder.quantity.getText() != mContext.getResources().getString(R.string.qty) && (!firstOrderRefItem
                .getQuantity().isEmpty()) && (firstOrderRefItem.getQuantity().length() > 0))
                && (!firstOrderRefItem.getQuantity().equals(""))) {

            if (firstOrderRefItem.getQuantity().length() >= 4)
                groupViewHolder.unitLabel.setText(firstOrderRefItem.getQuantity().substring(0, 4));
            else
                groupViewHolder.unitLabel.setText(firstOrderRefItem.getQuantity());

        } else {
            groupViewHolder.unitLabel.setText(firstOrderRefItem.getQuantity());
        }

        groupViewHolder.unitLabel
                .setTextColor(((areaOfEachGroup == 0)) ? ContextCompat.getColor(mContext, R.color.bosch_dark_grey)
                        : (ContextCompat.getColor(mContext, R.color.boschBlueColor)));

        notifyDataSetChanged();

        return convertView;
    }

    /**
     * 
     * @param groupPosition group position in the calculator view.
     */
    public void expandCollapseGroup(final Integer groupPosition) {
        if (saveCalculatorChanges != null) {
            saveCalculatorChanges.onExpandCollapseGroupRow(groupPosition);
        }
    }

    /**
     * 
     * @param groupPosition group position in the calculator view.
     */
    private void deleteGroup(final Integer groupPosition) {
        if (saveCalculatorChanges != null) {
            saveCalculatorChanges.onDeleteCalculatorGroupRow(groupPosition);
        }
    }

    /**
     * 
     * @param groupPosition group position in the calculator view.
     * @param childPosition child position in the calculator view.
     */
    private void deleteChildRow(final Integer groupPosition, final Integer childPosition) {
        if (saveCalculatorChanges != null) {
            saveCalculatorChanges.onDeleteCalculatorChildRow(groupPosition, childPosition);
        }
    }

    /**
     * 
     * @param groupPosition group position in the calculator view.
     * @param childPosition child position in the calculator view.
     */
    private void createChildRow(final Integer groupPosition, final Integer childPosition) {
        if (saveCalculatorChanges != null) {
            saveCalculatorChanges.onCreateCalculatorChildRow(groupPosition, childPosition);
        }
    }

    /**
     * Builds and shows the quantity-unit popup for one group. Each unit entry rewrites the labels
     * of the visible rows of that group, reports the choice to the host and dismisses the popup;
     * the own-quantity field opens the host's calculator instead.
     */
    private void selectQuantity(final Button anchor, final ItemCalculatorGroup obj_item_group) {
        final LayoutInflater layoutInflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView =
                layoutInflater.inflate(R.layout.fragment_dialog_quantity,
                        (ViewGroup) groupViewHolder.quantity.findViewById(R.id.select_quantity));
        list = (ListView) popupView.findViewById(R.id.selection_list);
        txt_pieces = (TextView) popupView.findViewById(R.id.txt_pieces);
        /*
         * For quantity.
         */
        txt_litres = (TextView) popupView.findViewById(R.id.txt_litres);

        /*
         * For quantity.
         */
        txt_pounds = (TextView) popupView.findViewById(R.id.txt_pounds);

        /*
         * For quantity.
         */
        txt_kg = (TextView) popupView.findViewById(R.id.txt_kg);

        /*
         * For quantity.
         */
        txt_tons = (TextView) popupView.findViewById(R.id.txt_tons);

        /*
         * For quantity.
         */
        edit_quantity = (EditText) popupView.findViewById(R.id.edit_quantity);

        // The own-quantity field is pre-filled with the group's user-defined value, or shows a
        // hint when it is empty; a null value leaves the field as inflated.
        if ((obj_item_group != null) && (obj_item_group.getUserDefinedQuantity() != null)) {
            if (obj_item_group.getUserDefinedQuantity().length() > 0)
                edit_quantity.setText(obj_item_group.getUserDefinedQuantity());
            else
                edit_quantity.setHint(R.string.set_own_qty);
        }

        // Width and height come from integer resources; the popup is focusable, and the background
        // drawable lets it close on a touch outside it on older platform versions.
        popupWindowQuantity = new PopupWindow(popupView, mContext.getResources()
                .getInteger(R.integer.quantity_popup_width),
                mContext.getResources().getInteger(R.integer.quantity_popup_height), true);
        popupWindowQuantity.setBackgroundDrawable(new ColorDrawable());
        final Handler mPopupOpenHandler = new Handler();
        // The show call is posted to the current thread's looper, so it runs after the click that
        // opened it has finished.
        mPopupOpenHandler.post(new Runnable() {
            @Override
            public void run() {
                popupWindowQuantity.showAsDropDown(anchor, mContext.getResources()
                        .getInteger(R.integer.quantity_popup_offset_x), 0);
            }
        });

        isPopUpOpen = true;

        // Each unit choice updates the labels of the group row whose quantity button opened this
        // popup and of that group's child rows, which follow it in the list. Then it reports the
        // choice through onEditQuantity with a null EditText.
        final View groupRow = (View) anchor.getParent();
        final ViewGroup groupList = (ViewGroup) groupRow.getParent();
        final GroupViewHolder groupHolder = (GroupViewHolder) groupRow.getTag();
        final List<ChildViewHolder> childHolders = new ArrayList<>();
        // Rows are scanned from the one after the group row until a tag that is not a
        // ChildViewHolder or the end. For attached rows [G0, C0, C1, G1] and an anchor in G0, it
        // collects C0 and C1; rows not attached get their labels from the model when bound again.
        for (int i = groupList.indexOfChild(groupRow) + 1;
                i < groupList.getChildCount() && groupList.getChildAt(i).getTag() instanceof ChildViewHolder; i++) {
            childHolders.add((ChildViewHolder) groupList.getChildAt(i).getTag());
        }
        txt_pieces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                for (ChildViewHolder childHolder : childHolders) {
                    // The quantity label becomes the unit text, a slash and the squared length
                    // unit, for example "kg/m²" when the length unit label is "m"; the area label
                    // shows the unit alone.
                    childHolder.unitLabelQty.setText(txt_pieces.getText().toString() + "/" + unit + "\u00B2");
                    childHolder.unitLabelArea.setText(txt_pieces.getText());
                }
                groupHolder.unitLabel.setText(txt_pieces.getText());
                groupHolder.quantity.setText(txt_pieces.getText());
                // Reports the fixed resource string for pieces, not the displayed text, together
                // with the group's user-defined quantity and sGrpPos.
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null,
                            mContext.getResources().getString(R.string.unit_pieces), obj_item_group
                            .getUserDefinedQuantity(), sGrpPos, obj_item_group);
                popupWindowQuantity.dismiss();
            }
        });

        /*
         * For quantity.
         */
        txt_litres.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                for (ChildViewHolder childHolder : childHolders) {
                    childHolder.unitLabelQty.setText(txt_litres.getText().toString() + "/" + unit + "\u00B2");
                    childHolder.unitLabelArea.setText(txt_litres.getText());
                }
                groupHolder.unitLabel.setText(txt_litres.getText());
                groupHolder.quantity.setText(txt_litres.getText());
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null,
                            mContext.getResources().getString(R.string.unit_litres), obj_item_group
                            .getUserDefinedQuantity(), sGrpPos, obj_item_group);
                popupWindowQuantity.dismiss();
            }
        });

        /*
         * For quantity.
         */
        txt_pounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                for (ChildViewHolder childHolder : childHolders) {
                    childHolder.unitLabelQty.setText(txt_pounds.getText().toString() + "/" + unit + "\u00B2");
                    childHolder.unitLabelArea.setText(txt_pounds.getText());
                }
                groupHolder.unitLabel.setText(txt_pounds.getText());
                groupHolder.quantity.setText(txt_pounds.getText());
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null,
                            mContext.getResources().getString(R.string.unit_pounds), obj_item_group
                            .getUserDefinedQuantity(), sGrpPos, obj_item_group);
                popupWindowQuantity.dismiss();
            }
        });

        /*
         * For quantity.
         */
        txt_kg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The kg entry also repaints its own background before the popup is dismissed.
                txt_kg.setBackgroundColor(0xFF9EACB4);
                for (ChildViewHolder childHolder : childHolders) {
                    childHolder.unitLabelQty.setText(txt_kg.getText().toString() + "/" + unit + "\u00B2");
                    childHolder.unitLabelArea.setText(txt_kg.getText());
                }
                groupHolder.unitLabel.setText(txt_kg.getText());
                groupHolder.quantity.setText(txt_kg.getText());
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null,
                            mContext.getResources().getString(R.string.unit_kg), obj_item_group
                            .getUserDefinedQuantity(), sGrpPos, obj_item_group);
                popupWindowQuantity.dismiss();
            }
        });

        /*
         * For quantity.
         */
        txt_tons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                for (ChildViewHolder childHolder : childHolders) {
                    childHolder.unitLabelQty.setText(txt_tons.getText().toString() + "/" + unit + "\u00B2");
                    childHolder.unitLabelArea.setText(txt_tons.getText());
                }
                groupHolder.unitLabel.setText(txt_tons.getText());
                groupHolder.quantity.setText(txt_tons.getText());
                if (saveCalculatorChanges != null)
                    saveCalculatorChanges.onEditQuantity(null,
                            mContext.getResources().getString(R.string.unit_tons), obj_item_group
                            .getUserDefinedQuantity(), sGrpPos, obj_item_group);

                popupWindowQuantity.dismiss();
            }
        });

        /*
         * For quantity.
         */
        edit_quantity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                saveCalculatorChanges.showCalculator();
                return false;
            }
        });
    }

    /**
     * Commits pending group and item name edits and clears their focus on
     * orientation change.
     */
    public void onOrientationChanged() {
        // Commits the group name at sGrpPos and marks the model modified when it changed. Focus is
        // then cleared through the static holder, which is the last-bound group row.
        if (currentGroupFocusView != null) {
            final EditText resultET_2 = (EditText) currentGroupFocusView;
            if (!calculator.getItemCalculatorGroups().get(sGrpPos).getGroupName()
                    .equals(resultET_2.getText().toString().trim()))
                calculator.setModified(true);

            if (saveCalculatorChanges != null)
                saveCalculatorChanges.onEditGroupName(calculator.getItemCalculatorGroups(), sGrpPos, resultET_2
                        .getText().toString().trim());
            groupViewHolder.groupName.clearFocus();
        }

        // The item is located by sGrpPos and sChildpos, so it must still exist at those indexes
        // when this runs.
        if (currentChildFocusView != null) {
            final EditText resultET_2 = (EditText) currentChildFocusView;
            if (!calculator.getItemCalculatorGroups().get(sGrpPos).getItemCalculators().get(sChildpos).getName()
                    .equals(resultET_2.getText().toString().trim()))
                calculator.setModified(true);

            if (saveCalculatorChanges != null)
                saveCalculatorChanges.onEditChildItemName(calculator.getItemCalculatorGroups(), sGrpPos, sChildpos,
                        resultET_2.getText().toString().trim());
            childViewHolder.itemName.clearFocus();
        }
    }

    @Override
    public void onGroupExpanded(final int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            final boolean isLastChild, View convertView, final ViewGroup parent) {

        // The item is fetched before the view so all bindings below read the current model entry.
        final ItemCalculator childItem = (ItemCalculator) getChild(groupPosition, childPosition);

        // Same holder pattern as group rows: inflate once and keep the holder in the tag,
        // replacing the static childViewHolder either way.
        if (convertView == null) {
            final LayoutInflater infalInflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = infalInflater.inflate(R.layout.item_layout_calculator_child, null);

            childViewHolder = new ChildViewHolder();

            childViewHolder.itemName = (EditText) convertView.findViewById(R.id.itemName);

            childViewHolder.itemWidth = (EditText) convertView.findViewById(R.id.valueLabelWidth);

            childViewHolder.itemHeight = (EditText) convertView.findViewById(R.id.valueLabelHeight);

            /*
             * For quantity txt_view.
             */
            childViewHolder.itemQty = (EditText) convertView.findViewById(R.id.valueLabelQty);

            childViewHolder.itemArea = (TextView) convertView.findViewById(R.id.itemArea);
            childViewHolder.unitLabelArea = (TextView) convertView.findViewById(R.id.unitLabelArea);
            childViewHolder.unitLabelWidth = (TextView) convertView.findViewById(R.id.unitLabelWidth);
            childViewHolder.unitLabelHeight = (TextView) convertView.findViewById(R.id.unitLabelHeight);
            childViewHolder.unitLabelQty = (TextView) convertView.findViewById(R.id.unitLabelQty);
            childViewHolder.icon_create_item = (ImageView) convertView.findViewById(R.id.icon_create_row);
            childViewHolder.icon_delete_item = (ImageView) convertView.findViewById(R.id.icon_delete_row);
            convertView.setTag(childViewHolder);

        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
            // On a recycled row, when the list reports no selected item (-1), focus moves to the
            // list and the keyboard closes. The parent is cast to ListView, which
            // ExpandableListView extends.
            if ((((ListView) parent).getSelectedItemPosition() == -1)) {
                parent.requestFocus();
                hideSoftKeyboard(convertView);
            }
        }
        // Captured so the name field's editor action can look up the next field inside this same
        // row.
        final View tempConvertView = convertView;
        // The flag is raised before the host deletes the item, so focus loss on this row's fields
        // skips the model.
        childViewHolder.icon_delete_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCalculatorChanges.onKeyboardToggle(true);
                isDeleteClicked = true;
                deleteChildRow(groupPosition, childPosition);
            }
        });

        childViewHolder.icon_delete_item.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });

        // The create icon asks the host to add an item at this row's child position.
        childViewHolder.icon_create_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveCalculatorChanges.onKeyboardToggle(true);
                createChildRow(groupPosition, childPosition);
            }
        });


        childViewHolder.icon_create_item.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                return false;
            }
        });

        // A null name is shown as an empty field.
        if (childItem.getName() != null) {
            childViewHolder.itemName.setText(childItem.getName());
        } else {
            childViewHolder.itemName.setText("");

        }

        // Without settings, converter keeps the unit from the previous bind.
        if (appSettings != null) {
            converter = appSettings.getUnit();
        }

        // Fractional-inch units parse the stored width with the unit formatter; when convertDouble
        // returns -1 the parsed Number is cast straight to Double. The value is converted from
        // millimeters, split into parts and shown as feet, inches, a space and the fraction. A
        // parse failure leaves 0, so all parts stay empty and the field shows a single space.
        if (childItem.getWidth().length() > 0) {
            if (converter.equals(Unit.ftfractin) || converter.equals(Unit.fractin)) {
                double width = 0.0;
                try {
                    width = MathUtils.convertDouble(appSettings.getUnitFormatter().parse(childItem.getWidth()));
                    if (width == -1) {
                        width = (Double) appSettings.getUnitFormatter().parse(childItem.getWidth());
                    }
                    final Unit unit = appSettings.getUnit();
                    // Clamp values at the upper limit to fixed millimeter values.
                    if (width >= 49987.0) {
                        if (unit.equals(Unit.fractin)) {
                            width = 50012.6;
                        } else if (unit.equals(Unit.ftfractin)) {
                            width = 49987.2;
                        }
                    }
                } catch (final ParseException e) {
                    e.printStackTrace();
                }
                final double value = converter.fromMillimeter(width, 1);
                setFootInchFractions(converter, value);
                childViewHolder.itemWidth.setText(String.format("%s%s %s", foot, inch, fraction));
            } else {
                // Other units parse the stored string, cap it at 50000 and format it through
                // convertDoubleValue, so a stored 60000 is shown as 50000 converted to the
                // selected unit.
                double itemWidth = numberConvertor(childItem.getWidth());
                if (itemWidth > 50000.0) {
                    itemWidth = 50000.0;
                }
                final String formattedItemWidth = convertDoubleValue(itemWidth, false);
                childViewHolder.itemWidth.setText(formattedItemWidth);
            }
        } else {
            // An empty width shows an empty field rather than 0.
            childViewHolder.itemWidth.setText("");
        }

        // Height follows the same rules as width: parsing, clamping and fractional or decimal
        // display.
        if (childItem.getHeight().length() > 0) {
            if (converter.equals(Unit.ftfractin) || converter.equals(Unit.fractin)) {
                double height = 0.0;
                try {
                    height = MathUtils.convertDouble(appSettings.getUnitFormatter().parse(childItem.getHeight()));
                    if (height == -1) {
                        height = (Double) appSettings.getUnitFormatter().parse(childItem.getHeight());
                    }
                    final Unit unit = appSettings.getUnit();
                    // Clamp values at the upper limit to fixed millimeter values.
                    if (height >= 49987.0) {
                        if (unit.equals(Unit.fractin)) {
                            height = 50012.6;
                        } else if (unit.equals(Unit.ftfractin)) {
                            height = 49987.2;
                        }
                    }
                } catch (final ParseException e) {
                    e.printStackTrace();
                }
                final double value = converter.fromMillimeter(height, 1);
                setFootInchFractions(converter, value);
                childViewHolder.itemHeight.setText(String.format("%s%s %s", foot, inch, fraction));
            } else {
                double itemHeight = numberConvertor(childItem.getHeight());
                if (itemHeight > 50000.0) {
                    itemHeight = 50000.0;
                }
                final String formattedItemHeight = convertDoubleValue(itemHeight, false);
                childViewHolder.itemHeight.setText(formattedItemHeight);
            }
        } else {
            childViewHolder.itemHeight.setText("");
        }

        // Quantity is formatted with MathUtils.formatValue using the false flag.
        childViewHolder.itemQty.setText(MathUtils.formatValue(childItem.getQuantity(), false, appSettings));


        // Records the focused field and its positions for onOrientationChanged. Losing focus only
        // marks the model modified; the new name itself is reported by the editor action or by
        // onOrientationChanged.
        childViewHolder.itemName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                currentChildFocusView = v;
                sGrpPos = groupPosition;
                sChildpos = childPosition;
                if ((!hasFocus) && (isDeleteClicked == false)) {
                    final EditText resultET_2 = (EditText) v;
                    if (!calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition)
                            .getName().equals(resultET_2.getText().toString().trim()))
                        calculator.setModified(true);

                }
                if (hasFocus && isKeyboardOpen) {
                    currentChildFocusView.clearFocus();
                }
            }
        });


        // Returns false so the name field still takes focus and the requested keyboard appears.
        childViewHolder.itemName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.UpdateViewOnActionBarClick();
                saveCalculatorChanges.onKeyboardToggle(true);
                showKeyBoardAtView(view, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });


        // Done or Next commits the name, clears the keyboard flag and hands the row's next-focus
        // field to the host as a width edit. The next id is read from the last-bound holder but
        // looked up inside this row's view.
        childViewHolder.itemName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                final int nextFocusForwardId = childViewHolder.itemName.getNextFocusForwardId();
                final EditText next = (EditText) tempConvertView.findViewById((nextFocusForwardId));
                boolean handled = false;

                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {

                    saveCalculatorChanges.shouldDismissBeCalled(true);

                    if (saveCalculatorChanges != null) {
                        final EditText itemName_1 = (EditText) v;
                        if (saveCalculatorChanges != null)
                            saveCalculatorChanges.onEditChildItemName(calculator.getItemCalculatorGroups(), groupPosition,
                                    childPosition, itemName_1.getText().toString().trim());
                        saveCalculatorChanges.onKeyboardToggle(false);
                        itemType = AreaCalculatorItemType.itemWidth;
                        if (saveCalculatorChanges != null)
                            saveCalculatorChanges.onEditChildRowItem(groupPosition, childPosition, next, itemType);
                        hideSoftKeyboard(v);
                    }
                    handled = true;

                }
                return handled;
            }
        });

        // Width, height and quantity fields consume their touch by returning true, so the EditText
        // does not take focus or open the system keyboard. The host's editor takes over, and the
        // other three fields get the focus background.
        childViewHolder.itemWidth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                childViewHolder.itemHeight.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemQty.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemName.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));

                hideSoftKeyboard(view);
                saveCalculatorChanges.shouldDismissBeCalled(false);
                saveCalculatorChanges.onKeyboardToggle(false);
                // Dismissal is blocked during the touch and allowed again 150 ms later, after the
                // host has begun editing the field.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveCalculatorChanges.shouldDismissBeCalled(true);
                    }
                }, 150);

                itemType = AreaCalculatorItemType.itemWidth;
                if (saveCalculatorChanges != null) {
                    saveCalculatorChanges.onEditChildRowItem(groupPosition, childPosition, (EditText) view, itemType);
                }

                return true;
            }
        });


        // Same as the width handler but reports a height edit and repaints width, quantity and
        // name.
        childViewHolder.itemHeight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideSoftKeyboard(view);
                childViewHolder.itemWidth.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemQty.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemName.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));

                saveCalculatorChanges.shouldDismissBeCalled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveCalculatorChanges.shouldDismissBeCalled(true);
                    }
                }, 150);

                saveCalculatorChanges.onKeyboardToggle(false);

                itemType = AreaCalculatorItemType.itemHeight;
                if (saveCalculatorChanges != null) {
                    saveCalculatorChanges.onEditChildRowItem(groupPosition, childPosition, (EditText) view, itemType);
                }
                return true;
            }
        });


        // Same as the width handler but reports a quantity edit and repaints width, height and
        // name.
        childViewHolder.itemQty.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideSoftKeyboard(view);
                childViewHolder.itemWidth.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemHeight.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));
                childViewHolder.itemName.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_keyboard_focus));

                saveCalculatorChanges.shouldDismissBeCalled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveCalculatorChanges.shouldDismissBeCalled(true);
                    }
                }, 150);

                saveCalculatorChanges.onKeyboardToggle(false);
                itemType = AreaCalculatorItemType.itemQty;
                if (saveCalculatorChanges != null) {
                    saveCalculatorChanges.onEditChildRowItem(groupPosition, childPosition, (EditText) view, itemType);
                }
                return true;
            }
        });


        childViewHolder.itemQty.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Positions captured at bind time can be stale after a removal; when the group or
                // item no longer exists, the handler does nothing.
                if ((calculator.getItemCalculatorGroups().size() == 0)
                        || (calculator.getItemCalculatorGroups().size() - 1 < groupPosition)
                        || (calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().size() - 1 < childPosition)) {
                } else {
                    if ((!hasFocus) && (isDeleteClicked == false)) {
                        final EditText resultET_2 = (EditText) v;

                        // Stored and parsed quantities are compared as doubles; any difference
                        // marks the model modified. Non-empty text is then stored, so "2,5" in a
                        // locale using '.' is stored as 2.5.
                        if (!(resultET_2.getText().toString().trim().equals(""))) {
                            if (calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators()
                                    .get(childPosition).getQuantity() != quantityConverter(resultET_2.getText()
                                    .toString().trim()))
                                calculator.setModified(true);
                        }

                        if (resultET_2.getText().toString().trim().length() > 0)
                            calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators()
                                    .get(childPosition).setQuantity(
                                    quantityConverter(resultET_2.getText().toString().trim()));
                    } else {
                        final EditText resultET_2 = (EditText) v;
                        if (resultET_2.getText().toString().trim().length() > 0) {
                        }
                    }
                }
            }
        });


        childViewHolder.itemQty.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

                // Every key event stores the current text as the quantity, and an empty field
                // stores 1. Returning false lets the key reach the EditText.
                final EditText resultET_3 = (EditText) v;
                if (resultET_3.getText().toString().trim().length() > 0) {
                    calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition)
                            .setQuantity(quantityConverter(resultET_3.getText().toString().trim()));

                } else {
                    calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition)
                            .setQuantity(1);
                }

                // The back key also drops focus from the quantity field.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    resultET_3.clearFocus();
                }
                return false;
            }
        });

        // Done stores non-empty text and marks the model modified, then calculate reports the item
        // with replace false; empty text still reports the quantity already stored. Returning true
        // consumes every editor action on this field.
        childViewHolder.itemQty.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    final EditText size = (EditText) v;
                    if (size.getText().toString().trim().length() > 0) {
                        calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators()
                                .get(childPosition)
                                .setQuantity(quantityConverter(size.getText().toString().trim()));
                        calculator.setModified(true);
                    }
                    calculate(groupPosition, childPosition, false);
                    size.clearFocus();
                    hideSoftKeyboard(v);
                }
                return true;
            }
        });

        // Item area follows the same conditions as the group sum; it stays 0 when a dimension or
        // quantity is missing or a number fails to parse.
        double value = 0;

        if ((childItem.getWidth().length() > 0) && (childItem.getHeight().length() > 0)
                && (!(MathUtils.formatValue(childItem.getQuantity(), false, appSettings).equals("")))) {
            try {
                value = MathUtils.calculateArea(childItem, appSettings);
            } catch (final NumberFormatException e) {
                Log.e(TAG, "NumberFormatException: ", e);
            }
        }

        // A zero area is drawn in grey and any other in light blue.
        childViewHolder.itemArea.setText(MathUtils.formatValue(value, appSettings));


        childViewHolder.itemArea
                .setTextColor((value == 0) ? ContextCompat.getColor(mContext, R.color.bosch_dark_grey)
                        : ContextCompat.getColor(mContext, R.color.blue_light));

        // Whichever branch runs, the label is the group's quantity unit cut to four characters
        // when it has four or more, then "/", the length unit and "²". "pieces" with "m" gives
        // "piec/m²"; an empty unit gives "/m²". Tablet and phone branches set the same text.
        if ((groupViewHolder.quantity.getText().equals(mContext.getResources().getString(R.string.qty))
                && (!calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().isEmpty()))
                && (calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().length() > 0)) {
            if (!calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().equals("")) {
                if (DeviceUtils.isTablet(mContext)) {

                    if (calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().length() >= 4)
                        childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups()
                                .get(groupPosition).getQuantity().substring(0, 4)
                                + "/"
                                + unit + "\u00B2");
                    else
                        childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups()
                                .get(groupPosition).getQuantity()
                                + "/"
                                + unit + "\u00B2");
                } else {
                    if ((calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().length() > 0)) {
                        if (calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().length() >= 4)
                            childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups()
                                    .get(groupPosition).getQuantity().substring(0, 4)
                                    + "/"
                                    + unit + "\u00B2");
                        else
                            childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups()
                                    .get(groupPosition).getQuantity()
                                    + "/"
                                    + unit + "\u00B2");
                    }
                }
            }
        } else {
            if (calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().length() >= 4)
                if (DeviceUtils.isTablet(mContext)) {
                    childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                            .getQuantity().substring(0, 4)
                            + "/"
                            + unit + "\u00B2");
                } else {
                    childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                            .getQuantity().substring(0, 4)
                            + "/"
                            + unit + "\u00B2");
                }
            else if (DeviceUtils.isTablet(mContext)) {
                childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                        .getQuantity()
                        + "/"
                        + unit + "\u00B2");
            } else {
                childViewHolder.unitLabelQty.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                        .getQuantity()
                        + "/"
                        + unit + "\u00B2");
            }
        }

        // When this condition holds, a unit of four or more characters is cut to its first four
        // characters; otherwise the full stored unit is shown, or nothing when it is empty.
        if ((groupViewHolder.quantity.getText() != mContext.getResources().getString(R.string.qty))
                && (!calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().isEmpty())
                && (calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().length() > 0)) {
            if (DeviceUtils.isTablet(mContext)) {
                if (calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().length() >= 4)
                    childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                            .getQuantity().substring(0, 4));
                else
                    childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                            .getQuantity());
            } else {
                if (calculator.getItemCalculatorGroups().get(groupPosition).getQuantity().length() >= 4)
                    childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                            .getQuantity().substring(0, 4));
                else
                    childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                            .getQuantity());
            }
        } else {
            childViewHolder.unitLabelArea.setText(calculator.getItemCalculatorGroups().get(groupPosition)
                    .getQuantity());
        }


        // Width and height units show the length unit label given to the constructor.
        childViewHolder.unitLabelHeight.setText(unit);
        childViewHolder.unitLabelWidth.setText(unit);
        // Writes the child index back into the item, as group rows do with their position.
        childItem.setPosition(childPosition);
        return tempConvertView;
    }

    /**
     * Splits the value into foot, inch and fraction parts for the fractional
     * inch units.
     * 
     * @param unit the selected unit.
     * @param value value in the selected unit.
     */
    private void setFootInchFractions(final Converter unit, final double value) {
        // Parts are cleared first, so a value of zero or less, or any unit other than fractin and
        // ftfractin, leaves all three empty.
        foot = "";
        inch = "";
        fraction = "";

        if (value > 0) {
            if (unit == Unit.fractin) {
                // The array holds the inch text and, when present, a fraction; with no second
                // element the fraction stays empty.
                final String[] inchFraction = appSettings.fractionalInchesArray(value);
                inch = inchFraction[0];
                if (inchFraction.length > 1 && inchFraction[1] != null) {
                    fraction = inchFraction[1];
                }
            }

            else if (unit == Unit.ftfractin) {
                // Truncating to int takes the whole feet. For 5.75 ft the remaining 0.75 is turned
                // into inches before the fractional-inch formatting is applied.
                // Rounded to whole 1/32 inches (384 per foot) first, so that 11 63/64″ carries
                // into the feet instead of showing as 12″.
                final double feet = Math.round(value * 384) / 384d;
                final int footTemp = (int) feet;
                // Locale.US keeps the feet digits in ASCII whatever the device locale is.
                foot = String.format(Locale.US, "%d\u2032", footTemp);

                // convert front of foot to decimal before converting to inches
                final double inches = ((feet - footTemp) / Unit.ft.getFactor()) * Unit.in.getFactor();
                // The inch text is split at the first space: the part before it is the whole
                // inches, the part after it the fraction; with no space the fraction stays empty.
                final String[] inchFracPart = appSettings.fractionalInches(inches).split(" ");
                inch = inchFracPart[0];
                if (inchFracPart.length > 1) {
                    fraction = inchFracPart[1];
                }
            }
        }
    }

    /**
     * Computes one item's area from its raw stored strings and reports it to the host; without a
     * listener it does nothing. The area is width times height times quantity, so width "2",
     * height "3" and quantity 2 give 12. It stays 0 unless both strings are non-empty and the
     * width parses positive.
     */
    public void calculate(final int groupPosition, final int childPosition, final boolean replace) {
        double childValue = 0;
        double temp = 0;
        if (saveCalculatorChanges != null) {
            final String itemName =
                    calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition)
                    .getName();
            final String itemWidth =
                    calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition)
                    .getWidth();
            final String itemHeiht =
                    calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition)
                    .getHeight();
            final double itemQuantity =
                    calculator.getItemCalculatorGroups().get(groupPosition).getItemCalculators().get(childPosition)
                    .getQuantity();
            if ((itemWidth.length() > 0) && (itemHeiht.length() > 0) && (numberConvertor(itemWidth) > 0)
                    && (numberConvertor(itemWidth) > 0)) {
                temp =
                        numberConvertor(itemWidth) * numberConvertor(itemHeiht)
                                * itemQuantity;
                childValue = temp;
            }
            // The replace flag is passed on as the listener's serverCalc argument, and
            // areaOfEachGroup is the sum of the group bound last.
            saveCalculatorChanges.createChildItemName(groupPosition, childPosition, itemName, itemWidth, itemHeiht,
                    itemQuantity, childValue, areaOfEachGroup, replace);
        }
    }

    @Override
    public void onSettingsChanged(final AppSettings settings) {
        // Swaps in the new settings and rebinds, so converter, formatters and unit displays are
        // refreshed from them.
        unitChanged = true;
        appSettings = settings;
        notifyDataSetChanged();
    }

    /**
     * Parses a length string with the unit formatter from the current settings. On a
     * ParseException the number is taken as 0.
     */
    public double numberConvertor(final String value) {
        Number number;
        try {
            // Used for width and height strings, both when they are displayed and in calculate;
            // the result is the number as the selected unit's formatter reads it.
            number = appSettings.getUnitFormatter().parse(value);
        } catch (final ParseException e) {
            Log.e("ExpandableListAdapter", "ParseException ", e);
            number = 0;
        }
        return number.doubleValue();
    }

    private void showKeyBoardAtView(final View view, final int flags) {
        // Uses the application context's input method service; touch handlers pass SHOW_IMPLICIT.
        final InputMethodManager inputManager =
                (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, flags);
    }

    /**
     * Parses a quantity, accepting both '.' and ',' as decimal separator.
     */
    public double quantityConverter(final String value) {
        // Both '.' and ',' are rewritten to the default locale's separator, so in a ',' locale
        // "2.5" becomes "2,5" and parses as 2.5. With grouping off, "1.234,5" becomes "1,234,5"
        // and parsing stops at the second comma, giving 1.234.
        final String separator = "" + new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
        String text = value.toString().trim();
        if (text.contains(".") && !separator.equals(".")) {
            text = text.replace(".", separator);
        }
        if (text.contains(",") && !separator.equals(",")) {
            text = text.replace(",", separator);
        }
        Number number = null;
        try {
            final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setGroupingUsed(false);
            numberFormat.setMinimumIntegerDigits(1);
            // Empty input skips parsing and returns 0, the same result as a parse failure.
            if (!text.isEmpty() || !text.equals("")) {
                number = numberFormat.parse(text);
            }
        } catch (final ParseException e) {
            Log.e("ExpandableListAdapter", "ParseException ", e);
        }
        if (number != null) {
            return number.doubleValue();
        }
        return 0;
    }

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    private void hideSoftKeyboard(final View view) {
        final InputMethodManager inputManager =
                (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Converts the value with the selected unit's fromValue, then formats it; the flag is passed
     * straight to MathUtils.formatValue.
     */
    public String convertDoubleValue(final double value, final boolean flag) {
        return MathUtils.formatValue(appSettings.getUnit().fromValue(value), flag, appSettings);
    }

    /**
     * Child rows cannot be selected as list items; all interaction goes through their fields and
     * icons.
     */
    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return false;
    }

    /**
     * Views of one item row, kept in the row's tag so recycled rows skip the lookups.
     */
    public class ChildViewHolder {

        EditText itemName;

        EditText itemQty;

        TextView itemArea;

        private EditText itemWidth;

        private EditText itemHeight;

        TextView unitLabelWidth;

        TextView unitLabelHeight;

        TextView unitLabelArea;

        /**
         * For quantity text_view unit.
         */
        TextView unitLabelQty;

        /**
         * Images to add or delete rows.
         */
        ImageView icon_create_item;

        /**
         * Deletes the row's item through the host.
         */
        ImageView icon_delete_item;

    }

    /**
     * Views of one group row, kept in the row's tag; quantity is public and its text is read while
     * child rows are bound.
     */
    public class GroupViewHolder {

        EditText groupName;

        TextView groupArea;

        /*
         * For quantity.
         */
        public Button quantity;

        ImageView show_expand_view;

        ImageView icon_delete_group;

        TextView unitLabel;

    }
}
