/*
 * Concrete binding for fragment_listing that records which inputs changed in a bit mask. On rebind
 * it hands every current value to ListingFragment.setMenuOptionLayout for the BlockList. Seven of
 * the setters store their value, set their own bit, notify observers and request a rebind.
 * executeBindings then takes and clears the mask under the object lock and calls the layout method
 * if any bit from 0x8 to 0x400 is set. It then runs the two included layout bindings, which are
 * registered as contained bindings so their changes come back through onFieldChange.
 */
package uk.brinerix.template.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class FragmentListingBindingImpl extends FragmentListingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are four bound views: index 0 is the root, 1 the BlockList, and 2 and 3 the
        // included preview and error layouts. Both includes sit under view 0.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, 
            new String[] {"home_e_preview_container", "layout_error"},
            new int[] {2, 3},
            new int[] { uk.brinerix.template.R.layout.home_e_preview_container,
                uk.brinerix.template.R.layout.layout_error});
        // No view is looked up by id alone; every bound view is found while the tree is mapped.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public FragmentListingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and fills a four-slot array in the index order set
        // up in sIncludes. The private constructor then casts each slot into its field.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentListingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 2 matches the two contained bindings handled in onFieldChange.
        super(bindingComponent, root, 2
            , (uk.brinerix.template.databinding.LayoutErrorBinding) bindings[3]
            , (uk.brinerix.template.widgets.widgets.views.blockcontainers.BlockList) bindings[1]
            , (uk.brinerix.template.databinding.HomeEPreviewContainerBinding) bindings[2]
            );
        // Registering the child binding links its change notifications to this binding as local
        // field 0, which onFieldChange treats as the error layout.
        this.setContainedBinding(this.errorLayoutContainer);
        // Clearing the tag removes the marker used to find this view during mapping, so the view's
        // tag is free afterwards.
        this.listingBlockList.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.setContainedBinding(this.previewContainerLl);
        // Stores this binding on the root view, so a later bind or lookup on that view returns
        // this same instance.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x400 alone is enough for the first pass. It lies inside the 0x7f8 mask
                // checked by executeBindings, so all values are pushed even if no setter has run.
                // It also replaces the all-ones starting value.
                mDirtyFlags = 0x400L;
        }
        previewContainerLl.invalidateAll();
        errorLayoutContainer.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports pending work while any local bit is set or while either included binding still
        // has work. The lock is held only while the mask is read.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (previewContainerLl.hasPendingBindings()) {
            return true;
        }
        if (errorLayoutContainer.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Maps a variable id to its typed setter; for example, 95 goes to setHasHeader, which
        // notifies observers with the same id. An unknown id returns false, and a value of the
        // wrong type throws ClassCastException at the cast.
        boolean variableSet = true;
        if (134 == variableId) {
            setMenuTitle((java.lang.String) variable);
        }
        else if (95 == variableId) {
            setHasHeader((java.lang.Boolean) variable);
        }
        else if (2 == variableId) {
            setAccessibilityIDs((uk.brinerix.template.models.appiumAccessibilityIDs.ListingAccessibilityIDs) variable);
        }
        else if (162 == variableId) {
            setPresenter((uk.brinerix.template.mvp.listing.ListingPresenter) variable);
        }
        else if (256 == variableId) {
            setVideoFeaturesView((uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView) variable);
        }
        else if (132 == variableId) {
            setMenuId((java.lang.Integer) variable);
        }
        else if (150 == variableId) {
            setOnTabClickListener((uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener) variable);
        }
        else if (133 == variableId) {
            setMenuOption((uk.brinerix.template.models.dto.Options) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setMenuTitle(@Nullable String MenuTitle) {
        this.mMenuTitle = MenuTitle;
    }
    @Override
    public void setHasHeader(@Nullable Boolean HasHeader) {
        this.mHasHeader = HasHeader;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(95);
        super.requestRebind();
    }
    @Override
    public void setAccessibilityIDs(@Nullable uk.brinerix.template.models.appiumAccessibilityIDs.ListingAccessibilityIDs AccessibilityIDs) {
        this.mAccessibilityIDs = AccessibilityIDs;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setPresenter(@Nullable uk.brinerix.template.mvp.listing.ListingPresenter Presenter) {
        this.mPresenter = Presenter;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(162);
        super.requestRebind();
    }
    @Override
    public void setVideoFeaturesView(@Nullable uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView VideoFeaturesView) {
        this.mVideoFeaturesView = VideoFeaturesView;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(256);
        super.requestRebind();
    }
    @Override
    public void setMenuId(@Nullable Integer MenuId) {
        this.mMenuId = MenuId;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(132);
        super.requestRebind();
    }
    @Override
    public void setOnTabClickListener(@Nullable uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener OnTabClickListener) {
        this.mOnTabClickListener = OnTabClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(150);
        super.requestRebind();
    }
    @Override
    public void setMenuOption(@Nullable uk.brinerix.template.models.dto.Options MenuOption) {
        this.mMenuOption = MenuOption;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(133);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The owner is passed on to both included bindings, so their observed data follows the
        // same lifecycle as this binding.
        super.setLifecycleOwner(lifecycleOwner);
        previewContainerLl.setLifecycleOwner(lifecycleOwner);
        errorLayoutContainer.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId 0 is the error layout and 1 is the preview container. Any other id reports
        // no change.
        switch (localFieldId) {
            case 0 :
                return onChangeErrorLayoutContainer((uk.brinerix.template.databinding.LayoutErrorBinding) object, fieldId);
            case 1 :
                return onChangePreviewContainerLl((uk.brinerix.template.databinding.HomeEPreviewContainerBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeErrorLayoutContainer(uk.brinerix.template.databinding.LayoutErrorBinding ErrorLayoutContainer, int fieldId) {
        // Only fieldId 0 sets bit 0x1 and returns true; any other fieldId is ignored. Bit 0x1 lies
        // outside the 0x7f8 mask, so this change alone does not call setMenuOptionLayout.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePreviewContainerLl(uk.brinerix.template.databinding.HomeEPreviewContainerBinding PreviewContainerLl, int fieldId) {
        // This works like the error layout handler but uses bit 0x2, which is also outside the
        // 0x7f8 mask.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing the mask together under the lock means a setter that runs after
            // this point sets its bit for the next pass, so the change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The fields are copied into locals so that one pass works with a single set of values,
        // even if a setter runs while it is in progress.
        java.lang.Boolean hasHeader = mHasHeader;
        uk.brinerix.template.models.appiumAccessibilityIDs.ListingAccessibilityIDs accessibilityIDs = mAccessibilityIDs;
        uk.brinerix.template.mvp.listing.ListingPresenter presenter = mPresenter;
        uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView videoFeaturesView = mVideoFeaturesView;
        java.lang.Integer menuId = mMenuId;
        uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener onTabClickListener = mOnTabClickListener;
        uk.brinerix.template.models.dto.Options menuOption = mMenuOption;
        boolean androidxDatabindingViewDataBindingSafeUnboxHasHeader = false;
        int androidxDatabindingViewDataBindingSafeUnboxMenuId = 0;

        // Mask 0x7f8 covers bits 3 through 10: the seven values that feed setMenuOptionLayout plus
        // the initial-state bit 0x400. safeUnbox turns a null hasHeader into false and a null
        // menuId into 0.
        if ((dirtyFlags & 0x7f8L) != 0) {
                        // read ViewDataBinding.safeUnbox(hasHeader)
                        androidxDatabindingViewDataBindingSafeUnboxHasHeader = ViewDataBinding.safeUnbox(hasHeader);
                        // read ViewDataBinding.safeUnbox(menuId)
                        androidxDatabindingViewDataBindingSafeUnboxMenuId = ViewDataBinding.safeUnbox(menuId);
        }
        if ((dirtyFlags & 0x7f8L) != 0) {
            // Every value is passed on any relevant change, so setMenuOptionLayout always receives
            // the full state. A pass where only bits 0x1, 0x2 or 0x4 are set skips this call.
            uk.brinerix.template.mvp.listing.ListingFragment.setMenuOptionLayout(this.listingBlockList, menuOption, videoFeaturesView, onTabClickListener, presenter, androidxDatabindingViewDataBindingSafeUnboxMenuId, androidxDatabindingViewDataBindingSafeUnboxHasHeader, accessibilityIDs);
        }
        // The included layouts get their own pass on every run, whichever bits were set.
        executeBindingsOn(previewContainerLl);
        executeBindingsOn(errorLayoutContainer);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): errorLayoutContainer
        flag 1 (0x2L): previewContainerLl
        flag 2 (0x4L): menuTitle
        flag 3 (0x8L): hasHeader
        flag 4 (0x10L): accessibilityIDs
        flag 5 (0x20L): presenter
        flag 6 (0x40L): videoFeaturesView
        flag 7 (0x80L): menuId
        flag 8 (0x100L): onTabClickListener
        flag 9 (0x200L): menuOption
        flag 10 (0x400L): null
    flag mapping end*/
}
