/*
 * Shows the given strings in a white list inside a dialog; tapping a row stores that string and
 * dismisses the dialog, after which getType returns it.
 */
package com.sellarel.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * 车型选择对话框，点选的车型由getType()取得
 */
public class PriorityDlg extends Dialog {

	/**
	 * Stays null until a row is tapped, so a dialog closed any other way leaves getType returning
	 * null.
	 */
	private String type;

	public PriorityDlg(Context context, int theme, final List<String> list) {
		super(context, theme);
		ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setTextColor(Color.BLACK);
				return tv;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The stored value is the list element itself, so the caller gets back exactly the
				// string it passed in.
				type = list.get(position);
				dismiss();
			}
		});
		setContentView(listView);
	}

	public String getType() {
		return type;
	}

}
