/*
 * Binds FeedbackQuestionImg items into image tiles for a multitype list. A real image item loads
 * its picture and shows a delete button, while any other item shows an add placeholder with the
 * delete button hidden. Taps go through debounced listeners, which reach the private itemClick and
 * deleteClick callbacks through the static getters. The caller's callbacks therefore decide what a
 * tap on a picture or on the placeholder does.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.imageloader.ImageLoaderKt;
import com.drakeet.multitype.ItemViewBinder;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class FeedBackImageAdapter extends ItemViewBinder<FeedbackQuestionImg, FeedBackImageAdapter.ImageViewHolder> {
    private final Context context;
    private final Function1 itemClick;
    private final Function1 deleteClick;

    public FeedBackImageAdapter(@NotNull Context context, @NotNull Function1<? super FeedbackQuestionImg, kotlin.Unit> itemClick, @NotNull Function1<? super FeedbackQuestionImg, kotlin.Unit> deleteClick) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(itemClick, "itemClick");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(deleteClick, "deleteClick");
        this.context = context;
        this.itemClick = itemClick;
        this.deleteClick = deleteClick;
    }

    /**
     * Static accessor that lets DeleteClickListener invoke the private deleteClick callback.
     */
    public static final Function1 getDeleteClick(FeedBackImageAdapter adapter) {
        return adapter.deleteClick;
    }

    /**
     * Used by ImageClickListener to reach the private itemClick callback.
     */
    public static final Function1 getItemClick(FeedBackImageAdapter adapter) {
        return adapter.itemClick;
    }

    @Override
    public void onBindViewHolder(@NotNull ImageViewHolder holder, @NotNull FeedbackQuestionImg item) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(holder, "holder");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(item, "item");
        // Holders are reused, so both branches set the delete button's visibility explicitly;
        // otherwise a recycled tile could keep a button left from an earlier image item.
        if (item.isImg()) {
            ImageView image = holder.getImage();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(image, "holder.tv_img");
            // The item's name (the local file) is passed as the image source.
            ImageLoaderKt.loadImage(this.context, image, item.getName());
            View deleteView = holder.getDeleteView();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(deleteView, "holder.delete");
            deleteView.setVisibility(View.VISIBLE);
            View deleteView2 = holder.getDeleteView();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(deleteView2, "holder.delete");
            // A new listener is attached on each bind, so the button deletes the item bound now
            // and not one from an earlier bind of this holder.
            deleteView2.setOnClickListener(new DeleteClickListener(deleteView2, 500, this, item));
        } else {
            // In this branch the delete button keeps any listener from an earlier bind, but it is
            // GONE, so it cannot be tapped.
            holder.getImage().setImageResource(R.drawable.fin_applet_fdbk_sdk_group_detail_addmember);
            View deleteView = holder.getDeleteView();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(deleteView, "holder.delete");
            deleteView.setVisibility(View.GONE);
        }
        ImageView image = holder.getImage();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(image, "holder.tv_img");
        // Set in both branches, so the placeholder tile also forwards its item to itemClick.
        image.setOnClickListener(new ImageClickListener(image, 500, this, item));
    }

    @Override
    @NotNull
    public ImageViewHolder onCreateViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inflater, "inflater");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View itemView = inflater.inflate(R.layout.fin_applet_activity_feedback_img_item, parent, false);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(itemView, "inflater.inflate(\n      …      false\n            )");
        return new ImageViewHolder(itemView);
    }

    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final View deleteView;

        public ImageViewHolder(@NotNull View view) {
            super(view);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "itemView");
            // Child views are looked up once per holder and reused across binds.
            this.image = (ImageView) view.findViewById(R.id.tv_img);
            this.deleteView = view.findViewById(R.id.ll_delete);
        }

        public final View getDeleteView() {
            return this.deleteView;
        }

        public final ImageView getImage() {
            return this.image;
        }
    }
}
