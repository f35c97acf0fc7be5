/*
 * Parses a semicolon-separated order request into eight fields, running one regular expression per
 * field inside the constructor. Most fields are found by a parenthesised tag such as (Sxx), (Rxx),
 * (Cxx), (MTC) or (Lxx), and the ID by a leading "takeaway " prefix. The format method writes the
 * fields back in the same tagged layout, using labels the caller supplies. If extraction throws,
 * parsing stops silently, so callers check isComplete before relying on the fields.
 */
package app.order;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TakeawayOrder {

  private String takeawayId;
  private String sourceCode;
  private String requestedTime;
  private String collectionTime;
  private String deliveryType;
  private String preparationType;
  private String message;
  private String location;

  public TakeawayOrder(String orderRequest) {
    // Fields are extracted in this order, and the exception is swallowed. If one extractor throws
    // (for example a split with no second part), every later field stays null.
    try {
      takeawayId = extractTakeawayId(orderRequest);
      sourceCode = extractSourceCode(orderRequest);
      requestedTime = extractRequestedTime(orderRequest);
      collectionTime = extractCollectionTime(orderRequest);
      deliveryType = extractDeliveryType(orderRequest);
      preparationType = extractPreparationType(orderRequest);
      message = extractMessage(orderRequest);
      location = extractLocation(orderRequest);
    } catch (Exception ignored) {
    }
  }

  private String extractCollectionTime(String orderRequest) {
    // Takes the text between a semicolon and the first (Cxx) tag, then pulls a date-time out of
    // it. Unlike the other extractors, no trailing semicolon is required.
    Pattern pattern = Pattern.compile(";([^;]*?)\\(C[A-Z]{2}\\)");
    Matcher matcher = pattern.matcher(orderRequest);
    return matcher.find() ? matchDateTime(matcher.group()) : null;
  }

  private String matchDateTime(String text) {
    // Accepts day 01–31, month 01–12, a four-digit year, hour 00–23 and minute 00–59. The dots are
    // unescaped, so any single character may separate day, month and year. Returns the first match
    // or null.
    Matcher dateTimeMatcher = Pattern.compile(
            "(0[1-9]|[12][0-9]|3[01]).(0[1-9]|1[0-2]).\\d{4} ([01][0-9]|2[0-3]):[0-5][0-9]"
    ).matcher(text);
    return dateTimeMatcher.find() ? dateTimeMatcher.group() : null;
  }

  private String extractDeliveryType(String orderRequest) {
    Pattern pattern = Pattern.compile(";([^;]*?)\\(DT[DP]\\);");
    Matcher matcher = pattern.matcher(orderRequest);
    // The pattern only admits (DTD) or (DTP), so any segment without "(DTP)" maps to "DTD".
    return matcher.find() ? (matcher.group().contains("(DTP)") ? "DTP" : "DTD") : null;
  }

  private String extractLocation(String orderRequest) {
    // Location must appear exactly as "; (Lxx);" with one whitespace and no label, so "; (LAB);"
    // yields "LAB".
    Pattern pattern = Pattern.compile(";\\s\\(L[A-Z]{2}\\);");
    Matcher matcher = pattern.matcher(orderRequest);
    return matcher.find() ? matcher.group().split(";\\s\\(")[1].split("\\);")[0] : null;
  }

  private String extractMessage(String orderRequest) {
    Pattern pattern = Pattern.compile(";\\s\"([^;]*?)\"\\s\\(MTC\\);");
    Matcher matcher = pattern.matcher(orderRequest);
    if (!matcher.find()) {
      // An absent message yields "" rather than null, so it only makes isComplete false when
      // parsing aborted earlier.
      return "";
    }
    // For an empty message, '; "" (MTC);' splits to an empty array, because split drops trailing
    // empty strings; hence the length check.
    String[] parts = matcher.group().split(";\\s\"")[1].split("\"\\s\\(MTC\\);");
    return parts.length > 0 ? parts[0] : "";
  }

  private String extractPreparationType(String orderRequest) {
    Pattern pattern = Pattern.compile(";([^;]*?)\\(PT[TD]\\);");
    Matcher matcher = pattern.matcher(orderRequest);
    return matcher.find() ? (matcher.group().contains("(PTT)") ? "PTT" : "PTD") : null;
  }

  private String extractRequestedTime(String orderRequest) {
    Pattern pattern = Pattern.compile(";([^;]*?)\\(R[A-Z]{2}\\);");
    Matcher matcher = pattern.matcher(orderRequest);
    // An (RSP) tag is stored as the literal "RSP", which format prints as ASAP. Any other (Rxx)
    // tag yields the date-time in its segment, or null if none is found.
    return matcher.find() ? (matcher.group().contains("(RSP)") ? "RSP" : matchDateTime(matcher.group())) : null;
  }

  private String extractSourceCode(String orderRequest) {
    Pattern pattern = Pattern.compile(";([^;]*?)\\(S[A-Z]{2}\\);");
    Matcher matcher = pattern.matcher(orderRequest);
    // The code is cut out between the first whitespace plus "(" and ");", so "; Source (SAB);"
    // yields "SAB". A segment with no whitespace before "(" throws here.
    return matcher.find() ? matcher.group().split("\\s\\(")[1].split("\\);")[0] : null;
  }

  private String extractTakeawayId(String orderRequest) {
    // Case-sensitive: exactly six letters or digits must follow "takeaway " and be followed by
    // ";", so "takeaway AB12CD;" gives "AB12CD".
    Pattern pattern = Pattern.compile("takeaway\\s[a-zA-Z0-9]{6};");
    Matcher matcher = pattern.matcher(orderRequest);
    return matcher.find() ? matcher.group().split("takeaway\\s")[1].split(";")[0] : null;
  }

  public String getCollectionTime() {
    return collectionTime;
  }

  public String getDeliveryType() {
    return deliveryType;
  }

  public String getMessage() {
    return message;
  }

  public String getPreparationType() {
    return preparationType;
  }

  public String getRequestedTime() {
    return requestedTime;
  }

  public String getSourceCode() {
    return sourceCode;
  }

  public String getTakeawayId() {
    return takeawayId;
  }

  public boolean isComplete() {
    return takeawayId != null
            && sourceCode != null
            && requestedTime != null
            && collectionTime != null
            && deliveryType != null
            && preparationType != null
            && message != null
            && location != null;
  }

  public void setCollectionTime(String collectionTime) {
    this.collectionTime = collectionTime;
  }

  public void setSourceCode(String sourceCode) {
    this.sourceCode = sourceCode;
  }

  public String format(
          String sourceLabel,
          String requestedTimeLabel,
          String collectionLabel,
          String deliveryTypeLabel,
          String preparationLabel
  ) {
    // Null fields are printed as "null". Any requestedTime other than "RSP", null included, is
    // followed by " (RDT)".
    return "takeaway " + takeawayId + "; "
            + sourceLabel + " (" + sourceCode + "); "
            + requestedTimeLabel + ": "
            + ("RSP".equals(requestedTime) ? "ASAP (RSP)" : requestedTime + " (RDT)") + "; "
            + collectionLabel + ": " + collectionTime + " (CDT); "
            + deliveryTypeLabel + " (" + deliveryType + "); "
            + preparationLabel + " (" + preparationType + "); \""
            + message + "\" (MTC); (" + location + ");";
  }
}
