/*
 * Command that holds a tag and a JSON record and, when executed, passes both to the EventProvider
 * from ServiceLocator.
 */
package jp.co.zenvanex.sdk;

import org.json.JSONObject;

class SendRecordCommand extends CallbackCommand {

	private String tag;
	private JSONObject record;

	public SendRecordCommand(String tag, JSONObject record) {
		this.tag = tag;
		this.record = record;
	}

	@Override
	protected void doExecute() {
		EventProvider provider = ServiceLocator.getEventProvider();
		provider.sendRecord(tag, record);
	}
}
