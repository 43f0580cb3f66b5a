/*
 * Binds FeedBackTypeItem entries as text rows in a multitype list, one row per feedback type.
 * onCreateViewHolder inflates the row and TypeViewHolder keeps its text view. onBindViewHolder
 * then sets the label and makes the whole row clickable. A tap goes through TypeClickListener,
 * which reaches the private itemClick callback through the static getter and blocks repeat taps on
 * the row for 500 ms.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.ext.ContextKt;
import com.drakeet.multitype.ItemViewBinder;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class FeedBackTypeAdapter extends ItemViewBinder<FeedBackTypeItem, FeedBackTypeAdapter.TypeViewHolder> {
    private final Context context;
    private final Function1 itemClick;

    /**
     * Looks up tv_question_type once, when the holder is created, so binds do not search the view
     * tree again.
     */
    public static final class TypeViewHolder extends RecyclerView.ViewHolder {
        private final TextView typeText;

        public TypeViewHolder(@NotNull View view) {
            super(view);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "itemView");
            this.typeText = (TextView) view.findViewById(R.id.tv_question_type);
        }

        public final TextView getTypeText() {
            return this.typeText;
        }
    }

    public FeedBackTypeAdapter(@NotNull Context context, @NotNull Function1<? super FeedBackTypeItem, kotlin.Unit> itemClick) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(itemClick, "itemClick");
        this.context = context;
        this.itemClick = itemClick;
    }

    /**
     * Static accessor that lets TypeClickListener invoke the private itemClick callback.
     */
    public static final Function1 getItemClick(FeedBackTypeAdapter adapter) {
        return adapter.itemClick;
    }

    @Override
    public void onBindViewHolder(@NotNull TypeViewHolder holder, @NotNull FeedBackTypeItem item) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(holder, "holder");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item, "item");
        TextView typeText = holder.getTypeText();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(typeText, "holder.tv_question_type");
        // The label comes from getLocalResString on the item's title string, using the context given
        // to the adapter.
        typeText.setText(ContextKt.getLocalResString(this.context, item.getResId()));
        View view = holder.itemView;
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        // The listener is set on holder.itemView rather than the text, so a tap anywhere on the
        // row counts. Replacing it on every bind keeps the row tied to the item bound now.
        view.setOnClickListener(new TypeClickListener(view, 500, this, item));
    }

    @Override
    @NotNull
    public TypeViewHolder onCreateViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inflater, "inflater");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = inflater.inflate(R.layout.fin_applet_activity_feedback_type_item, parent, false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(itemView, "inflater.inflate(\n      …      false\n            )");
        return new TypeViewHolder(itemView);
    }
}
