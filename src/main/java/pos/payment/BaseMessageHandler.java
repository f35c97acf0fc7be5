/*
 * Base for terminal message handlers: it holds the serializer, the message reader and the
 * listener, derives a log id from the listener's workstation id, and wraps XML conversion and tag
 * sniffing for subclasses.
 */
package pos.payment;

import payment.terminal.DeviceUtils;
import serialization.Serializer;
import terminal.ExternalTerminal;
import terminal.connection.MessageReader;

public abstract class BaseMessageHandler {

    private final Serializer serializer;
    protected final MessageReader terminal;
    protected final String logId;
    protected ExternalTerminal listener;

    public BaseMessageHandler(Serializer serializer, MessageReader terminal, ExternalTerminal listener) {
        this.serializer = serializer;
        this.terminal = terminal;
        // listener must be non-null here, because its workstation id is read before the field is
        // assigned.
        this.logId = DeviceUtils.resolveDeviceId(listener.getWorkstationId());
        this.listener = listener;
    }

    protected void releaseTerminal() {
        this.terminal.stop();
    }

    /**
     * Any exception from the serializer is swallowed and becomes null, so callers must treat null
     * as an unparseable message.
     */
    protected Object deserialize(String data, Class clazz) {
        try {
            return serializer.deserialize(data, clazz);
        } catch (final Exception e) {
            return null;
        }
    }

    protected boolean isCardServiceResponse(String line) {
        // Case-insensitive substring test, so a line containing "<CARDSERVICERESPONSE ..."
        // anywhere matches; null gives false.
        return line != null && line.toLowerCase().contains("<cardserviceresponse");
    }

    protected boolean isDeviceRequest(final String xml) {
        return xml != null && xml.toLowerCase().contains("<devicerequest");
    }


    /**
     * Unlike deserialize, failures here are not caught and reach the caller.
     */
    protected String toXml(Object object) {
        return serializer.serialize(object);
    }

}
