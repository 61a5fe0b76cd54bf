/*
 * Told when a queued command starts and finishes executing.
 */
package jp.co.zenvanex.sdk;

interface CommandCallback {
	void onExecuteStart(Command command);

	void onExecuteFinish(Command command);
}
