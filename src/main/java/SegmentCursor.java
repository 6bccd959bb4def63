/**
 * Segment-based cursor used for interpolation.
 */
public final class SegmentCursor
{
  // Lengths of the segments
  public  int[]     segmentLengths;
  
  // Index of the current segment
  public int         segmentIndex;
  
  // Start position of the current segment
  public int         segmentStart;
  
  // Overall position
  public int         position;
  
  // End position of the current segment
  public int         segmentEnd;
  
  // Per-segment flags, cleared on start
  public boolean     visited[];
  
  // Direction of the progress (+1 or -1)
  public int         direction;
  
  // Speed multiplier, zero once finished
  public int         remaining;
  
  // The overall segment count
  public  int         segmentCount;
  
  // Offset within the current segment
  public  int         segmentOffset;
  
  // The length of the segment
  public  int         segmentLength;
  
  // The total length of all segments
  public  int         totalLength;
  
  // Set when new segments were assigned
  private boolean    initialized = false;
  
  // Listener to handle segment changes
  public Widget listener;
  
  // Restart at the end
  public boolean     looping;
  
  /**
   * Creates a new sequence.
   *
   * @param listener The listener object.
   * @param segments The array with the segments.
   * @param looping  Whether to restart at the end.
   */
  public SegmentCursor( Widget listener, int[] segments, boolean looping )
  {
    this.listener = listener;
    
    // Non-zero so a cursor without segments can still be divided by before start.
    segmentLength = 1;
    
    // Without segments they must be assigned later
    if ( segments != null ) {
      setSegments( segments );
    }
    this.looping = looping;
  }
  
  /**
   * Assigns the segments to this sequence.
   *
   * @param segments The array with the segments.
   */
  public void setSegments( int segments[] )
  {
    // Transfer data and calculate sum
    segmentCount = segments.length;
    visited   = new boolean[ segments.length ];
    totalLength = 0;
    for ( int i = 0; i < segmentCount; i++ ) {
      totalLength += segments[i];
      visited[i] = false;
    }
    segmentLengths = segments;
    
    // Finish
    initialized = true;
  }
  
  /**
   * Prepares for progress; the sign of the argument gives the direction,
   * its magnitude the speed.
   */
  public void start( int direction )
  {
    if ( direction > 0 ) {
      // Start at the first segment
      this.remaining = direction;
      this.direction = +1;
      segmentIndex = 0;
      position  = 0;
      segmentOffset = 0;
      // Forward extents are inclusive, e.g. a first segment of 5 covers positions 0 to 4.
      segmentLength = segmentLengths[0] - 1;
      segmentStart  = 0;
      segmentEnd = segmentLengths[0] - 1;
      if ( listener != null )
        listener.onAnimate( this );
    }
    else if ( direction < 0 ) {
      // Start at the last segment
      this.remaining = -direction;
      this.direction = -1;
      segmentIndex = segmentCount - 1;
      position  = totalLength - 1;
      segmentOffset = segmentLengths[segmentCount - 1] - 1;
      segmentLength = segmentLengths[segmentCount - 1] - 1;
      segmentStart  = totalLength - 1;
      // Backward, segmentEnd is the lowest position of the segment and the walk goes downward.
      segmentEnd = totalLength - segmentLengths[segmentCount - 1];
      if ( listener != null )
        listener.onAnimate( this );
    }
    
    // Reset visited array
    for ( int i = 0; i < segmentCount; i++ )
      visited[i] = false;
  }
  
  /**
   * Progresses the sequence and returns the listener's last result.
   *
   * @param units The elapsed units.
   *
   * @return The last callback result.
   */
  public Object advance( int units )
  {
    // Get the relative shift unit
    int shift = units * (direction * remaining);
    
    // Nothing to do
    if ( shift == 0 )
      return null;
    
    Object   result = null;
    
    // Move and clamp the position
    position  += shift;
    // Clamped to one past either end, enough to cross the last boundary and end the loop.
    if ( position > totalLength )
      position  = totalLength;
    if ( position < -1 )
      position  = -1;
    
    // Step through the passed segments
    int lastIndex   = (direction == 1)? segmentCount - 1  : 0;
    // Several segments can be passed in one call; each crossing notifies the listener.
    while ((direction == 1) && ( position > segmentEnd ) ||
           (direction ==-1) && ( position < segmentEnd )) {
      if ( listener != null ) {
        initialized   = false;
        result    = listener.handle(this);
        
        // Stop if the listener assigned new segments
        if ( initialized )
          break;
      }
      
      // Signal end-of-sequence
      if ( segmentIndex == lastIndex ) {
        if ( looping ) {
          // Restarts with the same speed and direction; the offset is left as set by start.
          start( direction * remaining );
          return result;
        }
        else {
          remaining = 0;
          break;
        }
      }
      
      // Move to the next segment
      segmentIndex += direction;
      
      // Segment extents
      segmentStart  = segmentEnd + direction;
      // Each segment's end moves by its length in the current direction.
      segmentEnd += direction * segmentLengths[segmentIndex];
      
      if ( listener != null )
        listener.onAnimate( this );
    }
    
    // Offset within the active segment
    initialized = false;
    segmentOffset = (direction == 1)? position - segmentStart   : position - segmentEnd;
    segmentLength =  segmentLengths[segmentIndex];
    
    return result;
  }
}
