/*
 * Stateless class whose instances carry no data, only their type.
 */
package pl.valsavio.mojlicznik.utils;

public class SelectAlert{

	public SelectAlert(){
	}
}
