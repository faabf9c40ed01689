package com.brineno.savvydev;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 without opening dialog 2.
 */
final class Audio593718$19 implements Runnable
{
  final Audio593718 this$0;
  
  Audio593718$19(Audio593718 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
