/*
 * Holds one float y value and compares instances by that value, so two objects built with the same
 * y are equal and share a hash.
 */
package pl.valsavio.mojlicznik.utils;

public class AlertBarMoved{
	float y;

	public AlertBarMoved(float y){
		this.y = y;
	}

	public float getY(){
		return y;
	}

	public boolean equals(Object o){
		if(this == o){
			return true;
		}
		if(o == null || getClass() != o.getClass()) return false;

		AlertBarMoved that = (AlertBarMoved)o;

		return Float.compare(that.y, y) == 0;
	}

	@Override
	public int hashCode(){
		// Both +0.0f and -0.0f hash to 0, because -0.0f == +0.0f; equals still keeps them apart
		// through Float.compare.
		return (y != +0.0f ? Float.floatToIntBits(y) : 0);
	}
}
