/*
 * Abstract data-binding class for the fragment_listing layout. It holds final references to the
 * listing's BlockList and to the bindings of two included layouts, plus eight bindable fields that
 * together describe the listing. Callers get an instance from the static inflate or bind methods,
 * which pass through ViewDataBinding with the fragment_listing resource. They then push values in
 * through the abstract setters. The getters only return the protected fields, which the concrete
 * setters write.
 */
package uk.brinerix.template.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import uk.brinerix.multiplayerview.videoFeaturesViews.VideoFeaturesView;
import uk.brinerix.template.models.appiumAccessibilityIDs.ListingAccessibilityIDs;
import uk.brinerix.template.models.dto.Options;
import uk.brinerix.template.mvp.listing.ListingPresenter;
import uk.brinerix.template.widgets.widgets.interfaces.OnTabClickListener;
import uk.brinerix.template.widgets.widgets.views.blockcontainers.BlockList;

public abstract class FragmentListingBinding extends ViewDataBinding {
  /**
   * Binding of the included error layout, kept as a field so its bindings, lifecycle owner and
   * pending work can be driven from this binding.
   */
  @NonNull
  public final LayoutErrorBinding errorLayoutContainer;

  @NonNull
  public final BlockList listingBlockList;

  /**
   * Binding of the included preview container layout, driven from this binding in the same way as
   * the error layout.
   */
  @NonNull
  public final HomeEPreviewContainerBinding previewContainerLl;

  /**
   * Bindable state is protected so the concrete setters can store it. Every field is a reference
   * type and stays null until its setter runs.
   */
  @Bindable
  protected Options mMenuOption;

  @Bindable
  protected ListingPresenter mPresenter;

  @Bindable
  protected OnTabClickListener mOnTabClickListener;

  @Bindable
  protected Integer mMenuId;

  @Bindable
  protected String mMenuTitle;

  @Bindable
  protected Boolean mHasHeader;

  @Bindable
  protected ListingAccessibilityIDs mAccessibilityIDs;

  @Bindable
  protected VideoFeaturesView mVideoFeaturesView;

  /**
   * _localFieldCount tells ViewDataBinding how many child sources this binding observes. The three
   * view references are final, so they are set once here and keep pointing at the same objects.
   */
  protected FragmentListingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LayoutErrorBinding errorLayoutContainer, BlockList listingBlockList,
      HomeEPreviewContainerBinding previewContainerLl) {
    super(_bindingComponent, _root, _localFieldCount);
    this.errorLayoutContainer = errorLayoutContainer;
    this.listingBlockList = listingBlockList;
    this.previewContainerLl = previewContainerLl;
  }

  public abstract void setMenuOption(@Nullable Options menuOption);

  @Nullable
  public Options getMenuOption() {
    return mMenuOption;
  }

  public abstract void setPresenter(@Nullable ListingPresenter presenter);

  @Nullable
  public ListingPresenter getPresenter() {
    return mPresenter;
  }

  public abstract void setOnTabClickListener(@Nullable OnTabClickListener onTabClickListener);

  @Nullable
  public OnTabClickListener getOnTabClickListener() {
    return mOnTabClickListener;
  }

  public abstract void setMenuId(@Nullable Integer menuId);

  @Nullable
  public Integer getMenuId() {
    return mMenuId;
  }

  public abstract void setMenuTitle(@Nullable String menuTitle);

  @Nullable
  public String getMenuTitle() {
    return mMenuTitle;
  }

  public abstract void setHasHeader(@Nullable Boolean hasHeader);

  /**
   * Returns the boxed value exactly as stored, so null means no header value was given, which is
   * not the same as false.
   */
  @Nullable
  public Boolean getHasHeader() {
    return mHasHeader;
  }

  public abstract void setAccessibilityIDs(@Nullable ListingAccessibilityIDs accessibilityIDs);

  @Nullable
  public ListingAccessibilityIDs getAccessibilityIDs() {
    return mAccessibilityIDs;
  }

  public abstract void setVideoFeaturesView(@Nullable VideoFeaturesView videoFeaturesView);

  @Nullable
  public VideoFeaturesView getVideoFeaturesView() {
    return mVideoFeaturesView;
  }

  /**
   * Inflates fragment_listing with the default binding component. When attachToRoot is false, root
   * only supplies layout parameters and the new view is not added to it.
   */
  @NonNull
  public static FragmentListingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static FragmentListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentListingBinding>inflateInternal(inflater, uk.brinerix.template.R.layout.fragment_listing, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the returned root view is detached and has no parent layout
   * parameters.
   */
  @NonNull
  public static FragmentListingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static FragmentListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentListingBinding>inflateInternal(inflater, uk.brinerix.template.R.layout.fragment_listing, null, false, component);
  }

  /**
   * Binds a view that was already inflated from fragment_listing, using the default binding
   * component.
   */
  @NonNull
  public static FragmentListingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static FragmentListingBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because the lookup is made for the fragment_listing layout id, which selects
    // this binding type.
    return (FragmentListingBinding)bind(component, view, uk.brinerix.template.R.layout.fragment_listing);
  }
}
