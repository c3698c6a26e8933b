/*
 * Attaches to a RecyclerView as an item touch listener. onInterceptTouchEvent feeds every event to
 * a GestureDetector. Both the tap path there and the long-press callback find the row under the
 * touch point before calling the listener.
 */
package com.sollatec.smartobd.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sollatec.smartobd.intf.OnRecyclerItemClickListener;

/**
 * Turns a single tap on a row into onClick and a long press into onLongClick, both with the row's
 * adapter position. Touches are never consumed, so scrolling still works.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector mGestureDetector;
    private final OnRecyclerItemClickListener mClickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnRecyclerItemClickListener clickListener) {
        this.mClickListener = clickListener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report the tap's up event back
                // to onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up at the press point; its adapter position can be
                // RecyclerView.NO_POSITION while the row is being removed.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && mClickListener != null) {
                    mClickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector sees every event; it answers true only on the up event of a single tap.
        if (mGestureDetector.onTouchEvent(e) && child != null && mClickListener != null) {
            mClickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // Returning false leaves the gesture to the RecyclerView, so onTouchEvent here is never
        // called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
