/*
 * Maps each export file kind to the writer that produces it. Each constant builds one writer when
 * the enum is initialised and returns that same instance from getWriter, so a writer's instance
 * fields carry over between calls and between export runs unless its createFile resets them.
 */
package pelsaro;

public enum ExportType {
    INDEX(new IndexXmlExport()),
    DTD(new DtdExport()),
    META(new MetaInfExport()),
    BONKOPF(new PelsaroTransactionsExport()),
    BONKOPF_ABRKREIS(new AllocationGroupsExport()),
    BONKOPF_UST(new TransactionsVatExport()),
    BONKOPF_ZAHLARTEN(new DataPaymentExport()),
    BONPOS(new LinesExport()),
    BONPOS_UST(new LinesVatExport()),
    BONPOS_PREISFINDUNG(new ItemAmountsExport()),
    BONPOS_ZUSATZINFO(new SubitemsExport()),
    BON_REFERENZEN(new ReferencesWriter()),
    STAMM_ABSCHLUSS(new CashpointClosingExport()),
    STAMM_AGENTUREN(new PaExport()),
    STAMM_KASSEN(new CashRegisterExport()),
    STAMM_ORTE(new LocationExport()),
    STAMM_TERMINALS(new TerminalExport()),
    STAMM_TSE(new TseExport()),
    STAMM_UST(new VatExport()),
    TSE_TRANSAKTIONEN(new TseTransactionsWriter()),
    Z_GV_TYP(new BusinessCasesWriter()),
    Z_WAEHRUNGEN(new CashPerCurrencyExport()),
    Z_ZAHLART(new PaymentExport());


    private ExportWriter writer = null;

    ExportType(ExportWriter writer) {
        this.writer = writer;
    }

    public ExportWriter getWriter() {
        return writer;
    }
}
