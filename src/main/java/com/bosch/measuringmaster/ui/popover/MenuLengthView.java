/*
 * Popover menu for editing a selected wall's measured lengths: two length fields, each with a lock
 * icon, arranged around a wall drawing. setSelectedWall loads the wall's measure lengths into the
 * fields and icons, with defaults that fall back to geometric lengths. A confirmed entry goes
 * through onActionEnter to onSetValueOfField, which writes it to the plan with setMeasureLength,
 * notifies the delegate and then reloads everything through setSelectedWall. In quick-sketch mode
 * the second lock is hidden, and length1Field and lock1Image stand for the wall's second measure
 * length and lock flag. onStartEditing and onEndEditing fade the drawing, labels and locks out and
 * back in around editing.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.Converter;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.widgets.CenterableWidget;
import com.bosch.measuringmaster.utils.Animations;

public class MenuLengthView extends MenuWallView {

    /**
     * Notified after a length field is processed. The flag is true only when the entered value is
     * positive and the plan had no wall measure length before this entry was written.
     */
    public interface MenuLengthDelegate {
        void onMeasureLengthChanged(boolean measureWallLength);
    }

    private MenuDrawWallView drawWallView;
    private LockImageWallView lock1Image;
    private LockImageWallView lock2Image;

    /**
     * In normal mode length1Field edits measure length 1. In quick-sketch mode it edits measure
     * length 2 and carries the single lock's meaning.
     */
    private MenuValueField length1Field;
    private MenuValueField length2Field;

    private MenuLabelField labelLength1Field;

    /**
     * The quick sketch-width_label.
     */
    private TextView unitLabelForQS;


    private MenuLabelField labelLength2Field;

    private TextView fieldUnitLabel;

    private TextView unitLabel;
    private MenuLengthDelegate delegate;
    /**
     * Target of every setMeasureLength write. The two layout constructors leave it null, and
     * onSetValueOfField then returns without doing anything.
     */
    private PlanModel plan;
    private boolean showInnerMeasurement = false;
    /**
     * Last measurement passed to onActionEnter or onActionClear, and it is forwarded to the plan
     * by the lock actions. It is null until one of those runs.
     */
    private DistanceMeasurement distanceMeasurement;

    public MenuDrawWallView getDrawWallView() {
        return drawWallView;
    }

    public void setDrawWallView(MenuDrawWallView drawWallView) {
        this.drawWallView = drawWallView;
    }

    public MenuLengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuLengthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The title is either the generic measurement string or the wall-length string. Quick-sketch
     * mode is switched on only when a non-null plan reports it.
     */
    public MenuLengthView(Context context, PlanModel plan, MenuLengthDelegate delegate, boolean showInnerMeasurementCase, boolean useMeasurementTitle) {
        super(context, useMeasurementTitle ? context.getResources().getString(R.string.measurement) :
                context.getString(R.string.wall_length));
        setShowInnerMeasurement(showInnerMeasurementCase);
        this.plan = plan;
        if (this.plan != null && this.plan.isQuickSketch()) {
            setTypeQuickSketch(true);
        }
        this.delegate = delegate;
    }

    /**
     * The drawing is the center widget, and the getters below supply the value fields, lock icons
     * and label fields as satellite widgets 1 to 6.
     */
    protected CenterableWidget getCenterWidget() {
        return drawWallView;
    }

    protected CenterableWidget getSateliteWidget1() {
        return length1Field;
    }

    protected CenterableWidget getSateliteWidget2() {
        return length2Field;
    }

    protected CenterableWidget getSatliteWidget3() {
        return lock1Image;
    }

    protected CenterableWidget getSatliteWidget4() {
        return lock2Image;
    }

    protected CenterableWidget getSatliteWidget5() {
        return labelLength1Field;
    }

    protected CenterableWidget getSatliteWidget6() {
        return labelLength2Field;
    }

    @Override
    public void onActionClear(MenuValueField menuValueField, DistanceMeasurement
            distanceMeasurement) {
        // Keeps the cleared field's measurement so a later lock click can pass it on to the plan.
        super.onActionClear(menuValueField, distanceMeasurement);
        this.distanceMeasurement = distanceMeasurement;
    }

    @Override
    public void onActionEnter(MenuValueField menuValueField, DistanceMeasurement
            distanceMeasurement) {
        super.onActionEnter(menuValueField, distanceMeasurement);
        // The value is written using the argument, and only afterwards is the field updated.
        // onSetValueOfField therefore never sees the previously stored measurement.
        onSetValueOfField(menuValueField, distanceMeasurement);
        this.distanceMeasurement = distanceMeasurement;
    }

    /**
     * Process a click on the lock button  that is assigned to measurement 1.
     */
    public void onActionLock1() {
        if (isTypeQuickSketch()) {
            onActionQuickSketchLock();
        } else {
            // Unlocking only clears the flag. Locking re-writes the stored measure length 1, or
            // the field's default when that is not positive. If neither value is positive, nothing
            // is written.
            if (getSelectedWall().isMeasureLock1()) {
                getSelectedWall().setMeasureLock1(false);
            } else {
                double measureValue = getSelectedWall().getMeasureLength1();
                if (measureValue <= 0) {
                    measureValue = length1Field.getDefaultValueInMM();
                }
                if (measureValue > 0) {
                    plan.setMeasureLength((float) measureValue, getSelectedWall(), true,
                            distanceMeasurement);
                    // The field is refreshed from the wall after the write so it shows the value
                    // the wall now holds.
                    length1Field.setValueInMM(getSelectedWall().getMeasureLength1());
                }
            }
            // Both icons are re-read from the wall's flags after any change.
            int iconResource = getSelectedWall().isMeasureLock1() ? R.drawable
                    .ic_popover_lock_close : R.drawable.ic_popover_lock_open;
            lock1Image.setImageResource(iconResource);
            iconResource =
                    getSelectedWall().isMeasureLock2() ? R.drawable.ic_popover_lock_close :
                            R.drawable.ic_popover_lock_open;
            lock2Image.setImageResource(iconResource);
        }
    }

    /**
     * Quick-sketch mode has a single lock, so clearing drops both flags. Locking writes measure
     * length 2 (the false argument), with the fallback taken from length1Field because that field
     * shows length 2. Example: lock1 false and lock2 true, so both are cleared and the icon turns
     * open.
     */
    private void onActionQuickSketchLock() {
        boolean isWallWidthLock = getSelectedWall().isMeasureLock2();
        if (isWallWidthLock || getSelectedWall().isMeasureLock1()) {
            getSelectedWall().setMeasureLock2(false);
            getSelectedWall().setMeasureLock1(false);
        } else {
            double measureValue = getSelectedWall().getMeasureLength2();
            if (measureValue <= 0) {
                measureValue = length1Field.getDefaultValueInMM();
            }
            if (measureValue > 0) {
                plan.setMeasureLength((float) measureValue, getSelectedWall(), false,
                        distanceMeasurement);
                length1Field.setValueInMM(getSelectedWall().getMeasureLength2());
            }
        }
        // The one icon shows closed if either flag is still set.
        isWallWidthLock = getSelectedWall().isMeasureLock2() || getSelectedWall().isMeasureLock1();
        int iconResource =
                isWallWidthLock ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open;
        lock1Image.setImageResource(iconResource);
    }


    /**
     * Process a click on the lock button that is assigned to measurement 2.
     */
    public void onActionLock2() {
        if (isTypeQuickSketch()) {
            onActionQuickSketchLock();
        } else {
            // Mirrors onActionLock1 for measure length 2 and length2Field, then refreshes both
            // icons.
            if (getSelectedWall().isMeasureLock2()) {
                getSelectedWall().setMeasureLock2(false);
            } else {
                double measureValue = getSelectedWall().getMeasureLength2();
                if (measureValue <= 0) {
                    measureValue = length2Field.getDefaultValueInMM();
                }
                if (measureValue > 0) {
                    plan.setMeasureLength((float) measureValue, getSelectedWall(), false,
                            distanceMeasurement);
                    length2Field.setValueInMM(getSelectedWall().getMeasureLength2());
                }
            }
            int iconResource =
                    getSelectedWall().isMeasureLock2() ? R.drawable.ic_popover_lock_close :
                            R.drawable.ic_popover_lock_open;
            lock2Image.setImageResource(iconResource);
            iconResource =
                    getSelectedWall().isMeasureLock1() ? R.drawable.ic_popover_lock_close :
                            R.drawable.ic_popover_lock_open;
            lock1Image.setImageResource(iconResource);
        }
    }



    protected void onCreate(Context context) {
        super.onCreate(context);

        // The layout is inflated into the base class's values container, and every view lookup
        // below depends on this having run.
        inflate(getContext(), R.layout.popover_menu_length, getValuesContainer());


        drawWallView = (MenuDrawWallView) findViewById(R.id.drawWallView);
        setDrawWallView(drawWallView);

        length1Field = (MenuValueField) findViewById(R.id.length1Field);
        length2Field = (MenuValueField) findViewById(R.id.length2Field);

        labelLength1Field = (MenuLabelField) findViewById(R.id.side1Button1Length);
        labelLength2Field = (MenuLabelField) findViewById(R.id.side2Button2Length);

        // The initial visibility of the second field comes from showInnerMeasurement, which the
        // constructor sets.
        if (this.isShowInnerMeasurement()) {
            length2Field.setVisibility(View.VISIBLE);
        } else {
            length2Field.setVisibility(View.INVISIBLE);
        }
        unitLabelForQS = (TextView) findViewById(R.id.unitLabelforQS);
        unitLabel = (TextView) findViewById(R.id.unitLabelLength);
        fieldUnitLabel = (TextView) findViewById(R.id.fieldUnitLabel);

        lock1Image = (LockImageWallView) findViewById(R.id.lock1Length);
        lock2Image = (LockImageWallView) findViewById(R.id.lock2Length);

        // The listeners swap the actions in quick-sketch mode. Either route still ends in
        // onActionQuickSketchLock, because both lock actions check the mode first.
        lock1Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTypeQuickSketch()) {
                    onActionLock2();
                } else {
                    onActionLock1();
                }

            }
        });
        lock2Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTypeQuickSketch()) {
                    onActionLock1();
                } else {
                    onActionLock2();
                }

            }
        });

        // In quick-sketch mode the shared unit label and the second lock are removed from the
        // layout.
        if (isTypeQuickSketch()) {
            unitLabel.setVisibility(View.GONE);
            lock2Image.setVisibility(View.GONE);
        } else {
            unitLabel.setVisibility(View.VISIBLE);
            lock2Image.setVisibility(View.VISIBLE);
        }

        String length = getContext().getString(R.string.length);
        // Both fields are registered under the same "length" title and are told apart by their key
        // strings.
        addValueField(length1Field, length, "length1");
        addValueField(length2Field, length, "length2");

        // Leaves the menu in its non-editing state right after construction.
        endEditing();
    }

    /**
     * Visibilities are reset without animation, so a re-attached menu starts from the non-editing
     * layout. unitLabel is made visible even in quick-sketch mode, and setSelectedWall hides it
     * again there.
     */
    protected void onDetachedFromWindow() {
        drawWallView.setVisibility(View.VISIBLE);
        unitLabel.setVisibility(View.VISIBLE);

        if (!isTypeQuickSketch()) {
            lock1Image.setVisibility(View.VISIBLE);
            lock2Image.setVisibility(View.VISIBLE);
        }

        for (MenuValueField field : getValueFields()) {
            field.getTitleLabel().setVisibility(View.GONE);
            field.getUnitLabel().setVisibility(View.GONE);
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onEndEditing() {
        for (MenuValueField field : getValueFields()) {
            field.getTitleLabel().setVisibility(View.GONE);
            field.getUnitLabel().setVisibility(View.GONE);
        }

        Animations.fadeView(drawWallView, View.VISIBLE);

        if (!isTypeQuickSketch()) {
            Animations.fadeView(lock1Image, View.VISIBLE);
            Animations.fadeView(lock2Image, View.VISIBLE);
        }
        if (isTypeQuickSketch()) {
            Animations.fadeView(unitLabelForQS, View.VISIBLE);
            Animations.fadeView(lock1Image, View.VISIBLE);
        }

        super.onEndEditing();

    }

    /**
     * Writes the confirmed field value to the wall and refreshes the icons. It does nothing
     * without a selected wall or a plan.
     */
    protected void onSetValueOfField(MenuValueField menuValueField, DistanceMeasurement
            distanceMeasurement) {
        if (getSelectedWall() == null || plan == null)
            return;
        length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);

        // This is computed before the write, so it reflects the plan's state prior to this entry.
        // Example: entering 2500 mm on a plan with no wall measure length sends true.
        boolean measureWallLength =
                menuValueField.getValueInMM() > 0 && !plan.hasWallMeasureLength();
        // A value of zero or less skips the write in every branch, but the icons and the delegate
        // are still updated.
        if (menuValueField == length1Field) {
            if (!plan.isQuickSketch()) {
                if (menuValueField.getValueInMM() > 0) {
                    plan.setMeasureLength(((float) menuValueField.getValueInMM()),
                            getSelectedWall(), true, distanceMeasurement);
                    // The field's default becomes the stored measure length 1, or the wall length
                    // when that is not positive.
                    length1Field.setDefaultValueInMM(getSelectedWall().getMeasureLength1() > 0 ?
                            getSelectedWall().getMeasureLength1() : getSelectedWall().getWallLength());
                }
                int iconResource = getSelectedWall().isMeasureLock1() ? R.drawable
                        .ic_popover_lock_close : R.drawable.ic_popover_lock_open;
                lock1Image.setImageResource(iconResource);
                delegateOnMeasureLengthChanged(measureWallLength);
            } else {
                // In quick-sketch mode the first field writes measure length 2 (false), so
                // lock1Image shows lock flag 2 and lock2Image shows lock flag 1.
                if (menuValueField.getValueInMM() > 0) {
                    plan.setMeasureLength(((float) menuValueField.getValueInMM()),
                            getSelectedWall(), false, distanceMeasurement);
                    length1Field.setDefaultValueInMM(getSelectedWall().getMeasureLength2() > 0 ?
                            getSelectedWall().getMeasureLength2() : getSelectedWall().getWallLength());
                }
                int iconResource = getSelectedWall().isMeasureLock2() ? R.drawable
                        .ic_popover_lock_close : R.drawable.ic_popover_lock_open;
                lock1Image.setImageResource(iconResource);

                iconResource = getSelectedWall().isMeasureLock1() ? R.drawable.ic_popover_lock_close :
                        R.drawable.ic_popover_lock_open;
                lock2Image.setImageResource(iconResource);
                delegateOnMeasureLengthChanged(measureWallLength);
            }

        } else if (menuValueField == length2Field) {
            // The second field always writes measure length 2. Its default falls back to the
            // length of the second wall side.
            if (menuValueField.getValueInMM() > 0) {
                plan.setMeasureLength(((float) menuValueField.getValueInMM()), getSelectedWall(),
                        false, distanceMeasurement);
                length2Field.setDefaultValueInMM(getSelectedWall().getMeasureLength2() > 0 ?
                        getSelectedWall().getMeasureLength2() : getSelectedWall()
                        .getWallSideLength(WallSideSelection.Second));
            }
            int iconResource =
                    getSelectedWall().isMeasureLock2() ? R.drawable.ic_popover_lock_close :
                            R.drawable.ic_popover_lock_open;
            lock2Image.setImageResource(iconResource);
            delegateOnMeasureLengthChanged(measureWallLength);
        }

        // Re-selecting the same wall reloads every field value, default and icon from the wall
        // after the write.
        setSelectedWall(getSelectedWall());

        length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);
    }

    private void delegateOnMeasureLengthChanged(boolean measureWallLength) {
        if (delegate != null) {
            delegate.onMeasureLengthChanged(measureWallLength);
        }
    }

    /**
     * The field whose index equals i keeps its input but loses its title and unit labels, and
     * every other field fades out. Visibility of length2Field is set before the loop, which can
     * then fade it out again.
     */
    @Override
    protected void onStartEditing(int i) {
        super.onStartEditing(i);
        filterWallDistanceMeasurement();
        length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);

        for (MenuValueField field : getValueFields()) {
            if (field.getIndex() == i) {
                Animations.fadeView(field.getTitleLabel(), View.GONE);
                Animations.fadeView(field.getUnitLabel(), View.GONE);

            } else {
                Animations.fadeView(field, View.INVISIBLE);
            }
        }

        // The drawing, unit label and locks are hidden while editing. In quick-sketch mode they
        // are fully removed (GONE) rather than made invisible.
        Animations.fadeView(drawWallView, View.INVISIBLE);
        Animations.fadeView(unitLabel, View.INVISIBLE);

        if (!isTypeQuickSketch()) {
            Animations.fadeView(lock1Image, View.INVISIBLE);
            Animations.fadeView(lock2Image, View.INVISIBLE);
        }
        if (isTypeQuickSketch()) {
            Animations.fadeView(unitLabelForQS, View.GONE);
            Animations.fadeView(lock1Image, View.GONE);
        }
    }


    @Override
    public void onSettingsChanged(AppSettings settings) {
        super.onSettingsChanged(settings);
        // All three unit labels take their short name from length1Field's converter.
        Converter converter = length1Field.getUnit();
        unitLabel.setText(converter.getShortName(getContext()));
        unitLabelForQS.setText(converter.getShortName(getContext()));
        fieldUnitLabel.setText(converter.getShortName(getContext()));
        if (length2Field != null) {
            length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View
                    .VISIBLE);

        }
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl manager) {
        // Any change in the measurement manager only refreshes the wall's measurement list.
        updateMeasurementListWall();
    }


    @Override
    public void setSelectedWall(WallModel selectedWall) {
        super.setSelectedWall(selectedWall);
        // The popover result is set to line mode on every selection, including a null one.
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        if (selectedWall != null) {
            if (isTypeQuickSketch()) {
                // Corners and path are rebuilt before any length is read from the wall.
                selectedWall.invalidateCorners();
                selectedWall.calculatePath();
                length2Field.setVisibility(isShowInnerMeasurement() ? View.INVISIBLE : View.VISIBLE);


                // Quick-sketch mode maps length1Field and lock1Image to measure length 2 and lock
                // flag 2. The default falls back to the whole wall length.
                length1Field.setValueInMM(selectedWall.getMeasureLength2());
                length1Field.setDefaultValueInMM(selectedWall.getMeasureLength2() > 0 ?
                        selectedWall.getMeasureLength2() : selectedWall.getWallLength());
                int iconResource = selectedWall.isMeasureLock2() ? R.drawable
                        .ic_popover_lock_close : R.drawable.ic_popover_lock_open;
                lock1Image.setImageResource(iconResource);
                length1Field.getUnitQuickSketch().setVisibility(View.VISIBLE);

                unitLabel.setVisibility(View.GONE);
                lock2Image.setVisibility(View.GONE);

                Converter converter = length1Field.getUnit();
                unitLabelForQS.setText(converter.getShortName(getContext()));
            } else {
                selectedWall.invalidateCorners();
                selectedWall.calculatePath();
                // In normal mode each field shows its own measure length. Its default falls back
                // to the length of the matching wall side (First or Second).
                length1Field.setValueInMM(selectedWall.getMeasureLength1());
                length1Field.setDefaultValueInMM(selectedWall.getMeasureLength1() > 0 ?
                        selectedWall.getMeasureLength1() : selectedWall.getWallSideLength
                        (WallSideSelection
                                .First));

                int iconResource = selectedWall.isMeasureLock1() ? R.drawable.ic_popover_lock_close :
                        R.drawable.ic_popover_lock_open;
                lock1Image.setImageResource(iconResource);

                length2Field.setValueInMM(selectedWall.getMeasureLength2());
                length2Field.setDefaultValueInMM(selectedWall.getMeasureLength2() > 0 ?
                        selectedWall.getMeasureLength2() : selectedWall.getWallSideLength
                        (WallSideSelection
                                .Second));
                iconResource =
                        selectedWall.isMeasureLock2() ? R.drawable.ic_popover_lock_close :
                                R.drawable.ic_popover_lock_open;

                lock2Image.setImageResource(iconResource);
                unitLabel.setVisibility(View.VISIBLE);

            }
            Converter converter = length1Field.getUnit();
            unitLabel.setText(converter.getShortName(getContext()));
            fieldUnitLabel.setText(converter.getShortName(getContext()));
            lock1Image.setSelectedWall(selectedWall);
            lock2Image.setSelectedWall(selectedWall);

        }
        // The drawing receives the selection even when it is null. With a null wall the fields,
        // labels and locks keep their previous contents.
        drawWallView.setSelectedWall(selectedWall);
    }


    public boolean isShowInnerMeasurement() {
        return showInnerMeasurement;
    }

    public void setShowInnerMeasurement(boolean showInnerMeasurement) {
        this.showInnerMeasurement = showInnerMeasurement;
    }
}
