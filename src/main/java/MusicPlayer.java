/*
 * Plays sounds through MMAPI players, kept one per sound index and created on first use from a
 * resource named after the sound. startPlayback stops and deallocates every player before starting
 * one, so at most one sound plays at a time. Pausing goes through the same release call, and
 * resuming goes through the same start call. Players are never removed from the array, so a
 * stopped player is prefetched and reused on its next start.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer extends SoundManager
{
  private Player[] players = new Player[ MAX_SOUNDS ];
    
  /**
   * Tries .mid, then .mp3, then .amr. Any exception, including a missing resource, leaves the slot
   * null and moves on to the next format. If all three fail, the slot stays null.
   */
  protected final void loadPlayer(int idx)
  {
    if (players[ idx ] == null)
    {
      try
      {
        InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(names[ idx ]).append(".mid").toString());
        
        players[ idx ] = Manager.createPlayer(stream, "audio/midi");
      }
      catch (Exception exception) {}
      
      if (players[ idx ] == null)
      {
        try
        {
          InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(names[ idx ]).append(".mp3").toString());
          
          players[ idx ] = Manager.createPlayer(stream, "audio/mp3");
        }
        catch (Exception exception) {}
        
        if (players[ idx ] == null)
        {
          try
          {
            InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(names[ idx ]).append(".amr").toString());
            
            System.out.println(new StringBuffer().append("Before prefetch1 /").append(names[ idx ]).append(".mp3").toString());
            
            players[ idx ] = Manager.createPlayer(stream, "audio/amr");
          }
          catch (Exception exception)
          {
          }
        }
      }
    }
  }
  
  protected final void startPlayback(int idx)
  {
    try
    {
      System.out.println("before stop all");
      for (int jdx = 0; jdx < players.length; jdx++)
        releasePlayback(jdx);
      System.out.println("stop all");
      
      loadPlayer(idx);
      System.out.println("prepare");
      
      players[ idx ].prefetch();
      System.out.println("prefetch");
      
      int count = 0;
      
      // Start is tried up to ten times, and the first success returns. If loading or prefetch
      // failed, the outer catch ends the call silently.
      while (count < 10)
      {
        try
        {
          System.out.println("start");
          
          if (idx == 1)
          {
            // Sound 1 plays once, starting 10000 microseconds into the media.
            players[ 1 ].setLoopCount(1);
            players[ 1 ].setMediaTime(10000L);
          }
          
          players[ idx ].start();
          
          Thread.yield();
          
          return;
        }
        catch (Exception exception)
        {
          count++;
        }
      }
    }
    catch (Exception exception) {}
  }
    
  protected final void pausePlayback(int idx)
  {
    releasePlayback(idx);
  }
    
  /**
   * Only idx is played, ms is ignored, and the result is always 0.
   */
  protected final int resumePlayback(int idx, int ms)
  {
    try
    {
      startPlayback(idx);
    }
    catch (Exception exception1) {}
    
    return 0;
  }
  
  protected final void releasePlayback(int idx)
  {
    try
    {
      if (players[ idx ] != null)
      {
        players[ idx ].stop();
        System.out.println("stop");
        
        players[ idx ].deallocate();
        System.out.println("deallocate");
        
        System.out.println("null");
      }
    }
    catch (Exception exception) {}
  }
}
