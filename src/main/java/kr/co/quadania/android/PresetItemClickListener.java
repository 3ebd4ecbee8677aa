/*
 * Handles a tap on a preset list item. It plays a brief fade on the item, shows a toast with the
 * preset, and sends a go-to command for the number in the item's tag.
 */
package kr.co.quadania.android;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

public class PresetItemClickListener implements AdapterView.OnItemClickListener
{
	final DvrLiveView liveView;

	public PresetItemClickListener(DvrLiveView liveView)
	{
		this.liveView = liveView;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		Context context = v.getContext();

		Animation fade = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
		// A 10 ms fade acts as a nearly instant tap feedback rather than a visible transition.
		fade.setDuration(10);
		v.startAnimation(fade);

		// The row view must be a TextView whose tag holds a decimal integer. Otherwise the cast or
		// parseInt below throws.
		String id_str = ((TextView) v).getTag().toString();
		Toast.makeText(context, liveView.getString(R.string.str_dvrliveview_preset_goto) + id_str, Toast.LENGTH_SHORT).show();

		// The preset number is stored in presetNumber before it is sent.
		liveView.liveView.presetNumber = Integer.parseInt(id_str);
		// 26: go to the selected preset
		liveView.liveView.sendPreset(26, 0, liveView.liveView.presetNumber);
	}
}
