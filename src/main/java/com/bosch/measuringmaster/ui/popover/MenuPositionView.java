/*
 * Shows four editable distances (left, right, top and bottom) that place the selected object on a
 * wall side. setSelectedObject reads the stored measures from the WallSideModel. Where a stored
 * measure is not positive, it derives a default from the object's rectangle on the wall. An
 * entered value goes through setValueOfField into the model's setMeasure calls, and that field's
 * default is then refreshed from the object. Top and bottom are shown with the suspended space
 * removed and stored with it added back, so both directions must stay matched.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.graphics.RectF;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;

public class MenuPositionView extends MenuValueView
    {
    private MenuValueField topField;
    private MenuValueField leftField;
    private MenuValueField rightField;
    private MenuValueField bottomField;
    private final WallSideModel wallSideModel;


    public MenuPositionView( Context context, WallSideModel side )
        {
        super( context, context.getString( R.string.position ) );
        wallSideModel = side;
        }


    @Override
    protected void onCreate( Context context )
        {
        super.onCreate( context );
        leftField = addValueField( context.getString( R.string.left ), "left" );
        rightField = addValueField( context.getString( R.string.right ), "right" );
        topField = addValueField( context.getString( R.string.top ), "top" );
        bottomField = addValueField( context.getString( R.string.bottom ), "bottom" );
        // All four fields exist only after onCreate, and setSelectedObject uses them directly, so
        // onCreate must run before an object is set.
        leftField.setWallPosition( true );
        rightField.setWallPosition( true );
        topField.setWallPosition( true );
        bottomField.setWallPosition( true );
        }

    @Override
    public void onActionClear( MenuValueField field, DistanceMeasurement measurement )
        {
        super.onActionClear( field, measurement );
        }


    @Override
    public void onActionEnter( MenuValueField field, DistanceMeasurement measurement )
        {
        super.onActionEnter( field, measurement );
        // The base handling runs first, then the field's value is stored in the model along with
        // the measurement passed in.
        setValueOfField( field, measurement );
        }


    @Override
    protected void onStartEditing( int mode )
        {
        super.onStartEditing( mode );
        // Runs after the base editing setup, so the filter sees the state that
        // super.onStartEditing leaves.
        filterWallDistanceMeasurement();
        }

    @Override
    public void setSelectedObject( ObjectModel selectedObject )
        {
        super.setSelectedObject(selectedObject);
        RectF rect;
        // Energy objects are treated as a point: the rectangle has zero width and height, so the
        // right and bottom defaults below become the distance from that point to the wall edge.
        if( selectedObject.getObjectType() == ObjectType.Energy )
            {
            CGPoint point = wallSideModel.positionFromObject( selectedObject );
            rect = new RectF( point.x, point.y, point.x, point.y );
            }
        else
            rect = wallSideModel.rectFromObject( selectedObject );

        double measureHeight = wallSideModel.getMeasureHeight();
        double measureWidth = wallSideModel.getWallSideLength();
        // The suspended spaces are subtracted so the top and bottom fields show distances without
        // them; setValueOfField adds the same amounts back before storing.
        double measureTop = wallSideModel.getMeasureTopFromObject(selectedObject) - wallSideModel.getTopSuspendedSpace();
        double measureBottom = wallSideModel.getMeasureBottomFromObject(selectedObject) - wallSideModel.getBottomSuspendedSpace();
        double measureLeft = wallSideModel.getMeasureLeftFromObject( selectedObject );
        double measureRight = wallSideModel.getMeasureRightFromObject( selectedObject );

        // top is constrained by the top wall (top suspended space)
        this.topField.setDefaultValueInMM( measureTop > 0 ? measureTop : rect.top - wallSideModel.getTopSuspendedSpace());
        this.topField.setValueInMM( measureTop );

        // bottom is constrained by the bottom wall
        this.bottomField.setDefaultValueInMM( measureBottom > 0 ? measureBottom : measureHeight - rect.top - rect.height() - wallSideModel.getBottomSuspendedSpace() );
        // The value is set even when the stored measure is zero or negative. Example of the
        // fallback default: height 2500, rect top 1000, height 900 and suspended space 100 give
        // 2500 - 1000 - 900 - 100 = 500 mm.
        this.bottomField.setValueInMM( measureBottom );
        // doors have no bottom position
        this.bottomField.setEnabled( ( selectedObject.getObjectType() != ObjectType.Door ) );

        this.leftField.setDefaultValueInMM( measureLeft > 0 ? measureLeft : rect.left );
        this.leftField.setValueInMM( measureLeft );

        // With no stored right measure, a wall length of 4000, rect left 1000 and width 800 give a
        // default of 4000 - 1000 - 800 = 2200 mm.
        this.rightField.setDefaultValueInMM( measureRight > 0 ? measureRight : measureWidth - rect.left - rect.width()  );
        this.rightField.setValueInMM( measureRight );
        }


    private void setValueOfField( MenuValueField valueField, DistanceMeasurement measurement )
        {
        // Doors keep the bottom field disabled, and any bottom entry for them is ignored here, so
        // the model stays unchanged.
        if( valueField == bottomField && getSelectedObject().getObjectType() == ObjectType.Door )
            // doors have no bottom position
            return;

        if( valueField == leftField )
            {
            wallSideModel.setMeasureLeft(  (float) valueField.getValueInMM(), this.getSelectedObject(), measurement );
            // An object on this view's own side reads getMeasureLeft1, otherwise getMeasureLeft2.
            // The default is replaced only when that value is positive.
            if( wallSideModel.getWallSide() == getSelectedObject().getWallSide() )
                {
                if( getSelectedObject().getMeasureLeft1() > 0 )
                    leftField.setDefaultValueInMM( getSelectedObject().getMeasureLeft1() );
                }
            else
                {
                if( getSelectedObject().getMeasureLeft2() > 0 )
                    leftField.setDefaultValueInMM( getSelectedObject().getMeasureLeft2() );
                }
            }
        else if( valueField == rightField )
            {
            wallSideModel.setMeasureRight( (float) valueField.getValueInMM(), this.getSelectedObject(), measurement );
            if( wallSideModel.getWallSide() == getSelectedObject().getWallSide() )
                {
                if( getSelectedObject().getMeasureRight1() > 0 )
                    rightField.setDefaultValueInMM( getSelectedObject().getMeasureRight1() );
                }
            else
                {
                if( getSelectedObject().getMeasureRight2() > 0 )
                    rightField.setDefaultValueInMM( getSelectedObject().getMeasureRight2() );
                }
            }
        else if( valueField == topField )
            {
            double topSuspendedSpace = wallSideModel.getTopSuspendedSpace();
            // The field excludes the suspended space, so it is added back: typing 300 with 200
            // suspended stores 500, and the refreshed default is 500 - 200 = 300.
            wallSideModel.setMeasureTop( (float) valueField.getValueInMM() + (float) topSuspendedSpace, this.getSelectedObject(), measurement );
            if( getSelectedObject().getMeasureTop() - topSuspendedSpace > 0 )
                topField.setDefaultValueInMM( getSelectedObject().getMeasureTop() - topSuspendedSpace );
            }
        else if( valueField == bottomField )
            {
            double bottomSuspendedSpace = wallSideModel.getBottomSuspendedSpace();
            wallSideModel.setMeasureBottom( (float) valueField.getValueInMM() + (float) bottomSuspendedSpace, this.getSelectedObject(), measurement );
            if( getSelectedObject().getMeasureBottom() - bottomSuspendedSpace > 0 )
                bottomField.setDefaultValueInMM( getSelectedObject().getMeasureBottom() - bottomSuspendedSpace );
            }
        }

    }
