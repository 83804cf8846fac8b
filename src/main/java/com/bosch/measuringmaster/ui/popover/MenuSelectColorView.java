/*
 * Shows the palette from WallModel.wallColors in a grid and keeps it in step with the selected
 * wall. Selecting a wall loads its colour into the adapter, and tapping a cell writes that colour
 * to the wall and marks it in the adapter.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.ui.adapter.ColorAdapter;

public class MenuSelectColorView extends MenuItemView implements AdapterView.OnItemClickListener
    {
    private ColorAdapter colorAdapter;
    private GridView colorGrid;


    public MenuSelectColorView( Context context )
        {
        super( context, context.getString( R.string.colors ) );
        }


    public MenuSelectColorView( Context context, AttributeSet attr )
        {
        super( context, attr );
        }


    public MenuSelectColorView( Context context, AttributeSet attr, int defStyle )
        {
        super( context, attr, defStyle );
        }


    @Override
    protected void onCreate( Context context )
        {
        super.onCreate( context );

        // The layout must be inflated before findViewById, because the grid only exists after
        // inflation.
        LayoutInflater.from( getContext() ).inflate( R.layout.popover_menu_color, this );
        colorAdapter = new ColorAdapter( getContext(), WallModel.wallColors );
        colorAdapter.setOnItemClickListener( this );
        colorGrid = (GridView) findViewById( R.id.wall_color );
        colorGrid.setAdapter( colorAdapter );

        endEditing();
        }


    @Override
    public void setSelectedWall( WallModel selectedWall )
        {
        super.setSelectedWall( selectedWall );
        // A null wall is still passed to the base class but leaves the current colour and grid as
        // they were.
        if( selectedWall != null )
            {
            setSelectedColor( selectedWall.getWallColor() );
            colorGrid.setSelection( colorAdapter.getSelectedColor() );
            }
        }


    public int getSelectedColor()
        {
        return colorAdapter.getSelectedColor();
        }


    public void setSelectedColor( int selectedColor )
        {
        // Without a selected wall, only the adapter's highlight changes.
        if( getSelectedWall() != null )
            getSelectedWall().setWallColor( selectedColor );
        colorAdapter.setSelectedColor( selectedColor );
        }


    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
        // The clicked position is turned into a colour by the adapter and then takes the same path
        // as a programmatic selection.
        setSelectedColor( colorAdapter.getItem( position ) );
        }
    }
