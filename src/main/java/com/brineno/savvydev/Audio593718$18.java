package com.brineno.savvydev;

/**
 * Fallback that keeps only the item's title and file name. It leaves the same fields as a null
 * info in the callback does.
 */
final class Audio593718$18 implements Runnable
{
  final Audio593718 this$0;
  final AudioItem val$item;
  
  Audio593718$18(Audio593718 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    
    Audio593718.access$5300(this$0);
    Audio593718.access$5500(this$0);
    
    this$0.trackTitle = val$item.title;
    
    // Emptied so no earlier track's values remain.
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackFileName = val$item.fileName;
    
    Audio593718.access$5100(this$0);
    
    this$0.trackInfoLoaded = true;
    
    this$0.showDialog(2);
  }
}
