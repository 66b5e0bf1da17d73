/*
 * Fragment for one info slide. The page number set at creation selects a header string, a body
 * string and an image, and these are placed into the inflated layout. create stores the number in
 * the arguments bundle and onCreate reads it back. onCreateView then uses the three lookups, which
 * share the same mapping from page number to slide.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrora.mmm.R;

public class InfoSlidePageFragment extends Fragment {

    /**
     * Key of the page number in the fragment arguments; create and onCreate must use the same key.
     */
    private final static String PAGE_NUMBER_KEY = "com.elrora.mmm.action.InfoSlidePageFragment.PAGE_NUMBER_KEY";

    private int pageNr;

    /**
     * Returns the page number read in onCreate; it stays 0 until onCreate has run.
     */
    public int getPageNr() {
        return pageNr;
    }

    /**
     * The number is passed through setArguments rather than a constructor, so onCreate can read it
     * back, including when the framework recreates the fragment from its saved arguments.
     */
    public static InfoSlidePageFragment create(int pageNr){
        InfoSlidePageFragment fragment = new InfoSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_NUMBER_KEY, pageNr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null for a fragment not made by create, so this expects create to have
        // been used.
        pageNr = getArguments().getInt(PAGE_NUMBER_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // onCreate has already set pageNr by the time this runs, so the three lookups see the
        // right slide.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_info_slide_page, container, false);
        ((TextView) rootView.findViewById(R.id.info_slide_header)).setText(getHeaderTextResourceId());
        ((TextView) rootView.findViewById(R.id.info_slide_text)).setText(getContentTextResourceId());
        ((ImageView) rootView.findViewById(R.id.info_slide_image)).setImageResource(getImageResourceId());
        return rootView;
    }

    private int getHeaderTextResourceId(){
        final int headerTextResId;
        // Page numbers are zero-based positions while the resources are one-based. Position 0
        // falls to the default and gets is_header_1, position 4 gets is_header_5, and any value
        // outside 1 to 9 also gets the first header.
        switch(this.pageNr){
            case 1:
                headerTextResId = R.string.is_header_2;
                break;
            case 2:
                headerTextResId = R.string.is_header_3;
                break;
            case 3:
                headerTextResId = R.string.is_header_4;
                break;
            case 4:
                headerTextResId = R.string.is_header_5;
                break;
            case 5:
                headerTextResId = R.string.is_header_6;
                break;
            case 6:
                headerTextResId = R.string.is_header_7;
                break;
            case 7:
                headerTextResId = R.string.is_header_8;
                break;
            case 8:
                headerTextResId = R.string.is_header_9;
                break;
            case 9:
                headerTextResId = R.string.is_header_10;
                break;
            default:
                headerTextResId = R.string.is_header_1;
                break;
        }
        return headerTextResId;
    }

    private int getContentTextResourceId(){
        final int contentTextResId;
        // Same mapping as the header lookup, e.g. position 9 gives is_text_10. The cases must stay
        // in line with it, or a slide's text and header will not match.
        switch(this.pageNr){
            case 1:
                contentTextResId = R.string.is_text_2;
                break;
            case 2:
                contentTextResId = R.string.is_text_3;
                break;
            case 3:
                contentTextResId = R.string.is_text_4;
                break;
            case 4:
                contentTextResId = R.string.is_text_5;
                break;
            case 5:
                contentTextResId = R.string.is_text_6;
                break;
            case 6:
                contentTextResId = R.string.is_text_7;
                break;
            case 7:
                contentTextResId = R.string.is_text_8;
                break;
            case 8:
                contentTextResId = R.string.is_text_9;
                break;
            case 9:
                contentTextResId = R.string.is_text_10;
                break;
            default:
                contentTextResId = R.string.is_text_1;
                break;
        }
        return contentTextResId;
    }

    private int getImageResourceId(){
        final int imageResId;

        // Same mapping again for the picture, e.g. position 2 shows info_slide_3, while position 0
        // and unknown numbers show info_slide_1.
        switch(this.pageNr){
            case 1:
                imageResId = R.drawable.info_slide_2;
                break;
            case 2:
                imageResId = R.drawable.info_slide_3;
                break;
            case 3:
                imageResId = R.drawable.info_slide_4;
                break;
            case 4:
                imageResId = R.drawable.info_slide_5;
                break;
            case 5:
                imageResId = R.drawable.info_slide_6;
                break;
            case 6:
                imageResId = R.drawable.info_slide_7;
                break;
            case 7:
                imageResId = R.drawable.info_slide_8;
                break;
            case 8:
                imageResId = R.drawable.info_slide_9;
                break;
            case 9:
                imageResId = R.drawable.info_slide_10;
                break;
            default:
                imageResId = R.drawable.info_slide_1;
                break;
        }

        return imageResId;
    }

}
