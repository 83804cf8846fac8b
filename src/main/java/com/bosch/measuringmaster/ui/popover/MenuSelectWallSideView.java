/*
 * Lets the user switch between the two sides of the selected wall. A drawn wall is the centre
 * widget, and the side labels and lock images are returned to the base class as satellite widgets.
 * Taps on the first side label or first lock image report WallSideSelection.First to the delegate,
 * the second pair reports Second, and other taps go to the base handler. setSelectedWall passes
 * the wall to the drawing and both lock views and shows each lock closed or open from the wall's
 * lock flags.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.widgets.CenterableWidget;

public class MenuSelectWallSideView extends MenuWallView
    {

    public interface MenuSelectWallSideDelegate
        {
        public void onSelectWallSide( WallSideSelection selection );
        }


    /**
     * Supplied only by the delegate constructor; the AttributeSet constructors leave it unset.
     */
    private MenuSelectWallSideDelegate delegate;
    private MenuDrawWallView drawWallView;
    private MenuLabelField side1Button;
    private MenuLabelField side1Button1;
    private MenuLabelField side2Button;
    private MenuLabelField side2Button2;
    private LockImageWallView lockImage1;
    private LockImageWallView lockImage2;
    private Context mContext;

    public MenuSelectWallSideView( Context context, AttributeSet attr )
        {
        super( context, attr );
        this.mContext = context;
        }


    public MenuSelectWallSideView( Context context, AttributeSet attr, int defStyle )
        {
        super( context, attr, defStyle );
        this.mContext = context;
        }


    public MenuSelectWallSideView( Context context, MenuSelectWallSideDelegate dg )
        {
        super( context, context.getString( R.string.change_view ) );
        delegate = dg;
        this.mContext = context;
        }


    @Override
    protected void onCreate( Context context )
        {
        super.onCreate( context );

        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_select_wall_side, this);

        drawWallView = (MenuDrawWallView) findViewById( R.id.wallside_drawWallView );
        side1Button = (MenuLabelField) findViewById( R.id.wallside_side1Button );
        side1Button1 = (MenuLabelField) findViewById( R.id.side1Button1);
        lockImage1 = (LockImageWallView) findViewById( R.id.lock1 );
        lockImage2 = (LockImageWallView) findViewById( R.id.lock2 );
        // Only the two lock images and the two main side labels get this view as click listener.
        // side1Button1 and side2Button2 are found and returned as satellites but get no listener
        // here.
        lockImage1.setOnClickListener(this);
        lockImage2.setOnClickListener(this);
        side1Button.setOnClickListener( this );
        side2Button = (MenuLabelField) findViewById( R.id.wallside_side2Button );
        side2Button2 = (MenuLabelField) findViewById(R.id.side2Button2);
        side2Button.setOnClickListener( this );
        }


    @Override
    protected CenterableWidget getCenterWidget()
        {
        return drawWallView;
        }

    /**
     * Satellites 1 and 2 are the main side labels, 3 and 4 the lock images, and 5 and 6 the extra
     * side labels.
     */
    @Override
    protected CenterableWidget getSateliteWidget1()
        {
        return side1Button;
        }


    @Override
    protected CenterableWidget getSateliteWidget2()
        {
        return side2Button;
        }

    @Override
    protected CenterableWidget getSatliteWidget3() {
        return lockImage1;
    }

    @Override
    protected CenterableWidget getSatliteWidget4() {
        return lockImage2;
    }

    @Override
    protected CenterableWidget getSatliteWidget5() {
        return side1Button1;
    }

    @Override
    protected CenterableWidget getSatliteWidget6() {
        return side2Button2;
    }

    @Override
    public void onClick( View v )
        {
        // Each side's label and lock image select the same side, so tapping a lock here switches
        // the view and does not change the lock state.
        if( v == side1Button )
            delegate.onSelectWallSide( WallSideSelection.First );
        else if( v == side2Button )
            delegate.onSelectWallSide( WallSideSelection.Second );
        else if (v == lockImage1)
            delegate.onSelectWallSide( WallSideSelection.First );
        else if (v == lockImage2)
            delegate.onSelectWallSide( WallSideSelection.Second );
        else
            super.onClick( v );
        }

    @Override
    public void setSelectedWall( WallModel selectedWall )
        {
        // Needs onCreate to have run, because the child views are used directly. A null wall is
        // passed on to the children and shows both locks as open.
        super.setSelectedWall( selectedWall );
        drawWallView.setSelectedWall( selectedWall );
        lockImage1.setSelectedWall( selectedWall );
        lockImage2.setSelectedWall( selectedWall );
        lockImage1.setImageResource(selectedWall != null && selectedWall.isMeasureLock1() ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
        lockImage2.setImageResource(selectedWall != null && selectedWall.isMeasureLock2() ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);
        }
    }
