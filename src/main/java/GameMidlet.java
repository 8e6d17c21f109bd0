/*
 * Ties the MIDlet lifecycle to a game canvas. The first startApp shows the canvas from
 * createCanvas, runs its onInit and starts its loop, and later calls resume it. pauseApp pauses
 * the canvas, and destroyApp saves through onDestroy before the MIDlet ends.
 */
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
  protected Display display;
  
  private GameCanvasScreen gameCanvas;
  
  public boolean memoryError;
  
  /**
   * Returns null in this class; the canvas used is whatever an overriding class returns.
   */
  public GameCanvasScreen createCanvas() { return null; }
  
  public GameMidlet()
  {
    memoryError = false;
  }
  
  public final void startApp()
  {
    if (display == null)
    {
      display = Display.getDisplay(this);
      
      gameCanvas = createCanvas();
      
      display.setCurrent(gameCanvas);
      
      
      try
      {
        gameCanvas.onInit();
      
        gameCanvas.startLoop();
      }
      catch(Exception ex)
      {
        // Any exception during setup marks a memory error and exits, so destroyApp shows the
        // memory alert after saving.
        memoryError = true;
        exit();
      }
    }
    else
      gameCanvas.resume();
  }

  public final void pauseApp()
  {
    if (gameCanvas != null)
      gameCanvas.pause();
  }

  public final void destroyApp(boolean flag)
  {
    if (gameCanvas != null)
    {
      try
      {
        gameCanvas.onDestroy();
        
        if(memoryError)
        {
          gameCanvas.showAlert(AlertType.ERROR, "Memory Error", "You must recycle the power on your phone before continuing to play this game.  Please turn the power off, then on, then restart the game.", 5000);
        }
      }
      catch (IOException exception) {}
      
      finally
      {
        gameCanvas = null;
      }
    }
    
    notifyDestroyed();
  }

  public final void exit() { destroyApp(false); }
}
