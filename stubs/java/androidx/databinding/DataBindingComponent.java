package androidx.databinding;

/*
 * Stand-in for DataBindingComponent of androidx.databinding's runtime (databinding-runtime, which
 * no registry here serves). A build's component hands the binding classes the instances behind
 * instance binding adapters; this project's adapters are all static, so it declares nothing and
 * the bindings run with no component.
 */
public interface DataBindingComponent {
}
