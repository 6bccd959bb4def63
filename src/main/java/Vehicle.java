import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drop that the cursor collects.
 * 
 */
public final class Vehicle extends Actor2 {

	static final int METEO = 2;

	static final int COMPLEX_DRAG = 5;

	static final int METEO_LIGHT = 6;

	public static final byte[] frameCounts = { 3, 3, 3, 3, 3, 3, 1 };

	/** Animation frames for each kind. */
	public static Image[][] sprites;

	private static final byte[] widthTable = { 13, 13, 15, 19, 20, 27, 11 };
	private static final byte[] heightTable = { 13, 13, 13, 19, 22, 27, 21 };

	private static final short[] scoreValues = { 15, 35, 200, 40, 2000, 250, 0 };

	public static int slopeOffset;

	public int kind;

	public int timer;
	public int maxTimer;

	public boolean reversed;

	public Vehicle( int x, int y, int kind, boolean reversed ) {
		super();

		mode = 0;
		this.kind = kind;
		// Position uses 9-bit fixed point, so a pixel coordinate times 512 is stored.
		this.fixedX = x << 9;
		this.fixedY = y << 9;
		this.x = x;
		this.y = y;

		this.width = widthTable[ kind ];
		this.height = heightTable[ kind ];

		this.reversed = reversed;

		timer = -1;

		// The light meteor has a fixed lifetime that starts at once.
		if( kind == METEO_LIGHT ) {
			// Times are in the same 512-per-unit scale as offset; 51200 corresponds to 100 units.
			maxTimer = 51200;
			timer = 0;
			return;
		}

		// How long the others stay after landing depends on the slow-drop pet and level 0.
		if( GameScreen.hasSlowDropPet ) {
			maxTimer = 102400;
		}
		else {
			if( GameScreen.difficulty == 0 ) {
				maxTimer = 76800;
			}
			else {
				maxTimer = 10240;
			}
		}
	}

	/** Does this event have a particular action post contact? */
	public final void onAction() {
		applyScore();
		if( kind == COMPLEX_DRAG ) {
			GameScreen.dragActive = false;
		}
	}

	private void applyScore() {
		GameScreen.score += scoreValues[ kind ];
		despawn();
	}

	public final void update( int timeElapsed ) {

		// Advance the drop's time offset.
		int offset = 512 * timeElapsed * 35;
		offset /= 1000;

		// The animation runs at half speed with the slow-drop pet (hasSlowDropPet).
		int divisor = 1;
		if( GameScreen.hasSlowDropPet ) {
			divisor = 2;
		}

		// Tick the animation frame.
		animPhase += offset / divisor;
		// 12288 equals 24 units of 512, so one cycle covers the full frame range used in render.
		if( animPhase >= 12288 ) {
			animPhase = 0;
		}

		boolean move = true;

		// The drag effect never moves.
		if( kind == COMPLEX_DRAG ) move = false;

		// Handle regular timer actions.
		if( timer != -1 ) {
			timer += offset;
			if( timer > maxTimer ) {
				despawn();
				return;
			}
		}

		if (move) {
			if( kind == METEO_LIGHT ) {
				if( y >= 12 ) {
					// Rises until it nears the top.
					fixedY -= ( offset << 9 ) / GameScreen.cellScale;
				}
				else {
					timer = maxTimer - 1;
				}
			}
			else if(timer == -1 ) {
				// A reversed meteor climbs back up first.
				if( kind == METEO && reversed ) {

					if( y <= ( ( GameScreen.rowHeight + 2 ) * slopeOffset >> 9 ) + 1 ) {
						reversed = false;
					}
					else {
						// A reversed meteor climbs faster the farther it is below the slope line.
						fixedY -= 8 * ( ( fixedY / GameScreen.rowHeight ) - slopeOffset ) * offset / ( 512 - slopeOffset );
					}
				}
				// Otherwise it falls until it hits the ground.
				else {
					// Falls at half speed with the slow-drop pet (hasSlowDropPet).
					int scaledOffset = 1024;
					if( GameScreen.hasSlowDropPet ) {
						scaledOffset = 512;
					}
					fixedY += ( ( offset * scaledOffset ) / GameScreen.cellScale );
					// Clamped to rest on the level floor. Setting timer to 0 starts the despawn
					// countdown.
					if( ( fixedY >> 9 ) > GameScreen.rowHeight - height ) {
						fixedY = ( GameScreen.rowHeight - height ) << 9;
						timer = 0;
					}
				}
			}
		}
		syncPosition();
	}

	public final void render( Graphics g ) {

		// Pick a sprite.
		int phaseCount = frameCounts[ kind ];
		if( phaseCount > 1 ) {
			// A count of n becomes 2n-2 phases, e.g. 3 becomes 4, for ping-pong playback. The
			// image array must hold that many entries.
			phaseCount += phaseCount - 2;
		}
		final int desired = animPhase * phaseCount / 12288;

		g.drawImage( Vehicle.sprites[ kind ][ desired ], x, y, 0x00 );
	}

	/** Removes this drop once collected or expired. */
	public final void despawn() {
		if( kind == COMPLEX_DRAG ) {
			GameScreen.dragEffect = null;
		}
		else {
			// Only the drag effect is cleared through its own reference; every other kind is
			// removed from the pending events.
			GameScreen.drops.removeElement( this );
		}
	}

}
