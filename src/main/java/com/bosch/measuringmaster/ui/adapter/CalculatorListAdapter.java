/*
 * Binds each CalculatorModel to a grid tile. A null item shows the create-calculator container.
 * Any other item shows its name, modified date and group count, plus up to two group rows with
 * their summed areas and quantity labels. getView stores the bound item in the gridCalculator
 * field, and getGroupArea reads that field, so getGroupArea gives the right result only during the
 * getView call for the same item. Areas come from MathUtils.calculateArea with the shared
 * AppSettings and become text through formatValue. Clicks on a tile's delete icon are forwarded to
 * the listener set through setOnClickListener, with the bound model as the icon's tag.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.ItemCalculator;
import com.bosch.measuringmaster.model.ItemCalculatorGroup;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.CalculatorActivity;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;

import java.text.NumberFormat;
import java.util.List;

public class CalculatorListAdapter extends ArrayAdapter<CalculatorModel> implements View.OnClickListener, Filterable, AppSettings.OnSettingsChangedListener {
    CalculatorActivity calculatorActivity;
    AppSettings appSettings;
    private View.OnClickListener onClickListener;
    /**
     * Holds the item bound by the latest getView call. getGroupArea reads it, so it must be set
     * before that method runs.
     */
    private CalculatorModel gridCalculator;


    /**
     * Resource 0 is passed because getView inflates its own layout. The given list is the
     * adapter's data, and getItem reads from it.
     */
    public CalculatorListAdapter(Context context, List<CalculatorModel> calculators, AppSettings appSettings) {
        super(context, 0, calculators);

        this.appSettings = appSettings;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Child views are looked up only when a new view is inflated. Recycled views reuse the
        // holder stored in their tag.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item_calculator, null);

            holder = new ViewHolder();
            holder.calculatorDetailsContainer = convertView.findViewById(R.id.relativeLayoutCalculatorDetailContainer);
            holder.createCalculatorContainer = convertView.findViewById(R.id.relativeLayoutCreateCalculatorContainer);
            holder.icon_delete_calculator = (ImageView) convertView.findViewById(R.id.icon_delete_calculator);
            // The adapter itself is the click target, so every delete icon click passes through
            // onClick and on to the external listener.
            holder.icon_delete_calculator.setOnClickListener(this);
            holder.label_calculator_name = (TextView) convertView.findViewById(R.id.label_calculator_name);
            holder.calculatorModifiedDate = (TextView) convertView.findViewById(R.id.modified_calculator_date);
            holder.areaOne = (TextView) convertView.findViewById(R.id.label_room_one_area);
            holder.areaTwo = (TextView) convertView.findViewById(R.id.label_room_two_area);
            holder.roomOne = (TextView) convertView.findViewById(R.id.label_room_one);
            holder.roomTwo = (TextView) convertView.findViewById(R.id.label_room_two);
            holder.areaSum = (TextView) convertView.findViewById(R.id.label_room_three_area);
            holder.labelOne = (TextView) convertView.findViewById(R.id.unit_room_one_area);
            holder.labelTwo = (TextView) convertView.findViewById(R.id.unit_room_two_area);
            holder.labelThree = (TextView) convertView.findViewById(R.id.unit_room_three_area);
            holder.lineSeparatorTop = convertView.findViewById(R.id.lineSeparatorTop);
            holder.lineSeparatorBottom = convertView.findViewById(R.id.lineSeparatorBottom);

            holder.sumLabel = (TextView) convertView.findViewById(R.id.label_room_three);
            holder.calcGroupCount = (TextView) convertView.findViewById(R.id.calc_group_count);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null item stands for the create-calculator tile: the detail container is hidden and
        // the name and date get null text.
        gridCalculator = getItem(pos);

        holder.calculatorDetailsContainer.setVisibility(gridCalculator == null ? View.GONE : View.VISIBLE);
        holder.createCalculatorContainer.setVisibility(gridCalculator == null ? View.VISIBLE : View.GONE);


        holder.label_calculator_name.setText(gridCalculator != null ? gridCalculator.getName() : null);
        holder.calculatorModifiedDate.setText(gridCalculator != null ? JsonUtils.formatDateForPlanList(gridCalculator.getModifiedDate()) : null);
        // The tag carries the bound model, or null, so the click listener can tell which
        // calculator the icon belongs to.
        holder.icon_delete_calculator.setTag(gridCalculator);

        // Recycled views keep their last text, so the room, area and sum rows are cleared on every bind.
        holder.roomOne.setText(null);
        holder.areaOne.setText(null);
        holder.labelOne.setText(null);
        holder.roomTwo.setText(null);
        holder.areaTwo.setText(null);
        holder.labelTwo.setText(null);
        holder.sumLabel.setText(null);
        holder.areaSum.setText(null);
        holder.labelThree.setText(null);

        // With no groups the separators are hidden and the count shows 0. The room and area labels
        // stay empty, as cleared above.
        if (gridCalculator != null && gridCalculator.getItemCalculatorGroups() != null && gridCalculator.getItemCalculatorGroups().size() == 0) {
            holder.lineSeparatorTop.setVisibility(View.GONE);
            holder.lineSeparatorBottom.setVisibility(View.GONE);
            holder.calcGroupCount.setText(String.valueOf(0));
        }
        // Only the first two groups get their own rows, but the count shows the size of the whole
        // group list.
        if (gridCalculator != null && gridCalculator.getItemCalculatorGroups() != null && gridCalculator.getItemCalculatorGroups().size() > 0) {

            holder.calcGroupCount.setText(String.valueOf(gridCalculator.getItemCalculatorGroups().size()));
            holder.lineSeparatorTop.setVisibility(View.VISIBLE);
            holder.lineSeparatorBottom.setVisibility(View.VISIBLE);
            if (gridCalculator.getItemCalculatorGroups().get(0) != null) {
                // An empty group name falls back to the generic group string.
                if (gridCalculator.getItemCalculatorGroups().get(0).getGroupName().equals("")) {
                    holder.roomOne.setText(getContext().getResources().getString(R.string.group));
                } else {
                    holder.roomOne.setText(gridCalculator.getItemCalculatorGroups().get(0).getGroupName());
                }
                holder.areaOne.setText(getGroupArea(0));
                // Quantity text is cut to its first four characters. For example, a quantity of
                // "abcdef" shows "abcd", while "ab" shows unchanged.
                if (gridCalculator.getItemCalculatorGroups().get(0).getQuantity().length() >= 4) {
                    holder.labelOne.setText(gridCalculator.getItemCalculatorGroups().get(0).getQuantity().substring(0, 4));
                } else {
                    holder.labelOne.setText(gridCalculator.getItemCalculatorGroups().get(0).getQuantity());
                }
            }

            // The second row is filled only when a second, non-null group exists.
            if (gridCalculator.getItemCalculatorGroups().size() > 1 && gridCalculator.getItemCalculatorGroups().get(1) != null) {
                if (gridCalculator.getItemCalculatorGroups().get(1).getGroupName().equals("")) {
                    holder.roomTwo.setText(getContext().getResources().getString(R.string.group));
                } else {
                    holder.roomTwo.setText(gridCalculator.getItemCalculatorGroups().get(1).getGroupName());
                }
                holder.areaTwo.setText(getGroupArea(1));
                if (gridCalculator.getItemCalculatorGroups().get(1).getQuantity().length() >= 4) {
                    holder.labelTwo.setText(gridCalculator.getItemCalculatorGroups().get(1).getQuantity().substring(0, 4));
                } else {
                    holder.labelTwo.setText(gridCalculator.getItemCalculatorGroups().get(1).getQuantity());
                }
            }

            // CompareQuantity is false for a single group or when every neighbouring pair of
            // groups shares a quantity, so the sum row appears only then. Mixed quantities leave
            // the sum row empty, as cleared above.
            if (CompareQuantity(gridCalculator) == false) {
                holder.sumLabel.setText(R.string.sum);
                if (gridCalculator.getItemCalculatorGroups().get(0) != null && gridCalculator.getItemCalculatorGroups().size() > 1 && gridCalculator.getItemCalculatorGroups().get(1) != null) {
                    holder.areaSum.setText(formatValue(gridCalculator.getItemCalculatorGroups().get(0).getGroupArea() + gridCalculator.getItemCalculatorGroups().get(1).getGroupArea()));
                } else {
                    if (gridCalculator.getItemCalculatorGroups().size() == 1) {
                        holder.areaSum.setText(formatValue(gridCalculator.getItemCalculatorGroups().get(0).getGroupArea()));
                    }
                }
                if (gridCalculator.getItemCalculatorGroups().size() > 0) {
                    double totalArea = 0;
                    // The sum covers every item of every group, not just the two shown rows. For
                    // example, one group with items of area 2 and 3 plus a second group with an
                    // item of area 5 shows 10.
                    for (ItemCalculatorGroup itemCalculatorGroup : gridCalculator.getItemCalculatorGroups()) {

                        List<ItemCalculator> groupCalcuators = itemCalculatorGroup.getItemCalculators();
                        for (ItemCalculator itemCalculator : groupCalcuators) {
                            double area = 0;
                            // Items with an empty width or height add 0 instead of being passed to
                            // calculateArea.
                            if (itemCalculator.getWidth().length() > 0 && itemCalculator.getHeight().length() > 0) {
                                area = MathUtils.calculateArea(itemCalculator, appSettings);
                            }
                            totalArea = totalArea + area;

                        }
                    }
                    holder.areaSum.setText(formatValue(totalArea));
                    // The sum's unit label uses the first group's quantity, which equals every
                    // other group's here because the quantities compared equal.
                    if (gridCalculator.getItemCalculatorGroups().get(0).getQuantity().length() >= 4) {
                        holder.labelThree.setText(gridCalculator.getItemCalculatorGroups().get(0).getQuantity().substring(0, 4));
                    } else {
                        holder.labelThree.setText(gridCalculator.getItemCalculatorGroups().get(0).getQuantity());
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Returns true when any group's quantity differs from the next one's by compareTo. A single
     * group, an empty group list or a null model gives false. For example, quantities "x","x","y"
     * give true at i=1, while "x","x" give false. The i+1 guard keeps the comparison inside the
     * list even though the loop runs up to size.
     */
    public boolean CompareQuantity(CalculatorModel gridCalculator) {
        boolean result = false;
        int i = 0;
        if (gridCalculator != null && gridCalculator.getItemCalculatorGroups().size() > 0 && gridCalculator.getItemCalculatorGroups().size() == 1) {
            result = false;
        } else if (gridCalculator != null && gridCalculator.getItemCalculatorGroups().size() > 0) {
            for (i = 0; i <= gridCalculator.getItemCalculatorGroups().size(); i++) {
                if (i + 1 < gridCalculator.getItemCalculatorGroups().size() && gridCalculator.getItemCalculatorGroups().get(i).getQuantity().compareTo(gridCalculator.getItemCalculatorGroups().get(i + 1).getQuantity()) != 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Formats with the settings' locale and decimal places, no digit grouping and at least one
     * integer digit. With two decimals and an English locale, 1234.567 becomes "1234.57" and 0.5
     * becomes "0.5"; a comma-decimal locale gives "1234,57".
     */
    public String formatValue(double value) {
        final NumberFormat numberFormat = NumberFormat.getInstance(appSettings.getLocale());
        numberFormat.setMaximumFractionDigits(appSettings.getDecimalPlaces());
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumIntegerDigits(1);
        return numberFormat.format(value);
    }

    /**
     * Forwards clicks from the delete icons. If no listener has been registered, the clicks are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Sums the areas of every item in the given group of the current gridCalculator and formats
     * the total. Items lacking a width or height count as 0, and the index must lie within the
     * group list.
     */
    public String getGroupArea(int index) {
        List<ItemCalculator> groupCalcuators = gridCalculator.getItemCalculatorGroups().get(index).getItemCalculators();
        double totalArea = 0;
        for (ItemCalculator itemCalculator : groupCalcuators) {
            double area = 0;
            if (itemCalculator.getWidth().length() > 0 && itemCalculator.getHeight().length() > 0) {
                area = MathUtils.calculateArea(itemCalculator, appSettings);
            }
            totalArea = totalArea + area;

        }
        return formatValue(totalArea);
    }

    @Override
    public void onSettingsChanged(AppSettings settings) {
    }

    /**
     * Caches a tile's child views so that rebinding a recycled view skips findViewById.
     */
    private static class ViewHolder {
        View calculatorDetailsContainer;
        View createCalculatorContainer;
        TextView label_calculator_name;
        TextView calculatorModifiedDate;
        TextView roomOne;
        TextView roomTwo;
        TextView areaOne;
        TextView areaTwo;
        TextView areaSum;
        TextView labelOne;
        TextView labelTwo;
        TextView sumLabel;
        TextView labelThree;
        ImageView icon_delete_calculator;
        TextView calcGroupCount;
        View lineSeparatorTop;
        View lineSeparatorBottom;
    }

}
