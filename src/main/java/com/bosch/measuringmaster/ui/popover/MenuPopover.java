/*
 * Hosts a list of menu item views in a popover: a RecyclerView adapter lists the entries, and the
 * chosen entry's view sits alone in a container under the title. Choosing an entry ends editing on
 * every item, copies the popover's current selections (wall, line, rectangle, angle, highlighter,
 * object, note, measure line, wall side, cross-hair) onto that view and shows it. Selection
 * setters and showPopupAtPosition push non-null models down to the item views. setMeasureValue
 * routes incoming measurements to the items that are editing, with separate rules for stairs.
 */
package com.bosch.measuringmaster.ui.popover;

import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.PlanObjectType;
import com.bosch.measuringmaster.enums.StairCaseItemType;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.ui.adapter.MenuItemListAdapter;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.SpanningLinearLayoutManager;

public class MenuPopover extends TitlePopover implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * reload replaces this adapter in phone landscape. selectItem resolves positions to item views
     * through it.
     */
    private MenuItemListAdapter menuItemListAdapter;

	protected View view;
	/**
	 * Holds the items given to the constructor. Every loop in this class walks this array, and
	 * each element is linked back to this popover as both its menu and its popover.
	 */
	private MenuItemView[] items;

	/**
	 * Holds the last flag passed to setSelectedHighlighter; reload also hands it to a new adapter.
	 * It stays false until setSelectedHighlighter runs.
	 */
	private boolean isThermalPicture;

	/**
	 * Set only by selectItem, so it is null until an entry is chosen, even though the constructor
	 * already shows items[0].
	 */
	private MenuItemView selectedItemView;
	/**
	 * Starts at 0, matching the item the constructor shows. Choosing position 0 before any other
	 * entry therefore returns early in selectItem.
	 */
	private int mPosition;

	public MenuPopover(ViewGroup parent) {
		super(parent);
	}

	public MenuPopover(ViewGroup parent, int titleId, MenuItemView... items) {
		super(parent);
		setTitle(titleId);

		this.items = items;

		view = setContentView(R.layout.popover_content_menu);
		menuItemList = (RecyclerView) view.findViewById(R.id.menuItemList);
		itemViewContainer = (ViewGroup) view.findViewById(R.id.itemViewContainer);


        // The isWall flag is false here; only reload can pass true.
        menuItemListAdapter = new MenuItemListAdapter(getContext(), isThermalPicture, false, this.items);
		for (MenuItemView itemView : this.items) {
			itemView.setMenuPopover(this);
			itemView.setPopover(this);
		}
        RecyclerView.LayoutManager layoutManager;
        RecyclerView.ItemDecoration divider;
        // Phone portrait gets a horizontal strip via SpanningLinearLayoutManager. Tablets and
        // phone landscape get a vertical fixed-size list. The divider orientation matches the
        // layout.
        if (!DeviceUtils.isTablet(getContext()) && !DeviceUtils.isLandscape(getContext())){
            layoutManager = new SpanningLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            menuItemList.setLayoutManager(layoutManager);
            divider = new DividerItemDecoration(menuItemList.getContext(), DividerItemDecoration.HORIZONTAL);

        }else{
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            menuItemList.setLayoutManager(layoutManager);
            menuItemList.setHasFixedSize(true);

            divider = new DividerItemDecoration(menuItemList.getContext(), DividerItemDecoration.VERTICAL);
        }
		menuItemList.addItemDecoration(divider);
		menuItemList.setItemAnimator(new DefaultItemAnimator());

        menuItemList.setAdapter(menuItemListAdapter);
        menuItemListAdapter.setOnItemClickListener(this);

		// An empty item array leaves the container empty.
		if(items.length > 0) {
			showView(items[0]);
		}
	}
    public void reload(boolean isWall){
        // Only phone landscape rebuilds the adapter; on other devices the call does nothing. The
        // new adapter is given the stored selection position and the click listener again, because
        // both live on the adapter instance.
        if (!DeviceUtils.isTablet(getContext()) && DeviceUtils.isLandscape(getContext())){
            menuItemListAdapter = new MenuItemListAdapter(getContext(), isThermalPicture, isWall, this.items);
            menuItemList.setAdapter(menuItemListAdapter);
            menuItemListAdapter.setSelectedPosition(this.getSelectedItemPosition());
            menuItemListAdapter.setOnItemClickListener(this);
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                }
            };
            handler.postDelayed(r, 200);
        }

    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        selectItem(position);
    }

    private void selectItem(int index) {
        // Re-selecting the current entry does nothing: editing is not ended and no selections are
        // reapplied.
        if (mPosition == index){
            return;
        }
        /**
         * End editing with selection of new menu in order to make sure the selected values will be selected.
         */
        for (MenuItemView itemView: items
                ) {
            itemView.endEditing();

        }
        selectedItemView = menuItemListAdapter.getItem(index);

        // Only non-null selections are copied, so the view keeps whatever it was given earlier for
        // models that are now null. The plan object reaches it through setSelectedPlanObject and
        // showPopupAtPosition instead.
        if (selectedWall != null) {
            selectedItemView.setSelectedWall(selectedWall);
        }
        if (selectedWallLine != null) {
            selectedItemView.setSelectedWallLine(selectedWallLine);
        }
        if (selectedWallRect != null) {
            selectedItemView.setSelectedWallRect(selectedWallRect);
        }
        if (selectedAngle != null) {
            selectedItemView.setSelectedAngle(selectedAngle);
        }
        if (selectedHighlighter != null) {
            selectedItemView.setSelectedHighlighter(selectedHighlighter);
        }
        if (selectedObject != null) {
            selectedItemView.setSelectedObject(selectedObject);
        }
        if (selectedNote != null) {
            selectedItemView.setSelectedNote(selectedNote);
        }
        if (selectedMeasureLine != null) {
            selectedItemView.setSelectedMeasureLine(selectedMeasureLine);
        }
        if (selectedWallSide != null) {

            selectedItemView.setSelectedWallSide(selectedWallSide);
        }
        if (selectedCrossHair != null) {
            selectedItemView.setSelectedCrossHair(selectedCrossHair);
        }
        // A view that already has a parent, such as the one on display, is left in place rather
        // than re-added.
        if (selectedItemView.getParent() == null) {
            showView(selectedItemView);
        }
        // The position is stored after the view is shown and mirrored to the adapter. reload reads
        // it back via getSelectedItemPosition.
        this.mPosition = index;
        menuItemListAdapter.setSelectedPosition(index);

    }

	public float getViewHeight(){
		// A fixed 220 dp, converted to pixels for the current display density.
		return DeviceUtils.dpToPixel(getContext(), 220);
	}

	public int getSelectedItemPosition(){
		return mPosition;
	}
	public void setSelectedItemPosition(int index){
        this.selectItem(index);
    }
	public void endEditing() {
	}

	@Override
	public void setMeasureValue(float value, int resultCode) {
		super.setMeasureValue(value, resultCode);
		// Only items that are editing receive the value. For an item holding a Stairs plan object,
		// its index decides. Such an item is cast to MenuObjectDimensionView, so it has to be of
		// that type.
		for (MenuItemView itemView: items) {
            boolean shouldSet = true;
            PlanObjectModel selectedStair = itemView.getSelectedPlanObject();
            if (selectedStair != null) {
                if (itemView.getSelectedPlanObject().getPlanObjectType() == PlanObjectType.Stairs) {
                    //get from the object
                    if (((MenuObjectDimensionView)itemView).getIndex() == StairCaseItemType.STAIRS_STAGES.getValue()) {
                        // Skips only this entry, so the stage count is never set from a
                        // measurement.
                        continue;
                    }
                    // result code 4 is an angle measurement
                    shouldSet = false;
                    // For example, a direction-index item accepts a value with result code 4 and
                    // rejects every other code. Length and width items accept every code except 4.
                    // Any other index under a Stairs object is rejected.
                    if (((MenuObjectDimensionView)itemView).getIndex() == StairCaseItemType.STAIRS_DIRECTION.getValue() && resultCode == 4 ){
                        shouldSet = true;
                    }else if ((((MenuObjectDimensionView)itemView).getIndex() == StairCaseItemType.STAIRS_LENGHT.getValue() || ((MenuObjectDimensionView)itemView).getIndex() == StairCaseItemType.STAIRS_WIDTH.getValue()) && resultCode != 4){
                        shouldSet = true;
                    }
                }
            }

            if (shouldSet) {
                if (itemView.isEditing()) {
                    itemView.setMeasureValue(value);
                }
            }
		}
	}
	@Override
	public void setSelectedNote(NoteModel selectedNote) {
		super.setSelectedNote(selectedNote);
		// Null selections are not forwarded, here or in the setters below, so clearing a selection
		// leaves each item holding its previous model.
		if (selectedNote != null) {
			for (MenuItemView itemView : items) {
				itemView.setSelectedNote(selectedNote);
			}
		}
	}
	@Override
	public void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
		// Each item reloads its fields from the object. A MenuObjectDimensionView also picks its
		// measurement mode here from its current index.
		super.setSelectedPlanObject(selectedPlanObject);
		if (selectedPlanObject != null) {
			for (MenuItemView itemView : items) {
				itemView.setSelectedPlanObject(selectedPlanObject);
			}
		}
	}

	@Override
	public void setSelectedObject(ObjectModel object) {
		super.setSelectedObject(object);
		if (object != null) {
			for (MenuItemView itemView : items) {
				itemView.setSelectedObject(object);
			}
		}
	}

	@Override
	public void setSelectedWall(WallModel wall) {
		super.setSelectedWall(wall);
		if (wall != null) {
			for (MenuItemView itemView : items) {
				itemView.setSelectedWall(wall);
			}
		}
	}

	@Override
	public void setSelectedWallLine(WallLineModel wallLine) {
		super.setSelectedWallLine(wallLine);
		if (wallLine != null) {
			// The title changes and the adapter is refreshed before the items receive the line;
			// the rectangle and angle setters below follow the same order.
			setTitle(R.string.distance);
            menuItemListAdapter.notifyDataSetChanged();
			for (MenuItemView itemView : items) {
				itemView.setSelectedWallLine(wallLine);
			}
		}
	}

	@Override
	public void setSelectedWallRect(WallRectModel wallRect) {
		super.setSelectedWallRect(wallRect);
		if (wallRect != null) {
			setTitle(R.string.area);
            menuItemListAdapter.notifyDataSetChanged();
			for (MenuItemView itemView : items) {
				itemView.setSelectedWallRect(wallRect);
			}
		}
	}
	@Override
	public void setSelectedAngle(WallDrawAngleModel wallAngle) {
		super.setSelectedAngle(wallAngle);
		if (wallAngle != null) {
			setTitle(R.string.angle);
            menuItemListAdapter.notifyDataSetChanged();
			for (MenuItemView itemView : items) {
				itemView.setSelectedAngle(wallAngle);
			}
		}
	}
	@Override
	public void setSelectedHighlighter(HighlighterModel highlighter, boolean isThermalPicture) {
		super.setSelectedHighlighter(highlighter, isThermalPicture);
		// The flag is stored even when the highlighter is null, but the adapter receives it only
		// for a non-null highlighter.
		this.isThermalPicture = isThermalPicture;
		if (highlighter != null) {
			setTitle(R.string.colors);
            menuItemListAdapter.setIsThermalPicture(isThermalPicture);
            menuItemListAdapter.notifyDataSetChanged();
			for (MenuItemView itemView : items) {
				itemView.setSelectedHighlighter(highlighter);
			}
		}
	}

	@Override
	public void setSelectedCrossHair(CrossHairModel measureLine) {
		super.setSelectedCrossHair(measureLine);
        if (measureLine != null) {
            // Unlike the line, rectangle, angle and highlighter setters, this one leaves the title
            // unchanged.
            menuItemListAdapter.notifyDataSetChanged();
            for (MenuItemView itemView : items) {
                itemView.setSelectedCrossHair(measureLine);
            }
        }
	}
	@Override
	public void onClick(View v) {

    }

    @Override
	public void showPopupAtPosition(int x, int y) {
		// Before showing, the current selections, including the plan object, are pushed again to
		// the chosen view. While no entry has been chosen, selectedItemView is null and nothing is
		// pushed.
		if (selectedItemView != null) {
			if (selectedWall != null) {
				selectedItemView.setSelectedWall(selectedWall);
			}
			if (selectedObject != null) {
				selectedItemView.setSelectedObject(selectedObject);
			}
			if (selectedNote != null) {
				selectedItemView.setSelectedNote(selectedNote);
			}
			if (selectedPlanObject != null) {
				selectedItemView.setSelectedPlanObject(selectedPlanObject);
			}
			if (selectedWallLine != null) {
				selectedItemView.setSelectedWallLine(selectedWallLine);
			}
			if (selectedWallRect != null) {
				selectedItemView.setSelectedWallRect(selectedWallRect);
			}
			if (selectedAngle != null) {
				selectedItemView.setSelectedAngle(selectedAngle);
			}
			if (selectedHighlighter != null) {
				selectedItemView.setSelectedHighlighter(selectedHighlighter);
			}
			if (selectedCrossHair != null) {
				selectedItemView.setSelectedCrossHair(selectedCrossHair);
			}
		}
		super.showPopupAtPosition(x, y);
	}

	private void showView(MenuItemView itemView) {
		FrameLayout.LayoutParams params;
		// Without a note, the view is wrap-content and centred on tablets and in phone portrait,
		// while phone landscape keeps the default gravity. With a note selected, it spans the
		// container width and is centred.
		if (!isWallObjectOrNoteSelected()) {
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			if (DeviceUtils.isTablet(getContext())) {
				params.gravity = Gravity.CENTER;
			} else {
				if (!DeviceUtils.isLandscape(getContext())) {
					params.gravity = Gravity.CENTER;
				}
			}
		} else {
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
		}

		// Title priority is distance, area, angle, then colours. With none of these selected, the
		// current title stays.
		if (selectedWallLine != null) {
			setTitle(R.string.distance);
		} else if (selectedWallRect != null) {
			setTitle(R.string.area);
		} else if (selectedAngle != null) {
			setTitle(R.string.angle);
		} else if (selectedHighlighter != null) {
			setTitle(R.string.colors);
		}
		// Clearing first keeps exactly one item view in the container.
		itemViewContainer.removeAllViews();
		itemViewContainer.addView(itemView, params);
	}
	@Override
	public boolean isWallObjectOrNoteSelected() {
		// Only the note selection is checked; walls and objects do not count, so showView gives
		// them the wrap-content layout.
		return getSelectedNote() != null;
	}

}
