/*
 * Builds and drives every menu screen of the game: splash, intro sequence, main menu, options,
 * help, reset, exit, pause, restart, world and item selection, and a demo page, held in static
 * fields and mostly created by loadResources when the intro page is entered. Each frame, navigate
 * passes the elapsed time and a key to the current page, which returns the page to show next.
 * Pages normally switch through a transition page from createTransition, which calls onLeave on
 * the old page and onEnter on the new one, either at once or, for style 1, on a background thread.
 * onEnter and onLeave load and release each page's images and texts in matched pairs, and
 * transitionPending holds navigation on the transition until that thread finishes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPage extends Widget implements Runnable {

  /**
   * Font for menu titles and lists; it is set to GameCanvas.font in the intro page's onEnter,
   * before loadResources runs, because every page built there reads it.
   */
  public static Object			menuFont;

  /**
   * Two command ids, 32 and 33, filled in when the intro page is entered; onCommand treats 32 as
   * confirm and 33 as back on every yes/no page that lists them.
   */
  public static int[]			okBackCommands;

  /**
   * Six sevenths of the screen width and of the HUD height, set in loadResources; for example, a
   * 240-pixel-wide screen gives 6 * 240 / 7 = 205.
   */
  public static int				scaledWidth;
  public static int				scaledHeight;

  /**
   * Footer row painted along the bottom of a style-1 transition; it is built once by createSplash,
   * so createSplash must run before such a transition paints.
   */
  public static Widget			splashFooter;

  /**
   * Set when a style-1 transition starts and cleared by run after the target page's onEnter
   * returns; while it is set, navigate sleeps 200 ms per call and pickTransitionTarget keeps
   * returning the transition page.
   */
  private static boolean		transitionPending;

  /**
   * Soft key command ids; the constructor swaps them when GameMidlet.placementFlag is set.
   */
  public int					leftSoftKey;
  public int					rightSoftKey;
  public MenuPage				pausePage;
  public boolean				active;
  public boolean				visible;
  /**
   * Transition page that led here, stored only when createTransition was called with remember;
   * back commands call cancelTransition on it to run that transition in reverse.
   */
  public MenuPage				backTarget;
  /**
   * While positive, navigate calls activate and counts this down instead of handling the key;
   * startTransition sets it to 1 so the transition is activated on the next frame.
   */
  public int					delayFrames;
  public Component				body;
  /**
   * Optional panel drawn over the page; when its alignment is 0, navigate treats it as modal and
   * gives the page itself no input.
   */
  public Widget					overlay;

  public static MenuPage		introPage;

  public static MenuPage		mainMenu;

  public static int[]			mainMenuItems;
  /**
   * Selected main menu entry; it wraps at both ends, unlike the list's own highlight.
   */
  public static int				mainMenuIndex;

  public static Widget			mainMenuList;

  public static Image			mainMenuBackground;

  public static SegmentCursor	mainMenuTicker;

  /**
   * Sparks drawn behind the main menu; onAnimate adds them and onCommand advances them each frame.
   */
  public static Vector			particles;

  public static MenuPage		optionsPage;

  public static Widget			soundList;

  public static MenuPage		infoPage;

  public static MenuPage		helpMenu;

  public static MenuPage		helpPage1;

  public static MenuPage		helpPage2;

  public static MenuPage		helpPage3;

  public static MenuPage		resetPage;

  public static Widget			resetStatus;

  public static MenuPage		exitPage;

  public static MenuPage		restartPage;

  public static MenuPage		worldSelectPage;

  public static Widget			worldScoreLabel;

  public static Widget			worldList;

  public static int[]			worldItems;

  public static String[]		worldScores;

  public static Image[]			worldImages;

  public static MenuPage		lockedPage;

  public static GameScreen		gameScreen;

  public static MenuPage		pauseMenu;

  public static MenuPage		demoPage;

  public static Image			demoImage = null;

  /**
   * Each sequence is the list of digit values read from a string table entry; the character minus
   * 48 turns the text digits into values 0 to 9.
   */
  public static byte[][]		cheatSequences;

  /**
   * Number of digits of each sequence matched so far; a wrong digit sets it back to 0.
   */
  public static byte[]			cheatProgress;

  public static MenuPage		itemSelectPage;

  public static Image[][]		itemAnimations;

  /**
   * One flag per item; onCommand lets at most three be true at once.
   */
  public static boolean[]		itemSelected;

  public static String[]		itemNames;

  public static String[]		itemDescriptions;

  /**
   * Number of item grid columns, which is the grid width divided by the 48-pixel cell size;
   * drawCell and onCommand use it to turn a cell position into an item index as row * gridColumns
   * + column.
   */
  public static int				gridColumns;

  public static Widget			itemNameLabel;

  public static Widget			itemDescriptionLabel;

  public static Widget			itemGrid;

  public static MenuPage		confirmItemsPage;

  private static Image			frameImage;





  /**
   * Builds the first page shown: a full-screen logo image with a footer row that is reused by
   * style-1 transitions. The page has kind 1, and its delayFrames of 10 makes navigate call
   * activate for the first ten frames.
   */
  public static MenuPage createSplash( ) {
    Widget footer = Widget.ofTitle( GameCanvas.font, GameCanvas.screenWidth );
    Vector vector;
    (vector = new Vector( )).addElement( footer );
    Widget.distribute( vector, true, 6, GameCanvas.screenWidth );
    splashFooter = Widget.row( vector, GameCanvas.screenWidth );
    splashFooter.background = 0;
    MenuPage page = null;
    try {
      Image image = Image.createImage( "/2.png" );
      Widget logo = Widget.ofImage( image, GameCanvas.screenWidth, GameCanvas.screenHeight );
      page = new MenuPage( logo, -1, -1 );
    } catch( Exception exception ) {
    }
    page.kind = 1;
    page.background = 0;
    page.delayFrames = 10;
    return page;
  }





  /**
   * Runs one frame for this page and returns the page to show next. The pending-transition sleep
   * comes first, so loading on the other thread gets time. A positive delayFrames consumes the
   * frame through activate. An overlay gets the key before the page, and a modal overlay stops it
   * there. Keys 5, 7 and 8 are all turned into 32768, so the widgets see one value for all three.
   */
  public final MenuPage navigate( int elapsed, int key ) {
    if( transitionPending ) {
      try {
        Thread.sleep( 200L );
      } catch( InterruptedException interruptedexception ) {
      }
    }
    if( key == 5 || key == 7 || key == 8 ) {
      key = 32768;
    }
    if( delayFrames > 0 ) {
      MenuPage next = activate( );
      delayFrames--;
      return next;
    }
    if( overlay != null ) {
      MenuPage child;
      if( (child = getChild( key )) != null ) {
        return child;
      }
      boolean modal = overlay.alignment == 0;
      MenuPage handled;
      if( (handled = (MenuPage)overlay.resolve( elapsed, key )) != null ) {
        return handled;
      }
      if( modal ) {
        return this;
      }
    }
    return (MenuPage)resolve( elapsed, key );
  }





  /**
   * Paints the page. The low byte of kind chooses the layout, and the bits above it hold the
   * transition style; for example, kind 3 | 1 << 8 = 259 paints a style-1 transition row. All
   * other kinds paint the background image, the body, the debug title and then the overlay.
   */
  public final void paintMarquee( Graphics graphics ) {
    int type = kind & 0xff;
    int style = kind >>> 8;
    paintBackground( graphics );
    switch( type ) {
      case 3:
        paintRow( graphics, style );
        return;

      default:
        paintText( graphics );
        if( body != null ) {
          if( this == resetPage ) {
            graphics.translate( 0, 0 );
          }
          body.paint( graphics );
          if( this == resetPage ) {
            graphics.translate( 0, 0 );
          }
        }
        paintTitle( graphics );
        if( overlay != null ) {
          int state = overlay.phase;
          SegmentCursor cursor = overlay.animator;
          switch( state ) {
            case 0:
              return;

            case 1:
            case 2: {
              // The overlay slides from above the screen to its centred spot as the cursor runs.
              // For a 320-pixel page and a 100-pixel overlay: half = 110 + 100 = 210 and span =
              // 420. An offset of 0 gives y = -310, off-screen. Half way, an offset of 210 gives y
              // = -100, just above the top. At the end, an offset of 420 gives y = 110, which is
              // centred.
              int x = (width - overlay.width) / 2;
              int half = (height - overlay.height) / 2 + overlay.height;
              int span = 2 * half;
              int offset = cursor != null ? cursor.segmentOffset * span / cursor.segmentLength : span;
              int y = offset - overlay.height - half;
              graphics.translate( x, y );
              overlay.paint( graphics );
              graphics.translate( -x, -y );
              break;
            }

            default:
              break;
          }
        }
        return;
    }
  }





  /**
   * Creates a full-screen page around body with the given soft key commands, where -1 means none.
   */
  public MenuPage( Component body, int left, int right ) {
    super( GameCanvas.screenWidth, GameCanvas.screenHeight );
    this.body = body;
    if( GameMidlet.placementFlag ) {
      int swap = left;
      left = right;
      right = swap;
    }
    leftSoftKey = left;
    rightSoftKey = right;
    // A page starts as its own pausePage; the game screen later gets the pause menu here
    // instead.
    pausePage = this;
  }





  /**
   * Decides the page to return for one frame once the widget layer has produced an optional event,
   * which is returned unchanged if present. The body gets the key first, except while the reset
   * countdown runs. Type 1 builds the intro page and moves to it. Type 2 stays. Type 3 lets a
   * transition choose its end. Any other type goes to onCommand with the body's result as the
   * event.
   */
  public final Object resolveWith( int type, int arg, int elapsed, int key, Object event ) {
    if( event != null ) {
      return event;
    }
    Object resolved = null;
    if( body != null && !isGameRunning( ) ) {
      resolved = body.resolve( elapsed, key );
    }
    MenuPage next;
    switch( type ) {
      case 1: {
        MenuPage intro;
        (intro = new MenuPage( body, -1, -1 )).kind = 2;
        intro.background = 0;
        // Three intro segments of 2000 ms each, cut to 1 ms when GameMidlet.bypassIntro is set, so
        // the intro finishes almost at once.
        int[] durations = { GameMidlet.bypassIntro ? 1 : 2000, GameMidlet.bypassIntro ? 1 : 2000, GameMidlet.bypassIntro ? 1 : 2000 };
        SegmentCursor cursor;
        (cursor = new SegmentCursor( intro, durations, false )).start( 1 );
        intro.animator = cursor;
        introPage = intro;
        next = createTransition( this, introPage, 1, false, null );
        break;
      }

      case 2:
        next = this;
        break;

      case 3:
        next = pickTransitionTarget( arg );
        break;

      default:
        next = onCommand( elapsed, key, resolved );
        break;
    }
    return next;
  }





  /**
   * Builds a transition page from one page to another. It stores from in content and to in items,
   * packs the style above the low byte of kind, and starts phase 1, which means forward. With
   * remember, the target's backTarget points at this transition, so a later back command can
   * reverse it.
   */
  public static MenuPage createTransition( MenuPage from, MenuPage to, int style, boolean remember, Object data ) {
    MenuPage transition;
    (transition = new MenuPage( null, -1, -1 )).kind = 3 | style << 8;
    transition.content = from;
    transition.items = to;
    transition.phase = 1;
    transition.startTransition( from, to, style, data );
    if( remember ) {
      to.backTarget = transition;
    }
    return transition;
  }





  /**
   * Leaves the old page at once. For style 1, entering the new page is deferred: data is kept in
   * altItems for run, and the loading progress counter is reset to 0. For other styles the new
   * page is entered at once.
   */
  private void startTransition( MenuPage from, MenuPage to, int style, Object data ) {
    from.onLeave( to );
    if( style == 1 ) {
      // the target page is entered later on a separate thread (see run)
      altItems = data;
      transitionPending = true;
      GameCanvas.loadIndex = 0;
    } else {
      to.onEnter( data, from );
    }
    delayFrames = 1;
  }





  /**
   * Reverses this transition. Phase -1 tells handle, run and pickTransitionTarget to treat content
   * as the target. Then items is left and content is entered with the same style, with no data
   * passed.
   */
  private MenuPage cancelTransition( ) {
    phase = -1;
    delayFrames = 1;
    MenuPage from = (MenuPage)content;
    startTransition( (MenuPage)items, from, kind >>> 8, null );
    return this;
  }





  /**
   * Transitions paint nothing while their first activation is pending. Style 1 paints a black
   * screen, except when heading to the intro page, and always draws the splash footer along the
   * bottom.
   */
  private void paintRow( Graphics graphics, int style ) {
    if( delayFrames > 0 ) {
      return;
    }
    switch( style ) {
      case 1: {
        if( items != introPage ) {
          graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
          graphics.setColor( 0 );
          graphics.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
          GraphicsUtil.resetClip( graphics );
        }
        int y = height - splashFooter.height;
        graphics.translate( 0, y );
        splashFooter.paint( graphics );
        graphics.translate( 0, -y );
        break;
      }

      default:
        break;
    }
  }





  /**
   * Picks where a finished transition goes: phase 1 gives the target page and any other phase
   * gives the source page. Mode 1 also waits until the loading thread has cleared
   * transitionPending. Other modes, or a pending load, keep the transition page on screen.
   */
  private MenuPage pickTransitionTarget( int mode ) {
    MenuPage from = (MenuPage)content;
    MenuPage to = (MenuPage)items;
    int state = phase;
    if( mode == 0 ) {
      if( state == 1 ) {
        return to;
      }
      return from;
    }
    if( mode == 1 && !transitionPending ) {
      if( state == 1 ) {
        return to;
      }
      return from;
    }
    return this;
  }





  /**
   * Runs on the thread started by activate for style-1 transitions. It reads the current scene,
   * which is the transition. A forward transition enters items with content as the previous page,
   * and a reversed one does the opposite. The data stored by startTransition is passed through,
   * and only afterwards is transitionPending cleared.
   */
  public final void run( ) {
    try {
      Widget scene = GameCanvas.currentScene;
      int state = scene.phase;
      MenuPage from = (MenuPage)(state == 1 ? scene.content : scene.items);
      ((MenuPage)(state == 1 ? scene.items : scene.content)).onEnter( scene.altItems, from );
      transitionPending = false;
    } catch( Throwable throwable ) {
    }
  }





  /**
   * Builds a vertical page from an optional header, a title, wrapped body text and a command list.
   * The height budget starts at the HUD height and shrinks by each part's height. The parts are
   * spread over what remains, and only then is the title inserted at the top, so it gets none of
   * the spare space. listOut receives the command list widget when given, and order becomes the
   * page's background value.
   */
  private static MenuPage createButton( int titleId, String text, int textId, int[] commands, int[] altCommands, int left, int right, int order, Widget header, Widget[] listOut ) {
    int height = GameCanvas.hudY;
    Vector vector = new Vector( );
    if( header != null ) {
      vector.addElement( header );
      height -= header.height;
    }
    Component title = null;
    if( titleId != -1 ) {
      Widget titleText = Widget.ofText( StringTable.getString( titleId ), menuFont, 16776960, GameCanvas.screenWidth, 8 );
      title = titleText;
      titleText.items = new Integer( 0 );
      height -= title.height;
    }
    if( textId != -1 || text != null ) {
      Font font = GameCanvas.font;
      String string = text == null ? StringTable.getString( textId ) : text;
      String[] lines = TextUtil.wrapText( font, string, GameCanvas.screenWidth - 16 );
      Component textList = Widget.ofList( 2, lines, null, lines.length, font, 4 << 16 | 0, height, GameCanvas.screenWidth, 4 << 16, 14716948, 15516288, null );
      height -= textList.height;
      vector.addElement( textList );
    }
    if( commands != null ) {
      Component commandList = Widget.ofList( 1, commands, altCommands, commands.length, menuFont, 262146, height, GameCanvas.screenWidth, 262144, 14716948, 15516288, listOut );
      height -= commandList.height;
      vector.addElement( commandList );
    }
    Widget.distribute( vector, true, height, GameCanvas.screenWidth );
    if( title != null ) {
      vector.insertElementAt( title, 0 );
    }
    Widget column = Widget.row( vector, GameCanvas.screenWidth );
    MenuPage page;
    (page = new MenuPage( column, left, right )).background = order;
    return page;
  }





  /**
   * Creates every static page except the splash and intro, which is why onEnter must set menuFont
   * and okBackCommands first. It also reads the saved difficulty and campaign flag into GameScreen
   * and builds the game screen, with the pause menu as its pausePage.
   */
  private static void loadResources( ) {
    scaledWidth = 6 * GameCanvas.screenWidth / 7 + 0;
    scaledHeight = 6 * GameCanvas.hudY / 7 + 0;
    pauseMenu = createButton( 9, null, -1, new int[] { 36, 27, 26, 37 }, null, 7, 12, -5, null, null );
    // key sequences that toggle the hidden switches from the pause menu
    cheatSequences = new byte[3][];
    for( int sequence = 0; sequence < 3; sequence++ ) {
      String digits = StringTable.getString( 185 + sequence );
      cheatSequences[sequence] = new byte[digits.length( )];
      for( int index = 0; index < digits.length( ); index++ ) {
        cheatSequences[sequence][index] = (byte)(digits.charAt( index ) - 48);
      }
    }
    cheatProgress = new byte[3];
    gameScreen = new GameScreen( );
    gameScreen.pausePage = pauseMenu;
    gameScreen.visible = true;
    gameScreen.active = true;
    GameScreen.setDifficulty( SaveData.readInt( 1, 0, 1 ), false );
    GameScreen.campaignDone = SaveData.readInt( 1, 0, 2 ) == 1;
    restartPage = createButton( -1, null, 47, okBackCommands, null, 7, 11, -5, null, null );
    Component itemTitle = Widget.ofText( StringTable.getString( 109 ), menuFont, 16776960, GameCanvas.screenWidth, 7 );
    itemNameLabel = Widget.ofText( "", menuFont, 16776960, GameCanvas.screenWidth, 3 );
    itemDescriptionLabel = Widget.ofMarquee( "", menuFont, 16752640, GameCanvas.screenWidth, 4, 0, null );
    // Item grid sizing on a 240-pixel-wide screen: gridWidth is 226. That gives 226 / 48 = 4
    // columns with 34 spare pixels, and (12 + 3) / 4 = 3 rows of items; the visible rows are
    // capped by how many 48-pixel rows fit in gridHeight.
    int gridWidth = GameCanvas.screenWidth - 14;
    int gridHeight = GameCanvas.hudY - (itemTitle.height + itemDescriptionLabel.height + itemNameLabel.height - 0 + 20 + 14);
    int columns;
    gridColumns = columns = gridWidth / 48;
    int spareWidth = gridWidth % 48;
    int rows;
    int visibleRows = Math.min( rows = (12 + (columns - 1)) / columns, gridHeight / 48 );
    int spareHeight = gridHeight % 48;
    int cellsWidth = columns * 48;
    Widget grid;
    (grid = new Widget( cellsWidth, visibleRows * 48 )).kind = 1031;
    // One chain steps through columns and one through rows, limited to the visible rows; both
    // arrows share the row chain, so they follow the same scroll position.
    IntChain columnChain = IntChain.createPair( columns, 1 );
    IntChain rowChain = IntChain.createChain( rows, visibleRows );
    grid.content = new IntChain[] { columnChain, rowChain };
    grid.phase = 3145776;
    Vector gridParts = new Vector( );
    Widget upArrow;
    (upArrow = Widget.ofIcon( 0, cellsWidth, 10 )).phase = 255;
    upArrow.alignment = 64;
    upArrow.content = rowChain;
    Widget downArrow;
    (downArrow = Widget.ofIcon( 1, cellsWidth, 10 )).phase = 255;
    downArrow.alignment = 64;
    downArrow.content = rowChain;
    gridParts.addElement( upArrow );
    gridParts.addElement( grid );
    gridParts.addElement( downArrow );
    Widget frame;
    (frame = Widget.row( gridParts, cellsWidth )).padding = 458759;
    frame.width += 14;
    frame.height += 14;
    // Half the spare width goes in the high 16 bits and half the spare height in the low 16 bits;
    // with 34 spare pixels the grid is shifted 17 pixels right. The frame then grows by all of the
    // spare space, so the grid sits centred in it.
    frame.offset = spareWidth / 2 << 16 | spareHeight / 2;
    frame.width += spareWidth;
    frame.height += spareHeight;
    frame.background = -3;
    Vector pageParts;
    (pageParts = new Vector( )).addElement( itemTitle );
    pageParts.addElement( frame );
    pageParts.addElement( itemNameLabel );
    pageParts.addElement( itemDescriptionLabel );
    Widget pageBody = Widget.row( pageParts, GameCanvas.screenWidth );
    MenuPage page;
    (page = new MenuPage( pageBody, 6, 11 )).background = -2;
    // Setting this page as the renderer routes grid cells through drawCell; the 600 ms looping
    // animator drives the selected item's four animation frames.
    grid.renderer = page;
    page.animator = new SegmentCursor( page, new int[] { 600 }, true );
    page.animator.start( 1 );
    itemGrid = grid;
    itemSelectPage = page;
    confirmItemsPage = createButton( -1, null, 110, okBackCommands, null, 7, 11, -2, null, null );
    // The three world entries are filled in by onEnter each time the world page is entered,
    // because locking depends on progress.
    worldItems = new int[3];
    Widget[] worldListOut = new Widget[1];
    int height = GameCanvas.hudY;
    Widget worldTitle = Widget.ofText( StringTable.getString( 51 ), menuFont, 16776960, GameCanvas.screenWidth, 8 );
    Component worldTitleRow = worldTitle;
    worldTitle.items = new Integer( 0 );
    height -= worldTitleRow.height;
    worldScoreLabel = Widget.ofText( "", menuFont, 16776960, GameCanvas.screenWidth, 4 );
    height -= worldScoreLabel.height;
    // The list and score label share the spare height, and the title is added on top afterwards,
    // as in createButton.
    Component worldListRow = Widget.ofList( 1, worldItems, null, worldItems.length, menuFont, 262154, height, GameCanvas.screenWidth, 1048576, 14716948, 15516288, worldListOut );
    height -= worldListRow.height;
    Vector worldParts;
    (worldParts = new Vector( )).addElement( worldListRow );
    worldParts.addElement( worldScoreLabel );
    Widget.distribute( worldParts, true, height, GameCanvas.screenWidth );
    worldParts.insertElementAt( worldTitleRow, 0 );
    Widget worldBody = Widget.row( worldParts, GameCanvas.screenWidth );
    MenuPage worldPage = new MenuPage( worldBody, 7, 11 );
    worldList = worldListOut[0];
    worldList.renderer = worldPage;
    worldPage.background = -5;
    worldSelectPage = worldPage;
    lockedPage = createButton( -1, null, 54, null, null, 12, 11, -5, null, null );
    int[] menuItems;
    int last;
    // The menu entries depend on demo mode and on whether an up-sell text exists. The trailing 0
    // in each array is a slot that is set to 30, the exit entry, right after.
    if( GameMidlet.demoMode == 0 ) {
      if( GameMidlet.upSellText.equals( "" ) ) {
        menuItems = new int[] { 24, 25, 29, 26, 27, 28, 0 };
        last = 6;
      } else {
        menuItems = new int[] { 24, 25, 29, 26, 27, 28, 205, 0 };
        last = 7;
      }
    } else if( GameMidlet.upSellText.equals( "" ) ) {
      menuItems = new int[] { 31, 26, 27, 28, 0 };
      last = 4;
    } else {
      menuItems = new int[] { 31, 26, 27, 28, 205, 0 };
      last = 5;
    }
    menuItems[last] = 30;
    mainMenuItems = menuItems;
    // The list is 70 pixels shorter than the HUD to leave room for the blank 70-pixel top strip
    // added below. Its width is the widest entry text plus 24.
    int listHeight = GameCanvas.hudY - 70;
    int widest = 0;
    for( int index = 0; index < mainMenuItems.length; index++ ) {
      int width;
      if( (width = TextUtil.getStringWidth( menuFont, StringTable.getString( mainMenuItems[index] ) )) > widest ) {
        widest = width;
      }
    }
    Widget[] menuListOut = new Widget[1];
    Component menuList = Widget.ofList( 1, mainMenuItems, null, mainMenuItems.length, menuFont, 12 << 16 | 2, listHeight, widest + 24 + 0, 0, 14716948, 15516288, menuListOut );
    mainMenuList = menuListOut[0];
    int menuWidth = menuList.width;
    int menuHeight = menuList.height;
    Vector menuRow = new Vector( );
    Widget.distribute( menuRow, false, GameCanvas.screenWidth - menuWidth, menuHeight );
    menuRow.addElement( menuList );
    Widget menuColumn = Widget.column( menuRow, menuHeight );
    Vector menuParts = new Vector( );
    int spare = listHeight - menuHeight;
    menuParts.addElement( menuColumn );
    Widget.distribute( menuParts, true, spare, GameCanvas.screenWidth );
    menuParts.insertElementAt( new Component( GameCanvas.screenWidth, 70 ), 0 );
    Widget menuBody = Widget.row( menuParts, GameCanvas.screenWidth );
    mainMenu = new MenuPage( menuBody, 7, 12 );
    particles = new Vector( );
    mainMenuTicker = new SegmentCursor( mainMenu, new int[] { 200 }, true );
    mainMenuTicker.start( 1 );
    // The sound entry shows 39 when sound is saved as on and 38 otherwise, with the other id as
    // the alternate; in onCommand, 38 turns sound on and 39 turns it off.
    boolean soundOn = SaveData.readFlag( 0, 0, 0 );
    int[] soundItems = { soundOn ? 39 : 38 };
    int[] soundAltItems = { soundOn ? 38 : 39 };
    Widget[] soundListOut = new Widget[1];
    MenuPage options = createButton( 26, null, -1, soundItems, soundAltItems, 8, 11, -5, null, soundListOut );
    soundList = soundListOut[0];
    optionsPage = options;
    helpMenu = createButton( 27, null, -1, new int[] { 16, 18, 20 }, null, 7, 11, -5, null, null );
    helpPage1 = createButton( 16, null, 17, null, null, 12, 11, -5, null, null );
    helpPage2 = createButton( 18, null, 19, null, null, 12, 11, -5, null, null );
    helpPage3 = createButton( 20, null, 21, null, null, 12, 11, -5, null, null );
    infoPage = createButton( 28, null, 15, null, null, 12, 11, -5, null, null );
    resetStatus = Widget.ofText( "", GameCanvas.font, 16711680, GameCanvas.screenWidth, 2 );
    resetStatus.items = new Integer( 0 );
    resetPage = createButton( -1, null, 44, okBackCommands, null, 7, 11, -5, resetStatus, null );
    exitPage = createButton( -1, null, 46, okBackCommands, null, 7, 11, -5, null, null );
    // If a demo image resource exists, the debug flag is set and the image is released at once;
    // demoPage's onEnter loads it again when needed.
    try {
      demoImage = Image.createImage( new StringBuffer( ).append( "/" ).append( "demo.png" ).toString( ) );
      if( demoImage != null ) {
        GameMidlet.debugFlag = true;
        demoImage = null;
        System.gc( );
      }
    } catch( Exception exception ) {
    }
    // Demo mode 1 always uses soft keys 12 and 10. Mode 2 uses 32 and 33 when a demo URL is set,
    // so onCommand can open it. With the debug flag the page has no title or text. Any other demo
    // mode creates no demo page.
    if( GameMidlet.demoMode != 0 ) {
      int titleId;
      int textId;
      int left;
      int right;
      int order;
      if( GameMidlet.demoMode == 1 ) {
        if( !GameMidlet.debugFlag ) {
          titleId = 31;
          textId = GameMidlet.demoUrl.equals( "" ) ? 202 : 203;
          left = 12;
          right = 10;
          order = -5;
        } else {
          titleId = -1;
          textId = -1;
          left = 12;
          right = 10;
          order = -1;
        }
      } else {
        if( GameMidlet.demoMode != 2 ) {
          return;
        }
        if( !GameMidlet.debugFlag ) {
          titleId = 31;
          if( GameMidlet.demoUrl.equals( "" ) ) {
            textId = 202;
            left = 12;
            right = 10;
          } else {
            textId = 203;
            left = 32;
            right = 33;
          }
          order = -5;
        } else {
          titleId = -1;
          textId = -1;
          if( GameMidlet.demoUrl.equals( "" ) ) {
            left = 12;
            right = 10;
          } else {
            left = 32;
            right = 33;
          }
          order = -1;
        }
      }
      demoPage = createButton( titleId, null, textId, null, null, left, right, order, null, null );
    }
  }





  public boolean drawCustom( Graphics graphics, Widget widget ) {
    return false;
  }





  /**
   * Draws one list cell and returns true when it handled the cell. World cells draw the thumbnail
   * and name; a selected cell gets an extra outer frame only when unlocked. Item cells past index
   * 11 stay empty. Locked items draw only the lock image. Unlocked items draw a backing, the
   * animation frame and a frame image, each chosen by whether the item is selected.
   */
  public boolean drawCell( Graphics graphics, Widget list, int column, int row, boolean selected, int width, int height ) {
    if( this == worldSelectPage ) {
      graphics.drawImage( worldImages[row], 0, -6, 20 );
      String label = StringTable.getString( ((int[])list.items)[row] );
      TextUtil.drawOutlinedString( list.font, graphics, 65280, label, width / 2, 0, 17, 0 );
      if( selected ) {
        boolean unlocked = GameScreen.campaignDone || GameScreen.worldIndex > row;
        graphics.setColor( unlocked ? 13434876 : 8421504 );
        int cellHeight = height + 12;
        graphics.drawRect( -3, -9, width + 6 - 1, cellHeight + 6 - 1 );
        if( unlocked ) {
          graphics.setColor( 9092562 );
          graphics.drawRect( -4, -10, width + 8 - 1, cellHeight + 8 - 1 );
        }
      }
      return true;
    }
    if( this == itemSelectPage ) {
      int index;
      if( (index = row * gridColumns + column) >= 12 ) {
        return true;
      }
      Image image;
      if( GameScreen.difficulty <= index && !GameScreen.campaignDone ) {
        image = ResourceLoader.loadImage( 27 );
      } else {
        graphics.drawImage( ResourceLoader.loadImage( itemSelected[index] ? 29 : 28 ), 0, 0, 0 );
        graphics.setColor( 16711680 );
        int frame = 0;
        if( selected ) {
          // The selected item cycles through frames 0 to 3 over the animator's segment; for
          // example, 300 ms into a 600 ms segment gives frame 300 * 4 / 600 = 2.
          frame = animator.segmentOffset * 4 / animator.segmentLength;
        }
        graphics.drawImage( itemAnimations[index][frame], width / 2, height / 2, 3 );
        image = ResourceLoader.loadImage( itemSelected[index] ? 31 : 30 );
      }
      graphics.drawImage( image, 0, 0, 0 );
      if( selected ) {
        graphics.drawImage( ResourceLoader.loadImage( 32 ), 0, 0, 0 );
      }
      return true;
    }
    return false;
  }





  /**
   * Paints behind the body. The main menu gets its composed background and sparks. Pages whose
   * background value is -5 get the frame image, loaded here if it was released. The demo page
   * shows the demo image only in debug mode.
   */
  public void paintText( Graphics graphics ) {
    if( this == mainMenu ) {
      graphics.drawImage( mainMenuBackground, width / 2, height / 2, 3 );
      GameScreen.paintSparks( particles, graphics );
      return;
    }
    if( background == -5 ) {
      if( frameImage == null ) {
        loadCachedIcon( );
      }
      graphics.drawImage( frameImage, width / 2, height / 2, 3 );
    } else if( this == demoPage && GameMidlet.debugFlag && demoImage != null ) {
      graphics.drawImage( demoImage, 0, 0, 20 );
    }
  }





  /**
   * Only with cheats on, the main menu shows the 1-based world and stage in the top-right corner,
   * and "passed" below it once the campaign is done.
   */
  public final void paintTitle( Graphics graphics ) {
    if( GameMidlet.cheatsEnabled && this == mainMenu ) {
      graphics.setFont( GameCanvas.font );
      graphics.setColor( 16777215 );
      graphics.drawString( StringTable.formatString( 142, new String[] { Integer.toString( 1 + GameScreen.worldIndex ), Integer.toString( 1 + GameScreen.stageIndex ) } ), width, 0, 24 );
      if( GameScreen.campaignDone ) {
        graphics.drawString( "passed", width, GameCanvas.font.getHeight( ), 24 );
      }
    }
  }





  /**
   * True only while the reset countdown animator exists; it blocks body input during that time.
   */
  private boolean isGameRunning( ) {
    if( this == resetPage && resetPage.animator != null ) {
      return true;
    }
    return false;
  }





  public Object lookupItem( Widget widget, int column, int row ) {
    return null;
  }





  public MenuPage getChild( int key ) {
    return null;
  }





  /**
   * Runs on frames where delayFrames is positive. Transitions whose style has bit 1 start the
   * loading thread on the target page, then start their animator in the direction of their phase,
   * if they have one. On the reset page it performs the reset confirmed one frame earlier and
   * starts a 1500 ms countdown. Other pages do nothing.
   */
  public final MenuPage activate( ) {
    SegmentCursor cursor;
    int direction;
    if( (kind & 3) != 0 ) {
      if( (kind >>> 8 & 1) != 0 ) {
        MenuPage target = (MenuPage)items;
        new Thread( target ).start( );
      }
      if( animator == null ) {
        return this;
      }
      cursor = animator;
      direction = phase;
    } else {
      if( this != resetPage ) {
        return this;
      }
      // wipe all progress after the reset was confirmed
      GameScreen.setDifficulty( 0, false );
      GameScreen.campaignDone = false;
      // Saved records are cleared for worlds 1 to 3; world 0 is skipped by the loop.
      for( int world = 0; world < 4; world++ ) {
        if( world != 0 ) {
          SaveData.resetRecords( world );
        }
      }
      resetStatus.setText( StringTable.getString( 43 ) );
      resetPage.animator = new SegmentCursor( resetPage, new int[] { 1500 }, false );
      cursor = animator;
      direction = 1;
    }
    cursor.start( direction );
    return this;
  }





  /**
   * Handles a command or key for whichever static page this is and returns the next page. Most
   * branches only choose a target, a style and whether to remember the route, and one
   * createTransition at the end builds the move. A flip event replaces the key with the id it
   * carries. Back, key 11, reverses the transition that led here, except during the reset
   * countdown.
   */
  public MenuPage onCommand( int elapsed, int key, Object event ) {
    if( event != null && ((Object[])event)[0] == Widget.EVENT_FLIP ) {
      key = ((Integer)((Object[])event)[1]).intValue( );
    }
    if( key == 11 && !isGameAnimating( ) ) {
      return backTarget.cancelTransition( );
    }
    MenuPage next = null;
    int style = 0;
    boolean remember = false;
    if( this == mainMenu ) {
      remember = true;
      mainMenuTicker.advance( elapsed );
      GameScreen.updateParticles( particles, elapsed );
      if( (key & 0x2800) != 0 ) {
        // Up masks wrap backwards and down masks wrap forwards; with 7 entries, up from 0 gives (0
        // + 6) % 7 = 6.
        mainMenuIndex = (mainMenuIndex + (mainMenuItems.length - 1)) % mainMenuItems.length;
      } else if( (key & 0x5000) != 0 ) {
        mainMenuIndex = (mainMenuIndex + 1) % mainMenuItems.length;
      }
      // The list's highlight stops at the ends; where the index wrapped, it is moved to the index.
      IntChain highlight = ((IntChain[])mainMenuList.content)[1];
      if( highlight.sumValues( ) != mainMenuIndex ) {
        highlight.distribute( mainMenuIndex );
      }
      // With cheats on, key bits above the low 15 equal to 262144 lower the difficulty, down to no
      // lower than 0, and bits equal to 524288 raise it.
      if( GameMidlet.cheatsEnabled && (key & ~0x7fff) == 262144 ) {
        if( GameScreen.difficulty != 0 ) {
          GameScreen.setDifficulty( GameScreen.difficulty - 1, true );
        }
      } else if( GameMidlet.cheatsEnabled && (key & ~0x7fff) == 524288 ) {
        GameScreen.setDifficulty( GameScreen.difficulty + 1, true );
      }
      if( event != null ) {
        switch( key ) {
          case 24:
            return GameScreen.nextScreen( this );

          case 25:
            // World selection is allowed only at difficulty 4 or more, or after the campaign is
            // done; otherwise the locked notice is shown.
            if( GameScreen.difficulty < 4 && !GameScreen.campaignDone ) {
              style = 0;
              next = lockedPage;
              break;
            }
            style = 1;
            next = worldSelectPage;
            break;

          case 26:
            style = 0;
            next = optionsPage;
            break;

          case 27:
            style = 0;
            next = helpMenu;
            break;

          case 28:
            style = 0;
            next = infoPage;
            break;

          case 29:
            style = 0;
            next = resetPage;
            break;

          case 30:
            style = 0;
            next = exitPage;
            break;

          case 31:
            // The demo entry leads to the demo page once the demo time limit is set and reached,
            // and otherwise straight to world selection.
            if( GameMidlet.demoTime > 0 && GameMidlet.stateFlag >= GameMidlet.demoTime ) {
              style = 1;
              next = demoPage;
              break;
            }
            style = 0;
            next = worldSelectPage;
            break;

          case 205:
            GameMidlet.instance.openUrl( GameMidlet.upSellUrl );
            break;

          default:
            break;
        }
      }
    } else if( this == optionsPage ) {
      int[] current = (int[])soundList.items;
      int[] alternate = (int[])soundList.altItems;
      int sound = -1;
      int vibration = -1;
      switch( key ) {
        case 38:
          sound = 1;
          break;

        case 39:
          sound = 0;
          break;

        // Turning vibration on also switches sound off when the list shows sound as on, and flips
        // the entry to match.
        case 40:
          vibration = 1;
          if( current[0] == 39 ) {
            current[0] = 38;
            alternate[0] = 39;
            sound = 0;
          }
          break;

        case 41:
          vibration = 0;
          break;

        default:
          break;
      }
      if( sound != -1 ) {
        SaveData.writeInt( 0, 0, 0, sound );
        SoundManager.setSoundEnabled( sound == 1 );
        if( sound == 1 ) {
          GameMidlet.postEvent( 131076, 1 );
        } else {
          SoundManager.stopSound( );
        }
      }
      if( vibration != -1 ) {
        SaveData.writeInt( 0, 0, 1, vibration );
        SoundManager.setVibrationEnabled( vibration == 1 );
        if( vibration == 1 ) {
          SoundManager.vibrate( 500 );
        }
      }
    } else if( this == helpMenu ) {
      if( event != null ) {
        switch( key ) {
          case 16:
            next = helpPage1;
            break;

          case 18:
            next = helpPage2;
            break;

          case 20:
            next = helpPage3;
            break;

          default:
            break;
        }
        remember = true;
        style = 0;
      }
    } else if( this == resetPage ) {
      switch( key ) {
        case 32:
          // the reset itself runs on the next frame in activate()
          delayFrames = 1;
          resetStatus.setText( StringTable.getString( 42 ) );
          break;

        case 33:
          return backTarget.cancelTransition( );

        default:
          break;
      }
    } else if( this == exitPage ) {
      switch( key ) {
        case 32:
          GameCanvas.quitGame( );
          break;

        case 33:
          return backTarget.cancelTransition( );

        default:
          break;
      }
    } else if( this == pauseMenu ) {
      // Key bits from 23 up carry digit presses for the cheat sequences. Each sequence moves
      // forward when the digit matches its next entry and otherwise drops back to 0. A completed
      // sequence toggles its unlock and shows message 178 + 2 * sequence, plus 1 when toggled off;
      // for example, sequence 1 shows 180 when turned on and 181 when turned off.
      if( (key & ~0x7fffff) != 0 ) {
        int digit = GraphicsUtil.log2( ((key & ~0x7fffff) >>> 1) / 4194304 ) + 1;
        for( int sequence = 0; sequence < 3; sequence++ ) {
          byte[] codes;
          if( (codes = cheatSequences[sequence])[cheatProgress[sequence]] == digit ) {
            cheatProgress[sequence]++;
            if( cheatProgress[sequence] == codes.length ) {
              cheatProgress[sequence] = 0;
              GameScreen.unlocked[sequence] = !GameScreen.unlocked[sequence];
              GameScreen.showPrompt( 178 + 2 * sequence + (GameScreen.unlocked[sequence] ? 0 : 1) );
            }
          } else {
            cheatProgress[sequence] = 0;
          }
        }
      }
      switch( key ) {
        case 26:
          next = optionsPage;
          remember = true;
          break;

        case 27:
          next = helpMenu;
          remember = true;
          break;

        case 36:
          next = gameScreen;
          break;

        case 37:
          next = restartPage;
          remember = true;
          break;

        default:
          break;
      }
    } else if( this == restartPage ) {
      switch( key ) {
        case 32:
          gameScreen.resetGame( true );
          next = mainMenu;
          style = 1;
          break;

        case 33:
          return backTarget.cancelTransition( );

        default:
          break;
      }
    } else if( this == itemSelectPage ) {
      switch( key ) {
        // Starting with fewer than three items goes to the confirmation page, remembered so back
        // returns here; with three, the game starts with the selection.
        case 6: {
          int count = 0;
          for( int index = 0; index < 12; index++ ) {
            if( itemSelected[index] ) {
              count++;
            }
          }
          if( count < 3 ) {
            return createTransition( this, confirmItemsPage, 0, true, null );
          }
          return createTransition( this, gameScreen, 1, false, itemSelected );
        }

        default:
          if( event != null ) {
            Object[] args = (Object[])event;
            Object type = args[0];
            if( type == Widget.EVENT_CARET ) {
              boolean showText = true;
              int column = ((Integer)((Object[])args[1])[0]).intValue( );
              int row = ((Integer)((Object[])args[2])[0]).intValue( );
              int index;
              // With 5 columns, row 2 and column 2 give index 12, which is pulled back to 11, and
              // the column chain moves to column 11 - 10 = 1.
              if( (index = row * gridColumns + column) >= 12 ) {
                // the caret moved onto an empty cell past the last item
                int previousColumn = ((Integer)((Object[])args[3])[0]).intValue( );
                int previousRow = ((Integer)((Object[])args[4])[0]).intValue( );
                int previous = previousRow * gridColumns + previousColumn;
                // The index is pulled back to the last real item and the column chain moves to
                // its column so the caret leaves the empty cell.
                index = 11;
                // Coming from item 11, the labels already show it, so they are not set again.
                if( previous == 11 ) {
                  showText = false;
                }
                IntChain columnChain;
                (columnChain = ((IntChain[])itemGrid.content)[0]).distribute( index - row * gridColumns );
              }
              if( showText ) {
                String name;
                String description;
                // Locked items show the same placeholder name and description as onEnter.
                if( GameScreen.difficulty <= index && !GameScreen.campaignDone ) {
                  name = StringTable.getString( 94 );
                  description = StringTable.getString( 108 );
                } else {
                  name = itemNames[index];
                  description = itemDescriptions[index];
                }
                itemNameLabel.setText( name );
                itemDescriptionLabel.setMarqueeText( description );
              }
            } else if( type == Widget.EVENT_SELECT ) {
              int column = ((Integer)((Object[])args[1])[0]).intValue( );
              int row = ((Integer)((Object[])args[2])[0]).intValue( );
              int index = row * gridColumns + column;
              // Only unlocked items can be toggled. Selecting is refused when three are already
              // chosen, while deselecting always works.
              if( GameScreen.difficulty > index || GameScreen.campaignDone ) {
                if( !itemSelected[index] ) {
                  int count = 0;
                  for( int other = 0; other < 12; other++ ) {
                    if( itemSelected[other] ) {
                      count++;
                    }
                  }
                  if( count < 3 ) {
                    itemSelected[index] = true;
                  }
                } else {
                  itemSelected[index] = false;
                }
              }
            }
          }
          break;
      }
    } else if( this == confirmItemsPage ) {
      switch( key ) {
        case 32: {
          boolean[] selection = itemSelected;
          // This transition leaves the confirmation page, not the item page, so the item page's
          // resources are released here by hand.
          itemSelectPage.onLeave( gameScreen );
          return createTransition( this, gameScreen, 1, false, selection );
        }

        case 33:
          return createTransition( this, itemSelectPage, 0, false, null );

        default:
          break;
      }
    } else if( this == worldSelectPage ) {
      switch( key ) {
        case 48:
        case 49:
        case 50: {
          // The world entries use ids 48 to 50, while locked ones show 52 and never match; a world
          // at or past the reached world index is ignored unless the campaign is done.
          int world = key - 48;
          if( !GameScreen.campaignDone && world >= GameScreen.worldIndex ) {
            break;
          }
          GameScreen.selectedDifficulty = world;
          return createTransition( this, itemSelectPage, 1, true, null );
        }

        default:
          break;
      }
      if( event != null && ((Object[])event)[0] == Widget.EVENT_CARET ) {
        int row = ((Integer)((Object[])((Object[])event)[2])[0]).intValue( );
        worldScoreLabel.setText( worldScores[row] );
      }
    } else if( this == demoPage && GameMidlet.demoMode != 0 ) {
      if( GameMidlet.demoMode == 1 ) {
        if( key == 10 ) {
          next = mainMenu;
          style = 1;
        }
      } else if( GameMidlet.demoMode == 2 ) {
        if( !GameMidlet.demoUrl.equals( "" ) ) {
          switch( key ) {
            case 32:
              GameMidlet.instance.openUrl( GameMidlet.demoUrl );
              break;

            case 33:
              next = mainMenu;
              style = 1;
              break;

            default:
              break;
          }
        } else if( key == 10 ) {
          next = mainMenu;
          style = 1;
        }
      }
    }
    if( next != null ) {
      return createTransition( this, next, style, remember, null );
    }
    return this;
  }





  private boolean isGameAnimating( ) {
    if( this == resetPage && resetPage.animator != null ) {
      return true;
    }
    return false;
  }





  /**
   * Called when a cursor finishes. The intro moves to the main menu after its last segment,
   * dropping its last image first. A forward transition ends on its target at the last segment,
   * and a reversed one ends on its source at segment 0. When the reset countdown ends, the reset
   * page backs out through its backTarget.
   */
  public Object handle( SegmentCursor cursor ) {
    switch( kind & 0xff ) {
      case 2:
        if( animator.segmentIndex == animator.segmentCount - 1 ) {
          ((Widget)body).content = null;
          System.gc( );
          GameMidlet.playSound( 131073 );
          return createTransition( this, mainMenu, 0, false, null );
        }
        return null;

      case 3:
        if( phase == 1 ) {
          if( animator.segmentIndex == animator.segmentCount - 1 ) {
            return (MenuPage)items;
          }
          break;
        }
        if( animator.segmentIndex == 0 ) {
          return (MenuPage)content;
        }
        break;

      default:
        break;
    }
    if( this == resetPage ) {
      return backTarget.cancelTransition( );
    }
    return null;
  }





  /**
   * Called on each cursor step. Intro segments 1 and 2 swap in the next full-screen image, and
   * segment 1 also changes the background. Each main menu ticker step has a one in six chance of
   * adding a spark at a random x along the bottom edge.
   */
  public final void onAnimate( SegmentCursor cursor ) {
    int segment = cursor.segmentIndex;
    switch( kind & 0xff ) {
      case 2:
        if( segment == 1 ) {
          ((Widget)body).content = GraphicsUtil.loadImage( 3 );
          background = 13434880;
          return;
        }
        if( segment == 2 ) {
          ((Widget)body).content = GraphicsUtil.loadImage( 4 );
          return;
        }
        break;

      default:
        if( this == mainMenu && cursor == mainMenuTicker && UiUtil.randomBelow( 6 ) == 0 ) {
          GameScreen.fillScatter( particles, UiUtil.randomBelow( width - 10 ), height - 1, 0, 1 );
        }
        break;
    }
  }





  /**
   * Prepares this page when it becomes current, loading what onLeave releases. The body refresh is
   * skipped when keepsResourcesFor says the state is still valid. Entering the intro page starts
   * the game and builds all other pages.
   */
  public void onEnter( Object data, MenuPage previous ) {
    if( body != null && !keepsResourcesFor( previous ) ) {
      body.update( );
    }
    if( (kind & 0xff) == 2 ) {
      GameCanvas.initGame( );
      okBackCommands = new int[] { 32, 33 };
      menuFont = GameCanvas.font;
      loadResources( );
    } else if( this == mainMenu ) {
      GameScreen.selectedDifficulty = -1;
      if( mainMenuBackground == null ) {
        // The main menu background is composed once from two images into a screen-sized image and
        // kept until onLeave drops it.
        mainMenuBackground = Image.createImage( GameCanvas.screenWidth, GameCanvas.screenHeight );
        Graphics graphics = mainMenuBackground.getGraphics( );
        graphics.drawImage( GraphicsUtil.loadImage( 6 ), 0, GameCanvas.screenHeight, 36 );
        graphics.drawImage( GraphicsUtil.loadImage( 5 ), 0, 0, 20 );
      }
      if( frameImage == null ) {
        loadCachedIcon( );
      }
    } else if( this == pauseMenu ) {
      if( frameImage == null ) {
        loadCachedIcon( );
      }
    } else if( this == itemSelectPage ) {
      // Returning from the confirmation page keeps the current selection; any other entry resets
      // it and reloads everything. The loading counter advances by 1 + 4 + 1 + 12 + 2 = 20 in
      // total. Only items below the unlocked count, which is 12 once the campaign is done, get
      // animation frames and their real name ids, 69 + index and 82 + index.
      if( previous != confirmItemsPage ) {
        GameCanvas.loadIndex++;
        ResourceLoader.loadImages( null, 27, 6, 0, false );
        GameCanvas.loadIndex += 4;
        itemSelected = new boolean[12];
        int available = GameScreen.campaignDone ? 12 : GameScreen.difficulty;
        itemAnimations = new Image[12][];
        itemNames = new String[12];
        itemDescriptions = new String[12];
        GameCanvas.loadIndex++;
        for( int index = 0; index < 12; index++ ) {
          int nameId;
          int descriptionId;
          if( index < available ) {
            itemAnimations[index] = GameScreen.loadRewardFrames( index );
            nameId = 69 + index;
            descriptionId = 82 + index;
          } else {
            nameId = 94;
            descriptionId = 108;
          }
          itemNames[index] = StringTable.getString( nameId );
          itemDescriptions[index] = StringTable.getString( descriptionId );
          GameCanvas.loadIndex++;
        }
        itemNameLabel.setText( itemNames[0] );
        itemDescriptionLabel.setMarqueeText( itemDescriptions[0] );
        GameCanvas.loadIndex += 2;
      }
    } else if( this == resetPage ) {
      resetStatus.setText( "" );
    } else if( this == worldSelectPage ) {
      worldImages = new Image[3];
      worldScores = new String[3];
      // In demo mode every world is treated as unlocked.
      if( GameMidlet.demoMode != 0 ) {
        GameScreen.campaignDone = true;
      }
      for( int world = 0; world < 3; world++ ) {
        worldItems[world] = !GameScreen.campaignDone && GameScreen.worldIndex <= world ? 52 : 48 + world;
        // The list packs the cell width into the high 16 bits of phase and the image height into
        // the low 16 bits; each thumbnail is 12 pixels taller and crops the centre of the world
        // backdrop.
        int width = worldList.phase >>> 16;
        int imageHeight;
        int height = (imageHeight = worldList.phase & 0xffff) + 12;
        Image image;
        Graphics graphics = (image = Image.createImage( width, height )).getGraphics( );
        Image backdrop;
        int x = ((backdrop = GameScreen.loadBackdrop( world )).getWidth( ) - width) / 2;
        GraphicsUtil.drawClippedImage( graphics, backdrop, 0, 0, width, height, x, (backdrop.getHeight( ) - imageHeight) / 2 );
        graphics.setColor( 0 );
        graphics.drawRect( 0, 0, width - 1, height - 1 );
        worldImages[world] = image;
        int score = SaveData.readInt( 2, world, 0 );
        // A score of 0 leaves the label empty.
        worldScores[world] = score == 0 ? "" : StringTable.formatString( 53, Integer.toString( score ) );
      }
      worldScoreLabel.setText( worldScores[0] );
    } else if( this == demoPage ) {
      try {
        demoImage = Image.createImage( new StringBuffer( ).append( "/" ).append( "demo.png" ).toString( ) );
      } catch( Exception exception ) {
      }
    }
    System.gc( );
  }





  /**
   * True when the page's body need not be refreshed on entry: always for the main menu, and for
   * the item page when returning from confirmation.
   */
  public final boolean keepsResourcesFor( MenuPage previous ) {
    if( this == mainMenu ) {
      return true;
    }
    if( this == itemSelectPage && previous == confirmItemsPage ) {
      return true;
    }
    return false;
  }





  private static void loadCachedIcon( ) {
    frameImage = GraphicsUtil.loadImage( 393222 );
  }





  /**
   * Releases what onEnter loaded, unless the next page still needs it. The main menu keeps its
   * images except when going to the game or item selection. The pause menu drops the frame image
   * only when resuming the game. The item page keeps its data when going to confirmation.
   */
  public final void onLeave( MenuPage next ) {
    if( this == mainMenu ) {
      if( next == gameScreen || next == itemSelectPage ) {
        mainMenuBackground = null;
        frameImage = null;
      }
    } else if( this == pauseMenu && next == gameScreen ) {
      frameImage = null;
    } else if( this == resetPage ) {
      resetPage.animator = null;
    } else if( this == itemSelectPage ) {
      if( next != confirmItemsPage ) {
        ResourceLoader.releaseRange( 1, 27, 6 );
        itemAnimations = null;
        itemSelected = null;
      }
    } else if( this == worldSelectPage ) {
      worldImages = null;
      worldScores = null;
    }
    System.gc( );
  }

}
