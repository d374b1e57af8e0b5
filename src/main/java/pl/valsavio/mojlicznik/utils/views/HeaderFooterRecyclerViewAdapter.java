package pl.valsavio.mojlicznik.utils.views;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter split into three sections: header items, content items and footer items,
 * in that order. Subclasses give each section's count, view holders and binding; the positions
 * they get are relative to their section, so the first content item is 0 whatever the header
 * count.
 */
public abstract class HeaderFooterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each section has its own view type, so a holder made for one section is never recycled into
     * another.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CONTENT = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    @Override
    public int getItemCount() {
        // The counts are read on every call. Subclasses must return current values and notify the
        // adapter when they change.
        return getHeaderItemCount() + getContentItemCount() + getFooterItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        int headerItemCount = getHeaderItemCount();
        // The sections are checked in order, so with no header items, position 0 goes straight to
        // content.
        if (position < headerItemCount) {
            return VIEW_TYPE_HEADER;
        }
        if (position < headerItemCount + getContentItemCount()) {
            return VIEW_TYPE_CONTENT;
        }
        // Every position past the header and content sections counts as footer.
        return VIEW_TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // The view type is passed on unchanged, so a subclass sees 0, 1 or 2.
                return onCreateHeaderItemViewHolder(viewGroup, viewType);
            case VIEW_TYPE_CONTENT:
                return onCreateContentItemViewHolder(viewGroup, viewType);
            // An unknown view type also gets a footer holder.
            default:
                return onCreateFooterItemViewHolder(viewGroup, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The counts are read once, so all three branches use the same section bounds.
        int headerItemCount = getHeaderItemCount();
        int contentItemCount = getContentItemCount();
        // The position is turned into one within its section. For example, with 1 header and 3
        // content items, adapter position 4 is footer position 0.
        if (position < headerItemCount) {
            onBindHeaderItemViewHolder(viewHolder, position);
        } else if (position < headerItemCount + contentItemCount) {
            onBindContentItemViewHolder(viewHolder, position - headerItemCount);
        } else {
            onBindFooterItemViewHolder(viewHolder, position - headerItemCount - contentItemCount);
        }
    }

    /**
     * Each count may be 0; an empty section takes no positions.
     */
    protected abstract int getHeaderItemCount();

    protected abstract int getContentItemCount();

    protected abstract int getFooterItemCount();

    protected abstract RecyclerView.ViewHolder onCreateHeaderItemViewHolder(ViewGroup viewGroup, int viewType);

    protected abstract RecyclerView.ViewHolder onCreateContentItemViewHolder(ViewGroup viewGroup, int viewType);

    protected abstract RecyclerView.ViewHolder onCreateFooterItemViewHolder(ViewGroup viewGroup, int viewType);

    protected abstract void onBindHeaderItemViewHolder(RecyclerView.ViewHolder viewHolder, int position);

    /**
     * The position is 0-based within the content section.
     */
    protected abstract void onBindContentItemViewHolder(RecyclerView.ViewHolder viewHolder, int position);

    protected abstract void onBindFooterItemViewHolder(RecyclerView.ViewHolder viewHolder, int position);
}
