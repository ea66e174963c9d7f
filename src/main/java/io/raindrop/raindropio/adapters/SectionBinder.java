package io.raindrop.raindropio.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yqritc.recyclerviewmultipleviewtypesadapter.DataBindAdapter;
import com.yqritc.recyclerviewmultipleviewtypesadapter.DataBinder;

import io.raindrop.raindropio.R;

/**
 * A header of one row showing text; it has no row while the text is empty.
 */
public class SectionBinder extends DataBinder<SectionBinder.ViewHolder> {

    String text = "";

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public ViewHolder(TextView v) {
            super(v);
            text = v;
        }
    }

    public SectionBinder(DataBindAdapter dataBindAdapter) {
        super(dataBindAdapter);
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup viewGroup) {
        return new ViewHolder((TextView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.section_header, viewGroup, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(text);
    }

    @Override
    public int getItemCount() {
        return text.equals("") ? 0 : 1;
    }

    /**
     * Tells the adapter whether the row appeared, went or changed, so the list stays consistent
     * with the row count.
     */
    public void setText(String text) {
        boolean had = !this.text.equals("");
        this.text = text;
        if (had && text.equals("")) notifyBinderItemRemoved(0);
        else if (!had && !text.equals("")) notifyBinderItemInserted(0);
        else if (had) notifyBinderItemChanged(0);
    }

    public String getText() {
        return text;
    }
}
