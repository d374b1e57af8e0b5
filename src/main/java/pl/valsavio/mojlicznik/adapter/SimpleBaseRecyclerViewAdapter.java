/*
 * Base adapter that holds a list of items, inflates layoutRes for every row and leaves building
 * the holder to makeHolder in a subclass.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SimpleBaseRecyclerViewAdapter<T, E extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<E> {

    private final List<T> mItems;
    private final LayoutInflater inflater;
    Context context;
    /**
     * Must name a valid layout before the first row is created, since onCreateViewHolder inflates
     * it as is.
     */
    public int layoutRes;

    public SimpleBaseRecyclerViewAdapter(List<T> items, Context context) {
        mItems = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public List<T> getItems() {
        return mItems;
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The list must be mutable. Each change calls notifyDataSetChanged, which rebinds all rows.
     * removeItem drops the first equal item and notifies even when nothing matched.
     */
    public void addItem(T item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        mItems.remove(item);
        notifyDataSetChanged();
    }

    public void clearData() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public E onCreateViewHolder(ViewGroup parent, int viewType) {
        View newView = inflater.inflate(layoutRes, parent, false);
        // The cast to E is unchecked, so makeHolder must return the subclass's holder type.
        return (E) makeHolder(newView);
    }

    protected abstract RecyclerView.ViewHolder makeHolder(View view);

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
