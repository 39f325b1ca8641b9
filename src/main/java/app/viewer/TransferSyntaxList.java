/*
 * Holds the SOP class and transfer syntax pairs this side accepts, as two parallel lists in which
 * index i of each forms one pair. The constructor gathers SOP class UIDs from the image registry
 * and keeps those the configuration accepts. For each kept class, it adds a fixed group of
 * transfer syntax UIDs for each configuration flag that is on. supports, negotiate and resultFor
 * then check proposed association items against these pairs by linear search.
 */
package app.viewer;

import java.util.ArrayList;

/**
 * A list of supported SOP classes and transfer syntax pairs.
 *
 */
public class TransferSyntaxList {
	/**
	 * This list is index-aligned with transferSyntaxUids. add is the only method that appends, and
	 * it appends to both lists, keeping their sizes equal.
	 */
	private ArrayList<String> sopClassUids = new ArrayList<String>();
	private ArrayList<String> transferSyntaxUids = new ArrayList<String>();

	/**
	 * Constructor using the SCP SOP class registry.
	 */
	public TransferSyntaxList(ImplementationIdentity dicomConfig) {
		ArrayList<String> interfaces = new ArrayList<String>();

		// The three collectUids calls append into one list. A UID returned by more than one call
		// is processed again and adds its pairs a second time; lookups still give the same
		// answers.
		ImageRegistry.getInstance().collectUids(interfaces, 9);
		ImageRegistry.getInstance().collectUids(interfaces, 0);
		ImageRegistry.getInstance().collectUids(interfaces, 1);

		for (int i = 0; i < interfaces.size(); i++) {

			// Classes the configuration does not accept get no pairs, so supports is false for
			// them and resultFor gives 3.
			if (dicomConfig.isAcceptedUid(interfaces.get(i))) {
				addSyntaxes(dicomConfig, interfaces.get(i));
			}

		}
	}

	/**
	 * Adds a supported SOP class and transfer syntax pair.
	 */
	public void add(String sopClassUid, String transferSyntaxUid) {
		this.sopClassUids.add(sopClassUid);
		this.transferSyntaxUids.add(transferSyntaxUid);
	}

	/**
	 * Used to check if an entry is supported.
	 * 
	 * @return true if exists.
	 */
	public boolean supports(TypedStringItem sopClass, UidItem transferSyntax) {
		boolean result = false;
		String sopClassUid = sopClass.getValue();
		String transferSyntaxUid = transferSyntax.getValue();
		for (int i = 0; i < this.sopClassUids.size(); i++) {
			// Both UIDs must match within the same entry; a class known only with other syntaxes
			// does not count.
			if (this.sopClassUids.get(i).equals(sopClassUid) && this.transferSyntaxUids.get(i).equals(transferSyntaxUid)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Negotiate the association item.
	 * 
	 * @param item
	 *            association item.
	 * @return An association item with the first supported transfer syntax,
	 *         or null if none is supported.
	 */
	public AssociationItem negotiate(AssociationItem item) {
		AssociationItem result = null;
		TypedStringItem sopClass = null;
		UidItem uidItem = null;
		UidItem gotUidItem = null;

		sopClass = item.getSubItem();
		// Proposed syntaxes are tried in the proposer's order and the first supported one wins.
		// For example, with proposals 1.2.840.10008.1.2 then 1.2.840.10008.1.2.2 and only
		// isStorageEnabled true, the result carries 1.2.840.10008.1.2.2.
		for (int i = 0; i < item.getRecordCount(); i++) {
			uidItem = item.getRecord(i);
			if (supports(sopClass, uidItem)) {
				gotUidItem = new UidItem();
				gotUidItem.resetType();
				gotUidItem.setValue(uidItem.getValue());
				result = new AssociationItem();
				result.reset();
				// The result keeps the item's result code and holds just the one chosen syntax.
				// null is returned when nothing matches, including when the item has no records.
				result.setResult(item.getResult());
				result.addRecord(gotUidItem);
				break;
			}
		}
		return result;
	}

	/**
	 * Return a result code: 4 if the item's SOP class is in the list,
	 * otherwise 3.
	 */
	public int resultFor(AssociationItem item) {
		int result = 3;
		String sopClassUid = item.getSubItem().getValue();
		for (int i = 0; i < this.sopClassUids.size(); i++) {
			// Only the SOP class is compared, so a pair with any transfer syntax is enough for 4.
			if (this.sopClassUids.get(i).equals(sopClassUid)) {
				result = 4;
				break;
			}
		}
		return result;
	}

	// adds the transfer syntax UIDs enabled in the configuration for the SOP class
	private void addSyntaxes(ImplementationIdentity dicomConfig, String sopClassUid) {

		// Each true flag adds its own fixed group of UIDs for this class, and with every flag
		// false the class gets no pair. The flags are independent, so several of them add the
		// union; for example, storage plus get gives three pairs.
		if (dicomConfig.isVerifyCalled()) {
			add(sopClassUid, "1.2.840.10008.1.2");
		}

		if (dicomConfig.isVerifyCalling()) {
			add(sopClassUid, "1.2.840.10008.1.2.1");
		}

		if (dicomConfig.isStorageEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.2");
		}

		if (dicomConfig.isFindEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.50");
			add(sopClassUid, "1.2.840.10008.1.2.4.51");
			add(sopClassUid, "1.2.840.10008.1.2.4.52");
			add(sopClassUid, "1.2.840.10008.1.2.4.53");
			add(sopClassUid, "1.2.840.10008.1.2.4.54");
			add(sopClassUid, "1.2.840.10008.1.2.4.55");
			add(sopClassUid, "1.2.840.10008.1.2.4.56");
			add(sopClassUid, "1.2.840.10008.1.2.4.59");
			add(sopClassUid, "1.2.840.10008.1.2.4.60");
			add(sopClassUid, "1.2.840.10008.1.2.4.61");
			add(sopClassUid, "1.2.840.10008.1.2.4.62");
			add(sopClassUid, "1.2.840.10008.1.2.4.63");
			add(sopClassUid, "1.2.840.10008.1.2.4.64");
		}

		if (dicomConfig.isMoveEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.57");
			add(sopClassUid, "1.2.840.10008.1.2.4.58");
			add(sopClassUid, "1.2.840.10008.1.2.4.65");
			add(sopClassUid, "1.2.840.10008.1.2.4.66");
			add(sopClassUid, "1.2.840.10008.1.2.4.70");
		}

		if (dicomConfig.isGetEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.80");
			add(sopClassUid, "1.2.840.10008.1.2.4.81");
		}

		if (dicomConfig.isEchoEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.90");
			add(sopClassUid, "1.2.840.10008.1.2.4.91");
			add(sopClassUid, "1.2.840.10008.1.2.4.92");
			add(sopClassUid, "1.2.840.10008.1.2.4.93");
		}

		if (dicomConfig.isCancelEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.94");
		}

		if (dicomConfig.isNatEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.100");
		}

		if (dicomConfig.isTlsEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.101");
		}

		if (dicomConfig.isCompressionEnabled()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.102");
		}

		if (dicomConfig.isStrictMode()) {
			add(sopClassUid, "1.2.840.10008.1.2.4.103");
		}

		if (dicomConfig.isLenientMode()) {
			add(sopClassUid, "1.2.840.10008.1.2.5");
		}
	}
}
