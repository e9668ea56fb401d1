/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.dialog.MaterialSimpleListAdapter
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of icon-and-text rows for {@link CustomDialogBuilder#adapter}. A tapped row is reported
 * with the dialog that shows the list, which material-dialogs hands over through
 * {@link MDAdapter#setDialog}.
 */
public class MaterialSimpleListAdapter extends RecyclerView.Adapter<MaterialSimpleListAdapter.RowHolder> implements MDAdapter {

    public interface Callback {
        void onMaterialListItemSelected(CustomDialog dialog, int index, MaterialSimpleListItem item);
    }

    private final Callback callback;
    private final List<MaterialSimpleListItem> items = new ArrayList<>();
    private MaterialDialog dialog;

    public MaterialSimpleListAdapter(Callback callback) {
        this.callback = callback;
    }

    public void add(MaterialSimpleListItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public void setDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(ctx, 12);
        row.setPadding(dp(ctx, 24), pad, dp(ctx, 24), pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TypedValue selectable = new TypedValue();
        if (ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectable, true)) {
            row.setBackgroundResource(selectable.resourceId);
        }

        ImageView icon = new ImageView(ctx);
        int size = dp(ctx, 40);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(size, size);
        iconLp.rightMargin = dp(ctx, 16);
        icon.setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8));
        row.addView(icon, iconLp);

        TextView text = new TextView(ctx);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (dialog != null) text.setTextColor(dialog.getBuilder().getItemColor());
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return new RowHolder(row, icon, text);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        MaterialSimpleListItem item = items.get(position);
        holder.text.setText(item.getContent());
        if (item.getIcon() != null) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(item.getIcon());
            if (item.getBackgroundColor() != 0) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(item.getBackgroundColor());
                holder.icon.setBackground(circle);
            } else {
                holder.icon.setBackground(null);
            }
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION || callback == null) return;
            callback.onMaterialListItemSelected((CustomDialog) dialog, index, items.get(index));
        });
    }

    private static int dp(Context ctx, int value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;

        RowHolder(View row, ImageView icon, TextView text) {
            super(row);
            this.icon = icon;
            this.text = text;
        }
    }
}
