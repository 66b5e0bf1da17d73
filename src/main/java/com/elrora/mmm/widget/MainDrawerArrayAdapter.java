/*
 * Binds the main navigation drawer rows: each MainDrawerListItem supplies a text resource, an
 * optional icon and the counts of registrations left. Icons are loaded once in the constructor
 * from the items passed in and kept in a SparseArray keyed by icon resource id, which getView
 * reads when it binds each row. The constructor flag decides whether the count is ever shown, and
 * each item's own flag picks between one count and a pair.
 */
package com.elrora.mmm.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

import java.util.List;

public class MainDrawerArrayAdapter extends ArrayAdapter<MainDrawerListItem> {

	// ------------------------------------------------------------------

	private SparseArray<Drawable> imageDrawables = new SparseArray<Drawable>();
	/**
	 * When false, the count text stays invisible for every row whatever the item counts are.
	 */
	private final boolean showRegistrationsLeft;

	// ------------------------------------------------------------------

	public MainDrawerArrayAdapter(Context context, List<MainDrawerListItem> objects, boolean showRegistrationsLeft) {
		super(context, R.layout.main_drawer_list_item, objects);
		// init reads only the list and context, so it can run before showRegistrationsLeft is
		// assigned.
		init(context, objects);
		this.showRegistrationsLeft = showRegistrationsLeft;
	}

	// ------------------------------------------------------------------

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		MainDrawerListItem item = this.getItem(position);

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(R.layout.main_drawer_list_item, null);

			ViewHolder viewHolder = new ViewHolder((TextView) row.findViewById(R.id.main_drawer_list_item_text),
					(ImageView) row.findViewById(R.id.main_drawer_list_item_icon),
					(TextView) row.findViewById(R.id.main_drawer_list_item_registrations_left));

			row.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) row.getTag();

		// Icon id -1 is stored as null, and ids added to the adapter after construction are
		// absent, so both give null and the icon is hidden.
		Drawable drawable = imageDrawables.get(item.iconResourceId);

		holder.textView.setText(item.textResourceId);

		if (drawable != null) {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageDrawable(drawable);
		} else {
			holder.imageView.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE keeps the count's space, so the text lines up across rows.
		// The count shows only when it is enabled and the main count, or the alternate count when
		// that is shown, is above zero.
		holder.registrationsLeftTextView.setVisibility((showRegistrationsLeft) ?
				((item.registrationsLeft > 0) || (item.showRegistrationsLeftAlt && (item.registrationsLeftAlt > 0)) ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);
		// With the alternate count the text is the main count, a slash and the alternate count,
		// e.g. 3 and 5 give 3/5; otherwise it is the main count alone.
		holder.registrationsLeftTextView.setText(item.showRegistrationsLeftAlt ?
			new StringBuilder()
			.append(Utils.formatInteger(item.registrationsLeft))
			.append("/")
			.append(Utils.formatInteger(item.registrationsLeftAlt))
			.toString() :
			Utils.formatInteger(item.registrationsLeft));

		return row;
	}

	// ------------------------------------------------------------------

	@Override
	public long getItemId(int position) {
		// Row ids come from the item's own id, not from its position.
		return this.getItem(position).id;
	}

	// ------------------------------------------------------------------

	private void init(Context context, List<MainDrawerListItem> objects) {
		Resources r = context.getResources();

		// Items sharing an icon id share one entry, and so one Drawable.
		for (MainDrawerListItem listItem : objects) {
			if (listItem.iconResourceId == -1) {
				imageDrawables.put(listItem.iconResourceId, null);
			} else {
				imageDrawables.put(listItem.iconResourceId, r.getDrawable(listItem.iconResourceId));
			}
		}
	}

	// ------------------------------------------------------------------

	static class ViewHolder {
		public final TextView textView;
		public final ImageView imageView;
		public final TextView registrationsLeftTextView;

		// --------------------------------------------------------------

		public ViewHolder(TextView textView, ImageView imageView, TextView registrationsLeftTextView) {
			this.textView = textView;
			this.imageView = imageView;
			this.registrationsLeftTextView = registrationsLeftTextView;
		}
	}
}
