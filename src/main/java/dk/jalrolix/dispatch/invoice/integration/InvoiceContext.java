/*
 * Immutable holder for what an invoice draft needs besides its lines: the debtor id used to fetch
 * the remote customer, the invoice date, and a heading plus two text lines for the draft's notes.
 * The shorter constructors delegate to the full one, filling absent notes with empty strings and
 * the date with LocalDate.now() in the system default time zone.
 */
package dk.jalrolix.dispatch.invoice.integration;

import java.time.LocalDate;

/**
 * The context for an invoice to be created
 * @param debtorId The debtor id for the invoice
 * @param date The date of the invoice
 */
public final class InvoiceContext{
    private final String debtorId;
    private final LocalDate date;
    private final String notesHeading;
    private final String notesLine1;
    private final String notesLine2;

    public InvoiceContext(final String debtorId){
        this(debtorId, "", "","", LocalDate.now());
    }
    public InvoiceContext(final String debtorId, final String notesHeading){
        this(debtorId, notesHeading, "", "",LocalDate.now());
    }
    public InvoiceContext(final String debtorId, final String notesHeading, final String notesLine1){
        this(debtorId, notesHeading, notesLine1, "",LocalDate.now());
    }
    /**
     * No argument is checked, so nulls are stored as given.
     */
    public InvoiceContext(final String debtorId, final String notesHeading, final String notesLine1, final String notesLine2, LocalDate date){
        this.debtorId = debtorId;
        this.notesHeading = notesHeading;
        this.notesLine1 = notesLine1;
        this.notesLine2 = notesLine2;
        this.date = date;
    }

    public String debtorId() {
        return debtorId;
    }
    public LocalDate date() {
        return date;
    }
    public String notesHeading() {
        return notesHeading;
    }
    public String notesLine1() {
        return notesLine1;
    }
    public String notesLine2() {
        return notesLine2;
    }
}
