import java.io.IOException;

public final class GameScreen extends Panel
{
    /** Display instance */
    protected GameEngine engine;

    /** Panel notified of the chosen option */
    protected Panel owner;

    /** Body of the screen */
    protected Panel body;
    /** First field */
    protected LabelItem firstField;
    /** Second field */
    protected LabelItem secondField;
    /** Option menu */
    protected ScrollMenu menu;
    /** Time when we can technically select an option*/
    protected int readyTime;
    
    public GameScreen(GameEngine canvas)
    {
    	super(canvas,0);
    	engine = canvas;
    	owner = null;
    	index = 1002;
    }

    static final GameScreen create(Panel panel,int text1,int text2,int option1,int option2) throws IOException
    {
    	GameEngine engine = (GameEngine)panel.getGame();
    	// Blocks the caller and pumps engine updates until hasCurrentScreen turns false; the first
    	// widget is then taken as the new screen.
    	engine.requestScreen(1002,false);
    	while (true)
    	{
    		engine.onUpdate(2);
    		if (!engine.hasCurrentScreen()) break;
    	}

    	GameScreen screen = (GameScreen)engine.getFirstWidget();
    	screen.owner = panel;

    	// Passing -1 for any id leaves that menu item or field with the text it was loaded with.
    	if (option1 != -1)
    	{
    		ScrollMenu menu = (ScrollMenu)screen.findChild(948629543);
    		menu.setItemText(engine.readString(option1),0);
    	}
    	
    	if (option2 != -1)
    	{
    		ScrollMenu menu = (ScrollMenu)screen.findChild(948629543);
    		menu.setItemText(engine.readString(option2),1);
    	}

    	if (text1 != -1) screen.firstField.setText(engine.readString(text1),true);
    	if (text2 != -1) screen.secondField.setText(engine.readString(text2),true);
    	
    	// Activated and laid out only after the texts are set, so layoutBody sees their sizes.
    	screen.body.activate();
    	screen.layoutBody();
    	screen.repaint();

        return screen;
    }

    /** When activating this screen, initialize the screen fields and such */
    protected final void onActivate() throws IOException
    {
    	super.onActivate();
    	
    	this.body = (Panel)findChild(1068863110);
    	this.firstField = (LabelItem)body.findChild(1469927595);
	    this.secondField = (LabelItem)body.findChild(-829161199);
	    this.menu = (ScrollMenu)body.findChild(948629543);
	    
	    // Keys are ignored for 150 ms after activation.
	    this.readyTime = engine.getElapsedMillis() + 150;
    }

    /** Passes the tick to the engine for the option menu. */
    public final void onTick(int time)
    {
        engine.drawItem(menu,time);
    }

	/**
	 * Handles a key: left/right move the selection, confirm sends the
	 * selected option to the owner, back declines.
	 *
	 * @return always <code>true</code>
	 */
	public final boolean onKeyDown(int x,int key) throws IOException
	{
		if (engine.getElapsedMillis() > readyTime)
		{
			switch (key)
			{
				case 16384:
					menu.selectPrevious();
					break;

				case 32768:
					menu.selectNext();
					break;

				case 65536:
				case 2097152:
					// Item 0 reports 7000 and any other item 7001; back reports 7002. The overlay
					// is set after the owner has been told.
					if (menu.getSelected() == 0)
						owner.onDialogAnswer(7000,0,this);
					else
						owner.onDialogAnswer(7001,0,this);
					engine.setOverlay(this);
					break;

				case 4194304:
					owner.onDialogAnswer(7002,0,this);
					engine.setOverlay(this);
					break;
			}
		}
		return true;
	}

    /** Enlarges the body and centers its inner panel within it. */
    protected final void layoutBody()
    {
        // Adds 14 pixels to each dimension; once the inner panel is centred, >> 1 splits the spare
        // room equally between the two sides.
        body.setSize(body.getWidth() + 14,body.getHeight() + 14);

        //	Center the inner panel in the body
        Panel panel = (Panel)body.findChild(-1159027257);
        panel.setPosition((body.getWidth() - panel.getWidth()) >> 1,(body.getHeight() - panel.getHeight()) >> 1);
    }
}
