/*
 * Adapts a list of VoiceItem to voice_item rows and plays a row's file with a single MediaPlayer.
 * getView sets gravity, colour and click listener on every bind, so a recycled row keeps nothing
 * from an earlier item. play frees any earlier player first, so only one voice sounds at a time,
 * and release is public for the owner to free the last one. removeItem only changes the list; the
 * view shows it after notifyDataSetChanged.
 */
package com.fw.nmsh.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.nmsh.R;
import com.fw.nmsh.model.VoiceItem;

import java.io.IOException;
import java.util.List;

/**
 * Rows of the voice list: time and length, outgoing voices on the right in green, incoming on the
 * left in grey. A tap on the length plays the voice; the rest of the row is left to the list's
 * long click.
 */
public class VoiceListAdapter extends BaseAdapter {

	private final Context context;
	private final List<VoiceItem> list;
	private MediaPlayer player;

	public VoiceListAdapter(Context context, List<VoiceItem> list) {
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
		// Positions serve as ids, so the ids after a removed row shift down by one.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is given; attachToRoot false leaves adding
		// the row to the ListView.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.voice_item, parent, false);
		final VoiceItem item = list.get(position);
		TextView time = (TextView) convertView.findViewById(R.id.voice_time);
		TextView length = (TextView) convertView.findViewById(R.id.voice_length);
		time.setText(item.getCreateTime());
		length.setText(item.getLength());
		((LinearLayout) convertView).setGravity(item.isOutgoing() ? Gravity.END : Gravity.START);
		length.setBackgroundColor(item.isOutgoing() ? 0xFFA5E27A : 0xFFE0E0E0);
		// A new listener on each bind captures this row's item, so a recycled row plays its
		// current voice.
		length.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play(item.getPath());
			}
		});
		return convertView;
	}

	private void play(String path) {
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			release();
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public void removeItem(int position) {
		list.remove(position);
	}
}
