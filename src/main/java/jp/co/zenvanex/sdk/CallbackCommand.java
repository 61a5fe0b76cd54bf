/*
 * Base for commands whose execute runs the subclass's doExecute between the callback's start and
 * finish notifications whenever a callback is set; setCallback returns the command itself so calls
 * can be chained.
 */
package jp.co.zenvanex.sdk;

abstract class CallbackCommand implements Command {

	private CommandCallback callback;

	@Override
	public Command setCallback(CommandCallback callback) {
		this.callback = callback;
		return this;
	}

	public CommandCallback getCallback() {
		return callback;
	}

	@Override
	public final void execute() {
		CommandCallback callback = this.getCallback();

		if (callback != null)
			callback.onExecuteStart(this);

		doExecute();

		if (callback != null)
			callback.onExecuteFinish(this);
	}

	protected abstract void doExecute();
}
