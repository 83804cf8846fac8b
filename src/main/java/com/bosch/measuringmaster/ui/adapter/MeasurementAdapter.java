/*
 * Shows a list of distance measurements, keeping them in its own list instead of the ArrayAdapter
 * storage. Each row shows a value formatted by the measurement's result type, plus its creation
 * time and date. AppSettings supplies the unit, decimal places and locale. onSettingsChanged
 * builds the date and time formatters that getView needs, so the constructor calls it first. Each
 * row keeps a ViewHolder in its tag; the holder also handles clicks and passes the row position to
 * an optional item click listener.
 */
package com.bosch.measuringmaster.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.measurementunit.AngleUnit;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.utils.UnitsConverter;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Dedicated adapter for measurement listing items in decimal, feet and inch, plus date
 * and time.
 */
public class MeasurementAdapter extends ArrayAdapter<DistanceMeasurement> {

    /**
     * Shared by all instances; formatAngle replaces it on every call and then sets fraction digits
     * for each unit.
     */
    private static NumberFormat mNumberFormatter;
    /**
     * The add, addAll, clear, getCount, getItem and isEmpty overrides all read or write this list
     * rather than the superclass storage.
     */
    private final List<DistanceMeasurement> measurements = new ArrayList<>();
    private DateFormat dateFormatter;
    private DateFormat timeFormatter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private final AppSettings appSettings;

    public MeasurementAdapter(Context context, AppSettings appSettings) {
        // The resource id is 0 because getView inflates its own row layout.
        super(context, 0);
        this.appSettings = appSettings;
        // Creates the formatters before any row is bound, and also calls notifyDataSetChanged.
        onSettingsChanged(this.appSettings);
    }

    @Override
    public void add(DistanceMeasurement object) {
        // Does not notify observers, so a list view shows the new item only after
        // notifyDataSetChanged.
        measurements.add(object);
    }

    @Override
    public void addAll(Collection<? extends DistanceMeasurement> collection) {
        // A null or empty collection is ignored.
        if (collection != null && collection.size() > 0) {
            measurements.addAll(collection);
        }
    }

    @Override
    public void clear() {
        measurements.clear();
    }

    @Override
    public int getCount() {
        return measurements.size();
    }

    @Override
    public DistanceMeasurement getItem(int position) {
        // A position at or past the end gives null rather than an exception.
        if (position < measurements.size()) {
            return measurements.get(position);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        View currentView = null;
        ViewHolder viewHolder;

        // A recycled view is reused only if it already carries a holder tag; otherwise a new row
        // is inflated.
        if (contentView != null && contentView.getTag() != null) {
            // using old view - use viewHolder of recycled view (just to get sure)
            viewHolder = (ViewHolder) contentView.getTag();
            currentView = contentView;

        } else {
            // create new view
            currentView = View.inflate(getContext(), R.layout.list_item_measurement, null);
            viewHolder = new ViewHolder(this);
            viewHolder.length = (TextView) currentView.findViewById(R.id.measurement_length);
            viewHolder.time = (TextView) currentView.findViewById(R.id.measurement_time);
            viewHolder.date = (TextView) currentView.findViewById(R.id.measurement_date);
            // The holder is the click listener, so a click reports whatever position the holder
            // was last bound to.
            currentView.setOnClickListener(viewHolder);
            currentView.setTag(viewHolder);
        }

        DistanceMeasurement measurement = getItem(position);
        // This must be set on every bind, because a recycled view would otherwise report its
        // previous row's position on click.
        viewHolder.position = position;

        String formattedText = "";
        // first format as length
        formattedText = appSettings.getFormattedUnitValue(measurement.getResultValue() * 1000f, true, true);
        switch (measurement.getResultType()) {
            // Types 2 and 10 are areas, scaled by 1000 squared (2.0 becomes 2,000,000). If the
            // unit's short name equals the Taiwanese foot string, that name is replaced by a
            // symbol; otherwise a superscript two is added.
            case 2:
            case 10:
                // area
                formattedText = appSettings.getFormattedUnitAreaVolume(measurement.getResultValue() * 1000f * 1000f, true, true, measurement.getResultType(), appSettings.getUnit(), appSettings.getDecimalPlaces());
                if (appSettings.getUnit().getShortName(null).equals(getContext().getString(R.string.unit_taiwanese_foot))) {
                    formattedText = formattedText.replace(getContext().getString(R.string.unit_taiwanese_foot), "坪");
                } else {
                    formattedText = formattedText + "\u00B2"; // superscript 2
                }
                break;
            // A volume is scaled by 1000 cubed (0.5 becomes 500,000,000). With the Taiwanese foot
            // unit, the text is rebuilt by a separate formatter and ends with the metre unit
            // string and a superscript three.
            case 3:
                // volume
                formattedText = appSettings.getFormattedUnitAreaVolume(measurement.getResultValue() * 1000f * 1000f * 1000f, true, true, measurement.getResultType(), appSettings.getUnit(), appSettings.getDecimalPlaces());
                if (appSettings.getUnit().getShortName(null).equals(getContext().getString(R.string.unit_taiwanese_foot))) {
                    formattedText = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(measurement.getResultValue() * 1000f * 1000f * 1000f, false, true, null);
                    formattedText += getContext().getString(R.string.unit_m) + "\u00B3";
                } else {
                    formattedText += "\u00B3"; // superscript 3
                }
                break;
            case 4:
                // angle
                formattedText = formatAngle(AngleUnit.Degree, measurement.getResultValue());
                break;
        }

        viewHolder.length.setText(formattedText);
        // Time and date come from the same created date, using different formatters.
        formatDate(viewHolder.time, timeFormatter, measurement);
        formatDate(viewHolder.date, dateFormatter, measurement);

        return currentView;
    }

    /**
     * Uses no grouping and exactly one fractional digit, so for Degree 12.34 gives "12.3 °" with
     * the default locale separator. Percents drops the decimals once the converted value is above
     * 99. MillimetersPerMeter always shows whole numbers. InchesPerFoot keeps one digit. Any other
     * unit adds the raw float.
     */
    public static String formatAngle(AngleUnit unit, float value) {
        StringBuffer result = new StringBuffer();
        mNumberFormatter = NumberFormat.getInstance();

        mNumberFormatter.setGroupingUsed(false);
        mNumberFormatter.setMaximumFractionDigits(1);
        mNumberFormatter.setMinimumFractionDigits(1);

        switch (unit) {
            case Degree:
                result.append(mNumberFormatter.format(value) + " " + '\u00B0');
                break;

            case Percents:
                if (UnitsConverter.degreeToPercent(value) > 99) {
                    mNumberFormatter.setMaximumFractionDigits(0);
                    mNumberFormatter.setMinimumFractionDigits(0);
                }
                result.append(mNumberFormatter.format(UnitsConverter.degreeToPercent(value)) + " " + '\u0025');
                break;

            case MillimetersPerMeter:
                mNumberFormatter.setMaximumFractionDigits(0);
                mNumberFormatter.setMinimumFractionDigits(0);
                result.append(mNumberFormatter.format(UnitsConverter.degreeToMillimetersPerMeter(value)));
                result.append(" " + "mm/m");
                break;

            case InchesPerFoot:
                result.append(mNumberFormatter.format(UnitsConverter.degreeToInchesPerFeet(value)));
                result.append(" " + "in/ft");
                break;

            default:
                result.append(value);
                break;
        }
        return result.toString();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so ids shift whenever items are added or cleared.
        return position;
    }

    @Override
    public boolean isEmpty() {
        return measurements.isEmpty();
    }

    /**
     * Called if preference of date or time was changed.
     */
    public void onSettingsChanged(AppSettings appSettings) {
        // update format objects
        dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, appSettings.getLocale());
        // Both formatters use the MEDIUM style in the locale from the settings.
        timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, appSettings.getLocale());
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Writes the measurement's created date into the given view, formatted by the given formatter.
     */
    private void formatDate(TextView date, DateFormat dateFormat, DistanceMeasurement measurement) {
        date.setText(dateFormat.format(measurement.getCreatedDate()));
    }

    /**
     * Holds a row's views and its last bound position, and sends row clicks to the adapter's
     * listener.
     */
    private static class ViewHolder implements View.OnClickListener {

        public TextView length;
        public TextView time;
        public TextView date;
        public int position;
        private final MeasurementAdapter adapter;

        public ViewHolder(MeasurementAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            if (adapter.onItemClickListener != null) {
                // Passes null as the AdapterView and the clicked view's own id as the item id, not
                // getItemId.
                adapter.onItemClickListener.onItemClick(null, view, position, view.getId());
            }
        }
    }

}
