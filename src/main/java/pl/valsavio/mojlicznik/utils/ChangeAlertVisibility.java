package pl.valsavio.mojlicznik.utils;

//zmiana widoczności popupów
public class ChangeAlertVisibility{

	/**
	 * Carries no data; the type alone signals a change in popup visibility.
	 */
	public ChangeAlertVisibility(){
	}
}
