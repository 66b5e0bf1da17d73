/*
 * Shows a list of MetsItemDataDataHolder values, one row per item with only its name in a single
 * TextView. Recycled rows are reused, and the TextView is kept in the row's tag so it is not
 * looked up again for each bind.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.mmm.R;

import java.util.List;

public class ExerciseItemsPageListArrayAdapter
        extends ArrayAdapter<MetsItemDataDataHolder> {

    public ExerciseItemsPageListArrayAdapter(
            Context context,
            List<MetsItemDataDataHolder> values) {

        super(
                context,
                R.layout.mets_list_item_base,
                values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // The item is read before the view is prepared; a position outside the list fails here.
        MetsItemDataDataHolder item = this.getItem(position);

        // reuse views
        if (rowView == null) {

            LayoutInflater inflater =
                    (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // configure view holder
            rowView = inflater.inflate(R.layout.mets_list_item_base, null);
            // The TextView acts as the view holder itself, since the row shows nothing else.
            TextView viewHolder =
                    (TextView) rowView.findViewById(R.id.mets_list_item_text);
            rowView.setTag(viewHolder);
        }

        // fill data
        TextView holder = (TextView) rowView.getTag();
        // Runs for new and recycled rows alike, so a reused row always shows the current item's
        // name.
        holder.setText(item.name);

        return rowView;
    }

    /**
     * Returning true marks every row as clickable, with no separator rows.
     */
    @Override
    public boolean areAllItemsEnabled() {

        return true;
    }
}
