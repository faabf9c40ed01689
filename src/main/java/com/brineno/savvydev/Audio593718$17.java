package com.brineno.savvydev;

/**
 * Runs once track info arrives. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audio593718$17 implements TrackInfoCallback
{
  final Audio593718 this$0;
  final AudioItem val$item;
  
  Audio593718$17(Audio593718 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    
    Audio593718.access$5300(this$0);
    
    this$0.trackTitle = val$item.title;
    // A null info clears artist, album and genre, so values from an earlier track never show.
    if (info != null)
    {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackGenre = info.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackFileName = val$item.fileName;
    
    Audio593718.access$5100(this$0);
    
    // Set only after every track field is written.
    this$0.trackInfoLoaded = true;
    
    Audio593718.access$5500(this$0);
    
    this$0.showDialog(2);
  }
}
