/*
 * Binds a list of Pingjia reviews to rows showing a star rating, the time added and the text. Row
 * views are recycled through a Holder kept in the view's tag, so findViewById runs only when a row
 * is first inflated. The adapter reads the list it was given directly, so changes to that list
 * appear after notifyDataSetChanged.
 */
package com.sellarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sellarel.activity.R;
import com.sellarel.entity.Pingjia;

import java.util.List;

/**
 * 我的评价adapter
 */
public class PingjiaAdapter extends BaseAdapter {

	private Context context;
	private List<Pingjia> list;

	/**
	 * Caches one row's child views so a recycled row skips the view lookups.
	 */
	static class Holder {
		RatingBar rb_pingfen;
		TextView tv_pingjia_time;
		TextView tv_pingjia_content;
	}

	public PingjiaAdapter(Context context, List<Pingjia> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A null convertView means no recycled row is available, so one is inflated and its holder
		// attached; otherwise the holder is read back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_pingjia, null);
			holder = new Holder();
			holder.rb_pingfen = (RatingBar) convertView.findViewById(R.id.rb_pingfen);
			holder.tv_pingjia_time = (TextView) convertView.findViewById(R.id.tv_pingjia_time);
			holder.tv_pingjia_content = (TextView) convertView.findViewById(R.id.tv_pingjia_content);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Pingjia pingjia = list.get(position);
		// 星级不是数字时显示为0
		float star = 0;
		// Star is stored as text; for example "4.5" gives 4.5, while null or "abc" throws and the
		// rating stays 0.
		try {
			star = Float.parseFloat(pingjia.getStar());
		} catch (Exception e) {
			star = 0;
		}
		holder.rb_pingfen.setRating(star);
		holder.tv_pingjia_time.setText(pingjia.getAddtime());
		holder.tv_pingjia_content.setText(pingjia.getContent());
		return convertView;
	}

}
