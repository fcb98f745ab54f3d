package androidx.databinding;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/*
 * Stand-in for ViewDataBinding of androidx.databinding's runtime (databinding-runtime, which no
 * registry here serves): the base of every binding class, which the project's binding classes
 * (committed, or written by build/databinding.py) extend.
 *
 * The layouts that build/databinding.py turns into plain layouts carry the tags that mapBindings
 * reads: the root "layout/<name>_0", each view that a binding expression sets "binding_<slot>",
 * and an included binding layout's root its own "layout/<name>_0". Views with an id and no tag
 * are found through the binding class's id table. A change to a variable asks for a rebind,
 * which runs on the main thread's next turn (or on executePendingBindings), and not before the
 * lifecycle owner, if there is one, has started.
 */
public abstract class ViewDataBinding extends BaseObservable {

    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final String LAYOUT_TAG_PREFIX = "layout";

    private static Handler mainHandler;

    private final View root;
    private ViewDataBinding containingBinding;
    private LifecycleOwner lifecycleOwner;
    private LifecycleEventObserver startObserver;
    private boolean rebindPosted;
    private boolean rebindWaitsForStart;
    private boolean executing;

    private final Runnable rebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                rebindPosted = false;
            }
            if (waitForStart()) {
                return;
            }
            executePendingBindings();
        }
    };

    /**
     * The component goes to the bindings of included layouts (through mapBindings); this runtime
     * observes no child objects, so localFieldCount is not kept.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    /** The binding layouts that a layout includes, by the slot of the view that holds them. */
    public static class IncludedLayouts {
        public final String[][] layouts;
        public final int[][] indexes;
        public final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        /**
         * The binding layouts included right under the view in slot {@code index}: their names, in
         * layout order, the slots their bindings take, and their layout ids.
         */
        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }

    /** Marks every view the binding should show as needing a rebind, and asks for one. */
    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    /** Sets the variable with this BR id; false when the layout has no such variable. */
    public abstract boolean setVariable(int variableId, @Nullable Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Applies the changed variables to the views. */
    protected abstract void executeBindings();

    @NonNull
    public View getRoot() {
        return root;
    }

    @Nullable
    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    /**
     * While the owner has not started, rebinds wait; they run when it starts. A null owner lets
     * them run at once.
     */
    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        if (owner == lifecycleOwner) {
            return;
        }
        if (lifecycleOwner != null && startObserver != null) {
            lifecycleOwner.getLifecycle().removeObserver(startObserver);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            if (startObserver == null) {
                startObserver = (source, event) -> {
                    if (event == Lifecycle.Event.ON_START) {
                        boolean waiting;
                        synchronized (ViewDataBinding.this) {
                            waiting = rebindWaitsForStart;
                            rebindWaitsForStart = false;
                        }
                        if (waiting) {
                            executePendingBindings();
                        }
                    }
                };
            }
            owner.getLifecycle().addObserver(startObserver);
        }
    }

    /** Asks for executeBindings to run soon; an included binding asks the one that includes it. */
    protected void requestRebind() {
        if (containingBinding != null) {
            containingBinding.requestRebind();
            return;
        }
        if (waitForStart()) {
            return;
        }
        synchronized (this) {
            if (rebindPosted) {
                return;
            }
            rebindPosted = true;
        }
        handler().post(rebindRunnable);
    }

    /** True when a lifecycle owner has not started yet; the rebind then runs when it starts. */
    private boolean waitForStart() {
        LifecycleOwner owner = lifecycleOwner;
        if (owner != null
                && !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            synchronized (this) {
                rebindWaitsForStart = true;
            }
            return true;
        }
        return false;
    }

    /** Applies every pending change now, on the calling thread. */
    public void executePendingBindings() {
        if (containingBinding != null) {
            containingBinding.executePendingBindings();
        } else {
            executeBindingsInternal();
        }
    }

    private void executeBindingsInternal() {
        if (executing) {
            // A setter called from a binding adapter: its change runs on the next pass.
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        executing = true;
        try {
            executeBindings();
        } finally {
            executing = false;
        }
    }

    /** Runs an included binding's pending changes within this binding's pass. */
    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executeBindingsInternal();
    }

    /** Makes an included binding hand its rebind requests to this one. */
    protected void setContainedBinding(@Nullable ViewDataBinding included) {
        if (included != null) {
            included.containingBinding = this;
        }
    }

    /** Ties this binding to its root view, where DataBindingUtil.bind finds it again. */
    protected void setRootTag(View view) {
        view.setTag(R.id.dataBinding, this);
    }

    @Nullable
    static ViewDataBinding getBinding(@Nullable View view) {
        return view == null ? null : (ViewDataBinding) view.getTag(R.id.dataBinding);
    }

    protected static int getBuildSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    protected static int getColorFromResource(View view, int resourceId) {
        return view.getContext().getColor(resourceId);
    }

    public static boolean safeUnbox(@Nullable Boolean value) {
        return value != null && value;
    }

    public static boolean safeUnbox(boolean value) {
        return value;
    }

    public static int safeUnbox(@Nullable Integer value) {
        return value == null ? 0 : value;
    }

    public static int safeUnbox(int value) {
        return value;
    }

    public static long safeUnbox(@Nullable Long value) {
        return value == null ? 0L : value;
    }

    public static float safeUnbox(@Nullable Float value) {
        return value == null ? 0f : value;
    }

    public static double safeUnbox(@Nullable Double value) {
        return value == null ? 0d : value;
    }

    protected static <T extends ViewDataBinding> T inflateInternal(@NonNull LayoutInflater inflater,
            int layoutId, @Nullable ViewGroup parent, boolean attachToParent,
            @Nullable Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    /**
     * The views of the layout rooted at {@code root}, by slot: the tagged ones by their tags, the
     * others by their ids through {@code viewsWithIds}, and in each slot an included binding
     * layout's binding, bound here.
     */
    protected static Object[] mapBindings(@Nullable DataBindingComponent bindingComponent,
            View root, int numBindings, @Nullable IncludedLayouts includes,
            @Nullable SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapView(bindingComponent, root, true, bindings, includes, viewsWithIds);
        return bindings;
    }

    private static void mapView(DataBindingComponent bindingComponent, View view, boolean isRoot,
            Object[] bindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        if (getBinding(view) != null) {
            // The root of a binding already made over it.
            return;
        }
        int slot = taggedSlot(view.getTag(), isRoot);
        boolean tagged = slot >= 0;
        if (!tagged && viewsWithIds != null && view.getId() != View.NO_ID) {
            slot = viewsWithIds.get(view.getId(), -1);
        }
        if (slot >= 0 && bindings[slot] == null) {
            bindings[slot] = view;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        String[] included = tagged && includes != null ? includes.layouts[slot] : null;
        int nextInclude = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String layoutName = includedLayoutName(child.getTag());
            if (layoutName != null) {
                int include = -1;
                for (int j = nextInclude; included != null && j < included.length; j++) {
                    if (included[j].equals(layoutName)) {
                        include = j;
                        break;
                    }
                }
                if (include >= 0) {
                    nextInclude = include + 1;
                    bindings[includes.indexes[slot][include]] = DataBindingUtil.bind(
                            bindingComponent, child, includes.layoutIds[slot][include]);
                }
                // The root of another binding layout, whose views are not this binding's.
                continue;
            }
            mapView(bindingComponent, child, false, bindings, includes, viewsWithIds);
        }
    }

    /** The slot that a view's tag gives: "layout/name_N" on the root, "binding_N" below it. */
    private static int taggedSlot(Object tag, boolean isRoot) {
        if (!(tag instanceof String)) {
            return -1;
        }
        String text = (String) tag;
        if (isRoot && text.startsWith(LAYOUT_TAG_PREFIX)) {
            return parseSlot(text, text.lastIndexOf('_') + 1);
        }
        if (text.startsWith(BINDING_TAG_PREFIX)) {
            return parseSlot(text, BINDING_TAG_PREFIX.length());
        }
        return -1;
    }

    private static int parseSlot(String text, int start) {
        if (start <= 0 || start >= text.length()) {
            return -1;
        }
        int value = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /** The layout name in a binding layout's root tag ("layout-sw600dp/name_0" gives name). */
    @Nullable
    private static String includedLayoutName(Object tag) {
        if (!(tag instanceof String)) {
            return null;
        }
        String text = (String) tag;
        int slash = text.indexOf('/');
        if (!text.startsWith(LAYOUT_TAG_PREFIX) || slash < 0 || !text.endsWith("_0")) {
            return null;
        }
        return text.substring(slash + 1, text.length() - 2);
    }

    private static synchronized Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
