/*
 * Maps a VR code, compared without regard to case, to a new instance of the matching DicomElement
 * subclass, and reports whether a code belongs to that same set. createForVr and isKnownVr test
 * the same codes in two parallel chains of equalsIgnoreCase checks. So isKnownVr returns true
 * exactly when createForVr would return a non-null element. Neither method keeps state, and every
 * successful call to createForVr builds a fresh element.
 */
package app.viewer;

/**
 * Creates the internal representation of a Data Element based on its VR.
 */
public class VrFactory {

  // Return the internal format DicomElement of this value given its VR
  public static DicomElement createForVr(String vr) {
    // pc stays null when no branch matches, so an unrecognized code such as "XX" yields null
    // rather than an exception, and callers must check for it. A null vr fails with a
    // NullPointerException at the first equalsIgnoreCase call.
    DicomElement pc = null;

    // Every test ignores case, so "ae" or "Ae" also produces an ApplicationEntityValue. The order
    // of the tests does not matter, because no two branches accept the same code.
    if (vr.equalsIgnoreCase("AE" )) {
      pc = new ApplicationEntityValue();
    }
    else if ( vr.equalsIgnoreCase("AS") ) {
      pc = new AgeStringValue();
    }
    else if ( vr.equalsIgnoreCase("AT") ) {
      pc = new AttributeTagValue();
    }
    else if (vr.equalsIgnoreCase("CS" )) {
      pc = new CodeStringValue();
    }
    else if (vr.equalsIgnoreCase("DA" )) {
      pc = new DateValue();
    }
    else if (vr.equalsIgnoreCase("DS") ) {
      pc = new DecimalStringValue();
    }
    else if (vr.equalsIgnoreCase("DT" )) {
      // DT yields a DateTimeValue, whose constructor sets its own vr field to "DT". DicomElement
      // later reads that field to choose how text is encoded and decoded.
      pc = new DateTimeValue();
    }
    else if (vr.equalsIgnoreCase("FD" )) {
      pc = new DoubleValue();
    }
    else if (vr.equalsIgnoreCase("FL" )) {
      pc = new FloatValue();
    }
    else if (vr.equalsIgnoreCase("IS" )) {
      pc = new IntegerStringValue();
    }
    else if (vr.equalsIgnoreCase("LO" )) {
      pc = new LongStringValue();
    }
    else if (vr.equalsIgnoreCase("LT" )) {
      pc = new LongTextValue();
    }
    else if (vr.equalsIgnoreCase("OB" )) {
      pc = new OtherByteElement();
    }
    else if (vr.equalsIgnoreCase("OD" )) {
      pc = new OtherDoubleElement();
    }
    else if ( vr.equalsIgnoreCase("OF") ) {
      pc = new OtherFloatValue();
    }
    else if ( vr.equalsIgnoreCase("OL") ) {
      pc = new OtherLongValue();
    }
    else if ( vr.equalsIgnoreCase("OW") ) {
      pc = new OtherWordValue();
    }

    else if (vr.equalsIgnoreCase("PN" )) {
      pc = new PersonNameValue();
    }
    else if (vr.equalsIgnoreCase("SH" )) {
      pc = new ShortStringElement();
    }
    else if (vr.equalsIgnoreCase("SL" )) {
      pc = new SignedLongElement();
    }
    else if (vr.equalsIgnoreCase("SQ" )) {
      pc = new SequenceElement();
    }
    else if ( vr.equalsIgnoreCase("SS") ) {
      pc = new SignedShortElement();
    }
    else if (vr.equalsIgnoreCase("ST" )) {
      pc = new ShortTextElement();
    }
    else if ( vr.equalsIgnoreCase("TM") ) {
      pc = new TimeElement();
    }
    else if (vr.equalsIgnoreCase("UC" )) {
      // UC and UT are handled by two distinct classes: UnlimitedTextElement here and
      // UnlimitedTextElement2 further down.
      pc = new UnlimitedTextElement();
    }
    else if (vr.equalsIgnoreCase("UI" )) {
      pc = new UidElement();
    }
    else if (vr.equalsIgnoreCase("UL" )) {
      pc = new UnsignedLongElement();
    }
    else if (vr.equalsIgnoreCase("UN" )) {
      pc = new UnknownElement();
    }
    else if (vr.equalsIgnoreCase("UR" )) {
      pc = new UriElement();
    }
    else if ( vr.equalsIgnoreCase("US") ) {
      pc = new UnsignedShortElement();
    }
    else if (vr.equalsIgnoreCase("UT" )) {
      pc = new UnlimitedTextElement2();
    }

    // The element comes back without tag, value, byte order or parent. Those are filled in
    // afterwards through the DicomElement setters.
    return pc;
  }

  /**
   * Tests the same codes as createForVr, though DT and DS are checked in the opposite order. When
   * a VR is added to or removed from one method, make the same change in the other so the two stay
   * consistent.
   */
  public static boolean isKnownVr(String vr) {
    if (vr.equalsIgnoreCase("AE" )) {
      return true;
    }
    else if ( vr.equalsIgnoreCase("AS") ) {
      return true;
    }
    else if ( vr.equalsIgnoreCase("AT") ) {
      return true;
    }
    else if (vr.equalsIgnoreCase("CS" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("DA" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("DT" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("DS") ) {
      return true;
    }
    else if (vr.equalsIgnoreCase("FD" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("FL" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("IS" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("LO" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("LT" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("OB" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("OD" )) {
      return true;
    }
    else if ( vr.equalsIgnoreCase("OF") ) {
      return true;

    }
    else if ( vr.equalsIgnoreCase("OL") ) {
      return true;
    }
    else if ( vr.equalsIgnoreCase("OW") ) {
      return true;
    }

    else if (vr.equalsIgnoreCase("PN" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("SH" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("SL" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("SQ" )) {
      return true;
    }
    else if ( vr.equalsIgnoreCase("SS") ) {
      return true;
    }
    else if (vr.equalsIgnoreCase("ST" )) {
      return true;
    }
    else if ( vr.equalsIgnoreCase("TM") ) {
      return true;
    }
    else if (vr.equalsIgnoreCase("UC" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("UI" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("UL" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("UN" )) {
      return true;
    }
    else if (vr.equalsIgnoreCase("UR" )) {
      return true;
    }
    else if ( vr.equalsIgnoreCase("US") ) {
      return true;
    }
    else if (vr.equalsIgnoreCase("UT" )) {
      return true;
    }

    // Any code not listed above, whatever its case, falls through to false. Like createForVr, this
    // method throws a NullPointerException for a null argument.
    return false;
  }
}
