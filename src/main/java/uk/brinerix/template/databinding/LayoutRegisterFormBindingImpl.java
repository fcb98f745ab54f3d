/*
 * Binds a registration form layout: an included fields binding, a title label, a register button,
 * a terms layout, a terms checkbox and a terms text view, fed from a set of string, boolean and
 * object variables. Each tracked setter stores its value, ORs a bit into mDirtyFlags, notifies the
 * property and requests a rebind. executeBindings then snapshots and clears those bits under the
 * lock and updates only the views whose mask matches. Bit 0x200 stands for a full refresh and
 * appears in every mask. The included fields binding is invalidated, checked for pending work,
 * rebound and given the lifecycle owner alongside this one.
 */
package uk.brinerix.template.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.brinerix.template.R;

public class LayoutRegisterFormBindingImpl extends LayoutRegisterFormBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Seven binding slots; slot 5 holds the binding of the layout_fields layout included under
        // the root at slot 0.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(0, 
            new String[] {"layout_fields"},
            new int[] {5},
            new int[] {R.layout.layout_fields});
        // The checkbox is found by its view id and placed in slot 6.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.terms_conditions_privacy_policy_checkbox, 6);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public LayoutRegisterFormBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and returns the views and the included binding,
        // indexed as set up above; the private constructor casts them into fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private LayoutRegisterFormBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; the included fields binding is that field,
        // id 0, as handled in onFieldChange.
        super(bindingComponent, root, 1
            , (uk.brinerix.template.databinding.LayoutFieldsBinding) bindings[5]
            , (android.widget.TextView) bindings[1]
            , (android.widget.Button) bindings[4]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.CheckBox) bindings[6]
            , (android.widget.TextView) bindings[3]
            );
        // Registers the included binding as a child so its changes reach onFieldChange and its
        // bindings run from executeBindings.
        setContainedBinding(this.fieldsContainer);
        // The tags mapBindings used to find these views are cleared now that the views are held in
        // fields.
        this.loginTopLabelTv.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.registerBt.setTag(null);
        this.termsConditionsLayout.setTag(null);
        this.termsConditionsPrivacyPolicyText.setTag(null);
        setRootTag(root);
        // Starts with a full refresh so the first executeBindings writes every bound view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment rather than OR replaces any single bits; 0x200 alone already
                // satisfies every mask tested in executeBindings.
                mDirtyFlags = 0x200L;
        }
        // The child is invalidated too, so a full refresh reaches the included fields.
        fieldsContainer.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending if any bit is set here or the child has work of its own.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (fieldsContainer.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Dispatches on the variable id to the matching setter; a value of the wrong type throws
        // ClassCastException on the cast, and unknown ids return false so the caller can tell
        // nothing was set.
        boolean variableSet = true;
        if (112 == variableId) {
            setIsRegister((java.lang.Boolean) variable);
        }
        else if (11 == variableId) {
            setAgreeTermsText((java.lang.String) variable);
        }
        else if (173 == variableId) {
            setRegisterText((java.lang.String) variable);
        }
        else if (163 == variableId) {
            setPrivacyPolicyText((java.lang.String) variable);
        }
        else if (232 == variableId) {
            setTermsConditionsText((java.lang.String) variable);
        }
        else if (2 == variableId) {
            setAccessibilityIDs((uk.brinerix.template.models.appiumAccessibilityIDs.FormFieldsAccessibilityIDs) variable);
        }
        else if (172 == variableId) {
            setRegisterButtonText((java.lang.String) variable);
        }
        else if (46 == variableId) {
            setClientWebsite((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIsRegister(@Nullable java.lang.Boolean IsRegister) {
        this.mIsRegister = IsRegister;
        synchronized(this) {
            // Example: setting isRegister sets 0x2, which matches only the 0x202 masks, so just
            // the button and checkbox margins are recomputed.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(112);
        super.requestRebind();
    }
    @Override
    public void setAgreeTermsText(@Nullable java.lang.String AgreeTermsText) {
        this.mAgreeTermsText = AgreeTermsText;
        synchronized(this) {
            // Bit 0x4 feeds the combined 0x234 mask, so a change to any of the three terms strings
            // rebuilds the whole terms text.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    @Override
    public void setRegisterText(@Nullable java.lang.String RegisterText) {
        this.mRegisterText = RegisterText;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(173);
        super.requestRebind();
    }
    @Override
    public void setPrivacyPolicyText(@Nullable java.lang.String PrivacyPolicyText) {
        this.mPrivacyPolicyText = PrivacyPolicyText;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(163);
        super.requestRebind();
    }
    @Override
    public void setTermsConditionsText(@Nullable java.lang.String TermsConditionsText) {
        this.mTermsConditionsText = TermsConditionsText;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(232);
        super.requestRebind();
    }
    @Override
    public void setAccessibilityIDs(@Nullable uk.brinerix.template.models.appiumAccessibilityIDs.FormFieldsAccessibilityIDs AccessibilityIDs) {
        this.mAccessibilityIDs = AccessibilityIDs;
                }
    @Override
    public void setRegisterButtonText(@Nullable java.lang.String RegisterButtonText) {
        this.mRegisterButtonText = RegisterButtonText;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(172);
        super.requestRebind();
    }
    @Override
    public void setClientWebsite(@Nullable java.lang.String ClientWebsite) {
        this.mClientWebsite = ClientWebsite;
                }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The owner is also passed to the included binding so it observes with the same lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        fieldsContainer.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the included fields binding, is observed; any other id is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeFieldsContainer((uk.brinerix.template.databinding.LayoutFieldsBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFieldsContainer(uk.brinerix.template.databinding.LayoutFieldsBinding FieldsContainer, int fieldId) {
        // Only field id 0 sets bit 0x1 and is reported as handled; the child's own views are
        // rebound through executeBindingsOn.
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
        long dirtyFlags = 0;
        // Flags are copied and cleared in one locked step, so a setter running during binding sets
        // fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Variables are read once into locals so every view in this pass sees the same values.
        java.lang.Boolean isRegister = mIsRegister;
        java.lang.String agreeTermsText = mAgreeTermsText;
        java.lang.String registerText = mRegisterText;
        java.lang.String privacyPolicyText = mPrivacyPolicyText;
        java.lang.String termsConditionsText = mTermsConditionsText;
        java.lang.String registerButtonText = mRegisterButtonText;
        boolean isRegisterJavaLangBooleanFalse = false;

        // safeUnbox turns a null isRegister into false, so both margin helpers get a primitive
        // boolean.
        if ((dirtyFlags & 0x202L) != 0) {
            // read isRegister ? true : false
            isRegisterJavaLangBooleanFalse = androidx.databinding.ViewDataBinding.safeUnbox(isRegister);
        }

        if ((dirtyFlags & 0x208L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.loginTopLabelTv, registerText);
        }
        if ((dirtyFlags & 0x280L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.registerBt, registerButtonText);
        }
        if ((dirtyFlags & 0x202L) != 0) {

            uk.brinerix.template.mvp.register.RegistrationUtilsKt.setRegistrationFieldBtnMargin(this.registerBt, isRegisterJavaLangBooleanFalse);
            uk.brinerix.template.mvp.register.RegistrationUtilsKt.setRegistrationCheckBoxMargin(this.termsConditionsLayout, isRegisterJavaLangBooleanFalse);
        }
        // 0x234 = 0x200 | 0x20 | 0x10 | 0x4: a full refresh or a change to the terms, privacy
        // policy or agree text passes all three current strings together.
        if ((dirtyFlags & 0x234L) != 0) {

            uk.brinerix.template.mvp.register.RegisterActivity.setTermsConditionsPrivacyPolicy(this.termsConditionsPrivacyPolicyText, agreeTermsText, termsConditionsText, privacyPolicyText);
        }
        // The included binding runs last, after this layout's own views are set.
        executeBindingsOn(fieldsContainer);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
