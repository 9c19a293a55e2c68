package com.bosch.wdw.internal.evaluation.message;

/**
 * One parsed server message. It keeps Object's equals, so each message is only equal to itself.
 */
public class Message {

    private EventData data;
    private Position position;
    private Meta meta;

    public EventData getData() {
        return data;
    }

    public void setData(EventData data) {
        this.data = data;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
