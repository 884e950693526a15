/*
 * Fixed set of change kinds, each instance holding an int code; equals and hashCode go by that
 * code alone, so two instances with the same code are equal. toString maps codes 0 to 4 to
 * lowercase names and throws IllegalStateException for any other code.
 */
package alretor.transfer.clientme.util;

public final class ChangeKind {

    /**
	 * No change
	 */ 
	public static final ChangeKind UNCHANGED = new ChangeKind(0);
    
	/**
	 * Media Type has changed
	 */
	public static final ChangeKind MEDIA_TYPE = new ChangeKind(1);

	static {
		// uri, unknown and none kinds
		new ChangeKind(2);
		new ChangeKind(3);
		new ChangeKind(4);
	}
    
    private int value;
    
    /**
     * Private, so instances are made only inside this class.
     */
    private ChangeKind(int value) {
    	this.value = value;
    }

    public final int getValue() {
    	return this.value;
    }
        
    public final boolean equals(Object o){    	
    	if (o instanceof ChangeKind && ((ChangeKind)o).value == this.value) {
    		return true;
    	} else {
    		return false;
    	}
    }

    public final int hashCode(){
    	return value;
    }

    public final String toString() {
	    switch(value) {
		    case 0: return "unchanged";
		    case 1: return "media_type";
		    case 2: return "uri";
		    case 3: return "unknown";
		    case 4: return "none";
		    default: throw new IllegalStateException("Unknown value");
	    }
    }
}
