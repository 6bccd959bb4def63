import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

//
// Some of the Sound Media-related higher-level functions defined here.
//
public final class SoundManager implements PlayerListener
{
  private static boolean soundEnabled = true;
  private static boolean vibrationEnabled = true;
  public  static void setSoundEnabled( boolean enabled )
  {
    soundEnabled = enabled;
  }
  
  public  static void setVibrationEnabled( boolean enabled )
  {
    vibrationEnabled = enabled;
  }
  
  // Reference to the display object to use for vibration
  private static Display display;
  
  public  static void setDisplay( Display display )
  {
    SoundManager.display = display;
  }
  
  // The currently playing player
  private static Player currentPlayer;
  
  // Sound instance for singleton pattern
  private static SoundManager instance = new SoundManager();
  
  private SoundManager()
  {
    SoundManager.instance = this;
  }
  
  // Unpacks the sound id
  private static int lowWord( int word )
  {
    return word & 0xffff;
  }
  
  private static int highWord( int word )
  {
    // Arithmetic shift; ids with the top bit set give a negative type.
    return word >> 16;
  }
  
  // Internal player storage
  private static Hashtable players;
  
  /**
   * Only creates and caches a player; nothing starts here.
   */
  public  static void play( int soundID )
  {
    // There is no sound for this effect
    if ( soundID == -1 )
      return;
    
    // Media format and type values
    int   format = SoundManager.lowWord(soundID), type = SoundManager.highWord(soundID);
    Player player;
    Integer key  = new Integer( soundID );
    if ( players == null )
      players    = new Hashtable();
    if (( player = (Player)players.get(key)) == null )
      if (( player = SoundManager.createPlayer( type, format )) != null ) {
        // The resource is released once its player exists.
        ResourceLoader.releaseResource(type, format);
        players.put( key, player );
      }
  }
  
  // Content type of the sound type
  private static String mimeType( int soundFormat )
  {
    String   contentType = "";
    switch   ( soundFormat ) {
      case 2:
        contentType = "audio/midi";
        break;
      
      case 9:
        contentType = "audio/mpeg";
        break;
      
      case 10:
        contentType = "audio/x-wav";
        break;
        
      default:
        break;
    }
    return contentType;
  }
  
  private static Player createPlayer( int type, int format )
  {
    // Create player and link listener
    Player player = null;
    try {
      // The high word, not the format, selects the content type; unknown values yield an empty
      // type.
      player = Manager.createPlayer( ResourceLoader.openResource(type, format), SoundManager.mimeType(type));
      player.addPlayerListener( SoundManager.instance );
    }
    catch ( Exception exception ) {
      player   = null;
    }
    return player;
  }
  
  public  static synchronized void playSound( int soundID, int loopCount )
  {
    if ( !soundEnabled ) {
      return;
    }
    
    // Return if the sound is none
    if ( soundID == -1 )
      return;
    
    // Ignore sounds until the previous one is finished
    if (( currentPlayer != null )) {
      return;
    }
    
    // Close previous sound
    SoundManager.stopSound();
    
    // Media format and type values
    Player player = null;
    int format = SoundManager.lowWord( soundID ), type = SoundManager.highWord( soundID );
    Integer key = new Integer( soundID );
    // Reuses a cached player from play when present, otherwise builds a fresh one.
    if (( player = ( SoundManager.players != null )? (Player)players.get(key) : null ) == null )
      player = SoundManager.createPlayer( type, format );
    
    // Start sound
    try {
      if ( player != null ) {
        if ( loopCount != 0 )
          player.setLoopCount( loopCount );
        player.prefetch();
        player.start();
        currentPlayer = player;
      }
    }
    catch ( Exception exception ) {
      currentPlayer = null;
    }
  }
  
  public void playerUpdate( Player player, String event, Object eventData )
  {
    // Any of these ends the current sound so that playSound accepts the next one.
    if (( event == PlayerListener.STOPPED       ) ||
        ( event == PlayerListener.STOPPED_AT_TIME ) ||
        ( event == PlayerListener.END_OF_MEDIA    ) ||
        ( event == PlayerListener.ERROR           ))
    {
      // Forget the current player and release the finished one
      if ( SoundManager.currentPlayer != null )  SoundManager.currentPlayer = null;
      try { player.deallocate(); } catch ( Exception exception ) {}
    }
  }
  
  public static void vibrate (int duration/* miliseconds*/) {
    // No vibration while a sound plays.
    if (vibrationEnabled && (currentPlayer == null)) {
      try {
        display.vibrate(duration);
      } catch (Exception e) {
      }
    }
  }
  
  public  static void stopSound()
  {
    if ( SoundManager.currentPlayer != null ) {
      try {
        // The listener is removed first so that stopping raises no callback.
        currentPlayer.removePlayerListener( SoundManager.instance );
        currentPlayer.stop();
      }
      catch ( Exception exception ) {
      }
      SoundManager.currentPlayer = null;
    }
  }
}
