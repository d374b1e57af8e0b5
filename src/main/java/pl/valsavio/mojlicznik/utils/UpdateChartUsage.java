/*
 * Holds one text value, given at construction, for display elsewhere.
 */
package pl.valsavio.mojlicznik.utils;

public class UpdateChartUsage{
	CharSequence text;

	public UpdateChartUsage(CharSequence text){
		this.text = text;
	}

	public CharSequence getText(){
		return text;
	}
}
