/*
 * Declares the binding for the list_item_player_e layout: final references to seven views, seven
 * bindable values with getters, and abstract setters that a subclass implements to push those
 * values into the views. Static inflate and bind methods create a binding for that layout or
 * attach one to an existing view. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent() to the ones that take it.
 */
package uk.brinerix.template.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import uk.brinerix.template.R;
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs;
import uk.brinerix.template.models.custom.PlayerContent;
import uk.brinerix.template.models.dto.Scheduling;

public abstract class ListItemPlayerEBinding extends ViewDataBinding {
    @NonNull
    public final ConstraintLayout contentContainerRl;
    @NonNull
    public final TextView contentDescriptionTv;
    @NonNull
    public final ImageView image;
    @NonNull
    public final ImageView playIconRl;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView vodMetadata;
    /**
     * Each value holds whatever its setter last stored and is null until then; the getters below
     * return it.
     */
    @Bindable
    protected PlayerContent mPlayerContent;
    @Bindable
    protected Scheduling mScheduling;
    @Bindable
    protected String mStartEndTime;
    @Bindable
    protected String mOnNowText;
    @Bindable
    protected Double mAssetDirection;
    @Bindable
    protected String mDefaultAssetDescription;
    @Bindable
    protected PlayerRelatedAccessibilityIDs mAccessibilityIDs;

    /**
     * The subclass passes in the views it already looked up, and _localFieldCount sizes the table
     * of observed fields.
     */
    protected ListItemPlayerEBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ConstraintLayout contentContainerRl, TextView contentDescriptionTv, ImageView image,
            ImageView playIconRl, ProgressBar progressBar, TextView title, TextView vodMetadata) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentContainerRl = contentContainerRl;
        this.contentDescriptionTv = contentDescriptionTv;
        this.image = image;
        this.playIconRl = playIconRl;
        this.progressBar = progressBar;
        this.title = title;
        this.vodMetadata = vodMetadata;
    }

    public abstract void setPlayerContent(@Nullable PlayerContent playerContent);

    public abstract void setScheduling(@Nullable Scheduling scheduling);

    public abstract void setStartEndTime(@Nullable String startEndTime);

    public abstract void setOnNowText(@Nullable String onNowText);

    public abstract void setAssetDirection(@Nullable Double assetDirection);

    public abstract void setAccessibilityIDs(@Nullable PlayerRelatedAccessibilityIDs accessibilityIDs);

    @Nullable
    public PlayerContent getPlayerContent() {
        return mPlayerContent;
    }

    @Nullable
    public Scheduling getScheduling() {
        return mScheduling;
    }

    @Nullable
    public String getStartEndTime() {
        return mStartEndTime;
    }

    @Nullable
    public String getOnNowText() {
        return mOnNowText;
    }

    @Nullable
    public Double getAssetDirection() {
        return mAssetDirection;
    }

    @Nullable
    public String getDefaultAssetDescription() {
        return mDefaultAssetDescription;
    }

    /**
     * Unlike the other setters, this one is declared after its getter, but a subclass must still
     * implement it.
     */
    public abstract void setDefaultAssetDescription(@Nullable String defaultAssetDescription);

    @Nullable
    public PlayerRelatedAccessibilityIDs getAccessibilityIDs() {
        return mAccessibilityIDs;
    }

    @NonNull
    public static ListItemPlayerEBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ListItemPlayerEBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.list_item_player_e and returns its binding. When
        // attachToRoot is false, root only supplies layout params.
        return ViewDataBinding.<ListItemPlayerEBinding>inflateInternal(inflater, R.layout.list_item_player_e, root, attachToRoot, component);
    }

    @NonNull
    public static ListItemPlayerEBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a root, the inflated view has no parent layout params and is left unattached.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ListItemPlayerEBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null root and false give a detached view, which the caller must add to a parent
        // itself.
        return ViewDataBinding.<ListItemPlayerEBinding>inflateInternal(inflater, R.layout.list_item_player_e, null, false, component);
    }

    public static ListItemPlayerEBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListItemPlayerEBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up or creates the binding for a view already inflated from list_item_player_e; the
        // layout id passed here picks which binding to build.
        return (ListItemPlayerEBinding)bind(component, view, R.layout.list_item_player_e);
    }
}
