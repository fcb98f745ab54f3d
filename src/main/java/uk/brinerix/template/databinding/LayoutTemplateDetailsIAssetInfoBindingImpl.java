/*
 * Concrete binding for the asset info layout: it fills the parent's fields from six located views
 * and keeps the included multiple-info binding as its child. The layout binds no variables of its
 * own, so executeBindings only clears the flags and runs the child's bindings. Invalidation,
 * pending checks and the lifecycle owner are passed through to that child.
 */
package uk.brinerix.template.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import uk.brinerix.template.R;

public class LayoutTemplateDetailsIAssetInfoBindingImpl extends LayoutTemplateDetailsIAssetInfoBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // Six slots; slot 1 holds the binding of the asset_details_i_multiple_info layout included
    // under the root at slot 0.
    sIncludes = new ViewDataBinding.IncludedLayouts(6);
    sIncludes.setIncludes(0, 
        new String[] {"asset_details_i_multiple_info"},
        new int[] {1},
        new int[] {R.layout.asset_details_i_multiple_info});
    // The title, description and both recycler views are found by view id into slots 2 to 5.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.asset_title, 2);
    sViewsWithIds.put(R.id.asset_description, 3);
    sViewsWithIds.put(R.id.fabs_recycler_view, 4);
    sViewsWithIds.put(R.id.full_buttons_recycler_view, 5);
  }

  @NonNull
  private final LinearLayout mboundView0;

  public LayoutTemplateDetailsIAssetInfoBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }

  private LayoutTemplateDetailsIAssetInfoBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The parent takes description, title, fabs, full buttons, child in that order, so slot 3 is
    // passed before slot 2.
    super(bindingComponent, root, 1, (TextView) bindings[3], (TextView) bindings[2], (RecyclerView) bindings[4], (RecyclerView) bindings[5], (AssetDetailsIMultipleInfoBinding) bindings[1]
        );
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    // Makes the included binding a child so its changes reach onFieldChange as local field 0.
    setContainedBinding(this.multipleInfoContainer);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // 0x2 is the full-refresh bit; the child is invalidated as well so its views refresh too.
      mDirtyFlags = 0x2L;
    }
    multipleInfoContainer.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    // Pending if this binding or its child still has work.
    if (multipleInfoContainer.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return true;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    multipleInfoContainer.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        // Only local field 0, the child binding, is handled; other ids return false.
        return onChangeMultipleInfoContainer((AssetDetailsIMultipleInfoBinding) object, fieldId);
    }
    return false;
  }

  private boolean onChangeMultipleInfoContainer(AssetDetailsIMultipleInfoBinding MultipleInfoContainer,
      int fieldId) {
    // Field id 0 sets bit 0x1 and is reported as handled; other ids are reported as not handled.
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // There are no bound expressions here, so the flags are just cleared before the child runs.
    synchronized(this) {
      mDirtyFlags = 0;
    }
    // The child's pending bindings are run in the same pass.
    executeBindingsOn(multipleInfoContainer);
  }

  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): multipleInfoContainer
      flag 1 (0x2L): null
  flag mapping end*/
}
