/*
 * Binds a player list item: seven setters each store a value and set their own bit in a dirty
 * mask, and executeBindings turns the marked bits into text, colours, content descriptions and
 * visibilities. It writes these to the item's views and to two included description bindings, one
 * vertical and one horizontal. Every setter and executeBindings touch the mask only under this
 * object's lock. executeBindings takes a copy of the mask and clears it, then recomputes only the
 * groups whose mask overlaps the copy. Selection, the showAssetDescription flag and the sign of
 * assetDirection decide which description is visible and whether the metadata container is hidden.
 */
package uk.brinerix.template.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;

import uk.brinerix.template.R;
import uk.brinerix.template.models.appiumAccessibilityIDs.PlayerRelatedAccessibilityIDs;
import uk.brinerix.template.models.custom.PlayerContent;
import uk.brinerix.template.models.dto.Scheduling;

@SuppressWarnings("unchecked")
public class ListItemPlayerCBindingImpl extends ListItemPlayerCBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // There are nine bound view slots. Slot 0 holds the vertical description include at index
        // 5, and slot 1 holds the horizontal one at index 6, so mapBindings puts each included
        // binding at that index of the bindings array.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(0, 
            new String[] {"item_asset_description_players_vertical"},
            new int[] {5},
            new int[] {R.layout.item_asset_description_players_vertical});
        sIncludes.setIncludes(1, 
            new String[] {"item_asset_description_players_horizontal"},
            new int[] {6},
            new int[] {R.layout.item_asset_description_players_horizontal});
        // Views found only by id, with no expression bound to them, take the remaining slots 7 and
        // 8.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.content_container_rl, 7);
        sViewsWithIds.put(R.id.metadata_container, 8);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final LinearLayout mboundView1;

    public ListItemPlayerCBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root once and fills a nine-entry array from the two static tables.
        // The private constructor then picks each view out by its index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ListItemPlayerCBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observed local fields, which are the two included bindings: 0 is
        // vertical and 1 is horizontal, as onFieldChange expects. Each cast must match the slot
        // index fixed in the static tables, or it throws ClassCastException.
        super(bindingComponent, root, 2
            , (ItemAssetDescriptionPlayersHorizontalBinding) bindings[6]
            , (ItemAssetDescriptionPlayersVerticalBinding) bindings[5]
            , (RelativeLayout) bindings[7]
            , (ImageView) bindings[2]
            , (LinearLayout) bindings[8]
            , (TextView) bindings[4]
            , (TextView) bindings[3]
            );
        setContainedBinding(this.assetDescriptionHorizontalLayoutContainer);
        setContainedBinding(this.assetDescriptionVerticalLayoutContainer);
        // Bound views have their layout tags cleared. setRootTag then stores this binding on the
        // root, so a later bind of the same view finds it.
        this.image.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.multipleInfo.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // Forces a first full pass, so every view gets a value even if no setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x200 is the full-refresh bit, and every group mask in executeBindings includes
                // it, so one pass rewrites every view. This write also replaces the all-ones value
                // the field starts with.
                mDirtyFlags = 0x200L;
        }
        // The included bindings keep their own masks, so they have to be invalidated separately.
        assetDescriptionVerticalLayoutContainer.invalidateAll();
        assetDescriptionHorizontalLayoutContainer.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reports pending work if this mask has any bit set, or if either include still has
            // pending bindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (assetDescriptionVerticalLayoutContainer.hasPendingBindings()) {
            return true;
        }
        if (assetDescriptionHorizontalLayoutContainer.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Maps variable ids to setters; an unknown id returns false. A value of the wrong type
        // throws ClassCastException from the cast.
        if (160 == variableId) {
            setPlayerContent((PlayerContent) variable);
        }
        else if (201 == variableId) {
            setShowAssetDescription((Boolean) variable);
        }
        else if (2 == variableId) {
            setAccessibilityIDs((PlayerRelatedAccessibilityIDs) variable);
        }
        else if (16 == variableId) {
            setAssetDirection((Double) variable);
        }
        else if (217 == variableId) {
            setStartEndTime((String) variable);
        }
        else if (149 == variableId) {
            setOnNowText((String) variable);
        }
        else if (190 == variableId) {
            setScheduling((Scheduling) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setPlayerContent(@Nullable PlayerContent playerContent) {
        this.mPlayerContent = playerContent;
        // Bit 0x4 falls in mask 0x204 (title, subtitle, colour, selection) and in mask 0x22c
        // (visibilities), because selection is read from the player content.
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        // requestRebind schedules executeBindings rather than running it here, so several setters
        // called in a row lead to one pass.
        notifyPropertyChanged(160);
        super.requestRebind();
    }
    public void setShowAssetDescription(@Nullable Boolean showAssetDescription) {
        this.mShowAssetDescription = showAssetDescription;
        synchronized(this) {
            // Bit 0x8 falls only in mask 0x22c, so this value affects visibility and nothing else.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(201);
        super.requestRebind();
    }
    public void setAccessibilityIDs(@Nullable PlayerRelatedAccessibilityIDs AccessibilityIDs) {
        this.mAccessibilityIDs = AccessibilityIDs;
        synchronized(this) {
            // Bit 0x10 falls in mask 0x210: the three content descriptions and the value forwarded
            // to both includes.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setAssetDirection(@Nullable Double assetDirection) {
        this.mAssetDirection = assetDirection;
        synchronized(this) {
            // Bit 0x20 falls in mask 0x22c, where the sign of the direction picks between the
            // vertical and horizontal descriptions.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(16);
        super.requestRebind();
    }
    public void setStartEndTime(@Nullable String startEndTime) {
        this.mStartEndTime = startEndTime;
        synchronized(this) {
            // Bit 0x40 falls in mask 0x240, which forwards the value to both includes.
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(217);
        super.requestRebind();
    }
    public void setOnNowText(@Nullable String onNowText) {
        this.mOnNowText = onNowText;
        synchronized(this) {
            // Bit 0x80 falls in mask 0x280, which forwards the value only to the horizontal
            // include.
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(149);
        super.requestRebind();
    }
    public void setScheduling(@Nullable Scheduling scheduling) {
        this.mScheduling = scheduling;
        synchronized(this) {
            // Bit 0x100 falls in mask 0x300, which forwards the value to both includes.
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(190);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        // Passes the same owner to both includes, so their observers stay tied to the same
        // lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        assetDescriptionVerticalLayoutContainer.setLifecycleOwner(lifecycleOwner);
        assetDescriptionHorizontalLayoutContainer.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any localFieldId other than 0 or 1 returns false, which requests no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeAssetDescriptionVerticalLayoutContainer((ItemAssetDescriptionPlayersVerticalBinding) object, fieldId);
            case 1 :
                return onChangeAssetDescriptionHorizontalLayoutContainer((ItemAssetDescriptionPlayersHorizontalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAssetDescriptionVerticalLayoutContainer(ItemAssetDescriptionPlayersVerticalBinding AssetDescriptionVerticalLayoutContainer, int fieldId) {
        // Only fieldId 0 is handled: it sets bit 0x1 and returns true so a rebind is requested.
        // Other ids return false.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeAssetDescriptionHorizontalLayoutContainer(ItemAssetDescriptionPlayersHorizontalBinding AssetDescriptionHorizontalLayoutContainer, int fieldId) {
        // Same as the vertical handler, but it sets bit 0x2.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The mask is copied and cleared under the lock. A setter that runs during this pass sets
        // a fresh bit and starts another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Values are read into locals once, so the whole pass works from one consistent set.
        PlayerContent playerContent = mPlayerContent;
        Boolean showAssetDescription = mShowAssetDescription;
        PlayerRelatedAccessibilityIDs accessibilityIDs = mAccessibilityIDs;
        Double assetDirection = mAssetDirection;
        String startEndTime = mStartEndTime;
        String onNowText = mOnNowText;
        Scheduling scheduling = mScheduling;
        int titleColor = 0;
        String playerContentSubtitle = null;
        String playerContentTitle = null;
        boolean isSelected = false;
        boolean safeUnboxShowAssetDescription = false;
        boolean showAssetDescriptionAndSelected = false;
        boolean selectedAndShowAssetDescription = false;
        String accessibilityIDsRelatedMetadata = null;
        String accessibilityIDsRelatedTitle = null;
        String accessibilityIDsRelatedPoster = null;
        boolean assetDirectionIsZero = false;
        boolean assetDirectionIsPositive = false;
        boolean hideMetadataContainer = false;
        boolean showHorizontalDescription = false;
        boolean showVerticalDescription = false;
        int horizontalDescriptionVisibility = 0;
        int verticalDescriptionVisibility = 0;
        int metadataContainerVisibility = 0;

        // Mask 0x22c covers a full refresh, a new direction, a new show flag or new player
        // content. All of these need selection and the show flag.
        if ((dirtyFlags & 0x22cL) != 0) {
            if ((dirtyFlags & 0x204L) != 0) {
                if (playerContent != null) {
                    // read playerContent.subtitle
                    playerContentSubtitle = playerContent.subtitle;
                    // read playerContent.title
                    playerContentTitle = playerContent.title;
                }
            }
            // isSelected is read whenever the visibility group runs, not only when the content
            // changed; a null content counts as not selected.
            if (playerContent != null) {
                // read playerContent.isSelected()
                isSelected = playerContent.isSelected();
            }
            if ((dirtyFlags & 0x204L) != 0) {
                if (isSelected) {
                        // Bits 0x1000 and above are set only in the local copy. They record which
                        // way each condition went, and later steps test them to decide which
                        // derived values they must compute.
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if ((dirtyFlags & 0x22cL) != 0) {
                if (isSelected) {
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x100000L;
                }
            }

            // read safeUnbox(showAssetDescription)
            safeUnboxShowAssetDescription = ViewDataBinding.safeUnbox(showAssetDescription);
            if ((dirtyFlags & 0x22cL) != 0) {
                if (safeUnboxShowAssetDescription) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }
            }
            // A selected item gets color_no_20 for its title; any other item gets color_no_17.
            if ((dirtyFlags & 0x204L) != 0) {
                // read isSelected ? @color/color_no_20 : @color/color_no_17
                titleColor = getColorFromResource(this.title, isSelected ? R.color.color_no_20 : R.color.color_no_17);
            }
        }
        if ((dirtyFlags & 0x210L) != 0) {
            // A null id set leaves all three descriptions null, and null clears the content
            // description on each view.
            if (accessibilityIDs != null) {
                // read accessibilityIDs.relatedMetadata
                accessibilityIDsRelatedMetadata = accessibilityIDs.getRelatedMetadata();
                // read accessibilityIDs.relatedTitle
                accessibilityIDsRelatedTitle = accessibilityIDs.getRelatedTitle();
                // read accessibilityIDs.relatedPoster
                accessibilityIDsRelatedPoster = accessibilityIDs.getRelatedPoster();
            }
        }
        if ((dirtyFlags & 0x22cL) != 0) {
            // read safeUnbox(showAssetDescription) ? isSelected : false
            showAssetDescriptionAndSelected = safeUnboxShowAssetDescription ? isSelected : false;
            // read isSelected ? safeUnbox(showAssetDescription) : false
            selectedAndShowAssetDescription = isSelected ? safeUnboxShowAssetDescription : false;
            if ((dirtyFlags & 0x22cL) != 0) {
                if (showAssetDescriptionAndSelected) {
                        dirtyFlags |= 0x20000L;
                        dirtyFlags |= 0x8000000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x4000000L;
                }
            }
            if ((dirtyFlags & 0x22cL) != 0) {
                if (selectedAndShowAssetDescription) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
        }
        // 0x8028000 is the union of the bits set when either AND is true. assetDirection is
        // therefore unboxed only when a description might show, and a null direction unboxes to
        // 0.0.
        if ((dirtyFlags & 0x8028000L) != 0) {
            // read safeUnbox(assetDirection)
            double safeUnboxAssetDirection = ViewDataBinding.safeUnbox(assetDirection);
            // The zero test is needed by both the hide and the vertical decisions, but the
            // positive test only by the horizontal one.
            if ((dirtyFlags & 0x8008000L) != 0) {
                // read safeUnbox(assetDirection) == 0.0
                assetDirectionIsZero = safeUnboxAssetDirection == 0.0;
            }
            if ((dirtyFlags & 0x20000L) != 0) {
                // read safeUnbox(assetDirection) > 0.0
                assetDirectionIsPositive = safeUnboxAssetDirection > 0.0;
            }
        }
        if ((dirtyFlags & 0x22cL) != 0) {
            // Example: with show true, selected true and direction 0.0, the metadata is hidden and
            // the vertical description shows. With direction 1.5, the horizontal description shows
            // and the metadata stays visible. With a negative direction, or when not selected,
            // both descriptions stay hidden.
            hideMetadataContainer = selectedAndShowAssetDescription ? assetDirectionIsZero : false;
            showHorizontalDescription = showAssetDescriptionAndSelected ? assetDirectionIsPositive : false;
            showVerticalDescription = showAssetDescriptionAndSelected ? assetDirectionIsZero : false;
            if ((dirtyFlags & 0x22cL) != 0) {
                if (hideMetadataContainer) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if ((dirtyFlags & 0x22cL) != 0) {
                if (showHorizontalDescription) {
                        dirtyFlags |= 0x2000000L;
                }
                else {
                        dirtyFlags |= 0x1000000L;
                }
            }
            if ((dirtyFlags & 0x22cL) != 0) {
                if (showVerticalDescription) {
                        dirtyFlags |= 0x800000L;
                }
                else {
                        dirtyFlags |= 0x400000L;
                }
            }
            // GONE rather than INVISIBLE, so a hidden description takes no layout space.
            verticalDescriptionVisibility = showVerticalDescription ? View.VISIBLE : View.GONE;
            metadataContainerVisibility = hideMetadataContainer ? View.GONE : View.VISIBLE;
            horizontalDescriptionVisibility = showHorizontalDescription ? View.VISIBLE : View.GONE;
        }
        if ((dirtyFlags & 0x22cL) != 0) {
                assetDescriptionHorizontalLayoutContainer.getRoot().setVisibility(horizontalDescriptionVisibility);
                assetDescriptionVerticalLayoutContainer.getRoot().setVisibility(verticalDescriptionVisibility);
                // mboundView1 is the container shown or hidden by the metadata rule.
                this.mboundView1.setVisibility(metadataContainerVisibility);
        }
        if ((dirtyFlags & 0x210L) != 0) {
                this.assetDescriptionHorizontalLayoutContainer.setAccessibilityIDs(accessibilityIDs);
                this.assetDescriptionVerticalLayoutContainer.setAccessibilityIDs(accessibilityIDs);
            // Content descriptions are written only when getBuildSdkInt() is at least 4.
            if (getBuildSdkInt() >= 4) {
                    this.image.setContentDescription(accessibilityIDsRelatedPoster);
                    this.multipleInfo.setContentDescription(accessibilityIDsRelatedMetadata);
                    this.title.setContentDescription(accessibilityIDsRelatedTitle);
            }
        }
        if ((dirtyFlags & 0x300L) != 0) {
                this.assetDescriptionHorizontalLayoutContainer.setScheduling(scheduling);
                this.assetDescriptionVerticalLayoutContainer.setScheduling(scheduling);
        }
        if ((dirtyFlags & 0x240L) != 0) {
                this.assetDescriptionHorizontalLayoutContainer.setStartEndTime(startEndTime);
                this.assetDescriptionVerticalLayoutContainer.setStartEndTime(startEndTime);
        }
        if ((dirtyFlags & 0x280L) != 0) {
                this.assetDescriptionHorizontalLayoutContainer.setOnNowText(onNowText);
        }
        // The vertical include gets the selection and uses the content title as its channel name,
        // the same string shown in the title view.
        if ((dirtyFlags & 0x204L) != 0) {
                this.assetDescriptionVerticalLayoutContainer.setIsSelected(isSelected);
                this.assetDescriptionVerticalLayoutContainer.setChannelName(playerContentTitle);
                TextViewBindingAdapter.setText(this.multipleInfo, playerContentSubtitle);
                TextViewBindingAdapter.setText(this.title, playerContentTitle);
            this.title.setTextColor(titleColor);
        }
        // Runs the includes' pending bindings now, after the values above were pushed into them,
        // so they update in the same pass as this item.
        executeBindingsOn(assetDescriptionVerticalLayoutContainer);
        executeBindingsOn(assetDescriptionHorizontalLayoutContainer);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
