/*
 * Converts message objects to and from XML through a SerializerCore set up with type bindings,
 * enum converters and a UTF-8 XML declaration. The constructor registers the root and private-data
 * bindings and installs a converter lookup for five enum types; deserialize and serialize wrap the
 * core, log failures and rethrow them unchecked. serialize also strips empty self-closing elements
 * from its output, and getInstance hands out a lazily created shared codec.
 */
package pos.payment;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import app.payment4.PaymentMethod;
import binding.ClassBinding;
import binding.RootBinding;
import code.CodeValue;
import flag.FlagValue;
import format.XmlHeader;
import log.Logger;
import payment.terminal.TerminalRequestType;
import payment.terminal.TerminalResult;
import persist.SerializerCore;
import registry.Binder;
import registry.MappingRegistry;
import serialization.Serializer;
import transform.Converter;
import transform.GateService;

public class XmlMessageCodec implements Serializer {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static XmlMessageCodec instance;
    private final SerializerCore serializerCore;
    private GateService converterProvider;

    public XmlMessageCodec() {
        final MappingRegistry registry = new MappingRegistry();
        final Binder binder = new Binder(registry);
        try {
            // If either binding fails to register, construction aborts with an unchecked
            // exception, so no codec exists with a partial registry.
            registry.register(CloseRunTable.class, RootBinding.class);
            registry.register(PrivateData.class, ClassBinding.class);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        this.converterProvider = new GateService() {
            @Override
            public final Converter getConverter(final Class clazz) {
                // Only these five enum types get a converter; any other class, enum or not, gets
                // null from this lookup.
                if (clazz.isEnum()) {
                    if (clazz.equals(TerminalRequestType.class)) {
                        return new TypeEnumAdapter(clazz);
                    }
                    if (clazz.equals(FlagValue.class)) {
                        return new FlagEnumAdapter(clazz);
                    }
                    if (clazz.equals(TerminalResult.class)) {
                        return new FieldEnumAdapter(clazz);
                    }
                    if (clazz.equals(PaymentMethod.class)) {
                        return new ValueEnumAdapter(clazz);
                    }
                    if (clazz.equals(CodeValue.class)) {
                        return new CodeEnumAdapter(clazz);
                    }
                }
                return null;
            }
        };
        this.serializerCore = new SerializerCore(binder, converterProvider, new XmlHeader("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"));
    }

    public static XmlMessageCodec getInstance() {
        if (instance == null) {
            instance = new XmlMessageCodec();
        }
        return instance;
    }

    @Override
    public Object deserialize(final String input, final Class clazz) {
        try {
            return this.serializerCore.read(clazz, input, false);
        } catch (final Exception e) {
            // Logs the full input and target type, then rethrows wrapped; when called through
            // BaseMessageHandler.deserialize this ends as a null result.
            Logger.log("Unable to deserialize input: " + input + " to type " + clazz.getSimpleName());
            throw new RuntimeException(e);
        }
    }

    @Override
    public String serialize(final Object input) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            this.serializerCore.write(input, outputStream);
        } catch (final Exception e) {
            Logger.log("Unable to serialize input: " + input);
            throw new RuntimeException(e);
        }
        try {
            // The regex drops empty self-closing elements whose name is letters and digits,
            // optionally followed by whitespace: "<A><B/><C>1</C><D /></A>" becomes
            // "<A><C>1</C></A>". Elements with attributes, such as <B x="1"/>, or with other
            // characters in the name, such as ':' or '-', are kept.
            return new String(outputStream.toByteArray(), "UTF-8").replaceAll("<[A-Za-z0-9]+?\\s*?\\/>", "");
        } catch (final UnsupportedEncodingException e) {
            Logger.log("Unable to encode input " + input + " using UTF-8");
            throw new RuntimeException(e);
        }
    }

    /**
     * Each adapter formats its enum through toString and parses by scanning the enum's constants
     * for an exact, case-sensitive toString match, returning null when none matches; if two
     * constants print the same text, the first declared wins.
     */
    final class TypeEnumAdapter implements Converter {
        private final Class<?> enumType;

        public TypeEnumAdapter(final Class<?> enumType) {
            this.enumType = enumType;
        }

        @Override
        public final String format(final Object object) {
            // A value that is not a TerminalRequestType throws ClassCastException here.
            return ((TerminalRequestType) object).toString();
        }

        @Override
        public final Object parse(final String value) {
            // Example: if a constant prints as "X", parse("X") returns it, while parse("x") or
            // parse(null) returns null.
            for (final Object obj : enumType.getEnumConstants()) {
                if (obj.toString().equals(value)) {
                    return (TerminalRequestType) obj;
                }
            }
            return null;
        }
    }

    /**
     * Same toString scheme, for CodeValue constants.
     */
    final class CodeEnumAdapter implements Converter {
        private final Class<?> enumType;

        public CodeEnumAdapter(final Class<?> enumType) {
            this.enumType = enumType;
        }

        @Override
        public final String format(final Object object) {
            return ((CodeValue) object).toString();
        }

        @Override
        public final Object parse(final String value) {
            for (final Object obj : this.enumType.getEnumConstants()) {
                if (obj.toString().equals(value)) {
                    return (CodeValue) obj;
                }
            }
            return null;
        }
    }

    /**
     * Same toString scheme, for PaymentMethod values such as the card circuit PaymentExecutor
     * passes on.
     */
    final class ValueEnumAdapter implements Converter {
        private final Class<?> enumType;

        public ValueEnumAdapter(final Class<?> enumType) {
            this.enumType = enumType;
        }

        @Override
        public final String format(final Object object) {
            return ((PaymentMethod) object).toString();
        }

        @Override
        public final Object parse(final String value) {
            for (final Object obj : enumType.getEnumConstants()) {
                if (obj.toString().equals(value)) {
                    return (PaymentMethod) obj;
                }
            }
            return null;
        }
    }

    /**
     * Same toString scheme, for FlagValue constants.
     */
    final class FlagEnumAdapter implements Converter {
        private final Class<?> enumType;

        public FlagEnumAdapter(final Class<?> enumType) {
            this.enumType = enumType;
        }

        @Override
        public final String format(final Object object) {
            return ((FlagValue) object).toString();
        }

        @Override
        public final Object parse(final String value) {
            for (final Object obj : this.enumType.getEnumConstants()) {
                if (obj.toString().equals(value)) {
                    return (FlagValue) obj;
                }
            }
            return null;
        }
    }

    /**
     * Same toString scheme, for TerminalResult constants.
     */
    final class FieldEnumAdapter implements Converter {
        private final Class<?> enumType;

        public FieldEnumAdapter(final Class<?> enumType) {
            this.enumType = enumType;
        }

        @Override
        public final String format(final Object object) {
            return ((TerminalResult) object).toString();
        }

        @Override
        public final Object parse(final String value) {
            for (final Object obj : this.enumType.getEnumConstants()) {
                if (obj.toString().equals(value)) {
                    return (TerminalResult) obj;
                }
            }
            return null;
        }
    }
}
