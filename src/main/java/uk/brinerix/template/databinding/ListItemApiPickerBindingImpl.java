/*
 * Binds one list row of the API picker: an Api object supplies a name, a URL and an image URL,
 * shown in two text views and an image view. setApi stores the object, sets bit 0x1, notifies and
 * requests a rebind. executeBindings snapshots and clears the flags. When the api bit or the
 * full-refresh bit 0x2 is set, it reads the three values and writes all the views at once. No
 * child bindings or observed fields exist.
 */
package uk.brinerix.template.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import uk.brinerix.template.models.dto.Api;

public class ListItemApiPickerBindingImpl extends ListItemApiPickerBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final SparseIntArray sViewsWithIds = null;

  @NonNull
  private final LinearLayout mboundView0;

  public ListItemApiPickerBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Four slots: the root plus the name, URL and image views, found by their binding tags since
    // both lookup tables are null.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private ListItemApiPickerBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The parent takes image, name, url in that order, so slot 3 is passed first.
    super(bindingComponent, root, 0, (ImageView) bindings[3], (TextView) bindings[1], (TextView) bindings[2]
        );
    this.apiImage.setTag(null);
    this.apiName.setTag(null);
    this.apiUrl.setTag(null);
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Bit 0x2 lies in the 0x3 mask, so a full refresh rewrites the whole row.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    // Only id 12 is recognised; other ids return false, and a non-Api value throws on the cast.
    if (12 == variableId) {
      setApi((Api) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setApi(@Nullable Api Api) {
    this.mApi = Api;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(12);
    super.requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String apiName = null;
    java.lang.String apiImageUrl = null;
    uk.brinerix.template.models.dto.Api api = mApi;
    java.lang.String apiUrl = null;

    if ((dirtyFlags & 0x3L) != 0) {

      // A null api leaves all three strings null, so both text views show empty text and the image
      // helper gets a null URL.
      if (api != null) {
        // read api.imageUrl
        apiImageUrl = api.getImageUrl();
        // read api.url
        apiUrl = api.getUrl();
        // read api.name
        apiName = api.getName();
      }
    }
    if ((dirtyFlags & 0x3L) != 0) {

      // setContentDescription needs API level 4 or above, so it is skipped on older builds; the
      // name doubles as the image's description.
      if(getBuildSdkInt() >= 4) {
        this.apiImage.setContentDescription(apiName);
      }
      uk.brinerix.template.utils.ImageUtils.setImage(this.apiImage, apiImageUrl);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.apiName, apiName);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.apiUrl, apiUrl);
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observed fields, so no change is ever handled here.
    return false;
  }

  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): api
      flag 1 (0x2L): null
  flag mapping end*/
}
