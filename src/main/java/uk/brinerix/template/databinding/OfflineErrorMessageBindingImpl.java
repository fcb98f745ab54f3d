/*
 * Binds an offline error view: a logo loaded from a url string, plus a title and a message that
 * are each hidden unless non-null and non-empty. Setters store the value, set one bit in
 * mDirtyFlags and request a rebind. executeBindings snapshots and clears the bits under the lock,
 * derives both visibilities, then writes only the views whose mask matches. Bit 0x8, a full
 * invalidation, is part of masks 0x9, 0xa and 0xc.
 */
package uk.brinerix.template.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class OfflineErrorMessageBindingImpl
        extends OfflineErrorMessageBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.ImageView mboundView1;

    public OfflineErrorMessageBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four view slots. The LinearLayout and ImageView in slots 0 and 1 are kept here, and the
        // two TextViews in slots 2 and 3 go to the superclass.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private OfflineErrorMessageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observed local fields, since only plain values are bound, which is why onFieldChange
        // always returns false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.ImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.messageTv.setTag(null);
        this.titleTv.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The next pass after this rebinds the logo, the message and the title.
                mDirtyFlags = 0x8L;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids match those the setters pass to notifyPropertyChanged. Any other id returns false
        // and changes nothing.
        if (129 == variableId) {
            setLogoUrl((String) variable);
        }
        else if (135 == variableId) {
            setMessage((String) variable);
        }
        else if (237 == variableId) {
            setTitle((String) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setLogoUrl(@Nullable String LogoUrl) {
        this.mLogoUrl = LogoUrl;
        synchronized(this) {
            // Only the flag update is locked. The field is written first, so executeBindings sees
            // the new value once it takes the bit.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(129);
        super.requestRebind();
    }
    @Override
    public void setMessage(@Nullable String Message) {
        this.mMessage = Message;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(135);
        super.requestRebind();
    }
    @Override
    public void setTitle(@Nullable String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(237);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing together keeps a bit set by a setter mid-pass for the following
            // pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String logoUrl = mLogoUrl;
        java.lang.String message = mMessage;
        java.lang.String title = mTitle;
        boolean messageIsNotNull = false;
        boolean titleIsNotNull = false;
        int messageTvVisibility = 0;
        int titleTvVisibility = 0;

        // Mask 0xa means the message changed or a full invalidation. Local bit 0x80 marks a
        // non-null message, so its length is read only then.
        if ((dirtyFlags & 0xaL) != 0) {
            messageIsNotNull = (message) != null;
            if((dirtyFlags & 0xaL) != 0) {
                if(messageIsNotNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
        }
        // Mask 0xc does the same for the title, marking a non-null title with local bit 0x20.
        if ((dirtyFlags & 0xcL) != 0) {
            titleIsNotNull = (title) != null;
            if((dirtyFlags & 0xcL) != 0) {
                if(titleIsNotNull) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
        }

        // read (title != null ? title.length() : 0) > 0
        boolean titleHasText = false;
        if ((dirtyFlags & 0x20L) != 0) {
            // Example: a title of "" gives 0 > 0, which is false, so the title is GONE. A title of
            // "Offline" gives 7 > 0, so it is VISIBLE. A null title never sets 0x20, so
            // titleHasText stays false.
            titleHasText = ((title != null) ? title.length() : 0) > 0;
        }
        // read (message != null ? message.length() : 0) > 0
        boolean messageHasText = false;
        if ((dirtyFlags & 0x80L) != 0) {
            messageHasText = ((message != null) ? message.length() : 0) > 0;
        }

        if ((dirtyFlags & 0xcL) != 0) {
            // title is shown only when it is neither null nor empty
            boolean titleShown = titleIsNotNull && titleHasText;
            if((dirtyFlags & 0xcL) != 0) {
                if(titleShown) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            // Outside mask 0xc this keeps 0, but the title view is then not written below.
            titleTvVisibility = ((titleShown) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0xaL) != 0) {
            // message is shown only when it is neither null nor empty
            boolean messageShown = messageIsNotNull && messageHasText;
            if((dirtyFlags & 0xaL) != 0) {
                if(messageShown) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            messageTvVisibility = ((messageShown) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }

        if ((dirtyFlags & 0x9L) != 0) {

            // The url, null included, is passed as is to ImageUtils.setImage for the ImageView.
            uk.brinerix.template.utils.ImageUtils.setImage(this.mboundView1, logoUrl);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            // Text is set even when the view will be hidden, so an empty message still replaces
            // the previous text.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.messageTv, message);
            this.messageTv.setVisibility(messageTvVisibility);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // Text and visibility change under the same mask, so after a pass both come from the
            // same title.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleTv, title);
            this.titleTv.setVisibility(titleTvVisibility);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
