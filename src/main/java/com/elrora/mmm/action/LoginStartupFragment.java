/*
 * Shows the login startup page: LoginStartupFragment inflates the startup layout and adds no
 * behaviour of its own.
 */
package com.elrora.mmm.action;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrora.mmm.R;

public class LoginStartupFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_page_startup, container, false);
	}
}
