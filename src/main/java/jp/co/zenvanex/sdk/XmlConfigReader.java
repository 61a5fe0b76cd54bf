/*
 * Flattens an XML resource into a map from element name to trimmed text in one pass over the pull
 * parser's events. Text is stored under the most recent start or end tag name, and a repeated name
 * keeps its last value. A missing resource or parse error returns whatever was collected so far.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class XmlConfigReader {

	public static Map<String, String> readConfig(Context context, int resourceId) {
		Map<String, String> map = new HashMap<String, String>();
		XmlResourceParser parser = null;
		try {
		    parser = context.getResources().getXml(resourceId);
			
			int event = parser.getEventType();
			String name = "";
			while (event != XmlResourceParser.END_DOCUMENT) {
				switch (event) {
				case XmlResourceParser.START_TAG:
					name = parser.getName();
					break;
				case XmlResourceParser.TEXT:
					// Removes the two-character sequences backslash-r and backslash-n, not real
					// line breaks, then trims whitespace.
					String value = parser.getText().replace("\\r", "").replace("\\n", "").trim();
					map.put(name, value);
					break;
				case XmlResourceParser.END_TAG:
					name = parser.getName();
					break;
				}
				event = parser.next();
			}
		} catch (Resources.NotFoundException e) {
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}finally{
			if ( parser != null){
				// Closed in finally, so the parser is released even after an error.
				parser.close();
			}
		}
		return map;
	}
}
