/*
 * Work that CommandQueue runs; setCallback returns the command so that enqueue can chain it.
 */
package jp.co.zenvanex.sdk;

interface Command {
	Command setCallback(CommandCallback callback);

	void execute();
}
