/*
 * KView4 implements this callback and turns a startup computer number into startupComputer.
 */
package lorbevo;

/**
 * Told by a frame when its connection to the switch has been set up, before the switch's screen
 * arrives.
 */
interface StartupHandler {
	void onConnected();
}
