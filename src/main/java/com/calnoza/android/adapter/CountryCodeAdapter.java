package com.calnoza.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnoza.android.R;
import com.calnoza.android.content.CountryCode;

import java.util.List;

/**
 * Country list of the registration screen; a tap on a row reports its country to the listener.
 */
public class CountryCodeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<CountryCode> codes;
	private EventListener listener;

	public CountryCodeAdapter(Context context, List<CountryCode> codes) {
		this.codes = codes;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return codes.size();
	}

	@Override
	public CountryCode getItem(int position) {
		return codes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.country_code_row, parent, false);
		}
		((TextView) convertView.findViewById(R.id.country_row_name)).setText(getItem(position).getCountry());
		((TextView) convertView.findViewById(R.id.country_row_code)).setText(getItem(position).getCode());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.click(getItem(position));
			}
		});
		return convertView;
	}

	public interface EventListener {
		void click(CountryCode code);
	}
}
