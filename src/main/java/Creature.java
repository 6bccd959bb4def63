/*
 * Drives one pet-like actor whose type number (0, 1, 4, 6 or 10) selects its size, spawn point,
 * AI, animation and interaction rules. update turns the elapsed milliseconds into a step, then
 * picks a target or a random walking state and advances the jump, turn and stun timers. It then
 * moves fixedX/fixedY (pixel position shifted left by 9) and calls syncPosition. Type 1 never
 * moves; it only drives the shared GameScreen timer bar and drag effect. render reads the timers
 * and animPhase that update leaves behind to choose a frame. The collision callbacks cast the
 * other actor to Vehicle, Monster or Actor according to this creature's type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A creature (pet) of the game. Its behaviour, size and animation
 * depend on its type.
 */
public final class Creature extends Actor2
{
  // Frame counts of the animation sequences of each type
  public static final byte[] idleFrames = { 3, 3, 3 };
  /**
   * Used only by type 1, one count per timer bar segment index 0 to 3.
   */
  public static final byte[] jumpFrames = { 3, 2, 1, 2 };
  /**
   * Type 4 has a single sequence, so render always uses sequence 0.
   */
  public static final byte[] fallFrames = { 3 };
  /**
   * Type 6: sequence 0 walks, sequence 1 jumps.
   */
  public static final byte[] runFrames  = { 3, 3 };
  /**
   * Type 10: sequence 0 walks, sequence 1 plays while jumpTimer runs after an attack.
   */
  public static final byte[] hurtFrames = { 3, 3 };
  
  // Creature frames array (type, sequence, variant, step)
  public static Image[][][][] frames;
  
  // Creature type
  public int type;
  
  // Horizontal and vertical velocity
  public int velX;
  /**
   * Only type 4 changes this, in update and onHit; the other types keep it at 0.
   */
  public int velY;
  
  // Last horizontal velocity, its sign gives the facing
  public int facing;
  /**
   * Velocity picked from state when targetNearest found nothing; the edge test in update also
   * reads it.
   */
  public int targetVelocityX;
  /**
   * Scales the movement divisor udt; type 1 leaves it 0 but never reaches that calculation.
   */
  public int maxSpeed;
  
  // Movement state and timers
  public int state;
  /**
   * Accumulates usualSpeed; once past 10<<10 the state may be re-rolled.
   */
  public int stateTimer;
  /**
   * Sign gives the turn direction; it counts back to zero and blocks the walking animation
   * meanwhile.
   */
  public int turnTimer;
  /**
   * Counted down in milliseconds, unlike the other timers, and only by type 6.
   */
  public int stunTimer;
  /**
   * Meaning differs per type: type 0 rises up to 9<<10, type 6 cycles from 20<<10, type 10 counts
   * down from 10<<10 after an attack.
   */
  public int jumpTimer;
  
  /**
   * Creates a creature. The constructor defines the basic parameters for each
   * creature type.
   */
  public Creature( int type )
  {
    // Types that set no spawn keep -1, e.g. type 4 starts at (-1, -1) and type 0 at x = -1.
    int spawnX = -1, spawnY = -1;
    mode = 6;
    this.type = type;
    cooldownMax = 1024 /* ms */;
    
    switch ( this.type ) {
      case 0:
        maxSpeed = 614;
        width    = 34;
        height   = 22;
        entities = GameScreen.drops;
        // Stands on the floor: its top sits one height above rowHeight.
        spawnY   = GameScreen.rowHeight - height;
        break;
      
      case 1:
        width    = 36;
        height   = 36;
        // A world index other than 0 to 2 leaves both values at -1 before the conversion below.
        switch ( GameScreen.worldIndex ) {
          case 0:
            spawnX = 14;   spawnY = 98;
            break;
          case 1:
            spawnX = 50;   spawnY = 137;
            break;
          case 2:
            spawnX = 12;   spawnY = 128;
            break;
        }
        spawnX  -= GameScreen.boardX;
        // Spawn y is measured upward from rowHeight + hudLabelHeight, e.g. world 0 gives rowHeight
        // + hudLabelHeight - 98.
        spawnY   = GameScreen.rowHeight + GameScreen.hudLabelHeight - spawnY;
        break;
      
      case 4:
        maxSpeed = 768;
        width    = 23;
        height   = 33;
        entities = GameScreen.drops;
        break;
      
      case 6:
        maxSpeed = 1024;
        width    = 33;
        height   = 27;
        entities = GameScreen.invaders;
        spawnY   = GameScreen.rowHeight - height;
        break;
      
      case 10:
        maxSpeed = 1024;
        width    = 29;
        height   = 33;
        entities = GameScreen.eaters;
        spawnY   = GameScreen.rowHeight - height;
        break;
    }
    
    setPosition( spawnX, spawnY );
    
    facing = +1;
    // Draws 0 to 9; for types 0 and 4 any value above 2 matches no case, so targetVelocityX stays
    // 0 until a re-roll.
    state  = UiUtil.randomBelow(10);
  }
  
  /**
   * Updates creature's state.
   */
  public void update( int msDiff )
  {
    // Movement step for the elapsed time
    int usualSpeed = (512 * msDiff * 35)/1000;
    
    // usualSpeed is 512*msDiff*35/1000, e.g. 40 ms gives 716, so a 10<<10 (10240) timer lasts
    // about 14 such frames.
    boolean hasTarget = false;
    switch ( this.type ) {
      case 0:
        // Type 0 seeks targets only while no invader is active; type 6 does the opposite below.
        if ( GameScreen.activeInvaderIndex == -1 )
          hasTarget = targetNearest(usualSpeed);
        break;
      
      case 4:
        hasTarget = targetNearest(usualSpeed);
        break;
      
      case 6:
        if ( stunTimer > 0 )
          stunTimer      -= msDiff;
        if ( GameScreen.activeInvaderIndex != -1 )
          hasTarget = targetNearest(usualSpeed);
        break;
      
      case 10:
        hasTarget = targetNearest(usualSpeed);
        break;
    }
    
    // Type-specific AI
    switch ( this.type ) {
      case 0:
        if ( !hasTarget ) {
          switch ( state ) {
            case 0:
              targetVelocityX = 0;
              break;
            
            case 1:
              targetVelocityX = -256;
              break;
            
            case 2:
              targetVelocityX = +256;
              break;
          }
          // Velocity jumps straight to the target with no acceleration.
          velX = targetVelocityX;
        }
        
        // No horizontal movement while jumping
        if ( jumpTimer != 0 )
          velX  = 0;
        
        // Rise while a shot is active, come down otherwise
        if ( GameScreen.activeInvaderIndex != -1 ) {
          // Caps at 9<<10 = 9216, which render maps to the last jump step, 511.
          if ( jumpTimer < (9<<10) ) {
            jumpTimer += usualSpeed;
            if ( jumpTimer > (9<<10) )
              jumpTimer =   (9<<10);
          }
        }
        else {
          if ( jumpTimer > 0 ) {
            jumpTimer -= usualSpeed;
            if ( jumpTimer < 0 )
              jumpTimer = 0;
          }
        }
        break;
      
      case 1:
        if ( GameScreen.dragEffect != null )
          GameScreen.dragEffect.update( msDiff );
        // The timer bar only runs while no invader is active.
        if ( GameScreen.activeInvaderIndex  == -1 ) {
          // Advance the timer bar
          GameScreen.timerBar.advance( msDiff );
        }
        break;
        
      case 4:
        if ( !hasTarget ) {
          if ( state == 0 )
            targetVelocityX = 0;
          else if ( state == 1 )
            targetVelocityX = -256;
          else if ( state == 2 )
            targetVelocityX = +256;
          velX = targetVelocityX;
        }
        
        // animPhase cycles through 0 to 20<<10, and only the 1024 to 2047 window lifts the
        // creature. With usualSpeed 716 the lift per frame is 71, 213 or 237 by height, while free
        // fall adds 6.
        if (( animPhase >= 1024 ) && ( animPhase < 2048 )) {
          // Ascending, slower the lower the creature is
          if ( y < ( GameScreen.rowHeight / 4 ))
            { if ( velY > -768 ) velY -= (51*usualSpeed)>>9; }
          else if ( y < ( GameScreen.rowHeight / 2 ))
            { if ( velY > -1024) velY -=(153*usualSpeed)>>9; }
          else
            velY -= (170*usualSpeed)>>9;
        }
        else {
          // Free fall
          velY += (5*usualSpeed)>>9;
        }
        break;
      
      case 6:
      case 10:
        if ( !hasTarget ) {
          switch ( state ) {
            case 0:
              targetVelocityX = 0;
              break;
            
            case 1:
              targetVelocityX = -256;
              break;
            
            case 2:
              targetVelocityX = +256;
              break;
            
            case 3:
              targetVelocityX = -512;
              break;
            
            case 4:
              targetVelocityX = +512;
              break;
            
            case 5:
              // Type 6 stands still while jumping
              if ( this.type == 6 )
                targetVelocityX = +0;
              else
                targetVelocityX = +768;
              break;
            
            case 6:
              // Type 6 stands still while jumping
              if ( this.type == 6 )
                targetVelocityX = +0;
              else
                targetVelocityX = -768;
              break;
            
            case 7:
              targetVelocityX = -1280;
              break;
            
            case 8:
              targetVelocityX = +1280;
              break;
          }
          velX = targetVelocityX;
        }
        
        // Jump timer, restarted for the jumping states of type 6
        if ( jumpTimer > 0 ) {
          // For type 6 in states 5 or 6 the timer reloads instead of stopping, so those states
          // jump continuously.
          jumpTimer -= usualSpeed;
          if ( jumpTimer < 0 ) {
            if (( this.type == 6 ) && (
                ( state == 5 ) || ( state == 6 )))
            {
              jumpTimer = (20<<10);
            }
            else {
              jumpTimer = 0;
            }
          }
        }
        break;
    }
    
    // Type 1 gets no state changes, clamping or movement at all.
    if ( this.type != 1 ) {
      // Random state change after 10 seconds or at the edges
      cooldown  += usualSpeed;
      stateTimer+= usualSpeed;
      // Past 10240, or at an edge while stopped or heading outward. Standing still at an edge
      // therefore fires this every frame.
      if (( stateTimer > (10<<10) )                         ||
          ( (super.x  <= 0 ) && (targetVelocityX <= 0) )    ||
          ( (super.x  >= GameScreen.rowWidth ) && (targetVelocityX >= 0) ))
      {
        stateTimer = 0;
        // Only a 1 in 10 chance changes state; otherwise just the timer resets.
        if ( UiUtil.randomBelow(10) == 0 ) {
          if (( this.type == 6 ) || ( this.type == 10 )) {
            // 0 to 8 covers every velocity case of types 6 and 10.
            state = UiUtil.randomBelow(9);
            if (( this.type == 6 ) && (( state == 5 ) || ( state == 6 )))
              jumpTimer = (20<<10);
            else
              jumpTimer = 0;
          }
          else
            state = UiUtil.randomBelow(3);
        }
      }
      
      // Boundaries in x
      if (( (fixedX>>9)   + 1 ) > (GameScreen.rowWidth - width)) {
        // fixedX is position << 9; the +1 makes the clamp fire when the right edge reaches rowWidth.
        fixedX = (GameScreen.rowWidth - width )<<9;
        
        // Turn back to the left
        if ( velX > 0 )
          state = 1;
      }
      else if ( (fixedX>>9)       < 0 ) {
        // Left clamp; turning to state 2 heads back right.
        fixedX = 0;
        
        // Turn back to the right
        if ( velX < 0 )
          state = 2;
      }
      
      // Clip at the bottom
      if (( (fixedY>>9) + 1 ) > (GameScreen.rowHeight - height))
        fixedY  = ((GameScreen.rowHeight - height ))<<9;
      
      // Clip at the top
      else if ( (fixedY>>9)     < GameScreen.boardTop )
        fixedY  = ((GameScreen.boardTop ))<<9;
      
      switch ( this.type ) {
        case 0:
          // Start turning when the direction changes
          if      (( facing > 0 ) && ( velX < 0 ))
            turnTimer = +(10<<10);
          else if (( facing < 0 ) && ( velX > 0 ))
            turnTimer = -(10<<10);
          
          if ( turnTimer > 0 ) {
            turnTimer -= usualSpeed;
            if ( turnTimer < 0 )
              turnTimer  = 0;
          }
          else if ( turnTimer < 0 ) {
            turnTimer += usualSpeed;
            if ( turnTimer > 0 )
              turnTimer  = 0;
          }
          
          // Walking sequence, slower at low speed
          if ( turnTimer == 0 ) {
            // Speeds below 153 in either direction halve the walking animation rate; the walk at
            // 256 runs at full rate.
            int v = (( velX < 153 ) && ( velX > -153 ))? 2 : 1;
            animPhase += usualSpeed / v;
            // Wrapping at 10240 keeps animPhase/20 in render within 0 to 511.
            if ( animPhase >= (10<<10) )
              animPhase  = 0;
          }
          
          // Remember the last movement while not jumping
          if (( velX != 0 ) && ( facing != 0 )) {
            // facing keeps the last nonzero velX itself, not just its sign, and it starts at +1,
            // so it is never 0.
            if   ( jumpTimer == 0 )
              facing   = velX;
          }
          break;
        
        case 4:
          animPhase += usualSpeed;
          // Wraps at 20<<10; the lift window in update lies inside this cycle.
          if ( animPhase >= (20<<10) )
            animPhase  = 0;
          break;
        
        case 6:
        case 10:
          // Types 6 and 10 freeze the walking cycle while jumping.
          if ( jumpTimer == 0 ) {
            animPhase += usualSpeed;
            if ( animPhase >= (10<<10) )
              animPhase  = 0;
          }
          break;
      }
      
      // Finalize modifications
      int udt = (( GameScreen.cellScale * maxSpeed )>>9 )* 1000/(msDiff * 35);
      fixedX += ( velX<<9 )/udt;
      fixedY += ( velY<<9 )/udt;
      syncPosition();
    }
  }
  
  /**
   * Renders the creature.
   */
  public void render( Graphics g )
  {
    // Frame (row)
    int sequence   = -1;
    
    // Frame (column)
    int step       = -1;
    
    // Flip (mirror)
    int flip       = 0;
    
    // Frame counts of the sequences
    byte[] sequences = null;
    
    switch ( this.type ) {
      case 0:
        // Mirror when moving right, or when stopped and facing right; unlocked[1] inverts this
        // below.
        flip  = (( velX >= 0 ) && !(( velX == 0 ) && ( facing < 0 )))? 1 : 0;
        
        if ( GameScreen.unlocked[1] )
          flip  = 1 - flip;
        
        sequences = Creature.idleFrames;
        if ( jumpTimer != 0 ) {
          sequence = 2;
          // Maps 0 to 9216 onto 0 to 511; the +1 keeps 9216 itself below 512.
          step     = (( jumpTimer )<<9 )/((9<<10) +1);
        }
        else if ( turnTimer != 0 ) {
          sequence = 1;
          // A negative timer is shifted by 10240, so a right turn plays steps 0 to 487 upward and
          // a left turn plays 487 to 0.
          step     = (( turnTimer + (( turnTimer < 0 )? (10<<10) : 0 ))/21 );
          if ( GameScreen.unlocked[1] )
            step   = 511 - step;
          
          // No mirroring while turning
          flip   = 0;
        }
        else {
          sequence = 0;
          step     = ( animPhase/20 );
        }
        break;
      
      case 1:
        sequences  = Creature.jumpFrames;
        // Sequence follows the timer bar's segment
        switch ( GameScreen.timerBar.segmentIndex ) {
          case 0:
            // Segments 0 and 2 repeat their sequence every 1000 units of offset; segments 1 and 3
            // stretch theirs over the whole segment.
            step       = (((GameScreen.timerBar.segmentOffset % 1000 )<<9 )/1000 );
            sequence   = 0;
            break;
          
          case 1:
            step       =((GameScreen.timerBar.segmentOffset<<9 )/GameScreen.timerBar.segmentLength );
            sequence   = 1;
            break;
          
          case 2:
            step       = (((GameScreen.timerBar.segmentOffset % 1000 )<<9 )/1000 );
            sequence   = 2;
            break;
          
          case 3:
            step       =((GameScreen.timerBar.segmentOffset<<9 )/GameScreen.timerBar.segmentLength );
            sequence   = 3;
            
            if ( GameScreen.dragActive ) {
              // While dragging, segment 3 plays sequence 1 backwards.
              step     =((GameScreen.timerBar.segmentLength - 1 - GameScreen.timerBar.segmentOffset )<<9 )/GameScreen.timerBar.segmentLength;
              sequence   = 1;
            }
            break;
        }
        break;
      
      case 4:
        sequence   = 0;
        sequences  = Creature.fallFrames;
        
        int animMask = 0;
        // The mask grows to 1536, holds at 2048 and then rises to at most 5119. With 3 frames,
        // step 153 shows frame 0, 204 frame 1 and 511 frame 2.
        if      ( animPhase <= (3<<10) )
          animMask   = animPhase / 2;
        else if ( animPhase <= (8<<10) )
          animMask   = (1<<11);
        else
          animMask   = animPhase / 4;
        step  = animMask/10;
        break;
        
      case 6:
        sequences  = Creature.runFrames;
        
        if ( jumpTimer > 0 ) {
          sequence = 1;
          // jumpTimer runs from 20480 down, and values above 10240 are mirrored, so step rises to
          // 10239 and falls again.
          step     = (( jumpTimer < (10<<10) )? jumpTimer : (20<<10) - ( jumpTimer + 1 ));
          // The first third maps to 0 and the last to 511. The middle scales linearly, e.g. (6825
          // - 3413)*6/40 = 511.
          if      ( step < ((10<<10 )/3)) step   = 0;
          else if ( step < ((20<<10 )/3)) step   =((step - (10<<10 )/3 )*6/40 );
          else                            step   = 511;
        }
        else {
          sequence = 0;
          step     = ( animPhase/20 );
        }
        break;
      
      case 10:
        sequences  = Creature.hurtFrames;
        
        if ( jumpTimer > 0 ) {
          sequence   = 1;
          // Counts from 10240 down, giving steps 0 up to 511.
          step     = (( (10<<10) - jumpTimer )/20 );
        }
        else {
          sequence = 0;
          step     = ( animPhase/20 );
        }
        break;
    }
    
    // Draw the creature
    int nsteps  = sequences[sequence];
    // Sequence 0 gets 2n-2 steps, e.g. 3 becomes 4, so the frame index below runs 0 to 3.
    if (( sequence == 0 ) && ( nsteps > 1 ))
      nsteps += nsteps - 2;
    // The variant index is always 0; the frame index is (step*nsteps)>>9, with step in 0 to 511.
    g.drawRegion( Creature.frames[type][sequence][0][(step * nsteps )>>9], 0,0, width, height,  (( flip == 1 )? Sprite.TRANS_MIRROR : 0 ), this.x, this.y, Graphics.TOP|Graphics.LEFT );
  }
  
  /**
   * Does nothing for creatures.
   */
  public void despawn()
  {
  }
  
  /**
   * Checks whether the creature collides with the given actor.
   */
  public boolean hasRoomFor( Actor2 actor )
  {
    boolean hasRoom = false;
    switch ( this.type ) {
      case 0:
      case 4:
        hasRoom  = super.hasRoomFor( actor );
        break;
      
      case 6:
      case 10:
        // Horizontal overlap and the actor's bottom below the creature's top
        int topOffset = (( this.type == 6 )? -5 : -((3+(( GameScreen.activeInvaderIndex != -1 )? 1:0 ))*33/6) );
        int centerSelf  = this.centerX(), centerOther  = actor.centerX(), halfWidth  = width/2;
        // Centres must be less than half this creature's width apart. The actor's bottom edge must
        // lie below this.y + topOffset.
        if ((( centerSelf < (centerOther + halfWidth)) && ( centerSelf > (centerOther - halfWidth))) && (( actor.y + actor.height) > ( this.y + topOffset )))
          hasRoom = true;
        break;
    }
    
    return hasRoom;
  }
  
  /**
   * Checks whether the given actor can interact with the creature.
   */
  public boolean isValidTarget( Actor2 actor )
  {
    boolean isValid = true;
    switch ( this.type ) {
      case 0:
      case 4:
        // Types 0 and 4 expect a Vehicle; any other actor makes this cast throw
        // ClassCastException.
        int shotKind = ((Vehicle)actor).kind;
        // Vehicle kind 3 only counts once the shot queue is empty; kind 6 never counts.
        isValid = ( shotKind != 6 ) && (( shotKind != 3 ) || ( GameScreen.bottomFeeders.size() == 0 ));
        break;
      
      case 6:
        // Jumping or stunned type 6 creatures cannot interact.
        if (( jumpTimer != 0 ) || ( stunTimer > 0 )) {
          isValid  = false;
          break;
        }
        
        Monster monster = (Monster)actor;
        // Enraged monsters of type 2 are immune.
        if (( monster.type == 2 ) && ( monster.enraged ))
          isValid = false;
        break;
      
      case 10:
        // Type 10 rejects obstacles and already stunned actors, as well as actors whose bottom
        // lies more than 33 above this creature's top.
        if (( jumpTimer != 0 ) || ( actor instanceof Obstacle ))
          isValid = false;
        else if (( ((Actor)actor).stunTimer != 0 ) || (( actor.y + actor.height) <= ( this.y - 33 )))
          isValid = false;
        break;
    }
    
    return isValid;
  }
  
  /**
   * What happens when the creature touches the given actor.
   *
   * @param actor The touched actor.
   */
  public void onAttack( Actor2 actor )
  {
    switch ( this.type ) {
      case 0:
      case 4:
        ((Vehicle)actor).onAction();
        break;
      
      case 6:
        Monster monster = (Monster)actor;
        // Deals 2 damage, then stuns itself for 28 ms, stops, and starts a jump unless one is
        // already running.
        monster.takeDamage( 2 );
        
        stunTimer  = (7*4 );
        velX = 0;
        targetVelocityX = 0;
        if ( jumpTimer == 0 )
          jumpTimer  = (20<<10);
        // State 0 keeps it standing once the stun and jump end.
        state      = 0;
        break;
      
      case 10:
        ((Actor)actor).stunTimer = (25<<10);
        jumpTimer  = (10<<10);
        break;
    }
  }
  
  /**
   * Moves the creature relative to the given actor.
   *
   * @param actor The other actor.
   */
  public void onHit( Actor2 actor )
  {
    int x0 = this.centerX(),         y0 = this.centerY();
    int x1 = actor.centerX(),   y1 = actor.centerY();
    
    switch ( this.type ) {
      case 0:
        // Pushes away from the actor's centre: faster beyond 12 px, slower beyond 4 px, and not at
        // all when nearly aligned.
        if      ( x0 > x1 + 12 )   velX = -921;
        else if ( x0 < x1 - 12 )   velX = +921;
        else if ( x0 > x1 + 4 )    velX = -665;
        else if ( x0 < x1 - 4 )    velX = +665;
        else                       velX = 0;
        break;
      
      case 4:
        // Type 4 is pushed on both axes; equal centres leave that velocity unchanged.
        if      ( x0 > x1 )        velX = -1024;
        else if ( x0 < x1 )        velX = +1024;
        
        if      ( y0 > y1 )        velY = -1024;
        else if ( y0 < y1 )        velY = +1024;
        break;
      
      case 6:
      case 10:
        // Types 6 and 10 get a strong sideways push; the next AI pass overwrites it unless a
        // target is held.
        if      ( x0 > x1 )        velX = -1792;
        else if ( x0 < x1 )        velX = +1792;
        break;
    }
  }
}
