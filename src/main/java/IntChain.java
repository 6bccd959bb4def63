/**
 * Experimental intelligent container for int-values.
 * 
 */
public final class IntChain {

	public int capacity;

	public int value;

	public IntChain parent;

	/**
	 * Builds a three-link chain. The root has capacity 1, and each link holds at most its own
	 * capacity minus its parent's.
	 */
	public static IntChain createChain( int capacity, int midCapacity ) {
		IntChain root = new IntChain( 1, null );
		IntChain rootChain = new IntChain( midCapacity, root );
		return new IntChain( capacity, rootChain );
	}

	public static IntChain createPair( int capacity, int maxValue ) {
		IntChain root = new IntChain( maxValue, null );
		return new IntChain( capacity, root );
	}

	public static IntChain createRoot() {
		return new IntChain( 1, null );
	}

	/**
	 * Receives a value to be incremented or decremented.
	 * 
	 * @param a
	 *          1 to increment, -1 to decrement.
	 * 
	 * @return 0 if the step was taken, else the value passed on.
	 */
	public final int consume( int a ) {
		if( parent != null ) {
			a = parent.consume( a );
			if( a == 1 ) {
				if( value != capacity - parent.capacity ) {
					value++;
					a = 0;
				}
			}
			else if( a == -1 ) {
				if( value != 0 ) {
					value--;
					a = 0;
				}
			}
		}
		return a;
	}

	/**
	 * Distributes from a root value from a higher sub chain.
	 * 
	 * @param a
	 *          The root value.
	 */
	public final void distribute( int a ) {
		if( parent != null ) {
			if( a > capacity - parent.capacity ) {
				value = capacity - parent.capacity;
			}
			else {
				value = a;
			}
			parent.distribute( a - value );
		}
	}

	public final int sumValues() {
		// The root holds no value of its own and always counts as 0.
		if( parent == null ) return 0;
		return value + parent.sumValues();
	}

	public final int depth() {
		if( parent == null ) return 1;
		return 1 + parent.depth();
	}

	public final boolean isEmpty() {
		if( value == 0 ) return true;
		return false;
	}

	public final boolean isFull() {
		// Throws NullPointerException when called on a root, because a root has no parent.
		if( value == capacity - parent.capacity ) return true;
		return false;
	}

	// ///////////////
	// Private stuff.
	// ///////////////
	private IntChain( int capacity, IntChain parent ) {
		this.capacity = capacity;
		this.parent = parent;
	}

}
