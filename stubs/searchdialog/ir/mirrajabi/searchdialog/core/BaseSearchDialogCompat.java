// Stand-in for the search dialog library's base dialog, which no registry here serves: a plain
// android.app.Dialog that search dialogs over items of type T extend.
package ir.mirrajabi.searchdialog.core;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseSearchDialogCompat<T extends Searchable> extends Dialog {
    /**
     * Takes only a context; this stub sets up no item list, search field or filtering.
     */
    protected BaseSearchDialogCompat(Context context) {
        super(context);
    }
}
