/*
 * Shows a list of strings in a RecyclerView, one row per entry. Rows whose text ends with the
 * selected device ID get a blue background and white text. All other rows get a white background
 * and dark grey text. The adapter keeps the list it is given, not a copy. Changing the selection
 * only updates a field, and rows change style when they are next bound.
 */
package com.sollatec.smartobd.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollatec.smartobd.R;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder> {

    private ArrayList<String> recyclerItemList;
    private Context mContext;
    /**
     * When null or empty, no row is highlighted.
     */
    private String selectedDeviceID;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView clientName;
        public LinearLayout contentView;

        public MyViewHolder(View view) {
            super(view);
            clientName = view.findViewById(R.id.titleTxt);
            contentView = view.findViewById(R.id.contentView);
        }
    }


    public DeviceListAdapter(ArrayList<String> recyclerItemList, String selectedDeviceID) {
        this.recyclerItemList = recyclerItemList;
        this.selectedDeviceID = selectedDeviceID;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_client, parent, false);
        // Stored for color lookups in onBindViewHolder, which runs only on holders this method has
        // created.
        mContext = parent.getContext();
        return new MyViewHolder(itemView);
    }


   @Override
    public void onBindViewHolder( MyViewHolder holder, final int position) {

        holder.clientName.setText(recyclerItemList.get(position));

        // Highlight the entry that ends with the currently selected device ID
        if(!TextUtils.isEmpty(selectedDeviceID)
                && recyclerItemList.get(position).endsWith(selectedDeviceID)){
            // Both branches set the background and text color because holders are reused: a row
            // that was highlighted would otherwise keep its blue style. For example, with ID
            // "00:11", the item "OBDII 00:11" matches.
            holder.contentView.setBackgroundResource(R.drawable.blue_rect_bottom_shadow);
            // getColor with a Theme argument exists only from API 23, so older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.clientName.setTextColor(mContext.getResources().getColor(R.color.white,null));
            } else {
                holder.clientName.setTextColor(mContext.getResources().getColor(R.color.white));
            }
        }else{
            holder.contentView.setBackgroundResource(R.drawable.white_rect_bottom_shadow);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.clientName.setTextColor(mContext.getResources().getColor(R.color.darkest_grey,null));
            } else {
                holder.clientName.setTextColor(mContext.getResources().getColor(R.color.darkest_grey));
            }
        }


    }

    /**
     * Does not refresh the list; the caller must notify the adapter before rows show the new
     * highlight.
     */
    public void setSelectedDeviceID(String selectedDeviceID) {
        this.selectedDeviceID = selectedDeviceID;
    }

    @Override
    public int getItemCount() {
        return recyclerItemList.size();
    }
}
