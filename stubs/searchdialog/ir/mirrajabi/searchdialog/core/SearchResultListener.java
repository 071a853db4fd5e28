// Stand-in for the search dialog library's result listener, which no registry here serves: told
// which item was tapped, with its position in the list as shown (after filtering).
package ir.mirrajabi.searchdialog.core;

public interface SearchResultListener<T extends Searchable> {
    void onSelected(BaseSearchDialogCompat<?> dialog, T item, int position);
}
