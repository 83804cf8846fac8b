/*
 * Pop-up editor for one wall side's value: the height, or the length when the inherited isTop flag
 * is set. The host Context must implement AlertMessagesHandler, because the constructor casts it
 * to that type. onCreate adds the single value field with a default of 2450 and fills it through
 * setSelectedWallSide. On Enter, onActionEnter checks the value, raises an alert or applies it
 * inside an undo group, then always hides the popup and recalculates the wall's previous
 * positions.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.view.View;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.measurement.impl.MeasurementManagerImpl;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;

/********
 * Popup menu for editing the height or length of a wall side
 */
public class MenuWallHeightView extends MenuValueView {

	/**
	 * Created in onCreate; setSelectedWallSide checks it for null because it can run before the
	 * field exists.
	 */
	private MenuValueField valueField;
	/**
	 * Set from the constructor's Context, so a host that does not implement the interface makes
	 * the constructor throw ClassCastException.
	 */
	AlertMessagesHandler alertMessagesHandler;
	public interface AlertMessagesHandler
	{
		public void showHideAlertMsg(double newValue, DistanceMeasurement measurementPopOver );
		/**
		 * As used in onActionEnter, a true result means the entered size is invalid and blocks the
		 * change.
		 */
		public boolean checkForObjectsSizeWithRespectWall(WallSideModel selectedSide, ObjectModel selectedObject, double enteredInput, boolean wallHeight, boolean fromMenu, boolean fromSatelite);
		public void showHideAlertMsgForHeight();
		public void showHideAlertMsgForLength();
		public void showWallHeightWarning();

	}
	
	public MenuWallHeightView(Context context, WallSideModel selectedWallSide) 
	{
		super(context, context.getString(R.string.measurement));		
		alertMessagesHandler = (AlertMessagesHandler) context;
		// Stores the side and selects the line measurement filter; the field is only filled once
		// valueField has been created.
		setSelectedWallSide(selectedWallSide);
		
	}

	@Override
	public void onActionClear(MenuValueField f, DistanceMeasurement measurement) {
		super.onActionClear(f, measurement);	
	
	}
	
	/**
	 * Minimum accepted wall length. For each side it takes the largest x of the three slope
	 * points; the current left and current right maxima each get 100 added. The original-point sum
	 * gets 100 on the left here and 100 on the right at the return. The larger sum wins. Example:
	 * current left x 300/350/320 gives 450 and right 200/250/240 gives 350, so 800; original left
	 * max 400 gives 500 and right max 300 gives 400, so 900; result 900.
	 */
	private double calculateLeastValue()
	{
		float  minLeftSlopeWidth =Math.max(Math.max(getSelectedWallSide().getSlopeModel().actualCurrentLeftBottomPosition().x , 
																												 getSelectedWallSide().getSlopeModel().actualCurrentLeftCenterPosition().x), 
																												 getSelectedWallSide().getSlopeModel().actualCurrentLeftTopPosition().x) + 100;
		float  minRightSlopeWidth =Math.max(Math.max(getSelectedWallSide().getSlopeModel().getRightBottomPoint().x() , 
				 getSelectedWallSide().getSlopeModel().getRightCenterPoint().x()), 
				 getSelectedWallSide().getSlopeModel().getRightTopPoint().x()) + 100;
		float  minLeftOriginalSlopeWdth =0;
		float minRightOriginalSlopeWdth=0;
		
		// The First side reads the plain original-point getters; any other side reads the
		// ...Second getters.
		if(getSelectedWallSide().getWallSide()==WallSideSelection.First)
		{
			 minLeftOriginalSlopeWdth =Math.max(Math.max(getSelectedWallSide().getSlopeModel().getOriginalLeftBottomPoint().getReferencePositionToEdge().x  , 
					 getSelectedWallSide().getSlopeModel().getOriginalLeftCenterPoint().getReferencePositionToEdge().x), 
					 getSelectedWallSide().getSlopeModel().getOriginalLeftTopPoint().getReferencePositionToEdge().x) + 100;
			minRightOriginalSlopeWdth=Math.max(Math.max(getSelectedWallSide().getSlopeModel().getOriginalRightBottomPoint().getReferencePositionToEdge().x  , 
																getSelectedWallSide().getSlopeModel().getOriginalRightCenterPoint().getReferencePositionToEdge().x), 
																getSelectedWallSide().getSlopeModel().getOriginalRightTopPoint().getReferencePositionToEdge().x);
			
			
		}
		else
		{
			 minLeftOriginalSlopeWdth =Math.max(Math.max(getSelectedWallSide().getSlopeModel().getOriginalLeftBottomPointSecond().getReferencePositionToEdge().x  , 
					 getSelectedWallSide().getSlopeModel().getOriginalLeftCenterPointSecond().getReferencePositionToEdge().x), 
					 getSelectedWallSide().getSlopeModel().getOriginalLeftTopPointSecond().getReferencePositionToEdge().x) + 100;
			minRightOriginalSlopeWdth=Math.max(Math.max(getSelectedWallSide().getSlopeModel().getOriginalRightBottomPointSecond().getReferencePositionToEdge().x  , 
					 			getSelectedWallSide().getSlopeModel().getOriginalRightCenterPointSecond().getReferencePositionToEdge().x), 
					 			getSelectedWallSide().getSlopeModel().getOriginalRightTopPointSecond().getReferencePositionToEdge().x);
		}
		  
		return  Math.max(minLeftSlopeWidth+minRightSlopeWidth, minLeftOriginalSlopeWdth+(minRightOriginalSlopeWdth+100));
	}

	@Override
	public void onActionEnter(MenuValueField f, DistanceMeasurement measurement) 
	{
		super.onActionEnter(f, measurement);
		boolean undoGroupOpened = false;
		// A zero entry only rewrites zero into the field; nothing is applied, but the popup still
		// closes below.
		if(f.getValueInMM()==0)
		{
			f.setValueInMM(0);
		}
		else if(f.getValueInMM()<=getSelectedWallSide().getTopSuspendedSpace()+getSelectedWallSide().getBottomSuspendedSpace() && !isTop)
		{
			alertMessagesHandler.showHideAlertMsgForHeight();
		
		}
		else if(f.getValueInMM()<calculateLeastValue() && isTop)
		{
			alertMessagesHandler.showHideAlertMsgForLength();
		}
		
		else
		{
			// Height and length entries both pass true for every flag and null for the object.
			boolean invalidSize = alertMessagesHandler.checkForObjectsSizeWithRespectWall(getSelectedWallSide(), null, f.getValueInMM(), true, true, true);
			
			
			// The group opens before any model change so that the wall, side and slope updates
			// undo as one step; the flag tells the end of the method whether to close it.
			getSelectedWallSide().getUndoManager().beginUndoGrouping();
			undoGroupOpened = true;
			
			if(!invalidSize)
			{
				
				if(isTop)
				{
					   
					// Length changes go to the wall first, then the side, then both the current
					// and reference slope lengths, as a float.
					getSelectedWallSide().getWall().changeWallLength(f.getValueInMM(), measurement);
					
					getSelectedWallSide().setWallSideLength(f.getValueInMM(), measurement);
					getSelectedWallSide().getSlopeModel().setWallLength((float)f.getValueInMM());
					getSelectedWallSide().getSlopeModel().setReferenceWallLength((float)f.getValueInMM());
					
				}
				else
				{
					changeWallHeight(f.getValueInMM(), measurement);
				}
				
				
			}
			else
			{
				// A rejected size puts the wall's current length back into the field.
				f.setValueInMM(getSelectedWallSide().getWall().getWallLength());
			}
		}
		
		// Reached on every path, including the alert and zero cases; endUndoGrouping only runs
		// when a group was opened above.
		hidePopup();
		getSelectedWallSide().getWall().calculatePreviousPositions(getSelectedWallSide().getMeasureHeight(),true);
		if(undoGroupOpened)
			getSelectedWallSide().getUndoManager().endUndoGrouping();

	}
	
	/**
	 * If the side's measure height differs from the 2450 field default, only a value equal to one
	 * of the wall's two measure heights or to its length is accepted. Equal to height1 on the
	 * Second side copies it into height2; equal to height2 on the First side copies it into
	 * height1; other accepted matches change nothing. Example: height1 2700 and height2 2500 on
	 * the Second side, 2700 sets height2 and 2800 shows an alert. At exactly 2450 both heights are
	 * set.
	 */
	private void changeWallHeight(double wallHeight, DistanceMeasurement measurement)
	{
		if(getSelectedWallSide().getMeasureHeight() != 2450d)
		{
			double measureHeight1 = getSelectedWallSide().getWall().getMeasureHeight1();
			double measureHeight2 = getSelectedWallSide().getWall().getMeasureHeight2();
			double wallLength = getSelectedWallSide().getWall().getWallLength();
			if(wallHeight==measureHeight1 || wallHeight==measureHeight2 || wallHeight == wallLength)
			{
				
				if(wallHeight==measureHeight1 && getSelectedWallSide().getWallSide()==WallSideSelection.Second)
				{
					getSelectedWallSide().getWall().setMeasureHeight2(wallHeight, measurement);
				}
				else if(wallHeight==measureHeight2 && getSelectedWallSide().getWallSide()==WallSideSelection.First)
				{
					getSelectedWallSide().getWall().setMeasureHeight1(wallHeight, measurement);
				}
			}
			else
			{
				alertMessagesHandler.showHideAlertMsg(wallHeight,measurement);
			}
		}
		else
		{
			changeWallHeightForBothSides(wallHeight,measurement);
		}
	}
	
	/**
	 * Last requested height after clamping.
	 */
	private double wallHeightNewValue;
	/**
	 * Clamps to 0..6000 (7000 becomes 6000, -5 becomes 0) and sets both measure heights in one
	 * undo group.
	 */
	public void changeWallHeightForBothSides(double wallHeight, DistanceMeasurement measurement)
	{
		this.wallHeightNewValue=wallHeight;
		
		if(wallHeightNewValue<0)
			this.wallHeightNewValue=0;
		
		if(wallHeightNewValue>6000)
			this.wallHeightNewValue=6000;
		
		getSelectedWallSide().getUndoManager().beginUndoGrouping();
		getSelectedWallSide().getWall().setMeasureHeight1(wallHeightNewValue, measurement);
		getSelectedWallSide().getWall().setMeasureHeight2(wallHeightNewValue, measurement);
		getSelectedWallSide().getUndoManager().endUndoGrouping();
		
	}

	@Override
	public void onMeasurementsChanged(MeasurementManagerImpl manager) 
	{
		updateMeasurementListWall();
	}

	/**
	 * Height mode caps input at 6000 and length mode at constWallLengthMax. In height mode a value
	 * equal to the field default is shown as 0; for example, a height of 2450 displays as 0.
	 */
	@Override
	public void setSelectedWallSide(WallSideModel model) 
	{
		super.setSelectedWallSide(model);
		setMeasurementPopOverResult(MeasureMode.Line.getValue());
		if (valueField != null) 
		{
			if (model != null) 
			{
				
				double  value;
				if(!isTop)
				{
					value = model.getMeasureHeight();
					valueField.setMaxValueInMM(6000);
				}
				else
				{
					value = model.getMeasureLength();
					valueField.setMaxValueInMM(AppSettings.constWallLengthMax);
				}
				
				
				if(value == valueField.getDefaultValueInMM()&& !isTop)
				{
					value = 0;
				}
				valueField.setValueInMM(value);
			}
			valueField.setEnabled(true);
			valueField.setTextSizeForWall();
			// If the measured-values list is open, it is refreshed through its button handler;
			// otherwise the numeric keyboard is shown.
			if(measured_values_layout.getVisibility() == View.VISIBLE) {
				onMeasuredButtonClicked();
			} else {
				numericKeyboard.setVisibility(VISIBLE);
			}
			
			valueField.setEditing(true,false);
		}
		
		// Runs even when the field does not exist yet.
		filterWallDistanceMeasurement();
		
	}

	@Override
	protected void onCreate(Context context) 
	{
		super.onCreate(context);
		valueField = addValueField(context.getString(R.string.value), "value");//$NON-NLS-1$
		
		// This default is what setSelectedWallSide displays as 0 and what changeWallHeight
		// compares against.
		valueField.setDefaultValueInMM(2450);
		
		if (getSelectedWallSide()!=null) {
			setSelectedWallSide(getSelectedWallSide());
		}
		startEditing(1);
	
	}

	@Override
	protected void onStartEditing(int index) 
	{
		super.onStartEditing(index);
	
	}

	/**
	 * Only clears the keyboard input; the superclass onEndEditing is not invoked.
	 */
	@Override 
	protected void onEndEditing() 
	{
			numericKeyboard.clear();
	}
	
	
	/**
	 * Ignores forceShow and always shows both the input container and the measured-values image.
	 */
	@Override
	protected void showInputContainer(boolean forceShow) {
		this.inputContainer.setVisibility(View.VISIBLE);
		img_measured_values.setVisibility(View.VISIBLE);
	}


}
