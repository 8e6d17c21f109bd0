/** This midlet launches the application canvas */
public class RampageMIDlet extends GameMidlet
{
    private GameEngine display;

    /** Creates the main game engine. */
    public final GameCanvasScreen createCanvas()
    {
    	// Keeps a typed reference to the engine that is also returned as the canvas.
    	display = new GameEngine(this,super.display);
    	return display;
    }
}
