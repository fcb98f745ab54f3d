package androidx.databinding;

import android.view.View;

/*
 * Stand-in for DataBinderMapper of androidx.databinding's runtime (databinding-runtime, which no
 * registry here serves): what the runtime asks for the binding class of a layout. The build
 * writes the project's mapper, DataBinderMapperImpl (build/databinding.py), over every layout
 * with a <layout> root.
 */
public abstract class DataBinderMapper {

    /**
     * A new binding of the given layout over the inflated view, or null when the layout is not a
     * binding layout. The view's tag must name the layout it was inflated from.
     */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view,
            int layoutId);

    /** The layout id that a binding layout's root tag ("layout/name_0") names, or 0. */
    public abstract int getLayoutId(String tag);
}
