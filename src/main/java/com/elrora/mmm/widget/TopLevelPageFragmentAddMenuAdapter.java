/*
 * Renders add-menu entries as rows with a text label and an icon. The constructor preloads each
 * item's icon drawable into a SparseArray keyed by its drawable resource id, so getView only looks
 * it up. Items sharing an icon id share one entry, and an item added after construction finds no
 * cached icon and shows none.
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

import com.elrora.mmm.R;

import java.util.List;

public class TopLevelPageFragmentAddMenuAdapter extends ArrayAdapter<TopLevelPageFragmentAddMenuItem> {

	private SparseArray<Drawable> imageDrawables = new SparseArray<Drawable>();
	
	public TopLevelPageFragmentAddMenuAdapter(Context context,
			List<TopLevelPageFragmentAddMenuItem> objects) {
		super(context, R.layout.top_level_page_fragment_add_menu_item, objects);
		
		init(context, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		TopLevelPageFragmentAddMenuItem item = getItem(position);
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// New rows get a ViewHolder in their tag; recycled convertViews reuse it, so the tag
			// is set only here.
			view = vi.inflate(R.layout.top_level_page_fragment_add_menu_item, null);
			view.setTag(new ViewHolder(
					(android.widget.TextView) view.findViewById(R.id.top_level_page_fragment_add_menu_item_text),
					(ImageView) view.findViewById(R.id.top_level_page_fragment_add_menu_item_icon)));
		}

		ViewHolder holder = (ViewHolder) view.getTag();
		holder.textView.setText(item.textResourceId);
		holder.imageView.setImageDrawable(imageDrawables.get(item.iconResourceId));
		return view;
	}

	static class ViewHolder {
		/**
		 * Fully qualified because the simple name TextView in this package means the custom
		 * subclass.
		 */
		public final android.widget.TextView textView;
		public final ImageView imageView;
		
		public ViewHolder(android.widget.TextView textView, ImageView imageView) {
			this.textView=textView;
			this.imageView=imageView;
		}
	}

	private void init(Context context, List<TopLevelPageFragmentAddMenuItem> objects) {
		Resources resources = context.getResources();
        for (TopLevelPageFragmentAddMenuItem item : objects) {
            imageDrawables.put(item.iconResourceId, resources.getDrawable(item.iconResourceId));
        }
	}

}
