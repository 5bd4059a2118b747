package com.solvelin.appsupport.components.menu.listener;

import android.widget.SeekBar;

/** SeekBar listener that reports only the progress, whether changed by the user or by code */
public abstract class OnProgressChangedListener implements SeekBar.OnSeekBarChangeListener
{
	public abstract void onChanged(int progress);

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		onChanged(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
}
