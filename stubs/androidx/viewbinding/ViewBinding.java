// Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves: only the member
// that the project's databinding classes use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding of a layout's views: getRoot() is the layout's root view. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
