package command;

/**
 * Callbacks around command execution. Both receive the same command object.
 */
public interface CommandListener {

	/**
	 * Callback method, sobald die Ausführung eines Befehls gestartet ist 
	 */
	void onCommandStarted( Command command );
		
	
	/**
	 * Callback method, sobald die Ausführung eines Befehls beendet ist
	 */
	void onCommandFinished( Command command );
}
