import java.io.DataInputStream;
import java.io.IOException;

/**
 * Shows a sprite that exists only between activation and deactivation, so paint does nothing while
 * inactive.
 */
public final class AnimatedWidget extends Widget {

  private Sprite sprite;
  private int colorPack;
  private int colorEntry;
  private int mapPack;
  private int mapEntry;
  private int aniPack;
  private int aniEntry;
  private int mode;
  private int subFrame;
  private int startTime;

  public AnimatedWidget(GameCanvasScreen canvas) {
    super(canvas);
    mode = -1;
    typeId = 2;
  }

  @Override
  public final void paint(Painter painter) {
    if (sprite != null) {
      painter.translate(bounds.left, bounds.top);
      sprite.draw(painter);
      painter.translate(-bounds.left, -bounds.top);
    }
  }

  @Override
  protected final void readData(DataInputStream stream) throws IOException {
    // read struct
    colorPack = stream.readShort();
    colorEntry = stream.readShort();
    mapPack = stream.readShort();
    mapEntry = stream.readShort();
    aniPack = stream.readShort();
    aniEntry = stream.readShort();
    // Mode and sub-frame are single bytes. The two trailing values are read only to keep the
    // stream aligned.
    mode = stream.readByte();
    subFrame = stream.readByte();
    stream.readByte();
    stream.readBoolean();
    // default to start time 0
    startTime = 0;
  }

  /**
   * The sprite is offset by the negative of its frame bounds, so the frame's top-left lands at the
   * widget origin. The widget is then sized to the frame, which relayouts it.
   */
  @Override
  protected final void onActivate() throws IOException {
    // create sprite
    sprite = game.createSprite(colorPack, colorEntry, mapPack, mapEntry, aniPack, aniEntry);
    // set mode
    sprite.setFrame(mode, startTime);
    // set time
    sprite.setTime(startTime);
    // set sub-frame
    sprite.setSubFrame(subFrame);
    // get frame bounds
    Rect frameBounds = sprite.getFrameBounds();
    // set position
    sprite.setPosition(-frameBounds.left, -frameBounds.top);
    // set size
    setSize(sprite.getFrameWidth(), sprite.getFrameHeight());
  }

  @Override
  protected final void onDeactivate() throws IOException {
    sprite = null;
  }
}
