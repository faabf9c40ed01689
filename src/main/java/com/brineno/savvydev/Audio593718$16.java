package com.brineno.savvydev;

/**
 * Request callback for one item. The result is passed to the activity together with that item.
 */
final class Audio593718$16 implements InfoRequest.Callback
{
  final Audio593718 this$0;
  final AudioItem val$item;
  
  Audio593718$16(Audio593718 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onResult(InfoResult result)
  {
    Audio593718.access$3300(this$0, val$item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message. Other codes leave errorMessage unchanged.
    if ((code == -3) || (code == -1)) {
      this$0.errorMessage = message;
    }
  }
}
