/*
 * Callback that passes an item count through onRecyclerUpdated.
 */
package pl.valsavio.mojlicznik.utils.views;

public interface RecyclerChangeListener {
    void onRecyclerUpdated(int itemCount);
}
