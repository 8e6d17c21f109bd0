/**
 * Creates the shared MusicPlayer as SoundManager.instance and registers five sounds with it.
 * playSound runs this setup on its first call and treats a loop count of 0 or less as 10000.
 */
public final class SoundEffects
{
  
  private static boolean bInited = false;
  
  // initialization
  public static final void initSounds()
  {
    SoundManager.instance = new MusicPlayer();
    
    SoundManager.instance.load(4, "Explosion", 1, 10000);
    SoundManager.instance.load(3, "Explosion", 1, 10000);
    SoundManager.instance.load(2, "Explosion", 1, 10000);
    SoundManager.instance.load(0, "South_Park_Theme", 1, 21000);
    SoundManager.instance.load(1, "New_High_Score", 1, 10000);
    
    bInited = true;
  }
  
  // play
  public static final void playSound(int soundIndex, int loopCount)
  {
    if (true == bInited)
    {
      try
      {
        // Once setup has run, an exception from play is dropped here.
        SoundManager.instance.play(soundIndex, (0 < loopCount) ? loopCount : 10000, 255);
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      initSounds();
      SoundManager.instance.play(soundIndex, (0 < loopCount) ? loopCount : 10000, 255);
    }
  }
  
}
