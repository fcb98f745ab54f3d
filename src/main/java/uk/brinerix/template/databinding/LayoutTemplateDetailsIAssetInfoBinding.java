/*
 * Declares the typed view holder for the asset info layout: two text views, two recycler views and
 * the binding of an included multiple-info layout, all set once by the constructor. The static
 * inflate and bind overloads hand the layout resource to ViewDataBinding, which creates the
 * concrete subclass. The overloads without a component pass DataBindingUtil's default component.
 */
package uk.brinerix.template.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import uk.brinerix.template.R;

public abstract class LayoutTemplateDetailsIAssetInfoBinding extends ViewDataBinding {
  @NonNull
  public final TextView assetDescription;

  @NonNull
  public final TextView assetTitle;

  @NonNull
  public final RecyclerView fabsRecyclerView;

  @NonNull
  public final RecyclerView fullButtonsRecyclerView;

  @NonNull
  public final AssetDetailsIMultipleInfoBinding multipleInfoContainer;

  /**
   * _localFieldCount tells the base class how many observed fields the subclass uses; the views
   * arrive already located by the subclass.
   */
  protected LayoutTemplateDetailsIAssetInfoBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView assetDescription, TextView assetTitle,
      RecyclerView fabsRecyclerView, RecyclerView fullButtonsRecyclerView,
      AssetDetailsIMultipleInfoBinding multipleInfoContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.assetDescription = assetDescription;
    this.assetTitle = assetTitle;
    this.fabsRecyclerView = fabsRecyclerView;
    this.fullButtonsRecyclerView = fullButtonsRecyclerView;
    this.multipleInfoContainer = multipleInfoContainer;
  }

  /**
   * root may be null; as with LayoutInflater, attachToRoot only has an effect when a parent is
   * given.
   */
  @NonNull
  public static LayoutTemplateDetailsIAssetInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutTemplateDetailsIAssetInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns its binding cast to this type.
    return ViewDataBinding.<LayoutTemplateDetailsIAssetInfoBinding>inflateInternal(inflater, R.layout.layout_template_details_i_asset_info, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, as the overload below does.
   */
  @NonNull
  public static LayoutTemplateDetailsIAssetInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutTemplateDetailsIAssetInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<LayoutTemplateDetailsIAssetInfoBinding>inflateInternal(inflater, R.layout.layout_template_details_i_asset_info, null, false, component);
  }

  /**
   * Binds an existing view already inflated from this layout instead of inflating a new one.
   */
  public static LayoutTemplateDetailsIAssetInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutTemplateDetailsIAssetInfoBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on the view having been inflated from layout_template_details_i_asset_info.
    return (LayoutTemplateDetailsIAssetInfoBinding)bind(component, view, R.layout.layout_template_details_i_asset_info);
  }
}
