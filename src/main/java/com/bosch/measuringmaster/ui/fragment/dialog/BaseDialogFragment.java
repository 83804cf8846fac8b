package com.bosch.measuringmaster.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A bubble that opens next to an anchor view, e.g. an action bar icon. The bubble is laid over
 * the activity's content instead of opening a dialog window, so that the fragments it hosts (such
 * as the pages of a view pager) live in the activity's window; the support library in use has no
 * nested fragment managers. A tap outside the bubble or Back closes it.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private static final String KEY_ANCHOR_LEFT = "BaseDialogFragment.ANCHOR_LEFT";
    private static final String KEY_ANCHOR_BOTTOM = "BaseDialogFragment.ANCHOR_BOTTOM";
    private static final String KEY_OFFSET_X = "BaseDialogFragment.OFFSET_X";
    private static final String KEY_OFFSET_Y = "BaseDialogFragment.OFFSET_Y";
    private static final String KEY_PAD = "BaseDialogFragment.PAD";

    private FrameLayout overlay;

    /**
     * Layout of the bubble content, used when a subclass does not build its own view.
     */
    protected abstract int getLayoutRes();

    /**
     * Width of the bubble in pixels or a LayoutParams constant.
     */
    protected int getWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Height of the bubble in pixels or a LayoutParams constant.
     */
    protected int getHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Arguments that place the bubble below the anchor: its left edge at the anchor's left edge
     * plus x, its top at the anchor's bottom edge plus y, kept at least pad pixels inside the
     * screen edges.
     */
    protected Bundle anchorTo(View anchor, int x, int y, int pad) {
        // This returns a copy with the anchor keys added and leaves the current arguments
        // unchanged. It has an effect only once the caller passes it to setArguments.
        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        int[] location = new int[2];
        // With a null anchor, the bubble is placed from the window's top-left corner plus x and y.
        if (anchor != null) {
            // These are window coordinates. An anchor that has not been laid out yet reports
            // zeros.
            anchor.getLocationInWindow(location);
        }
        args.putInt(KEY_ANCHOR_LEFT, location[0]);
        args.putInt(KEY_ANCHOR_BOTTOM, location[1] + (anchor != null ? anchor.getHeight() : 0));
        args.putInt(KEY_OFFSET_X, x);
        args.putInt(KEY_OFFSET_Y, y);
        args.putInt(KEY_PAD, pad);
        return args;
    }

    /**
     * Same as {@link #getFragmentManager()}: fragments shown inside the bubble belong to the
     * activity, whose window holds the bubble.
     */
    public FragmentManager getChildFragmentManager() {
        return getFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no dialog window: the view is laid over the activity content in onActivityCreated
        setShowsDialog(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View bubble = getView();
        ViewGroup content = getActivity() != null
                ? (ViewGroup) getActivity().findViewById(android.R.id.content) : null;
        // A view that already has a parent, for example one added to a container, stays where it
        // is and gets no overlay.
        if (bubble == null || content == null || bubble.getParent() != null) {
            return;
        }
        overlay = new FrameLayout(getActivity());
        // The clickable overlay catches every touch outside the bubble, so the content underneath
        // gets none; a tap dismisses the bubble.
        overlay.setClickable(true);
        // Focusable in touch mode lets the requestFocus call below succeed, so the key listener
        // receives Back.
        overlay.setFocusableInTouchMode(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        overlay.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                    return true;
                }
                // Back is consumed on key down too, so the activity never handles that press.
                // Dismissal happens once, on key up.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // touches on the bubble stay in the bubble
        bubble.setClickable(true);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());
        Bundle args = getArguments();
        // Without anchor keys, the bubble sits at the content's top-left corner with no margins.
        if (args != null && args.containsKey(KEY_ANCHOR_LEFT)) {
            int[] contentLocation = new int[2];
            content.getLocationInWindow(contentLocation);
            int pad = args.getInt(KEY_PAD);
            // The anchor's window position becomes content-relative. Example: anchor bottom 180, y
            // 8, content top 80 gives top 108.
            int left = args.getInt(KEY_ANCHOR_LEFT) + args.getInt(KEY_OFFSET_X) - contentLocation[0];
            int top = args.getInt(KEY_ANCHOR_BOTTOM) + args.getInt(KEY_OFFSET_Y) - contentLocation[1];
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Only a fixed pixel width is clamped, because the LayoutParams constants are
            // negative. Example: screen 1080, pad 16, width 400, left 800 gives 1200 > 1064, so
            // left becomes 664.
            if (getWidth() > 0 && left + getWidth() > screenWidth - pad) {
                left = screenWidth - pad - getWidth();
            }
            // The pad floor is applied last, so it wins over the right-edge clamp when the bubble
            // is wider than the screen.
            params.leftMargin = Math.max(pad, left);
            params.topMargin = Math.max(pad, top);
        }
        overlay.addView(bubble, params);
        // The overlay fills the content and is added last, so it lies above everything else.
        content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
    }

    @Override
    public void onDestroyView() {
        if (overlay != null) {
            View bubble = getView();
            // The view is detached before super.onDestroyView, while getView() still returns it.
            if (bubble != null && bubble.getParent() == overlay) {
                overlay.removeView(bubble);
            }
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            // Clearing the field makes a later onActivityCreated build a fresh overlay.
            overlay = null;
        }
        super.onDestroyView();
    }
}
