package com.evrivel.ue4.touch;

import com.evrivel.ue4.ui.UIHelperBase;

import decoder.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments of one touch command, parsed from its JSON argument string:
 * {"x": .., "y": .., "width": .., "height": .., "counter": .., "finger": ..}.
 * The position is given against the sender's width and height and converted with the UIHelper.
 * An up command carries no position: TouchHelper gives it the last one.
 */
final class TouchArguments
{
	private static final String CMD_UP = StringDecoder.decodeKeyed("", 'P', '\u00e4', '\u0002');

	float x;
	float y;
	final long counter;
	final String finger;

	TouchArguments(UIHelperBase uiHelper, String command, String argsString) throws JSONException {
		JSONObject json = new JSONObject(argsString);
		counter = json.getLong("counter");
		finger = json.optString("finger", null);
		if (!command.toLowerCase().equals(CMD_UP)) {
			x = uiHelper.convertDpToPixel((float) json.getDouble("x"), (float) json.getDouble("width"), true);
			y = uiHelper.convertDpToPixel((float) json.getDouble("y"), (float) json.getDouble("height"), false);
		}
	}
}
