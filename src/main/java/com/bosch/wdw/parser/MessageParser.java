/*
 * Turns a raw JSON string into a Message with meta, data and position parts for the evaluator.
 * Fields read with get must be present or parse throws JSONException; fields read with opt fall
 * back to 0 for ints, NaN for doubles, or are left unset for tags.
 */
package com.bosch.wdw.parser;

import com.bosch.wdw.internal.evaluation.message.Coordinates;
import com.bosch.wdw.internal.evaluation.message.EventData;
import com.bosch.wdw.internal.evaluation.message.Message;
import com.bosch.wdw.internal.evaluation.message.Meta;
import com.bosch.wdw.internal.evaluation.message.Position;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {

    public Message parse(String rawMessage) throws JSONException {
        JSONObject mainNodeJsonObj = new JSONObject(rawMessage);

        JSONObject metaNodeJsonObj = mainNodeJsonObj.getJSONObject("meta");
        Meta metaObj = new Meta();
        metaObj.setHeadingDirection(metaNodeJsonObj.optInt("headingDirection"));
        metaObj.setHeadingRelevance(metaNodeJsonObj.optInt("headingRelevance"));
        // lifetime and radius are required, while headingDirection and headingRelevance default to
        // 0; with headingRelevance 0 the heading test in isWwdInFront can never pass, since the
        // difference is never below 0.
        metaObj.setLifetime(metaNodeJsonObj.getInt("lifetime"));
        metaObj.setRadius(metaNodeJsonObj.getInt("radius"));

        JSONObject dataNodeJsonObj = mainNodeJsonObj.getJSONObject("data");
        EventData dataObj = new EventData();
        dataObj.setDriveId(dataNodeJsonObj.getString("driveId"));
        dataObj.setUniqueId(dataNodeJsonObj.getString("uniqueId"));
        dataObj.setEvent(dataNodeJsonObj.getString("event"));
        // Kept as text; the evaluator parses it later and drops messages whose format it rejects.
        dataObj.setTimeGenerated(dataNodeJsonObj.getString("timeGenerated"));
        List<String> tagsList = new ArrayList<String>();
        // optJSONArray gives null when "tags" is missing or is not an array, so tags are optional.
        if (dataNodeJsonObj.optJSONArray("tags") != null) {
            for (int i = 0; i < dataNodeJsonObj.getJSONArray("tags").length(); i++) {
                // optString gives each entry's text form, so non-string tags are stored as their
                // string representation.
                tagsList.add(dataNodeJsonObj.getJSONArray("tags").optString(i));
            }
            dataObj.setTags(tagsList);
        }

        JSONObject locationNodeJsonObj = mainNodeJsonObj.getJSONObject("location");
        JSONObject gpsNodeJsonObj = locationNodeJsonObj.getJSONObject("gps");
        Coordinates coordinatesObj = new Coordinates();
        coordinatesObj.setLatitude(gpsNodeJsonObj.getDouble("latitude"));
        coordinatesObj.setLongitude(gpsNodeJsonObj.getDouble("longitude"));
        // Altitude and both accuracies are truncated to int and become 0 when absent.
        coordinatesObj.setAltitude(gpsNodeJsonObj.optInt("altitude"));
        coordinatesObj.setHorizontalAccuracy(gpsNodeJsonObj.optInt("horizontalAccuracy"));
        coordinatesObj.setVerticalAccuracy(gpsNodeJsonObj.optInt("verticalAccuracy"));
        // bearing takes precedence over heading; if neither exists getDouble throws, so one of
        // them is required.
        if (gpsNodeJsonObj.has("bearing")) {
            coordinatesObj.setHeading(gpsNodeJsonObj.getDouble("bearing"));
        } else {
            coordinatesObj.setHeading(gpsNodeJsonObj.getDouble("heading"));
        }
        // A missing speed becomes NaN rather than 0.
        coordinatesObj.setSpeed(gpsNodeJsonObj.optDouble("speed"));

        Position positionObj = new Position(coordinatesObj);

        Message messageObj = new Message();
        messageObj.setData(dataObj);
        messageObj.setPosition(positionObj);
        messageObj.setMeta(metaObj);

        return messageObj;

    }
}
