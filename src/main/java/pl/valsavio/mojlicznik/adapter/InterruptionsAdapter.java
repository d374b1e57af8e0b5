/*
 * Lists Inactivity entries, one list_item_interruption row each. The row shows the start and stop
 * instants as Utils.hourFormat times and the type as text resolved through ResourceUtils. The
 * adapter keeps the list it is given, so the row count follows that list.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.userdata.Inactivity;
import pl.valsavio.mojlicznik.utils.ResourceUtils;
import pl.valsavio.mojlicznik.utils.Utils;

public class InterruptionsAdapter extends RecyclerView.Adapter<InterruptionsAdapter.Holder> {

    Context context;
    /**
     * The initial empty list is replaced by the constructor argument, which is held directly.
     */
    List<Inactivity> inactivityList = new ArrayList<>();
    LayoutInflater layoutInflater;

    public InterruptionsAdapter(FragmentActivity context, List<Inactivity> inactivityList) {
        this.context = context;
        this.inactivityList = inactivityList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.list_item_interruption, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Inactivity inactivity = inactivityList.get(position);
        if (inactivity != null && inactivity.start != null) {
            // start and stop are strings parsed as epoch milliseconds. A non-numeric string makes
            // Long.valueOf throw NumberFormatException. A null entry or null field leaves the view
            // with whatever text it already had.
            holder.from.setText(new DateTime(Long.valueOf(inactivity.start)).toString(Utils.hourFormat));
        }
        if (inactivity != null && inactivity.stop != null) {
            holder.to.setText(new DateTime(Long.valueOf(inactivity.stop)).toString(Utils.hourFormat));
        }
        if (inactivity != null) {
            String localizedType;
            // A failure while resolving the type shows the type's own key, as an unmapped one does.
            try {
                localizedType = ResourceUtils.getValueFor(context, inactivity.type);
                holder.type.setText(localizedType);
            } catch (Throwable t){
                holder.type.setText(inactivity.type);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reads the size of the held list each time, so changes to that list are reflected here.
        return inactivityList.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView from;
        TextView to;
        TextView type;

        public Holder(View itemView) {
            super(itemView);

            from = Utils.id(itemView, R.id.from);
            to = Utils.id(itemView, R.id.to);
            type = Utils.id(itemView, R.id.type);
        }
    }
}
