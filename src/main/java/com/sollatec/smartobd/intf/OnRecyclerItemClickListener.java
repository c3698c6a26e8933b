/*
 * Passed to RecyclerTouchListener, which calls onClick after a single tap and onLongClick after a
 * long press.
 */
package com.sollatec.smartobd.intf;

import android.view.View;

/**
 * Tap and long press on a RecyclerView row; position is the row's adapter position.
 */
public interface OnRecyclerItemClickListener {

    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
