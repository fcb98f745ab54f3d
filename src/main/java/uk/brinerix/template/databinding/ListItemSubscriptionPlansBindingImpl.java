/*
 * Binds one subscription-plan row: a TextView showing the plan name and an included price binding
 * that receives the plan and interval and is hidden when no price is available. Setters store a
 * value, set one bit in mDirtyFlags and request a rebind. executeBindings later takes and clears
 * those bits under the instance lock and updates only the views whose mask matches. Bit 0x10 means
 * full invalidation and appears in every mask. Invalidation, pending checks, the lifecycle owner
 * and each bind pass are all forwarded to the included binding.
 */
package uk.brinerix.template.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import uk.brinerix.template.R;
import uk.brinerix.template.models.dto.GenericSubscription;

public class ListItemSubscriptionPlansBindingImpl
        extends ListItemSubscriptionPlansBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Four view slots. Slot 1, the RelativeLayout, includes layout_subscription_price, and
        // that include's binding is placed in slot 3.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(1,
                new String[] { "layout_subscription_price" },
                new int[] { 3 },
                new int[] { R.layout.layout_subscription_price });
        sViewsWithIds = null;
    }

    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;

    public ListItemSubscriptionPlansBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ListItemSubscriptionPlansBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed local field: the included price binding, which onFieldChange handles as id
        // 0.
        super(bindingComponent, root, 1
            , (uk.brinerix.template.databinding.LayoutSubscriptionPriceBinding) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        // Routes rebind requests from the included binding through this one.
        setContainedBinding(this.priceContainerLl);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is in masks 0x12, 0x14 and 0x18, so the next pass refreshes every view.
                mDirtyFlags = 0x10L;
        }
        // Invalidating the child first means the executeBindingsOn call at the end of the next
        // pass rebinds its views too.
        priceContainerLl.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (priceContainerLl.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids match those the setters pass to notifyPropertyChanged, and an unknown id returns
        // false. A null value for 111 throws when it is unboxed to boolean.
        if (111 == variableId) {
            setIsPriceAvailable((boolean) variable);
        }
        else if (227 == variableId) {
            setSubscriptionPlan((GenericSubscription) variable);
        }
        else if (228 == variableId) {
            setSubscriptionPlanInterval((String) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setIsPriceAvailable(boolean IsPriceAvailable) {
        // Only the flag update is locked. The field is written first, so executeBindings sees the
        // new value once it takes the bit.
        this.mIsPriceAvailable = IsPriceAvailable;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(111);
        super.requestRebind();
    }
    @Override
    public void setSubscriptionPlan(@Nullable GenericSubscription SubscriptionPlan) {
        this.mSubscriptionPlan = SubscriptionPlan;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(227);
        super.requestRebind();
    }
    @Override
    public void setSubscriptionPlanInterval(@Nullable String SubscriptionPlanInterval) {
        this.mSubscriptionPlanInterval = SubscriptionPlanInterval;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(228);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        priceContainerLl.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangePriceContainerLl((uk.brinerix.template.databinding.LayoutSubscriptionPriceBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangePriceContainerLl(uk.brinerix.template.databinding.LayoutSubscriptionPriceBinding PriceContainerLl, int fieldId) {
        switch (fieldId) {
            // Field id 0 sets bit 0x1, which keeps hasPendingBindings true until the next pass
            // clears it.
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and zeroing in one locked step keeps a bit set by a setter during this pass for
        // the following pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean isPriceAvailable = mIsPriceAvailable;
        boolean notPriceAvailable = false;
        uk.brinerix.template.models.dto.GenericSubscription subscriptionPlan = mSubscriptionPlan;
        java.lang.String subscriptionPlanInterval = mSubscriptionPlanInterval;
        java.lang.String subscriptionPlanPlanName = null;

        // Outside mask 0x12 notPriceAvailable stays false, but the visibility computed from it is
        // applied only under that same mask.
        if ((dirtyFlags & 0x12L) != 0) {
            // read !(isPriceAvailable)
            notPriceAvailable = !(isPriceAvailable);
            if((dirtyFlags & 0x12L) != 0) {
                if(notPriceAvailable) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
        }
        // A null plan leaves the name null, so mboundView2 gets null text while the null plan is
        // still passed to the price binding.
        if ((dirtyFlags & 0x14L) != 0) {
            if (subscriptionPlan != null) {
                // read subscriptionPlan.getPlanName()
                subscriptionPlanPlanName = subscriptionPlan.getPlanName();
            }
        }

        // visibility binding expression: !(isPriceAvailable) ? View.GONE : View.VISIBLE
        int priceContainerLlVisibility = ((notPriceAvailable) ? (android.view.View.GONE) : (android.view.View.VISIBLE));

        if ((dirtyFlags & 0x14L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, subscriptionPlanPlanName);
            this.priceContainerLl.setSubscriptionPlan(subscriptionPlan);
        }
        if ((dirtyFlags & 0x18L) != 0) {
            this.priceContainerLl.setSubscriptionPlanInterval(subscriptionPlanInterval);
        }
        // Example: setIsPriceAvailable(false) alone sets 0x2. Since 0x2 & 0x12 is nonzero, the
        // price layout becomes GONE. Since 0x2 & 0x14 and 0x2 & 0x18 are zero, the name, plan and
        // interval stay as they were.
        if ((dirtyFlags & 0x12L) != 0) {
            this.priceContainerLl.getRoot().setVisibility(priceContainerLlVisibility);
        }
        // Runs on every pass, whatever bits were set, so changes pending inside the included
        // binding are applied too.
        executeBindingsOn(priceContainerLl);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
