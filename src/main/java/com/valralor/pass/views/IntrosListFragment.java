package com.valralor.pass.views;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valralor.pass.helpers.IntrosListArrayAdapter;
import com.valralor.pass.models.Intro;
import com.valralor.passengine.emtpasslite.R;

/**
 * Lists the intros from the content database, one audio player a row. load() reads them again.
 */
public class IntrosListFragment extends ListFragment {

	private IntrosListArrayAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_intros_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is set before it is filled, so the dialog that filling raises finds it.
		adapter = new IntrosListArrayAdapter(getActivity());
		setListAdapter(adapter);
		load();
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.beforeFinishActivity();
		}
		super.onDestroy();
	}

	public void load() {
		adapter.setIntros(Intro.introsInDB());
	}

	public IntrosListArrayAdapter getAdapter() {
		return adapter;
	}
}
