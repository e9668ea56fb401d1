package com.belsaro.mdc.android.gui.model;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

/**
 * Rows of FrmLookupDragSort. Each item pairs a unique id with a lookup record; a row shows the
 * record's first value (HTML) in itemValue and its list image, if it has one, in itemImage. The
 * adapter works on the list it is given, so the caller reads the new order from that same list.
 */
public class LookupDragSortItemAdapter extends DragItemAdapter<Pair<Long, TabGen>, LookupDragSortItemAdapter.ViewHolder> {

    private Context mContext;
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;

    /**
     * The constructor
     * @param context
     * @param list items to show and sort, each with its unique id
     * @param layoutId row layout (itemLayout, itemImage, itemValue)
     * @param grabHandleId id of the view that starts the drag
     * @param dragOnLongPress true to start the drag with a long press instead of a touch
     */
    public LookupDragSortItemAdapter(Context context, ArrayList<Pair<Long, TabGen>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mContext = context;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        TabGen tabGen = mItemList.get(position).second;

        // Description
        holder.mTxtValue.setText(Html.fromHtml(tabGen.getVal01()));

        // Image of the list segment, if any. The view is reset first since rows are recycled.
        holder.mImgItem.setImageDrawable(null);
        TabGenSegment tabGenSegmentList = tabGen.getTabGenSegment(TabGenSegment.RecType.LIST);
        if (tabGenSegmentList != null && tabGenSegmentList.getImageNameForList().length() > 0) {
            holder.mImgItem.setVisibility(View.VISIBLE);
            AppImage.with(mContext).loadDefault(tabGenSegmentList.getRectype() + "/" + tabGenSegmentList.getVal01()).into(holder.mImgItem);
        } else {
            holder.mImgItem.setVisibility(View.GONE);
        }

        holder.itemView.setTag(mItemList.get(position));
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).first;
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {

        TextView mTxtValue;
        ImageView mImgItem;

        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mTxtValue = (TextView) itemView.findViewById(R.id.itemValue);
            mImgItem = (ImageView) itemView.findViewById(R.id.itemImage);
        }
    }

}
