/*
 * Binds InfoItem values into list_item_info rows. Each row shows the item's ppeNumber, saleAddress
 * and type text, and Holder keeps the three TextViews found once per row view.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.utils.Utils;

public class InfoAdapter extends SimpleBaseRecyclerViewAdapter<InfoAdapter.InfoItem, InfoAdapter.Holder> {

    public InfoAdapter(List<InfoItem> dataContainer, Context context) {
        super(dataContainer, context);
        layoutRes = R.layout.list_item_info;
    }

    @Override
    protected RecyclerView.ViewHolder makeHolder(View v) {
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        InfoItem data = getItem(position);
        holder.ppeNumber.setText(data.ppeNumber);
        // The view named for the agreement name shows the sale address.
        holder.agreementName.setText(data.saleAddress);
        holder.type.setText(data.type);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        TextView agreementName;
        TextView ppeNumber;
        TextView type;

        public Holder(View root) {
            super(root);

            agreementName = Utils.id(root, R.id.agreement_name);
            ppeNumber = Utils.id(root, R.id.ppe_number);
            type = Utils.id(root, R.id.type);
        }
    }

    public static class InfoItem {
        String ppeNumber;
        String saleAddress;
        String type;

        /**
         * Stores the three strings as given, in the order ppeNumber, saleAddress, type.
         */
        public InfoItem(String ppeNumber, String saleAddress, String type) {
            this.ppeNumber = ppeNumber;
            this.saleAddress = saleAddress;
            this.type = type;
        }
    }

}
