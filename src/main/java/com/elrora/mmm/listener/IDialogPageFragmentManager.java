/*
 * For each diagram page type, sets the top, middle and bottom subtexts, reports how many fragments
 * there are and creates the fragment at a position.
 */
package com.elrora.mmm.listener;

import android.app.Fragment;

import com.elrora.mmm.action.DiagramPage;

public interface IDialogPageFragmentManager {
    void setSubTextTop(DiagramPage.Type type, String s);

    void setSubTextBottom(DiagramPage.Type type, String s);

    void setSubTextMiddle(DiagramPage.Type type, String s);

    Fragment createFragment(int position, DiagramPage.Type type);

    int getNumFragments(DiagramPage.Type type);
}
