/*
 * Drives one payment transaction with a terminal as a chain of states, where each changeState call
 * runs that state's handler at once on the calling thread. start registers a byte receiver on the
 * output stream, copies the workstation id into the shared TransactionContext and writes the
 * request a subclass builds; the machine then idles until the receiver feeds terminal bytes back
 * in. Incoming messages are routed by request id, and a matching service response leads to receipt
 * printing, then optional identification and signature requests through the callback, and finally
 * returnResult. The nested builders fill the fields and context before start.
 */
package app.terminal.impl;

import java.util.Optional;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import common.DataExchange;
import common.LogLevel;
import common.Logger;
import common.Serializer;
import terminal.ExternalTerminal;
import identity.IdGenerator;
import io.DataStream;
import app.link.BaseConnection;
import message.AbortPayload;
import message.OutputMessage;
import message.RequestMessage;
import message.ServiceRequest;
import message.ServiceResponse;
import message.TerminalConfig;
import message.TerminalInfo;
import message.TerminalResponse;
import app.payment4.PaymentReceipt;
import terminal.Callback;
import payment.terminal.TerminalRequestType;
import util.AbstractBuilder;
import util.Checks;
import util.MessageParser;
import app.xml.serializer.XmlSerializer;

/**
 * The PaymentStateMachine implements the communication state machine (state design pattern)
 * needed to execute transactions with the terminal.
 *
 * Instances of this abstract class main steps during the payment are:
 * <ol>
 * <li>Transaction request</li>
 * <li>Display request(s) handling</li>
 * <li>Printer request(s) handling</li>
 * <li>Receipt printing and store journal data</li>
 * <li>Store eJournal data</li>
 * <li>DCC offers</li>
 * </ol>
 *
 * It also asks the callback for the customer identification, the merchant signature
 * and the customer signature when required.
 */
public abstract class PaymentStateMachine extends ContextBase {
    /**
     * Classifies raw terminal messages, extracts their request ids during analysis and formats
     * e-journal text.
     */
    private final MessageParser parser = new MessageParser();
    /**
     * One encoding serves both directions: it encodes outgoing XML and decodes the bytes the
     * terminal sends back.
     */
    protected Charset charset = Charset.forName("UTF-8");
    /**
     * Starts as an id generated in the constructor and can be replaced through the builder; it
     * becomes the context's device id and is sent in abort requests.
     */
    private String workstationId;
    /**
     * Converts messages between objects and XML; in this class only useDefaultCodec assigns it, so
     * it has to be set before start, since sending and parsing both call it.
     */
    protected Serializer serializer;
    /**
     * May stay null; log then drops every message.
     */
    private Logger logger;
    /**
     * The stream used to send requests to the terminal
     * and to receive the terminal messages
     */
    protected DataStream outputStream;
    protected BaseConnection terminal;

    /**
     * Instantiate this with a Builder.
     */
    public PaymentStateMachine() {
        // Each machine owns a fresh TransactionContext, which every state reads and writes through
        // getContext.
        super(new TransactionContext());
        this.workstationId = IdGenerator.generate();
    }

    /**
     * Registers a receiver on the data stream: the received bytes are stored as the response data
     * of the current context and analysed in the state ANALYSING_NEW_TERMINAL_MESSAGE.
     */
    private void setupMessageListener() {
        // Needs outputStream to be set already, since it registers on that stream; each delivery
        // replaces the previous response data before analysis starts.
        outputStream.setReceiver(new DataStream.Receiver() {
            public void onBytes(byte[] bytes) {
                ((TransactionContext) getContext()).setResponseData(bytes);
                // Analysis runs synchronously on whatever thread delivers the bytes and continues
                // from there into response processing and printing.
                changeState(SResult.ANALYSING_NEW_TERMINAL_MESSAGE);
            }
        });
    }

    /**
     * Hands the text kept by the PROCESSING_E_JOURNAL_OUTPUT state to the callback; the
     * STORING_E_JOURNAL state reaches it after checking that text is non-null.
     */
    protected void storeEJournal() {
        ((TransactionContext) getContext()).getCallback().storeEJournal(((TransactionContext) getContext()).getEJournalText());
    }

    /**
     * Builds the transaction request; its id is stored as the service request id and later used to
     * recognise the terminal's response.
     */
    protected abstract RequestMessage createRequest(TransactionContext context);

    /**
     * Lets the builder set the private logger of the machine it is building.
     */
    static void setLogger(final PaymentStateMachine machine, final Logger logger) {
        machine.logger = logger;
    }

    /**
     * Lets the builder replace the generated workstation id before start.
     */
    static void setWorkstationId(final PaymentStateMachine machine, final String workstationId) {
        machine.workstationId = workstationId;
    }

    protected Optional findOptionalOutput() {
        ((TransactionContext) getContext()).getStatus();
        // getStatus() yields null
        throw new NullPointerException();
    }

    /**
     * Does nothing here; a subclass can override it to react to delivery box output.
     */
    protected void onDeliveryBoxOutput() {

    }

    protected void onEReceiptOutput() {
        ((TransactionContext) getContext()).getStatus();
        // getStatus() yields null
        throw new NullPointerException();
    }

    /**
     * Dispatches the given state to {@link #dispatchState}.
     *
     * @param state
     *            the state to handle
     */
    @Override
    protected void handleState(final Enum<?> state) {
        // The cast requires every state passed to changeState in this machine to be an SResult;
        // any other enum fails with ClassCastException.
        dispatchState((SResult) state);
    }

    /**
     * Starts from a new list, so a null or empty input returns an empty list and the receipt built
     * from it has no lines.
     */
    protected List convertList(final List list) {
        final List l = new ArrayList();
        if (list != null) {
            final Iterator iterator = list.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                // the items cannot be converted
                throw new NullPointerException();
            }
        }
        return l;
    }

    protected void processCustomerDisplayOutput() {
        ((TransactionContext) getContext()).getStatus();
        // getStatus() yields null
        throw new NullPointerException();
    }

    protected void processCashierDisplayOutput() {
        final Optional optional = findOptionalOutput();
        if (optional.isPresent()) {
            if (((TransactionContext) getContext()).getCallback() != null) {
                ((TransactionContext) getContext()).getCallback().showCashierDisplay(Collections.singletonList((String) optional.get()));
            } else {
                ((TransactionContext) getContext()).getEndpoint();
            }
        }
    }

    protected void printCustomerReceipt() {
        // The customer items become the receipt lines and the context's duplicate flag decides
        // printingRequired.
        final PaymentReceipt.PaymentReceiptBuilder builder = PaymentReceipt.builder();
        final TerminalConfig terminalConfig = ((TransactionContext) getContext()).getTerminalConfig();
        final TerminalInfo info = ((TransactionContext) getContext()).getTerminalInfo();
        final PaymentReceipt receipt = builder
                .setFormattedTextLines(convertList(((TransactionContext) getContext()).getCustomerItems()))
                .setPrintingRequired(((TransactionContext) getContext()).isDuplicate())
                .build();
        ((TransactionContext) getContext()).getCallback().printCustomerReceipt(receipt);
    }

    /**
     * Reached through PRINTING_DCC_OFFER once DCC items are non-null; they become the lines of the
     * receipt passed to the callback.
     */
    protected void printDccOffer() {
        final PaymentReceipt receipt = PaymentReceipt.builder()
                .setFormattedTextLines(convertList(((TransactionContext) getContext()).getDccItems())).build();
        ((TransactionContext) getContext()).getCallback().printDccOffer(receipt);
    }

    /**
     * Journal items become the receipt lines passed to the callback's journal printer.
     */
    protected void printJournalReceipt() {
        final PaymentReceipt receipt = PaymentReceipt.builder()
                .setFormattedTextLines(convertList(((TransactionContext) getContext()).getJournalItems())).build();
        ((TransactionContext) getContext()).getCallback().printJournalReceipt(receipt);
    }

    /**
     * Merchant items become the receipt lines passed to the callback's merchant printer.
     */
    protected void printMerchantReceipt() {
        final PaymentReceipt receipt = PaymentReceipt.builder()
                .setFormattedTextLines(convertList(((TransactionContext) getContext()).getMerchantItems())).build();
        ((TransactionContext) getContext()).getCallback().printMerchantReceipt(receipt);
    }

    protected void processCustomerReceiptPrinter() {
        ((TransactionContext) getContext()).getStatus();
        // getStatus() yields null
        throw new NullPointerException();
    }

    protected void processDccOfferPrinter() {
        final TransactionContext context = ((TransactionContext) getContext());
        ((TransactionContext) getContext()).getStatus();
        // getStatus() yields null
        throw new NullPointerException();
    }

    /**
     * Starts the payment process
     */
    @Override
    public void start() {
        // Only sets the first state; the synchronous chain of changeState calls then registers the
        // receiver, sets the device id and writes the request before start returns.
        changeState(SResult.REGISTERING_ON_VIRTUAL_SOCKET);
    }

    protected void processJournalPrinterOutput() {
        final TransactionContext context = ((TransactionContext) getContext());
        ((TransactionContext) getContext()).getStatus();
        // getStatus() yields null
        throw new NullPointerException();
    }

    protected void processServiceResponse() {
        // Parses the last message into the subclass's response class and keeps it as the
        // transaction that the signature checks read.
        final ServiceResponse response = (ServiceResponse) serializer.fromXml(((TransactionContext) getContext()).getLastMessage(), getResponseClass());
        ((TransactionContext) getContext()).setTransaction(response);
        // Because changeState handles a state before returning, all receipt printing and e-journal
        // storage completes before the identification or signature step below.
        changeState(SResult.PRINTING_RECEIPTS_AND_STORING_E_JOURNAL);

        // Identification comes first when needed; its callback then moves on to ASKING_SIGNATURE,
        // so both branches reach the same signature decision.
        if (needsCustomerIdentification(response))
            changeState(SResult.ASKING_CUSTOMER_IDENTIFICATION);
        else
            changeState(SResult.ASKING_SIGNATURE);
    }

    /**
     * Performs the actions of the given state.
     *
     * @param state
     *            the state
     */
    protected void dispatchState(final SResult state) {
        // Every state entered is logged at DEBUG, which traces the full path of a transaction.
        log(LogLevel.DEBUG, String.format("Handling state: %s", state));

        switch (state) {
            case REGISTERING_ON_VIRTUAL_SOCKET:
                // Registering first means the receiver exists before any request is written in
                // SENDING_SERVICE_REQUEST.
                setupMessageListener();
                changeState(SResult.DETERMINING_WORKSTATION_ID);
                break;

            // Copies the workstation id, generated or set by the builder, into the context as the
            // device id.
            case DETERMINING_WORKSTATION_ID:
                ((TransactionContext) getContext()).setDeviceId(workstationId);
                changeState(SResult.SENDING_SERVICE_REQUEST);
                break;

            case SENDING_SERVICE_REQUEST:
                // The request id is stored before sending so that a response arriving on the
                // receiver can be matched against it.
                final RequestMessage requestMessage = createRequest((TransactionContext) getContext());
                ((TransactionContext) getContext()).setServiceRequestId(requestMessage.getId());

                final String message = serializer.toXml(requestMessage);

                log(LogLevel.TRACE, message);

                // Encoded with the same charset used to decode answers in
                // ANALYSING_NEW_TERMINAL_MESSAGE.
                outputStream.write(message.getBytes(charset));

                // No case handles this state, so it falls to default and the machine idles until
                // the receiver delivers bytes.
                changeState(SResult.WAITING_FOR_TERMINAL_ANWSER);

                break;

            case ABORT_REQUEST:
                // Carries the workstation id and an AbortPayload; the stored service request id is
                // left as it was, so only a message carrying the original request's id is taken as
                // the service response.
                final ServiceRequest abortRequest = ServiceRequest.builder()
                        .setRequestType(TerminalRequestType.ABORT_REQUEST.getValue())
                        .setWorkstationId(workstationId)
                        .setPayload(new AbortPayload())
                        .build();
                final String abortMessage = serializer.toXml(abortRequest);

                log(LogLevel.TRACE, abortMessage);

                outputStream.write(abortMessage.getBytes(charset));

                changeState(SResult.WAITING_FOR_TERMINAL_ANWSER);

                break;

            case ANALYSING_NEW_TERMINAL_MESSAGE:
                // Decodes the latest bytes and keeps the text as the last message, which later
                // states parse again.
                final String newMessage = new String(((TransactionContext) getContext()).getResponseData(), charset);
                ((TransactionContext) getContext()).setLastMessage(newMessage);
                log(LogLevel.TRACE, newMessage);

                // A device request goes on to PROCESSING_DEVICE_REQUEST only when it carries a
                // request id; one without an id is dropped with no log entry.
                if (parser.isDeviceRequest(newMessage)) {
                    if (parser.extractRequestId(newMessage).isPresent()) {
                        changeState(SResult.PROCESSING_DEVICE_REQUEST);
                    }
                } else {
                    Optional<String> id = parser.extractRequestId(newMessage);

                    // A response is processed only if its id equals the id this machine sent; with
                    // a stored id of A, a message with id B or no id is logged and ignored, and
                    // the machine keeps waiting.
                    if (id.isPresent() && id.get().equals(((TransactionContext) getContext()).getServiceRequestId())) {
                        changeState(SResult.PROCESSING_SERVICE_RESPONSE);
                    } else {
                        log(LogLevel.DEBUG, "Discarding message: not for this state machine (unmatched request ID " + id.orElse(null) + " )");
                    }
                }
                break;

            case PROCESSING_DEVICE_REQUEST:
                serializer.fromXml(((TransactionContext) getContext()).getLastMessage(), TerminalResponse.class);

                ((TransactionContext) getContext()).setStatus(null);

                // no device request is kept, so it cannot be dispatched
                throw new NullPointerException();

            case PROCESSING_OUTPUT_DEVICE_REQUEST:
                ((TransactionContext) getContext()).getStatus();
                // getStatus() yields null
                throw new NullPointerException();

            case PROCESSING_CASHIER_DISPLAY_OUTPUT:
                processCashierDisplayOutput();
                break;

            case PROCESSING_CUSTOMER_DISPLAY_OUTPUT:
                processCustomerDisplayOutput();
                break;

            case PROCESSING_PRINTER_OUTPUT:
                ((TransactionContext) getContext()).getStatus();
                // getStatus() yields null
                throw new NullPointerException();

            case PROCESSING_CUSTOMER_RECEIPT_PRINTER:
                processCustomerReceiptPrinter();
                break;

            case PROCESSING_MERCHANT_RECEIPT_PRINTER:
                final TransactionContext merchantPrinterContext = (TransactionContext) getContext();
                ((TransactionContext) getContext()).getStatus();
                // getStatus() yields null
                throw new NullPointerException();

            case PROCESSING_DCC_OFFER_PRINTER:
                processDccOfferPrinter();
                break;

            case PROCESSING_JOURNAL_PRINTER_OUTPUT:
                processJournalPrinterOutput();
                break;

            case PROCESSING_E_JOURNAL_OUTPUT:
                // The formatted text is kept in the context and passed to the callback later, when
                // the receipt step after a service response finds it non-null.
                final String textLines = parser.formatEJournal(((TransactionContext) getContext()).getLastMessage());

                ((TransactionContext) getContext()).setEJournalText(textLines);
                break;

            case PROCESSING_DELIVERY_BOX_OUTPUT:
                onDeliveryBoxOutput();
                break;

            case PROCESSING_E_RECEIPT_OUTPUT:
                onEReceiptOutput();
                break;

            case PROCESSING_INPUT_DEVICE_REQUEST:
                ((TransactionContext) getContext()).getStatus();
                // getStatus() yields null
                throw new NullPointerException();

            case SENDING_DEVICE_RESPONSE:
                sendDeviceResponse();
                break;

            case PROCESSING_SERVICE_RESPONSE:
                processServiceResponse();
                break;

            case PRINTING_RECEIPTS_AND_STORING_E_JOURNAL:
                // Each check runs its state to completion before the next, so output goes
                // customer, merchant, journal, e-journal, then DCC offer; null entries are
                // skipped, e.g. with only merchant and journal items set, just those two receipts
                // print.
                if (Checks.isNonNull(((TransactionContext) getContext()).getCustomerItems()))
                    changeState(SResult.PRINTING_CUSTOMER_RECEIPT);

                if (Checks.isNonNull(((TransactionContext) getContext()).getMerchantItems()))
                    changeState(SResult.PRINTING_MERCHANT_RECEIPT);

                if (Checks.isNonNull(((TransactionContext) getContext()).getJournalItems()))
                    changeState(SResult.PRINTING_JOURNAL_RECEIPT);

                if (Checks.isNonNull(((TransactionContext) getContext()).getEJournalText()))
                    changeState(SResult.STORING_E_JOURNAL);

                if (Checks.isNonNull(((TransactionContext) getContext()).getDccItems()))
                    changeState(SResult.PRINTING_DCC_OFFER);

                break;

            case PRINTING_CUSTOMER_RECEIPT:
                printCustomerReceipt();
                break;

            case PRINTING_MERCHANT_RECEIPT:
                printMerchantReceipt();
                break;

            case PRINTING_JOURNAL_RECEIPT:
                printJournalReceipt();
                break;

            case STORING_E_JOURNAL:
                storeEJournal();
                break;

            case PRINTING_DCC_OFFER:
                printDccOffer();
                break;

            case ASKING_CUSTOMER_IDENTIFICATION:
                final PaymentStateMachine machine = this;
                ((TransactionContext) getContext()).getCallback().requestCustomerIdentification(new Callback() {
                    public void onComplete() {
                        machine.changeState(SResult.ASKING_SIGNATURE);
                    }
                });
                break;

            case ASKING_SIGNATURE:
                // Merchant signature takes precedence: when it is needed, the customer signature
                // is never asked for, because the merchant callback goes straight to
                // RETURNING_RESULT.
                if (needsMerchantSignature(((TransactionContext) getContext()).getTransaction())) {
                    changeState(SResult.ASKING_MERCHANT_SIGNATURE);
                } else if (needsCustomerSignature(((TransactionContext) getContext()).getTransaction())) {
                    changeState(SResult.ASKING_CUSTOMER_SIGNATURE);
                } else
                    changeState(SResult.RETURNING_RESULT);
                break;

            case ASKING_MERCHANT_SIGNATURE:
                final PaymentStateMachine merchantMachine = this;
                ((TransactionContext) getContext()).getCallback().requestMerchantSignature(new Callback() {
                    public void onComplete() {
                        merchantMachine.changeState(SResult.RETURNING_RESULT);
                    }
                });
                break;
            case ASKING_CUSTOMER_SIGNATURE:
                final PaymentStateMachine customerMachine = this;
                ((TransactionContext) getContext()).getCallback().requestCustomerSignature(new Callback() {
                    public void onComplete() {
                        customerMachine.changeState(SResult.RETURNING_RESULT);
                    }
                });
                break;
            case RETURNING_RESULT:
                // Result delivery is left to the subclass; this switch does not move on from
                // RETURNING_RESULT by itself.
                returnResult();
                break;

            case STOPPING_STATE_MACHINE:
                // Notifies the listener set through setListener, if any.
                stop();
                break;

            // States without a case, such as WAITING_FOR_TERMINAL_ANWSER, do nothing and leave the
            // machine waiting for the next message or callback.
            default:
                break;
        }
    }

    /**
     * Type the serializer uses to parse the service response in processServiceResponse.
     */
    protected abstract Class getResponseClass();

    /**
     * Final step, reached after identification and signatures are done or not needed.
     */
    protected abstract void returnResult();

    /**
     * These three decide the path after a service response: identification first, then merchant
     * signature, otherwise customer signature, otherwise the result.
     */
    protected abstract boolean needsCustomerIdentification(final ServiceResponse response);
    protected abstract boolean needsCustomerSignature(final ServiceResponse response);
    protected abstract boolean needsMerchantSignature(final ServiceResponse response);

    protected void sendDeviceResponse() {
        ((TransactionContext) getContext()).getStatus();
        final OutputMessage.Builder output = OutputMessage.builder()
                .setRequestType(TerminalRequestType.OUTPUT.getValue());

        // getStatus() yields null, so no response can be built
        throw new NullPointerException();
    }

    /**
     * Drops the message when no logger was set through the builder.
     */
    public void log(final LogLevel logLevel, final String message) {
        if (Checks.isNonNull(logger))
            logger.log(logLevel, message);
    }

    /**
     * Adds setCallback to the shared builder methods; the callback receives receipts, e-journal
     * text, cashier display lines and identification and signature requests.
     */
    public static abstract class Builder extends BaseBuilder {
        public Builder setCallback(final DataExchange callback) {
            ((TransactionContext) ((PaymentStateMachine) target).getContext()).setCallback(callback);
            return this;
        }
    }

    /**
     * Each setter writes straight into the target machine or its context, so the stream and codec
     * setters have to run before start; target comes from AbstractBuilder and must be a
     * PaymentStateMachine for the casts to succeed.
     */
    private static abstract class BaseBuilder extends AbstractBuilder {
        public BaseBuilder setLogger(final Logger logger) {
            PaymentStateMachine.setLogger((PaymentStateMachine) target, logger);
            return this;
        }

        public BaseBuilder setOutputStream(final DataStream outputStream) {
            ((PaymentStateMachine) target).outputStream = outputStream;
            return this;
        }

        public BaseBuilder setTerminal(BaseConnection terminal) {
            ((PaymentStateMachine) target).terminal = terminal;
            return this;
        }

        /**
         * Stores the terminal configuration in the context, not in the machine.
         */
        public BaseBuilder setConfig(ExternalTerminal config) {
            ((TransactionContext) ((PaymentStateMachine) target).getContext()).setConfig(config);
            return this;
        }

        /**
         * Overrides the id generated by the constructor.
         */
        public BaseBuilder setWorkstationIdValue(final String workstationIdValue) {
            PaymentStateMachine.setWorkstationId((PaymentStateMachine) target, workstationIdValue);
            return this;
        }

        /**
         * Sets the XML serializer used to convert the message data between objects and String
         */
        public BaseBuilder useDefaultCodec() {
            ((PaymentStateMachine) target).serializer = new XmlSerializer();
            return this;
        }
    }
}
