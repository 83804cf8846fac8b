/*
 * Uses the same colour-grid layout as the wall colour menu, but for picture annotations: a wall
 * line, rectangle, angle or highlighter. Each setSelected override passes the model to the base
 * class and, when the model is non-null, loads its colour into the adapter and grid. A tap stores
 * the colour in the selected annotation through setSelectedColor and then reports it to the
 * delegate, if one is set.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.ui.adapter.ColorAdapter;

public class MenuSelectPictureColorView extends MenuItemView implements AdapterView.OnItemClickListener
{
    private ColorAdapter colorAdapter;
    private GridView colorGrid;
    /**
     * Set only by the delegate constructor or setDelegate; the AttributeSet constructors leave it
     * null, and onItemClick checks for that.
     */
    private MenuPictureColorDelegate delegate;


    public MenuSelectPictureColorView( Context context, MenuPictureColorDelegate delegate )
    {
        super( context, context.getString( R.string.colors ) );
        this.delegate = delegate;
    }


    public MenuSelectPictureColorView( Context context, AttributeSet attr )
    {
        super( context, attr );
    }


    public MenuSelectPictureColorView( Context context, AttributeSet attr, int defStyle )
    {
        super( context, attr, defStyle );
    }


    @Override
    protected void onCreate( Context context )
    {
        super.onCreate( context );

        LayoutInflater.from( getContext() ).inflate( R.layout.popover_menu_color, this );
        // The palette comes from WallLineModel.wallColors for every annotation type, highlighters
        // included.
        colorAdapter = new ColorAdapter( getContext(), WallLineModel.wallColors );
        colorAdapter.setOnItemClickListener( this );
        colorGrid = (GridView) findViewById( R.id.wall_color );
        colorGrid.setAdapter( colorAdapter );

        endEditing();
    }


    @Override
    public void setSelectedWallLine( WallLineModel selectedWall )
    {
        super.setSelectedWallLine(selectedWall);
        if( selectedWall != null )
        {
            setSelectedColor( selectedWall.getWallColor() );
            colorGrid.setSelection( colorAdapter.getSelectedColor() );
        }
    }

    @Override
    public void setSelectedWallRect( WallRectModel selectedWall )
    {
        super.setSelectedWallRect(selectedWall);
        if( selectedWall != null )
        {
            setSelectedColor( selectedWall.getWallColor() );
            colorGrid.setSelection( colorAdapter.getSelectedColor() );
        }
    }

    @Override
    public void setSelectedAngle( WallDrawAngleModel selectedWall )
    {
        super.setSelectedAngle(selectedWall);
        if( selectedWall != null )
        {
            setSelectedColor( selectedWall.getWallColor() );
            colorGrid.setSelection( colorAdapter.getSelectedColor() );
        }
    }

    @Override
    public void setSelectedHighlighter(HighlighterModel selectedWall )
    {
        super.setSelectedHighlighter(selectedWall);
        if( selectedWall != null )
        {
            // Highlighters expose their colour through getColor rather than getWallColor, so this
            // override reads it separately.
            setSelectedColor( selectedWall.getColor() );
            colorGrid.setSelection( colorAdapter.getSelectedColor() );
        }
    }

    public int getSelectedColor()
    {
        return colorAdapter.getSelectedColor();
    }


    public void setSelectedColor( int selectedColor )
    {
        // Only the first selected annotation, in the order line, rectangle, angle, highlighter,
        // receives the colour; any later ones keep theirs. The adapter is updated in every case.
        if( getSelectedWallLine() != null )
            getSelectedWallLine().setWallColor( selectedColor );
        else if( getSelectedWallRect() != null )
            getSelectedWallRect().setWallColor( selectedColor );
        else if( getSelectedAngle() != null )
            getSelectedAngle().setWallColor( selectedColor );
        else if( getSelectedHighlighter() != null )
            getSelectedHighlighter().setColor( selectedColor );
        colorAdapter.setSelectedColor( selectedColor );
    }


    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id )
    {
        int color = colorAdapter.getItem( position );
        setSelectedColor( color );

        // The model changes before the delegate is told, so a listener that reads the annotation
        // sees the new colour.
        if (delegate != null) {
            delegate.onColorChanged(color);
        }
    }

    /**
     * Callback for colour taps; it receives the colour value taken from the adapter, not the grid
     * position.
     */
    public interface MenuPictureColorDelegate {

        public void onColorChanged(int color);

    }

    public MenuPictureColorDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(MenuPictureColorDelegate delegate) {
        this.delegate = delegate;
    }
}
