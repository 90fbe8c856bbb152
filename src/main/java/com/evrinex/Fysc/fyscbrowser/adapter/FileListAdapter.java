/*
 * Extends SimpleAdapter to hide empty text fields and to show a check box on each row only while
 * file edit mode is on. In edit mode, each check box carries its row position as its tag and shows
 * the "Checked" value from that row's map. Changes are reported to the UpdateButton given through
 * SetUpdateButton.
 */
package com.evrinex.Fysc.fyscbrowser.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evrinex.Fysc.R;
import com.evrinex.Fysc.fyscbrowser.FyscBrowserPanel;

import java.util.List;
import java.util.Map;

public class FileListAdapter extends SimpleAdapter {
	private static final String CheckedKey = "Checked";
	private boolean mInFileEditMode = false;
	private FyscBrowserPanel.UpdateButton mButtonWrap = null;

	public FileListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public void setInFileEditMode(boolean inFileEditMode) {
		this.mInFileEditMode = inFileEditMode;
	}
	
	public void SetUpdateButton(FyscBrowserPanel.UpdateButton buttonWrap) {
		this.mButtonWrap = buttonWrap;
	}
	
	@Override
	public void setViewText(TextView v, String text) {
		if (text == null || text.equals("")) {
			v.setVisibility(View.GONE);
		} else {
			v.setText(text);
			v.setSingleLine(true);
			// recycled rows may have been hidden before
			v.setVisibility(View.VISIBLE);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Row layouts without the check box are returned unchanged.
		CheckBox cb = (CheckBox) view.findViewById(R.id.checkboxFysc);
		if (cb != null) {
			if (mInFileEditMode) {
				// The listener is set before setChecked below. Restoring the stored state on a
				// recycled view therefore also notifies the UpdateButton.
				cb.setOnCheckedChangeListener(checkedChangeListener);
				cb.setVisibility(View.VISIBLE);
				cb.setTag(Integer.valueOf(position));
				// The row map is expected to hold a Boolean under "Checked" whenever edit mode is
				// on.
				Object mapObject = getItem((Integer)cb.getTag());
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)mapObject;
				if(map != null) {
					cb.setVisibility(View.VISIBLE);
					cb.setChecked((Boolean)(map.get(CheckedKey)));
				}
			} else {
				cb.setVisibility(View.GONE);
			}
		}
		return view;
	}

	public final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// SetUpdateButton must have been called before edit mode is turned on.
			mButtonWrap.UpdateDeleteButton(buttonView, isChecked);
		}
	};
}
