/*
 * Infers soft-keyboard visibility from height changes of the activity's content view, and hides
 * the keyboard for a given view through the input method service.
 */
package com.bosch.measuringmaster.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils
{

    public static void setKeyboardVisibilityListener(Activity activity, final KeyboardVisibilityListener keyboardVisibilityListener)
    {
        final View contentView = activity.findViewById(android.R.id.content);
        // Each call registers another global layout listener; every layout pass compares the
        // content view's new height with the last one seen.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            // Starts at 0, so the first layout only records a height and reports nothing.
            private int mPreviousHeight;

            @Override
            public void onGlobalLayout()
            {
                int newHeight = contentView.getHeight();
                if (mPreviousHeight != 0)
                {
                    // Any shrink between layouts counts as shown and any growth as hidden; an
                    // unchanged height reports nothing.
                    if (mPreviousHeight > newHeight)
                    {
                        // Height decreased: keyboard was shown
                        keyboardVisibilityListener.onKeyboardVisibilityChanged(true);
                    }
                    else if (mPreviousHeight < newHeight)
                    {
                        // Height increased: keyboard was hidden
                        keyboardVisibilityListener.onKeyboardVisibilityChanged(false);
                    }
                }
                mPreviousHeight = newHeight;
            }
        });
    }


    public static void hideKeyBoard(View view, Context context){
        // A null view or a missing input method service makes this do nothing.
        if(view!=null){
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(inputMethodManager!=null){
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


    public interface KeyboardVisibilityListener
    {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }
}
